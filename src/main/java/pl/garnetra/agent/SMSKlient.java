/*
 * Represents a client identified by a phone number. Outgoing messages and objects are flattened
 * into text lines and handed to the server as an SMS event addressed to that number, and incoming
 * traffic is ignored.
 */
package pl.garnetra.agent;

import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;

/**
 * Klient, którym jest numer telefonu (zapytania SMS). Odpowiedzi wracają jako SMS (zdarzenie 30).
 */
public class SMSKlient extends Klient {

	/** Numer telefonu. */
	public String add;

	public SMSKlient(String tel) {
		// The phone number also serves as the login name, display name and telephone field.
		add = tel;
		name = tel;
		nazwaWys = tel;
		telefon = tel;
		type = Login.KLIENT;
	}

	@Override
	public void sendMessage(Message m) {
		// wiadomości do wszystkich nie idą SMS-em, tylko odpowiedzi dla tego klienta
		if (m.toKli == 0 && m.toUzyN == null) return;
		StringBuilder sb = new StringBuilder();
		// Each object appends its own lines; a message holding only unsupported objects yields
		// empty text and nothing is sent.
		for (BaseObject o : m.v) tekst(o, sb);
		wyslij(sb);
	}

	@Override
	public void sendObject(BaseObject o) {
		StringBuilder sb = new StringBuilder();
		tekst(o, sb);
		wyslij(sb);
	}

	// SZOBObj: nazwa=wartość i dodatkowe klucze, Result: komunikat; inne obiekty się pomija
	private static void tekst(BaseObject o, StringBuilder sb) {
		if (o instanceof SZOBObj) {
			SZOBObj so = (SZOBObj) o;
			// For example, name "T1" with value 21 gives "T1=21", followed by one "key:value" line
			// per attribute with a non-null key.
			sb.append(so.name).append('=').append(so.getValue()).append('\n');
			Params p = so.params();
			if (p == null) return;
			for (int i = 0; i < p.atrybuty().rozmiar(); i++) {
				Object k = p.atrybuty().klucz(i);
				if (k != null) sb.append(k).append(':').append(p.atrybuty().wartosc(i)).append('\n');
			}
		} else if (o instanceof Result) {
			sb.append(o).append('\n');
		}
	}

	private void wyslij(StringBuilder sb) {
		// Empty text means there is nothing to send, so no SMS event is created.
		if (sb.length() == 0) return;
		if (Serwer.instance == null) {
			SZOBLogger.logln("[!] SMSKlient " + add + ": brak serwera, nie wysłano odpowiedzi");
			return;
		}
		// The trim removes the newline left after the last line.
		Serwer.instance.distribute(Event.wyslijSMSEvent(this, add, sb.toString().trim()));
	}

	@Override
	public void receiveMessage(Message m) {
	}

	@Override
	public void receiveObject(BaseObject o) {
	}
}
