/*
 * Drives SMSSrv against a real test database and the fake modem over TCP. An insert into wyslij
 * fires the trigger's notification, and the gateway sends that row and charges one point. The
 * delivery report then marks the row in wyslane, and an incoming message lands in odebrane. Orders
 * sent through setState are rejected for an account with no points or a wrong password. The static
 * wyslijSMS sends once and charges once.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import pl.garnetra.Proces;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.modemgsm.SMS;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.system.modul.Dystrybutor;

// bramka SMS z kontami - wiersze w wyslij (LISTEN wyslijsms) wysylane, +CMT do odebrane, +CDS do wyslane.
public class SMSSrvTest {

	/**
	 * Returns the first column of the first row, or null when the query yields no row; the polls
	 * and the null asserts both rely on that null.
	 */
	static String jeden(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	// tabele bazy "smssrv" (tu w bazie testowej)
	static void tabele(Statement st) throws Exception {
		// Every statement is idempotent, so the test can be rerun and SMSSterTest can reuse the
		// same tables.
		st.execute("CREATE TABLE IF NOT EXISTS uzytkownicy (nruzy bigint, nazwa text, haslo text, konto int, aktywnosc timestamp)");
		st.execute("CREATE TABLE IF NOT EXISTS wyslij (nrsms serial, tel text, tresc text, nazwauzy text, nruzy bigint, stan int DEFAULT 0, blad text)");
		st.execute("CREATE TABLE IF NOT EXISTS wyslane (nrsms bigint, nruzy bigint, tel text, tresc text, stan int, mr int, chwila timestamp)");
		st.execute("CREATE TABLE IF NOT EXISTS odebrane (tel text, tresc text)");
		st.execute("CREATE OR REPLACE FUNCTION wyslijsms() RETURNS trigger AS $$ BEGIN PERFORM pg_notify('wyslijsms', ''); RETURN NEW; END $$ LANGUAGE plpgsql");
		// The row trigger calls pg_notify on the wyslijsms channel for each inserted row, which is
		// what wakes the gateway's LISTEN.
		st.execute("DROP TRIGGER IF EXISTS wyslijsms ON wyslij; CREATE TRIGGER wyslijsms AFTER INSERT ON wyslij FOR EACH ROW EXECUTE FUNCTION wyslijsms()");
	}

	@Test
	public void wysylkaRaportIOdbior() throws Exception {
		try (ModemAT m = new ModemAT(0); Connection c = Proces.baza(); Statement st = c.createStatement()) {
			tabele(st);
			// Clears rows that earlier runs left behind, so the counts and single-row reads below
			// see only this run's data.
			st.execute("DELETE FROM uzytkownicy WHERE nruzy IN (606, 607); DELETE FROM wyslij WHERE nruzy IN (606, 607); DELETE FROM wyslane WHERE nruzy = 606;"
					+ " DELETE FROM odebrane WHERE tel = '+48500100692'");
			// User 606 starts with 2 points and 607 with 0; the asserts below count down from
			// these values.
			st.execute("INSERT INTO uzytkownicy VALUES (606, 'jan6', 'h6', 2, NULL), (607, 'pusty6', 'h7', 0, NULL)");

			SMSSrv s = new SMSSrv();
			s.setConfig(UrzadzeniaTest.konf("port", "tcp:127.0.0.1:" + m.port(), "dburl", Proces.BAZA, "dbuser", "postgres", "dbpass", ""));
			try {
				st.execute("INSERT INTO wyslij (tel, tresc, nazwauzy, nruzy) VALUES ('+48500100691', 'z bazy', 'jan6', 606)");
				assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 1, 15000));
				assertEquals("z bazy", m.wyslane.get(0).tekst);
				// Stan 2 with chwila set is expected only after the delivery report, so this waits
				// separately from the send.
				assertTrue(Dystrybutor.czekaj(() -> {
					try {
						return "2".equals(jeden(st, "SELECT stan FROM wyslane WHERE nruzy = 606 AND chwila IS NOT NULL"));
					} catch (Exception e) {
						return false;
					}
				}, 10000));
				// One SMS costs one point: 2 becomes 1.
				assertEquals("1", jeden(st, "SELECT konto FROM uzytkownicy WHERE nruzy = 606"));
				// The sent row is gone from wyslij, so this read returns null.
				assertNull(jeden(st, "SELECT tel FROM wyslij WHERE nruzy = 606"));

				m.odbierz("+48500100692", "odpowiedz");
				assertTrue(Dystrybutor.czekaj(() -> {
					try {
						return "odpowiedz".equals(jeden(st, "SELECT tresc FROM odebrane WHERE tel = '+48500100692'"));
					} catch (Exception e) {
						return false;
					}
				}, 10000));

				// zlecenie przez obiekt: konto bez punktow i zle haslo odrzucone
				SZOBValue z = new SZOBValue();
				z.setValue("ze zlecenia");
				z.setValue("numer", "+48500100693");
				z.setValue("nazwa", "pusty6");
				z.setValue("haslo", "h7");
				try {
					// pusty6 has the right password but 0 points, so the message must name the
					// missing points.
					s.setState(z);
					fail();
				} catch (ExecutionException e) {
					assertTrue(e.getMessage().contains("Brak punktow"));
				}
				z.setValue("nazwa", "jan6");
				z.setValue("haslo", "zle");
				try {
					s.setState(z);
					fail();
				} catch (ExecutionException e) {
				}
				// Neither rejected order reached the modem; only the SMS from the database was
				// sent.
				assertEquals(1, m.wyslane.size());
				// wyslijSMS (odpowiedz SMSSterSrv): jeden SMS i jeden punkt, choc nowy wiersz widzi tez watek powiadomien
				SMSSrv.wyslijSMS(new SMS("+48500100694", "raz"), "jan6", "h6");
				// The sleep gives the notification thread time to act on the same new row; one
				// more SMS and a balance of 1 to 0 show it was handled only once.
				Thread.sleep(2000);
				assertEquals(2, m.wyslane.size());
				assertEquals("0", jeden(st, "SELECT konto FROM uzytkownicy WHERE nruzy = 606"));
			} finally {
				s.close();
			}
		}
	}
}
