// Stand-in for the licence reader: there is no licence key here, so it always refuses (daj() returns null).
package pl.zensalia.licencja;

public class Licencja {
	public final String Nazwa = "szob";
	/** Limits: [0] objects, [1] users, [2] clients; -1 = unlimited. */
	public final int[] Parametry = {0, 0, 0};

	private Licencja() {
	}

	public static Licencja daj() {
		return null;
	}

	public boolean sprwadzWaznosc() {
		return false;
	}
}
