/*
 * Serves REST requests for system objects: their configuration, their last and current states, and
 * the notification sub-resources. GET, PUT, POST and DELETE pick a branch from the number of path
 * segments in pr, where pr[2] holds one object number or a comma-separated list. Most reads send
 * an Event through rest.sendEvent and then block until a reply appears in the client's own queue
 * (kli.wiadomosci), or they wait on SZOB.objMan.czekajNaWartosc. The JSON is then written by hand
 * to the Writer. Configuration changes go through zapiszKonfOb, which sends event 32 or 33 and
 * waits for a confirmation. Notification paths are passed to one ObiektyPowiadomienia that all
 * instances share.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.KonfOb;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Harm;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.LongValue;
import pl.garnetra.object.Message;
import pl.garnetra.object.Param;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.Alarmy;
import pl.garnetra.system.modul.BramaREST;

public class Obiekty extends RestHendler
	{
	/**
	 * Object kinds accepted as the reply to pobierzObiekty. odczytajObiekty sorts this array in
	 * place so that binarySearch works on it, so after the first use its order is 1, 2, 11.
	 */
	private static final byte TYPY1[]={ 1, 11, 2 }; //typy odpytywania
	/**
	 * Only kind 0 is accepted as the reply carrying the last states.
	 */
	private static final byte TYP0[]={ 0 }; //typ odpowiedzi z ostatnimi stanami
	
	/**
	 * Static, so every Obiekty instance shares one notification handler. It is volatile because
	 * powiadomienia() checks it outside the lock.
	 */
	private static volatile ObiektyPowiadomienia pow; //dodatkowy handler dla powiadomień
	
	public Obiekty(SerwerSystemu SZOB, BramaREST rest, String context)
		{
		super(SZOB,rest,context);
		}
	
	/**
	 * Event 16 must be sent before odczytajObiekty, because the reply only reaches the client
	 * queue after that request. When nry is given, it is sorted in place, so the caller's array
	 * changes. For example, nry {7,3} becomes {3,7} and only objects 3 and 7 are kept.
	 */
	protected void ostatniStan(int[] nry, Writer wr, RestKlient kli, HttpExchange ex) throws Exception
		{
		//zapytanie o ostatnie stany, odpowiedź trafia do kolejki klienta
		Event evt=new Event((byte)16);
		evt.priorytet=1;
		evt.source=kli;
		evt.object=null;
		rest.sendEvent(evt);
		List<SZOBObj> lista=odczytajObiekty(TYP0,kli);
		if (nry!=null)
			{
			//1. posortowanie
			Arrays.sort(nry);
			//2. selekcja
			lista=lista.stream().filter(o -> Arrays.binarySearch(nry,o.nrob)>=0).collect(Collectors.toList());
			}
		drukujStan(lista,wr);
		odpowiedz200(ex);
		}
	
	/**
	 * Makes the same last-state request as ostatniStan but keeps only the object whose nrob
	 * matches. If none matches, null is passed to odpowiedzWgTypu. The match is cast to SZOBValue.
	 */
	protected void ostatniStanWartosc(int nrob, Writer wr, RestKlient kli, HttpExchange ex) throws Exception
		{
		//zapytanie o ostatnie stany, odpowiedź trafia do kolejki klienta
		Event evt=new Event((byte)16);
		evt.priorytet=1;
		evt.source=kli;
		evt.object=null;
		rest.sendEvent(evt);
		List<SZOBObj> lista=odczytajObiekty(TYP0,kli);
		// The no-cache headers have to be added before odpowiedzWgTypu sends the response.
		Headers hd=ex.getResponseHeaders();
		hd.add("Cache-Control","no-cache");
		hd.add("Pragma","no-cache");
		odpowiedzWgTypu((SZOBValue)lista.stream().filter(o -> nrob==o.nrob)
				.findAny().orElse(null),ex);
		}
	
	/**
	 * Wraps the objects as {"state":[...]} with commas only between entries. An empty list gives
	 * {"state":[]}.
	 */
	protected void drukujStan(List<SZOBObj> lista, Writer wr) throws Exception
		{
		wr.write("{\"state\":[");
		int L=lista.size();
		for (int i=0;i<L;i++)
			{
			SZOBObj obj=lista.get(i);
			if (i>0) wr.write(',');
			drukujStan(obj,wr);
			}
		wr.write("]}");
		}

	/**
	 * value is written only when it is non-null. msg is skipped when there are no params, or when
	 * the only param is the one under the null key (a bare text message). So a message with text
	 * plus one named param is written in full.
	 */
	protected void drukujStan(SZOBObj obj, Writer wr) throws Exception
		{
		wr.write('{');
		writeToJSON(wr,"id",obj.nrob);
		wr.write(',');
		writeToJSON(wr,"time",obj.time);
		wr.write(',');
		writeToJSON(wr,"src",obj.zrodlo);
		wr.write(',');
		writeToJSON(wr,"vtype",obj.typw);
		Object v=obj.getValue();
		if (v!=null)
			{
			wr.write(',');
			writeToJSON(wr,"value",v);
			}
		Params prms=obj.params();
		if (prms!=null && prms.size()>0)
			//nie ma potrzeby aby pakować samą wiadomość tekstową
			if (!(prms.size()==1 && prms.get(null)!=null))
				{
				wr.write(",\"msg\":");
				prms.writeToJSON(wr);
				}
		wr.write('}');
		}
	
	/**
	 * Asks for the whole object list with an update event built on SZOBObj kind 1, then accepts a
	 * reply whose first element has kind 1, 2 or 11.
	 */
	protected List<SZOBObj> pobierzObiekty(int[] nry, RestKlient kli) throws Exception
		{
		Event evt=Event.updateEvent(new SZOBObj((byte)1),kli);
		evt.priorytet=1;
		rest.sendEvent(evt);
		List<SZOBObj> lista=odczytajObiekty(TYPY1,kli);
		if (nry!=null) 
			//selekcja wg numerów
			lista=wybierzObiekty(lista,nry);
		return lista;
		}
	
	protected void wszystkie(int[] nry, Writer wr, RestKlient kli, HttpExchange ex) throws Exception
		{
		// The list is fetched before any response header is sent, so a failure while waiting never
		// produces a 200.
		List<SZOBObj> lista=pobierzObiekty(nry,kli);
		//wystawienie odpowiedzi - nagłówek
		odpowiedz200(ex);
		//wystawienie odpowiedzi - treść
		drukuj(lista,wr,kli);
		}

	/**
	 * The top-level key is the handler's context string, so the same output shape serves whatever
	 * path the handler is registered under.
	 */
	protected void drukuj(List<SZOBObj> lista, Writer wr, RestKlient kli) throws IOException, Exception
		{
		wr.write("{\"");
		wr.write(context);
		wr.write("\":[");
		for (int i=0;i<lista.size();i++)
			{
			SZOBObj obj=lista.get(i);
			if (i>0) wr.write(',');
			wr.write('{');
			wr.write("\"id\":");
			wr.write(String.valueOf(obj.nrob)); wr.write(',');
			wr.write("\"kind\":");
			wr.write(String.valueOf(obj.rodzaj)); wr.write(',');
			wr.write("\"name\":"); writeString(wr,obj.name); wr.write(',');
			wr.write("\"type\":\""); wr.write(obj.type); wr.write("\",");
			wr.write("\"collect\":"); wr.write(String.valueOf(obj.getValue("collect"))); wr.write(',');
			{wr.write("\"period\":"); LongValue lv=(LongValue)obj.getValue("period");
			wr.write(String.valueOf(lv.v)); wr.write(',');}
			wr.write("\"static\":"); wr.write(String.valueOf(obj.getValue("static"))); wr.write(',');
			wr.write("\"archive\":"); wr.write(String.valueOf(obj.getValue("archiwum"))); wr.write(',');
			writeToJSON(wr,"code",obj.getValue("kod"),true);
			writeToJSON(wr,"group",obj.getValue("grupa"),true);
			wr.write("\"status\":"); wr.write(String.valueOf(obj.getValue("status"))); wr.write(',');
			wr.write("\"link\":"); wr.write(String.valueOf(obj.getValue("lacze"))); wr.write(',');
			{BaseObject bo=obj.getValue("agent"); 
			if (bo!=null) { wr.write("\"agent\":\""); wr.write(String.valueOf(bo)); wr.write("\","); }}
			{SZOBBuf buf=(SZOBBuf)obj.getValue("obiekty");
			if (buf!=null)
				{
				wr.write("\"objects\":[");
				// Rewinding moves the read position back to 0, so every call prints the whole
				// buffer even after an earlier read left the position at the end.
				buf.bufor.rewind();
				IntBuffer ib=buf.bufor.asIntBuffer();
				while (ib.hasRemaining()) 
					{
					wr.write(String.valueOf(ib.get()));
					if (ib.hasRemaining()) wr.write(',');
					}
				wr.write("],");
				}}
			{Params p=(Params)obj.getValue("p"); 
			if (p!=null)
				{
				// Each attribute is written as a quoted string escaped by ucieczka. A null value,
				// or one whose text is null, becomes "".
				int r=p.atrybuty().rozmiar();
				wr.write("\"p\":[");
				for (int j=0;j<r;j++)
					{
					if (j>0) wr.write(',');
					wr.write('\"'); 
					Object pj=p.atrybuty().wartosc(j); //pusta pozycja (StringObj bez tekstu) jako ""
					wr.write(pj==null || pj.toString()==null ? "" : ucieczka(pj.toString())); 
					wr.write('\"');
					}
				wr.write(']'); wr.write(',');
				}}
			{BaseObject bo=obj.getValue("harms"); 
			if (bo!=null)
				{
				BaseObjectV bov=(BaseObjectV)bo;
				String s;
				int r=bov.size();
				wr.write("\"schedules\":[");
				for (int j=0;j<r;j++)
					{
					if (j>0) wr.write(',');
					// A Harm is written with naTekst and any other element with String.valueOf,
					// between quotes but without escaping.
					wr.write('\"'); bo=bov.elementAt(j); s=bo instanceof Harm ? ((Harm)bo).naTekst() : String.valueOf(bo); wr.write(s); wr.write('\"');
					}
				wr.write(']'); wr.write(',');
				}}
			// config is the last field and is always present ({} when missing), so no comma
			// follows it.
			wr.write("\"config\":");
			{Param prm=(Param)obj.getValue("config"); 
			if (prm!=null) prm.writeToJSON(wr);
			else wr.write("{}");}
			wr.write('}');
			}
		wr.write("]}");
		}
	
	protected List<SZOBObj> wybierzObiekty(List<SZOBObj> wszystkie, int[] nry)
		{
		// A single number is found with a linear search and gives a list of zero or one objects.
		// Otherwise nry is sorted in place for binarySearch. An empty nry takes that branch and
		// gives an empty list.
		if (nry.length==1)
			{
			List<SZOBObj> lista=new ArrayList<>(1);
			int nr=nry[0];
			SZOBObj wybrany=wszystkie.stream().filter(obj -> obj.nrob==nr)
				.findAny().orElse(null);
			if (wybrany!=null) lista.add(wybrany);
			return lista;
			}
		else
			{
			Arrays.sort(nry);			
			return wszystkie.stream().filter(obj -> Arrays.binarySearch(nry,obj.nrob)>=0)
				.collect(Collectors.toList());
			}
		}

	//! Odczytuje obiekty z kolejki komunikatów
	//! Zasadniczo powinny one przyjść po podanej komendzie wynikowej
	//! Komunikaty innych typów są pomijane, pusty komunikat daje pustą listę
	protected List<SZOBObj> odczytajObiekty(byte[] typy, RestKlient kli) throws Exception
		{
		// binarySearch below needs the kinds in ascending order, so the array is sorted here on
		// every call.
		if (typy!=null) Arrays.sort(typy);
		do 
			{
			// The wait is limited to 5000 so the loop wakes at least that often and checks again.
			// The method as a whole still waits with no time limit until a message arrives.
			synchronized (kli) { while (kli.wiadomosci.isEmpty()) kli.wait(5000); }
			// poll runs outside the lock, so another reader may have taken the message first. A
			// null result only starts a new wait.
			Message msg=kli.wiadomosci.poll();
			if (msg==null) continue;
			// An empty message is taken as an answer with no objects, and the caller gets an
			// immutable empty list.
			if (msg.v.isEmpty()) return Collections.EMPTY_LIST;
			BaseObject bo=msg.v.get(0);

			//śmieci
			if (!(bo instanceof SZOBObj)) continue;
			SZOBObj szobObj=(SZOBObj)bo;
			//śmieci
			if (Arrays.binarySearch(typy,szobObj.rodzaj)<0) continue;
			return msg.v.stream().map(b -> (SZOBObj)b).collect(Collectors.toList());
			} while (true);
		}
	
	private void odswierz(int nr, Writer wr, RestKlient kli, HttpExchange ex) throws Exception
		{
		// The rights check happens before any event is built, so a refused client never triggers a
		// poll of the object.
		if (!kli.sprawdzPrawoDoObiektu(SZOB.objMan.ObjConfig.get(nr)))
			throw new RestException(403,"Brak uprawnień do obiektu");
		Event evt=Event.updateEvent(new SZOBObj(nr),kli);
		evt.priorytet=1;
		// Blocks in czekajNaWartosc, with 25000 passed as its time limit, and only then sends the
		// 200 header.
		SZOBObj w=SZOB.objMan.czekajNaWartosc(nr,evt,25000);
		odpowiedz200(ex);
		drukujStan(w,wr);
		}

	private void odswierz(int[] nr, Writer wr, RestKlient kli, HttpExchange ex) throws Exception
		{
		// Every number is checked before anything is sent. One forbidden number in a list like 3,8
		// ends the whole request with 403, before any object is polled.
		Event[] evt=przygotujZdarzeniaDoOdpytania(nr,kli);
		SZOBObj[] w=SZOB.objMan.czekajNaWartosc(nr,evt);
		odpowiedz200(ex);
		drukujStan(Arrays.asList(w),wr);
		}

	private Event[] przygotujZdarzeniaDoOdpytania(int[] nr, RestKlient kli) throws RestException
		{
		int L=nr.length;
		Event[] evt=new Event[L];
		for (int i=0;i<L;i++)
			{
			if (!kli.sprawdzPrawoDoObiektu(SZOB.objMan.ObjConfig.get(nr[i])))
				throw new RestException(403,"Brak uprawnień do obiektu");
			evt[i]=Event.updateEvent(new SZOBObj(nr[i]),kli);
			evt[i].priorytet=1;
			}
		return evt;
		}
	
	/**
	 * Checks come in a set order: unknown object gives 404, missing rights give 403, and an empty
	 * value gives 400. The object number is set only after utworzStan, because utworzStan builds
	 * an object without one.
	 */
	protected void ustawStan(int nr, JSONObject json, Writer wr, RestKlient kli) throws Exception
		{
		KonfOb objKonf=SZOB.objMan.ObjConfig.get(nr);
		if (objKonf==null) throw new RestException(404,"Niema takiego obiektu. id:"+nr);
		if (!kli.sprawdzPrawoDoObiektu(objKonf))
			throw new RestException(403,"Brak uprawnień do obiektu");
		SZOBObj obj=utworzStan(json);
		if (obj.isEmpty()) throw new RestException(400,"Brak parametru value");
		obj.nrob=nr;
		Event evt=Event.setEvent(obj,kli);
		evt.priorytet=1;
		SZOBObj w=SZOB.objMan.czekajNaWartosc(nr,evt,25000);
		drukujStan(w,wr);
		}

	/**
	 * json-simple returns whole numbers as Long, so a JSON number normally takes the first branch.
	 * Strings, objects and a missing value (null) go to params().
	 */
	protected SZOBObj utworzStan(JSONObject json) throws Exception
		{
		SZOBObj obj=new SZOBObj();
		Object war=json.get("value");
		if (war instanceof Long) obj.setValue(((Long)war).longValue());
		else if (war instanceof Integer) obj.setValue(((Integer)war).intValue());
		else obj.setParams(params(war));
		return obj;
		}
	/*------------------------------------------------------------------------------------------------------*/
	@Override
	public void GET(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
		{
		// pr[2] is the object number or list. pr.length 2 returns all objects. Length 3 returns
		// all states, or the objects named in pr[2]. Lengths 4 to 6 pick a resource of the named
		// objects.
		switch (pr.length)
			{
			case 2:
				wszystkie(null,wr,kli,ex);
				break;
			case 3:
				if (pr[2].equals("state")) ostatniStan(null,wr,kli,ex);
				else if (pr[2].contains(",")) wszystkie(nryob(pr[2]),wr,kli,ex);
				else wszystkie(new int[]{nrob(pr[2])},wr,kli,ex);
				break;
			case 4:
				if ("notification".equals(pr[2])) powiadomienia().drukujObiektyDlaOdbiorcy(pr[3],wr,ex);
				else GET_zasob_obiektu(nryob(pr[2]),pr[3],wr,pr,kli,ex);
				break;
			case 5:
				if (pr[3].equals("state")) 
					switch (pr[4])
						{
						case "now":
							// A list is detected only by a comma after the first character. "5,6"
							// is a list, but ",6" is parsed as a single number.
							if (pr[2].indexOf(',')>0) odswierz(nryob(pr[2]),wr,kli,ex);
							else odswierz(nrob(pr[2]), wr, kli, ex);
							return;
						case "value":
							ostatniStanWartosc(nrob(pr[2]),wr,kli,ex);
							return;
						default:
							throw new HTTPException(400);
						}
				else GET_zasob_obiektu(nryob(pr[2]),pr[3],wr,pr,kli,ex);
				break;
			case 6:
				// Only <id>/state/now/value is served here. Any other path of this length goes to
				// GET_zasob_obiektu.
				if (pr[3].equals("state") && pr[4].equals("now") && pr[5].equals("value"))
					{
					int nr=nrob(pr[2]);
					if (!kli.sprawdzPrawoDoObiektu(SZOB.objMan.ObjConfig.get(nr)))
						throw new RestException(403,"Brak uprawnień do obiektu");
					Event evt=Event.updateEvent(new SZOBObj(nr),kli);
					evt.priorytet=1;
					odpowiedzWgTypu(SZOB.objMan.czekajNaWartosc(nr,evt,25000),ex);
					}
				else GET_zasob_obiektu(nryob(pr[2]),pr[3],wr,pr,kli,ex);
				break;
			default:
				throw new HTTPException(400);
			}
		}

	@Override
	public void PUT(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
		{
		// A body that cannot be parsed, or that is not a JSON object, ends the request with 400
		// before any routing.
		JSONObject reqObj = null;
		try 
			{
			Reader re = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
			JSONParser pars = new JSONParser();
			reqObj = (JSONObject) pars.parse(re);
			}
		catch(Exception E) { throw new HTTPException(400); }
		switch (pr.length)
			{
			case 2:
				{
				JSONArray tab = (JSONArray) reqObj.get(context);
				if (tab==null) throw new HTTPException(400);
				for (Object o : tab)
					{
					JSONObject json=(JSONObject)o;
					// -1 keeps whatever number the body holds, because
					// zapiszKonfOb(JSONObject,...) overrides the number only when nrob>=0.
					zapiszKonfOb(json,-1,kli);
					}
				}
				break;
			case 3:
				zapiszKonfOb(reqObj,nrob(pr[2]),kli);
				break;
			case 4:
				switch (pr[3])
					{
					case "state":
						ustawStan(nrob(pr[2]),reqObj,wr,kli);
						return;
					default:
						// PUT_zasob_obiektu accepts no resource names at present, so every path
						// other than state ends in 400.
						PUT_zasob_obiektu(nrob(pr[2]),pr[3],pr,wr,reqObj,kli,ex);
						return;
					}
			case 5:
				PUT_zasob_obiektu(nrob(pr[2]),pr[3],pr,wr,reqObj,kli,ex);
				break;
			default:
				throw new HTTPException(400);
			}
		}

	@Override
	public void POST(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
		{
		JSONObject reqObj = null;
		try 
			{
			Reader re = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
			JSONParser pars = new JSONParser();
			reqObj = (JSONObject) pars.parse(re);
			}
		catch(Exception e) { throw new HTTPException(400); }
		if (reqObj==null) throw new HTTPException(400);
		switch (pr.length)
			{
			case 2:
				{
				// Under "objects", a set of three forming a complete new object is tried first.
				// Otherwise each entry is created on its own.
				JSONArray tab = (JSONArray) reqObj.get("objects");
				if (tab!=null)
					{
					// The empty statement leaves nothing more to do once the set of three has been
					// saved.
					if (nowyKompletnyObiekt(tab,kli));
					else for (Object o : tab)
						{
						JSONObject json=(JSONObject)o;
						// Passing 0 sets konf.nr to 0, so zapiszKonfOb sends the create event 33
						// even if the body carried a number.
						zapiszKonfOb(json,0,kli);
						}
					}
				else zapiszKonfOb(reqObj,0,kli);
				break;
				}
			case 3:
				if ("notification".equals(pr[2])) 
					{
					powiadomienia().zapiszPowiadomienia(wr,reqObj);
					odpowiedz200(ex);
					}
				else throw new HTTPException(400);
				break;
			case 4:
				if ("notification".equals(pr[2]))
					{
					if ("webpush".equals(pr[3])) powiadomienia().zapiszOdbiorceWebPush(reqObj);
					else powiadomienia().zapiszOdbiorce(pr[3],reqObj);
					odpowiedz200(ex);
					}
				else throw new HTTPException(400);
				break;
			default:
				throw new HTTPException(400);
			}
		}
	/*------------------------------------------------------------------------------------------------------*/
	protected void GET_zasob_obiektu(int[] nrob, String zasob, Writer wr,
			String[] pr, RestKlient kli, HttpExchange ex) throws Exception
		{
		switch (zasob)
			{
			case "state":
				ostatniStan(nrob,wr,kli,ex);
				break;
			case "activate":
				// Only the first number is used. For activate/5,6, only object 5 changes.
				aktywujObiekt(nrob[0],true,kli);
				break;
			case "deactivate":
				aktywujObiekt(nrob[0],false,kli);
				break;
			default:
				throw new HTTPException(400);
			}
		}

	protected void PUT_zasob_obiektu(int nrob, String zasob, String[] pr, Writer wr, 
			JSONObject reqObj, RestKlient kli, HttpExchange ex) throws Exception
		{
		switch (zasob)
			{
			default:
				throw new HTTPException(400);
			}
		}
	/*------------------------------------------------------------------------------------------------------*/
	@Override
	public void DELETE(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
		{
		switch (pr.length)
			{
			case 3:
				{
				int[] nryob;
				// As in GET, a comma at index 0 does not mark a list.
				if (pr[2].indexOf(',',0)>0) nryob=nryob(pr[2]);
				else nryob=new int[]{nrob(pr[2])};
				for (int i=0;i<nryob.length;i++)
					usunObiekt(nryob[i],kli);
				break;
				}
			case 5:
				if ("notification".equals(pr[2]) && "webpush".equals(pr[3]))
					{
					powiadomienia().usunOdbiorceWebPush(nrob(pr[4]));
					odpowiedz200(ex);
					}
				else throw new HTTPException(400);
				break;
			default:
				throw new HTTPException(400);
			}
		}

	protected void usunObiekt(int nrob, RestKlient kli) throws Exception
		{
		// Status 2 marks the object as deleted. ustawStaus then answers 404 for it, so deleting
		// the same object twice fails the second time.
		ustawStaus(nrob,2,kli);
		}

	protected void aktywujObiekt(int nrob, boolean aktywuj, RestKlient kli) throws Exception
		{
		// activate maps to status 0 and deactivate to status 1.
		ustawStaus(nrob,aktywuj ? 0 : 1,kli);
		}
	
	protected void ustawStaus(int nrob, int status, RestKlient kli) throws Exception
		{
		// Looks in the object configurations first and then in the link configurations, so one
		// call covers both kinds of number.
		KonfOb konf=rest.SS.objMan.ObjConfig.get(nrob);
		if (konf==null) konf=rest.SS.objMan.LaczaKonf.get(nrob);
		if (konf==null || konf.status==2) 
			throw new RestException(404,"Niema takiego obiektu");
		if (!kli.sprawdzPrawoDoObiektu(konf))
			throw new RestException(403,"Brak uprawnień do obiektu");
		// The configuration entry is changed in place before it is saved, so the new status is set
		// in the shared entry even if the save is later refused.
		konf.status=status;
		zapiszKonfOb(konf,kli);
		}
	/*------------------------------------------------------------------------------------------------------*/
	protected void zapiszKonfOb(JSONObject obj, int nrob,RestKlient kli) throws Exception
		{
		KonfOb konf=konfOb(obj);
		if (nrob>=0) konf.nr=nrob;
		zapiszKonfOb(konf,kli);
		}

	/**
	 * Only a number already held by an existing entry is checked for rights. An unknown positive
	 * number is sent as an update without a check.
	 */
	protected void zapiszKonfOb(KonfOb konf, RestKlient kli) throws Exception
		{
		Event evt;
		if (konf.nr>0)
			{
			KonfOb istniejacy=rest.SS.objMan.ObjConfig.get(konf.nr);
			if (istniejacy==null) istniejacy=rest.SS.objMan.LaczaKonf.get(konf.nr);
			if (istniejacy!=null && !kli.sprawdzPrawoDoObiektu(istniejacy))
				throw new RestException(403,"Brak uprawnień do obiektu");
			}
		if (konf.nr>0) evt=new Event((byte)32);
		else evt=new Event((byte)33);
		//! Grupa klienta (jeśli ustawiona) zastępuje grupę obiektu
		if (kli.grupa != 0) konf.grupa = kli.grupa;
		evt.source=kli;
		evt.object2=konf;
		evt.priorytet=1;
		rest.sendEvent(evt);
		// Waits for the confirmation of the event just sent. A non-zero result type becomes a 400
		// carrying the server's message.
		Result res=potwierdzenie(kli);
		if (res.type!=0) throw new RestException(400,res.message);
		// For a create, the assigned number is copied back into konf, which nowyKompletnyObiekt
		// needs in order to chain the three saves.
		if (evt.type==33) konf.nr=res.nrob;
		}
	/*------------------------------------------------------------------------------------------------------*/
	private boolean nowyKompletnyObiekt(JSONArray json, RestKlient kli) throws Exception
		{
		if (json==null) return false;
		// Exactly three entries are needed. If two share a kind, the later one replaces the
		// earlier, so kinds 1,1,2 leave kA null and the method returns false.
		if (json.size()!=3) return false;
		KonfOb kO=null,kL=null,kA=null,k;
		JSONObject obj;
		for (int i=0;i<3;i++)
			{
			obj=(JSONObject)json.get(i);
			// All three entries are parsed before any save, so a malformed entry stops the method
			// before anything is created.
			k=konfOb(obj);
			switch (k.rodzaj)
				{
				case 1:
					kO=k;
					break;
				case 2:
					kL=k;
					break;
				case 11:
					kA=k;
					break;
				}
			}
		if (kO==null || kL==null || kA==null) return false;
		// Numbers are reset to 0 so that every save is a create (event 33).
		kO.nr=0; kL.nr=0; kA.nr=0;
		
		//najpierw łącze, bo obiekt potrzebuje jego numeru, a alarm numeru obiektu
		zapiszKonfOb(kL,kli);
		kO.lacze=kL.nr;
		zapiszKonfOb(kO,kli);
		kA.ustawObiekty(kO.nr);
		zapiszKonfOb(kA,kli);
		return true;
		}
	
	protected BaseObjectV regulyPowiadomienDlaObiektu(int nrob) throws Exception
		{
		// Only the first receiver registered for Alarmy is used.
		List<EventReceiver> lista=SZOB.getReceiver(Alarmy.class);
		//moduł Alarmy musi być zarejestrowany
		if (lista.size()>0 && lista.get(0) instanceof Alarmy)
			{
			Alarmy mod=(Alarmy)lista.get(0);
			Params sett=mod.getSettings();
			// Missing settings, or settings without a "reguly" vector, give null.
			if (sett==null) return null;
			if (!(sett.get("reguly") instanceof BaseObjectV)) return null;
			BaseObjectV regMod=(BaseObjectV)sett.get("reguly");
			BaseObjectV regObj=null;
			Params r;
			int N=regMod.size();
			for (int i=0;i<N;i++)
				{
				r=(Params)regMod.elementAt(i);
				// Only rules whose "ob" is an IntValue equal to nrob are collected. If none
				// matches, the result stays null.
				if (r.get("ob") instanceof IntValue)
					if (((IntValue)r.get("ob")).v==nrob)
						{
						if (regObj==null) regObj=new BaseObjectV();
						regObj.addElement(r);
						}
				}
			return regObj;
			}
		
		//Nie znaleziono modułu
		throw new RestException(500,"Brak modułu \"Alarmy\"");
		}
	
	private ObiektyPowiadomienia powiadomienia()
		{
		// Double-checked locking: the volatile field is read without the lock, and again inside
		// it, so only one handler is created. The first instance to call this becomes its
		// constructor argument for all later calls.
		if (pow==null) 
			synchronized(ObiektyPowiadomienia.class)
				{
				if (pow==null) 
					pow=new ObiektyPowiadomienia(this);
				}
		return pow;
		}
	/*------------------------------------------------------------------------------------------------------*/

	}
