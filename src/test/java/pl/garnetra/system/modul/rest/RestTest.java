/*
 * Runs a server process with the REST gateway and checks its API end to end: authentication,
 * objects, notification rules, counters, modules, archive, reports, alarms, clients, server
 * configuration and static pages. Setup clears and seeds user 7701 of group 77 with key klucz77u,
 * objects 7701 to 7703 and two alarms. It then starts the server with admin key klucz77 and waits
 * until the objects are listed. zapytaj sends each request with a key as the Authorization header
 * and returns an Odp; admin uses the admin key, and blad asserts an error status and message. Two
 * tests call the REST classes in-process instead.
 */
package pl.garnetra.system.modul.rest;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.garnetra.KonfOb;
import pl.garnetra.Proces;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.SerwerObjectManager;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.modul.BramaREST;

// REST API przez serwer uruchomiony jak przez uzytkownika; klucz "klucz77", uzytkownik 7701 grupy 77.
public class RestTest {

	static Proces srv;
	static String url;
	static int al0, al77, slPort;
	/**
	 * Holds a double quote, a newline and a backslash, so alarm text must survive JSON escaping
	 * both ways.
	 */
	static final String TEKST = "awaria \"A\"\nlinia\\2";

	/**
	 * Status code and body of one response; json() parses the body on demand.
	 */
	record Odp(int kod, String tresc) {
		Object json() throws Exception {
			return new JSONParser().parse(tresc);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		try (Connection c = Proces.baza(); Statement s = c.createStatement()) {
			// Clears rows left by an earlier run before seeding.
			sprzatnij(s);
			s.execute("INSERT INTO uzytkownik(nruzy,login,haslo,typ,grupa,status) VALUES (7701,'api77','klucz77u',6,77,0)");
			// 7701 is in group 0 and 7702 in group 77, so the group-77 user sees only 7702.
			s.execute("INSERT INTO obiekt(nrob,nazwa,typ,rodzaj,status,grupa,lacze) VALUES (7701,'l77a','pl.garnetra.lacze.TCPIP',2,0,0,0),"
					+ "(7702,'l77b','pl.garnetra.lacze.TCPIP',2,0,77,0)");
			// 7703 is a BL04 with agent ag77 and period 60000, which a PUT must keep.
			s.execute("INSERT INTO obiekt(nrob,nazwa,typ,rodzaj,status,grupa,lacze,agent,okres) VALUES (7703,'b77','BL04',1,0,0,0,'ag77',60000)");
			al0 = alarm(s, 7701, 0, "inny", "kom \"x\"");
			al77 = alarm(s, 7702, 77, TEKST, null);
		}
		int port = Proces.wolnyPort();
		url = "http://127.0.0.1:" + port;
		// sl.port gives the meter server a free port, kept in slPort for klienciISerwer.
		srv = Proces.serwer(Proces.konf(Proces.wolnyPort(), "name=T77", "re.port=" + port, "re.klucz=klucz77", "re.w.zasob=www", "re.w.kat=www",
				"al=1", "sl.port=" + (slPort = Proces.wolnyPort()), "sy.harm=3:30"));
		assertTrue(srv.log(), srv.czekajNa("Usługa REST port", 20000));
		// obiekty z bazy dochodza chwile po starcie
		for (int i = 0; i < 50 && !zapytaj("GET", "/objects", "klucz77", null).tresc.contains("7702"); i++) Thread.sleep(200);
	}

