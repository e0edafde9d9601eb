/*
 * Drives meter and Profibus objects against the AtrapaLicznika returned by Magistrala.atrapa,
 * reached over a TCPIP link on its port, with a fresh one for each test. obiekt configures an
 * object from name/value pairs, gives it a Zdarzenia distributor that collects its SystemEvents
 * into zd, and attaches the shared link. odczyt then opens the link, polls or writes, and closes
 * it. Assertions check both the object's value and the stations' state, and p1 drains the p1
 * fields of the type 24 events gathered so far.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.Magistrala;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.lacze.TCPIP;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventListener;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.SystemEvent;

// Obiekty z ObjectManagera trafiaja na odmowe licencji: testy zaczynaja za nia (setConfig/ustLacze/updateState/setState jak ObjectManager.get).
public class LicznikiObiektyTest {

	private AtrapaLicznika a;
	private TCPIP l;
	private final List<SystemEvent> zd = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// Three stations (BL04 at 5, DP at 4, BL04p at 6) and stan=500, the counter value the
		// first read in odczytLicznika expects.
		a = Magistrala.atrapa("stacja=BL04:5:4660", "stacja=DP:4", "stacja=BL04p:6", "stan=500");
		l = new TCPIP();
		l.setConfig(Magistrala.konf(a.port));
	}

	@After
	public void stop() {
		a.zatrzymaj();
	}

	/**
	 * Every object gets nrob 7001 and the same link l, and setConfig runs before ustLacze; an odd
	 * number of konf entries throws ArrayIndexOutOfBoundsException.
	 */
	private <T extends SZOBBaseObject> T obiekt(T o, String... konf) throws Exception {
		Atrybuty c = new Atrybuty();
		for (int i = 0; i < konf.length; i += 2) c.ustaw(konf[i], konf[i + 1]);
		o.setSystem(new Zdarzenia());
		o.nrob = 7001;
		o.setConfig(c);
		o.ustLacze(l);
		return o;
	}

	// as ObjectManager.get: open the link, poll or set, close the link
	private void odczyt(SZOBBaseObject o, SZOBValue v) throws Exception {
		l.open();
		try {
			if (v == null) o.updateState();
			else o.setState(v);
		} finally {
			// Closed in finally so that a failed read does not leave the link open for the next
			// odczyt.
			l.close();
		}
	}

	/**
	 * Clears zd after reading, so each call sees only events since the previous call; events of
	 * other typZd values are dropped as well.
	 */
	private List<Integer> p1() {
		List<Integer> t = new ArrayList<>();
		for (SystemEvent e : zd) if (e.typZd == 24) t.add(e.p1);
		zd.clear();
		return t;
	}

	// counter value, #a1 covered, #a2 unplugged, #a3 were covered, device events typ 24
	@Test
	public void odczytLicznika() throws Exception {
		BL04 o = obiekt(new BL04(), "timeout", "2", "igndzien", "0");
		odczyt(o, null);
		assertEquals(500, o.getValue());
		assertTrue(a.stacja(5).komunikat.startsWith("@")); // the meter asked for the connection message
		assertNull(o.getValue("#a1"));
		// With station 127 covered, the next read of the same object must report #a1 and raise a
		// type 24 event with p1 3.
		a.stacja(127).zakryj(true);
		odczyt(o, null);
		assertNotNull(o.getValue("#a1"));
		assertTrue(p1().contains(3));
		// Uncover, cover, uncover: the covering took place but is over, so a new object reports
		// #a3 and a single event with p1 2.
		a.stacja(127).zakryj(false);
		a.stacja(127).zakryj(true);
		a.stacja(127).zakryj(false);
		BL04 o2 = obiekt(new BL04(), "timeout", "2", "igndzien", "0");
		odczyt(o2, null);
		assertNotNull(o2.getValue("#a3"));
		assertEquals(List.of(2), p1());

		// Station 6 is marked odlaczony with baner; once station 5 is removed, the BL04p reports
		// #a2 and one event with p1 5.
		a.stacja(6).odlaczony = true;
		a.stacja(6).baner = true;
		BL04p p = obiekt(new BL04p(), "timeout", "2");
		a.stacje.remove(a.stacja(5)); // the BL04p answers DA 127 now
		odczyt(p, null);
		assertNotNull(p.getValue("#a2"));
		assertEquals(List.of(5), p1());
	}

	// BME280 temperature, humidity and pressure through area 0xEE
	@Test
	public void czujnikBME280() throws Exception {
		AtrapaLicznika.Stacja s = a.stacja(5);
		s.temperatura = 23.4f;
		s.wilgotnosc = 56.7f;
		s.cisnienie = 998.5f;
		BL04 o = obiekt(new BL04(), "timeout", "2", "gt", "1", "gh", "1", "gp", "1");
		odczyt(o, null);
		assertEquals(23.4f, ((FloatValue) o.getValue("t")).v, 0.02f);
		assertEquals(56.7f, ((FloatValue) o.getValue("h")).v, 0.2f);
		// Pressure set as 998.5 comes back as 99850, that is 998.5 * 100.
		assertEquals(99850f, ((FloatValue) o.getValue("p")).v, 20f);
		s.temperatura = -5f;
		// With only gt set, the temperature becomes the object's main value; -5 checks that
		// negative readings keep their sign.
		BL04 t = obiekt(new BL04(), "timeout", "2", "gt", "1");
		odczyt(t, null);
		assertEquals(-5f, ((Number) t.getValue()).floatValue(), 0.02f);
	}

	// title, display message, restart, counter set and clear
	@Test
	public void ustawienia() throws Exception {
		BL04 o = obiekt(new BL04(), "timeout", "2");
		AtrapaLicznika.Stacja s = a.stacja(5);
		SZOBValue v = new SZOBValue();
		v.setValue(new StringObj("Kotlownia"));
		// A plain string value sets the station title, which is padded on the station side, hence
		// the trim.
		odczyt(o, v);
		assertEquals("Kotlownia", s.tytul().trim());
		v = new SZOBValue();
		v.setValue("kom", new StringObj("Przeglad"));
		odczyt(o, v);
		assertEquals("Przeglad", s.komunikat);
		v = new SZOBValue();
		v.setValue("restart", new StringObj("1"));
		odczyt(o, v);
		assertEquals(1, s.restarty);
		v = new SZOBValue();
		// The counter is set to 12345678 and then cleared with 0; across the whole test exactly
		// two type 24 events appear, p1 7 and then 6.
		v.setValue(12345678);
		odczyt(o, v);
		assertEquals(12345678, s.stan[0]);
		assertEquals(12345678, o.getValue());
		v.setValue(0);
		odczyt(o, v);
		assertEquals(0, s.stan[0]);
		assertEquals(List.of(7, 6), p1());
	}

	// Counter range 0..99 999 999, the input number lx and dziel, a silent meter
	@Test
	public void zakresLicznika() throws Exception {
		AtrapaLicznika.Stacja s = a.stacja(5);
		// 100000000 lies one above the range in the comment and must fail with Nieprawidlowa
		// wartosc, while 99999999 is accepted.
		s.stan[0] = 100000000;
		BL04 o = obiekt(new BL04(), "timeout", "1");
		try {
			odczyt(o, null);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getMessage().contains("Nieprawidlowa wartosc"));
		}
		s.stan[0] = 99999999;
		odczyt(o, null);
		assertEquals(99999999, o.getValue());
		s.stan[2] = 1001;
		BL04 o2 = obiekt(new BL04(), "timeout", "1", "lx", "2", "dziel", "1");
		odczyt(o2, null);
		assertEquals(500, o2.getValue());
		a.zatrzymaj();
		// Replaced by one with only the DP station, so nothing answers for the BL04; the failure
		// must be an ExecutionException but not a LinkException, and @After stops this new one.
		a = Magistrala.atrapa("stacja=DP:4");
		l.setConfig(Magistrala.konf(a.port));
		BL04 o3 = obiekt(new BL04(), "timeout", "1", "martwe", "0");
		try {
			odczyt(o3, null);
			fail();
		} catch (ExecutionException e) {
			assertFalse(e instanceof pl.garnetra.agent.LinkException);
		}
	}

	// DP inputs and outputs of every typ, and the action ProfibusUstaw
	@Test
	public void profibusWeWy() throws Exception {
		AtrapaLicznika.Stacja s = a.stacja(4);
		int f = Float.floatToIntBits(-2.5f);
		s.we = new byte[] {0x04, (byte) 0x81, 0x12, 0x34, (byte) (f >> 24), (byte) (f >> 16), (byte) (f >> 8), (byte) f};
		String[][] we = {{"0", "0", "04", "00"}, {"1", "1", "FF", "01"}, {"2", "2", "", ""}, {"3", "4", "", ""}, {"4", "4", "", ""}, {"5", "4", "", ""}};
		// Expected per row: typ 0 gives 1 because bit 0x04 of byte 0 is set; typ 1 gives 0x81 xor
		// 0x01 = 0x80 as a byte; typ 2 reads 0x1234 big-endian from byte 2; typ 3, 4 and 5 read
		// bytes 4..7 as an int, a big-endian float and a little-endian float.
		Object[] oczek = {1, (byte) 0x80, 0x1234, f, -2.5f, Float.intBitsToFloat(Integer.reverseBytes(f))};
		for (int i = 0; i < we.length; i++) {
			ProfibusWejscie o = obiekt(new ProfibusWejscie(), "typ", we[i][0], "b", we[i][1], "m", we[i][2], "xor", we[i][3]);
			odczyt(o, null);
			assertEquals("typ " + i, oczek[i], o.getValue());
		}
		// Each value is written at byte 2 and read back by a second object; typ 1 reads back as a
		// byte, so 0x5A is compared as (byte) 0x5A.
		Object[] zapis = {1, 0x5A, 0xBEEF, -7, 1.5f, 3.25f};
		for (int t = 0; t < zapis.length; t++) {
			ProfibusWyjscie o = obiekt(new ProfibusWyjscie(), "typ", String.valueOf(t), "b", "2", "m", t == 0 ? "10" : "FF");
			SZOBValue v = new SZOBValue();
			v.setValue(zapis[t]);
			odczyt(o, v);
			ProfibusWyjscie r = obiekt(new ProfibusWyjscie(), "typ", String.valueOf(t), "b", "2", "m", t == 0 ? "10" : "FF");
			odczyt(r, null);
			assertEquals("typ " + t, t == 1 ? (Object) (byte) 0x5A : zapis[t], r.getValue());
		}
		assertEquals(0x40, s.wy[5]); // 3.25f LE: 00 00 50 40 from b=2
		// ProfibusUstaw with out 9 writes through the ProfibusWyjscie given to setObiekt and
		// setObiektConfig, here typ 1 at byte 1, so polling it sets wy[1] to 9.
		ProfibusUstaw u = obiekt(new ProfibusUstaw(), "out", "9");
		ProfibusWyjscie w = obiekt(new ProfibusWyjscie(), "typ", "1", "b", "1", "m", "FF");
		u.setObiekt(w);
		Atrybuty c = new Atrybuty();
		c.ustaw("typ", "1"); c.ustaw("b", "1"); c.ustaw("m", "FF");
		u.setObiektConfig(c);
		odczyt(u, null);
		assertEquals(9, s.wy[1]);
		// a byte of 1 is written as 1; a direct write of the whole output reads byte 2 back as 0
		SZOBValue jeden = new SZOBValue();
		jeden.setValue(1);
		odczyt(w, jeden);
		assertEquals(1, s.wy[1]);
		SZOBValue wprost = new SZOBValue();
		wprost.setValue("outp", 7);
		ProfibusWyjscie b2 = obiekt(new ProfibusWyjscie(), "typ", "1", "b", "2", "m", "FF");
		odczyt(b2, wprost);
		assertEquals(7, s.wy[0]);
		assertEquals((byte) 0, b2.getValue());
	}

	/**
	 * Only distribute does anything here: it keeps SystemEvents in zd of the enclosing test
	 * instance, while lookups return nothing or an empty list.
	 */
	class Zdarzenia implements EventDistributor {
		public void distribute(Event e) { if (e instanceof SystemEvent) zd.add((SystemEvent) e); }
		public void addEventListener(EventListener l) { }
		public void removeEventListener(EventListener l) { }
		public void removeEventListeners() { }
		public String getName() { return "test"; }
		public EventReceiver getReceiver(String name) { return null; }
		public List<EventReceiver> getReceiver(Class typ) { return new ArrayList<>(); }
		public void distributeTo(Event e, String name) { }
		public void koniec() { }
		public void restart() { }
	}
}
