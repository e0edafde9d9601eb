/*
 * Forwards events outward, but only when the distributor it is attached to is also a Wyjscie;
 * otherwise each event is ignored. Type 5 is wrapped into a Message for client nrkli, and type 3
 * sends the raw object from an agent to the server. Send failures are logged, not thrown.
 */
package pl.garnetra.agent;

import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

/**
 * Wysyła obiekty na zewnątrz: 5 - do klienta nrkli (0 - wszyscy, <0 - nikt),
 * 3 - z agenta do serwera (na serwerze pomijane).
 */
public class Sender extends EventReceiver {

	public Sender(EventDistributor ed) {
		super(ed, new byte[] { 3, 5 });
	}

	@Override
	public void eventReceived(Event event) {
		if (!(distributor instanceof Wyjscie)) return;
		Wyjscie wy = (Wyjscie) distributor;
		try {
			if (event.type == 5) {
				// A missing or non-numeric object2 counts as 0, which means every client.
				int nrkli = event.object2 instanceof Number ? ((Number) event.object2).intValue() : 0;
				if (nrkli < 0) return;
				Message m = event.object instanceof Message ? (Message) event.object : new Message(nrkli, -1, event.object);
				// An existing message with no recipient is addressed to nrkli.
				if (m.toKli == 0 && nrkli != 0) m.toKli = nrkli;
				// When disconnected, only messages for client numbers up to AgentSerwer.NRKLI are
				// dropped; higher numbers still reach sendMessage.
				if (!wy.podlaczony() && m.toKli <= AgentSerwer.NRKLI) {
					SZOBLogger.logln("[!] " + name + ": brak połączenia, pominięto " + m);
					return;
				}
				wy.sendMessage(m);
			} else if (event.type == 3 && !(distributor instanceof Serwer)) {
				// szobObj is preferred over object when both are set.
				BaseObject o = event.szobObj != null ? event.szobObj : event.object;
				if (o == null) return;
				if (!wy.podlaczony()) {
					SZOBLogger.logln("[!] " + name + ": brak połączenia, pominięto " + o);
					return;
				}
				wy.sendObject(o);
			}
		} catch (Exception e) {
			SZOBLogger.logln("[!] " + name + ": " + e);
		}
	}
}
