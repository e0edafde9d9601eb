/*
 * Runs a real server and a real agent as separate processes against the shared test database, then
 * checks login, configuration download, the agent's local port and its dial-up handling from
 * outside. start clears and then inserts two users and two objects assigned to the agent. It
 * starts the server on a free port and starts the agent in a temporary directory whose agent.conf
 * points at that server and names a second free port for the agent's local server. Tests watch the
 * processes through their logs with czekajNa and talk to them through SZOBSystem clients; pytaj
 * drains pending replies before each request. stop closes both processes and deletes the rows
 * again.
 */
package pl.garnetra.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.garnetra.MD5;
import pl.garnetra.Proces;
import pl.garnetra.SZOBSystem;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.Null;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;

// Agent uruchomiony jak przez uzytkownika (AgentStarter w katalogu z agent.conf) obok serwera SerwerStarter.
public class AgentTest {

	/**
	 * Login names; each user's stored password is the MD5 of its own login, which klient relies
	 * on.
	 */
	static final String AG = "ag4t", GUI = "gu4t";
	static Proces serwer, agent;
	/**
	 * port belongs to the main server and lport to the agent's local server.
	 */
	static int port, lport;

	@BeforeClass
	public static void start() throws Exception {
		// Removes rows left by an aborted earlier run first, so the fixed-key INSERTs below do not
		// collide.
		sprzataj();
		try (Connection c = Proces.baza(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO uzytkownik(nruzy,login,haslo,typ,status) VALUES (?,?,?,?,1)");
				PreparedStatement po = c.prepareStatement(
				"INSERT INTO obiekt(nrob,nazwa,typ,rodzaj,status,agent,konf) VALUES (?,?,?,?,0,?,?)")) {
			// Rows are {nruzy, login, typ}: the agent user gets typ 0 and the GUI user typ 3.
			for (Object[] u : new Object[][] { { 94101, AG, 0 }, { 94102, GUI, 3 } }) {
				ps.setInt(1, (Integer) u[0]);
				ps.setString(2, (String) u[1]);
				ps.setString(3, MD5.koduj((String) u[1]));
				ps.setShort(4, ((Integer) u[2]).shortValue());
				ps.executeUpdate();
			}
			// Both objects receive this same serialized Param as konf, with w = value(94113)*2.
			Param w = new Param();
			w.setProperty("w", "value(94113)*2");
			// Rows are {nrob, nazwa, typ, rodzaj}; the names w4t and l4t reappear as the files
			// w4t.obj and l4t.lac checked in agentLogujeSieIPobieraKonfiguracje.
			for (Object[] o : new Object[][] { { 94111, "w4t", "Wyrazenie", 1 }, { 94112, "l4t", "TCPIP", 2 } }) {
				po.setInt(1, (Integer) o[0]);
				po.setString(2, (String) o[1]);
				po.setString(3, (String) o[2]);
				po.setShort(4, ((Integer) o[3]).shortValue());
				po.setString(5, AG);
				po.setBytes(6, w.toByteArray());
				po.executeUpdate();
			}
		}
		port = Proces.wolnyPort();
		serwer = Proces.serwer(Proces.konf(port, "br.admin=adm4"));
		lport = Proces.wolnyPort();
		// The agent's password equals its login, matching the MD5 stored above; lport is a second
		// free port for its local server.
		agent = agent(Files.createTempDirectory("agent"), "user=" + AG, "pass=" + AG, "serwerip=127.0.0.1",
				"serwerport=" + port, "bazazdalna=1", "localport=" + lport);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks cover a start that failed before both processes were running.
		if (agent != null) agent.close();
		if (serwer != null) serwer.close();
		sprzataj();
	}

	static void sprzataj() throws Exception {
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) {
			st.executeUpdate("DELETE FROM uzytkownik WHERE nruzy IN (94101,94102)");
			st.executeUpdate("DELETE FROM obiekt WHERE nrob IN (94111,94112)");
			st.executeUpdate("DELETE FROM agenty WHERE nazwa='" + AG + "'");
		}
	}

	static Proces agent(Path kat, String... konf) throws Exception {
		// agent.conf gets one setting per line in the process directory; the test then waits up to
		// 10 s for the startup line and fails with the process log.
		Files.write(kat.resolve("agent.conf"), Arrays.asList(konf));
		Proces a = new Proces(kat, "pl.garnetra.agent.AgentStarter");
		assertTrue(a.log(), a.czekajNa("Uruchamiam Agenta", 10000));
		return a;
	}

	static SZOBSystem klient(int p, String login) throws Exception {
		SZOBSystem s = new SZOBSystem(null);
		s.polacz("127.0.0.1", p);
		// Logs in with type 3 and the MD5 of the login as password, matching the rows inserted in
		// start.
		assertTrue(s.loguj(new Login(login, MD5.koduj(login), (byte) 3)));
		return s;
	}

