package pl.garnetra.system;

import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;

/** Archiwum stanów modułów. */
public interface ArchiwumM {

	void dodajM(SZOBObj mo) throws Exception;

	int edytujM(SZOBObj mo) throws Exception;

	/** Stany modułu; req.to == 0 - ostatni stan. */
	SZOBObjRes pobierzM(SZOBObjReq req) throws Exception;
}