	static int alarm(Statement s, int nrob, int grob, String tresc, String kom) throws Exception {
		// Inserts an alarm valid for one day and returns its id through RETURNING nral; single
		// quotes in tresc are doubled, and a null kom is stored as SQL null.
		try (ResultSet rs = s.executeQuery("INSERT INTO alarm(rodzaj,typ,czas,waznosc,tresc,komentarz,nrob,grob) VALUES (3,1,now(),now()+interval '1 day',"
				+ "'" + tresc.replace("'", "''") + "'," + (kom == null ? "null" : "'" + kom + "'") + "," + nrob + "," + grob + ") RETURNING nral")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static void sprzatnij(Statement s) throws Exception {
		s.execute("DELETE FROM uzytkownik WHERE nruzy=7701");
		s.execute("DELETE FROM obiekt WHERE nrob IN (7701,7702,7703)");
		s.execute("DELETE FROM alarm WHERE nrob IN (7701,7702)");
		s.execute("DELETE FROM archiwum0 WHERE nrob=7701");
		s.execute("DELETE FROM dziennik WHERE nruzy=7701");
		s.execute("DELETE FROM grupa WHERE nazwa='firma77'");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (srv != null) srv.close();
		try (Connection c = Proces.baza(); Statement s = c.createStatement()) {
			sprzatnij(s);
		}
	}

	static Odp zapytaj(String metoda, String sciezka, String klucz, String tresc, String... naglowki) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + sciezka))
				.method(metoda, tresc == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(tresc));
		// The key is sent as is, with no scheme prefix; a null key sends no header.
		if (klucz != null) b.header("Authorization", klucz);
		// naglowki are name/value pairs, so their count must be even.
		if (naglowki.length > 0) b.headers(naglowki);
		HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		return new Odp(r.statusCode(), r.body());
	}

	static Odp admin(String metoda, String sciezka, String tresc) throws Exception {
		return zapytaj(metoda, sciezka, "klucz77", tresc);
	}

	static void blad(int kod, String tekst, Odp o) throws Exception {
		assertEquals(o.tresc, kod, o.kod);
		// Parses the body only when an error text is expected.
		if (tekst != null) assertEquals(tekst, ((JSONObject) o.json()).get("error"));
	}

	@Test
	public void uwierzytelnianieInfoLogin() throws Exception {
		// Both a missing key and an unknown key get 401; the user key gets 200.
		assertEquals(401, zapytaj("GET", "/info", null, null).kod);
		assertEquals(401, zapytaj("GET", "/info", "zly", null).kod);
		Odp o = zapytaj("GET", "/info", "klucz77u", null);
		assertEquals(200, o.kod);
		assertEquals("T77", ((JSONObject) ((JSONObject) o.json()).get("info")).get("name"));
		assertEquals("{\"result\":\"ok\"}", admin("GET", "/login", "{}").tresc);
		// uzytkownik z kluczem typ=6 zapisany w dzienniku (typ 4)
		Odp log = admin("POST", "/log", "{\"type\":[4],\"users\":[7701]}");
		// The journal entry is written in the background, so the query is repeated up to 20 times,
		// 200 ms apart.
		for (int i = 0; i < 20 && !log.tresc.contains("7701"); i++) {
			Thread.sleep(200);
			log = admin("POST", "/log", "{\"type\":[4],\"users\":[7701]}");
		}
		assertTrue(log.tresc, ((JSONArray) ((JSONObject) log.json()).get("log")).toString().contains("\"user\":7701"));
	}

	@Test
	public void obiektyKonfiguracjaIStan() throws Exception {
		String wszystkie = admin("GET", "/objects", null).tresc;
		assertTrue(wszystkie, wszystkie.contains("\"id\":7701") && wszystkie.contains("\"id\":7702"));
		String grupy = zapytaj("GET", "/objects", "klucz77u", null).tresc;
		assertTrue(grupy, grupy.contains("\"id\":7702") && !grupy.contains("\"id\":7701"));
		// ciag zapytania nie psuje numeru obiektu
		Odp jeden = admin("GET", "/objects/7702?x=1", null);
		assertEquals(7702L, ((JSONObject) ((JSONArray) ((JSONObject) jeden.json()).get("objects")).get(0)).get("id"));
		// Creating an object is refused with the license error.
		blad(400, "Brak licencji", admin("POST", "/objects", "{\"kind\":1,\"name\":\"o77\",\"type\":\"Null\"}"));
		// PUT z trescia z GET zostawia obiekt agentowi i jego okres
		Object b77 = ((JSONArray) ((JSONObject) admin("GET", "/objects/7703", null).json()).get("objects")).get(0);
		// The body is the object exactly as GET returned it.
		assertEquals(200, admin("PUT", "/objects/7703", b77.toString()).kod);
		try (Connection c = Proces.baza(); ResultSet rs = c.createStatement().executeQuery("SELECT agent, okres FROM obiekt WHERE nrob=7703")) {
			assertTrue(rs.next());
			assertEquals("ag77", rs.getString(1));
			assertEquals(60000, rs.getLong(2));
		}
		blad(404, null, admin("DELETE", "/objects/98765", null));
		blad(400, null, admin("PUT", "/objects/7701", "nie json"));
		// A non-numeric id is a bad request.
		blad(400, null, admin("GET", "/objects/abc", null));
		assertTrue(((JSONObject) admin("GET", "/objects/state", null).json()).get("state") instanceof JSONArray);
		blad(404, "Niema takiego obiektu. id:98765", admin("PUT", "/objects/98765/state", "{\"value\":1}"));
	}

