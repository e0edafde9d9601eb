/*
 * Exposes the last value of a named system object as a numeric function result. The object id is
 * looked up on the first call and cached in nrob; while it is still 0 the lookup repeats on every
 * call. A non-numeric value raises ExecutionException.
 */
package pl.garnetra.system.modul;

import pl.zensalia.rachmistrz.function;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;

class SZOBObjFun extends function {

	private final String name;
	private final Obiekty objMan;
	private int nrob;

	public SZOBObjFun(String name, Obiekty objMan) {
		this.name = name;
		this.objMan = objMan;
	}

	@Override
	public String getName() {
		return name;
	}

	public Object getValue(Object[] args) throws ExecutionException {
		if (nrob == 0) {
			nrob = objMan.getObjId(name);
		}
		final SZOBObj obj = objMan.getLastValue(nrob, Klient.getSystemKlient());
		if (obj.isNumberValue()) {
			return obj.getNumberValue();
		}
		throw new ExecutionException("Niepoprawny format wartosci obiektu " + name);
	}

}
