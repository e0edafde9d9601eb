/*
 * Checks that a cover alarm sent by an agent takes its start time from the cover time stored in
 * the meter's memory. The simulated meter is reached through a TCPIP link row inserted into the
 * database, and the BL04 object is pointed at that link. The server is started with the system
 * schedule set.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.KlientTestowy;
import pl.garnetra.Magistrala;
import pl.garnetra.Proces;
import pl.garnetra.SZOBSystem;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.object.Login;
import pl.garnetra.object.Param;

// WeryfikatorBL04: alarm zakrycia (typ 1) licznika BL04 dostaje poczatek z czasu zakrycia w pamieci 0xFD licznika
// (atrapa, lacze TCPIP z bazy, modul PamiecLicznikow z sy.harm).
public class ZakrycieBL04Test {
	static final int BL = 88211, LACZE = 88212;

	@Test
	public void poczatekAlarmuWgZakrycia() throws Exception {
		AtrapaLicznika at = Magistrala.atrapa("stacja=BL04:5:4660");
		KlientTestowy.obiekty("BL04", BL);
		try (Connection c = Proces.baza(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO obiekt(nrob,nazwa,typ,rodzaj,status,konf,utw) VALUES (?,'atrapa','TCPIP',2,0,?,now())")) {
			// Removes a link row left over from an earlier run before inserting.
			KlientTestowy.usun(LACZE);
			ps.setInt(1, LACZE);
			ps.setBytes(2, new Param(Magistrala.konf(at.port)).toByteArray());
			ps.executeUpdate();
			c.createStatement().executeUpdate("UPDATE obiekt SET lacze=" + LACZE + " WHERE nrob=" + BL);
		}
		int port = Proces.wolnyPort();
		try (Proces serwer = KlientTestowy.serwer(port, "al=1", "sy.harm=3:30"); KlientTestowy agent = new KlientTestowy(port, Login.SZOBAGENT)) {
			assertTrue(serwer.log(), serwer.czekajNa("Lacze:atrapa", 10000));
			while (System.currentTimeMillis() % 1000 > 800) Thread.sleep(10);
			// Taken only once at most 800 ms of the second have passed, so the cover below falls
			// in the same second as t.
			long t = System.currentTimeMillis() / 1000 * 1000; // zdarzenie w pamieci ma sekundy
			at.stacja(5).zakryj(true);
			Thread.sleep(1500);
			agent.wartosc(BL, 1, "1=Zakryty czujnik");
			// The expected start text is one minute before t, in the system date-time format.
			String z = "Zakryto: " + SZOBSystem.formatDatyCzasu().format(new Date(t - 60_000L));
			assertEquals(serwer.log(), "0 0 2 " + z, AlarmyTest.alarm(BL, 1, 0));
		} finally {
			at.zatrzymaj();
			// Both objects are removed even when the test fails.
			KlientTestowy.usun(BL, LACZE);
		}
	}
}
