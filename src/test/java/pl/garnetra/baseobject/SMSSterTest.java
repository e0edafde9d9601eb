package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import pl.garnetra.KonfOb;
import pl.garnetra.Proces;
import pl.garnetra.agent.Agent;
import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.Message;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.modul.Dystrybutor;

// J65: sterowanie SMS-em - "nazwa=?" odpytuje obiekt i odpowiada SMS-em, "nazwa=wartosc" ustawia; tylko numery z listy.
public class SMSSterTest {

	// Agent, ktory obsluguje obiekt za kontrola licencji tak jak ObjectManager.get (updateState/setState i set).
	static class AgentZa extends Agent {
		final LicznikDEMO l = new LicznikDEMO();
		SZOBObj ustawiony;

		AgentZa() throws Exception {
			super(new Properties());
			l.name = "Licznik6";
			l.nrob = 656;
		}

		public int getObjId(String name) {
			return l.name.equals(name) ? l.nrob : 0;
		}

		public void get(SZOBObj obj, boolean set, Klient source) {
			try {
				if (obj.nrob != l.nrob) throw new Exception("Niema takiego obiektu");
				l.updateState();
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
				assertTrue(Dystrybutor.czekaj(m::gotowy, 5000));
				m.odbierz("+48500100699", "Licznik6=?");
				m.odbierz("+48500100651", "Licznik6=?");
				assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 1, 10000));
				assertEquals("+48500100651", m.wyslane.get(0).nr);
				assertEquals("Licznik6=" + ag.l.getIntValue(), m.wyslane.get(0).tekst);
				m.odbierz("+48500100652", "Licznik6=12.5");
				assertTrue(Dystrybutor.czekaj(() -> ag.ustawiony != null, 10000));
				assertEquals(656, ag.ustawiony.nrob);
				assertEquals(12.5f, ag.ustawiony.getFloatValue(), 0);
				assertEquals("Licznik6=12.5", s.getValue().toString());
			} finally {
				s.close();
				pl.garnetra.modemgsm.ModemGSM.getInstance("tcp:127.0.0.1:" + m.port(), 2000).zwolnij();
			}
		}
	}

	// SMSSterSrv (w systemie z baza uzytkownikow): zadanie idzie do agenta uzytkownika, jego odpowiedz wraca SMS-em przez SMSSrv.
	@Test
	public void sterSrvZadanieDoAgentaIOdpowiedz() throws Exception {
		try (ModemAT m = new ModemAT(0); Connection c = Proces.baza(); Statement st = c.createStatement()) {
			SMSSrvTest.tabele(st);
			st.execute("CREATE TABLE IF NOT EXISTS smsster_uzy (agent text, login text, smsnazwa text, smshaslo text, telefon text)");
			st.execute("DELETE FROM smsster_uzy WHERE telefon = '+48500100661'; DELETE FROM uzytkownicy WHERE nruzy = 608;"
					+ " DELETE FROM wyslij WHERE nruzy = 608; DELETE FROM wyslane WHERE nruzy = 608");
			st.execute("INSERT INTO smsster_uzy VALUES ('agent6s', 'jan66', 'jan6s', 'h6s', '+48500100661')");
			st.execute("INSERT INTO uzytkownicy VALUES (608, 'jan6s', 'h6s', 2, NULL)");
			String port = "tcp:127.0.0.1:" + m.port();
			Vector<Message> doAgenta = new Vector<>();
			Agent sys = new Agent(new Properties()) {
				public Connection getConn() {
					return c;
				}

				public void sendMessage(Message msg) {
					doAgenta.add(msg);
				}

				public int getObjId(String name) {
					return "Licznik6".equals(name) ? 656 : 0;
				}
			};
			SMSSrv srv = new SMSSrv();
			srv.setConfig(UrzadzeniaTest.konf("port", port, "dburl", Proces.BAZA, "dbuser", "postgres", "dbpass", ""));
			SMSSterSrv s = new SMSSterSrv();
			s.name = "SterSrv6";
			s.objConf = new KonfOb(s.name, "SMSSterSrv");
			s.setSystem(sys);
			s.setConfig(UrzadzeniaTest.konf("port", port, "tabela", "smsster_uzy"));
			try {
				assertTrue(Dystrybutor.czekaj(m::gotowy, 5000));
				m.odbierz("+48500100661", "Licznik6=12.5");
				m.odbierz("+48500100661", "Licznik6=?");
				assertTrue(Dystrybutor.czekaj(() -> doAgenta.size() == 2, 10000));
				assertEquals("agent6s", doAgenta.get(0).toUzyN);
				SZOBObj ust = (SZOBObj) doAgenta.get(0).elementAt(0);
				assertEquals("Licznik6", ust.name);
				assertEquals(12.5f, ust.getFloatValue(), 0);
				assertEquals(656, ust.nrob);
				assertEquals("Licznik6", ((SZOBObjReq) doAgenta.get(1).elementAt(0)).name);
				assertEquals(656, ((SZOBObjReq) doAgenta.get(1).elementAt(0)).nrob);
				// odpowiedz agenta (zdarzenie 4 od klienta o nazwie agenta)
				Klient ag = Klient.atrapa(0, 661);
				ag.name = "agent6s";
				sys.distribute(new Event(ag, (byte) 4, new Message(new SZOBObj("Licznik6", null, new FloatValue(7.5f)))));
				assertTrue(Dystrybutor.czekaj(() -> m.wyslane.size() == 1, 15000));
				assertEquals("+48500100661", m.wyslane.get(0).nr);
				assertEquals("Licznik6=7.5", m.wyslane.get(0).tekst);
				assertTrue(Dystrybutor.czekaj(() -> {
					try {
						return "1".equals(SMSSrvTest.jeden(st, "SELECT konto FROM uzytkownicy WHERE nruzy = 608"));
					} catch (Exception e) {
						return false;
					}
				}, 10000));
			} finally {
				s.close();
				srv.close();
				st.execute("DELETE FROM wyslij WHERE nruzy = 608; DELETE FROM wyslane WHERE nruzy = 608");
			}
		}
	}
}
