package pl.garnetra.baseobject;

import java.util.ArrayList;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.agent.Agent;
import pl.garnetra.lacze.Lacze;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;

/**
 * Podstawa obiektów odpytywanych przez ObjectManager (urządzenia, obiekty wirtualne, akcje).
 */
public abstract class SZOBBaseObject extends SZOBObj {

	protected Lacze lacze;
	public Agent agent;
	protected EventDistributor system;
	/** Konfiguracja obiektu. */
	public KonfOb objConf;
	/** Klient zlecający bieżące żądanie. */
	public Klient uzy;
	/** Obiekt statyczny nie jest zamykany po odpytaniu. */
	private boolean statyczny = false;

	public SZOBBaseObject() {
		super();
	}

	public abstract void setConfig(Atrybuty conf) throws Exception;

	public abstract void updateState() throws Exception;

	public abstract void close();

	/** Sterowanie obiektem; domyślnie nic nie robi. */
	public void setState(SZOBValue v) throws Exception {
	}

	public void setState(int v) throws Exception {
		SZOBValue s = new SZOBValue();
		s.setValue(v);
		setState(s);
	}

	public void ustLacze(Lacze l) {
		lacze = l;
	}

	public Lacze dajLacze() {
		return lacze;
	}

	public void setAgent(Agent a) {
		agent = a;
	}

	public void setSystem(EventDistributor ed) {
		system = ed;
	}

	public void setStatic(boolean s) {
		statyczny = s;
	}

	public boolean getStatic() {
		return statyczny;
	}

	/** Zleceniodawca żądania; bez niego klient systemowy, który od tej chwili jest też w uzy. */
	public Klient getSource() {
		if (uzy == null) uzy = Klient.getSystemKlient();
		return uzy;
	}

	/** Błąd wpisany do obiektu przed odpytaniem (np. brak łącza, zła konfiguracja), albo null. */
	public String getError() {
		Object v = getValue();
		if (v instanceof Result && ((Result) v).type != Result.RESULT_OK) return v.toString();
		return null;
	}

	public void sendEvent(Event e) {
		if (system != null) system.distribute(e);
	}

	public static Atrybuty getForm() {
		return null;
	}

	public static boolean isStaticReq() {
		return false;
	}

	/**
	 * Alarmy zgłoszone w wartości obiektu: klucze "#a&lt;N&gt;" (typ N) i błąd odczytu (Result, typ 100).
	 * @return lista alarmów albo null, gdy nie ma żadnego
	 */
	public static List<Alarm> pobierzAlarmy(SZOBObj v) {
		Params p = v.params();
		if (p == null) return null;
		List<Alarm> lista = new ArrayList<>();
		Atrybuty at = p.atrybuty();
		for (int i = 0; i < at.rozmiar(); i++) {
			Object k = at.klucz(i);
			Object w = at.wartosc(i);
			if (k == null) {
				if (w instanceof Result && ((Result) w).type != Result.RESULT_OK)
					lista.add(alarm(v, 100, w.toString()));
			} else if (k.toString().startsWith("#a")) {
				try {
					int typ = Integer.parseInt(k.toString().substring(2));
					lista.add(alarm(v, typ, w instanceof BaseObject ? w.toString() : String.valueOf(w)));
				} catch (NumberFormatException e) {
				}
			}
		}
		return lista.isEmpty() ? null : lista;
	}

	private static Alarm alarm(SZOBObj v, int typ, String tekst) {
		Alarm a = new Alarm();
		a.rodzajAlarmu = 3;
		a.typAlarmu = (byte) typ;
		a.nrob = v.nrob;
		a.time = v.time;
		a.text = tekst;
		a.level = 1;
		return a;
	}
}
