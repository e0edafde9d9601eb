/*
 * Covers only objects whose type string equals typob exactly.
 */
package pl.garnetra.system.modul.alarmy;

import pl.garnetra.object.SZOBObj;

class RegulaStanuDanegoTypu extends RegulaStanu
{
	@Override
	public boolean dotyczyObiektu(final SZOBObj obiekt) {
		return typob.equals(obiekt.type);
	}
}
