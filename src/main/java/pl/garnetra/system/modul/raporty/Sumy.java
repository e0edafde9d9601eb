/*
 * Computes period sums for each configured object over a time range and stores them through the
 * module. generate sets a default range of now minus 31 days up to now, then overrides it with the
 * "od"/"do" config values when both parse. It then picks a period code and sum type from "okr" and
 * fetches archive data for each object. RaportDzienny.sumy aggregates the data, and each non-null
 * sum goes to modul.ustawSume. One request object is reused across objects, and any exception is
 * returned inside a Result instead of being thrown.
 */
package pl.garnetra.system.modul.raporty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import pl.garnetra.KonfOb;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.modul.Raporty;

public class Sumy extends Raport {
	
  public BaseObject generate(Uzytkownik uzy) {
		try {
	    SZOBObjReq zakres = new SZOBObjReq();
			int okres = 11;
			byte typS = 1;
			String okr = conf.wartTekst("okr");
			Calendar c = Calendar.getInstance();
			zakres.to = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_YEAR, -31);
			zakres.from = c.getTimeInMillis();
			Raporty.graniceZakresu(zakres, 6);
			try {
			  // Long.parseLong throws NumberFormatException on a missing (null) or non-numeric
			  // value, and that is swallowed below. If "od" parses but "do" does not, from is
			  // already overwritten while to keeps its default.
			  zakres.from = Long.parseLong(conf.wartTekst("od"));
			  zakres.to = Long.parseLong(conf.wartTekst("do"));
				Raporty.graniceZakresu(zakres, 11);
			} catch (NumberFormatException ex) {}
			if (zakres.from > zakres.to) throw new Exception("Nieprawidłowy zakres");
			if (null != okr) {
	      // The mapping is "g" to 11 with type 1, "d" to 6 with type 2, "m" to 2 with type 4, and
	      // "r" to 1 with type 5. Any other value keeps the defaults 11/1. The range bounds were
	      // already adjusted above with 6 or 11, whatever is chosen here.
	      switch (okr) {
	        case "g":
	          okres = 11;
	          typS = 1;
	          break;
	        case "d":
	          okres = 6;
	          typS = 2;
	          break;
	        case "m":
	          okres = 2;
	          typS = 4;
	          break;
	        case "r":
	          okres = 1;
	          typS = 5;
	          break;
	      }
	    }
      EventDistributor ed = (EventDistributor) system;
      Obiekty obiekty = (Obiekty) system;
  		Archiwum bd = (Archiwum) ed.getReceiver(Archiwum.class).get(0);
			// Holds the range end before the loop so it can be restored after a per-object change
			// to zakres.to.
			long koniec = zakres.to;
      for (KonfOb konfOb: objs) {
				zakres.name = konfOb.name;
				zakres.nrob = konfOb.nr;
				// 10-minute periods: extend the range by 20 minutes
				if (okres == 5) zakres.to += 1200000L;
				SZOBObjRes res = bd.pobierz(zakres);
				if (okres == 6) {
					zakres.to = koniec;
				}
				Map<Long, Integer> sumy = null;
				sumy = RaportDzienny.sumy(res, okres, null);
				Set<Map.Entry<Long, Integer>> wartosci = sumy.entrySet();
	      for(Map.Entry<Long, Integer> entry:wartosci) {
	        // Periods with a null sum are skipped, so no sum is stored for them.
	        if (entry.getValue() != null) {
            int s = entry.getValue();
	          modul.ustawSume(zakres.nrob, entry.getKey(), typS, s);
					}
	      }
      }
		return new Result();
		} catch (Exception ex) {
			return new Result(ex);
		}
  }

	public String getFiltrObj() {
	  return "LicznikDEMO|BL01v2|BL0.|BL0.p|Wyrazenie|Wagozasilacz";
	}	

	/**
	 * Trace: next gives A, then B, previous gives B again, then next gives B and C, so it prints
	 * :A :B :B :B :C.
	 */
	public static void main(String[] s) {
		ArrayList<String> lista = new ArrayList<String>();
		lista.add("A");
		lista.add("B");
		lista.add("C");
		lista.add("D");
		lista.add("E");
		lista.add("F");
		lista.add("G");
		lista.add("H");

		ListIterator<String> i = lista.listIterator();
		System.out.println(":" + i.next());
		System.out.println(":" + i.next());
		System.out.println(":" + i.previous());
		System.out.println(":" + i.next());
		System.out.println(":" + i.next());
	}

}
