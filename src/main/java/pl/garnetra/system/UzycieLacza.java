package pl.garnetra.system;

import pl.garnetra.lacze.Lacze;
import pl.garnetra.serwer.Klient;

/** Dzierżawa łącza, wydawana przez Kierownik.zajmijLacze. */
public class UzycieLacza {

	public final Lacze lacze;
	// numer łącza z chwili zajęcia
	final int nr;
	final Klient kto;
	// po tym czasie Kierownik może odebrać łącze
	volatile long termin;
	private final long okres;

	UzycieLacza(Lacze lacze, int nr, Klient kto, long okres) {
		this.lacze = lacze;
		this.nr = nr;
		this.kto = kto;
		this.okres = okres;
		termin = System.currentTimeMillis() + okres;
	}

	/** Zwraca łącze i odnawia dzierżawę na co najmniej taskTmax. */
	public Lacze dajLacze() {
		termin = Math.max(termin, System.currentTimeMillis() + okres);
		return lacze;
	}

	/** Przesuwa koniec dzierżawy na teraz + ms. */
	public void przedluzUzycie(long ms) {
		termin = System.currentTimeMillis() + ms;
	}
}
