// Stand-in for a GSM modem (AT command set, text mode, as modemgsm/ModemGSM and SMSAlarm speak it) on a TCP port.
// Start: java -cp target/szob.jar pl.garnetra.atrapy.ModemAT PORT ; then on stdin: "sms NUMBER TEXT" (incoming SMS),
// "raport MR" (status report of a sent SMS), "siec 0|1" (network registration), "zasieg N", "saldo ZL".
// For a serial line: socat pty,link=/tmp/modem,raw,echo=0 tcp:127.0.0.1:PORT
package pl.garnetra.atrapy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a subset of the text-mode SMS, network and USSD AT commands over loopback TCP, with one
 * thread per connection. Messages, registration, signal and balance are fields that tests or the
 * stdin commands in main set. Incoming SMS and delivery reports happen only when odbierz or raport
 * is called.
 */
public class ModemAT implements AutoCloseable {

	/** A message held by the modem: received (stored) or sent. */
	public static class Wiad {
		public int idx, mr;
		public String stat, nr, czas, tekst;

		public String toString() {
			return nr + ": " + tekst;
		}
	}

	public final List<Wiad> wyslane = new CopyOnWriteArrayList<>();
	public final List<Wiad> pamiec = new CopyOnWriteArrayList<>();
	public final List<String> ussd = new CopyOnWriteArrayList<>();
	public volatile int siec = 1, zasieg = 17;
	public volatile double saldo = 10.0;
	private int mr = 0, idx = 0;
	private final ServerSocket ss;
	private final List<Sesja> sesje = new CopyOnWriteArrayList<>();

