package pl.garnetra.system;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.Agent;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.lacze.LaczeTest;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;

// Kierownik agenta (tasknmax=2, tasktmax=2 s); liczniki LicznikDEMO przygotowane jak po zdarzeniu 32 (za licencja)
public class KierownikTest {

	static Agent agent;
	static ObjectManager om;
	static final Map<Integer, Long> koniec = new ConcurrentHashMap<>();
	static PrintStream out;
	static final Klient SYS = Klient.getSystemKlient();

	@BeforeClass
	public static void start() throws Exception {
		out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		SZOBLogger.nieLoguj(true, false);
		Properties p = new Properties();
		p.setProperty("user", "kier");
		p.setProperty("tasknmax", "2");
		p.setProperty("tasktmax", "2");
		agent = new Agent(p);
		om = agent.objMan;
		agent.addEventListener(e -> { if (e.type == 8 && e.szobObj != null) koniec.put(e.szobObj.nrob, e.szobObj.time); });
		for (int nr = 94401; nr <= 94403; nr++) {
			KonfOb l = new KonfOb("l" + nr, "LaczeTest");
			l.nr = nr;
			l.rodzaj = 2;
			l.konf = new Atrybuty();
			Event e = new Event((byte) 32);
			e.object2 = l;
			e.source = SYS;
			agent.distribute(e);
		}
		for (int i = 0; i < 50 && !om.lacza.containsKey(94403); i++) Thread.sleep(100);
	}

	@AfterClass
	public static void stop() {
		agent.koniec();
		System.setOut(out);
	}

	// zdarzenie 7 dla licznika o czasie odczytu t s na lacze nrl
	static void odpytaj(int nrob, int nrl, int t) {
		KonfOb k = new KonfOb("o" + nrob, "LicznikDEMO");
		k.nr = nrob;
		k.rodzaj = 1;
		k.lacze = nrl;
		k.konf = new Atrybuty();
		k.konf.ustaw("t", String.valueOf(t));
		om.ObjConfig.put(nrob, k);
		agent.distribute(Event.updateEvent(new SZOBObj(nrob), SYS));
	}

	static long czas(int nrob, long t0) throws InterruptedException {
		for (int i = 0; i < 80 && !koniec.containsKey(nrob); i++) Thread.sleep(100);
		assertTrue("brak wartosci " + nrob, koniec.containsKey(nrob));
		return koniec.get(nrob) - t0;
	}

	// najwyzej 2 odpytania naraz; lacze 0 bez ograniczen, lacze 94401 jedno naraz
	@Test
	public void kolejka() throws Exception {
		long t0 = System.currentTimeMillis();
		odpytaj(94411, 0, 1);
		odpytaj(94412, 0, 1);
		odpytaj(94413, 94401, 1);
		odpytaj(94414, 94401, 1);
		odpytaj(94415, 0, 1);
		odpytaj(94416, 0, 1);
		assertTrue(czas(94412, t0) < 1700); // dwa na lacze 0 naraz
		assertTrue(czas(94414, t0) - czas(94413, t0) >= 900); // lacze zajete przez poprzednie
		assertTrue(czas(94416, t0) >= 2500); // czwarte z lacza 0 czeka na miejsce
	}

	// odpytanie ponad taskTmax przerwane, a jego lacze zwolnione dla nastepnego
	@Test
	public void przerwanie() throws Exception {
		long t0 = System.currentTimeMillis();
		odpytaj(94421, 94402, 8);
		odpytaj(94422, 94402, 1);
		long t = czas(94421, t0);
		assertTrue("" + t, t >= 1900 && t < 3000);
		assertTrue(czas(94422, t0) < 4500);
	}

	// dzierzawa czeka na trwajace odpytanie, wstrzymuje odpytania lacza do zwolnijLacze; brak lacza lub czasu daje null
	@Test
	public void dzierzawa() throws Exception {
		Kierownik k = om.kierownik;
		assertNull(k.zajmijLacze(94499, SYS, 100));
		long t0 = System.currentTimeMillis();
		odpytaj(94431, 94403, 1);
		Thread.sleep(200);
		UzycieLacza u = k.zajmijLacze(94403, SYS, 3000);
		assertTrue(u.dajLacze() instanceof LaczeTest);
		assertTrue(System.currentTimeMillis() - t0 >= 900 && koniec.containsKey(94431));
		u.przedluzUzycie(10000);
		long t1 = System.currentTimeMillis();
		assertNull(k.zajmijLacze(94403, SYS, 300));
		assertTrue(System.currentTimeMillis() - t1 >= 280);
		odpytaj(94432, 94403, 0);
		Thread.sleep(700);
		assertFalse(koniec.containsKey(94432));
		t1 = System.currentTimeMillis();
		k.zwolnijLacze(u);
		assertTrue(czas(94432, t1) < 3000); // nie czeka na koniec dzierzawy (10 s)
		UzycieLacza u2 = k.zajmijLacze(94403, SYS, 500);
		u2.przedluzUzycie(10000);
		k.zwolnijLacze(u); // powtorne zwolnienie nie odbiera cudzej dzierzawy
		assertNull(k.zajmijLacze(94403, SYS, 200));
		k.zwolnijLacze(u2);
		assertNotNull(k.zajmijLacze(94403, SYS, 200));
	}
}
