package pl.garnetra.system.modul.rest;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.lacze.TCPIP;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.serwer.SerwerStarter;

// Uslugi /counters za odmowa licencji: serwer startuje jak SerwerStarter (serwer.conf w katalogu biezacym), potem liczniki
// wpisane tak, jak ObjectManager je trzyma po sprawdzeniu licencji (ObjConfig; lacze TCPIP w lacza).
// Argumenty: NROB,TYP[,klucz=wartosc...]; port=N daje lacze TCPIP nr NROB+1 do 127.0.0.1:N, reszta idzie do konf.
public class LicznikiZaLicencja {

	public static void main(String[] args) throws Exception {
		SerwerStarter.main(args);
		for (String a : args) {
			String[] t = a.split(",");
			KonfOb o = new KonfOb("L" + t[0], t[1]);
			o.nr = Integer.parseInt(t[0]);
			o.rodzaj = 1;
			o.konf = new Atrybuty();
			o.konf.ustaw("timeout", "2");
			for (int i = 2; i < t.length; i++) o.konf.ustaw(t[i].substring(0, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
			if (o.konf.wartTekst("port") != null) {
				TCPIP l = new TCPIP();
				Atrybuty lk = new Atrybuty();
				lk.ustaw("ip", "127.0.0.1");
				lk.ustaw("port", o.konf.wartTekst("port"));
				l.setConfig(lk);
				l.nrlac = o.lacze = o.nr + 1;
				Serwer.instance.objMan.lacza.put(l.nrlac, l);
			}
			Serwer.instance.objMan.ObjConfig.put(o.nr, o);
		}
		System.out.println("Liczniki za licencja: " + String.join(" ", args));
	}
}