	@Test
	public void regulyPowiadomien() throws Exception {
		// Sets two recipients for object 7701, an e-mail and a phone number.
		assertEquals(200, admin("POST", "/objects/notification", "{\"notification\":[{\"id\":7701,\"recipients\":[\"a@b.pl\",\"600100200\"]}]}").kod);
		// druga zmiana zastepuje akcje SMS i Email istniejacych regul
		assertEquals(200, admin("POST", "/objects/notification", "{\"notification\":[{\"id\":7701,\"recipients\":[\"c@d.pl\"]}]}").kod);
		// After the second call only the new e-mail recipient leads to 7701, and the phone number
		// returns an empty list.
		assertEquals(Arrays.asList(7701L), ((JSONObject) admin("GET", "/objects/notification/c@d.pl", null).json()).get("objects"));
		assertEquals(Arrays.asList(), ((JSONObject) admin("GET", "/objects/notification/600100200", null).json()).get("objects"));
		// The rules are persisted to the Alarmy module file.
		assertTrue(Files.size(srv.kat.resolve("konf/Alarmy.mod")) > 0);
	}

	// odbiorca w liscie "a,b,c" to caly wpis, nie fragment dluzszego numeru
	@Test
	public void odbiorcaCalyWpis() {
		// Built with null and no server, so only the editing of recipient lists is tested.
		ObiektyPowiadomienia p = new ObiektyPowiadomienia(null);
		pl.garnetra.object.Params k = new pl.garnetra.object.Params();
		k.set("tel", new StringObj("600100200,500"));
		pl.garnetra.object.Params a = new pl.garnetra.object.Params();
		a.set("konfig", k);
		// The new number is only a prefix of the first entry, not an entry itself, so it is
		// appended and the call returns 1.
		assertEquals(1, p.dodajOdbiorceDoAkcji(a, "600100", 1, null));
		assertEquals("600100200,500,600100", k.get("tel").toString());
		// Removing 500 drops only that exact entry.
		p.usunOdbiorceZAkcji(a, "500", 1);
		assertEquals("600100200,600100", k.get("tel").toString());
	}

	@Test
	public void liczniki() throws Exception {
		blad(400, "Brak licencji", admin("POST", "/counters", "{\"name\":\"n77\",\"config\":{\"mode\":\"client\",\"ip\":\"127.0.0.1\",\"port\":1,\"addr\":1}}"));
		assertTrue(admin("GET", "/counters", null).tresc.startsWith("{\"counters\":["));
		// bez obiektu licznika (licencja) PamiecLicznikow i kamera odpowiadaja bledem
		blad(500, "Nieprawidłowy obiekt", admin("GET", "/counters/7701/memory", null));
		// 7701 is a link, not a counter, so memory access fails with 500 and the snapshot finds no
		// such object.
		blad(404, "Niema takiego obiektu", admin("GET", "/counters/7701/snapshot", null));
	}

