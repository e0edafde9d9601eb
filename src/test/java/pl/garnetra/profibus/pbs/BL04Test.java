/*
 * Exercises the BL04 and MGT01 meter drivers over a TCP link to an in-process meter simulator that
 * holds station 5 (BL04) and station 3 (MGT01). Each test gets a fresh simulator and link from
 * start, and stop closes them afterwards. Tests call the driver and then check either the decoded
 * results or the simulator's recorded state: message, restart count, written flash pages and
 * function blocks. The helpers data, hex and suma build exact local dates, Intel HEX data records
 * and byte sums for the firmware and record tests.
 */
package pl.garnetra.profibus.pbs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.garnetra.Magistrala;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.lacze.TCPIP;

public class BL04Test {

	private AtrapaLicznika a;
	private TCPIP l;

	@Before
	public void start() throws Exception {
		// The station strings and options set what the assertions below expect: serial 4660 for
		// station 5, and five history samples with counters 450 to 490.
		a = Magistrala.atrapa("stacja=BL04:5:4660", "stacja=MGT01:3", "stan=500", "historia=5");
		l = Magistrala.tcpip(a.port);
	}

	@After
	public void stop() {
		// The link is closed before the simulator is stopped.
		l.close();
		a.zatrzymaj();
	}

	/**
	 * clear zeroes milliseconds and all other fields, so dates compare exactly with decoded record
	 * times. The month is 1-based here and shifted to Calendar's 0-based month, e.g. data(2025, 6,
	 * 4, ...) is 4 June 2025.
	 */
	private static Date data(int r, int m, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(r, m - 1, d, h, min, s);
		return c.getTime();
	}

	// clock, title, message, serial, configuration, schedules, samples, memory erase, restart
	@Test
	public void serwisBL04() throws Exception {
		BL04 bl = new BL04((byte) 0, (byte) 5);
		bl.setLacze(l);
		bl.Todp = 1000;
		AtrapaLicznika.Stacja st = a.stacja(5);

		Date d = data(Calendar.getInstance().get(Calendar.YEAR) - 1, 3, 14, 12, 34, 56);
		bl.czas(d);
		// The 2000 ms delta allows for the clock running between writing and reading it back.
		assertEquals(d.getTime(), bl.czas().getTime(), 2000);

		bl.ustawTytul(1000, "Hala A");
		// trim drops any padding the title carries when read back.
		assertEquals("Hala A", bl.tytul(1000).trim());
		bl.ustawKomunikat(1000, "Witaj", 30, (byte) 1, (byte) 1);
		assertEquals("Witaj", st.komunikat);

		assertEquals(4660, bl.pobNrS());
		bl.ustNrS(4661); // from 2.0 the input block is written again with a checksum of the new serial
		assertEquals(4661, bl.pobNrS());
		BL04Konfiguracja k = bl.pobKonfiguracja();
		assertEquals("2.1", k.ver);
		k.timer = 7;
		k.input1_name = "WEJ";
		bl.ustKonfiguracja(k);
		BL04Konfiguracja k2 = bl.pobKonfiguracja();
		assertEquals(7, k2.timer);
		assertEquals("WEJ", k2.input1_name);
		// The serial written by ustNrS survives the configuration write.
		assertEquals(4661, k2.sn);

		Harmonogram z = new Harmonogram();
		z.ustawZapis(0, 4, 6, 18, 15);
		Harmonogram kas = new Harmonogram();
		kas.ustawKasowanie(0, 6, 23, 59);
		List<Harmonogram> hs = new java.util.ArrayList<>(Arrays.asList(z, kas));
		for (int g = 7; g < 14; g++) { // 9 harmonogramow: 8. i 9. w drugim bloku odczytu
			Harmonogram e = new Harmonogram();
			e.ustawZapis(0, 4, g, 18, 15);
			hs.add(e);
		}
		bl.ustHarmonogram(hs);
		List<Harmonogram> h = bl.dajHarmonogram();
		// The list equality checks every entry and its order, including the two entries read from
		// the second block.
		assertEquals(hs, h);

		List<BL04Probka> p = bl.probki();
		assertEquals(5, p.size());
		assertEquals(450, p.get(0).stanLicznika());
		assertEquals(490, p.get(4).stanLicznika());
		assertTrue(p.get(0).czas().before(p.get(4).czas()));
		assertTrue(BL04Probka.sortuj(bl.pamiec(), 1000, 2000).isEmpty()); // okno przed wszystkimi probkami

		bl.czyscPamiec();
		assertTrue(bl.probki().isEmpty());
		bl.restart(1000);
		assertEquals(1, st.restarty);
		BL04 nowy = new BL04((byte) 0, (byte) 5); // restart jako pierwsza usluga nowego obiektu (ObjectManager)
		nowy.setLacze(l);
		nowy.restart(1000);
		assertEquals(2, st.restarty);
	}

