/*
 * Starts a server process against the shared database with three alarm rules, a local GreenMail
 * SMTP server and an internet test URL that nothing here opens, then drives object values through
 * a test agent and checks the alarm rows and delivered mail. Each test sends values with
 * agent.wartosc and then polls: alarm rereads the newest row of one object and alarm type until
 * its status matches, and poczta rescans GreenMail's received messages until enough match. The
 * objects and a seeded open alarm exist before the server starts; stop removes the objects after
 * the server is closed. All tests share one server, so their name-sorted order matters.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import pl.garnetra.KlientTestowy;
import pl.garnetra.Proces;
import pl.garnetra.atrapy.WebPushEndpoint;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Login;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;

// Alarmy z wartosci obiektow i powiadomienia modulu Alarmy serwera; SMTP to GreenMail, web push to atrapa.
// Kolejnosc wg nazw: webPush zastepuje reguly al.* regulami z ustawien, wiec idzie ostatni.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlarmyTest {
	/**
	 * Object numbers of this class: A carries rules r0 and r1, BL is a BL04 meter with rule r2,
	 * and C only gets the web push rule that webPush adds at runtime.
	 */
	static final int A = 88201, BL = 88202, C = 88203;
	static GreenMail smtp;
	static KlientTestowy agent, klient;
	static Proces serwer; // z regulami al.r0..r2, SMTP i bez internetu

	@BeforeClass
	public static void start() throws Exception {
		// The test objects are created before the server process starts; stop deletes them again
		// with usun.
		KlientTestowy.obiekty("LicznikDEMO", A, C);
		KlientTestowy.obiekty("BL04", BL);
		try (Connection c = Proces.baza(); Statement st = c.createStatement()) { // otwarty alarm sprzed startu
			// Status 1 with a one-day validity makes this an open alarm of type 9 for A, which
			// cyklZyciaAlarmu expects the server to end with status 2.
			st.executeUpdate("INSERT INTO alarm(rodzaj,typ,czas,waznosc,tresc,nrob,status) VALUES (3,9,now(),now()+interval '1 day','Zalany'," + A + ",1)");
		}
		// GreenMail binds to a free local port, and the port it really uses is read back with
		// getSmtp().getPort() for the em.smtp.port setting.
		smtp = new GreenMail(new ServerSetup(Proces.wolnyPort(), "127.0.0.1", "smtp"));
		smtp.start();
		int port = Proces.wolnyPort();
		// inettest points at a port taken from wolnyPort that is never opened, so the server sees
		// no internet. Rule r0 mails at once for any alarm of A, r1 only for type 7 after 2 s and
		// without an end notice (koniec=0), and r2 mails at once for BL.
		serwer = KlientTestowy.serwer(port, "em.smtp=127.0.0.1", "em.smtp.port=" + smtp.getSmtp().getPort(), "em.uzy=szob@localhost",
				"inettest=http://127.0.0.1:" + Proces.wolnyPort() + "/", "al.admin.email=admin@localhost",
				"al.r0.ob=" + A, "al.r0.email=dyspozytor@localhost", "al.r0.czas=0",
				"al.r1.ob=" + A, "al.r1.typ=7", "al.r1.czas=2", "al.r1.email=kierownik@localhost", "al.r1.koniec=0",
				"al.r2.ob=" + BL, "al.r2.email=serwis@localhost", "al.r2.czas=0");
		// Two connections with different logins: agent sends object values, klient receives what
		// the server forwards.
		agent = new KlientTestowy(port, Login.SZOBAGENT);
		klient = new KlientTestowy(port, Login.KLIENT);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Clients close before the server and the server before SMTP; the objects are deleted
		// last.
		agent.close();
		klient.close();
		serwer.close();
		smtp.stop();
		KlientTestowy.usun(A, BL, C);
	}

	// "status statuspow flagi" alarmu typu typ obiektu nrob, gdy wiersz ma oczekiwany status (czeka do 5 s)
	static String alarm(int nrob, int typ, int status) throws Exception {
		String w = null;
		for (int i = 0; i < 50; i++) {
			// Ordering by nral descending means only the newest alarm of that object and type is
			// read, retried up to 50 times 100 ms apart.
			try (Connection c = Proces.baza(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
					"SELECT status,statuspow,flagi,komentarz FROM alarm WHERE nrob=" + nrob + " AND typ=" + typ + " ORDER BY nral DESC")) {
				// The result joins status, statuspow, flagi and komentarz with spaces, so an empty
				// comment reads as the word null, e.g. 0 1 0 null.
				w = rs.next() ? rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4) : null;
			}
			// Matching the status plus a space keeps status 1 from matching 10; on timeout the
			// last row read is still returned so the caller's assertEquals shows it.
			if (w != null && w.startsWith(status + " ")) break;
			Thread.sleep(100);
		}
		return w;
	}

	// tresci poczty do adresata zawierajace tekst; czeka do 5 s na co najmniej n
	static List<String> poczta(String adresat, String tekst, int n) throws Exception {
		List<String> l = poczta(adresat, tekst);
		// Stops as soon as n messages match, so a later extra message can still be missed.
		for (int i = 0; i < 50 && l.size() < n; i++) {
			Thread.sleep(100);
			l = poczta(adresat, tekst);
		}
		return l;
	}

	static List<String> poczta(String adresat, String tekst) throws Exception {
		List<String> l = new ArrayList<>();
		for (MimeMessage m : smtp.getReceivedMessages()) {
			// Every received message is read as multipart and only its first body part is taken as
			// the text.
			String t = String.valueOf(((javax.mail.Multipart) m.getContent()).getBodyPart(0).getContent());
			// Only the first recipient is compared, as an exact string.
			if (m.getAllRecipients()[0].toString().equals(adresat) && t.contains(tekst)) l.add(t);
		}
		return l;
	}

	@Test
	public void cyklZyciaAlarmu() throws Exception {
		// The alarm is listed as type=text; type 5 is the typ that alarm(A, 5, ...) queries next.
		agent.wartosc(A, 10, "5=Otwarta pokrywa");
		BaseObject o = klient.czekaj(b -> b instanceof SZOBObj && ((SZOBObj) b).rodzaj == 8 && ((SZOBObj) b).w == A
				&& "Otwarta pokrywa".equals(String.valueOf(((SZOBObj) b).getValue("t"))), 5000);
		assertNotNull("zdarzenie 2 do klienta", o);
		// A new alarm has status 0, and statuspow 1 because r0 (czas 0) has already notified.
		assertEquals("0 1 0 null", alarm(A, 5, 0));
		assertEquals("2 0 0 null", alarm(A, 9, 2)); // otwarty przed startem, nie zgloszony teraz: zakonczony
		// Reporting the same alarm again moves it to status 1.
		agent.wartosc(A, 11, "5=Otwarta pokrywa");
		assertEquals("1 1 0 null", alarm(A, 5, 1));
		// A value with no alarm list ends the open alarm with status 2.
		agent.wartosc(A, 12);
		assertEquals("2 1 0 null", alarm(A, 5, 2));
		// The client then receives A with s equal to 2.
		o = klient.czekaj(b -> b instanceof SZOBObj && ((SZOBObj) b).w == A && "2".equals(String.valueOf(((SZOBObj) b).getValue("s"))), 5000);
		assertNotNull(o);
	}

	@Test
	public void powiadomieniaPoCzasieIKoniec() throws Exception {
		String t = "Niskie napiecie";
		// Type 7 matches r0 at once and r1 only after its 2 s, so at this point only the
		// dispatcher recipient has mail.
		agent.wartosc(A, 20, "7=" + t);
		assertEquals(1, poczta("dyspozytor@localhost", t, 1).size());
		assertEquals(0, poczta("kierownik@localhost", t).size()); // czas 2 s reguly r1
		// After waiting past r1's 2 s, repeating the alarm lets r1 notify, and statuspow becomes
		// 2.
		Thread.sleep(2100);
		agent.wartosc(A, 21, "7=" + t);
		assertEquals("1 2 0 null", alarm(A, 7, 1));
		// Ending the alarm sends an end notice through r0 only, since r1 has koniec=0.
		agent.wartosc(A, 22);
		assertEquals("2 2 0 null", alarm(A, 7, 2));
		List<String> d = poczta("dyspozytor@localhost", t, 2), k = poczta("kierownik@localhost", t);
		assertEquals(1, k.size());
		assertTrue(k.get(0), k.get(0).startsWith("Alarm"));
		assertEquals(2, d.size()); // r0: raz na alarm i koniec; r1 bez konca
		assertTrue(d.get(1), d.get(1).startsWith("Koniec alarmu"));
	}

	// alarm odczytu (typ >= 100) licznika BL bez dostepu do internetu: flaga 8, bez powiadomien; blad systemowy do admina
	@Test
	public void bezInternetu() throws Exception {
		agent.wartosc(BL, 1, "100=Brak odczytu");
		// Flag 8 and the comment mark the alarm as ignored; statuspow 0 shows that no rule
		// notified.
		assertEquals("0 0 8 Alarm ignorowany. Brak dostępu do internetu", alarm(BL, 100, 0));
		assertEquals(1, poczta("admin@localhost", "Brak dostępu do Internetu", 1).size());
		// The empty text matches every message to the r2 recipient, so none may have arrived.
		assertEquals(0, poczta("serwis@localhost", "").size());
	}

	/**
	 * URL-safe Base64 without padding, used for the p256dh and auth fields.
	 */
	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/**
	 * Fits a BigInteger into exactly 32 bytes: a 33-byte toByteArray loses its leading sign byte
	 * (copy from offset 1), and a 31-byte one is right-aligned at offset 1 after a zero byte.
	 */
	static byte[] b32(BigInteger i) {
		byte[] b = i.toByteArray(), w = new byte[32];
		System.arraycopy(b, Math.max(0, b.length - 32), w, Math.max(0, 32 - b.length), Math.min(32, b.length));
		return w;
	}

	/**
	 * Builds a browser-style subscription: endpoint, the public key as an uncompressed P-256 point
	 * (byte 4, then X and Y, 65 bytes) and a random 16-byte auth secret. The private key is
	 * dropped; the test only checks which endpoints were reached.
	 */
	static Params subskrypcja(String endpoint) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		ECPublicKey k = (ECPublicKey) g.generateKeyPair().getPublic();
		byte[] p = new byte[65], auth = new byte[16];
		p[0] = 4;
		System.arraycopy(b32(k.getW().getAffineX()), 0, p, 1, 32);
		System.arraycopy(b32(k.getW().getAffineY()), 0, p, 33, 32);
		new SecureRandom().nextBytes(auth);
		Params s = new Params();
		s.set("endpoint", endpoint);
		s.set("p256dh", b64(p));
		s.set("auth", b64(auth));
		return s;
	}

	// regula z ustawien modulu (rodzaj 15) z akcja WebPush: 201 przyjete, 410 usuwa subskrypcje z ustawien
	@Test
	public void webPush() throws Exception {
		// The mock is given the name stary, and the assertions expect that endpoint to be removed
		// while laptop receives one push.
		try (WebPushEndpoint ep = new WebPushEndpoint(0, "stary")) {
			String u = "http://127.0.0.1:" + ep.port() + "/push/";
			BaseObjectV suby = new BaseObjectV(), akcje = new BaseObjectV(), reguly = new BaseObjectV();
			suby.addElement(subskrypcja(u + "laptop"));
			suby.addElement(subskrypcja(u + "stary"));
			// Nesting of the settings: reguly holds rules, each rule names its object in ob and
			// lists akcje, and each action has a nazwa and a konfig holding the sub list.
			Params konfig = new Params(), akcja = new Params(), reg = new Params(), ust = new Params();
			konfig.set("sub", suby);
			akcja.set("nazwa", "WebPush");
			akcja.set("konfig", konfig);
			akcje.addElement(akcja);
			reg.set("nazwa", "push");
			reg.set("ob", String.valueOf(C));
			reg.set("akcje", akcje);
			reguly.addElement(reg);
			ust.set("reguly", reguly);
			// The settings go as a rodzaj 15 object to the Alarmy module's number with value
			// ustaw; #zd names the reply, and waiting for an object named ustawienia confirms they
			// were applied.
			SZOBObj z = new SZOBObj();
			z.rodzaj = 15;
			z.nrob = KlientTestowy.modul(serwer, "Alarmy");
			z.params(ust);
			z.setValue(new StringObj("ustaw"));
			z.setValue("#zd", new StringObj("ustawienia"));
			klient.wyslij(z);
			assertNotNull(klient.czekaj(b -> b instanceof SZOBObj && "ustawienia".equals(((SZOBObj) b).name), 5000));
			agent.wartosc(C, 1, "3=Brak zasilania");
			// Waits up to 10 s for the server log line that removes the stale endpoint.
			for (int i = 0; i < 100 && !serwer.log().contains("Usuwam EP:" + u + "stary"); i++) Thread.sleep(100);
			assertTrue(serwer.log(), serwer.log().contains("Usuwam EP:" + u + "stary"));
			// laptop received exactly one push and stary is recorded as removed.
			assertEquals("odebrane={laptop=1} usuniete=[stary]", ep.stan());
			Thread.sleep(500);
			agent.wartosc(C, 2, "3=Brak zasilania"); // ta sama regula po zmianie ustawien: bez ponownego powiadomienia
			// The repeated alarm still updates normally to status 1.
			assertEquals("1 1 0 null", alarm(C, 3, 1));
			Thread.sleep(500);
			assertEquals("odebrane={laptop=1} usuniete=[stary]", ep.stan());
			assertFalse(serwer.log(), serwer.log().contains("NullPointerException")); // zapis ustawien po usunieciu
		}
	}
}
