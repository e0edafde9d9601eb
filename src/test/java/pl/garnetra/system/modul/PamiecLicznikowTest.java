/*
 * Runs SynchronizacjaLicznika as a separate process against a mock meter bus, then checks its log,
 * the mock station's state, the rows in archiwum0 and dziennik, and the CSV report. usun clears
 * the rows of object 9502 before the run and again after a successful one.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import pl.garnetra.Magistrala;
import pl.garnetra.Proces;
import pl.garnetra.atrapy.AtrapaLicznika;

public class PamiecLicznikowTest {

	/**
	 * Object number passed to the process and used in every query.
	 */
	private static final int NROB = 9502;

	private static void usun(Connection c) throws Exception {
		c.createStatement().executeUpdate("DELETE FROM archiwum0 WHERE nrob=" + NROB);
		c.createStatement().executeUpdate("DELETE FROM dziennik WHERE nrob=" + NROB);
	}

	// request "synch" for one BL04 (behind the licence refusal): link lease, schedule and clock fix,
	// memory download, missing samples stored, device events journalled, log/syn/synchronizacja.csv
	@Test
	public void synchronizacja() throws Exception {
		// Mock meter with reading 500 and 5 history samples; station 5's clock offset is set to
		// -3600000, which the clock fix must bring within 15000 of zero.
		AtrapaLicznika a = Magistrala.atrapa("stan=500", "historia=5");
		AtrapaLicznika.Stacja st = a.stacja(5);
		st.przesuniecie = -3600000;
		Path kat = Files.createTempDirectory("szob");
		// Process arguments are the mock's port, the database and the object number.
		try (Connection c = Proces.baza(); Proces p = new Proces(kat, SynchronizacjaLicznika.class.getName(), String.valueOf(a.port), Proces.BAZA, String.valueOf(NROB))) {
			usun(c);
			// Waits up to 40 s for the WYNIK line that ends the summary.
			assertTrue(p.log(), p.czekajNa("WYNIK", 40000));
			assertTrue(p.log(), p.log().contains("stan=500,syn_hrm=1"));
			assertTrue(p.log(), p.log().contains("syn_czas=1"));
			assertTrue(p.log(), p.log().contains("pr_d=5,pr_s=5,zd_n=1,zd_d=1"));
			assertEquals(0, st.przesuniecie, 15000);
			assertTrue(p.log().contains("Ustawiono zgodny harmonogram"));
			assertNotEquals(0, st.fe[0x10]); // the schedule written to area 0xFE
			ResultSet r = c.createStatement().executeQuery("SELECT count(*) FROM archiwum0 WHERE zrodlo=103 AND nrob=" + NROB);
			r.next();
			// All 5 history samples are stored with zrodlo 103.
			assertEquals(5, r.getInt(1));
			r = c.createStatement().executeQuery("SELECT p1 FROM dziennik WHERE typ=24 AND nrob=" + NROB);
			assertTrue(r.next());
			assertEquals(109, r.getInt(1)); // restart event of the clock fix, stored +100
			// The CSV row starts with the object number, its name and the reading 500.
			assertTrue(Files.readString(kat.resolve("log/syn/synchronizacja.csv")).contains(NROB + ";L" + NROB + " licznik;;500;"));
			usun(c);
		} finally {
			a.zatrzymaj();
		}
	}
}
