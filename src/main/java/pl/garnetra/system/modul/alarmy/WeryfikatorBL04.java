/*
 * Checks and rewrites alarms for objects whose configured type starts with "BL", using the
 * device's event memory, which is fetched with two attempts of 80_000 each. Type-8 samples are
 * read from the memory: codes 3 and 4 are paired into covering intervals, codes 7 and 8 into
 * disconnections, and codes 5, 6 and 0 explain read errors. nowy, edycja and koniec rewrite an
 * alarm's time, end and comment from those events. Flag bit 2 marks a time taken from memory, bit
 * 4 marks an alarm split off from another, and bit 8 keeps an alarm out of the end-of-alarm check
 * in edycja.
 */
package pl.garnetra.system.modul.alarmy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.profibus.pbs.BL04Probka;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.modul.Alarmy;
import pl.garnetra.system.modul.PamiecLicznikow;

/**
 * Weryfikuje alarmy obiektów typu BL, uzupełniając je o przyczyny odczytane z pamięci zdarzeń licznika BL04
 * (czasy zakrycia i odkrycia czujników, odłączenia czujników, odłączenia sieci i uruchomienia urządzenia).
 */
public class WeryfikatorBL04 implements WeryfikatorAlarmow {
	/**
	 * Shared alarm registry: it is searched for earlier alarms of the same object, and it
	 * notifies, records and sends the extra alarms split off by
	 * sprawdzPrzyczyneBleduZakryciaCzujnikow.
	 */
	private final Alarmy alarmy;

	public WeryfikatorBL04(Alarmy alarmy) {
		this.alarmy = alarmy;
	}

	@Override
	public void nowy(Alarm a) {
		// Only types 1 and 3 get memory handling here, and types 100 and above only an internet
		// check; other types are handled only when the alarm ends.
		if ((a.typAlarmu == 1 || a.typAlarmu == 3) && mojObiekt(a)) {
			try {
				switch (a.typAlarmu) {
				case 1 -> {
					// When a type-1 alarm starts, only the covering moment is corrected, because
					// the uncovering has not happened yet.
					SZOBBuf buf = pamiec(a.nrob);
					if (buf != null) {
						sprawdzKiedyZakrytoCzujnik(a, buf);
					}
				}
				case 3 -> {
					// Finds an earlier type-1 alarm of the same object and kind; if several exist,
					// findAny may return any one of them.
					Alarm poprzedni = alarmy.alarmy().stream()
							.filter(ai -> ai.nrob == a.nrob && ai.rodzajAlarmu == a.rodzajAlarmu && ai.typAlarmu == 1 && ai.time < a.time).findAny().orElse(null);
					// That earlier alarm has already sent notifications, so this alarm gets bit 8
					// and memory is not read again.
					if (poprzedni != null && poprzedni.powiadomienia != null) {
						a.flagi |= 8;
					} else {
						SZOBBuf buf = pamiec(a.nrob);
						if (buf != null) {
							// The search window starts 15 minutes before the earlier alarm when
							// there is one, and that alarm then gets bit 8 so edycja skips it.
							sprawdzPrzyczyneBleduZakryciaCzujnikow(a, buf, poprzedni);
							if (poprzedni != null) poprzedni.flagi |= 8;
						}
					}
					// Status 2 is set even when the memory could not be fetched.
					a.status = 2;
				}
				}
			} catch (Exception E) {
				// A parsing failure is only logged, so the alarm keeps any fields already changed
				// before the exception.
				SZOBLogger.drukujStos(E);
			}
		} else if (a.typAlarmu >= 100 && mojObiekt(a)) {
			// With no internet access, a type 100+ alarm is flagged with bit 8 and gets an
			// "ignored" comment.
			if (!Serwer.instance.inetTest.jestDostęp()) {
				a.flagi |= 8;
				a.komentarz = "Alarm ignorowany. Brak dostępu do internetu";
			}
		}
	}

	@Override
	public void edycja(Alarm a) {
		// Runs for an ended type-1 alarm that has sent no notifications and lacks bit 8, and
		// rereads memory to get the whole covering interval.
		if (a.status == 2 && a.typAlarmu == 1 && a.powiadomienia == null && (a.flagi & 8) == 0 && mojObiekt(a)) {
			SZOBLogger.logln("[.][AL] Na zakończenie pobieram pamięć żeby spradzić czas zakrycia ");
			SZOBBuf buf = PamiecLicznikow.pobierzPamiećLicznika(a.nrob, 80_000);
			if (buf == null) {
				SZOBLogger.logln("[.][AL] Powtarzam");
				buf = PamiecLicznikow.pobierzPamiećLicznika(a.nrob, 80_000);
			}
			if (buf != null) {
				try {
					sprawdzPrzyczyneBleduZakryciaCzujnikow(a, buf, null);
					// Notifications are sent after the times and comment are rewritten, so they
					// carry the corrected data.
					alarmy.wykonajPowiadomienia(a);
					// Clearing powiadomienia means a later type-3 alarm of this object will not
					// treat this one as already notified in nowy.
					if (a.powiadomienia != null) {
						a.powiadomienia = null;
					}
				} catch (Exception E) {
					SZOBLogger.drukujStos(E);
				}
			} else {
				SZOBLogger.logln("[!][AL] Nie dostałem pamieci");
			}
		}
	}

