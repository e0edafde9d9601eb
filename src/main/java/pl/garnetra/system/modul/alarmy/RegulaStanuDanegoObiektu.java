/*
 * Covers only objects whose number is found in nrob, which must be sorted ascending.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.Arrays;

import pl.garnetra.object.SZOBObj;

class RegulaStanuDanegoObiektu extends RegulaStanu
{
	@Override
	public boolean dotyczyObiektu(final SZOBObj obiekt) {
		return Arrays.binarySearch(nrob,obiekt.nrob) >= 0;
	}
}
