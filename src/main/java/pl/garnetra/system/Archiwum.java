package pl.garnetra.system;

import java.util.ArrayList;

import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.system.event.Event;

/** Archiwum wartości obiektów (BazaDanych, Tabela). */
public interface Archiwum {

	void dodaj(Event e);

	void dodaj(SZOBObj o) throws Exception;

	/** Zmienia wartość obiektu nrob z czasu time; zwraca liczbę zmienionych. */
	int edytuj(SZOBObj o) throws Exception;

	/** Usuwa wartość obiektu nrob z czasu time; zwraca liczbę usuniętych. */
	int usun(SZOBObj o) throws Exception;

	/** Próbka obiektu nrob w granicach +-tol ms od time (time 0 - ostatnia). */
	SZOBObj pobierz(int nrob, long time, int tol) throws Exception;

	/** Próbki obiektu req.nrob z przedziału [from, to]. */
	SZOBObjRes pobierz(SZOBObjReq req) throws Exception;

	SZOBObjRes[] pobierz(ArrayList<String> obiekty, SZOBObjReq req) throws Exception;

	String nazwa();
}
