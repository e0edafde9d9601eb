/*
 * Builds a CSV file of readings for the selected objects. generate first sets odT/doT via
 * zakresCzasowy, then loads each object's values with generujDane, which also tracks minT/maxT.
 * paramy then collects extra parameter names, and this order is required because paramy reads
 * Dane. Rows follow the first object's timestamps, and each object's column shows its nearest
 * value only if it lies within 10 s.
 */
package pl.garnetra.system.modul.raporty;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.modul.BazaDanych;

public class TabelaDanych extends Raport {
	
	private static final String DO = "Do";
	private static final String OD = "Od";
	private static final String ZAKRES = "Zakres";
	/**
	 * Holds one list per object in objs, in the same index order; generujDane fills it.
	 */
	protected ArrayList<SZOBValue>[] Dane;
	protected long doT;
	protected long odT;
	/**
	 * These start at the opposite extremes so the first sample sets both.
	 */
	protected long minT = Long.MAX_VALUE;
	protected long maxT = Long.MIN_VALUE;
	/**
	 * The separators are: field, date part, time part, date/time gap, and the leading-zero pad.
	 */
	protected static final String sre = ";";
	protected static final String mys = "-";
	protected static final String dkr = ":";
	protected static final String ods = " ";
	protected static final String zero = "0";
	protected Uzytkownik uzy;
	
	public TabelaDanych() {
		name = "Tabela danych (plik CSV)";
	}
	
	public static Atrybuty getForm() {
		ConfigUtil cf = new ConfigUtil();
		// The three times passed are now minus 403 days, now plus one hour, and now minus 24
		// hours; Do uses now as its third time.
		cf.addDateParametr(OD, System.currentTimeMillis()-403l*24l*60l*60l*1000l, System.currentTimeMillis()+60l*60l*1000l, System.currentTimeMillis()-24l*60l*60l*1000l);
		cf.addDateParametr(DO, System.currentTimeMillis()-403l*24l*60l*60l*1000l, System.currentTimeMillis()+60l*60l*1000l, System.currentTimeMillis());
		return cf.getForm();
	}
	
