/*
 * Defines the numeric system event codes, gives each code a fixed description, and converts events
 * to and from SZOBValue records. toSZOBValue copies the header fields directly and stores each
 * optional field under a named key. fromSZOBValue reads the same keys back, so the two methods
 * must be changed together. Events are compared by time, nrob and typZd, and also by the source
 * user number when both events have a source.
 */
package pl.garnetra.system.event;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.Klient;

public class SystemEvent extends Event {

	public static final byte START_SYSTEMU = 1;
	public static final byte KONIEC_SYSTEMU = 2;
	public static final byte BLAD_SYSTEMU = 3;
	public static final byte PODLACZONY = 4;
	public static final byte ODLACZONY = 5;
	public static final byte ODRZUCONY = 6;
	public static final byte PODLACZONY_AGENT = 7;
	public static final byte ODLACZONY_AGENT = 8;
	public static final byte BRAK_PRAW = 9;
	public static final byte NOWY_OBIEKT = 10;
	public static final byte EDYCJA_OBIEKTU = 11;
	public static final byte USUNIECIE_OBIEKTU = 12;
	public static final byte BLAD_OBIEKTU = 13;
	public static final byte NOWY_MODUL = 14;
	public static final byte EDYCJA_MODULU = 15;
	public static final byte USUNIECIE_MODULU = 16;
	public static final byte NOWY_UZYTKOWNIK = 17;
	public static final byte EDYCJA_UZYTKOWNIA = 18;
	public static final byte USUNIECIE_UZYTKOWNIA = 19;
	public static final byte EDYCJA_DANYCH = 20;
	public static final byte DODANIE_DANYCH = 21;
	public static final byte USUNIECIE_DANYCH = 22;
	public static final byte POBRANIE_DANYCH = 23;
	public static final byte ZDARZENIE_OBIEKTU = 24;
	public static final byte ZDARZENIE_MODULU = 25;
	public static final byte USUNIECIE_ALARMU = 26;
	public static final byte POTWIERDZENIE_ALARMU = 27;
	public static final byte NOWY_ALARM = 28;
	public static final byte KONIEC_ALARMU = 29;
	public static final byte RAPORT = 30;
	
	public static final byte INNE = -1;
	
	/**
	 * Optional payload fields. toSZOBValue writes each one only when it is above zero, so a stored
	 * value of 0 or below reads back as 0 (for example, p1 = -3 round-trips to 0).
	 */
	public int nrob;
	public byte typZd;
	public byte status;
	public byte flagi;
	public int p1;
	public int p2;

	/**
	 * Every instance gets the inherited type 11, including the ones that fromSZOBValue builds.
	 */
	public SystemEvent() {
		type = 11;
	}

	/**
	 * Maps a typZd code to its fixed text. INNE (-1) has its own case, while any code without a
	 * case, such as 0 or 31, yields an empty string.
	 */
	public static String opis(byte typZd) {
		switch (typZd) {
			case START_SYSTEMU:
				return "Start systemu SZOB";
			case KONIEC_SYSTEMU:
				return "Koniec pracy";
			case BLAD_SYSTEMU:
				return "Bład systemowy";
			case PODLACZONY:
				return "Podłączony";
			case ODLACZONY:
				return "Odłaczony";
			case ODRZUCONY:
				return "Odrzucony";
			case PODLACZONY_AGENT:
				return "Podłaczony agent";
			case ODLACZONY_AGENT:
				return "Odłaczony agent";
			case BRAK_PRAW:
				return "Brak uprawnień";
			case NOWY_OBIEKT:
				return "Dodano obiekt";
			case EDYCJA_OBIEKTU:
				return "Edycja obiektu";
			case USUNIECIE_OBIEKTU:
				return "Usunieto obiekt";
			case BLAD_OBIEKTU:
				return "Bład obiektu";
			case NOWY_MODUL:
				return "Dodano moduł";
			case EDYCJA_MODULU:
				return "Edycja modułu";
			case USUNIECIE_MODULU:
				return "Usunięto moduł";
			case NOWY_UZYTKOWNIK:
				return "Dodano użytkownika";
			case EDYCJA_UZYTKOWNIA:
				return "Edycja użytkownika";
			case USUNIECIE_UZYTKOWNIA:
				return "Usunięto uzytkownika";
			case EDYCJA_DANYCH:
				return "Edycja danych historycznych";
			case DODANIE_DANYCH:
				return "Dodano dane historyczne";
			case USUNIECIE_DANYCH:
				return "Usunięto dane historyczne";
			case POBRANIE_DANYCH:
				return "Pobrano dane historyczne";
			case ZDARZENIE_OBIEKTU:
				return "Zdarzenie obiektu";
			case ZDARZENIE_MODULU:
				return "Zdarzenie modułu";
			case USUNIECIE_ALARMU:
				return "Usunięto alarm";
			case POTWIERDZENIE_ALARMU:
				return "Potwierdzono alarm";
			case NOWY_ALARM:
				return "Nowy alarm";
			case KONIEC_ALARMU:
				return "Koniec alarmu";
			case RAPORT:
				return "Pobrano raport";
			case INNE:
				return "Inne zdarzenie";
		}
		return "";
	}

