package pl.garnetra.agent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.garnetra.SZOBLogger;

/**
 * Połączenie JDBC dzielone przez kilku klientów (KlientBazy).
 * Ponowne łączenie na żądanie, przez connect().
 */
public class LacznikBazy {

	private static LacznikBazy systemowy;

	private final String url, user, pass;
	private final List<KlientBazy> klienci = new CopyOnWriteArrayList<>();
	private Connection conn;
	private Exception blad;

	protected LacznikBazy(String url, String user, String pass) {
		this.url = url;
		this.user = user;
		this.pass = pass;
	}

	/**
	 * Ładuje sterownik (gdy podany), łączy od razu i przy powodzeniu woła k.newConn.
	 * Łącznik wraca także po nieudanym połączeniu; błąd zostaje w getBlad().
	 */
	public static LacznikBazy lacznik(String url, String user, String pass, String driver, KlientBazy k) {
		LacznikBazy l = new LacznikBazy(url, user, pass);
		if (k != null) l.klienci.add(k);
		try {
			if (driver != null) Class.forName(driver);
			l.otworz();
			if (k != null) k.newConn(l.conn);
		} catch (Exception e) {
			l.blad = e;
			SZOBLogger.logln("[!] Połączenie z bazą " + url + ": " + l.getBladStr());
		}
		return l;
	}

	public static LacznikBazy systemowyLacznik() {
		return systemowy;
	}

	public static void systemowyLacznik(LacznikBazy l) {
		systemowy = l;
	}

	private synchronized void otworz() throws Exception {
		zamknijConn();
		conn = DriverManager.getConnection(url, user, pass);
		blad = null;
	}

	/** Łączy ponownie i przekazuje nowe połączenie (albo null) wszystkim klientom. */
	public void connect() {
		try {
			otworz();
		} catch (Exception e) {
			blad = e;
			SZOBLogger.logln("[!] Połączenie z bazą " + url + ": " + getBladStr());
		}
		Connection c = conn;
		for (KlientBazy k : klienci) k.newConn(c);
	}

	public Connection getConn() {
		return conn;
	}

	public void addKlient(KlientBazy k) {
		if (!klienci.contains(k)) klienci.add(k);
	}

	public void removeKlient(KlientBazy k) {
		klienci.remove(k);
	}

	/** Zamyka połączenie; pozostali klienci dostają null. */
	public void close() {
		zamknijConn();
		for (KlientBazy k : klienci) k.newConn(null);
	}

	private synchronized void zamknijConn() {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
			conn = null;
		}
	}

	public Exception getBlad() {
		return blad;
	}

	public String getBladStr() {
		if (blad == null) return null;
		return blad.getMessage() != null ? blad.getMessage() : blad.toString();
	}
}
