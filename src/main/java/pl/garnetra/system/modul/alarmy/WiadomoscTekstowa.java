/*
 * Builds and caches the plain-text body of a notification for the alarm al that comes from
 * AkcjaPowiadomienia, with labels read once from Teksty keys. An active alarm (status below 2)
 * shows its start time and the link's ip, port, addr and ns settings, while an ended one shows its
 * duration instead.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.Date;

import pl.garnetra.KonfOb;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Teksty;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.modul.Alarmy;

/**
 podstawowa dzialanie polegajace na wyslaniu wiadomosci tekstowej
 */
abstract class WiadomoscTekstowa extends AkcjaPowiadomienia {
	protected static final String T_KONIEC_ALARMU;
	private static final String T_CZAS, T_CZAS_TRWANIA, T_TRESC, T_OBIEKT;

	/**
	 * Cache: once built, tresc() returns it unchanged even if the alarm changes later.
	 */
	protected String tresc;

	static {
		Teksty t = new Teksty();
		T_KONIEC_ALARMU = t.tekst("al.koniecal");
		T_CZAS = t.tekst("al.czas");
		T_CZAS_TRWANIA = t.tekst("al.czastrwania");
		T_TRESC = t.tekst("al.tresc");
		T_OBIEKT = t.tekst("al.obiekt");
	}

	protected String tresc() {
		if (tresc == null) {
			StringBuilder sb = new StringBuilder();
			if (al.status < 2) {
				sb.append("Alarm\n");
			} else {
				sb.append(T_KONIEC_ALARMU).append("\n");
			}
			// The server name line is added only for alarms of kind 1.
			if (al.rodzajAlarmu == 1) {
				sb.append("SZOB").append(":\t\t").append(Serwer.instance.getName()).append("\n");
			}
			if (al.nrob > 0) {
				sb.append(T_OBIEKT).append(":\t\t").append(Serwer.instance.objMan.getObjName(al.nrob)).append('\n');
			}
			if (al.status < 2) {
				sb.append(T_CZAS).append(":\t\t").append(SZOBSystem.formatDatyCzasu().format(new Date(al.time))).append('\n');
			} else {
				sb.append(T_CZAS_TRWANIA).append(":\t\t");
				Alarmy.dopiszCzasTrwania(al.koniec - al.time, sb);
				sb.append('\n');
			}
			sb.append(T_TRESC).append(":\t\t").append(al.text).append('\n');
			// The link is looked up through the object's lacze setting; any exception while
			// reading it is swallowed, keeping the lines already written.
			if (al.status < 2 && al.nrob > 0) {
				try {
					Serwer sr = Serwer.instance;
					KonfOb konfOb = sr.objMan.ObjConfig.get(al.nrob);
					KonfOb konfL = sr.objMan.LaczaKonf.get(konfOb.lacze);
					String s = konfL.konf.wartTekst("ip");
					if (s != null) {
						sb.append("IP:\t\t").append(s).append('\n');
					}
					s = konfL.konf.wartTekst("port");
					if (s != null) {
						sb.append("Port:\t\t").append(s).append('\n');
					}
					s = konfL.konf.wartTekst("addr");
					if (s != null) {
						sb.append("PB:\t\t").append(s).append('\n');
					}
					s = konfL.konf.wartTekst("ns");
					if (s != null) {
						sb.append("NS:\t\t").append(s).append('\n');
					}
				} catch (Exception e) {
				}
			}
			// The comment set by verifiers such as WeryfikatorBL04 comes last.
			if (al.komentarz != null) {
				sb.append(al.komentarz).append('\n');
			}

			tresc = sb.toString();
		}
		return tresc;
	}


}
