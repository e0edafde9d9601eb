package pl.garnetra.agent;

import java.util.List;

import pl.garnetra.KonfOb;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;

/**
 * Dostęp modułów do obiektów systemu (agent albo serwer).
 */
public interface Obiekty {

	SZOBObj getLastValue(int nrob, Klient k);

	SZOBObj getValue(int nrob, Klient k);

	void setValue(SZOBObj o, Klient k);

	void get(SZOBObj o, boolean set, Klient k);

	/** Bez konfiguracji o statusie 2. */
	List<KonfOb> wszystkie();

	KonfOb getKonfOb(int nrob);

	int getObjId(String name);
}
