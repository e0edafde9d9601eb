package pl.garnetra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.skryba.Skryba;

// Testy: klient bramy TCP serwera (jako klient typ 3 albo agent typ 0, login admin), zlecenia do modulow
// z "#zd" oraz obiekty agenta i archiwum w bazie testowej.
public class KlientTestowy implements MessageListener, AutoCloseable {

	static {
		try { // pliki raportow odebrane przez klienta
			FileObj.tempDir = java.nio.file.Files.createTempDirectory("szobk").toFile();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private final SZOBSystem s = new SZOBSystem(this);
	private final BlockingQueue<BaseObject> odebrane = new LinkedBlockingQueue<>();

	public KlientTestowy(int port, byte typ) throws Exception {
		s.polacz("127.0.0.1", port);
		s.loguj(new Login("admin", MD5.koduj("admin"), typ));
		// klient zapisany w KlientManager dostaje alarmy (zdarzenie 2)
		if (typ != Login.SZOBAGENT) s.systemLogin(new Login("admin", MD5.koduj("admin"), typ));
	}

	public static Proces serwer(int port, String... dodatkowe) throws Exception {
		return Proces.serwer(Proces.konf(port, dodatkowe));
	}

	// numer modulu z wiersza dziennika "Modul #n nazwa"
	public static int modul(Proces p, String nazwa) {
		Matcher m = Pattern.compile("Moduł #(\\d+)\t" + nazwa + "\t").matcher(p.log());
		if (!m.find()) throw new IllegalStateException("Brak modulu " + nazwa + ":\n" + p.log());
		return Integer.parseInt(m.group(1));
	}

	@Override
	public void receiveMessage(Message m) {
		odebrane.addAll(m.v);
	}

	@Override
	public void receiveObject(BaseObject o) {
		odebrane.add(o);
	}

	// zlecenie do modulu nrmo (rodzaj 10, wartosc co, pary klucz-wartosc); odpowiedz wraca pod nazwa z "#zd"
	public SZOBObj zlec(int nrmo, String co, Object... kw) throws Exception {
		SZOBObj z = new SZOBObj(null, null, new StringObj(co));
		z.rodzaj = 10;
		z.nrob = nrmo;
		String zd = "t" + System.nanoTime();
		z.setValue("#zd", new StringObj(zd));
		for (int i = 0; i < kw.length; i += 2) z.setValue((String) kw[i], (BaseObject) kw[i + 1]);
		s.sendObject(z);
		return (SZOBObj) czekaj(o -> o instanceof SZOBObj && zd.equals(((SZOBObj) o).name), 30000);
	}

	// wartosc obiektu wyslana jak przez agenta; alarmy "N=tekst" ida jako "#aN"
	public void wartosc(int nrob, int w, String... alarmy) throws Exception {
		SZOBObj o = new SZOBObj();
		o.nrob = nrob;
		o.time = System.currentTimeMillis();
		o.setValue(w);
		for (String a : alarmy) o.setValue("#a" + a.substring(0, a.indexOf('=')), new StringObj(a.substring(a.indexOf('=') + 1)));
		s.sendObject(o);
	}

	public void wyslij(BaseObject o) throws Exception {
		s.sendObject(o);
	}

	public BaseObject czekaj(Predicate<BaseObject> p, long ms) throws InterruptedException {
		long k = System.currentTimeMillis() + ms;
		for (BaseObject o; (o = odebrane.poll(Math.max(1, k - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (p.test(o)) return o;
		return null;
	}

	@Override
	public void close() {
		s.koniec();
	}

	// obiekty agenta (rodzaj 1) o nazwach "L<nrob>"; stare wiersze tych numerow sa usuwane
	public static void obiekty(String typ, int... nrob) throws Exception {
		usun(nrob);
		try (Connection c = Proces.baza(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO obiekt(nrob,nazwa,typ,rodzaj,status,agent,kol,utw) VALUES (?,?,?,1,1,'agent8',true,now())")) {
			for (int n : nrob) {
				ps.setInt(1, n);
				ps.setString(2, "L" + n);
				ps.setString(3, typ);
				ps.executeUpdate();
			}
		}
	}

	// odczyty licznika w archiwum przez Skryba: {czas, wartosc}, ...
	public static void archiwum(int nrob, List<long[]> odczyty) throws Exception {
		try (Connection c = Proces.baza()) {
			Skryba s = new Skryba(c);
			for (long[] o : odczyty) {
				SZOBObj v = new SZOBObj();
				v.nrob = nrob;
				v.time = o[0];
				v.setValue((int) o[1]);
				s.zapisz(v);
			}
		}
	}

	public static void usun(int... nrob) throws Exception {
		try (Connection c = Proces.baza()) {
			for (String z : new String[] {"DELETE FROM obiekt WHERE nrob=?", "DELETE FROM archiwum0 WHERE nrob=?",
					"DELETE FROM sumy WHERE obj=?", "DELETE FROM alarm WHERE nrob=?"})
				try (PreparedStatement ps = c.prepareStatement(z)) {
					for (int n : nrob) {
						ps.setInt(1, n);
						ps.executeUpdate();
					}
				}
		}
	}
}
