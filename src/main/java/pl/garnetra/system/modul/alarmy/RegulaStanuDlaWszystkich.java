/*
 * Covers every object, so only the value test decides.
 */
package pl.garnetra.system.modul.alarmy;

import pl.garnetra.object.SZOBObj;

class RegulaStanuDlaWszystkich extends RegulaStanu
{
	@Override
	public boolean dotyczyObiektu(final SZOBObj obiekt) {
		return true;
	}
}
