/*
 * Wires a KlientManager to an anonymous SerwerSystemu whose object list is two fixed KonfOb
 * entries, installs it as Serwer.instance, and uses a real database connection for the user table.
 * A listener records outgoing type 30 SMS events and answers type 7 polls for object 6472 by
 * reading a LicznikDEMO and distributing its value as a new-value event. Three incoming SMS are
 * distributed, and exactly two replies are expected, in order.
 */
package pl.garnetra.agent;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import pl.garnetra.KonfOb;
import pl.garnetra.Proces;
import pl.garnetra.baseobject.LicznikDEMO;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.SMS;
import pl.garnetra.system.modul.Dystrybutor;

// zapytanie SMS-em (zdarzenie 29) z telefonu uzytkownika - odpowiedz SMS-em (zdarzenie 30). Obiekty serwera
// sa tu podane za kontrola licencji (serwer odmawia ich rejestracji: "Brak licencji"), odpytanie obsluguje test tak jak ObjectManager.get.
public class KlientManagerSMSTest {

	static KonfOb obiekt(int nr, String nazwa) {
		KonfOb k = new KonfOb(nazwa, "LicznikDEMO");
		k.nr = nr;
		k.rodzaj = 1;
		return k;
	}

	@Test
	public void zapytanieSMSemIOdpowiedz() throws Exception {
		// Both names start with Kociol6, so the bare name matches two objects while Kociol6 Pd
		// matches one.
		List<KonfOb> lista = Arrays.asList(obiekt(6471, "Kociol6 Pn"), obiekt(6472, "Kociol6 Pd"));
		SerwerSystemu s = new SerwerSystemu(new Properties()) {
			public List<KonfOb> wszystkie() {
				return lista;
			}

			public KonfOb getKonfOb(int nrob) {
				return lista.stream().filter(k -> k.nr == nrob).findFirst().orElse(null);
			}
		};
		s.baza = LacznikBazy.lacznik(Proces.BAZA, "postgres", "", "org.postgresql.Driver", s);
		Serwer.instance = s;
		List<SMS> wyslane = new java.util.concurrent.CopyOnWriteArrayList<>();
		LicznikDEMO l = new LicznikDEMO();
		s.addEventListener(e -> {
			if (e.type == 30) wyslane.add((SMS) e);
			// Only polls that have a source are answered; checked exceptions are rethrown as
			// IllegalStateException because the listener lambda cannot throw them.
			if (e.type == 7 && e.source != null && e.szobObj.nrob == 6472) try {
				l.updateState();
				e.szobObj.set(l);
				s.distribute(Event.newValueEvent(e.szobObj, Klient.getSystemKlient()));
			} catch (Exception x) {
				throw new IllegalStateException(x);
			}
		});
		KlientManager km = new KlientManager(s);
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) {
			st.execute("DELETE FROM uzytkownik WHERE nruzy = 6470");
			// Only +48500100647 belongs to a user, so the SMS from +48500100648 is expected to get
			// no reply, leaving two replies for three messages.
			st.execute("INSERT INTO uzytkownik (nruzy, login, haslo, telefon, status) VALUES (6470, 'sms6', 'x', '+48500100647', 1)");
			try {
				for (String[] z : new String[][] { { "+48500100648", "Kociol6" }, { "+48500100647", "Kociol6" }, { "+48500100647", "Kociol6 Pd" } }) {
					SMS we = new SMS();
					we.add = z[0];
					we.text = z[1];
					we.source = Klient.getSystemKlient();
					s.distribute(we);
				}
				assertTrue(Dystrybutor.czekaj(() -> wyslane.size() == 2, 10000));
				assertEquals("+48500100647", wyslane.get(0).add);
				assertEquals("Nazwa \"Kociol6\" jest niejednoznaczna.\nKociol6 Pn\nKociol6 Pd\n", wyslane.get(0).text);
				assertEquals("+48500100647", wyslane.get(1).add);
				assertSame(Klient.getSystemKlient(), wyslane.get(1).source);
				// l keeps the value it read inside the listener, so the reply must show the same
				// integer.
				assertEquals("Kociol6 Pd=" + l.getIntValue() + "\n", wyslane.get(1).text);
			} finally {
				st.execute("DELETE FROM uzytkownik WHERE nruzy = 6470");
				km.close();
				// Serwer.instance is static, so it is cleared for the tests that follow.
				Serwer.instance = null;
			}
		}
	}
}
