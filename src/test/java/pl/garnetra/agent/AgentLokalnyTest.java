/*
 * Runs one in-process Agent, built from properties alone, for every test of the class and observes
 * it through two shared channels. The events the agent hands to its listeners are appended to a
 * thread-safe list, and everything printed to standard output is captured in a byte buffer. Tests
 * inject events with distribute or receiveMessage, then poll the list with czekaj until a matching
 * event appears. Helpers build object configurations, wrap them in type 32 events, and seed the
 * object manager's last values so that expressions have something to read. Because the state is
 * shared and never reset, each test uses its own object numbers so that leftovers from one test
 * cannot satisfy another's wait.
 */
package pl.garnetra.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.baseobject.Wyrazenie;
import pl.garnetra.object.Message;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.SystemEvent;

// Agent w trybie bazy lokalnej (bez bazazdalna i serwera) w procesie testu; obiekty licencjonowane
// przygotowane tak, jak zapisaloby je zdarzenie 32 (za sprawdzeniem licencji).
public class AgentLokalnyTest {

	static Agent agent;
	/**
	 * Filled from the agent's listener while tests iterate it; CopyOnWriteArrayList lets czekaj
	 * loop without ConcurrentModificationException. It is never cleared, so it accumulates the
	 * events of all tests.
	 */
	static final List<Event> zdarzenia = new CopyOnWriteArrayList<>();
	static final ByteArrayOutputStream konsola = new ByteArrayOutputStream();
	/**
	 * Holds the real standard output, which stop restores so later test classes print normally.
	 */
	static PrintStream out;

	@BeforeClass
	public static void start() throws Exception {
		out = System.out;
		// Redirected before the agent is created so that its console output, including the event
		// journal checked in dziennikZdarzen, lands in konsola; autoflush makes each line visible
		// as soon as it is printed.
		System.setOut(new PrintStream(konsola, true, "UTF-8"));
		SZOBLogger.nieLoguj(true, false);
		Properties p = new Properties();
		p.setProperty("user", "ag4l");
		p.setProperty("obliczenia", "1");
		agent = new Agent(p);
		// Registered once for the whole class; the method reference adds each delivered event to
		// zdarzenia.
		agent.addEventListener(zdarzenia::add);
	}

	@AfterClass
	public static void stop() {
		// The agent is stopped before System.out is restored, so its final lines still go to the
		// buffer.
		agent.koniec();
		System.setOut(out);
	}

