/*
 * Tests the USSD and PlaySMS gateway modules directly, without a server: each module gets its
 * configuration through setConfig and a send event through eventReceived. The outcome is read from
 * the event's status (3 accepted, 4 refused) and blad, while the mock PushService and PlaySMSSrv
 * servers record what actually arrived.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.atrapy.PlaySMSSrv;
import pl.garnetra.atrapy.PushService;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SMS;

// moduly USSD (PushService, SOAP po HTTPS) i PlaySMS (HTTP) - zdarzenie 30 do uslugi, stan na zdarzeniu.
public class BramySMSTest {

	static SMS wyslij(Modul m, String nr, String tekst) throws Exception {
		// eventReceived is called directly on the module, so the status is final when this
		// returns.
		SMS s = Event.wyslijSMSEvent(Klient.getSystemKlient(), nr, tekst);
		m.eventReceived(s);
		return s;
	}

	/**
	 * Builds attributes from alternating key and value arguments.
	 */
	static Atrybuty konf(String... kw) {
		Atrybuty a = new Atrybuty();
		for (int i = 0; i < kw.length; i += 2) a.ustaw(kw[i], kw[i + 1]);
		return a;
	}

	// Bilet pobierany przy pierwszym wyslaniu, po bledzie 1000 ponowne logowanie (ponowiona wiadomosc liczy sie do limitu raz); limit zerowany zdarzeniem 28.
	@Test
	public void ussdBiletILimit() throws Exception {
		try (PushService p = new PushService(0, "konto6", "jan", "tajne6")) {
			USSD u = new USSD();
			u.setConfig(konf("usluga", "https://127.0.0.1:" + p.port() + "/PushService/", "konto", "konto6", "login", "jan", "haslo", "tajne6", "limit", "3"));
			assertEquals(3, wyslij(u, "+48500100671", "Alarm ąę").status);
			// The number goes out with 00 in place of + and the Polish letters lose their
			// diacritics.
			assertEquals("0048500100671: Alarm ae", p.wyslane.get(0));
			// Invalidating the ticket forces a new login, yet exactly one more message arrives.
			p.uniewaznij();
			assertEquals(3, wyslij(u, "+48500100672", "drugi").status);
			assertEquals(2, p.wyslane.size());
			// With limit 3 the third message still fits and the fourth is refused with status 4.
			assertEquals(3, wyslij(u, "+48500100673", "trzeci").status);
			assertEquals(4, wyslij(u, "+48500100673", "ponad limit").status);
			u.eventReceived(new Event((byte) 28));
			assertEquals(3, wyslij(u, "+48500100673", "po zerowaniu").status);
			assertEquals(4, p.wyslane.size());

			USSD zly = new USSD();
			// A wrong password gives status 4 and nothing is sent.
			zly.setConfig(konf("usluga", "https://127.0.0.1:" + p.port() + "/PushService/", "konto", "konto6", "login", "jan", "haslo", "zle"));
			assertEquals(4, wyslij(zly, "+48500100674", "x").status);
			assertEquals(4, p.wyslane.size());
		}
	}

	// playSMS: przyjeta wiadomosc - stan 3; zly token i zly numer - stan 4 z opisem bledu serwera.
	@Test
	public void playSMSStanNaZdarzeniu() throws Exception {
		try (PlaySMSSrv p = new PlaySMSSrv(0, "admin6", "tok6")) {
			String url = "http://127.0.0.1:" + p.port() + "/playsms/index.php";
			PlaySMS m = new PlaySMS();
			m.setConfig(konf("wsurl", url, "uzy", "admin6", "token", "tok6", "limit", "1"));
			assertEquals(3, wyslij(m, "+48500100681", "Awaria & 50%").status);
			// The & and % reach the server's queue unchanged.
			assertEquals("+48500100681: Awaria & 50%", p.kolejka.get(0));
			// limit 1 refuses the second message.
			SMS s = wyslij(m, "+48500100682", "ponad limit");
			assertEquals(4, s.status);
			// Event 28 resets the counter, so the bad number reaches the server and its error text
			// ends up in blad.
			m.eventReceived(new Event((byte) 28));
			s = wyslij(m, "abc", "zly numer");
			assertEquals(4, s.status);
			assertTrue(s.blad.getMessage(), s.blad.getMessage().contains("destination"));

			PlaySMS zly = new PlaySMS();
			zly.setConfig(konf("wsurl", url, "uzy", "admin6", "token", "zly"));
			s = wyslij(zly, "+48500100683", "x");
			assertEquals(4, s.status);
			assertTrue(s.blad.getMessage().contains("authentication failed"));
			// Only the first message ever entered the queue.
			assertEquals(1, p.kolejka.size());
		}
	}
}
