/*
 * Runs device objects outside the license check, calling setConfig, updateState and reading values
 * directly. It covers the Dahua people counter against a fake camera, including bad credentials
 * and a silent host, and 1-Wire temperature with the 85.0 reading rejected. The demo objects are
 * checked for the alarm, the events and the Kasuj action, along with Memory, Paragony and Null.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.atrapy.KameraDahua;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.Dystrybutor;

// Obiekty urzadzen za kontrola licencji (jak ObjectManager.get: setConfig, updateState, setState).
public class UrzadzeniaTest {

	/**
	 * Takes alternating keys and values; an odd argument count would throw
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Atrybuty konf(String... kw) {
		Atrybuty a = new Atrybuty();
		for (int i = 0; i < kw.length; i += 2) a.ustaw(kw[i], kw[i + 1]);
		return a;
	}

	// licznik osob kamery Dahua (kanal, HTTP auth) i galaz "Invalid Authority".
	@Test(timeout = 20000)
	public void dhipcLiczbaOsobIBrakUprawnien() throws Exception {
		try (KameraDahua k = new KameraDahua(0, "admin:adm6", "gosc:gosc:-")) {
			// Channel 1 of the fake camera reports 12 people.
			k.wejscie(1, 12);
			DHIPC d = new DHIPC();
			d.setConfig(konf("serwer", "127.0.0.1:" + k.port() + "/", "kanal", "1", "nazwa", "admin", "haslo", "adm6"));
			d.updateState();
			assertEquals(12, d.getIntValue());
			DHIPC g = new DHIPC();
			// The guest account set up in the fake camera must be refused with the message kept in
			// DHIPC.ZLE_DANE.
			g.setConfig(konf("serwer", "localhost:" + k.port(), "nazwa", "gosc", "haslo", "gosc"));
			try {
				g.updateState();
				fail();
			} catch (ExecutionException e) {
				assertEquals(DHIPC.ZLE_DANE, e.getMessage());
			}
		}
		// kamera przyjmuje polaczenie i milczy: odczyt konczy sie po czasie "timeout" [s]
		try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			DHIPC m = new DHIPC();
			m.setConfig(konf("serwer", "127.0.0.1:" + ss.getLocalPort(), "timeout", "1"));
			assertThrows(ExecutionException.class, m::updateState);
		}
	}

	// temperatura 1-Wire; 85.0 (odczyt po resecie czujnika) odrzucone z zachowaniem poprzedniej wartosci.
	@Test
	public void oneWireOdrzuca85() throws Exception {
		// The sensor readings come from this system property, so the test sets values without
		// hardware.
		System.setProperty("onewire.czujniki", "28FF000000000061=21.5,28FF000000000062=85.0");
		OneWire o = new OneWire();
		o.setConfig(konf("id", "28FF000000000061", "adapter.name", "DS9490", "adapter.port", "USB1"));
		o.updateState();
		assertEquals(21.5f, o.getFloatValue(), 0);
		// After the reading changes to 85.0 the update must fail while the value stays at the
		// earlier 21.5.
		System.setProperty("onewire.czujniki", "28FF000000000061=85.0");
		try {
			o.updateState();
			fail();
		} catch (ExecutionException e) {
			assertEquals(21.5f, o.getFloatValue(), 0);
		}
		// An id absent from the property makes the lookup fail with a "Nie znaleziono" message.
		o.setConfig(konf("id", "28FF0000000000FF"));
		try {
			o.updateState();
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getMessage().contains("Nie znaleziono"));
		}
	}

	// LicznikDEMO (alarm #a0, zdarzenia urzadzenia, akcja Kasuj), Memory, Paragony, Null.
	@Test
	public void obiektyDemo() throws Exception {
		Dystrybutor ed = new Dystrybutor();
		LicznikDEMO l = new LicznikDEMO();
		l.setSystem(ed);
		l.setConfig(konf("al", "102", "zas", "102"));
		l.updateState();
		l.updateState();
		// Two updates keep the counter within 0 to 60.
		assertTrue(l.getIntValue() >= 0 && l.getIntValue() <= 60);
		assertEquals("Alarm licznika", l.getValue("#a0").toString());
		// The first event published to the distributor carries p1 equal to 2.
		assertEquals(2, ((SystemEvent) ed.zdarzenia.get(0)).p1);
		l.setConfig(konf("al", "0"));
		l.updateState();
		assertNull(l.getValue("#a0"));
		// Kasuj acts on the object given to setObiekt; it zeroes the counter and publishes an
		// event with p1 6.
		LicznikDEMO.Kasuj k = new LicznikDEMO.Kasuj();
		k.setObiekt(l);
		k.updateState();
		assertEquals(0, l.getIntValue());
		assertEquals(6, ((SystemEvent) ed.zdarzenia.get(ed.zdarzenia.size() - 1)).p1);
		l.setConfig(konf("err", "102"));
		try {
			l.updateState();
			fail();
		} catch (ExecutionException e) {
		}

		Memory m = new Memory();
		m.updateState();
		// Used memory is positive and never above the total value.
		assertTrue(m.getFloatValue() > 0 && ((pl.garnetra.object.FloatValue) m.getValue("total")).floatValue() >= m.getFloatValue());
		Paragony p = new Paragony();
		p.setConfig(konf("max", "5", "maxK", "2"));
		p.updateState();
		p.updateState();
		assertTrue(p.getIntValue() <= 10 && ((pl.garnetra.object.NumberValue) p.getValue("k")).intValue() <= 400);
		Null n = new Null();
		n.updateState();
		assertNull(n.getValue());
	}
}
