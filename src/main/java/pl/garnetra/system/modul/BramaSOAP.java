/*
 * Listens on a TCP port and, for each connection, parses the incoming bytes as a SOAP message with
 * SAAJ, prints it and writes the same message back before closing the socket. The listening socket
 * is opened on event -1 or reopened on event 31, each time with a new Silnik thread, and a failed
 * bind is retried every 5 seconds. The silnik field marks the current thread, so an older thread
 * whose accept fails after its socket closes sees it is no longer current and exits.
 */
package pl.garnetra.system.modul;

import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;

public class BramaSOAP extends Modul {

	private int port = 8080; // port domyślny
	private ServerSocket ss;
	private MessageFactory mf;
	private Silnik silnik;

	public void eventReceived(Event ev) { // z Modul
		super.eventReceived(ev);
		try {
			switch (ev.type) {
			// On failure, the handler waits 5 s and calls itself again with the same event,
			// repeating until the bind succeeds.
			case -1:
				try {
					ss = new ServerSocket(port);
					(silnik = new Silnik()).start();
				} catch (Exception ex) {
					SZOBLogger.logln("[!][SOAP] " + ex.getMessage());
					Thread.sleep(5000); // czeka 5 sekund
					Event e = new Event((byte) -1);
					e.module = this;
					eventReceived(ev);
				}
				break;
			case 31:
				if (ss != null) {
					// Clearing silnik before closing the socket makes the old thread's failing
					// accept end its loop.
					silnik = null;
					ss.close();
				}
				for (;;)
					try {
						ss = new ServerSocket(port);
						(silnik = new Silnik()).start();
						break;
					} catch (Exception ex) {
						SZOBLogger.logln("[!][SOAP] " + ex.getMessage());
						Thread.sleep(5000); // czeka 5 sekund
					}
				break;
			default:
			}
		} catch (Exception ex) {
			SZOBLogger.logln("[!][SOAP] " + ex.getMessage());
		}
	}

	public void setConfig(Atrybuty conf) {
		super.setConfig(conf);
		port = ConfigUtil.getIntConfParam(conf, "port", port);
	}

	public static Atrybuty getForm() {
		ConfigUtil form = new ConfigUtil();
		form.addIntParametr("port", 1, Integer.MAX_VALUE, 8080);
		return form.getForm();
	}

	public void close() {
		try {
			silnik = null;
			if (ss != null)
				ss.close();
		} catch (Exception ex) {
		}
		super.close();
	}

	class Silnik extends Thread {

		public Silnik() {
			setDaemon(true);
		}

		public void run() {
			System.out.println("[SOAP] Silnik - start");
			for (;;)
				try {
					if (ss == null) {
						SZOBLogger.logln("[!][SOAP] Nie podłączono do lokalnego portu");
						break;
					}
					Socket sc = ss.accept();
					System.out.println("[SOAP] Polaczenie...");
					try {
						// The MessageFactory is created lazily by the first connection and then
						// reused.
						if (mf == null)
							mf = MessageFactory.newInstance();
						SOAPMessage msg = mf.createMessage(null, sc.getInputStream());
						System.out.println("[SOAP] < " + msg);
						msg.writeTo(sc.getOutputStream());
					} finally {
						if (sc != null)
							sc.close();
					}
				} catch (Exception e) {
					// Any other error, such as an unparsable message, is logged and the loop
					// accepts the next connection.
					if (silnik != this || ss.isClosed())
						break;
					SZOBLogger.logln("[!][SOAP] " + e.getMessage());
				}
		}
	}

}
