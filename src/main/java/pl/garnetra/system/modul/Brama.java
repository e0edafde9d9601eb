/*
 * Runs a TCP gateway. Once attached to the event distributor, it links the Serwer to a user
 * database and starts a non-daemon thread that accepts socket clients on the configured port. Each
 * accepted socket is wrapped in a LaczeObj and handed to a new Loger with the Serwer. The client
 * is then sent an info Param describing the gateway: name, charset, version, host, language and
 * the optional SerwerSystemu flag. setConfig must run before setEventDistributor, because both the
 * database link and the thread read conf. Failures are written to the module state, followed by a
 * 30 second pause and a reopened port; close stops the thread and the socket.
 */
package pl.garnetra.system.modul;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.MD5;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.Param;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Loger;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.Modul;

public class Brama extends Modul {

	private static final String BŁĄD = "błąd";

	private static final String Pre = "[!] ";

	private static final String DRV = "dbdriver", URL = "url", USER = "user", PASS = "pass", PORT = "port",
			ADMIN = "admin", NAZWA = "nazwa";

	private Thread silnik;
	private int port = 5000;
	private ServerSocket serw;
	private Param info;
	private Serwer serwer;
	/**
	 * Static, so once a name is resolved it is shared by every Brama instance in the JVM.
	 */
	public static String nazwaBramy;

	/**
	 * The form holds the port, the gateway name (default SZOB), the admin password, the
	 * SerwerSystemu flag, and the JDBC driver, URL and credentials for the user database, with
	 * PostgreSQL defaults.
	 */
	public static Atrybuty getForm() {
		ConfigUtil form = new ConfigUtil();
		form.addParametr(PORT);
		form.addParametrLabel(PORT, "Port");
		form.addParametr(NAZWA, "SZOB");
		form.addPassword(ADMIN);
		form.addParametrLabel(ADMIN, "Hasło administratora");
		form.addBoolParametr("SerwerSystemu", true);
		form.addSeparator("Baza użytkowników");
		form.addParametr(DRV, "org.postgresql.Driver");
		form.addParametrLabel(DRV, "Sterownik");
		form.addParametr(URL, "jdbc:postgresql://localhost:5432/szob");
		form.addParametrLabel(URL, "URL");
		form.addParametr(USER);
		form.addParametrLabel(USER, "Użytkownik");
		form.addPassword(PASS);
		form.addParametrLabel(PASS, "Hasło");
		return form.getForm();
	}

	/**
	 * Publishes the database URL, user and password as szob.db* system properties when they are
	 * present; the port stays 5000 when not configured.
	 */
	public void setConfig(Atrybuty conf) {
		super.setConfig(conf);
		try {
			if (conf.wartTekst(URL) != null)
				System.setProperty("szob.dburl", conf.wartTekst(URL));
			if (conf.wartTekst(USER) != null)
				System.setProperty("szob.dbuser", conf.wartTekst(USER));
			if (conf.wartTekst(PASS) != null)
				System.setProperty("szob.dbpass", conf.wartTekst(PASS));
		} catch (Exception e) {
		}
		port = ConfigUtil.getIntConfParam(conf, PORT, port);
		nazwaTejBramy(); // sprawdza czy jest jawnie ustawiona nazwa
	}