	public BaseObject generate(Uzytkownik uzy) {
		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend = true;
		wyObj.name = "Raport.csv";
		Calendar cal = zakresCzasowy();
		generujDane();
		Set<String> paramy = paramy();
	  
	  Writer wy = null;
	  try {
	    NumberFormat nf = NumberFormat.getNumberInstance();
		  nf.setGroupingUsed(false);
	  	Charset cs = null;
	  	// Prefers windows-1250, then utf-8, then the platform default. A lookup exception is
	  	// ignored so the fallback still applies.
	  	try {
	  	  String n = "windows-1250";
	    	if (Charset.isSupported(n)) cs = Charset.forName(n);
	    	n = "utf-8";
	    	if (cs == null && Charset.isSupported(n)) cs = Charset.forName(n);
	  	} catch (Exception ex) {}
	  	if (cs == null) cs = Charset.defaultCharset();
	  	
	  	wy = new OutputStreamWriter(new FileOutputStream(wyObj.file), cs);
			// The header is "Czas", then the object names, then each parameter name preceded by a
			// separator.
			wy.append("Czas" + sre);
			for (int i=0; i<objs.size(); i++) {
      	wy.append(objs.get(i).name);
	    	if (i<objs.size()-1) wy.append(sre);
	    }
	    for (String p:paramy) {
	      wy.append(sre);
	      wy.append(p);
	    }
		  wy.append("\r\n");
		  
	    // An empty or reversed range writes a message row and returns the file with no data rows.
	    if (doT <= odT) {
	    	wy.append("Nie prawidłowy zakres czasu!");
	    	wy.append(sre);
    	  wy.append("\r\n");
    	  wy.flush();
    	  wy.close();
    	  return wyObj;
	    }
      for (int i=0; i<Dane[0].size(); i++) {
      	cal.setTimeInMillis(Dane[0].get(i).time);
      	// Calendar months start at 0, hence +1. Minutes and seconds are zero-padded but hour and
      	// day are not, so hour 7, minute 4 and second 9 give "7:04:09".
      	wy.append(String.valueOf(cal.get(Calendar.YEAR))).append(mys);
      	wy.append(String.valueOf(cal.get(Calendar.MONTH)+1)).append(mys);
      	wy.append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append(ods);
      	wy.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).append(dkr);
      	int d = cal.get(Calendar.MINUTE);
      	if (d < 10) wy.append(zero);
      	wy.append(String.valueOf(d)).append(dkr);
      	d = cal.get(Calendar.SECOND);
      	if (d < 10) wy.append(zero);
      	wy.append(String.valueOf(d)).append(sre);
      	for (int j=0; j<Dane.length; j++) {
      		SZOBValue v = najblizszy(Dane[j], cal.getTimeInMillis());
      		if (v == null) {
      	  	wy.append(ods);
      		} else if (Math.abs(v.time-cal.getTimeInMillis()) < 10*1000) {
        		try {
        			// If getFloatValue fails, the raw value's string form is written instead.
        			wy.append(nf.format(v.getFloatValue()));
        		} catch (Exception ex) {
        			wy.append(String.valueOf(v.getValue()));
        		}
        		// Parameter fields follow the value, each closed by a separator; a missing
        		// parameter leaves an empty field.
        		if (!paramy.isEmpty()) {
        		  wy.append(sre);
        		  for (String k:paramy) {
        		    Object w = v.getValue(k);
        		    if (w != null) wy.append(String.valueOf(w)); 
      				  wy.append(sre);
        		  }
        		}
      		}
      		if (j<Dane.length-1) wy.append(sre);
        }
      	wy.append("\r\n");
      }
      wy.flush();
      wy.close();
	  } catch (Exception ex) {
	  	try {
  			wy.append("\r\n Błąd: " + ex);
        wy.flush();
  			wy.close();
	  	} catch (Exception ex1) {}
	    return wyObj;
	  }
		return wyObj;
	}
	
	/**
	 * Fetches each object by number over odT..doT, replacing a null result with an empty list so
	 * size() works later. An exception for one object is logged and leaves Dane[i] null.
	 */
	protected void generujDane() {
		int count = objs.size();
		Dane = new ArrayList[count];
		if (objs != null) {
      for (int i=0; i<count; i++) {
        try {
          Dane[i] = pobierzDane(odT, doT, objs.get(i).nr);
          if (Dane[i] == null) Dane[i] = new ArrayList<>();
          for (int d=0; d<Dane[i].size(); d++) {
        	  SZOBValue sV = Dane[i].get(d);
        	  if (sV.time < minT) minT = sV.time;
            if (sV.time > maxT) maxT = sV.time;
          }
        } catch (Exception ex) {
          SZOBLogger.logln("TabelaDanych.generujDane: " + ex);
        }
      }
    }
	}
	
	protected Set<String> paramy() {
	  Set<String> set = new HashSet<>(3);
	  // Parameter columns appear only with exactly one object. Keys come from every value's Params
	  // into a HashSet, so duplicates merge and column order is not fixed.
	  if (objs.size() == 1 && Dane[0] != null) {
  	  for (int i=0; i<Dane[0].size(); i++) {
  	    Params p = Dane[0].get(i).params();
  	    if (p != null) {
  	    	for (int j=0; j<p.size(); j++) {
            Object k = p.atrybuty().klucz(j);
            if (k != null) set.add(String.valueOf(k));
  	    	}
  	    }
  		}
	  }
		return set;
	}
	
	protected Calendar zakresCzasowy() {
		Calendar cal = Calendar.getInstance();
		doT = cal.getTimeInMillis();
		odT = cal.getTimeInMillis();
		// Without config or "Zakres", the range comes from the Od/Do date params with now passed
		// as the fallback date. Otherwise "2" starts at the 1st of the month and "1" at Monday
		// (DAY_OF_WEEK 2); any other value starts today. Hour and minute are zeroed, seconds are
		// not, and doT stays now.
		if (conf == null || conf.wartosc(ZAKRES) == null) {
		  Date tera = new Date();
		  odT = ConfigUtil.getDateConfParam(conf, OD, tera).getTime();
		  doT = ConfigUtil.getDateConfParam(conf, DO, tera).getTime();
		} else {
  		if ("2".equals(conf.wartosc(ZAKRES)))
  			cal.set(Calendar.DAY_OF_MONTH, 1);
  		else if ("1".equals(conf.wartosc(ZAKRES))) {
  			cal.set(Calendar.DAY_OF_WEEK, 2);
  		}
  		cal.set(Calendar.HOUR_OF_DAY, 0);
  		cal.set(Calendar.MINUTE, 0);
  		odT = cal.getTimeInMillis();
		}
		return cal;
	}
	
	/**
	 * Assumes times are ascending and scans until the distance grows, then returns the previous
	 * element. For times 0, 10, 20 and target 12, the distances are 12, 2 and 8, so at i=2 it
	 * returns 10. At i=0 the distance equals r, so index -1 is never read.
	 */
	protected SZOBValue najblizszy(ArrayList<SZOBValue> dane, long time) {
		if (dane.isEmpty()) return null;
		long r = Math.abs(dane.get(0).time-time);
		for (int i=0; i<dane.size(); i++) {
			if (r < Math.abs(dane.get(i).time-time)) return dane.get(i-1);
			r = Math.abs(dane.get(i).time-time);
		}
		return dane.get(dane.size()-1);
	}
	
	/**
	 * Queries by object name, while the overload below queries by object number; both use the
	 * first registered BazaDanych receiver.
	 */
	protected ArrayList<SZOBValue> pobierzDane(long odT, long doT, String nazwa) throws Exception {
  	EventDistributor ed = (EventDistributor) system;
    BazaDanych bd = (BazaDanych) ed.getReceiver(BazaDanych.class).get(0);
    SZOBObjReq req = new SZOBObjReq(nazwa, null);
  	req.from = odT;
  	req.to = doT;
  	SZOBObjRes res = bd.pobierz(req);
  	return res.values;
	}
	
	protected ArrayList<SZOBValue> pobierzDane(long odT, long doT, int nrob) throws Exception {
  	EventDistributor ed = (EventDistributor) system;
    BazaDanych bd = (BazaDanych) ed.getReceiver(BazaDanych.class).get(0);
    SZOBObjReq req = new SZOBObjReq(null, null);
  	req.nrob = nrob;
  	req.from = odT;
  	req.to = doT;
  	SZOBObjRes res = bd.pobierz(req);
  	return res.values;
	}

	public String getFiltrObj() {
	  return "LicznikDEMO|BL01v2|BL0.|BL0.p|Wyrazenie|Wagozasilacz";
	}	

}