	/**
	 * Makes up to 100 passes with 100 ms pauses, about 10 seconds in all, and returns the first
	 * matching event in arrival order; events left by earlier tests count too.
	 */
	static Event czekaj(Predicate<Event> w) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Event e : zdarzenia) if (w.test(e)) return e;
			Thread.sleep(100);
		}
		throw new AssertionError("brak zdarzenia");
	}

	static Event wartosc(int nrob) throws InterruptedException {
		// Selects the type 8 event carrying object nrob; the null check skips type 8 events that
		// carry no object.
		return czekaj(e -> e.type == 8 && e.szobObj != null && e.szobObj.nrob == nrob);
	}

	/**
	 * kw holds name/value pairs, so konf(1, "T", "w", "x") names the object o1 and sets attribute
	 * w to x; an odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	static KonfOb konf(int nr, String typ, String... kw) {
		KonfOb k = new KonfOb("o" + nr, typ);
		k.nr = nr;
		k.rodzaj = 1;
		k.konf = new Atrybuty();
		for (int i = 0; i < kw.length; i += 2) k.konf.ustaw(kw[i], kw[i + 1]);
		return k;
	}

	// zdarzenie 32, jakie MessageResponder robi z konfiguracji
	static void konf32(KonfOb k) {
		Event e = new Event((byte) 32);
		e.object2 = k;
		// The event carries both the KonfOb in object2 and its SZOBObj form, the same pair
		// mapowanieWiadomosci expects from a configuration message.
		e.szobObj = KonfOb.toSZOBObj(k);
		e.source = Klient.getSystemKlient();
		agent.distribute(e);
	}

	/**
	 * Puts the value straight into lastValue, bypassing distribution, so value(nrob) in an
	 * expression finds it; it is returned so the caller can also announce it as a new value.
	 */
	static SZOBObj nowa(int nrob, int w) {
		SZOBObj o = new SZOBObj(nrob);
		o.setValue(w);
		agent.objMan.lastValue.put(nrob, o);
		return o;
	}

	// Obliczenia licza wyrazenie z value(n) gdy zmienia sie skladnik; kolejnosc dzialan i nieznana nazwa
	@Test
	public void obliczeniaNaZmianeSkladnika() throws Exception {
		// All three expressions depend on 94213, so one new value for it must recompute each of
		// them.
		konf32(konf(94211, "Wyrazenie", "w", "value(94213)+2*3"));
		konf32(konf(94212, "Wyrazenie", "w", "value(94213)/8"));
		konf32(konf(94214, "Wyrazenie", "w", "value(94213)+nieznana(1)"));
		// With the value 20: 20+2*3 = 26 shows multiplication before addition, 20/8 = 2.5 shows
		// that division yields a float, and the unknown function name yields a Result instead of a
		// number.
		agent.distribute(Event.newValueEvent(nowa(94213, 20), Klient.getSystemKlient()));
		assertEquals(26, wartosc(94211).szobObj.getValue());
		assertEquals(2.5f, wartosc(94212).szobObj.getValue());
		assertTrue(wartosc(94214).szobObj.getValue() instanceof Result);
	}

	// obiekt Wyrazenie czyta value(n) przez zarzadce obiektow agenta
	@Test
	public void wyrazenieWAgencie() throws Exception {
		// Seeds 7, so the expression gives (7-1)*7/4 = 42/4 = 10.5 as a float.
		nowa(94215, 7);
		Wyrazenie w = new Wyrazenie();
		w.setAgent(agent);
		Atrybuty a = new Atrybuty();
		a.ustaw("w", "(value(94215)-1)*value(94215)/4");
		w.setConfig(a);
		w.updateState();
		assertEquals(10.5f, w.getValue());
		// With attribute c set to 1, the same expression comes back as the integer 10 instead of
		// 10.5.
		a.ustaw("c", "1");
		w.setConfig(a);
		w.updateState();
		assertEquals(10, w.getValue());
	}

	// zdarzenie 7 (Kolekcjoner) -> ObjectManager -> Kierownik -> Odpytanie -> get -> zdarzenie 8; blad daje Result i zdarzenie systemowe typu 13
	@Test
	public void odpytanieObiektu() throws Exception {
		// setSZOBObjConf hands configurations directly to the object manager, unlike konf32; the
		// second object has err set to 200 and is expected to fail when read.
		agent.objMan.setSZOBObjConf(konf(94216, "LicznikDEMO"));
		agent.objMan.setSZOBObjConf(konf(94217, "LicznikDEMO", "err", "200"));
		agent.distribute(Event.updateEvent(new SZOBObj(94216), Klient.getSystemKlient()));
		agent.distribute(Event.updateEvent(new SZOBObj(94217), Klient.getSystemKlient()));
		assertTrue(wartosc(94216).szobObj.isNumberValue());
		assertTrue(wartosc(94217).szobObj.getValue() instanceof Result);
		// The cast cannot fail because the predicate checks instanceof first.
		SystemEvent se = (SystemEvent) czekaj(e -> e instanceof SystemEvent && ((SystemEvent) e).nrob == 94217);
		assertEquals(13, se.typZd);
		assertTrue(se.text, se.text.contains("Błąd udczytu z licznika"));
	}

	// wiersze dziennika zdarzen -1, 2, 12, 13
	@Test
	public void dziennikZdarzen() throws Exception {
		// Types -1, 12 and 13 are sent as plain events with the text zd<type>4l; the remaining
		// journal row comes from the Alarm below.
		for (int t : new int[] { -1, 12, 13 }) {
			Event e = new Event((byte) t);
			e.text = "zd" + t + "4l";
			e.source = Klient.getSystemKlient();
			agent.distribute(e);
		}
		pl.garnetra.system.event.Alarm al = new pl.garnetra.system.event.Alarm();
		al.text = "al4l";
		agent.distribute(al);
		// Console output comes asynchronously, so this waits up to about 5 seconds for the alarm's
		// line, the last one sent, before checking every row at once.
		for (int i = 0; i < 50 && !konsola.toString("UTF-8").contains(": al4l"); i++) Thread.sleep(100);
		String k = konsola.toString("UTF-8");
		// Type -1 is expected as ": text", types 12 and 13 with the "[!] " prefix, and the alarm
		// as both "Alarm." and ": al4l"; the whole console is the failure message.
		assertTrue(k, k.contains(": zd-14l") && k.contains("[!] zd124l") && k.contains("[!] zd134l") && k.contains("Alarm.") && k.contains(": al4l"));
	}

	// MessageResponder: wiadomosc (zdarzenie 4) -> 6 ustaw, 7 odczyt, 32/33 konfiguracja, 16/17 ostatnia/historia
	@Test
	public void mapowanieWiadomosci() throws Exception {
		SZOBObj ustaw = new SZOBObj(94221);
		ustaw.setValue(1);
		SZOBObj konf = KonfOb.toSZOBObj(konf(94222, "LicznikDEMO"));
		SZOBObjReq ost = new SZOBObjReq();
		ost.nrob = 94223;
		SZOBObjReq hist = new SZOBObjReq();
		hist.nrob = 94224;
		hist.from = 1;
		// One message carries five items of different kinds, and each should become its own event:
		// a SZOBObj with a value becomes type 6, one without a value type 7, the configuration
		// type 32 with a KonfOb rebuilt in object2, and the two requests 16 and 17, where the
		// request with from set is the history one.
		Message m = new Message();
		m.v.add(ustaw);
		m.v.add(new SZOBObj(94225));
		m.v.add(konf);
		m.v.add(ost);
		m.v.add(hist);
		agent.receiveMessage(m);
		// Compared by identity, so the event must carry the very object that was put into the
		// message.
		assertNotNull(czekaj(e -> e.type == 6 && e.szobObj == ustaw));
		assertNotNull(czekaj(e -> e.type == 7 && e.szobObj != null && e.szobObj.nrob == 94225));
		assertTrue(czekaj(e -> e.type == 32 && e.szobObj == konf).object2 instanceof KonfOb);
		assertNotNull(czekaj(e -> e.type == 16 && e.object == ost));
		assertNotNull(czekaj(e -> e.type == 17 && e.object == hist));
	}
}
