package pl.garnetra.system;

import pl.garnetra.agent.ObjectManager;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;

/** Jedno odpytanie (odczyt lub ustawienie) obiektu, wykonywane przez Kierownika. */
public class Odpytanie implements Runnable {

	private final ObjectManager om;
	private final Klient source;
	// Kierownik czyta nrob, by ustalić łącze
	final SZOBObj obj;
	private final boolean set;

	public Odpytanie(ObjectManager om, Klient source, SZOBObj obj, boolean set) {
		this.om = om;
		this.source = source;
		this.obj = obj;
		this.set = set;
	}

	@Override
	public void run() {
		om.get(om.przygotuj(obj), obj, set, source);
	}
}