	/**
	 * The source must be set before calling, because its nruzy is read into w without a null
	 * check. Text and object are stored only when non-null.
	 */
	public SZOBValue toSZOBValue() {
		SZOBValue v = new SZOBValue();
		v.time = time;
		v.typw = typZd;
		v.w = source.nruzy;
		v.zrodlo = level;
		if (text != null) { v.setValue("tresc", text); }
		if (nrob > 0) { v.setValue("nrob", nrob); }
		if (status > 0) { v.setValue("status", status); }
		if (flagi > 0) { v.setValue("flagi", flagi); }
		if (p1 > 0) { v.setValue("p1", p1); }
		if (p2 > 0) { v.setValue("p2", p2); }
		if (object != null) { v.setValue("obiekt", object); }
		return v;
	}

	/**
	 * Does the reverse of toSZOBValue, using the same keys. A key that is missing leaves the field
	 * at its default, and a numeric key is taken only when it holds a NumberValue.
	 */
	public static SystemEvent fromSZOBValue(SZOBValue v) {
		SystemEvent se = new SystemEvent();
		se.time = v.time;
		se.typZd = v.typw;
		// Only the user number is stored, so the source is rebuilt from w through Klient.atrapa.
		se.source = Klient.atrapa(v.w, 0);
		se.level = v.zrodlo;
		BaseObject bo = v.getValue("tresc");
		// Any stored type is accepted for the text and turned into a string with toString.
		if (bo != null) { se.text = bo.toString(); }
		bo = v.getValue("nrob");
		if (bo instanceof NumberValue) { NumberValue nV = (NumberValue) bo; se.nrob = nV.intValue(); }
		bo = v.getValue("status");
		// byteValue narrows the stored number to fit the byte field.
		if (bo instanceof NumberValue) { NumberValue nV = (NumberValue) bo; se.status = nV.byteValue(); }
		bo = v.getValue("flagi");
		if (bo instanceof NumberValue) { NumberValue nV = (NumberValue) bo; se.flagi = nV.byteValue(); }
		bo = v.getValue("p1");
		if (bo instanceof NumberValue) { NumberValue nV = (NumberValue) bo; se.p1 = nV.intValue(); }
		bo = v.getValue("p2");
		if (bo instanceof NumberValue) { NumberValue nV = (NumberValue) bo; se.p2 = nV.intValue(); }
		se.object = v.getValue("obiekt");
		return se;
	}

	@Override
			public int hashCode() {
				int hash = 5;
				// Casting the long time keeps only its low 32 bits. The source is left out of the
				// hash, which stays consistent with equals because equal events must already match
				// on time, nrob and typZd.
				hash = 29 * hash + (int)time;
				hash = 29 * hash + this.nrob;
				hash = 29 * hash + this.typZd;
				return hash;
			}

	@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				final SystemEvent other = (SystemEvent) obj;
				if (this.time != other.time) {
					return false;
				}
				if (this.nrob != other.nrob) {
					return false;
				}
				// User numbers are compared only when both sources exist. If either source is
				// null, events with the same time, nrob and typZd count as equal.
				if (source != null && other.source != null) {
					if (this.source.nruzy != other.source.nruzy) {
						return false;
					}
				}
				if (this.typZd != other.typZd) {
					return false;
				}
				return true;
			}
}