	public ModemAT(int port) throws Exception {
		ss = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) new Sesja(ss.accept());
			} catch (Exception e) {
			}
		}, "ModemAT");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return ss.getLocalPort();
	}

	/** True when a client has set up delivery of new messages (AT+CNMI with mt=2). */
	public boolean gotowy() {
		for (Sesja s : sesje) if (s.mt == 2) return true;
		return false;
	}

	/** Serial line to this modem: socat makes a pseudo-terminal at link joined to the TCP port; waits for it. */
	public Process szeregowy(String link) throws Exception {
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + port()).redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !new java.io.File(link).exists(); i++) Thread.sleep(50);
		return p;
	}

	private static String czas() {
		// Timestamps always carry a fixed +04 zone (quarter hours), not the network's time zone.
		return new SimpleDateFormat("yy/MM/dd,HH:mm:ss", Locale.ROOT).format(new Date()) + "+04";
	}

	/** An SMS arrives from the network: +CMT to sessions with CNMI mt=2, otherwise stored with +CMTI. */
	public synchronized void odbierz(String nr, String tekst) {
		Wiad w = new Wiad();
		w.nr = nr;
		w.tekst = tekst;
		w.czas = czas();
		for (Sesja s : sesje)
			if (s.mt == 2) {
				// Only the first session with mt=2 gets the +CMT, and nothing is stored. AT+CNMA
				// just answers OK, and nothing waits for an acknowledgement even after AT+CSMS=1.
				s.pisz("\r\n+CMT: \"" + nr + "\",,\"" + w.czas + "\"\r\n" + tekst + "\r\n");
				return;
			}
		w.idx = ++idx;
		w.stat = "REC UNREAD";
		pamiec.add(w);
		for (Sesja s : sesje) if (s.mt == 1) s.pisz("\r\n+CMTI: \"SM\"," + w.idx + "\r\n");
	}

	/** Status report (delivered, st 0) of the sent message with reference mr, to sessions with CNMI ds=1. */
	public void raport(int mr) {
		for (Wiad w : wyslane)
			if (w.mr == mr)
				for (Sesja s : sesje)
					if (s.ds == 1) s.pisz("\r\n+CDS: 6," + mr + ",\"" + w.nr + "\",145,\"" + w.czas + "\",\"" + czas() + "\",0\r\n");
	}

	private synchronized Wiad wyslij(String nr, String tekst) {
		Wiad w = new Wiad();
		w.mr = mr = (mr + 1) % 256;
		w.nr = nr;
		w.tekst = tekst;
		w.czas = czas();
		w.stat = "STO SENT";
		wyslane.add(w);
		saldo -= 0.2;
		System.out.println("[modem] SMS do " + nr + " (mr " + w.mr + "): " + tekst);
		return w;
	}

	/** One connection: its own echo, verbose, text mode, CMEE and CNMI settings. */
	class Sesja extends Thread {
		final Socket s;
		final OutputStream wy;
		boolean echo = true, slowne = true, tekstowy = false;
		int cmee = 0, mt = 0, ds = 0;

		Sesja(Socket s) throws Exception {
			this.s = s;
			wy = s.getOutputStream();
			setDaemon(true);
			sesje.add(this);
			start();
		}

		synchronized void pisz(String t) {
			try {
				wy.write(t.getBytes(StandardCharsets.UTF_8));
				wy.flush();
			} catch (Exception e) {
			}
		}

		void wynik(String... linie) {
			StringBuilder sb = new StringBuilder();
			for (String l : linie) sb.append("\r\n").append(l).append("\r\n");
			sb.append(slowne ? "\r\nOK\r\n" : "0\r");
			pisz(sb.toString());
		}

		void blad(String typ, int kod) {
			if (!slowne) pisz("4\r");
			else pisz("\r\n" + (cmee == 0 || typ == null ? "ERROR" : "+" + typ + " ERROR: " + kod) + "\r\n");
		}

		public void run() {
			try (InputStream we = s.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int c; (c = we.read()) >= 0;) {
					if (c == '\r' || c == '\n') {
						String l = b.toString(StandardCharsets.UTF_8).trim();
						b.reset();
						if (l.isEmpty()) continue;
						if (echo) pisz(l + "\r");
						polecenie(l, we);
					} else b.write(c);
				}
			} catch (Exception e) {
			} finally {
				sesje.remove(this);
			}
		}

		private void polecenie(String l, InputStream we) throws Exception {
			String u = l.toUpperCase(Locale.ROOT);
			Matcher m;
			if (!u.startsWith("AT")) blad(null, 0);
			else if (u.equals("AT") || u.equals("AT+CNMA") || u.startsWith("AT+CMEE=") && setCmee(u) || u.startsWith("ATE") && setEcho(u)
					|| u.startsWith("ATV") && setSlowne(u) || u.startsWith("AT+CMGF=") && setTryb(u)) wynik();
			else if (u.startsWith("AT+CNMI=")) {
				String[] t = u.substring(8).split(",");
				mt = Integer.parseInt(t[1].trim());
				ds = t.length > 3 ? Integer.parseInt(t[3].trim()) : 0;
				wynik();
			} else if (u.startsWith("AT+CPMS=")) wynik("+CPMS: " + pamiec.size() + ",30," + pamiec.size() + ",30," + pamiec.size() + ",30");
			else if (u.equals("AT+CSMS=1")) wynik("+CSMS: 1,1,1");
			else if (u.equals("AT+CREG?")) wynik("+CREG: 0," + siec);
			else if (u.equals("AT+CSQ")) wynik("+CSQ: " + (siec == 1 ? zasieg : 99) + ",99");
			else if (u.equals("AT+CGMI")) wynik("Garnetra");
			else if (u.equals("AT+CGMM")) wynik("ModemAT");
			else if (u.equals("AT+CGSN")) wynik("35" + String.format("%013d", port()));
			else if (u.equals("AT+CGMR")) wynik("1.0");
			else if ((m = Pattern.compile("AT\\+CMGS=\"([^\"]*)\"(,\\d+)?").matcher(u)).matches()) cmgs(m.group(1), we);
			else if ((m = Pattern.compile("AT\\+CMGL=\"([A-Z ]+)\"").matcher(u)).matches()) {
				List<String> o = new ArrayList<>();
				for (Wiad w : pamiec)
					if (m.group(1).equals("ALL") || m.group(1).equals(w.stat)) {
						o.add("+CMGL: " + w.idx + ",\"" + w.stat + "\",\"" + w.nr + "\",,\"" + w.czas + "\"\r\n" + w.tekst);
						if (w.stat.equals("REC UNREAD")) w.stat = "REC READ";
					}
				wynik(o.toArray(new String[0]));
			} else if ((m = Pattern.compile("AT\\+CMGR=(\\d+)").matcher(u)).matches()) {
				Wiad w = szukaj(Integer.parseInt(m.group(1)));
				if (w == null) blad("CMS", 321);
				else {
					wynik("+CMGR: \"" + w.stat + "\",\"" + w.nr + "\",,\"" + w.czas + "\"\r\n" + w.tekst);
					if (w.stat.equals("REC UNREAD")) w.stat = "REC READ";
				}
			} else if ((m = Pattern.compile("AT\\+CMGD=(\\d+)(,(\\d))?").matcher(u)).matches()) {
				int f = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
				if (f > 0) {
					// 1 read, 2 read and sent, 3 also unsent, 4 all
					pamiec.removeIf(w -> f == 4 || w.stat.equals("REC READ") || f >= 2 && w.stat.equals("STO SENT") || f >= 3 && w.stat.equals("STO UNSENT"));
					wynik();
				} else if (pamiec.remove(szukaj(Integer.parseInt(m.group(1))))) wynik();
				else blad("CMS", 321);
			} else if ((m = Pattern.compile("AT\\+CUSD=(\\d)(,\"([^\"]*)\")?(,\\d+)?").matcher(u)).matches()) {
				if (siec != 1) {
					blad("CME", 30);
					return;
				}
				wynik();
				if (m.group(3) != null) {
					ussd.add(m.group(3));
					// The reply comes at once with a fixed text: the balance for *101#, otherwise
					// an acceptance message. Each sent SMS lowers saldo by 0.2.
					String odp = m.group(3).equals("*101#") ? String.format(Locale.ROOT, "Stan konta: %.2f zl", saldo) : "Kod " + m.group(3) + " przyjety";
					pisz("\r\n+CUSD: 0,\"" + odp + "\",15\r\n");
				}
			} else blad(null, 0);
		}

		private boolean setCmee(String u) {
			cmee = Integer.parseInt(u.substring(8).trim());
			return true;
		}

		private boolean setEcho(String u) {
			echo = u.endsWith("1");
			return true;
		}

		private boolean setSlowne(String u) {
			slowne = !u.endsWith("0");
			return true;
		}

		private boolean setTryb(String u) {
			tekstowy = u.endsWith("1");
			return true;
		}

		/** Prompt, text up to ^Z (ESC cancels), then +CMGS: mr, or an error computed from state. */
		private void cmgs(String nr, InputStream we) throws Exception {
			pisz("\r\n> ");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = we.read()) >= 0 && c != 26 && c != 27) b.write(c);
			if (c != 26) {
				wynik();
				return;
			}
			String tekst = b.toString(StandardCharsets.UTF_8).replaceAll("[\r\n]+$", "");
			if (!tekstowy) blad("CMS", 302);
			else if (siec != 1) blad("CMS", 331);
			else if (!nr.matches("\\+?[0-9]{3,20}")) blad("CMS", 21);
			else {
				Wiad w = wyslij(nr, tekst);
				wynik("+CMGS: " + w.mr);
				if (ds == 1) {
					Thread t = new Thread(() -> {
						try {
							// The status report follows 1.5 s after sending, whatever the network
							// state is by then.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
						}
						raport(w.mr);
					});
					t.setDaemon(true);
					t.start();
				}
			}
		}
	}

	private Wiad szukaj(int i) {
		for (Wiad w : pamiec) if (w.idx == i) return w;
		return null;
	}

	@Override
	public void close() throws Exception {
		ss.close();
		for (Sesja s : sesje) s.s.close();
	}

	public static void main(String[] a) throws Exception {
		ModemAT m = new ModemAT(a.length > 0 ? Integer.parseInt(a[0]) : 5555);
		System.out.println("[modem] AT na 127.0.0.1:" + m.port());
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String l; (l = r.readLine()) != null;) {
			String[] t = l.trim().split(" ", 3);
			if (t[0].equals("sms") && t.length == 3) m.odbierz(t[1], t[2]);
			else if (t[0].equals("raport") && t.length > 1) m.raport(Integer.parseInt(t[1]));
			else if (t[0].equals("siec") && t.length > 1) m.siec = Integer.parseInt(t[1]);
			else if (t[0].equals("zasieg") && t.length > 1) m.zasieg = Integer.parseInt(t[1]);
			else if (t[0].equals("saldo") && t.length > 1) m.saldo = Double.parseDouble(t[1]);
			System.out.println("[modem] wyslane " + m.wyslane + ", pamiec " + m.pamiec + ", ussd " + m.ussd);
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