	// za kontrola licencji: harmonogram systemowy wraca jako StringObj
	@Test
	public void licznikZHarmonogramemSystemowym() throws Exception {
		// A bare in-process server with empty properties and its own object manager is enough for
		// the two JSON printers.
		SerwerSystemu ss = new SerwerSystemu(new Properties());
		ss.objMan = new SerwerObjectManager(ss);
		KonfOb k = new KonfOb("licz77", "BL04");
		k.rodzaj = 1;
		k.nr = 7790;
		k.p[0] = "G \"A\""; // pozostale pozycje p puste
		// The receipt object 7791 is written as an int at offset 0.
		k.obiekty = ByteBuffer.allocate(4).putInt(0, 7791);
		SZOBObj o = KonfOb.toSZOBObj(k);
		// Schedules are given as StringObj names; both printers must output them as a plain list
		// of strings.
		o.setValue("harms", new BaseObjectV(List.of(new StringObj("noc"))));
		StringWriter w = new StringWriter();
		new Liczniki(ss, new BramaREST(), "counters").drukuj(List.of(o), w, null);
		JSONObject l = (JSONObject) ((JSONArray) ((JSONObject) new JSONParser().parse(w.toString())).get("counters")).get(0);
		assertEquals(Arrays.asList("noc"), l.get("schedules"));
		assertEquals(7791L, l.get("receiptObject"));
		// p[0] comes out as mall, and no province key appears.
		assertEquals("G \"A\"", l.get("mall"));
		assertFalse(l.containsKey("province"));
		w = new StringWriter();
		new Obiekty(ss, new BramaREST(), "objects").drukuj(List.of(o), w, null);
		l = (JSONObject) ((JSONArray) ((JSONObject) new JSONParser().parse(w.toString())).get("objects")).get(0);
		assertEquals(Arrays.asList("noc"), l.get("schedules"));
		// The objects printer lists all six p positions, the empty ones as empty strings.
		assertEquals(Arrays.asList("G \"A\"", "", "", "", "", ""), l.get("p"));
	}

	@Test
	public void modulyIDziennik() throws Exception {
		Odp m = admin("GET", "/modules", null);
		assertTrue(m.tresc, m.tresc.contains("\"type\":\"BramaREST\""));
		// Archiving over the range 0 to 9999999999999 ms must answer with module number 106.
		assertEquals(106L, ((JSONObject) admin("POST", "/modules/106/archive", "{\"from\":0,\"to\":9999999999999}").json()).get("nrmo"));
		assertTrue(((JSONObject) admin("GET", "/log", null).json()).get("log") instanceof JSONArray);
	}

