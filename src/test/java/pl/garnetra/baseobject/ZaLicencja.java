package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.serwer.SerwerStarter;

// Obiekt, ktory ObjectManager bez licencji odrzuca, uruchomiony ZA ta kontrola: serwer startuje w tym procesie
// z serwer.conf katalogu roboczego, a obiekt jest przygotowany jak w ObjectManager.get (setSystem, setConfig,
// updateState). Argumenty: klasa z pl.garnetra.baseobject, potem klucz=wartosc konfiguracji obiektu.
public class ZaLicencja {

	public static void main(String[] a) throws Exception {
		SerwerStarter.main(new String[0]);
		Atrybuty k = new Atrybuty();
		for (int i = 1; i < a.length; i++) k.ustaw(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
		// obiekty z bazy (zdarzenie 20) laduja sie w osobnym watku
		for (int i = 0; i < 200 && k.wartosc("ox0") != null && Serwer.instance.objMan.getKonfOb(k.wartTekst("ox0")) == null; i++)
			Thread.sleep(50);
		SZOBBaseObject o = (SZOBBaseObject) Class.forName("pl.garnetra.baseobject." + a[0]).getDeclaredConstructor().newInstance();
		o.setSystem(Serwer.instance);
		o.setConfig(k);
		try {
			o.updateState();
			System.out.println("WARTOSC: " + o.getValue());
		} catch (Exception e) {
			System.out.println("BLAD: " + e);
		}
		System.exit(0);
	}
}
