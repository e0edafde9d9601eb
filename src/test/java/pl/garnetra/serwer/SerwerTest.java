/*
 * Runs one server process for the whole class, started in start against the shared PostgreSQL
 * database after test users, session keys and objects in the 93001–93009 range are inserted. A
 * local HTTP server serves as the internet-probe target. Tests connect as K clients, which queue
 * everything they receive, and czekaj takes from that queue until a matching object arrives.
 * Method names fix the run order, so later tests depend on earlier ones: j16 stops the HTTP server
 * and j99 waits for access to come back. sprzataj clears the test rows both before and after the
 * run.
 */
package pl.garnetra.serwer;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import pl.garnetra.MD5;
import pl.garnetra.Proces;
import pl.garnetra.SZOBSystem;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.StringObj;

// Serwer uruchomiony jak przez uzytkownika (SerwerStarter w katalogu tymczasowym, PostgreSQL), klienci SZOBSystem po TCP.
// Jeden serwer na cala klase; testy ida po kolei (test Czyszczenia na koncu, gdy zdazylo przejsc 21 razy).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SerwerTest {

	/**
	 * NR is both the object number of t3licznik and the user number of j3uzy; AGENT_ZAW is t3zaw,
	 * whose agent t3brak has no user row.
	 */
	static final int NR = 93001, AGENT_ZAW = 93002; // obiekty: licznik agenta t3agent, obiekt agenta nieobecnego
	/**
	 * nanoTime makes NAZWA unique per run, so the start entry counted in j01 and searched in j12
	 * comes from this run.
	 */
	static final String AGENT = "t3agent", NAZWA = "SZOB-t3-" + System.nanoTime();
	static Proces s;
	static int port;
	static HttpServer www;

	@BeforeClass
	public static void start() throws Exception {
		// Clearing first keeps leftovers of an earlier run out of the counts.
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) {
			sprzataj(st);
			wstawUzy(c, NR, "j3uzy", "haslo", 1, 3, null);
			// Status 0 is the account j03 expects to be refused with "Konto nieaktywne".
			wstawUzy(c, NR + 1, "j3niea", "haslo", 0, 3, null);
			wstawUzy(c, NR + 3, AGENT, "haslo", 1, 0, null);
			wstawUzy(c, NR + 4, AGENT + "x", "haslo", 1, 0, null);
			Param inne = new Param();
			inne.setProperty("agent", AGENT);
			// j3most stores the agent name in the serialised Param of column inne.
			wstawUzy(c, NR + 2, "j3most", "haslo", 1, 1, inne.toByteArray());
			// Session keys for users 93001 and 93003, used for password-less logins in j03 and
			// j05.
			st.execute("INSERT INTO zalogowani(id, nruzy, time) VALUES ('klucz93001', 93001, NOW()), ('klucz93003', 93003, NOW())");
			st.execute("INSERT INTO obiekt(nrob, nazwa, typ, rodzaj, status, kol, agent, grupa) VALUES "
					+ "(93001, 't3licznik', 'BL04', 1, 0, true, 't3agent', 0), (93002, 't3zaw', 'BL04', 1, 0, true, 't3brak', 0)");
		}
		// Port 0 takes a free port; every path answers 200 with no body.
		www = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		www.createContext("/", e -> { e.sendResponseHeaders(200, -1); e.close(); });
		www.start();
		int wwwPort = www.getAddress().getPort();
		port = Proces.wolnyPort();
		Path k = Files.createTempDirectory("szob");
		// Beyond the port: unique name, Czyszczenie every second, the local probe address, and two
		// schedules that j01 checks.
		Files.write(k.resolve("serwer.conf"), Proces.konf(port, "name=" + NAZWA, "czyszczenie=1", "al=1",
				"inettest=http://127.0.0.1:" + wwwPort + "/", "ha.noc=?,2,30,0", "ha.1=#brak,nd"));
		Files.createDirectories(k.resolve("temp"));
		Files.createDirectories(k.resolve("log"));
		// Files aged 3, 1 and 61 days; j99 expects the 3-day temp file and the 61-day log gone,
		// and the 1-day file kept.
		stary(k.resolve("temp/stary.tmp"), 3);
		stary(k.resolve("temp/nowy.tmp"), 1);
		stary(k.resolve("log/stary.log"), 61);
		s = new Proces(k, "pl.garnetra.serwer.SerwerStarter");
		// "Brak licencji" is taken as the sign that startup has reached its end.
		assertTrue(s.log(), s.czekajNa("Brak licencji", 20000));
		Thread.sleep(3000); // obiekty z bazy rozsylane (event 20) po 1 s
	}

	/**
	 * Writes one byte and moves the modification time back dni days.
	 */
	static void stary(Path p, int dni) throws Exception {
		Files.write(p, new byte[] { 1 });
		p.toFile().setLastModified(System.currentTimeMillis() - dni * 86400000L);
	}

	/**
	 * Stores the MD5.koduj form of the password, the same form K sends; inne may be null.
	 */
	static void wstawUzy(Connection c, int nr, String login, String haslo, int status, int typ, byte[] inne) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO uzytkownik(nruzy, login, haslo, status, typ, grupa, inne) VALUES (?,?,?,?,?,0,?)")) {
			ps.setInt(1, nr);
			ps.setString(2, login);
			ps.setString(3, MD5.koduj(haslo));
			ps.setInt(4, status);
			ps.setInt(5, typ);
			ps.setBytes(6, inne);
			ps.executeUpdate();
		}
	}

	/**
	 * Removes users, sessions, objects and archive rows in 93001–93009, agents named t3*, and
	 * journal rows of those objects or whose text holds a j3 login.
	 */
	static void sprzataj(Statement st) throws Exception {
		st.execute("DELETE FROM uzytkownik WHERE nruzy BETWEEN 93001 AND 93009");
		st.execute("DELETE FROM zalogowani WHERE nruzy BETWEEN 93001 AND 93009");
		st.execute("DELETE FROM obiekt WHERE nrob BETWEEN 93001 AND 93009");
		st.execute("DELETE FROM archiwum0 WHERE nrob BETWEEN 93001 AND 93009");
		st.execute("DELETE FROM agenty WHERE nazwa LIKE 't3%'");
		st.execute("DELETE FROM dziennik WHERE nrob BETWEEN 93001 AND 93009 OR tresc LIKE '%login=j3%'");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks cover a start that failed part way.
		if (s != null) s.close();
		if (www != null) www.stop(0);
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) {
			sprzataj(st);
		}
	}

	// klient SZOBSystem; wszystko, co przychodzi po zalogowaniu (elementy wiadomosci osobno), trafia do kolejki
	static class K implements MessageListener {
		final SZOBSystem sys = new SZOBSystem(this);
		final LinkedBlockingQueue<BaseObject> q = new LinkedBlockingQueue<>();
		final Login login;

		K(String nazwa, String haslo, int typ) throws Exception {
			sys.polacz("127.0.0.1", port);
			// A null password is sent as null, which session-key logins use.
			login = new Login(nazwa, haslo == null ? null : MD5.koduj(haslo), (byte) typ);
			sys.loguj(login);
		}

		public void receiveMessage(Message m) {
			receiveObject(m);
		}

		public void receiveObject(BaseObject o) {
			if (o instanceof Message) ((Message) o).v.forEach(q::add); // wiadomosc: elementy, potem cala (fromKli dla agenta)
			q.add(o);
		}

		@SuppressWarnings("unchecked")
		<T> T czekaj(Class<T> k, Predicate<T> p) throws Exception {
			long koniec = System.currentTimeMillis() + 15000;
			StringBuilder bylo = new StringBuilder();
			// poll gets the time left and returns null once nothing arrives before the deadline.
			for (BaseObject o; (o = q.poll(koniec - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (k.isInstance(o) && p.test((T) o)) return (T) o;
				bylo.append(o.getClass().getSimpleName()).append(' ').append(o).append('\n');
			}
			fail("Nie nadeszlo: " + k.getSimpleName() + ", byly:\n" + bylo);
			return null;
		}

		void wyslij(BaseObject o) throws Exception {
			sys.sendObject(o);
		}
	}

	/**
	 * Returns "OK", or the exception's message when the login is refused; the connection is closed
	 * only on success.
	 */
	static String logowanie(String nazwa, String haslo, int typ) {
		try {
			new K(nazwa, haslo, typ).sys.koniec();
			return "OK";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Binds the parameters in order and returns the first column of the first row.
	 */
	static int ile(String sql, Object... p) throws Exception {
		try (Connection c = Proces.baza(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < p.length; i++) ps.setObject(i + 1, p[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * The type is null, and the value is set only when not null.
	 */
	static SZOBObj obiekt(int nrob, String nazwa, Object wartosc) {
		SZOBObj o = new SZOBObj(nazwa, (String) null);
		o.nrob = nrob;
		if (wartosc != null) o.setValue(wartosc);
		return o;
	}

	// moduly z serwer.conf, brak licencji, wpis w dzienniku; harmonogramy systemowe odczytane
	@Test
	public void j01StartIHarmonogramy() throws Exception {
		assertTrue(s.log().contains("Moduł #102\tBazaDanych\tBazaDanych\t(serwer.conf)"));
		assertTrue(s.log().contains("Moduł #101\tBrama\tBrama\t(serwer.conf)"));
		// Exactly one start entry, since NAZWA is unique to this run.
		assertEquals(1, ile("SELECT count(*) FROM dziennik WHERE typ=1 AND tresc=?", "Nazwa:" + NAZWA + ",Wersja:3.036"));
		// ha.noc=?,2,30,0 -> grupa "noc" z godzina 2:30; bez poprawki harmonogram mial tylko nazwe
		String log = s.log();
		int i = log.indexOf("#noc>");
		assertTrue(log, i > 0);
		// Takes the text from "#noc>" up to the second newline after it, i.e. that line and the
		// next.
		String harm = log.substring(i, log.indexOf('\n', log.indexOf('\n', i) + 1));
		assertTrue(harm, harm.contains("2") && harm.contains("30"));
		assertTrue(log, log.contains("#>") && !log.contains("Nieprawidłowy harmonogram"));
		// zakres dat "(poczatek;koniec)": koniec w roku 2024, do konca dnia 20
		pl.garnetra.object.Harm h = new pl.garnetra.object.Harm("?,8,?,?,?,(2024-1-17;2024-1-20)");
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(h.data1);
		assertEquals(2024, c.get(java.util.Calendar.YEAR));
		assertEquals(20, c.get(java.util.Calendar.DAY_OF_MONTH));
	}

	// admin, uzytkownik z bazy, klucz sesji; odmowy z powodem i wpisem typ 6
	@Test
	public void j03Logowanie() throws Exception {
		K a = new K("admin", "admin", 3);
		assertEquals(NAZWA, a.sys.info.getProperty("name"));
		assertEquals("3.036", a.sys.info.getProperty("wer"));
		assertTrue(a.sys.logged);
		a.sys.koniec();
		assertEquals("OK", logowanie("j3uzy", "haslo", 3));
		assertEquals("OK", logowanie("klucz93001", null, 3));
		assertTrue(logowanie("j3uzy", "zle", 3).endsWith("Nieprawidłowe dane autoryzacyjne."));
		assertTrue(logowanie("admin", "zle", 3).endsWith("Nieprawidłowe dane autoryzacyjne."));
		assertTrue(logowanie("j3niea", "haslo", 3).endsWith("Konto nieaktywne"));
		assertTrue(logowanie("zlyklucz", null, 3).endsWith("Nieprawidlowy klucz sesji."));
		Thread.sleep(500);
		// Only the inactive-account refusal is counted, as a type 6 entry holding ip and login;
		// the sleep gives the server time to write it.
		assertEquals(1, ile("SELECT count(*) FROM dziennik WHERE typ=6 AND tresc=? AND czas > NOW() - interval '1 minute'", "{ip=127.0.0.1,login=j3niea}"));
	}

	// wiadomosc do klienta nr, Login/Logout innych klientow; wpis obecnosci agenta
	@Test
	public void j04RoutingIObecnosc() throws Exception {
		K a = new K("admin", "admin", 3);
		K b = new K(AGENT + "x", "haslo", 0);
		// a is told of b's login; its nrkli is the address for the direct message below.
		Login lb = a.czekaj(Login.class, l -> l.name.equals(AGENT + "x"));
		assertEquals(1, ile("SELECT count(*) FROM agenty WHERE nazwa=? AND obecny", AGENT + "x"));
		// Receiver 0 reaches other clients too, including a.
		b.sys.sendMessage(new Message(0, 0, new StringObj("do wszystkich")));
		a.czekaj(StringObj.class, t -> t.toString().equals("do wszystkich"));
		Message m = new Message(lb.nrkli, 0, new StringObj("tylko do b"));
		a.sys.sendMessage(m);
		b.czekaj(StringObj.class, t -> t.toString().equals("tylko do b"));
		b.sys.koniec();
		a.czekaj(Logout.class, l -> l.nrkli == lb.nrkli);
		Thread.sleep(300);
		// After logout, the agent row is marked not present.
		assertEquals(1, ile("SELECT count(*) FROM agenty WHERE nazwa=? AND NOT obecny", AGENT + "x"));
		a.sys.koniec();
	}

	// konfiguracja z bazy zarejestrowana przy starcie, odczyt agenta do archiwum0, get/set przez agenta, ostatnia wartosc
	@Test
	public void j07OdczytyIZlecenia() throws Exception {
		K a = new K("admin", "admin", 3);
		a.wyslij(obiekt(AGENT_ZAW, "x", null));
		// The object's agent t3brak is absent, so the reply carries a Result instead of a value.
		Result r = (Result) a.czekaj(SZOBObj.class, o -> o.getValue() instanceof Result).getValue();
		assertEquals("Agent \"t3brak\" jest nieobecny", r.message);

		K ag = new K(AGENT, "haslo", 0);
		SZOBObj w = obiekt(NR, "t3licznik", 12.5f);
		ag.wyslij(w);
		// Gives the server 1.5 s to write the reading into archiwum0.
		Thread.sleep(1500);
		assertEquals(1, ile("SELECT count(*) FROM archiwum0 WHERE nrob=?", NR));

		SZOBObjReq req = new SZOBObjReq();
		req.nrob = NR;
		a.wyslij(req);
		// A request without a time range answers with the last value, 12.5.
		a.czekaj(SZOBObj.class, o -> o.nrob == NR && o.getValue() instanceof Number && ((Number) o.getValue()).floatValue() == 12.5f);

		a.wyslij(obiekt(NR, "?", 7f));
		// The order reaches the agent under the object's stored name, although the admin sent "?".
		Message zlec = ag.czekaj(Message.class, x -> ((SZOBObj) x.elementAt(0)).nrob == NR);
		assertEquals("t3licznik", ((SZOBObj) zlec.elementAt(0)).name);
		assertEquals(7f, ((Number) ((SZOBObj) zlec.elementAt(0)).getValue()).floatValue(), 0f);
		// The agent answers the order's sender (fromKli) with the new value, and the admin then
		// receives 7.
		ag.sys.sendMessage(new Message(zlec.fromKli, 0, obiekt(NR, "t3licznik", 7f)));
		a.czekaj(SZOBObj.class, o -> o.nrob == NR && o.getValue() instanceof Number && ((Number) o.getValue()).floatValue() == 7f);
		ag.sys.koniec();
		a.sys.koniec();
	}

	// klient typu 1 (klucz sesji) laczy sie przez serwer z agentem (AgentStarter) wskazanym w uzytkownik.inne
	@Test
	public void j05MostDoAgenta() throws Exception {
		Path kat = Files.createTempDirectory("agent");
		Files.write(kat.resolve("agent.conf"), Arrays.asList("user=" + AGENT, "pass=haslo", "serwerip=127.0.0.1",
				"serwerport=" + port, "bazazdalna=1"));
		try (Proces ag = new Proces(kat, "pl.garnetra.agent.AgentStarter")) {
			assertTrue(ag.log(), ag.czekajNa("Ładowanie konfiguracji łącz z Serwera", 20000));
			K most = new K("klucz93003", null, 1);
			assertEquals(AGENT, most.czekaj(Result.class, r -> r.message != null).message);
			// po "potw" agent dopisal klienta i przesyla mu zdarzenia (jego logowanie, rodzaj 7)
			most.czekaj(SZOBObj.class, o -> o.rodzaj == 7);
			most.sys.koniec();
		}
	}

	// nowa konfiguracja konczy sie odmowa licencji, zmiana istniejacego wiersza jest zapisana i w dzienniku
	@Test
	public void j10Konfiguracje() throws Exception {
		K a = new K("admin", "admin", 3);
		SZOBObj nowy = new SZOBObj("t3nowy", "BL04", new StringObj("BL04"));
		nowy.rodzaj = 1;
		a.wyslij(nowy);
		// An object without nrob is treated as new and refused for lack of a licence.
		assertEquals("Brak licencji", a.czekaj(Result.class, r -> r.type != 0).message);
		SZOBObj zm = new SZOBObj("t3licznik2", "BL04", new StringObj("BL04"));
		zm.nrob = NR;
		zm.rodzaj = 1;
		zm.setValue("agent", new StringObj(AGENT));
		a.wyslij(zm);
		// Changing existing object NR renames it in the database and adds a type 11 journal entry.
		assertEquals(NR, a.czekaj(Result.class, r -> r.nrob == NR).nrob);
		assertEquals(1, ile("SELECT count(*) FROM obiekt WHERE nrob=? AND nazwa='t3licznik2'", NR));
		assertEquals(1, ile("SELECT count(*) FROM dziennik WHERE typ=11 AND nrob=?", NR));
		a.sys.koniec();
	}

	// historia; edycja wymaga prawa dane.usun (uzytkownik bez praw dostaje odmowe), admin usuwa i jest wpis 22
	@Test
	public void j11Historia() throws Exception {
		// The row is dated one hour back; the request and the deletion cover t ± 1 s.
		long t = System.currentTimeMillis() - 3600000L;
		try (Connection c = Proces.baza(); PreparedStatement ps = c.prepareStatement("INSERT INTO archiwum0(nrob, czas, zrodlo, typw, w) VALUES (?, ?, 0, 0, 5)")) {
			ps.setInt(1, NR);
			ps.setTimestamp(2, new java.sql.Timestamp(t));
			ps.executeUpdate();
		}
		K a = new K("admin", "admin", 3);
		SZOBObjReq req = new SZOBObjReq();
		req.nrob = NR;
		req.from = t - 1000;
		req.to = t + 1000;
		a.wyslij(req);
		assertEquals(1, a.czekaj(SZOBObjRes.class, r -> r.nrob == NR).values.size());

		K u = new K("j3uzy", "haslo", 3);
		u.wyslij(usun(t));
		// The reply to the deletion comes in an object whose #sz entry holds the Result.
		Result odm = (Result) u.czekaj(SZOBObj.class, o -> o.getValue("#sz") != null).getValue("#sz");
		assertEquals("Nie masz uprawnien do usuwania danych", odm.message);
		a.wyslij(usun(t));
		// Type 0 means the admin's deletion succeeded.
		assertEquals(0, ((Result) a.czekaj(SZOBObj.class, o -> o.getValue("#sz") != null).getValue("#sz")).type);
		assertEquals(0, ile("SELECT count(*) FROM archiwum0 WHERE nrob=? AND czas=?", NR, new java.sql.Timestamp(t)));
		assertEquals(1, ile("SELECT count(*) FROM dziennik WHERE typ=22 AND nrob=?", NR));
		u.sys.koniec();
		a.sys.koniec();
	}

	/**
	 * Addresses module 102, the BazaDanych module listed at startup, with rodzaj 10. It names
	 * object NR, the range p0 to k0 around t, and reply tag z1.
	 */
	static SZOBObj usun(long t) {
		SZOBObj z = new SZOBObj("BazaDanych", (String) null);
		z.rodzaj = 10;
		z.nrob = 102;
		z.setValue("usun");
		z.setValue("nrob", NR);
		z.setValue("p0", t - 1000);
		z.setValue("k0", t + 1000);
		z.setValue("#zd", "z1");
		return z;
	}

	// dziennik przez zapytanie #Wpis
	@Test
	public void j12Dziennik() throws Exception {
		K a = new K("admin", "admin", 3);
		// The range reaches 10 minutes back and 1 minute ahead, so this run's start entry is
		// included.
		SZOBObjReq req = new SZOBObjReq("#Wpis", "#");
		req.from = System.currentTimeMillis() - 600000L;
		req.to = System.currentTimeMillis() + 60000L;
		a.wyslij(req);
		SZOBObjRes r = a.czekaj(SZOBObjRes.class, x -> "#Wpis".equals(x.name));
		assertTrue(r.values.stream().anyMatch(v -> String.valueOf(v.getValue("tresc")).contains(NAZWA)));
		a.sys.koniec();
	}

	// alarm licznika BL (typ >= 100) sprawdza dostep do internetu; brak -> blad i wpis typ 3, powrot po wlaczeniu
	@Test
	public void j16Internet() throws Exception {
		www.stop(0);
		K ag = new K(AGENT, "haslo", 0);
		SZOBObj al = new SZOBObj("t3alarm", (String) null);
		al.rodzaj = 8;
		al.w = NR;
		// typw 100 is the lowest value that starts the probe.
		al.typw = 100;
		al.time = System.currentTimeMillis();
		ag.wyslij(al);
		assertTrue(s.log(), s.czekajNa("Brak dostępu do Internetu (brak odpowiedzi z http://127.0.0.1:" + www.getAddress().getPort(), 10000));
		Thread.sleep(500);
		assertTrue(ile("SELECT count(*) FROM dziennik WHERE typ=3 AND tresc LIKE ? AND czas > NOW() - interval '1 minute'",
				"%127.0.0.1:" + www.getAddress().getPort() + "%") >= 1);
		int p = www.getAddress().getPort();
		www = HttpServer.create(new InetSocketAddress("127.0.0.1", p), 0);
		www.createContext("/", e -> { e.sendResponseHeaders(200, -1); e.close(); });
		www.start();
		ag.sys.koniec();
	}

	// Czyszczenie co 1 s (test ostatni); przy 21. przebiegu usuwa stare pliki z temp/ i log/, nowe zostaja
	@Test
	public void j99Czyszczenie() throws Exception {
		assertTrue(s.log().contains("[ ] Zadanie Czyszczenie"));
		// Allows up to 40 s for the log to name stary.log, i.e. for the file to be handled.
		assertTrue(s.log(), s.czekajNa("stary.log", 40000));
		assertFalse(s.plik("temp/stary.tmp").exists());
		assertFalse(s.plik("log/stary.log").exists());
		assertTrue(s.plik("temp/nowy.tmp").exists());
		assertTrue(s.log(), s.czekajNa("Przywrócono dostęp do Internetu", 20000)); // sonda co 15 s po wlaczeniu adresu
	}
}
