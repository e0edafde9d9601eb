package pl.garnetra.system.modul.alarmy;

import java.util.concurrent.Callable;

import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.system.event.Alarm;

/**
 * Jedna akcja powiadomienia o jednym alarmie, wykonywana przez WykonawcaAkcji.
 */
public abstract class AkcjaPowiadomienia implements Callable<Result> {
	protected static final Result OK = new Result();

	// ustawiany przez RegulaPowiadomien.utworzAkcje przed call()
	protected Alarm al;

	/**
	 * Odczytuje konfigurację akcji (klucz "konfig" akcji reguły). Domyślnie nic.
	 */
	public void konfiguracja(Params konfig) {
	}
}