	@Override
	public void koniec(Alarm a) {
		sprawdzPrzyczyne(a);
	}

	private void sprawdzPrzyczyne(Alarm a) {
		// Only ended alarms of kind 3 are explained; typAlarmu picks the analysis: 1 covering, 2
		// sensor disconnection, any other a read error.
		if (a.rodzajAlarmu == 3 && a.status == 2) {
			try {
				if (mojObiekt(a)) {
					SZOBLogger.logln("[.][AL] Pobieram pamięć zeby sprawdzić przyczyne");
					SZOBBuf buf = PamiecLicznikow.pobierzPamiećLicznika(a.nrob, 80_000);
					if (buf == null) {
						SZOBLogger.logln("[.][AL] Powtarzam");
						buf = PamiecLicznikow.pobierzPamiećLicznika(a.nrob, 80_000);
					}
					if (buf != null) {
						SZOBLogger.logln("[.][AL] Pobrano");
						switch (a.typAlarmu) {
						case 1:
							sprawdzPrzyczyneBleduZakryciaCzujnikow(a, buf, null);
							break;
						case 2:
							sprawdzPrzyczyneBleduBrakuCzujnikow(a, buf);
							break;
						default:
							sprawdzPrzyczyneBleduOdczytu(a, buf);
						}
					} else {
						SZOBLogger.logln("[!][AL] Nie dostałem pamięci");
					}
				}
			} catch (Exception E) {
				SZOBLogger.drukujStos(E);
			}
		}
	}

	/**
	 * True when any earlier type-1 alarm of the same object and kind has notifications.
	 */
	private boolean powiadomilismyJuzOZakryciu(Alarm a) {
		return alarmy.alarmy().stream()
				.filter(ai -> ai.nrob == a.nrob && ai.powiadomienia != null && ai.rodzajAlarmu == a.rodzajAlarmu && ai.typAlarmu == 1 && ai.time < a.time).findAny()
				.isPresent();
	}

