/*
 * Callback interface taking a response paired with its request, a confirmation Result, and a name.
 */
package pl.garnetra;

import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;

public interface Zleceniodawca {

	public void raportZlecenia(SZOBObj odp,SZOBObj z);

	public void postepZlecenia(SZOBObj odp,SZOBObj z);

	public void potwierdzenie(SZOBObj zlec,Result result);

	public String nazwa();

}
