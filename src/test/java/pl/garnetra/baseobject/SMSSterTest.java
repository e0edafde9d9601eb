/*
 * Exercises SMS control of objects in two setups. In the first, SMSSter runs in this process with
 * a stub agent, and only listed numbers are obeyed. A "name=?" message is answered by SMS with the
 * object's value, and "name=value" hands the object to the agent's setValue. In the second,
 * database rows configure a server process running SMSSrv and SMSSterSrv and a separate agent
 * process owning the counter. The SMS from the user's phone travels server to agent and back, and
 * the answer is sent through SMSSrv.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import pl.garnetra.Proces;
import pl.garnetra.agent.Agent;
import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.object.Param;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.modul.Dystrybutor;

// sterowanie SMS-em - "nazwa=?" odpytuje obiekt i odpowiada SMS-em, "nazwa=wartosc" ustawia; tylko numery z listy.
public class SMSSterTest {

	// Agent, ktory obsluguje obiekt za kontrola licencji tak jak ObjectManager.get (updateState/setState i set).
	static class AgentZa extends Agent {
		/**
		 * The single counter object this agent knows; nrob 656 and name Licznik6 are the values
		 * the SMS text and the asserts use.
		 */
		final LicznikDEMO l = new LicznikDEMO();
		/**
		 * Last object passed to setValue, polled by the test as the sign that a set command
		 * arrived.
		 */
		SZOBObj ustawiony;

		AgentZa() throws Exception {
			super(new Properties());
			l.name = "Licznik6";
			l.nrob = 656;
		}

		public int getObjId(String name) {
			// Any other name maps to 0, which get then rejects.
			return l.name.equals(name) ? l.nrob : 0;
		}

		public void get(SZOBObj obj, boolean set, Klient source) {
			try {
				// A request for any other object number turns into an error message stored as the
				// object's value instead of an exception.
				if (obj.nrob != l.nrob) throw new Exception("Niema takiego obiektu");
				l.updateState();
				// Refreshes the counter, then copies its state into the requested object, which
				// SMSSter formats into the reply.
				obj.set(l);
			} catch (Exception e) {
				obj.setValue(e.getMessage());
			}
		}

		public void setValue(SZOBObj obj, Klient source) {
			ustawiony = obj;
		}
	}

	@Test
	public void zapytanieIUstawienieSMSem() throws Exception {
		try (ModemAT m = new ModemAT(0)) {
			AgentZa ag = new AgentZa();
			SMSSter s = new SMSSter();
			s.setAgent(ag);
			s.setConfig(UrzadzeniaTest.konf("port", "tcp:127.0.0.1:" + m.port(), "numery", "+48500100651; +48500100652"));
			try {
				// Messages injected before the modem is ready could be missed, so the test waits
				// for it first.
				assertTrue(Dystrybutor.czekaj(m::gotowy, 5000));
				// This number is not in the numery list, so its query must produce no reply; the
				// single SMS asserted next comes from the listed number.
				m.odbierz("+48500100699", "Licznik6=?");
				m.odbierz("+48500100651", "Licznik6=?");
				assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 1, 10000));
				assertEquals("+48500100651", m.wyslane.get(0).nr);
				// The reply reads name=value, with the value the counter holds after the stub's
				// updateState.
				assertEquals("Licznik6=" + ag.l.getIntValue(), m.wyslane.get(0).tekst);
				m.odbierz("+48500100652", "Licznik6=12.5");
				assertTrue(Dystrybutor.czekaj(() -> ag.ustawiony != null, 10000));
				assertEquals(656, ag.ustawiony.nrob);
				assertEquals(12.5f, ag.ustawiony.getFloatValue(), 0);
				// The object's own value records the last command it carried out.
				assertEquals("Licznik6=12.5", s.getValue().toString());
			} finally {
				s.close();
				// Releases the ModemGSM instance kept for this port address.
				pl.garnetra.modemgsm.ModemGSM.getInstance("tcp:127.0.0.1:" + m.port(), 2000).zwolnij();
			}
		}
	}

	// SMSSterSrv na serwerze (SerwerStarter; obiekty rodzaju 11 omijaja odmowe licencji), agent uzytkownika (AgentStarter) z LicznikDEMO:
	// "nazwa=wartosc" ustawia obiekt agenta, "nazwa=?" odpytuje agenta, a jego odpowiedz wraca SMS-em przez SMSSrv.
	@Test
	public void sterSrvZadanieDoAgentaIOdpowiedz() throws Exception {
		try (ModemAT m = new ModemAT(0); Connection c = Proces.baza(); Statement st = c.createStatement()) {
			SMSSrvTest.tabele(st);
			// Maps a phone number to the agent, its login and the SMS account used to pay for
			// replies.
			st.execute("CREATE TABLE IF NOT EXISTS smsster_uzy (agent text, login text, smsnazwa text, smshaslo text, telefon text)");
			// Run both before the test and in finally, so neither a failed nor a passed run leaves
			// rows in these tables.
			String sprzataj = "DELETE FROM smsster_uzy WHERE telefon = '+48500100661'; DELETE FROM uzytkownicy WHERE nruzy = 608;"
					+ " DELETE FROM wyslij WHERE nruzy = 608; DELETE FROM wyslane WHERE nruzy = 608; DELETE FROM uzytkownik WHERE nruzy = 608;"
					+ " DELETE FROM obiekt WHERE nrob IN (656, 65601, 65602); DELETE FROM agenty WHERE nazwa = 'agent6s'";
			st.execute(sprzataj);
			st.execute("INSERT INTO smsster_uzy VALUES ('agent6s', 'jan66', 'jan6s', 'h6s', '+48500100661')");
			st.execute("INSERT INTO uzytkownicy VALUES (608, 'jan6s', 'h6s', 2, NULL)");
			// The agent process logs in as agent6s with password agent6s, and md5 of that string
			// is stored to match.
			st.execute("INSERT INTO uzytkownik (nruzy, login, haslo, typ, status) VALUES (608, 'agent6s', md5('agent6s'), 0, 1)");
			String port = "tcp:127.0.0.1:" + m.port();
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO obiekt (nrob, nazwa, typ, agent, konf, rodzaj, st) VALUES (?, ?, ?, ?, ?, 11, true)")) {
				// Each row holds nrob, name, type and owning agent, followed by configuration key
				// and value pairs; the server objects have a null agent.
				for (String[] o : new String[][] { { "65601", "SMSSrv6", "SMSSrv", null, "port", port, "dburl", Proces.BAZA, "dbuser", "postgres", "dbpass", "" },
						{ "65602", "SterSrv6", "SMSSterSrv", null, "port", port, "tabela", "smsster_uzy" }, { "656", "Licznik6", "LicznikDEMO", "agent6s", "deb", "1" } }) {
					Param k = new Param();
					// Pairs start at index 4, right after the four fixed columns.
					for (int i = 4; i < o.length; i += 2) k.setProperty(o[i], o[i + 1]);
					ps.setInt(1, Integer.parseInt(o[0]));
					ps.setString(2, o[1]);
					ps.setString(3, o[2]);
					ps.setString(4, o[3]);
					// The configuration is stored in serialized form in the konf column.
					ps.setBytes(5, k.toByteArray());
					ps.executeUpdate();
				}
			}
			int p = Proces.wolnyPort();
			Path kat = Files.createTempDirectory("agent");
			// The agent connects back to the server's free port and uses a second free port
			// locally.
			Files.write(kat.resolve("agent.conf"), Arrays.asList("user=agent6s", "pass=agent6s", "serwerip=127.0.0.1", "serwerport=" + p,
					"bazazdalna=1", "localport=" + Proces.wolnyPort()));
			try (Proces s = Proces.serwer(Proces.konf(p)); Proces a = new Proces(kat, "pl.garnetra.agent.AgentStarter")) {
				// Waits for the server to report SterSrv6, the agent to report Licznik6 and the
				// modem to be ready before any SMS is injected.
				assertTrue(s.czekajNa("SterSrv6", 20000) && a.czekajNa("Licznik6", 20000) && Dystrybutor.czekaj(m::gotowy, 5000));
				m.odbierz("+48500100661", "Licznik6=12.5");
				// Setting the counter from the user's phone must show up in the agent's own log as
				// a counter reset.
				assertTrue(a.czekajNa("Skasowano licznik Licznik6", 10000));
				m.odbierz("+48500100661", "Licznik6=?");
				assertTrue(Dystrybutor.czekaj(() -> !m.wyslane.isEmpty(), 15000));
				assertEquals("+48500100661", m.wyslane.get(0).nr);
				// After that reset the query is answered with value 0, sent to the phone that
				// asked.
				assertEquals("Licznik6=0", m.wyslane.get(0).tekst);
			} finally {
				st.execute(sprzataj);
			}
		}
	}
}
