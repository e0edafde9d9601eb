package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;

/**
 * Akcja wykonywana na innym obiekcie (konfiguracja rodzaju 11).
 */
public abstract class Akcja extends SZOBBaseObject {

	protected SZOBBaseObject obiekt;

	public Akcja() {
		super();
	}

	public void setObiekt(SZOBBaseObject o) {
		obiekt = o;
	}

	/** Konfiguracja obiektu docelowego; domyślnie niepotrzebna. */
	public void setObiektConfig(Atrybuty conf) throws Exception {
	}
}
