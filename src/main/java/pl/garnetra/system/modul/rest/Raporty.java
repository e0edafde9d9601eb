/*
 * Serves report requests over REST, with GET, PUT and POST all doing the same work. The JSON
 * request body is parsed, the requested objects are resolved and filtered by the client's group,
 * and the reports module is looked up once. Then either a heat map or a custom report is built and
 * streamed as JSON through the writer. Generation for both kinds is synchronized on this handler,
 * so concurrent requests generate one at a time. After a report is written, a system event
 * carrying the request JSON is distributed.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.KonfOb;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.BramaREST;
import pl.garnetra.system.modul.raporty.MapaCiepla;
import pl.garnetra.system.modul.raporty.RaportDowolny;

public class Raporty extends RestHendler{
	/**
	 * Looked up from the server's registered receivers on the first request and kept afterwards;
	 * it stays null while no such module is registered, and each request then retries the lookup.
	 */
	pl.garnetra.system.modul.Raporty modRaporty;
	public Raporty(SerwerSystemu SZOB, BramaREST rest, String context) {
		super(SZOB, rest, context);
	}
	@Override
	public void GET(Writer wr,String[] pr,Object obj, RestKlient kli,final HttpExchange ex) throws Exception {
		JSONObject reqObj = null;
		String nazwa = null;
		// Any parse failure, including a body that is not a JSON object, is swallowed so that
		// reqObj stays null and the request is rejected with 400.
		try { //bez nazwy raportu tak, jest custom
			try (Reader re = new InputStreamReader(ex.getRequestBody())){
				JSONParser pars = new JSONParser();
				reqObj = (JSONObject) pars.parse(re);
			}
		}catch (Exception e) {
			
		}
		if(reqObj==null) throw new HTTPException(400);
		List<KonfOb> obiekty = pobierzObiekty(reqObj, kli);
		// A missing "name" gives "custom", and any unrecognised name also reaches the custom
		// branch through the default case.
		nazwa = Objects.toString(reqObj.get("name"),"custom");	

		if(modRaporty==null) {
			List<EventReceiver> lista = SZOB.getReceiver(pl.garnetra.system.modul.Raporty.class);
			if(lista.size()>0) modRaporty = (pl.garnetra.system.modul.Raporty) lista.get(0);
		}
		if(modRaporty == null) throw new RestException(500, "Brak modułu Raporty");
		// Only a path with exactly two segments is served; the object list is resolved before this
		// check, so a bad list is still reported first.
		if(pr.length==2) {
			switch (nazwa) {
			case "heatmap":
				MapaCiepla mapaCiepla = new MapaCiepla(modRaporty,SZOB);
				mapaCiepla.ustawianiaZREST(reqObj);
				mapaCiepla.setObiekty(obiekty);
				List<List<long[]>> rapMC;
				synchronized(this){
					rapMC = mapaCiepla.genetareData();
				}
				odpowiedz200(ex);
				System.out.println("raporty:"+rapMC.size());
				System.out.println("obiekty:"+obiekty.size());
				System.out.println("odp:"+rapMC);
				drukujMapy(rapMC, obiekty, wr);
				break;

			case "custom":
			default:
				RaportDowolny rapDowolny = new RaportDowolny();
				rapDowolny.setSystem(SZOB);
				rapDowolny.setModul(modRaporty);
				ustawKonfig(rapDowolny,reqObj);
				// drukuj later loops over idy.length, so idy must be non-null again by the time
				// generation has finished.
				rapDowolny.idy = null;
				rapDowolny.setObiekty(obiekty);
				List<List<long[]>> rap;
				synchronized(this){
					rap = rapDowolny.generateData();
				}
				odpowiedz200(ex);
				drukuj(rapDowolny, rap, obiekty, wr);
				break;
			}
			SZOB.distribute(Event.systemEventEvent(kli, reqObj.toJSONString(), (byte) 0, null, 0, SystemEvent.RAPORT, 0));
		}else throw new HTTPException(400);
	}
	/**
	 * Writes {"data":[{"id":..,"name":..,"data":[{"<v[0]>":value},..]},..]}, with the row count
	 * taken from idy. rap and obiekty are indexed in parallel, so both need at least that many
	 * entries. With agr 0 a negative value prints null; otherwise the low 32 bits are read as a
	 * float, e.g. v[1]=0x3FC00000 prints 1.5, and NaN prints null.
	 */
	private void drukuj(RaportDowolny rapSzob, List<List<long[]>> rap, List<KonfOb> obiekty, Writer wr) throws IOException {
		int L=rapSzob.idy.length;

			wr.write("{\"data\":[");
			for(int i=0;i<L;i++) {
				KonfOb obiekt = obiekty.get(i);

				if(i>0) wr.write(',');
				wr.write('{');
				wr.write("\"id\":");
				wr.write(String.valueOf(obiekt.nr));
				wr.write(',');
				wr.write("\"name\":\"");
				wr.write(JSONObject.escape(obiekt.name));
				wr.write("\",");
				wr.write("\"data\":[");
				List<long[]> vL = rap.get(i);
				int vLS = vL.size();
				for(int j=0; j<vLS;j++) {
					final long[] v = vL.get(j);
					if(j>0) wr.write(',');
					wr.write('{');
					wr.write('\"');
					wr.write(String.valueOf(v[0]));
					wr.write("\":");
					if(rapSzob.agr==0) {
						if(v[1]<0) wr.write("null");
						else wr.write(String.valueOf(v[1]));
					}else {
						float f = Float.intBitsToFloat((int)v[1]);
						if(Float.isNaN(f)) wr.write("null");
						else wr.write(String.valueOf(f));
					}
					wr.write('}');
				}
				wr.write("]}");
			}
			wr.write("]}");
	}
	/**
	 * Heat-map output: {"data":[{"id":..,"name":..,"maps":[{"time":..,"id":..}]}]}. The row count
	 * comes from rap and obiekty is indexed in parallel. Unlike drukuj, it flushes the writer at
	 * the end.
	 */
	private void drukujMapy(List<List<long[]>> rap, List<KonfOb> obiekty, Writer wr) throws IOException {
		int L=rap.size();
		wr.write("{\"data\":[");
		for(int i=0;i<L;i++) {
			List<long[]> rapI = rap.get(i);
			KonfOb obiekt = obiekty.get(i);
			if(i>0) wr.write(',');
			wr.append("{\"id\":").append(String.valueOf(obiekt.nr)).append(',').append("\"name\":\""+JSONObject.escape(obiekt.name)+"\",").append("\"maps\":[");
			int vLS = rapI.size();
			for(int j=0; j<vLS;j++) {
				final long[] rapIJ = rapI.get(j);
				if(j>0) wr.write(',');
				wr.append("{\"time\":")
				.append(String.valueOf(rapIJ[0]))
				.append(",\"id\":")
				.append(String.valueOf(rapIJ[1])).append('}');
			}
			wr.write("]}");
		}
		wr.write("]}");
		wr.flush();
	}
	private void ustawKonfig(RaportDowolny rap, JSONObject reqObj) {
		String type = String.valueOf(reqObj.get("type"));
		try {
			// If either bound is missing or not numeric, both are replaced by a range covering the
			// seven days ending now.
			rap.odT = Long.parseLong(reqObj.get("from").toString());
			rap.doT= Long.parseLong(reqObj.get("to").toString());
		}catch (Exception e) {
			Calendar c = Calendar.getInstance();
			rap.doT = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, -7);
			rap.odT = c.getTimeInMillis();
		} 
		// A missing "type" becomes the string "null" and, like any unknown type, gets period 2,
		// the same as "daily".
		switch (type) {
		case "hourly":
			rap.okres = 1;
			break;
		case "daily":
			rap.okres = 2;
			break;
		case "weekly":
			rap.okres = 3;
			break;
		case "monthly":
			rap.okres = 4;
			break;
		case "yearly":
			rap.okres = 5;
			break;
		default:
			rap.okres = 2;
			break;
		}
		try {
			// A missing or non-numeric value leaves okresN unchanged.
			rap.okresN = Integer.parseInt(String.valueOf(reqObj.get("type_lenght")));
		} catch (Exception e) {	}
		try {
			
			// "aggregate" takes precedence over "agr". Only "sum" (2) and "average" (1) are
			// special; anything else is 0, which makes drukuj print integers instead of floats.
			Object o =reqObj.get("aggregate");
			if(o==null) o = reqObj.get("agr");
			switch (String.valueOf(o)) {
			case "sum":
				rap.agr = 2;
				break;
			case "average":
				rap.agr = 1;
				break;
			case "increase":
			case "count":
			case "gain":
			default:
				rap.agr = 0;
				break;
			}
		} catch (Exception e) {	}
		try {
			// Defaults to true; when present, any value other than "true" (case-insensitive) turns
			// it off.
			rap.zawęźWgHrm=true;
			Object o =reqObj.get("filterBySchedule");
			if(o!=null) rap.zawęźWgHrm = Boolean.parseBoolean(String.valueOf(o));
		} catch (Exception e) {	}
		
	}
	/**
	 * "counters" takes precedence over "objects". For an array, each element must be a Number or a
	 * ClassCastException leaves the method. Unknown numbers, objects from another group (client
	 * group 0 sees all) and duplicates are skipped, keeping the first-seen order. "all" selects
	 * objects with rodzaj 1 and status 0 in the client's group; under "counters" it also restricts
	 * them to the listed types. Anything else is rejected with 400.
	 */
	private List<KonfOb> pobierzObiekty(JSONObject reqObj, RestKlient kli) throws RestException {
		Object objects = reqObj.get("counters");
		if(objects==null) objects = reqObj.get("objects");
		List<KonfOb> lista=null;
		
		if(objects instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) objects;
			final int L=jsonArray.size();
			lista = new ArrayList<>(L);
			for(int i = 0;i<L; i++) {
				int nr = ((Number)jsonArray.get(i)).intValue();
				KonfOb konf = SZOB.objMan.ObjConfig.get(nr);
				if( konf!=null&&(kli.grupa==0||kli.grupa==konf.grupa)&&!lista.contains(konf)) {
					lista.add(konf);
				}
			}
		}else if(objects instanceof String && "all".equals(String.valueOf(objects))) {
			boolean liczniki = reqObj.get("counters")!=null;
			final List<String> typy=Arrays.asList("BL04","LicznikDEMO","Wyrazenie","DHIPC","DHIPC_HM");
			lista = SZOB.objMan.ObjConfig.values().parallelStream().
			filter(k->k.rodzaj==1&&k.status==0&&(!liczniki||typy.contains(k.type))&&(kli.grupa == 0 || k.grupa == kli.grupa)).
			collect(Collectors.toList());
		}else throw new RestException(400, "Nieprawidłowo określona lisat obiektów");
		return lista;
	}
	@Override
	public void PUT(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
		this.GET(wr, pr, obj, kli, ex);
	}
	@Override
	public void POST(Writer wr, String[] pr, Object obj, RestKlient kli,HttpExchange ex) throws Exception {
		this.GET(wr, pr, obj, kli, ex);
	}	
}
