package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import pl.garnetra.agent.Agent;
import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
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
}
