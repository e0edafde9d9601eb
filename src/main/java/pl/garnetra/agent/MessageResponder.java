/*
 * Turns client requests and file-loaded configurations into bus events. For a type 4 event
 * carrying a Message, it resolves the requester once and turns each object in the message into its
 * own event: a set, an update, a configuration change or a value/history request, each tagged with
 * that client and priority 1. For a type 6 event of a configuration kind that comes from the
 * system client or has no source, it emits a type 32 event. zadanie picks the event, konfEvent
 * builds configuration events or an error reply, and klient rebuilds the requester.
 */
package pl.garnetra.agent;

import pl.garnetra.KonfOb;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

/**
 * Zamienia żądania klientów (zdarzenie 4 z wiadomością) na zdarzenia magistrali,
 * a konfiguracje wczytane z plików (zdarzenie 6 od systemu) na zdarzenia 32.
 */
public class MessageResponder extends EventReceiver {

	public MessageResponder(EventDistributor ed) {
		super(ed, new byte[] { 4, 6 });
	}

	@Override
	public void eventReceived(Event event) {
		if (event.type == 4 && event.object instanceof Message) {
			Message m = (Message) event.object;
			// The client is resolved once per message, so every event built from this message
			// carries the same requester.
			Klient uzy = klient(m, event.source);
			for (BaseObject o : m.v) {
				Event ev = zadanie(o, uzy);
				// Objects that are neither SZOBObj nor SZOBObjReq give null and are skipped.
				if (ev == null) continue;
				// The source is set after creation, so events from Event.setEvent, updateEvent and
				// the request branch also carry the resolved client.
				ev.source = uzy;
				ev.priorytet = 1;
				sendEvent(ev);
			}
		} else if (event.type == 6 && event.szobObj != null && konfiguracja(event.szobObj.rodzaj, false)
				&& (event.source == null || event.source == Klient.getSystemKlient())) {
			sendEvent(konfEvent(event.szobObj, Klient.getSystemKlient(), 32));
		}
	}

	private Event zadanie(BaseObject o, Klient uzy) {
		if (o instanceof SZOBObj) {
			SZOBObj so = (SZOBObj) o;
			boolean wartosc = so.getValue() != null;
			// A value of a configuration kind is a configuration write: an existing object number
			// gives 32 (change) and nrob 0 or below gives 33 (new).
			if (wartosc && konfiguracja(so.rodzaj, true)) return konfEvent(so, uzy, so.nrob > 0 ? 32 : 33);
			// Otherwise, a non-null value means set and a null value means a request for an
			// update.
			return wartosc ? Event.setEvent(so, uzy) : Event.updateEvent(so, uzy);
		}
		if (o instanceof SZOBObjReq) {
			SZOBObjReq r = (SZOBObjReq) o;
			// historia gdy podano początek albo typ specjalny (#...), inaczej ostatnia wartość
			boolean hist = r.from > 0 || (r.type != null && r.type.startsWith("#"));
			// For example, from 0 with type "#x" gives 17, and from 0 with a null type gives 16.
			Event ev = new Event((byte) (hist ? 17 : 16));
			ev.object = r;
			return ev;
		}
		return null;
	}

	// 32 zmiana konfiguracji, 33 nowa; błędna konfiguracja daje odpowiedź z błędem
	private static Event konfEvent(SZOBObj so, Klient uzy, int typ) {
		KonfOb konf = KonfOb.fromSZOBObj(so);
		// When the object cannot be read as a configuration, the requester gets a Result addressed
		// to its client number instead of a bus event.
		if (konf == null) {
			return Event.sendToEvent(uzy.nrkli, new Result("Nieprawidłowa konfiguracja " + so.name));
		}
		Event ev = new Event((byte) typ);
		ev.szobObj = so;
		ev.object2 = konf;
		ev.source = uzy;
		return ev;
	}

	private static boolean konfiguracja(byte rodzaj, boolean modul) {
		// Kind 3 counts only for client requests (modul true), so file-loaded kind 3
		// configurations are not forwarded.
		return rodzaj == 1 || rodzaj == 2 || rodzaj == 11 || (modul && rodzaj == 3);
	}

	// Uzytkownik przysłany w wiadomości (np. z serwera do agenta) staje się klientem-atrapą z jego prawami
	private static Klient klient(Message m, Klient zrodlo) {
		if (m.uzy instanceof Klient) return (Klient) m.uzy;
		// With no user in the message, the event source is used, and the anonymous client when
		// that is null too.
		if (m.uzy == null) return zrodlo != null ? zrodlo : Klient.getAnonimKlient();
		Uzytkownik u = m.uzy;
		// The client number comes from the user, or from the message's sender when the user's
		// number is 0.
		Klient k = Klient.atrapa(u.nruzy, u.nrkli != 0 ? u.nrkli : m.fromKli);
		k.name = u.name;
		k.pass = u.pass;
		k.type = u.type;
		k.nazwaWys = u.nazwaWys;
		k.status = u.status;
		k.grupa = u.grupa;
		k.innePar = u.innePar;
		k.uprObie = u.uprObie;
		k.uprInne = u.uprInne;
		k.uprRap = u.uprRap;
		k.uprSchem = u.uprSchem;
		return k;
	}
}