	@Test
	public void archiwum() throws Exception {
		long t = 1700000000000L;
		assertEquals(201, admin("PUT", "/archive", "{\"object\":7701,\"date\":" + t + ",\"value\":12}").kod);
		// A second value for the same object and date is a conflict.
		blad(409, "Taka wartość już istnieje", admin("PUT", "/archive", "{\"object\":7701,\"date\":" + t + ",\"value\":13}"));
		// In the batch the first entry repeats t and fails, while the second, at t+60000 with a
		// string holding a quote, is added.
		assertEquals("{\"added\":[" + (t + 60000) + "],\"failed\":[" + t + "]}", admin("PUT", "/archive",
				"{\"values\":[{\"object\":7701,\"date\":" + t + ",\"value\":1},{\"object\":7701,\"date\":" + (t + 60000) + ",\"value\":\"a\\\"b\"}]}").tresc);
		// POST overwrites the stored value at t with 20.
		assertEquals(200, admin("POST", "/archive", "{\"object\":7701,\"date\":" + t + ",\"value\":20}").kod);
		// The range t-1 to t+60000 returns both values, the one at t first.
		JSONArray w = (JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) admin("POST", "/archive",
				"{\"objects\":[7701],\"from\":" + (t - 1) + ",\"to\":" + (t + 60000) + "}").json()).get("archive")).get(0)).get("values");
		assertEquals(20L, ((JSONObject) w.get(0)).get("value"));
		assertEquals("a\"b", ((JSONObject) w.get(1)).get("value"));
		assertEquals("20", admin("GET", "/archive/7701/" + t + "/value", null).tresc);
		// No value exists at date 5.
		assertEquals(404, admin("GET", "/archive/7701/5", null).kod);
		// A comma list deletes several dates and reports each one as deleted or failed.
		assertEquals("{\"deleted\":[" + t + "],\"failed\":[5]}", admin("DELETE", "/archive/7701/" + t + ",5", null).tresc);
	}

	@Test
	public void raporty() throws Exception {
		assertEquals(400, admin("POST", "/reports", "").kod);
		blad(400, "Nieprawidłowo określona lisat obiektów", admin("POST", "/reports", "{\"objects\":\"x\"}"));
		// A custom hourly sum report for an unknown object returns an empty data list; the
		// parameters travel as the GET body.
		assertEquals("{\"data\":[]}", admin("GET", "/reports", "{\"name\":\"custom\",\"objects\":[98765],\"type\":\"hourly\",\"aggregate\":\"sum\"}").tresc);
	}

	@Test
	public void alarmyJSONIGrupy() throws Exception {
		JSONArray wszystkie = (JSONArray) ((JSONObject) admin("GET", "/alarms", null).json()).get("alarms");
		JSONObject a = null;
		// Finds al77 by id; ids parse as Long, hence the cast.
		for (Object x : wszystkie) if (((JSONObject) x).get("id").equals((long) al77)) a = (JSONObject) x;
		assertEquals(TEKST, a.get("text"));
		assertNull(a.get("source"));
		assertEquals("kom \"x\"", ((JSONObject) admin("GET", "/alarms/" + al0, null).json()).get("comment"));
		String grupy = zapytaj("GET", "/alarms", "klucz77u", null).tresc;
		// The trailing comma keeps al0 from matching a longer id that starts with the same digits.
		assertTrue(grupy, grupy.contains("\"id\":" + al77) && !grupy.contains("\"id\":" + al0 + ","));
		// The group-77 user cannot open the group-0 alarm.
		assertEquals(404, zapytaj("GET", "/alarms/" + al0, "klucz77u", null).kod);
		assertEquals(400, admin("GET", "/alarms/x", null).kod);
	}

	@Test
	public void klienciISerwer() throws Exception {
		// No meter is connected yet.
		assertEquals("{\"clients\":[]}", admin("GET", "/clients", null).tresc);
		blad(404, "Nie ma takiego klienta", admin("GET", "/clients/123/authorize", null));
		// licznik (atrapa) dzwoni do SerwerLicznikow; kod autoryzacji pokazuje sie na jego wyswietlaczu
		int a = AtrapaLicznika.start("serwer=127.0.0.1:" + slPort, "stacja=BL04:5:7777");
		try {
			AtrapaLicznika.Stacja st = AtrapaLicznika.dla(a).stacja(5);
			// Waits up to 5 s until the meter shows its banner and the server lists serial 7777.
			for (int i = 0; i < 50 && !(st.baner && admin("GET", "/clients", null).tresc.contains("\"sn\":7777")); i++) Thread.sleep(100);
			Object kod = ((JSONObject) admin("GET", "/clients/7777/authorize", null).json()).get("code");
			// The authorization code must appear on the meter display, padded with four spaces on
			// each side.
			assertEquals("    KOD:" + kod + "    ", st.komunikat);
		} finally {
			AtrapaLicznika.dla(a).zatrzymaj();
		}
		String rej = "{\"group\":{\"name\":\"firma77\"},\"user\":{\"email\":\"u77@f.pl\"}}";
		// Registration with the user key is refused.
		blad(401, "Brak uprawnień", zapytaj("POST", "/clients/register", "klucz77u", rej));
		// nowy uzytkownik konczy sie na licencji
		String konf = admin("GET", "/server/config", null).tresc;
		assertTrue(konf, konf.contains("re.klucz=klucz77"));
		blad(400, "Nieprawidłowa składnia", admin("POST", "/server/config", "x=1"));
		// Posting the current configuration plus a comment line as text/plain is accepted and
		// written to serwer.conf.
		assertEquals(200, zapytaj("POST", "/server/config", "klucz77", konf + "# t77\n", "Content-Type", "text/plain").kod);
		assertTrue(Files.readString(srv.kat.resolve("serwer.conf")).endsWith("# t77\n"));
	}

	@Test
	public void witryna() throws Exception {
		// The page is created in the server directory after startup and is served without a key.
		Files.createDirectories(srv.kat.resolve("www"));
		Files.writeString(srv.kat.resolve("www/index.html"), "<p>strona 77</p>");
		Odp o = zapytaj("GET", "/www/", null, null);
		assertEquals(200, o.kod);
		assertEquals("<p>strona 77</p>", o.tresc);
		assertEquals(404, zapytaj("GET", "/www/brak.html", null, null).kod);
	}
}
