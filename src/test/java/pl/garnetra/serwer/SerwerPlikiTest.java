/*
 * Starts the server as a separate process in a temporary working directory and checks what it does
 * with files there. It covers a Derby database created from dburl, an object file in konf/, a
 * module sent by a client saved as konf/<name>.mod and removed after its status changes, and
 * serwer.conf read and replaced over HTTP, with restart commands run through invoke-rc.d. retencja
 * instead runs the database module in-process against the shared PostgreSQL database and checks
 * which old rows it deletes. Asynchronous effects are awaited with bounded sleep loops.
 */
package pl.garnetra.serwer;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.MD5;
import pl.garnetra.Proces;
import pl.garnetra.SZOBSystem;
import pl.garnetra.object.Login;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.modul.BazaDanych;

// Serwer z plikami w katalogu roboczym: Derby, moduly konf/*.mod, obiekty konf/*.obj, serwer.conf i restart; retencja bazy.
public class SerwerPlikiTest {

	// Derby; konf/*.obj konczy sie odmowa licencji; modul zapisany w konf/<nazwa>.mod, zatrzymany i usuniety
	@Test
	public void derbyObiektyIModuly() throws Exception {
		// Each run uses a fresh directory, so the Derby database, konf/ and serwer.conf start
		// empty.
		Path k = Files.createTempDirectory("szob");
		int port = Proces.wolnyPort();
		Files.write(k.resolve("serwer.conf"), Arrays.asList("name=SZOB", "port=" + port, "dburl=jdbc:derby:bd;create=true",
				"br.admin=admin", "ObjectManager=1"));
		Files.createDirectories(k.resolve("konf"));
		SZOBObj ob = new SZOBObj("t3plik", "BL04");
		ob.rodzaj = 1;
		ob.nrob = 93021;
		// The object is written with the same writeTo serialisation the server reads at start; its
		// load ends with the licence refusal awaited below.
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(k.resolve("konf/t3plik.obj").toFile()))) {
			ob.writeTo(o);
		}
		try (Proces s = new Proces(k, "pl.garnetra.serwer.SerwerStarter")) {
			assertTrue(s.log(), s.czekajNa("Brak licencji", 30000));
			assertTrue(s.log(), s.log().contains("Moduł #102\tBazaDanych\tBazaDerby\t(serwer.conf)"));
			// The Derby database directory is created in the server's working directory.
			assertTrue(s.plik("bd/seg0").isDirectory());
			assertTrue(s.log(), s.czekajNa("t3plik-java.lang.Exception: Brak licencji", 10000));

			SZOBSystem a = new SZOBSystem(null);
			a.polacz("127.0.0.1", port);
			a.loguj(new Login("admin", MD5.koduj("admin"), (byte) 3));
			SZOBObj mod = new SZOBObj("RaportyJ3", "pl.garnetra.system.modul.Raporty", new StringObj("pl.garnetra.system.modul.Raporty"));
			mod.rodzaj = 3;
			mod.nrob = 930;
			a.sendObject(mod);
			assertTrue(s.log(), s.czekajNa("RaportyJ3\tRaporty\t(konf/)", 10000));
			File plik = s.plik("konf/RaportyJ3.mod");
			assertTrue(plik.exists());
			// Status 2 sent for the same module is what removes its file.
			mod.setValue("status", 2);
			a.sendObject(mod);
			// Waits at most 50 × 100 ms = 5 s for the file to disappear.
			for (int i = 0; i < 50 && plik.exists(); i++) Thread.sleep(100);
			assertFalse(plik.exists());
			a.koniec();
		}
	}

	// serwer.conf nadpisany przez /server/config i restart uruchamiajacy "invoke-rc.d <nazwa> start" (skrypt na PATH zapisuje argumenty)
	@Test
	public void konfiguracjaIRestart() throws Exception {
		Path k = Files.createTempDirectory("szob");
		Path bin = Files.createDirectories(k.resolve("bin"));
		Path zapis = k.resolve("wywolania.txt");
		Files.write(bin.resolve("invoke-rc.d"), Arrays.asList("#!/bin/sh", "echo \"$@\" >> " + zapis));
		bin.resolve("invoke-rc.d").toFile().setExecutable(true);
		int rest = Proces.wolnyPort();
		Files.write(k.resolve("serwer.conf"), Arrays.asList("name=SZOB", "port=" + Proces.wolnyPort(), "re.port=" + rest));
		// Uses the surefire test class path when it is set, otherwise the JVM's own class path.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dnazwa=szobj3", "-cp", cp,
				"pl.garnetra.serwer.SerwerStarter").directory(k.toFile()).redirectErrorStream(true).redirectOutput(k.resolve("out.txt").toFile());
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		try {
			// Waits up to 200 × 100 ms = 20 s for the startup message, without failing; the HTTP
			// requests below fail if the server is not up.
			for (int i = 0; i < 200 && !new String(Files.readAllBytes(k.resolve("out.txt"))).contains("Brak licencji"); i++) Thread.sleep(100);
			assertEquals(200, http("GET", rest, "/server/restart", null));
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + rest + "/server/config").openConnection();
			assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("re.port=" + rest));
			assertEquals(200, http("POST", rest, "/server/config", "name=SZOB2\nre.port=" + rest + "\n"));
			// The posted body replaces serwer.conf byte for byte.
			assertEquals("name=SZOB2\nre.port=" + rest + "\n", new String(Files.readAllBytes(k.resolve("serwer.conf")), StandardCharsets.UTF_8));
			// Two invocation lines are expected, following the restart request and the
			// configuration post; each reads "szobj3 start", the -Dnazwa value plus start.
			for (int i = 0; i < 50 && (!zapis.toFile().exists() || Files.readAllLines(zapis).size() < 2); i++) Thread.sleep(100);
			assertEquals(Arrays.asList("szobj3 start", "szobj3 start"), Files.readAllLines(zapis));
		} finally {
			// waitFor keeps the test from finishing while the server process is still alive.
			p.destroy();
			p.waitFor();
		}
	}

	/**
	 * Returns the HTTP status code; a body is sent as UTF-8 text/plain only when tresc is not
	 * null.
	 */
	static int http(String metoda, int port, String sciezka, String tresc) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + sciezka).openConnection();
		c.setRequestMethod(metoda);
		if (tresc != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain");
			c.getOutputStream().write(tresc.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	// zdarzenie 28 usuwa z archiwum0/alarm/dziennik wpisy starsze niz bd.termin dni; mlodsze zostaja, termin 0 nic nie usuwa
	@Test
	public void retencja() throws Exception {
		long teraz = System.currentTimeMillis();
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) {
			// Removes rows of object 93031 left by earlier runs, so the counts below start from
			// zero.
			st.execute("DELETE FROM archiwum0 WHERE nrob=93031");
			st.execute("DELETE FROM dziennik WHERE nrob=93031");
			// Inserts one row into each table dated 3 days ago and one dated 1 day ago.
			for (int dni : new int[] { 3, 1 }) {
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO archiwum0(nrob, czas, w) VALUES (93031, ?, 1)");
						PreparedStatement pd = c.prepareStatement("INSERT INTO dziennik(czas, typ, nrob, tresc, nrkli, nruzy) VALUES (?, 1, 93031, 't3', 0, 0)")) {
					ps.setTimestamp(1, new Timestamp(teraz - dni * 86400000L));
					ps.executeUpdate();
					pd.setTimestamp(1, new Timestamp(teraz - dni * 86400000L));
					pd.executeUpdate();
				}
			}
			// termin 0 deletes nothing, so both archive rows remain.
			czysc("0");
			assertEquals(2, ile(st, "archiwum0"));
			// termin 2 removes the 3-day-old rows and keeps the 1-day-old ones in both tables.
			czysc("2");
			assertEquals(1, ile(st, "archiwum0"));
			assertEquals(1, ile(st, "dziennik"));
			try (ResultSet rs = st.executeQuery("SELECT czas FROM archiwum0 WHERE nrob=93031")) {
				rs.next();
				assertTrue(rs.getTimestamp(1).getTime() > teraz - 2 * 86400000L);
			}
			st.execute("DELETE FROM archiwum0 WHERE nrob=93031");
			st.execute("DELETE FROM dziennik WHERE nrob=93031");
		}
	}

	// modul bazy jak w SerwerStarter (ustawienia z serwer.conf, bd.termin -> termin) dostaje dobowe zdarzenie 28 Minutnika
	static void czysc(String termin) throws Exception {
		// Configures the module with the PostgreSQL url, driver, user, password and termin,
		// delivers event 28 once, then closes it.
		BazaDanych bd = new BazaDanych();
		Atrybuty a = new Atrybuty();
		a.ustaw("url", Proces.BAZA);
		a.ustaw("dbdriver", "org.postgresql.Driver");
		a.ustaw("user", "postgres");
		a.ustaw("pass", "");
		a.ustaw("termin", termin);
		bd.setConfig(a);
		bd.eventReceived(new Event((byte) 28));
		bd.close();
	}

	/**
	 * Counts the rows of object 93031 in the given table; the table name is inserted into the SQL
	 * text.
	 */
	static int ile(Statement st, String tabela) throws Exception {
		try (ResultSet rs = st.executeQuery("SELECT count(*) FROM " + tabela + " WHERE nrob=93031")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