	// wysyla zadanie i czyta odpowiedzi az do tej, ktora zawiera tekst
	static String pytaj(SZOBSystem s, SZOBObj o, String tekst) throws Exception {
		while (s.lacze.odbierz(1) != null);
		// Sent only after the loop above has discarded everything waiting (1 ms per receive), so
		// replies queued earlier are not examined.
		s.sendObject(o);
		long koniec = System.currentTimeMillis() + 10000;
		StringBuilder wszystko = new StringBuilder();
		// Each receive waits only for the time left until the shared 10 s deadline, at least 1 ms;
		// a null result ends the loop and the test fails with every reply seen.
		for (BaseObject b; (b = s.lacze.odbierz((int) Math.max(1, koniec - System.currentTimeMillis()))) != null;) {
			wszystko.append(b).append('\n');
			if (b.toString().contains(tekst)) return b.toString();
		}
		throw new AssertionError("brak \"" + tekst + "\" w:\n" + wszystko);
	}

	static SZOBObj zadanie(String co) {
		SZOBObj o = new SZOBObj(null, null, new StringObj(co));
		// A request with rodzaj 9 whose value is the command string, as used for login, potw,
		// users and klient in uzytkownicyIPrawa.
		o.rodzaj = 9;
		return o;
	}

	// logowanie (typ 0, MD5), zdarzenie 24, konfiguracja z serwera zapisana w konf/, a bez serwera wczytana z plikow
	@Test
	public void agentLogujeSieIPobieraKonfiguracje() throws Exception {
		// Waits for the server to see the agent log in and for the agent to start loading link
		// configuration; the files appear later, so l4t.lac is polled for up to another 10 s.
		assertTrue(serwer.log(), serwer.czekajNa("Podłączony: " + AG, 20000));
		assertTrue(agent.log(), agent.czekajNa("Ładowanie konfiguracji łącz z Serwera", 20000));
		Path konf = agent.kat.resolve("konf");
		for (int i = 0; i < 100 && !Files.exists(konf.resolve("l4t.lac")); i++) Thread.sleep(100);
		assertTrue(agent.log(), Files.exists(konf.resolve("w4t.obj")) && Files.exists(konf.resolve("l4t.lac")));

		// A second agent in a fresh directory holding only the copied files and no server address
		// has to load its configuration from those files.
		Path kat = Files.createTempDirectory("agent");
		Files.createDirectory(kat.resolve("konf"));
		for (String f : new String[] { "w4t.obj", "l4t.lac" })
			Files.copy(konf.resolve(f), kat.resolve("konf").resolve(f), StandardCopyOption.REPLACE_EXISTING);
		try (Proces a = agent(kat, "user=" + AG, "bazazdalna=1")) {
			assertTrue(a.log(), a.czekajNa("Ładowanie konfiguracji z plikow.", 10000));
			// obiekt z pliku doszedl do ObjectManagera jako zdarzenie 32; wczytanie odmawia licencja
			assertTrue(a.log(), a.czekajNa("w4t-java.lang.Exception: Brak licencji", 10000));
		}
	}

	// akcja (rodzaj 11) przyslana po laczach zapisana jako .obj (pliki .lac usuwa kazde ladowanie lacz)
	@Test
	public void akcjaPoLaczachWPlikuObj() throws Exception {
		// Drives BazaZdalna directly without an agent process; it writes into konf under the
		// working directory, and the final delete of that directory succeeds only if nothing else
		// is left in it.
		BazaZdalna b = new BazaZdalna(new pl.garnetra.system.modul.Dystrybutor());
		File lac = new File("konf/l4x.lac"), obj = new File("konf/a4x.obj");
		try {
			// The assertion below expects a .lac file for the rodzaj 2 object l4x and a .obj file
			// for the rodzaj 11 action a4x.
			b.eventReceived(Event.setEvent(new SZOBObj("l4x", (byte) 2), Klient.atrapa(1, 1)));
			b.eventReceived(Event.setEvent(new SZOBObj("a4x", (byte) 11), Klient.atrapa(1, 1)));
			assertTrue(lac.exists() && obj.exists());
		} finally {
			lac.delete();
			obj.delete();
			new File("konf").delete();
			b.close();
		}
	}

	// klient GUI na porcie lokalnym agenta: wersja zgodna, logowanie, zadanie dochodzi do agenta
	@Test
	public void lokalnySerwerAgentaPrzyjmujeKlienta() throws Exception {
		SZOBSystem s = new SZOBSystem(null);
		s.polacz("127.0.0.1", lport);
		// The local server answers the connection with info whose wer property must equal this
		// client's SZOBSystem.wer().
		assertEquals(String.valueOf(SZOBSystem.wer()), s.info.getProperty("wer"));
		// Login is expected to succeed even with the arbitrary credentials gui/x.
		assertTrue(s.loguj(new Login("gui", "x", (byte) 3)));
		// With doAgenta addressed to AG, the following type 4 request is expected to reach the
		// agent, which is confirmed from the agent's log line.
		s.doAgenta = new Message();
		s.doAgenta.toUzyN = AG;
		s.sendObject(new SZOBObj(null, (byte) 4));
		assertTrue(agent.log(), agent.czekajNa("Formularz akcji", 10000));
		s.koniec();
	}