	// firmware from Intel HEX through the bootloader after a restart
	@Test
	public void wsad() throws Exception {
		BL04 bl = new BL04((byte) 0, (byte) 5);
		bl.setLacze(l);
		bl.Todp = 1000;
		byte[] s1 = new byte[16], s2 = {1, 2, 3, 4};
		for (int i = 0; i < 16; i++) s1[i] = (byte) (i * 7);
		// Three data records (16 bytes at 0, 4 bytes at 0x100, 4 bytes at 15360), then the
		// end-of-file record.
		bl.wsad(new StringReader(hex(0, s1) + hex(0x100, s2) + hex(15360, s2) + ":00000001FF\n"));
		AtrapaLicznika.Stacja st = a.stacja(5);
		assertEquals(3, st.strony); // 0x104 bytes padded to three 128-byte pages
		assertArrayEquals(s1, Arrays.copyOf(st.flash, 16));
		// Flash byte 16 is covered by no record, so it keeps 0xFF.
		assertEquals((byte) 0xFF, st.flash[16]);
		assertArrayEquals(s2, Arrays.copyOfRange(st.flash, 0x100, 0x104));
		assertEquals((byte) 0xFF, st.flash[15360]); // bootloader area is not sent
		// Loading the firmware ends with exactly one restart of the station.
		assertEquals(1, st.restarty);
	}

	/**
	 * Builds one Intel HEX data record: length, 4-digit address, type 00, data, then the two's
	 * complement of the low byte of the sum of the length, both address bytes and the data.
	 * Example: hex(0x10, {5, 6}) sums 2+0+0x10+5+6 = 29, and -29 & 0xFF = 0xE3, giving
	 * ":020010000506E3".
	 */
	static String hex(int adr, byte[] d) {
		StringBuilder sb = new StringBuilder(String.format(":%02X%04X00", d.length, adr));
		int s = d.length + (adr >> 8) + (adr & 0xFF);
		for (byte b : d) {
			sb.append(String.format("%02X", b & 0xFF));
			s += b & 0xFF;
		}
		return sb.append(String.format("%02X\r\n", -s & 0xFF)).toString();
	}

	/**
	 * Sum of bytes from od inclusive to doW exclusive, taken as unsigned values, keeping only the
	 * low 8 bits.
	 */
	static int suma(byte[] t, int od, int doW) {
		int s = 0;
		for (int i = od; i < doW; i++) s += t[i] & 0xFF;
		return s & 0xFF;
	}

