/*
 * Checks the server that meters dial into. A full server process accepts a simulated meter and
 * logs its connect and disconnect. An in-process SerwerLicznikow also takes a dialled-in meter,
 * which a Licznik link then selects by serial number.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.Proces;
import pl.garnetra.agent.LinkException;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.baseobject.BL04;
import pl.garnetra.lacze.Licznik;

public class SerwerLicznikowTest {

	/**
	 * Polls up to 100 times 50 ms apart, about 5 s, and returns silently on timeout so the
	 * caller's assert reports it.
	 */
	private static void czekaj(java.util.function.BooleanSupplier w) throws InterruptedException {
		for (int i = 0; i < 100 && !w.getAsBoolean(); i++) Thread.sleep(50);
	}

	// the server (sl.port) takes a dialling meter, learns its PB address and serial, shows the banner, pings
	@Test
	public void serwerLicznikow() throws Exception {
		int sp = Proces.wolnyPort();
		try (Proces s = Proces.serwer("name=SL5", "port=" + Proces.wolnyPort(), "sl.port=" + sp, "sl.ping=300", "sl.timeout=1000")) {
			AtrapaLicznika a = AtrapaLicznika.dla(AtrapaLicznika.start("serwer=127.0.0.1:" + sp, "stacja=BL04:5:4660"));
			try {
				assertTrue(s.log(), s.czekajNa("[+] PB:5 NS:", 10000));
				// The serial may be printed with one separator character between 4 and 660.
				assertTrue(s.log(), s.log().matches("(?s).*\\[\\+\\] PB:5 NS:4.?660 na .*"));
				assertTrue(a.stacja(5).komunikat.startsWith("@"));
				// Pings every 300 ms raise the meter's status counter.
				czekaj(() -> a.stacja(5).statusy > 0);
				assertTrue(a.stacja(5).statusy > 0);
			} finally {
				a.zatrzymaj();
			}
			// Stopping the meter must produce the disconnect line within 5 s.
			assertTrue(s.log(), s.czekajNa("[-] PB:5", 5000));
		}
	}

	// a Licznik link finds the dialled-in meter by its serial number
	@Test
	public void laczeLicznik() throws Exception {
		int sp = Proces.wolnyPort();
		SerwerLicznikow sl = new SerwerLicznikow();
		Atrybuty c = new Atrybuty();
		c.ustaw("port", String.valueOf(sp));
		c.ustaw("ping", "0");
		sl.setConfig(c);
		AtrapaLicznika a = AtrapaLicznika.dla(AtrapaLicznika.start("serwer=127.0.0.1:" + sp, "stacja=BL04:6:777", "stan=4242"));
		try {
			czekaj(() -> sl.getKlienci().size() == 1);
			Licznik l = new Licznik();
			c = new Atrybuty();
			c.ustaw("ns", "777");
			c.ustaw("port", String.valueOf(sp));
			l.setConfig(c);
			l.open();
			l.resume();
			BL04 o = new BL04();
			o.setConfig(new Atrybuty());
			o.ustLacze(l);
			o.updateState();
			// The state 4242 given to the simulated meter arrives through the link.
			assertEquals(4242, o.getValue());
			// No meter has serial 778, so resuming must throw LinkException.
			c.ustaw("ns", "778");
			l.setConfig(c);
			try {
				l.resume();
				fail();
			} catch (LinkException e) {
			}
		} finally {
			a.zatrzymaj();
			sl.close();
		}
	}
}