	// klient typu 1 na porcie lokalnym: agent potwierdza logowanie i odpowiada na zadanie wartosci;
	// odpowiedzi nie ida na serwer glowny (ani do jego klienta, ani jako "Niema takiego klienta")
	@Test
	public void lokalnySerwerAgentaOdpowiada() throws Exception {
		assertTrue(serwer.log(), serwer.czekajNa("Podłączony: " + AG, 20000));
		SZOBSystem g = klient(port, GUI);
		// Baseline number of pieces the server log splits into at this text; a new occurrence adds
		// a piece, so an unchanged count at the end means no new occurrence.
		int niema = serwer.log().split("Niema takiego klienta").length;
		SZOBSystem s = new SZOBSystem(null);
		s.polacz("127.0.0.1", lport);
		// A type 1 client; potwierdz must return the agent's name within 15 s.
		assertTrue(s.loguj(new Login(GUI, MD5.koduj(GUI), (byte) 1)));
		assertEquals(AG, s.potwierdz(15000).message);
		pytaj(s, new SZOBObj("w4t", null), "w4t{Niema takiego obiektu}");
		// Each receive on the main-server client waits up to a second, and none may yield a
		// Message, showing that the reply stayed on the local port.
		for (BaseObject b; (b = g.lacze.odbierz(1000)) != null;) assertFalse(b.toString(), b instanceof Message);
		assertEquals(serwer.log(), niema, serwer.log().split("Niema takiego klienta").length);
		s.koniec();
		g.koniec();
	}

	// katalog typow obiektow, akcji i modulow dla klienta
	@Test
	public void katalogTypow() throws Exception {
		SZOBSystem s = klient(port, GUI);
		// Each request kind is checked only by one entry expected in its reply.
		pytaj(s, new SZOBObj(null, (byte) 4), "[ProfibusUstaw{{out=");
		pytaj(s, new SZOBObj(null, (byte) 5), "Wyrazenie{{form={w=");
		pytaj(s, new SZOBObj(null, (byte) 13), "BazaDanych{");
		s.koniec();
	}

	// login/potw, lista uzytkownikow, nowy uzytkownik konczy sie na licencji
	@Test
	public void uzytkownicyIPrawa() throws Exception {
		SZOBSystem s = klient(port, GUI);
		SZOBObj login = zadanie("login");
		// The login request carries four string values, all set to test.
		for (String k : new String[] { "user.name", "os.name", "java", "host" })
			login.setValue(k, new StringObj("test"));
		pytaj(s, login, GUI + "{{null=klient,");
		// No reply to potw is checked; the next pytaj drains whatever it produced.
		s.sendObject(zadanie("potw"));
		pytaj(s, zadanie("users"), "users{");
		SZOBObj nowy = zadanie("klient");
		nowy.name = "nowy4t";
		// Adding a user with status 0 must be refused with the licence message.
		nowy.setValue("status", 0);
		pytaj(s, nowy, "Brak licencji");
		s.koniec();
	}

	// przy braku polaczenia Lacznik rozlacza i wybiera polaczenie modem_conn (rasdial/cmd na PATH nagrywaja wywolania)
	@Test
	public void wybieranieRas() throws Exception {
		// The #!/bin/sh scripts append their own name and arguments to rej.txt, recording what the
		// agent runs; the scripts and the ':' PATH separator assume a Unix-like system.
		Path kat = Files.createTempDirectory("agent"), bin = Files.createDirectory(kat.resolve("bin"));
		Path rej = kat.resolve("rej.txt");
		for (String p : new String[] { "rasdial", "cmd" }) {
			Path skrypt = bin.resolve(p);
			Files.write(skrypt, Arrays.asList("#!/bin/sh", "echo \"" + p + " $*\" >> " + rej));
			skrypt.toFile().setExecutable(true);
		}
		// Nothing listens on the fresh free port, so the server connection fails and the agent is
		// expected to dial modem_conn.
		Files.write(kat.resolve("agent.conf"), Arrays.asList("user=" + AG, "serwerip=127.0.0.1",
				"serwerport=" + Proces.wolnyPort(), "modem_conn=ras 4t"));
		// Started with ProcessBuilder so that PATH can be changed; surefire's test class path is
		// used when set, otherwise java.class.path.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"pl.garnetra.agent.AgentStarter").directory(kat.toFile()).redirectErrorStream(true)
				.redirectOutput(kat.resolve("out.log").toFile());
		pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		Process a = pb.start();
		try {
			// Polls for up to about 10 s until the recording holds at least two lines.
			for (int i = 0; i < 100 && (!Files.exists(rej) || Files.readAllLines(rej).size() < 2); i++) Thread.sleep(100);
			// The disconnect through cmd /C has to come before the dial.
			assertEquals(Arrays.asList("cmd /C rasdial ras 4t /DISCONNECT", "rasdial ras 4t"), Files.readAllLines(rej));
		} finally {
			// waitFor after destroy makes sure the agent process has ended before the test
			// returns.
			a.destroy();
			a.waitFor();
		}
	}
}