	/**
	 * Searches from 15 minutes before the alarm to one second after its last change and keeps the
	 * longest covering–uncovering pair, or null if none. Example: covering at minute 0, uncovering
	 * at 2, covering at 5, uncovering at 10 gives the 5–10 pair, since 5 minutes is more than 2.
	 */
	private BL04Probka[] znajdzNajdluzszeZakrycie(Alarm a, SZOBBuf buf) throws Exception {
		BL04Probka pCzZ = null, pCzO = null;
		BL04Probka[] para0 = null;
		Set<BL04Probka> lista = BL04Probka.sortuj2(buf.bufToInputStream(), a.time - 15 * 60_000L, a.zmiana + 1000L);
		for (BL04Probka p : lista) {
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 3:
					// Repeated coverings before an uncovering keep the first one; a covering after
					// an uncovering starts a new interval.
					if (pCzZ == null) pCzZ = p;
					if (pCzO != null) {
						pCzZ = p;
						pCzO = null;
					}
					break;
				case 4:
					pCzO = p;
					if (pCzZ != null) {
						if (para0 == null) {
							para0 = new BL04Probka[2];
							para0[0] = pCzZ;
							para0[1] = pCzO;
						} else if (pCzO.czas().getTime() - pCzZ.czas().getTime() > para0[1].czas().getTime() - para0[0].czas().getTime()) {
							para0[0] = pCzZ;
							para0[1] = pCzO;
						}
					}
					break;
				}
			}
		}
		return para0;
	}

	/**
	 * Returns every covering–uncovering pair between t0 and t1, in the iteration order of
	 * sortuj2's set, and adds a pair only when the covering is strictly earlier. Two uncoverings
	 * after one covering give two pairs with the same start.
	 */
	private List<BL04Probka[]> znajdzWszystkieZakrycia(long t0, long t1, SZOBBuf buf) throws Exception {
		BL04Probka pCzZ = null, pCzO = null;
		List<BL04Probka[]> zakrycia = new ArrayList<>(5);
		Set<BL04Probka> lista = BL04Probka.sortuj2(buf.bufToInputStream(), t0, t1);
		for (BL04Probka p : lista) {
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 3 -> {
					if (pCzZ == null) pCzZ = p;
					if (pCzO != null) {
						pCzZ = p;
						pCzO = null;
					}
				}
				case 4 -> {
					pCzO = p;
					if (pCzZ != null && pCzZ.czas().before(pCzO.czas())) {
						zakrycia.add(new BL04Probka[] {pCzZ, pCzO});
					}
				}
				}
			}
		}
		return zakrycia;
	}

	/**
	 * Returns the covering that is still open at a.zmiana, with no extra second added, or null if
	 * no covering was found.
	 */
	private BL04Probka znajdzZakrycie(Alarm a, SZOBBuf buf) throws Exception {
		BL04Probka pCzZ = null, pCzO = null;
		Set<BL04Probka> lista = BL04Probka.sortuj2(buf.bufToInputStream(), a.time - 15 * 60_000L, a.zmiana);
		for (BL04Probka p : lista) {
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 3 -> {
					if (pCzZ == null) pCzZ = p;
					if (pCzO != null) {
						pCzZ = p;
						pCzO = null;
					}
				}
				case 4 -> pCzO = p;
				}
			}
		}
		// Any uncovering after the pending covering means the sensor is no longer covered, so no
		// start is reported.
		if (pCzO != null) pCzZ = null;
		return pCzZ;
	}

	/**
	 * The first pair found rewrites alarm a itself. Each further pair becomes a new status-2 alarm
	 * that copies a's fields and adds bit 4, and it is notified, recorded and sent on its own.
	 */
	private void sprawdzPrzyczyneBleduZakryciaCzujnikow(Alarm a, SZOBBuf buf, Alarm poprzedni) throws Exception {
		long t0;
		if (poprzedni != null) {
			t0 = poprzedni.time - 15 * 60_000L;
		} else {
			t0 = a.time - 15 * 60_000L;
		}
		List<BL04Probka[]> zakrycia = znajdzWszystkieZakrycia(t0, a.zmiana + 1000L, buf);
		int N = zakrycia.size();
		if (N > 0) {
			BL04Probka[] p = zakrycia.get(0);
			ustawAlarmWgZakrycia(p[0], p[1], a);
			if (N > 1) {
				for (int i = 1; i < N; i++) {
					p = zakrycia.get(i);
					Alarm aN = new Alarm();
					aN.nrob = a.nrob;
					aN.grob = a.grob;
					aN.typAlarmu = a.typAlarmu;
					aN.rodzajAlarmu = a.rodzajAlarmu;
					aN.text = a.text;
					aN.level = a.level;
					aN.wazn = a.wazn;
					aN.status = 2;
					aN.flagi = a.flagi;
					aN.flagi |= 4;
					aN.source = a.source;
					ustawAlarmWgZakrycia(p[0], p[1], aN);

					alarmy.wykonajPowiadomienia(aN);
					alarmy.dodajWpis(aN);
					alarmy.sendEvent(aN);
				}
			}
		}
	}

	private void ustawAlarmWgZakrycia(BL04Probka pCzZakryto, BL04Probka pCzOdkryto, Alarm a) {
		// The start is one minute before the covering sample, and the printed "Zakryto" time is
		// this shifted start. Example: covering at minute 10 and uncovering at minute 15 give a
		// start at minute 9 and a duration of 6 minutes.
		a.time = pCzZakryto.czas().getTime() - 60_000L;
		a.koniec = pCzOdkryto.czas().getTime();
		// zmiana is set to the uncovering time, so a later search from this alarm ends there.
		a.zmiana = a.koniec;
		a.flagi |= 2;
		Date dCzZ = new Date(a.time);
		StringBuilder sb = new StringBuilder();
		DateFormat df = SZOBSystem.formatDatyCzasu();
		sb.append("Zakryto: ").append(df.format(dCzZ)).append('\n');
		sb.append("Odkryto: ").append(df.format(pCzOdkryto.czas())).append('\n');
		sb.append("Czas zakrycia: ");
		Alarmy.dopiszCzasTrwania(a.koniec - a.time, sb);
		a.komentarz = sb.toString();
		SZOBLogger.logln(a.komentarz);
	}

	/**
	 * Only the start is corrected, also shifted back one minute; koniec and zmiana are left
	 * unchanged.
	 */
	private void sprawdzKiedyZakrytoCzujnik(Alarm a, SZOBBuf buf) throws Exception {
		BL04Probka p = znajdzZakrycie(a, buf);
		if (p != null) {
			a.time = p.czas().getTime() - 60_000L;
			a.flagi |= 2;
			DateFormat df = SZOBSystem.formatDatyCzasu();
			StringBuilder sb = new StringBuilder();
			sb.append("Zakryto: ").append(df.format(new Date(a.time)));
			a.komentarz = sb.toString();
			SZOBLogger.logln(a.komentarz);
		}
	}

	/**
	 * Keeps the last disconnect (7) and the last reconnect (8) in the window; a comment is written
	 * only when the disconnect comes before the reconnect.
	 */
	private void sprawdzPrzyczyneBleduBrakuCzujnikow(Alarm a, SZOBBuf buf) throws Exception {
		BL04Probka pCz0 = null, pCz1 = null;
		List<BL04Probka> lista = BL04Probka.sortuj(buf.bufToInputStream(), a.time - 15 * 60_000L, a.zmiana);
		int N = lista.size();
		for (int i = 0; i < N; i++) {
			BL04Probka p = lista.get(i);
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 7:
					pCz0 = p;
					break;
				case 8:
					pCz1 = p;
					break;
				}
			}
		}
		if (pCz0 != null && pCz1 != null && pCz0.czas().before(pCz1.czas())) {
			StringBuilder sb = new StringBuilder();
			DateFormat df = SZOBSystem.formatDatyCzasu();
			sb.append("Odłączono: ").append(df.format(pCz0.czas())).append('\n');
			sb.append("Podłączono: ").append(df.format(pCz1.czas())).append('\n');
			sb.append("Czas odłączenia: ");
			Alarmy.dopiszCzasTrwania(pCz1.czas().getTime() - pCz0.czas().getTime(), sb);
			a.komentarz = sb.toString();
			SZOBLogger.logln(a.komentarz);
		}
	}

	/**
	 * Looks for the last network-off event (5) from 15 minutes up to 40 s before the alarm, then
	 * for the last start (0) and network-on (6) events from 40 s after the alarm to its end.
	 */
	private void sprawdzPrzyczyneBleduOdczytu(Alarm a, SZOBBuf buf) throws Exception {
		BL04Probka pSiec0 = null, pSiec1 = null, pStart = null;
		List<BL04Probka> lista = BL04Probka.sortuj(buf.bufToInputStream(), a.time - 15 * 60_000L, a.time - 40_000L);
		SZOBLogger.logln("[.][AL] " + lista.size() + " próbek");
		int N = lista.size();
		for (int i = 0; i < N; i++) {
			BL04Probka p = lista.get(i);
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 5:
					pSiec0 = p;
					break;
				}
			}
		}
		lista = BL04Probka.sortuj(buf.bufToInputStream(), a.time + 40_000L, a.koniec);
		int N1 = lista.size();
		for (int i = 0; i < N1; i++) {
			BL04Probka p = lista.get(i);
			if (p.typ() == 8) {
				switch (p.typZdazenia()) {
				case 0:
					pStart = p;
					break;
				case 6:
					pSiec1 = p;
					break;
				}
			}
		}
		if (pSiec0 != null || pSiec1 != null || pStart != null) {
			StringBuilder sb = new StringBuilder();
			DateFormat df = SZOBSystem.formatDatyCzasu();
			if (pSiec0 != null) {
				// The network-off line is dropped when a start event is not later than it.
				if (pStart == null || pStart.czas().after(pSiec0.czas())) sb.append("Odłączono sieć:").append(df.format(pSiec0.czas())).append('\n');
			}
			if (pStart != null) sb.append("Uruchomiono urządzenie:").append(df.format(pStart.czas())).append('\n');
			if (pSiec1 != null) sb.append("Podłączono sieć:").append(df.format(pSiec1.czas())).append('\n');
			// A network-off hidden by a start, with nothing else found, leaves the existing
			// comment unchanged.
			if (sb.length() > 0) {
				a.komentarz = sb.toString();
				SZOBLogger.logln(a.komentarz);
			}
		}
	}

	private boolean mojObiekt(Alarm a) {
		// The configured objects are scanned on every call; true if any entry with this number has
		// a type starting with "BL".
		return Serwer.instance.objMan.ObjConfig.values().stream().filter(k -> k.nr == a.nrob && k.type.startsWith("BL")).findAny().isPresent();
	}

	/**
	 * Null only when both fetch attempts return null, in which case the failure is logged.
	 */
	private SZOBBuf pamiec(int nrob) {
		SZOBLogger.logln("[.][AL] Pobieram pamięć zeby sprawdzić przyczyne");
		SZOBBuf buf = PamiecLicznikow.pobierzPamiećLicznika(nrob, 80_000);
		if (buf == null) {
			SZOBLogger.logln("[.][AL] Powtarzam");
			buf = PamiecLicznikow.pobierzPamiećLicznika(nrob, 80_000);
		}
		if (buf == null) {
			SZOBLogger.logln("[.][AL] Nie dostałem pamięci");
		}
		return buf;
	}

}
