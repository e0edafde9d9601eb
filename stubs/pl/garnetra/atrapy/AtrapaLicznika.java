// Stand-in (atrapa) for the BL03/BL04/BL04p pulse meters, the MGT01 heating controller and plain
// Profibus DP stations, which this machine lacks. It speaks Profibus FDL over TCP as the code in
// pl.garnetra.profibus and profibus.pbs expects: SD1/SD2/SD3/SC frames with FCS, the FCB/FCV rule,
// DP requests (Slave_Diag, Get_Cfg, Set_Prm, Chk_Cfg, Data_Exchange, Global_Control,
// Set_Slave_Add, RD_Inp/RD_Outp and the ':' '>' output write), the meter services (model, serial,
// title, display message, restart, counter clear) and the memory areas: BL04 0xFF EEPROM, 0xFE clock
// and schedules, 0xFD sample memory, 0xEE BME280 registers; MGT01 0xFE clock/alarm/schedules and
// 0xFB thermometer registers; and the BL04 bootloader (Intel HEX firmware pages) after a restart.
// Every answer is computed from the request and the station's state, so writes read back.
// It listens (port=N, for TCPIP links) and/or dials in as a client (serwer=host:port, as a meter
// dials into SerwerLicznikow). Start: java -cp target/szob.jar pl.garnetra.atrapy.AtrapaLicznika
// port=0 stacja=BL04:5:4660 ; from a test: AtrapaLicznika.start("port=0") returns the port.
// Main code never depends on this class.
package pl.garnetra.atrapy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AtrapaLicznika {

	private static final Map<Integer, AtrapaLicznika> URUCHOMIONE = new ConcurrentHashMap<>();

	public final List<Stacja> stacje = new ArrayList<>();
	private ServerSocket ss;
	private volatile boolean koniec;
	private final List<Socket> gniazda = new ArrayList<>();
	public int port = -1;
	private String serwer;
	private int historia = 0;

	/**
	 * Arguments: port=N (listen, 0 = a free port), serwer=host:port (dial in, redialling after a
	 * drop), stacja=TYP:ADRES[:NS] (TYP BL03, BL04, BL04p, MGT01 or DP; repeatable, default
	 * BL04:5:4660), stan=N (counter of the first meter), historia=N (N hourly samples already in
	 * the memory). Returns the listening port, or the local port of the dial-in connection.
	 */
	public static int start(String... args) throws Exception {
		AtrapaLicznika a = new AtrapaLicznika(args);
		return a.port;
	}

	/** The stand-in started on this port (listening or the local port of its dial-in). */
	public static AtrapaLicznika dla(int port) {
		return URUCHOMIONE.get(port);
	}

	public static void main(String[] args) throws Exception {
		int p = start(args);
		System.out.println("AtrapaLicznika: port " + p);
		for (Stacja s : dla(p).stacje) System.out.println("  " + s);
		// stdin lines "zakryj" / "odkryj" cover or uncover the sensor of the first meter
		java.io.BufferedReader we = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		for (String l; (l = we.readLine()) != null;) {
			for (Stacja s : dla(p).stacje) if (s.licznik()) {
				s.zakryj("zakryj".equals(l.trim()));
				System.out.println("  " + l.trim() + " " + s);
				break;
			}
		}
		Thread.currentThread().join();
	}

	public AtrapaLicznika(String... args) throws Exception {
		Integer nasluch = null;
		int stan = 0;
		for (String a : args) {
			String k = a.substring(0, Math.max(0, a.indexOf('='))), v = a.substring(a.indexOf('=') + 1);
			switch (k) {
				case "port": nasluch = Integer.parseInt(v); break;
				case "serwer": serwer = v; break;
				case "stan": stan = Integer.parseInt(v); break;
				case "historia": historia = Integer.parseInt(v); break;
				case "stacja": {
					String[] t = v.split(":");
					stacje.add(new Stacja(t[0], Integer.parseInt(t[1]), t.length > 2 ? Integer.parseInt(t[2]) : 0));
					break;
				}
				default: throw new IllegalArgumentException("Nieznany argument: " + a);
			}
		}
		if (stacje.isEmpty()) stacje.add(new Stacja("BL04", 5, 4660));
		for (Stacja s : stacje) if (s.licznik()) {
			s.stan[0] = stan;
			s.historia(historia);
			break;
		}
		if (nasluch != null) {
			ss = new ServerSocket(nasluch, 10, InetAddress.getByName("127.0.0.1"));
			port = ss.getLocalPort();
			watek("atrapa-nasluch-" + port, () -> {
				while (!koniec) {
					try {
						Socket s = ss.accept();
						watek("atrapa-" + port, () -> obsluz(s));
					} catch (IOException e) {
						if (!koniec) e.printStackTrace();
					}
				}
			});
		}
		if (serwer != null) {
			String[] hp = serwer.split(":");
			Socket s = null;
			for (int r = 0; s == null; r++) { // the server may still be starting: try for 5 s
				try {
					s = new Socket(hp[0], Integer.parseInt(hp[1]));
				} catch (IOException e) {
					if (r >= 50) throw e;
					Thread.sleep(100);
				}
			}
			Socket s0 = s;
			if (port < 0) port = s.getLocalPort();
			watek("atrapa-dzwoni-" + serwer, () -> {
				Socket g = s0;
				while (!koniec) {
					obsluz(g);
					while (!koniec) {
						try {
							Thread.sleep(1000);
							g = new Socket(hp[0], Integer.parseInt(hp[1]));
							break;
						} catch (Exception e) {
						}
					}
				}
			});
		}
		URUCHOMIONE.put(port, this);
	}

	private static void watek(String nazwa, Runnable r) {
		Thread t = new Thread(r, nazwa);
		t.setDaemon(true);
		t.start();
	}

	/** The station with this address (the first meter for 127). */
	public Stacja stacja(int adres) {
		synchronized (stacje) {
			for (Stacja s : stacje) if (s.adres == adres) return s;
			if (adres == 127) for (Stacja s : stacje) if (s.licznik()) return s;
		}
		return null;
	}

	/** Drops every connection, keeping the state; a dial-in stand-in dials again. */
	public void rozlacz() {
		synchronized (gniazda) {
			for (Socket s : gniazda) try { s.close(); } catch (IOException e) { }
		}
	}

	public void zatrzymaj() {
		koniec = true;
		try { if (ss != null) ss.close(); } catch (IOException e) { }
		rozlacz();
		URUCHOMIONE.remove(port);
	}

	// ---------------------------------------------------------------- the wire

	private void obsluz(Socket g) {
		synchronized (gniazda) { gniazda.add(g); }
		Map<Stacja, Integer> fcb = new HashMap<>();
		Map<Stacja, byte[]> ostatnia = new HashMap<>();
		try (Socket s = g; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			s.setTcpNoDelay(true);
			int b;
			while ((b = in.read()) >= 0) {
				Stacja boot = bootujaca();
				if (boot != null && (b == 0xBA || b == 0xA4)) {
					bootloader(boot, b, in, out);
					continue;
				}
				byte[] r;
				switch (b) {
					case 0x10: r = czytaj(b, 5, in); break;
					case 0x68: {
						int le = in.read(), le2 = in.read();
						byte[] reszta = czytaj(in.read(), le + 2, in);
						r = new byte[le + 6];
						r[0] = 0x68; r[1] = (byte) le; r[2] = (byte) le2;
						System.arraycopy(reszta, 0, r, 3, reszta.length);
						break;
					}
					case 0xA2: r = czytaj(b, 13, in); break;
					case 0xDC: czytaj(b, 2, in); continue;
					default: continue; // SC or a stray byte: nothing to answer
				}
				byte[] odp = ramka(r, fcb, ostatnia);
				if (odp != null) {
					out.write(odp);
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			synchronized (gniazda) { gniazda.remove(g); }
		}
	}

	private static byte[] czytaj(int pierwszy, int n, InputStream in) throws IOException {
		byte[] r = new byte[n + 1];
		r[0] = (byte) pierwszy;
		for (int i = 1; i <= n; i++) {
			int b = in.read();
			if (b < 0) throw new IOException("koniec");
			r[i] = (byte) b;
		}
		return r;
	}

	static int suma(byte[] t, int od, int doW) {
		int s = 0;
		for (int i = od; i < doW; i++) s += t[i] & 0xFF;
		return s & 0xFF;
	}

	/** One received frame; returns the answer bytes or null. */
	private byte[] ramka(byte[] r, Map<Stacja, Integer> fcbPam, Map<Stacja, byte[]> ostatnia) {
		int sd = r[0] & 0xFF, koniecDanych, pocz;
		if (sd == 0x10) { pocz = 1; koniecDanych = 4; }
		else if (sd == 0xA2) { pocz = 1; koniecDanych = 12; }
		else {
			if (r[1] != r[2] || r[3] != 0x68 || (r[1] & 0xFF) < 3) return null;
			pocz = 4; koniecDanych = r.length - 2;
		}
		// a wrong FCS or end byte: a real station stays silent
		if ((r[koniecDanych] & 0xFF) != suma(r, pocz, koniecDanych) || r[r.length - 1] != 0x16) return null;
		int da = r[pocz] & 0xFF, sa = r[pocz + 1] & 0xFF, fc = r[pocz + 2] & 0xFF;
		byte[] du = Arrays.copyOfRange(r, pocz + 3, koniecDanych);
		if ((fc & 0x40) == 0) return null; // not a request
		int fn = fc & 0x0F;
		boolean sdn = fn == 4 || fn == 6;
		if ((da & 0x7F) == 127 && sdn) {
			for (Stacja s : stacje) synchronized (s) { s.wykonaj(-1, sa, -1, -1, du, (da & 0x80) != 0, (sa & 0x80) != 0); }
			return null;
		}
		Stacja st = stacja(da & 0x7F);
		if (st == null) return null;
		synchronized (st) {
			if (fn == 9) {
				st.statusy++;
				return sd1(sa & 0x7F, st.adres, st.typFdl());
			}
			if (fn != 3 && fn != 5 && fn != 0x0C && fn != 0x0D && !sdn) return null;
			if (!sdn) {
				// FCB/FCV: with FCV set and the same FCB as last time the request is a repeat, and the
				// last answer is sent again without doing it twice.
				Integer pop = fcbPam.get(st);
				if ((fc & 0x10) != 0 && pop != null && pop == (fc & 0x20) && ostatnia.containsKey(st))
					return ostatnia.get(st);
				fcbPam.put(st, fc & 0x20);
			}
			Odp o = st.wykonaj(fn, sa & 0x7F, -1, -1, du, (da & 0x80) != 0, (sa & 0x80) != 0);
			byte[] odp;
			if (sdn) return null;
			if (fn == 3 || fn == 5) odp = o.kod == 8 ? new byte[] {(byte) 0xE5} : sd1(sa & 0x7F, st.adres, o.kod);
			else odp = odpowiedz(st, sa, da, du, o);
			ostatnia.put(st, odp);
			return odp;
		}
	}

	private static byte[] sd1(int da, int sa, int fc) {
		byte[] t = {0x10, (byte) da, (byte) sa, (byte) fc, 0, 0x16};
		t[4] = (byte) suma(t, 1, 4);
		return t;
	}

	/** SRD answer: the request's SSAP becomes the DSAP and its DSAP the SSAP. */
	private static byte[] odpowiedz(Stacja st, int sa, int da, byte[] du, Odp o) {
		if (o.kod != 8) return sd1(sa & 0x7F, st.adres, o.kod);
		ByteArrayOutputStream jd = new ByteArrayOutputStream();
		int nDa = sa & 0x7F, nSa = st.adres;
		int i = 0;
		int dsap = (da & 0x80) != 0 ? du[i++] & 0xFF : -1;
		int ssap = (sa & 0x80) != 0 ? du[i++] & 0xFF : -1;
		if (ssap >= 0) { nDa |= 0x80; jd.write(ssap); }
		if (dsap >= 0) { nSa |= 0x80; jd.write(dsap); }
		jd.write(o.dane, 0, o.dane.length);
		byte[] d = jd.toByteArray();
		if (d.length == 0) return sd1(nDa, nSa, 8);
		byte[] t;
		if (d.length == 8) { // SD3 carries exactly eight data bytes
			t = new byte[14];
			t[0] = (byte) 0xA2;
			t[1] = (byte) nDa; t[2] = (byte) nSa; t[3] = 8;
			System.arraycopy(d, 0, t, 4, 8);
			t[12] = (byte) suma(t, 1, 12);
			t[13] = 0x16;
			return t;
		}
		int le = d.length + 3;
		t = new byte[le + 6];
		t[0] = 0x68; t[1] = (byte) le; t[2] = (byte) le; t[3] = 0x68;
		t[4] = (byte) nDa; t[5] = (byte) nSa; t[6] = 8;
		System.arraycopy(d, 0, t, 7, d.length);
		t[t.length - 2] = (byte) suma(t, 4, t.length - 2);
		t[t.length - 1] = 0x16;
		return t;
	}

	private Stacja bootujaca() {
		for (Stacja s : stacje) if (s.bootAktywny || s.bootDo > System.currentTimeMillis()) return s;
		return null;
	}

	/** BL04 bootloader: 0xBA is answered 0xE5; 0xA4 + 32-bit address + 128 bytes + sum writes a page. */
	private void bootloader(Stacja s, int b, InputStream in, OutputStream out) throws IOException {
		synchronized (s) {
			if (b == 0xBA) {
				s.bootAktywny = true;
				out.write(0xE5);
			} else {
				byte[] n = czytaj(b, 4, in);
				long adr = ((n[1] & 0xFFL) << 24) | ((n[2] & 0xFF) << 16) | ((n[3] & 0xFF) << 8) | (n[4] & 0xFF);
				if (adr == 0xFFFFFFFFL) {
					s.bootAktywny = false;
					s.bootDo = 0;
					return;
				}
				byte[] strona = czytaj(0, 129, in);
				int sk = 1;
				for (int i = 1; i <= 128; i++) sk += strona[i] & 0xFF;
				if ((sk & 0xFF) == (strona[129] & 0xFF) && adr + 128 <= s.flash.length) {
					System.arraycopy(strona, 1, s.flash, (int) adr, 128);
					s.strony++;
					out.write(0xE5);
				} else out.write(0x15);
			}
			out.flush();
		}
	}

	static final class Odp {
		final int kod;
		final byte[] dane;

		Odp(int kod, byte[] dane) { this.kod = kod; this.dane = dane; }

		static Odp ok(byte[] d) { return new Odp(8, d); }
	}

	static final int UE = 1, RR = 2, RS = 3, NR = 9;

	// ---------------------------------------------------------------- a station

	public static class Stacja {
		public final String typ;
		public int adres;
		public final int[] stan = new int[5];
		public byte[] eeprom = new byte[256];
		public byte[] fe = new byte[256];
		public byte[] fd;
		public byte[] ee = new byte[256];
		public byte[][] fb = {new byte[2], new byte[1], new byte[2], new byte[2]};
		public byte[] we = new byte[8], wy = new byte[8], zamrozone, wyOczekujace;
		public byte[] cfg, prm;
		public int ident;
		public int mistrz = 0xFF;
		public boolean prmFault, cfgFault, prmReq = true, sync;
		public long nns;
		public long przesuniecie; // device clock minus system clock [ms]
		public String komunikat = "";
		public int komunikatCzas;
		public boolean baner, zakryty, bylZakryty, odslonieto, odlaczony, reczneKas;
		public int restarty, strony, statusy;
		public float temperatura = 21.5f, wilgotnosc = 45f, cisnienie = 1013.25f;
		public final byte[] flash = new byte[16384];
		volatile boolean bootAktywny;
		volatile long bootDo;
		private int sekwencja = -1, wskaznik;

		public Stacja(String typ, int adres, int ns) {
			this.typ = typ;
			this.adres = adres;
			Arrays.fill(eeprom, (byte) 0xFF);
			Arrays.fill(flash, (byte) 0xFF);
			if (licznik()) {
				ident = 0x0B04;
				cfg = new byte[] {0x16, 0x23};
				eeprom[0x06] = 0x01;
				zapisz(eeprom, 0x0A, String.format("%-16s", typ).getBytes(StandardCharsets.UTF_8));
				eeprom[0x1D] = (byte) (ns >> 8); eeprom[0x1E] = (byte) ns;
				eeprom[0x1F] = 0x00; eeprom[0x20] = 0x08; // 2048 bytes of sample memory, LE
				eeprom[0x25] = 0x00;
				fd = new byte[2048];
				Arrays.fill(fd, (byte) 0xFF);
				bme280Kalibracja();
			} else if ("MGT01".equals(typ)) {
				ident = 0x0601;
				cfg = new byte[] {0x11};
				fb[1][0] = 0;
			} else {
				ident = 0x1234;
				cfg = new byte[] {(byte) 0x97, (byte) 0xA7};
				for (int i = 0; i < 8; i++) we[i] = (byte) (0x10 * i + i);
			}
		}

		public boolean licznik() {
			return typ.startsWith("BL");
		}

		int kodModelu() {
			return "BL03".equals(typ) ? 0x11 : "BL04".equals(typ) ? 0x12 : 0x13;
		}

		int typFdl() {
			return "MGT01".equals(typ) ? 0x10 : 0x00; // MGT01 reports itself a master not ready
		}

		public String model() {
			return licznik() ? typ : "MGT01".equals(typ) ? "MGT01" : "DP-IO";
		}

		public String wersja() {
			return "2.1";
		}

		public int nrS() {
			return (eeprom[0x1D] & 0xFF) << 8 | (eeprom[0x1E] & 0xFF);
		}

		public String tytul() {
			return new String(eeprom, 0x0A, 16, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return typ + " PB:" + adres + (licznik() ? " NS:" + nrS() + " stan:" + stan[0] : "");
		}

		/** Pulses on input lx (0 = main counter); the counter rolls over at 100 000 000. */
		public synchronized void impuls(int lx, int n) {
			stan[lx] = (stan[lx] + n) % 100000000;
		}

		/** Covers (true) or uncovers the sensor; a change also writes event 3 (cover) or 4 (uncover) to 0xFD. */
		public synchronized void zakryj(boolean z) {
			if (z && !zakryty) { bylZakryty = true; zdarzenie(3); }
			if (!z && zakryty) { odslonieto = true; zdarzenie(4); }
			zakryty = z;
		}

		// ---- requests

		Odp wykonaj(int fn, int sa, int x, int y, byte[] du, boolean maDsap, boolean maSsap) {
			int i = 0;
			int dsap = maDsap ? du[i++] & 0xFF : -1;
			int ssap = maSsap ? du[i++] & 0xFF : -1;
			byte[] u = Arrays.copyOfRange(du, i, du.length);
			if (fn == -1) { // broadcast SDN
				if (dsap == 0x3E && ssap == 0x3A) globalControl(u);
				return null;
			}
			switch (dsap) {
				case -1: return wymiana(u);
				case 0x38: return licznik() ? Odp.ok(wejsciaLicznika(u.length > 0 ? u[0] & 0xFF : 0)) : Odp.ok(wejscia());
				case 0x39: return Odp.ok(wy.clone());
				case 0x3A: return zapiszWyjscie(u);
				case 0x3C: return Odp.ok(diag());
				case 0x3B: return Odp.ok(cfg.clone());
				case 0x3D: return setPrm(sa, u);
				case 0x3E:
					if (ssap == 0x3A) { globalControl(u); return Odp.ok(diag()); }
					cfgFault = !Arrays.equals(bezZer(u), cfg);
					return Odp.ok(diag());
				case 0x37: return ustawAdres(u);
				case 0x31: {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.writeBytes(model().getBytes(StandardCharsets.US_ASCII)); b.write(0);
					b.writeBytes(wersja().getBytes(StandardCharsets.US_ASCII)); b.write(0);
					return Odp.ok(b.toByteArray());
				}
				case 0x33:
					if (ssap == 0x33 && licznik()) { // clear counter lx
						int lx = u[0] & 0xFF;
						if (lx == 8) { // the sample memory was overwritten: start writing from its beginning
							wskaznik = 0;
							return Odp.ok(new byte[] {8, 0});
						}
						if (lx > 4) return new Odp(UE, null);
						stan[lx] = 0;
						reczneKas = true;
						zdarzenie(1);
						return Odp.ok(new byte[] {(byte) lx, 0});
					}
					long n = 0;
					for (int k = 0; k < 6; k++) n = n << 8 | (u[k] & 0xFF);
					if (n != 0) nns = n;
					byte[] t = new byte[6];
					for (int k = 0; k < 6; k++) t[k] = (byte) (nns >> (40 - 8 * k));
					return Odp.ok(t);
				case 0x32: restart(); return Odp.ok(new byte[0]);
				case 0x34: {
					if (!licznik()) return new Odp(RS, null);
					komunikatCzas = (u[0] & 0xFF) << 8 | (u[1] & 0xFF);
					int l = Math.min(u[4] & 0xFF, 16);
					komunikat = new String(u, 5, 16, StandardCharsets.UTF_8);
					komunikat = komunikat.substring(0, Math.min(l, komunikat.length()));
					if (komunikat.startsWith("@")) baner = true;
					System.out.println("AtrapaLicznika: PB:" + adres + " wyswietla '" + komunikat + "'");
					return Odp.ok(new byte[0]);
				}
				case 0x35:
					if (!licznik()) return new Odp(RS, null);
					zapisz(eeprom, 0x0A, Arrays.copyOf(u, 16));
					return Odp.ok(new byte[0]);
				case 0x36: return pamiec(u);
				default: return new Odp(RS, null);
			}
		}

		private static byte[] bezZer(byte[] u) {
			int n = u.length;
			while (n > 0 && u[n - 1] == 0) n--;
			return Arrays.copyOf(u, n);
		}

		private byte[] wejscia() {
			return (zamrozone != null ? zamrozone : we).clone();
		}

		/** code, counter LE, state flags, event flags (latched until read). */
		private byte[] wejsciaLicznika(int lx) {
			if (lx > 4) lx = 0;
			int c = stan[lx];
			int f = (zakryty ? 1 : 0) | (baner ? 0 : 2) | (odlaczony ? 64 : 0);
			int z = (reczneKas ? 1 : 0) | (bylZakryty ? 2 : 0) | (odslonieto ? 4 : 0) | (baner ? 0x80 : 0);
			reczneKas = bylZakryty = odslonieto = false;
			return new byte[] {(byte) kodModelu(), (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24), (byte) f, (byte) z};
		}

		/** Data_Exchange: a meter takes the first four bytes as its new counter (LE). */
		private Odp wymiana(byte[] u) {
			if (licznik()) {
				int c = (u[0] & 0xFF) | (u[1] & 0xFF) << 8 | (u[2] & 0xFF) << 16 | (u[3] & 0xFF) << 24;
				stan[0] = c;
				if (c == 0) { reczneKas = true; zdarzenie(1); }
				else probkaLicznika(0);
				return Odp.ok(wejsciaLicznika(0));
			}
			byte[] nowe = Arrays.copyOf(u, wy.length);
			if (sync) wyOczekujace = nowe;
			else wy = nowe;
			return Odp.ok(wejscia());
		}

		/** ':' '>' idx val mask; idx bit 0x40: a 16-bit value, bits 0xC0: a 32-bit value (BE). */
		private Odp zapiszWyjscie(byte[] u) {
			int idx = u[0] & 0x3F, rodz = (u[0] & 0xFF) >> 6;
			int n = rodz == 1 ? 2 : rodz == 3 ? 4 : 1;
			if (idx + n > wy.length || rodz == 2) return new Odp(UE, null);
			if (n == 1) wy[idx] = (byte) ((wy[idx] & ~u[2]) | (u[1] & u[2]));
			else System.arraycopy(u, 1, wy, idx, n);
			return Odp.ok(wy.clone());
		}

		byte[] diag() {
			int s1 = (cfgFault ? 0x04 : 0) | (prmFault ? 0x40 : 0);
			int s2 = 0x04 | (prmReq ? 0x01 : 0) | (zamrozone != null ? 0x10 : 0) | (sync ? 0x20 : 0);
			return new byte[] {(byte) s1, (byte) s2, 0, (byte) mistrz, (byte) (ident >> 8), (byte) ident};
		}

		private Odp setPrm(int sa, byte[] u) {
			int id = (u[4] & 0xFF) << 8 | (u[5] & 0xFF);
			prmFault = id != ident;
			if (!prmFault) {
				prm = bezZer(u);
				prmReq = false;
				mistrz = sa;
			}
			return Odp.ok(diag());
		}

		private void globalControl(byte[] u) {
			int k = u[0] & 0xFF;
			if ((k & 0x08) != 0) zamrozone = we.clone();
			else if ((k & 0x04) != 0) zamrozone = null;
			if ((k & 0x20) != 0) {
				if (wyOczekujace != null) wy = wyOczekujace;
				wyOczekujace = null;
				sync = true;
			} else if ((k & 0x10) != 0) {
				if (wyOczekujace != null) wy = wyOczekujace;
				wyOczekujace = null;
				sync = false;
			}
		}

		private Odp ustawAdres(byte[] u) {
			int id = (u[1] & 0xFF) << 8 | (u[2] & 0xFF);
			if (id != ident || (u[0] & 0xFF) > 126) return new Odp(UE, null);
			adres = u[0] & 0xFF;
			return Odp.ok(new byte[0]);
		}

		void restart() {
			restarty++;
			komunikat = "";
			baner = false;
			sekwencja = -1;
			if (licznik()) {
				zdarzenie(9);
				bootDo = System.currentTimeMillis() + 3000;
			}
		}

		// ---- memory areas: 0x36 0x36 then 0x42 Start_Seq, 0x43 Download, 0x44 Upload, 0x45 End_Seq

		private Odp pamiec(byte[] u) {
			int f = u[0] & 0xFF, obszar = u[1] & 0xFF;
			switch (f) {
				case 0x42:
					if (obraz(obszar) == null) return new Odp(UE, null);
					sekwencja = obszar;
					return Odp.ok(new byte[] {0x42, (byte) obszar, u[2], u[3], 64});
				case 0x45:
					sekwencja = -1;
					return Odp.ok(new byte[] {0x45});
				case 0x44: {
					int off = (u[2] & 0xFF) << 8 | (u[3] & 0xFF), dl = u[4] & 0xFF;
					if (obszar == 0xFD && sekwencja != 0xFD) return new Odp(NR, null);
					if (dl > 240) return new Odp(RR, null);
					byte[] o = obraz(obszar);
					if ("MGT01".equals(typ) && obszar == 0xFB) { // offset = register number
						if (off > 3) return new Odp(UE, null);
						int a = 0;
						for (int k = 0; k < off; k++) a += fb[k].length;
						off = a;
					}
					if (o == null || off + dl > o.length) return new Odp(UE, null);
					byte[] t = new byte[4 + dl];
					System.arraycopy(u, 0, t, 0, 4);
					System.arraycopy(o, off, t, 4, dl);
					return Odp.ok(t);
				}
				case 0x43: {
					int off = (u[2] & 0xFF) << 8 | (u[3] & 0xFF);
					byte[] d = Arrays.copyOfRange(u, 4, u.length);
					if (obszar == 0xFD && sekwencja != 0xFD) return new Odp(NR, null);
					if (!zapiszObszar(obszar, off, d)) return new Odp(UE, null);
					return Odp.ok(Arrays.copyOf(u, 4));
				}
				default: return new Odp(RS, null);
			}
		}

		/** The current content of an area, the clock and sensor values computed now. */
		private byte[] obraz(int obszar) {
			if (obszar == 0xFE) {
				byte[] o = fe.clone();
				System.arraycopy(zegar(), 0, o, 1, 6);
				return o;
			}
			if (licznik()) {
				if (obszar == 0xFF) return eeprom;
				if (obszar == 0xFD) return fd;
				if (obszar == 0xEE) { bme280Pomiar(); return ee; }
			} else if ("MGT01".equals(typ) && obszar == 0xFB) {
				int t = Math.round(temperatura * 4) << 6;
				fb[0] = new byte[] {(byte) (t >> 8), (byte) t};
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (byte[] r : fb) b.writeBytes(r);
				return b.toByteArray();
			}
			return null;
		}

		private boolean zapiszObszar(int obszar, int off, byte[] d) {
			if ("MGT01".equals(typ) && obszar == 0xFB) { // thermometer registers: offset = register
				if (off < 1 || off > 3) return false;
				fb[off] = Arrays.copyOf(d, fb[off].length);
				return true;
			}
			byte[] o = obraz(obszar);
			if (o == null || off + d.length > o.length) return false;
			if (obszar == 0xFF && off == 0x30 && d.length == 39) {
				// input block: its last byte is 186 + the serial's low byte + the 38 bytes before it
				if (((186 + (nrS() & 0xFF) + suma(d, 0, 38)) & 0xFF) != (d[38] & 0xFF)) return false;
			}
			if (obszar == 0xFE) {
				byte[] z = zegar();
				for (int i = 0; i < d.length; i++) {
					int a = off + i;
					if (a >= 1 && a <= 6) z[a - 1] = d[i];
					else fe[a] = d[i];
				}
				if (off <= 6 && off + d.length > 1) ustawZegar(z);
				return true;
			}
			System.arraycopy(d, 0, o, off, d.length);
			return true;
		}

		// ---- clock: hundredths, s, min, h, day | year%4 << 6, month | weekday << 5 (BCD)

		private static int bcd(int v) { return (v / 10) << 4 | (v % 10); }

		private static int zBcd(int b) { return (b >> 4) * 10 + (b & 0xF); }

		public Calendar czas() {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis() + przesuniecie);
			return c;
		}

		byte[] zegar() {
			return zegar(czas());
		}

		static byte[] zegar(Calendar c) {
			int dt = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6
			return new byte[] {(byte) bcd(c.get(Calendar.MILLISECOND) / 10), (byte) bcd(c.get(Calendar.SECOND)),
				(byte) bcd(c.get(Calendar.MINUTE)), (byte) bcd(c.get(Calendar.HOUR_OF_DAY)),
				(byte) (bcd(c.get(Calendar.DAY_OF_MONTH)) | (c.get(Calendar.YEAR) % 4) << 6),
				(byte) (bcd(c.get(Calendar.MONTH) + 1) | dt << 5)};
		}

		private void ustawZegar(byte[] z) {
			Calendar c = Calendar.getInstance();
			int rok = c.get(Calendar.YEAR);
			while (rok % 4 != ((z[4] & 0xFF) >> 6)) rok--;
			c.clear();
			c.set(rok, zBcd(z[5] & 0x1F) - 1, zBcd(z[4] & 0x3F), zBcd(z[3] & 0xFF), zBcd(z[2] & 0xFF), zBcd(z[1] & 0xFF));
			c.set(Calendar.MILLISECOND, zBcd(z[0] & 0xFF) * 10);
			przesuniecie = c.getTimeInMillis() - System.currentTimeMillis();
		}

		// ---- sample memory: A2, len << 4 | type, data, sum of bytes 1..len+1, 16

		void probkaLicznika(int lx) {
			zapiszProbke(lx, stan[lx], czas());
		}

		void zdarzenie(int kod) {
			if (fd == null) return;
			byte[] z = zegar(czas());
			zapiszRekord(8, new byte[] {z[1], z[2], z[3], z[4], z[5], (byte) kod});
		}

		private void zapiszProbke(int lx, int c, Calendar kiedy) {
			if (fd == null) return;
			byte[] z = zegar(kiedy);
			zapiszRekord(lx, new byte[] {z[1], z[2], z[3], z[4], z[5], (byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)});
		}

		private void zapiszRekord(int typ, byte[] d) {
			byte[] r = new byte[d.length + 4];
			r[0] = (byte) 0xA2;
			r[1] = (byte) (d.length << 4 | typ);
			System.arraycopy(d, 0, r, 2, d.length);
			r[d.length + 2] = (byte) suma(r, 1, d.length + 2);
			r[d.length + 3] = 0x16;
			int rozmiar = Math.min(fd.length, (eeprom[0x1F] & 0xFF) | (eeprom[0x20] & 0xFF) << 8);
			if (wskaznik + r.length > rozmiar) wskaznik = 0;
			System.arraycopy(r, 0, fd, wskaznik, r.length);
			wskaznik += r.length;
		}

		/** n hourly samples before now, the counter growing by 10 each hour up to its present value. */
		void historia(int n) {
			Calendar c = czas();
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.HOUR_OF_DAY, -n);
			for (int i = n; i > 0; i--) {
				zapiszProbke(0, Math.max(0, stan[0] - 10 * i), c);
				c.add(Calendar.HOUR_OF_DAY, 1);
			}
		}

		// ---- BME280 (datasheet floating-point compensation, inverted by bisection)

		private static final int[] KAL_T = {27504, 26435, -1000};
		private static final int[] KAL_P = {36477, -10685, 3024, 2855, 140, -7, 15500, -14600, 6000};
		private static final int H1 = 75, H2 = 362, H3 = 0, H4 = 313, H5 = 50, H6 = 30;

		private void bme280Kalibracja() {
			int a = 0x88;
			for (int v : KAL_T) { ee[a++] = (byte) v; ee[a++] = (byte) (v >> 8); }
			for (int v : KAL_P) { ee[a++] = (byte) v; ee[a++] = (byte) (v >> 8); }
			ee[0xA1] = (byte) H1;
			ee[0xE1] = (byte) H2; ee[0xE2] = (byte) (H2 >> 8); ee[0xE3] = (byte) H3;
			ee[0xE4] = (byte) (H4 >> 4); ee[0xE5] = (byte) ((H4 & 0xF) | (H5 & 0xF) << 4);
			ee[0xE6] = (byte) (H5 >> 4); ee[0xE7] = (byte) H6;
		}

		private static double tFine(int adcT) {
			double v1 = (adcT / 16384.0 - KAL_T[0] / 1024.0) * KAL_T[1];
			double v2 = Math.pow(adcT / 131072.0 - KAL_T[0] / 8192.0, 2) * KAL_T[2];
			return v1 + v2;
		}

		private static double cisn(int adcP, double tf) {
			int[] k = KAL_P;
			double v1 = tf / 2.0 - 64000.0;
			double v2 = v1 * v1 * k[5] / 32768.0;
			v2 = v2 + v1 * k[4] * 2.0;
			v2 = v2 / 4.0 + k[3] * 65536.0;
			v1 = (k[2] * v1 * v1 / 524288.0 + k[1] * v1) / 524288.0;
			v1 = (1.0 + v1 / 32768.0) * k[0];
			double p = 1048576.0 - adcP;
			p = (p - v2 / 4096.0) * 6250.0 / v1;
			v1 = k[8] * p * p / 2147483648.0;
			v2 = p * k[7] / 32768.0;
			return (p + (v1 + v2 + k[6]) / 16.0) / 100.0; // hPa
		}

		private static double wilg(int adcH, double tf) {
			double h = tf - 76800.0;
			h = (adcH - (H4 * 64.0 + H5 / 16384.0 * h)) * (H2 / 65536.0 * (1.0 + H6 / 67108864.0 * h * (1.0 + H3 / 67108864.0 * h)));
			return h * (1.0 - H1 * h / 524288.0);
		}

		private interface Funkcja { double f(int x); }

		/** The raw value whose compensated value comes nearest the target (f monotonic). */
		private static int odwroc(Funkcja f, double cel, int max) {
			int lo = 0, hi = max;
			boolean rosnie = f.f(max) > f.f(0);
			while (hi - lo > 1) {
				int m = (lo + hi) >>> 1;
				if ((f.f(m) < cel) == rosnie) lo = m; else hi = m;
			}
			return Math.abs(f.f(lo) - cel) < Math.abs(f.f(hi) - cel) ? lo : hi;
		}

		private void bme280Pomiar() {
			int adcT = odwroc(x -> tFine(x) / 5120.0, temperatura, (1 << 20) - 1);
			double tf = tFine(adcT);
			int adcP = odwroc(x -> cisn(x, tf), cisnienie, (1 << 20) - 1);
			int adcH = odwroc(x -> wilg(x, tf), wilgotnosc, 0xFFFF);
			ee[0xF7] = (byte) (adcP >> 12); ee[0xF8] = (byte) (adcP >> 4); ee[0xF9] = (byte) (adcP << 4);
			ee[0xFA] = (byte) (adcT >> 12); ee[0xFB] = (byte) (adcT >> 4); ee[0xFC] = (byte) (adcT << 4);
			ee[0xFD] = (byte) (adcH >> 8); ee[0xFE] = (byte) adcH;
		}

		private static void zapisz(byte[] cel, int off, byte[] d) {
			System.arraycopy(d, 0, cel, off, d.length);
		}
	}
}
