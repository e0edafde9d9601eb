package pl.garnetra.agent;

import pl.garnetra.lacze.Lacze;

/**
 * Błąd łącza (transmisji). Przyczyna trafia do ExecutionException.cause, łącze zostaje zapamiętane.
 */
public class LinkException extends ExecutionException {

	public final Lacze lacze;

	public LinkException(String msg, Exception cause, Lacze lacze) {
		super(msg, cause);
		this.lacze = lacze;
	}
}