	// Intel HEX parsing: wrong checksum and an address going back are refused before the meter is touched
	@Test
	public void intelHexBledy() throws Exception {
		BL04 bl = new BL04((byte) 0, (byte) 5);
		bl.setLacze(l);
		String dobry = hex(0x10, new byte[] {5, 6});
		// The first bad input swaps the checksum E3 of dobry for 00. The second follows the record
		// at 0x10 with one at address 0.
		String[] zle = {dobry.substring(0, dobry.length() - 4) + "00\r\n", dobry + hex(0, new byte[] {1})};
		String[] bledy = {"suma kontrolna", "adres"};
		for (int i = 0; i < zle.length; i++) {
			try {
				bl.wsad(new StringReader(zle[i] + ":00000001FF\n"));
				fail(bledy[i]);
			} catch (java.text.ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(bledy[i]));
			}
		}
		// A rejected file must not lead to any restart.
		assertEquals(0, a.stacja(5).restarty);
	}

	// BL04 record decoding: BCD time with the year in the day byte, counter LE, checksum, event code
	@Test
	public void rekordyProbek() throws Exception {
		int rok = Calendar.getInstance().get(Calendar.YEAR);
		// As the assertions show: bytes 2 to 4 are BCD seconds, minutes and hour (12:34:56); byte
		// 5 holds day 14 with year mod 4 in its top two bits; byte 6 is month 3. Bytes 7 to 9 are
		// the little-endian counter 0x12D687 = 1234567.
		byte[] r = {(byte) 0xA2, (byte) 0x90, 0x56, 0x34, 0x12, (byte) (0x14 | ((rok - 1) % 4) << 6), 0x03,
			(byte) 0x87, (byte) 0xD6, 0x12, 0, 0, 0x16};
		// The checksum at index 11 is the low byte of the sum of bytes 1 to 10.
		r[11] = (byte) suma(r, 1, 11);
		BL04Probka p = BL04Probka.nast(new ByteArrayInputStream(r));
		assertTrue(p.prawidlowa());
		assertEquals(1234567, p.stanLicznika());
		assertEquals(data(rok - 1, 3, 14, 12, 34, 56), p.czas());
		assertEquals(BL04Probka.NIE_ZDA, p.typZdazenia());
		// Changing the checksum by one makes the record invalid.
		r[11]++;
		assertFalse(new BL04Probka(r).prawidlowa());
		r[2] = 0x5A; // not BCD
		// The nibble A is not a decimal digit, so no time is decoded.
		assertNull(new BL04Probka(r).czas());
		// A shorter 10-byte event record whose checksum at index 8 covers bytes 1 to 7.
		byte[] z = {(byte) 0xA2, 0x68, 0, 0, 0, 0x01, 0x01, 9, 0, 0x16};
		z[8] = (byte) suma(z, 1, 8);
		BL04Probka pz = new BL04Probka(z);
		assertTrue(pz.prawidlowa());
		assertEquals(BL04Probka.ZDARZENIE_TYP, pz.typ());
		assertEquals(BL04Probka.RESTART_ZDA, pz.typZdazenia());
		// An event record has no counter, so stanLicznika throws NumberFormatException.
		try {
			pz.stanLicznika();
			fail();
		} catch (NumberFormatException e) {
		}
	}

	// MGT01 clock, alarm, temperature, thermostat, schedules
	@Test
	public void mgt01() throws Exception {
		MGT01 m = new MGT01();
		m.address = 3;
		m.setLacze(l);
		AtrapaLicznika.Stacja st = a.stacja(3);
		Date d = data(2025, 6, 4, 7, 8, 9);
		m.czas(d);
		Calendar c = Calendar.getInstance();
		c.setTime(m.czas());
		assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(8, c.get(Calendar.MINUTE));
		// A one-second delta allows for the clock ticking between set and read.
		assertEquals(9, c.get(Calendar.SECOND), 1);

		// As the assertions read back, the bytes are BCD second 30, minute 15, hour 6 and day
		// value 4, which is Calendar.WEDNESDAY.
		m.Download((byte) 0xFE, (char) 0x0A, new byte[] {0x30, 0x15, 0x06, 0, 0x04}, 1000);
		c.setTime(m.alarm());
		assertEquals(Calendar.WEDNESDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, c.get(Calendar.MINUTE));
		assertEquals(30, c.get(Calendar.SECOND));

		st.temperatura = -1.25f;
		assertEquals(-1.25f, m.temp(), 0);
		m.termostat(21f, 0.5f);
		// Setpoint 21 with 0.5 gives bounds 20.5 and 21.5, stored in half-degree units: 0x29 = 41
		// is 20.5 and 0x2B = 43 is 21.5.
		assertEquals(4, st.fb[1][0]);
		assertArrayEquals(new byte[] {0x29, 0}, st.fb[2]); // 20.5 C
		assertArrayEquals(new byte[] {0x2B, 0}, st.fb[3]); // 21.5 C

		Harmonogram2 h = new Harmonogram2();
		h.ustaw(2, 0, 4, 6, 22, 30);
		m.ustHarmonogram(Arrays.asList(h));
		// The uploaded bytes are parsed from offset 4 over 16 bytes as a single schedule entry.
		Harmonogram2 h2 = Harmonogram2.pobierz(new ByteArrayInputStream(m.Upload((byte) 0xFE, (char) 0x10, (byte) 16, 1000), 4, 16));
		assertEquals(30, h2.getMin());
		assertEquals(22, h2.getG1());
		assertEquals(4, h2.getDt1());
		assertEquals(1, m.harm.size());
	}
}
