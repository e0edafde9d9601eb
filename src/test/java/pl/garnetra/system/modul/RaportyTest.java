/*
 * Seeds two demo meters with more than a year of synthetic archive readings, starts a server with
 * the Raporty and BazaDanych modules, and checks report files, stored period sums and the hourly
 * increment rule. The static setup writes the archive, starts server and client, and waits until a
 * report lists the objects from the database. The tests then share the client k, the module
 * numbers ra and bd, and the times t0 and dzis. raport() sends one report request through ra,
 * plik() reads the returned file, and the two licz() overloads count database rows, one of them
 * polling until a background write lands.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jxl.Workbook;
import pl.garnetra.Atrybuty;
import pl.garnetra.KlientTestowy;
import pl.garnetra.Proces;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.Login;
import pl.garnetra.object.LongValue;
import pl.garnetra.object.Param;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.modul.raporty.RaportDzienny;

// Raporty plikowe i sumy przez modul Raporty serwera; reguly przyrostow okresow.
public class RaportyTest {
	/**
	 * Object numbers of the two demo meters; reports name them L88101 and L88102.
	 */
	static final int A = 88101, B = 88102;
	static final long H = 3600000L;
	/**
	 * t0 is local midnight 400 days back, dzis is today's local midnight, and start is one second
	 * before server launch and bounds the event report.
	 */
	static long t0, dzis, start;
	static Proces serwer;
	static KlientTestowy k;
	static int ra, bd;

	// licznik A +10/h, B +3/h: odczyty dobowe przez ~400 dni, potem godzinowe przez ostatnie 3 dni
	@BeforeClass
	public static void start() throws Exception {
		// A holds 1000 plus 10 per hour since t0 and B 1000 plus 3 per hour, so one 24-hour day
		// after t0 A reads 1240 and B 1072.
		KlientTestowy.obiekty("LicznikDEMO", A, B);
		Calendar c = Calendar.getInstance();
		// Clearing every field below the day makes t0 and dzis exact midnights, which the sums
		// queried by czas=to_timestamp(t0/1000) rely on.
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, -400);
		t0 = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_YEAR, 400);
		dzis = c.getTimeInMillis();
		c.setTimeInMillis(t0);
		List<long[]> a = new ArrayList<>(), b = new ArrayList<>();
		for (long t = t0; t < System.currentTimeMillis(); ) {
			a.add(new long[] {t, 1000 + 10 * ((t - t0) / H)});
			b.add(new long[] {t, 1000 + 3 * ((t - t0) / H)});
			// Readings older than three days step one calendar day and newer ones one hour, so
			// yesterday and today have the hourly readings the CSV and daily reports need; once
			// hourly steps begin, the calendar is no longer advanced.
			if (System.currentTimeMillis() - t > 3 * 24 * H) { c.add(Calendar.DAY_OF_YEAR, 1); t = c.getTimeInMillis(); } else t += H;
		}
		KlientTestowy.archiwum(A, a);
		KlientTestowy.archiwum(B, b);
		int port = Proces.wolnyPort();
		start = System.currentTimeMillis() - 1000;
		serwer = KlientTestowy.serwer(port);
		k = new KlientTestowy(port, Login.KLIENT);
		ra = KlientTestowy.modul(serwer, "Raporty");
		bd = KlientTestowy.modul(serwer, "BazaDanych");
		// Polls up to 100 times 100 ms apart until the data table has a column for B, meaning both
		// objects are loaded; on timeout setup goes on silently.
		for (int i = 0; i < 100 && !plik(raport("TabelaDanych")).contains("L" + B); i++) Thread.sleep(100); // obiekty z bazy
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each resource is closed only if setup got that far; the demo objects are removed even
		// after a failed setup.
		if (k != null) k.close();
		if (serwer != null) serwer.close();
		KlientTestowy.usun(A, B);
	}

	/**
	 * cfg holds alternating key/value pairs, e.g. "Data", -1, "Format", 0, stored as strings, and
	 * an odd count throws ArrayIndexOutOfBoundsException. Fails unless the status #sz is OK and
	 * returns the r entry, a FileObj for file reports.
	 */
	static BaseObject raport(String r, Object... cfg) throws Exception {
		Atrybuty at = new Atrybuty();
		for (int i = 0; i < cfg.length; i += 2) at.ustaw(cfg[i], String.valueOf(cfg[i + 1]));
		SZOBObj o = k.zlec(ra, "r", "r", new StringObj(r), "ox", SZOBBuf.fromIntArray(new int[] {A, B}), "cfg", new Param(at));
		assertEquals("OK", String.valueOf(o.getValue("#sz")));
		return o.getValue("r");
	}

	static String plik(BaseObject o) throws Exception {
		return new String(Files.readAllBytes(((FileObj) o).file.toPath()), "ISO-8859-2");
	}

	// liczba z zapytania; czeka do 5 s, az bedzie rowna oczekiwanej (zapisy bazy ida w tle)
	static int licz(String zapytanie, int oczekiwana) throws Exception {
		// Returns the last count read, so after 50 tries 100 ms apart the caller's assertEquals
		// shows the value actually found.
		int n = -1;
		for (int i = 0; i < 50 && (n = licz(zapytanie)) != oczekiwana; i++) Thread.sleep(100);
		return n;
	}

	static int licz(String zapytanie) throws Exception {
		try (Connection c = Proces.baza(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(zapytanie)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void raportyPlikowe() throws Exception {
		String rx = k.zlec(ra, "rx").getValue("rx").toString();
		for (String n : Arrays.asList("TabelaDanych", "RaportDzienny", "RaportTygodniowy", "RaportMiesieczny", "RaportRoczny",
				"ZestawienieSum", "ZestawienieSumTyg", "ZestawienieSumMie", "RaportZdarzen", "RaportAlarmow", "RaportDowolny", "Sumy"))
			assertTrue(n, rx.contains(n + "{"));
		String csv = plik(raport("TabelaDanych", "Od", dzis - 24 * H, "Do", dzis - H));
		assertTrue(csv, csv.startsWith("Czas;L88101;L88102"));
		// Expects the row for dzis minus 2 h: with 9600 hours from t0 to dzis that is hour 9598,
		// giving 96980 for A and 29794 for B.
		assertTrue(csv, csv.contains(";" + (1000 + 10 * ((dzis - t0) / H - 2)) + ";" + (1000 + 3 * ((dzis - t0) / H - 2))));
		long od = System.currentTimeMillis() - 1000;
		// Data -1 selects yesterday and Format 0 a PDF file.
		FileObj pdf = (FileObj) raport("RaportDzienny", "Data", -1, "Format", 0);
		assertEquals("RaportDzienny.pdf", pdf.name);
		assertTrue(plik(pdf).startsWith("%PDF"));
		// The daily report must log one journal row of type 30 after od.
		assertEquals(1, licz("SELECT count(*) FROM dziennik WHERE typ=30 AND tresc='Raport dzienny' AND czas>=to_timestamp(" + od / 1000 + ")", 1));
		// dzien wczorajszy od 00:00:00.000 do 23:59:59.999
		assertTrue(plik(raport("ZestawienieSum", "Data", -1, "Format", 1)).contains("L" + A + ";230;"));
		assertTrue(plik(raport("RaportDzienny", "Data", -1, "Format", 1)).split("\r\n")[1].contains(" 0:0:0;"));
		// filtr tresci raportu zdarzen (XLS)
		long teraz = System.currentTimeMillis() + 1000;
		// Rows of the XLS event report filtered by the daily-report text (index 0) and unfiltered
		// (index 1).
		int[] wierszy = new int[2];
		for (int i = 0; i < 2; i++) {
			FileObj xls = (FileObj) raport("RaportZdarzen", "od", start, "do", teraz, "format", 2, "wzorzec", i == 0 ? "Raport dzienny" : "");
			wierszy[i] = Workbook.getWorkbook(xls.file).getSheet(0).getRows();
		}
		// At least two rows must pass the filter, and it must drop some other events.
		assertTrue(Arrays.toString(wierszy), wierszy[0] >= 2 && wierszy[0] < wierszy[1]);
	}

	@Test
	public void sumyWgOkresuIUniewaznienie() throws Exception {
		long teraz = System.currentTimeMillis();
		// Sums are generated per day, month and year over the whole archive.
		for (String okr : new String[] {"d", "m", "r"}) assertEquals("OK", raport("Sumy", "od", t0, "do", teraz, "okr", okr).toString());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t0);
		c.add(Calendar.MONTH, 1);
		long mies = c.getTimeInMillis();
		c.setTimeInMillis(t0);
		c.add(Calendar.YEAR, 1);
		Map<Integer, String> sumy = new TreeMap<>();
		try (Connection k = Proces.baza(); Statement st = k.createStatement();
				ResultSet rs = st.executeQuery("SELECT typ,suma FROM sumy WHERE obj=" + A + " AND czas=to_timestamp(" + t0 / 1000 + ")")) {
			while (rs.next()) sumy.put(rs.getInt(1), rs.getString(2));
		}
		// Type 2 is the day sum: 24 hours at 10 per hour gives 240.
		assertEquals("" + 10 * ((t0 + 24 * H - t0) / H), sumy.get(2));
		// Type 4 follows the real month length, e.g. a 30-day month without a clock change gives
		// 720 hours and 7200.
		assertEquals("" + 10 * ((mies - t0) / H), sumy.get(4));
		assertEquals("" + 10 * ((c.getTimeInMillis() - t0) / H), sumy.get(5));
		// Only d, m and r were run, so no type 3 row exists at t0.
		assertNull(sumy.get(3));
		// edycja odczytu (zdarzenie 14) usuwa sume dnia tego odczytu, inne dni zostaja
		long dzien = t0 + 10 * 24 * H;
		String z = "SELECT count(*) FROM sumy WHERE typ=2 AND obj=" + A + " AND czas=to_timestamp(";
		// dzien is the daily reading ten days after t0, whose day sum the run above created.
		assertEquals(1, licz(z + dzien / 1000 + ")"));
		SZOBObj o = k.zlec(bd, "edytuj", "nrob", new IntValue(A), "p0", new LongValue(dzien), "w0", new IntValue(5));
		assertEquals("OK", String.valueOf(o.getValue("#sz")));
		// The sum is removed in the background, so the count is polled until it reaches 0.
		assertEquals(0, licz(z + dzien / 1000 + ")", 0));
		assertEquals(1, licz(z + (dzien + 24 * H) / 1000 + ")"));
	}

	static SZOBValue v(long t, int w) {
		SZOBValue s = new SZOBValue();
		s.time = t;
		s.setValue(w);
		return s;
	}

	// przyrost godzinowy: spadek licznika pominiety, 5 minut tolerancji na odczyt zamykajacy, brak odczytu = brak danych
	@Test
	public void przyrostyOkresow() throws Exception {
		// M is a minute; readings sit at 0, 30, 45, 60, 184, 244, 306 and 360 minutes after T.
		long T = t0, M = 60000;
		SZOBObjRes r = new SZOBObjRes(new ArrayList<>(Arrays.asList(v(T, 100), v(T + 30 * M, 105), v(T + 45 * M, 103), v(T + 60 * M, 110),
				v(T + 184 * M, 150), v(T + 244 * M, 160), v(T + 306 * M, 170), v(T + 360 * M, 180))));
		r.from = T;
		r.to = T + 7 * H;
		Map<Long, Integer> s = RaportDzienny.sumy(r, Calendar.HOUR_OF_DAY, null);
		// Hour 0 is 5 (100 to 105) plus 7 (103 to 110), with the drop from 105 to 103 counting
		// nothing, giving 12.
		assertEquals(Integer.valueOf(12), s.get(T));
		// Hours 1 and 2 get no value because no reading falls between 60 and 184 minutes.
		assertNull(s.get(T + H));
		assertNull(s.get(T + 2 * H));
		// Hour 3 runs from 150 at 184 minutes to 160 at 244, which is within 5 minutes of 240,
		// giving 10.
		assertEquals(Integer.valueOf(10), s.get(T + 3 * H));
		// Hour 4 is empty: its closing reading at 306 minutes is 6 minutes past 300.
		assertNull(s.get(T + 4 * H));
		// Hour 5 runs from 170 at 306 to 180 at 360, giving 10.
		assertEquals(Integer.valueOf(10), s.get(T + 5 * H));
	}
}
