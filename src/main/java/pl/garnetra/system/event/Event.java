package pl.garnetra.system.event;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;

/**
 * Zdarzenie przesyłane przez dystrybutora zdarzeń. Kody typów: zob. fabryki poniżej.
 * Zdarzenia służą też jako monitory (wait/notifyAll), więc equals/hashCode zostają z Object.
 */
public class Event {

	public byte type;
	// czas zdarzenia
	public long time = System.currentTimeMillis();
	// termin ważności w ms, 0 - bez terminu
	public long wazn;
	// większy - wcześniej w kolejce odbiorcy
	public int priorytet;
	public byte level;
	public String text;
	// klient zlecający
	public Klient source;
	public SZOBObj szobObj;
	public BaseObject object;
	public Object object2;
	// odbiorca, który wysłał zdarzenie
	public EventReceiver module;

	public Event() {
	}

	public Event(byte type) {
		this.type = type;
	}

	public Event(Klient source, byte type, BaseObject object) {
		this.source = source;
		this.type = type;
		this.object = object;
	}

	private static Event zdarzenieObiektu(byte type, SZOBObj o, Klient src) {
		Event e = new Event(type);
		e.szobObj = o;
		e.source = src != null ? src : Klient.getSystemKlient();
		return e;
	}

	/** 6 - ustawienie wartości lub zlecenie. */
	public static Event setEvent(SZOBObj o, Klient src) {
		return zdarzenieObiektu((byte) 6, o, src);
	}

	/** 7 - odczyt wartości, stanu lub listy. */
	public static Event updateEvent(SZOBObj o, Klient src) {
		return zdarzenieObiektu((byte) 7, o, src);
	}

	/** 8 - nowa odczytana wartość. */
	public static Event newValueEvent(SZOBObj o, Klient src) {
		return zdarzenieObiektu((byte) 8, o, src);
	}

	/** 9 - edycja lub usunięcie wartości w archiwum. */
	public static Event editValueEvent(SZOBObj o, Klient src) {
		return zdarzenieObiektu((byte) 9, o, src);
	}

	/** 14 - wartość historyczna do zapisania. */
	public static Event valueEvent(SZOBObj o, Klient src) {
		return zdarzenieObiektu((byte) 14, o, src);
	}

	/** 5 - wysłanie obiektu do klienta nrkli (0 - wszyscy, <0 - nikt); nrkli jako Integer w object2. */
	public static Event sendToEvent(int nrkli, BaseObject o) {
		Event e = new Event((byte) 5);
		e.object = o;
		e.object2 = Integer.valueOf(nrkli);
		e.source = Klient.getSystemKlient();
		return e;
	}

	/** 3 - przekazanie obiektu z agenta do serwera. */
	public static Event sendEvent(SZOBObj o) {
		return zdarzenieObiektu((byte) 3, o, null);
	}

	/** 20 - start systemu. */
	public static Event systemStartedEvent() {
		return zdarzenieObiektu((byte) 20, null, null);
	}

	/** 31 - start modułu. */
	public static Event modulStartEvent() {
		return zdarzenieObiektu((byte) 31, null, null);
	}

	/** 22 - klient zalogowany. */
	public static Event klientLoginEvent(Klient k) {
		return new Event(k, (byte) 22, k);
	}

	/** 23 - klient odłączony. */
	public static Event klientLogoutEvent(Klient k) {
		return new Event(k, (byte) 23, k);
	}

	/** 11 - zdarzenie systemowe do dziennika. */
	public static Event systemEventEvent(Klient src, String text, byte level, BaseObject object, int nrob, byte typZd, int p1) {
		SystemEvent se = new SystemEvent();
		se.source = src != null ? src : Klient.getSystemKlient();
		se.text = text;
		se.level = level;
		se.object = object;
		se.nrob = nrob;
		se.typZd = typZd;
		se.p1 = p1;
		return se;
	}

	/** 12 - ostrzeżenie (blad == 0) lub 13 - błąd systemu. */
	public static Event systemErrorEvent(String text, SZOBObj obj, Object object2, int level, byte blad) {
		Event e = zdarzenieObiektu(blad != 0 ? (byte) 13 : (byte) 12, obj, null);
		e.text = text;
		e.object2 = object2;
		e.level = (byte) level;
		return e;
	}

	/** Zdarzenie z obiektu od agenta: rodzaj 8 - alarm, inaczej zdarzenie systemowe (rodzaj 7). */
	public static Event systemEventFromSZOBObj(SZOBObj o, Klient src) {
		Event e = o.rodzaj == 8 ? Alarm.zSZOBObj(o) : SystemEvent.fromSZOBValue(o);
		// numer użytkownika 0 - brak, więc źródłem jest klient, od którego przyszedł obiekt
		if (src != null && e.source.nruzy == 0) e.source = src;
		return e;
	}

	/** 30 - SMS do wysłania. */
	public static SMS wyslijSMSEvent(Klient src, String nr, String tresc) {
		SMS sms = new SMS(nr, tresc);
		sms.source = src != null ? src : Klient.getSystemKlient();
		return sms;
	}

	/** Obiekt do przesłania: zdarzenie systemowe - rodzaj 7, alarm - rodzaj 8, inne - szobObj. */
	public static SZOBObj toSZOBObj(Event e) {
		if (e instanceof SystemEvent) {
			SystemEvent se = (SystemEvent) e;
			if (se.source == null) se.source = Klient.getSystemKlient();
			SZOBObj o = new SZOBObj((byte) 7);
			o.set(se.toSZOBValue());
			o.time = se.time;
			return o;
		}
		if (e instanceof Alarm) return ((Alarm) e).toSZOBObj();
		return e.szobObj;
	}
}
