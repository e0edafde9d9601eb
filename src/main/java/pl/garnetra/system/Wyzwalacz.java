package pl.garnetra.system;

import java.util.Timer;

/** Timer zadań okresowych zarządcy obiektów (Kolekcjonerzy). */
public class Wyzwalacz extends Timer {

	public Wyzwalacz() {
		super("Wyzwalacz", true);
	}
}
