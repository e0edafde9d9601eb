/*
 * Holds one notification rule and decides whether it applies to a given object number, alarm or
 * object.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import pl.garnetra.SZOBObjAlarm;
import pl.garnetra.object.SZOBObj;

public class Wpis {
	public int obiekt;
	public int[] obiekty;
	public Pattern obiektyP;
	public String typ_ob;
	public int typ_alarm = -1;
	public int czas;
	public final List<String> typ_wiad = new ArrayList<>();
	public String odbiorca;
	public String tresc;
	public String temat;

	public boolean sprawdzObiekt(int nrob) {
		// A nonzero obiekt must equal the number; otherwise obiekty is searched, and it must be
		// sorted ascending for binarySearch; otherwise every object matches, since this overload
		// ignores obiektyP.
		if (obiekt != 0) return obiekt == nrob;
		else if (obiekty != null) return (Arrays.binarySearch(obiekty, nrob) >= 0);
		else return true;
	}

	/**
	 * Same order as above, except that obiektyP, when set, must match the whole object name before
	 * the match-all fallback.
	 */
	public boolean sprawdzObiekt(SZOBObjAlarm al) {
		if (obiekt != 0) return obiekt == al.nrob;
		else if (obiekty != null) return (Arrays.binarySearch(obiekty, al.nrob) >= 0);
		else if (obiektyP != null) {
			if (al == null) return false;
			return obiektyP.matcher(al.nazwa_ob).matches();
		} else return true;
	}

	public boolean sprawdzObiekt(SZOBObj al) {
		if (obiekt != 0) return obiekt == al.nrob;
		else if (obiekty != null) return (Arrays.binarySearch(obiekty, al.nrob) >= 0);
		else if (obiektyP != null) {
			if (al == null) return false;
			return obiektyP.matcher(al.name).matches();
		} else return true;
	}

}
