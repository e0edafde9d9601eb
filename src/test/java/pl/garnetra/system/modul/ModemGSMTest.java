/*
 * Exercises ModemGSM against the ModemAT mock at three levels: a full server process loading the
 * module from konf/, the module loaded directly on a Dystrybutor, and the low-level modem client
 * alone. Database checks poll through ile because the module writes its rows after changing the
 * SMS status. The tests use the shared tables sms_we, sms_wy and sms_na and clear their own rows
 * first.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

import pl.garnetra.KonfOb;
import pl.garnetra.Proces;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.modemgsm.CMEError;
import pl.garnetra.modemgsm.CMSError;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.SMS;

// modul ModemGSM przez modem AT (atrapa ModemAT na 127.0.0.1).
public class ModemGSMTest {

	/**
	 * The module number depends only on the name length, so GSM6 gets 64 and GSM6b gets 65.
	 */
	static KonfOb konf(String nazwa, String... kw) {
		KonfOb k = new KonfOb(nazwa, "pl.garnetra.system.modul.ModemGSM");
		k.nr = 60 + nazwa.length();
		k.konf = new pl.garnetra.Atrybuty();
		for (int i = 0; i < kw.length; i += 2) k.konf.ustaw(kw[i], kw[i + 1]);
		return k;
	}

	/**
	 * Runs a single-value count query with string parameters and expects one row back.
	 */
	static int ile(Connection c, String sql, String... p) throws Exception {
		java.sql.PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < p.length; i++) ps.setString(i + 1, p[i]);
		try (ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	// liczba z zapytania; czeka do 5 s, az bedzie rowna oczekiwanej (zapis do bazy idzie po zmianie statusu SMS)
	static int ile(Connection c, int oczekiwana, String sql, String... p) throws Exception {
		int n = -1;
		// The assignment inside the condition keeps the last count, so on timeout the real value
		// reaches the assertion.
		for (int i = 0; i < 50 && (n = ile(c, sql, p)) != oczekiwana; i++) Thread.sleep(100);
		return n;
	}

	/** Serwer w katalogu tymczasowym z modulem ModemGSM w konf/ (jak zapisuje go serwer), polaczony z atrapa. */
	public static Proces serwer(ModemAT m, String nazwa) throws Exception {
		// Each call gets a fresh temporary directory, so servers never share a konf/.
		Path kat = Files.createTempDirectory("szob");
		Files.write(kat.resolve("serwer.conf"), Proces.konf(Proces.wolnyPort()));
		Files.createDirectories(kat.resolve("konf"));
		// pol holds the mock's address; the object is set to rodzaj 10 before writeTo stores it as
		// konf/<name>.mod.
		SZOBObj so = KonfOb.toSZOBObj(konf(nazwa, "pol", "127.0.0.1:" + m.port()));
		so.rodzaj = 10;
		try (DataOutputStream d = new DataOutputStream(new FileOutputStream(kat.resolve("konf/" + nazwa + ".mod").toFile()))) {
			so.writeTo(d);
		}
		Proces s = new Proces(kat, "pl.garnetra.serwer.SerwerStarter");
		// Both the server's connection log line and the mock's ready state are required; otherwise
		// the process is closed and its log becomes the exception message.
		if (!s.czekajNa("Połaczono z", 20000) || !Dystrybutor.czekaj(m::gotowy, 5000)) {
			s.close();
			throw new IllegalStateException(s.log());
		}
		return s;
	}

	// Serwer uruchomiony jak przez uzytkownika, modul z konf/: laczy sie na zdarzenie 31, odebrany SMS trafia do sms_we.
	@Test
	public void serwerLaczySieIZapisujeOdebrane() throws Exception {
		try (ModemAT m = new ModemAT(0); Connection c = Proces.baza()) {
			// Rows from earlier runs are removed so the count of exactly 1 holds.
			c.createStatement().execute("DELETE FROM sms_we WHERE adr = '+48500100641'");
			try (Proces s = serwer(m, "GSM6")) {
				m.odbierz("+48500100641", "stan licznika");
				// Query errors count as not yet, so the 10 s wait continues.
				assertTrue(s.log(), Dystrybutor.czekaj(() -> {
					try {
						return ile(c, "SELECT count(*) FROM sms_we WHERE adr = ? AND tekst = ? AND modul = 'GSM6'", "+48500100641", "stan licznika") == 1;
					} catch (Exception e) {
						return false;
					}
				}, 10000));
			}
		}
	}

	static SMS wyslij(Dystrybutor ed, String nr, String tekst) throws Exception {
		SMS s = pl.garnetra.system.event.Event.wyslijSMSEvent(Klient.getSystemKlient(), nr, tekst);
		ed.distribute(s);
		// Waits until the status passes 1; a message the module holds back stays lower and the
		// wait ends after 10 s.
		Dystrybutor.czekaj(() -> s.status > 1, 10000);
		return s;
	}

	// Zdarzenie 30: wyslanie (+48), blad sieci -> sms_na i ponowne wyslanie, limit dzienny, kod USSD na 28, nry, sms=.
	@Test
	public void wysylanieOdkladanieLimitINumery() throws Exception {
		// Registers the system database connection the module uses for its tables.
		LacznikBazy.systemowyLacznik(LacznikBazy.lacznik(Proces.BAZA, "postgres", "", "org.postgresql.Driver", null));
		Dystrybutor ed = new Dystrybutor();
		ModemGSM mod = new ModemGSM();
		try (ModemAT m = new ModemAT(0); Connection c = Proces.baza()) {
			// Only this test's numbers and module are cleaned, but sms_na is emptied entirely.
			c.createStatement().execute("DELETE FROM sms_na; DELETE FROM sms_wy WHERE adr LIKE '5001006__'; DELETE FROM sms_we WHERE modul = 'GSM6b'");
			// A pending row of another module, which the resend must leave alone.
			c.createStatement().execute("INSERT INTO sms_na(adr,tekst,data,data_wz,typ,modul,nruzy) VALUES ('500100659','cudzy',now(),now(),'SMS','INNY',0)");
			// Only senders listed in nry raise event 29, limit 2 is the daily cap, and kod is the
			// USSD code sent on event 28.
			mod.laduj(ed, konf("GSM6b", "pol", "127.0.0.1:" + m.port(), "nry", "+48500100200,+48500100201", "limit", "2", "kod", "*101#"));
			assertTrue(Dystrybutor.czekaj(m::gotowy, 10000));

			// A nine-digit number gains +48 and the diacritics are stripped.
			SMS s = wyslij(ed, "500100651", "Zażółć");
			assertEquals(3, s.status);
			assertEquals("+48500100651", m.wyslane.get(0).nr);
			assertEquals("Zazolc", m.wyslane.get(0).tekst);
			assertEquals(1, ile(c, 1, "SELECT count(*) FROM sms_wy WHERE adr = ? AND status = 3", "500100651"));

			// siec 0 makes the mock reject the send with a CMS error, and the message is stored in
			// sms_na.
			m.siec = 0;
			s = wyslij(ed, "500100652", "b");
			assertEquals(4, s.status);
			assertTrue(s.blad instanceof CMSError);
			assertEquals(1, ile(c, 1, "SELECT count(*) FROM sms_na WHERE adr = ?", "500100652"));
			m.siec = 1;
			// A type -1 event at level 2 addressed to this module is passed to eventOccurred
			// directly, and the test then expects the sms_na row to be resent.
			Event ponow = new Event((byte) -1);
			ponow.module = mod;
			ponow.level = 2;
			mod.eventOccurred(ponow);
			assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 2, 10000));
			assertEquals("+48500100652", m.wyslane.get(1).nr);
			assertEquals(0, ile(c, 0, "SELECT count(*) FROM sms_na WHERE adr = ?", "500100652"));
			assertEquals(1, ile(c, "SELECT count(*) FROM sms_na WHERE modul = ?", "INNY")); // wiersze innego modulu zostaja

			// Two messages have gone out (651 and the resent 652), so with limit 2 this one stays
			// at status 0 and nothing more is sent.
			s = pl.garnetra.system.event.Event.wyslijSMSEvent(Klient.getSystemKlient(), "500100653", "ponad limit");
			ed.distribute(s);
			Thread.sleep(1000);
			assertEquals(0, s.status);
			assertEquals(2, m.wyslane.size());

			// Event 28 makes the module send the configured code and distribute the reply as an
			// SMS of typ USSD.
			ed.distribute(new Event((byte) 28));
			assertTrue(Dystrybutor.czekaj(() -> ed.zdarzenia.stream().anyMatch(e -> e instanceof SMS && "USSD".equals(((SMS) e).typ)), 10000));
			assertEquals(Arrays.asList("*101#"), m.ussd);

			// Both messages are stored, but only the listed sender produces an event 29.
			m.odbierz("+48500100200", "stan?");
			m.odbierz("+48999000111", "obcy");
			assertTrue(Dystrybutor.czekaj(() -> {
				try {
					return ile(c, "SELECT count(*) FROM sms_we WHERE modul = 'GSM6b' AND typ = 'SMS'") == 2;
				} catch (Exception e) {
					return false;
				}
			}, 10000));
			assertTrue(ed.zdarzenia.stream().anyMatch(e -> e.type == 29 && "+48500100200".equals(((SMS) e).add)));
			assertFalse(ed.zdarzenia.stream().anyMatch(e -> e.type == 29 && "+48999000111".equals(((SMS) e).add)));

			// An order to the module: sms is split at the first comma into number and text, so
			// later commas stay in the text.
			SZOBObj zlec = new SZOBObj("GSM6b", null);
			zlec.rodzaj = 10;
			zlec.setValue("sms", new StringObj("500100654,na zlecenie, z przecinkiem"));
			zlec.setValue("#zd", new StringObj("GSM6b"));
			zlec.time = 1234567L;
			ed.distribute(Event.setEvent(zlec, Klient.getSystemKlient()));
			assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 3, 10000));
			assertEquals("na zlecenie, z przecinkiem", m.wyslane.get(2).tekst);
			// potwierdzenie (#sz) z rodzajem 10 i czasem zlecenia, jak wymaga NadzorcaZlecen.sprawdzRaport
			assertTrue(Dystrybutor.czekaj(() -> ed.zdarzenia.stream().anyMatch(e -> e.object instanceof SZOBObj
					&& ((SZOBObj) e.object).getValue("#sz") != null && ((SZOBObj) e.object).rodzaj == 10 && ((SZOBObj) e.object).time == 1234567L), 10000));
		} finally {
			mod.close();
		}
	}

	// Odpowiedzi modemu: bledy +CMS/+CME z kodem, pusta pozycja pamieci (321) jako brak wiadomosci, zasieg, USSD.
	@Test
	public void bledyIOdpowiedziModemu() throws Exception {
		try (ModemAT m = new ModemAT(0)) {
			// The low-level client is opened with a 2000 timeout and released by zwolnij in
			// finally.
			pl.garnetra.modemgsm.ModemGSM mg = pl.garnetra.modemgsm.ModemGSM.getInstance(new InetSocketAddress("127.0.0.1", m.port()), 2000);
			try {
				// 17 is the signal value the mock reports, and the empty slot 7 reads as null.
				assertEquals(17, mg.zasieg());
				assertNull(mg.getSMS(7));
				// With siec 0 a send fails with CMS code 331 and USSD with CME code 30.
				m.siec = 0;
				try {
					mg.SMS("+48500100661", "x");
					fail();
				} catch (CMSError e) {
					assertEquals(331, e.getCode());
				}
				try {
					mg.USSD(1, "*101#");
					fail();
				} catch (CMEError e) {
					assertEquals(30, e.getCode());
				}
				m.siec = 1;
				try {
					// An invalid number gives CMS code 21 even with the network up.
					mg.SMS("+48abc", "x");
					fail();
				} catch (CMSError e) {
					assertEquals(21, e.getCode());
				}
				m.odbierz("+48500100662", "w pamieci");
				// After a message arrives the mock's memory is left empty.
				assertEquals(0, m.pamiec.size());
			} finally {
				mg.zwolnij();
			}
		}
	}
}