	public void setEventDistributor(EventDistributor dystrybutor) {
		super.setEventDistributor(dystrybutor);
		try {
			serwer = (Serwer) distributor;
			// Only the MD5 hash of the admin password is stored; without a configured value, the
			// hash of "admin" is used.
			serwer.admin = MD5.koduj(conf.wartosc(ADMIN, "admin").toString());
			String url = conf.wartTekst(URL);
			// An existing database link on the Serwer is kept. Otherwise a link is built from the
			// configured URL, or, with no URL, the system-wide link is shared and its connection
			// handed to the Serwer.
			if (serwer.baza == null)
				if (url != null) {
					serwer.baza = LacznikBazy.lacznik(url, conf.wartTekst(USER), conf.wartTekst(PASS),
							conf.wartTekst(DRV), serwer);
				} else {
					// zlecenie utworzenie połączenia
					serwer.baza = LacznikBazy.systemowyLacznik();
					if (serwer.baza != null) {
						serwer.baza.addKlient(serwer);
						serwer.newConn(serwer.baza.getConn());
					}
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Brama brama = this;
		silnik = new Thread() {
			private Socket socket = null;

			public void run() {
				try {
					info = new Param();
					info.setProperty("name", brama.nazwaTejBramy());
					String kodowanie = brama.conf.wartTekst("charset");
					if (kodowanie != null)
						info.setProperty("charset", kodowanie);
					info.setProperty("wer", String.valueOf(SZOBSystem.wer()));
					if (ConfigUtil.getBoolConfParam(brama.conf, "SerwerSystemu", true))
						info.setProperty("SerwerSystemu", "1");
					// The port is opened here, outside the retry loop, so a busy port at start-up
					// ends the thread through the outer BindException handler instead of retrying.
					serw = new ServerSocket(port);
					String host = InetAddress.getLocalHost().toString();
					info.setProperty("host", host);
					info.setProperty("language", Locale.getDefault().toLanguageTag());
					stan.set("host", new StringObj(host));
					stan.set(PORT, new StringObj(port));
					stan.set("jezyk", new StringObj(Locale.getDefault().toLanguageTag()));
					log(nazwaTejBramy() + " wer:" + SZOBSystem.wer() + " na porcie " + port);
					while (true)
						try {
							// A server socket closed by restart is reopened before the next
							// accept.
							while (true) {
								if (isInterrupted())
									break;
								if (serw.isClosed()) {
									serw = new ServerSocket(port);
									log("Otwarto bramę " + serw.toString());
								}
								socket = serw.accept();
								brama.serwer.sprawdzLacza();
								LaczeObj lacze = new LaczeObj(socket);
								new Loger(brama.serwer, lacze);
								// The info Param is built once and the same object is sent to
								// every client.
								lacze.wyslij(info);
							}
							break;
						} catch (BindException e) {
							String komunikat = "Port " + port + " jest zajęty";
							SZOBLogger.logln(komunikat);
							stan.set("bład", new StringObj(komunikat));
							stan.remove("host");
							stan.remove(PORT);
							// For a port that becomes busy at runtime, restart clears the state,
							// closes the sockets and waits 30 s; the loop then reopens the port.
							restart();
						} catch (InterruptedException e) {
							break;
						} catch (Throwable ex) {
							// close() interrupts the thread and closes serw, which makes accept
							// throw; this check turns that into a stop rather than a restart.
							if (isInterrupted())
								break;
							log("Nieprzewidziany blad:\n".concat(ex.toString()));
							if (ex instanceof Exception)
								SZOBLogger.drukujStos((Exception) ex);
							stan.set("bład", new StringObj(ex));
							stan.remove("host");
							stan.remove(PORT);
							zapiszStan();
							restart();
						}
				} catch (BindException e) {
					String komunikat = "Port " + port + " jest zajęty";
					SZOBLogger.logln(komunikat);
					stan.set("bład", new StringObj(komunikat));
					stan.remove("host");
					stan.remove(PORT);
				} catch (Exception ex) {
					SZOBLogger.logln(ex);
					ex.printStackTrace();
					stan.set("bład", new StringObj(ex));
					stan.remove("host");
					stan.remove(PORT);
				}
				System.out.println("[!!] Błąd krytyczny. Brama zamknięta");
			}

			// Clears the error, host and port state and closes the last client socket and the
			// server socket, ignoring failures (including a socket not yet assigned). It then
			// sleeps 30 seconds; because serw is closed, the accept loop reopens it.
			private void restart() throws Exception {
				stan.remove("bład");
				stan.remove("host");
				stan.remove(PORT);
				try {
					socket.close();
				} catch (Exception e) {
				}
				try {
					serw.close();
				} catch (Exception e) {
				}
				Thread.currentThread();
				Thread.sleep(30000);
				log("Restart Bramy na porcie " + port);
			}
		};
		// Non-daemon, so the JVM stays alive while the gateway is accepting connections.
		silnik.setDaemon(false);
		silnik.start();
	}

	/**
	 * Returns the cached name, else the configured nazwa, else the Serwer's name property. Only a
	 * found name is cached, so the fallback "SZOB" is worked out again on each call.
	 */
	public String nazwaTejBramy() {
		if (nazwaBramy == null) {
			String nazwa = conf.wartTekst(NAZWA);
			if (nazwa == null)
				nazwa = serwer.getProperty("name");
			if (nazwa == null)
				return "SZOB";
			nazwaBramy = nazwa;
		}
		return nazwaBramy;
	}

	public void close() {
		super.close();
		// An interrupt alone does not wake a blocked ServerSocket.accept, so the socket is also
		// closed below.
		silnik.interrupt();
		if (serw != null)
			try {
				serw.close();
			} catch (Exception e) {
			}
	}

	public static void log(Object obj) {
		SZOBLogger.logln(obj);
	}

}
