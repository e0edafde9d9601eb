/*
 * Reads and rewrites the notification rules kept under "reguly" in the settings of the first
 * registered Alarmy module, answering REST calls about which recipients are alerted for which
 * objects. Each rule is a Params that targets one object through an IntValue "ob", or all objects
 * through "ob" "*" or a "typOb" value. Its "akcje" list holds Email, SMS or WebPush actions whose
 * "konfig" stores addresses, phone numbers or push subscriptions. Writing methods fetch the
 * module's settings, create "reguly" when absent, edit rules and actions in place, and pass the
 * whole settings object to sendSettingEventAndWait.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.ByteValue;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.EventReceiver;

public class ObiektyPowiadomienia {

	/**
	 * Owning REST module; it supplies the receiver lookup through SZOB and the 200 response start
	 * used when printing.
	 */
	private final Obiekty REST;
	/**
	 * Static cache filled by alarmy() on its first successful lookup and shared by every instance;
	 * obiektyDlaOdbiorcy and the per-object zapiszPowiadomienia look the module up on their own
	 * instead.
	 */
	private static pl.garnetra.system.modul.Alarmy modAlarmy;

	public ObiektyPowiadomienia (Obiekty rest) {
		REST = rest;
	}
	
	/**
	 * Sends the 200 header, then writes {"recipient":"<odb>","objects":[...]} with numbers from
	 * obiektyDlaOdbiorcy without an action-name filter; a null result gives an empty array.
	 * Example: objects {3, 7} give "objects":[3,7], since the first number is written bare and
	 * each later one is prefixed with a comma. The order follows HashSet iteration, so it is not
	 * fixed.
	 */
	protected void drukujObiektyDlaOdbiorcy (String odb, Writer wr, HttpExchange ex) throws Exception {
		Set<Integer> obiekty = obiektyDlaOdbiorcy(odb, null);
		REST.odpowiedz200(ex);
		wr.write('{');
		wr.append("\"recipient\":\"").append(odb).append("\",");
		wr.append("\"objects\":[");
		if (obiekty != null) {
			Iterator<Integer> it = obiekty.iterator();
			if (it.hasNext()) 
				wr.append(it.next().toString());
			// The lambda may not throw the checked IOException, so a failed write here is caught
			// and the loop goes on.
			it.forEachRemaining(i -> {
				try {
					wr.append(',');
					wr.write(i.toString());
				} catch (Exception e) {
				}
			});
		}
		wr.append(']');
		wr.write('}');
	}
	
	/**
	 * Collects the numbers of objects whose per-object rule has an action sending to odb; rules
	 * keyed by "*" or "typOb" are not examined. When pow is given, only actions whose "nazwa" text
	 * equals it count. Returns null when settings or a rule list is missing, and throws a 500
	 * RestException when no Alarmy module is registered.
	 */
	protected Set<Integer> obiektyDlaOdbiorcy (String odb, String pow) throws Exception {
		List<EventReceiver> lista = REST.SZOB.getReceiver(pl.garnetra.system.modul.Alarmy.class);
		Set<Integer> obiekty = new HashSet<>();
		if (lista.size() > 0 && lista.get(0) instanceof pl.garnetra.system.modul.Alarmy) {
			pl.garnetra.system.modul.Alarmy mod = (pl.garnetra.system.modul.Alarmy)lista.get(0);
			Params sett = mod.getSettings();
			if (sett == null || !(sett.get("reguly") instanceof BaseObjectV)) return null;
			BaseObjectV regMod = (BaseObjectV)sett.get("reguly");
			int N = regMod.size();
			for (int i = 0; i < N; i++) {
				Params r = (Params)regMod.elementAt(i);
				if (r.get("ob") instanceof IntValue) {
					BaseObjectV akcje = (BaseObjectV)r.get("akcje");
					if (akcje != null) {
						int aN = akcje.size();
						for (int ai = 0; ai < aN; ai++) {
							Params a = (Params)akcje.elementAt(ai);
							// Name filter: with pow "SMS", Email and WebPush actions are skipped
							// by nulling a.
							if (pow != null && !pow.equals(String.valueOf(a.get("nazwa")))) a = null;
							if (a != null) {
								Params aKonf = (Params)a.get("konfig");
								if (aKonf != null) {
									// "tel" is read before "email", so an action holding both is
									// matched on phones only; an action with neither is skipped.
									Object aOdb = aKonf.get("tel");
									if (aOdb == null) aOdb = aKonf.get("email");
									if (aOdb == null) continue;
									int nrob = ((IntValue)r.get("ob")).v;
									if (aOdb instanceof BaseObjectV) {
										BaseObjectV boV = (BaseObjectV)aOdb;
										boV.v.stream()
											.filter(bo -> bo.equals(odb))
											.findAny()
											.ifPresent(o -> obiekty.add(nrob));
									} else {
										if (aOdb.toString().contains(odb)) obiekty.add(nrob);
									}
								}
							}
						}
					}
				}
			}
			return obiekty;
		} else {
			throw new RestException(500, "Brak modułu \"Alarmy\"");
		}
	}
	
	/**
	 * Expects {"notification":[{"id":n,"recipients":[...]},...]} and hands each entry to the
	 * per-object overload, which sends the settings itself, so one request can raise several
	 * settings events. The writer is not used.
	 */
	protected void zapiszPowiadomienia (Writer wr, JSONObject reqObj) throws Exception {
		JSONArray powT = (JSONArray)reqObj.get("notification");
		int N = powT.size();
		for (int i = 0; i < N; i++) {
			JSONObject pow = (JSONObject)powT.get(i);
			zapiszPowiadomienia(((Number)pow.get("id")).intValue(), (JSONArray)pow.get("recipients")); 
		}
	}
	
	/**
	 * Replaces the Email and SMS recipients of object nrob with those in odbiorcy. Every rule
	 * whose "ob" equals nrob has its SMS and Email actions swapped through nadpiszAkcjePowiadomien
	 * while other actions stay; when no such rule exists, four new rules are created. Throws a 500
	 * RestException when no Alarmy module is registered.
	 */
	protected void zapiszPowiadomienia (int nrob, JSONArray odbiorcy) throws Exception {
		List<EventReceiver> lista = REST.SZOB.getReceiver(pl.garnetra.system.modul.Alarmy.class);
		if (lista.size() > 0 && lista.get(0) instanceof pl.garnetra.system.modul.Alarmy) {
			pl.garnetra.system.modul.Alarmy mod = (pl.garnetra.system.modul.Alarmy)lista.get(0);
			Params sett = mod.getSettings();
			if (sett == null) sett = new Params();
			BaseObjectV reguly = (BaseObjectV)sett.get("reguly");
			// Built once and reused for every matching rule, so the same action objects end up in
			// each of them, and a rule without "akcje" receives this very list.
			BaseObjectV akcje = przygotujAkcje(odbiorcy);
			if (reguly == null) {
				reguly = new BaseObjectV();
				sett.set("reguly", reguly);
			}
			boolean jest = false;
			int N = reguly.size();
			for (int i = 0; i < N; i++) {
				Params reg = (Params)reguly.elementAt(i);
				if (reg.get("ob") instanceof IntValue) {
					IntValue ob = (IntValue)reg.get("ob");
					if (ob.v == nrob) {
						reg.set("akcje", nadpiszAkcjePowiadomien((BaseObjectV)reg.get("akcje"), akcje));
						jest = true;
					}
				}
			}
			if (!jest) przygotujReguly(nrob, akcje, reguly);
			mod.sendSettingEventAndWait(sett);
		} else {
			throw new RestException(500, "Brak modułu \"Alarmy\"");
		}
	}
	
	/**
	 * Drops existing SMS and Email actions and keeps others, such as WebPush, then appends
	 * the elements of akcjePow. With no current actions, the new list is returned as it is.
	 */
	private BaseObjectV nadpiszAkcjePowiadomien (BaseObjectV akcje0, BaseObjectV akcjePow) {
		if (akcje0 == null) return akcjePow;
		akcje0.v.removeIf(bo -> {
			if (bo instanceof Params) {
				String nazwaA = Objects.toString(((Params)bo).get("nazwa"), null);
				return "SMS".equals(nazwaA) || "Email".equals(nazwaA);
			}
			return false;
		});
		// New actions go after the kept ones: [WebPush, SMS] with [Email] becomes [WebPush,
		// Email].
		akcje0.v.addAll(akcjePow.v);
		return akcje0;
	}
	
	/**
	 * Appends four rules for object nrob, each with a list built from akcje's elements: names
	 * robc, rozc, robz and robk plus nrob (for 7: "robc7", "rozc7", "robz7", "robk7") with typ 2,
	 * 1, 3 and 100. Only the typ 3 rule also gets "koniec" 0, and all four share one IntValue for
	 * "ob". A null reguly is replaced by a new list, which is returned.
	 */
	protected BaseObjectV przygotujReguly (int nrob, BaseObjectV akcje, BaseObjectV reguly) {
		if (reguly == null) reguly = new BaseObjectV();
		IntValue nrobBO = new IntValue(nrob);
		Params reg = new Params();
		reg.set("nazwa", new StringObj("robc"+nrob));
		reg.set("ob", nrobBO);
		reg.set("typ", new ByteValue((byte)2));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("rozc"+nrob));
		reg.set("ob", nrobBO);
		reg.set("typ", new ByteValue((byte)1));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("robz"+nrob));
		reg.set("ob", nrobBO);
		reg.set("typ", new ByteValue((byte)3));
		reg.set("koniec", Integer.valueOf(0));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("robk"+nrob));
		reg.set("ob", nrobBO);
		reg.set("typ", new ByteValue((byte)100));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		return reguly;
	}
	
	/**
	 * Builds the same four rule kinds as przygotujReguly without an object number, named rwbc,
	 * rwzc, rwbz and rwbk. Each targets, through "typOb", the object type read from the module
	 * config "typ", which falls back to "BL04" when that key has no value. Only when reading the
	 * config throws does typOb stay null, and the rules then use "ob" "*" instead.
	 */
	protected BaseObjectV przygotujRegulyDlaWszystkich (BaseObjectV akcje, BaseObjectV reguly) {
		if (reguly == null) reguly = new BaseObjectV();
		String typOb = null;
		try {
			typOb = alarmy().getConfig().wartTekst("typ");
			if (typOb == null) typOb = "BL04"; //domyślny typ obiektu
		} catch (Exception e) {
		} 
		Params reg = new Params();
		reg.set("nazwa", new StringObj("rwbc"));
		if (typOb == null) {
			reg.set("ob", "*");
		} else {
			reg.set("typOb", typOb);
		}
		reg.set("typ", new ByteValue((byte)2));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("rwzc"));
		if (typOb == null) {
			reg.set("ob", "*");
		} else {
			reg.set("typOb", typOb);
		}
		reg.set("typ", new ByteValue((byte)1));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("rwbz"));
		if (typOb == null) {
			reg.set("ob", "*");
		} else {
			reg.set("typOb", typOb);
		}
		reg.set("typ", new ByteValue((byte)3));
		reg.set("koniec", Integer.valueOf(0));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		reg = new Params();
		reg.set("nazwa", new StringObj("rwbk"));
		if (typOb == null) {
			reg.set("ob", "*");
		} else {
			reg.set("typOb", typOb);
		}
		reg.set("typ", new ByteValue((byte)100));
		reg.set("akcje", BaseObjectV.fromObjectVector(akcje.v));
		reguly.addElement(reg);
		return reguly;
	}

	protected BaseObjectV przygotujAkcje (JSONArray odbiorcy) {
		Set emaile = new HashSet<>(), smsy = new HashSet<>();
		int N = odbiorcy.size();
		for (int i = 0; i < N; i++) {
			String s = odbiorcy.get(i).toString();
			if (s.indexOf('@') > 0) {
				emaile.add(s); //ewentualnie jest adresem email
			} else {
				smsy.add(s);
			}
		}
		BaseObjectV akcje = new BaseObjectV();
		if (!emaile.isEmpty()) dodajAkcjeEmail(akcje, emaile);
		if (!smsy.isEmpty()) dodajAkcjeSMS(akcje, smsy);
		return akcje;
	}
	
	/**
	 * Appends one Email action whose konfig "email" holds all the given addresses as a list.
	 */
	private void dodajAkcjeEmail (BaseObjectV akcje, Collection<Object> odbiorcy) {
		Params a = new Params();
		a.set("nazwa", "Email");
		Params k = new Params();
		k.set("email", BaseObjectV.fromObjectVector(odbiorcy));
		a.set("konfig", k);
		akcje.addElement(a);
	}
	
	/**
	 * Appends one SMS action whose konfig "tel" holds all the given numbers as a list.
	 */
	private void dodajAkcjeSMS (BaseObjectV akcje, Collection<Object> odbiorcy) {
		Params a = new Params();
		a.set("nazwa", new StringObj("SMS"));
		Params k = new Params();
		k.set("tel", BaseObjectV.fromObjectVector(odbiorcy));
		a.set("konfig", k);
		akcje.addElement(a);
	}
	
	/**
	 * Takes the raw "push" value of a request. Because the lambda argument is typed Object, array
	 * elements come back here, so nested arrays are walked too; single objects go to the
	 * JSONObject overload and other values are ignored.
	 */
	private void dodajSubskrypcjeDoAkcji (Params akcja, Object reqObj) {
		if (reqObj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)reqObj;
			jsonArray.forEach(subi -> dodajSubskrypcjeDoAkcji(akcja, subi));
		} else if (reqObj instanceof JSONObject) {
			dodajSubskrypcjeDoAkcji(akcja, (JSONObject)reqObj);
		}
	}
	
	/**
	 * Adds one subscription unless one with the same endpoint is already stored; input without
	 * "endpoint" is ignored. Expects konfig and its "sub" list to exist, as pustaAkcjaWebPush
	 * creates them.
	 */
	private void dodajSubskrypcjeDoAkcji (Params akcja, JSONObject nowaSub) {
		String endpoint = Objects.toString(nowaSub.get("endpoint"), null);
		if (endpoint == null) return;
		Params k = (Params)akcja.get("konfig");
		BaseObjectV sub = (BaseObjectV)k.get("sub");
		if (sub.v.stream()
				.filter(bo -> ((Params)bo).get("endpoint").equals(endpoint))
				.findAny()
				.isPresent()
		) return; //podana subskrypcja już istnieje
		sub.addElement(utworzSubskrypcjeWebPush(nowaSub));
	}
	
	/**
	 * Copies only endpoint, auth and p256dh from the request object.
	 */
	private Params utworzSubskrypcjeWebPush (JSONObject obj) {
		Params sub = new Params();
		sub.set("endpoint", obj.get("endpoint"));
		sub.set("auth", obj.get("auth"));
		sub.set("p256dh", obj.get("p256dh"));
		return sub;
	}
	
	/**
	 * Returns a WebPush action whose konfig "id" equals id, or null. An action without konfig or
	 * id, or with an id that is not an IntValue, throws inside the filter and is treated as not
	 * matching.
	 */
	private Params znajdzAkcjeWebPush (BaseObjectV akcje, int id) {
		return (Params)akcje.v.stream()
			.filter(o -> {
				Params akcja = (Params)o;
				if ("WebPush".equals(akcja.get("nazwa").toString())) {
					try {
						Params k = (Params)akcja.get("konfig");
						return ((IntValue)k.get("id")).v == id;
					} catch (Exception e) {}
				}
				return false;
			})
			.findAny()
			.orElse(null);
	}
	
	/**
	 * Removes the recipient from every action and drops each action whose count comes back 0. The
	 * counts are never negative, so a sum of 0 means no action is left and zapiszOdbiorce deletes
	 * the rule. A null list gives 0.
	 */
	protected int usunOdbiorceZAkcji (BaseObjectV akcje, String odbiorca, int typOdb) {
		if (akcje == null) return 0;
		int s = 0;
		Iterator<BaseObject> it = akcje.iterator();
		while (it.hasNext()) {
			Params akcja = (Params)it.next();
			int si = usunOdbiorceZAkcji(akcja, odbiorca, typOdb);
			if (si == 0) it.remove();
			s += si;
		}
		return s;
	}
	
	/**
	 * Returns how much of the action remains after removing odbiorca, where 0 lets the caller drop
	 * the action. typOdb 0 edits konfig "email", 1 edits "tel" and 2 edits WebPush subscriptions.
	 * An action lacking the key being edited, such as an SMS action when an email is removed,
	 * returns 1 and is kept; a missing konfig or an unhandled value type returns 0.
	 */
	protected int usunOdbiorceZAkcji (Params akcja, String odbiorca, int typOdb) {
		Params konfig = (Params)akcja.get("konfig");
		if (konfig == null) return 0;
		Object o = null;
		String klucz = null;
		switch (typOdb) {
		case 0: //email
			klucz = "email";
			break;
		case 1: //tel
			klucz = "tel";
			break;
		case 2:
			if (Objects.equals("WebPush", Objects.toString(akcja.get("nazwa"), null))) {
				o = konfig.get("sub");
				if (o instanceof BaseObjectV) {
					BaseObjectV bov = (BaseObjectV)o;
					// Subscriptions are matched by endpoint suffix, and the count left decides
					// whether the WebPush action survives.
					bov.v.removeIf(s -> {
						Params sub = (Params)s;
						String ep = Objects.toString(sub.get("endpoint"), null);
						return ep != null && ep.endsWith(odbiorca); //odbiorca to identyfikator subskrypcji
					});
					return bov.size();
				} 
			} 
			// Non-WebPush actions, and WebPush actions without a sub list, are left as they are
			// and kept.
			return 1;
		}
		o = konfig.get(klucz);
		if (o == null) return 1;
		if (o instanceof BaseObjectV) {
			BaseObjectV boV = (BaseObjectV)o;
			// Every equal element is removed and the remaining size is returned, so removing the
			// only address drops the action.
			boV.v.removeIf(bo -> bo.equals(odbiorca));
			return boV.size();
		} else if (o instanceof StringObj) {
			//usunięcie odbiorcy z listy rozdzielonej przecinkami
			StringObj strObj = (StringObj)o;
			// A whole-string match empties the text and reports 0.
			if (strObj.str.equals(odbiorca)) {
				strObj.str = "";
				return 0;
			} else {
				// Removing the first entry also drops the comma after it ("a,b" minus "a" gives
				// "b"). Otherwise the comma before it is dropped ("a,b,c" minus "b" gives "a,c").
				// Apart from an exact match, the result is 1 whether or not anything was found.
				int i = indeksWpisu(strObj.str, odbiorca);
				if (i == 0) {
					strObj.str = strObj.subSequence(odbiorca.length() + 1, strObj.length()).toString();
				} else if (i > 0) {
					strObj.str = strObj.str.substring(0, i - 1).concat(strObj.str.substring(i + odbiorca.length()));
				}
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Index of the whole entry wpis in the comma-separated lista, or -1 when absent.
	 */
	private static int indeksWpisu (String lista, String wpis) {
		// Wrapping both sides in commas lets only whole entries match: for lista "ab,b" and wpis
		// "b" the search finds ",b," at 3 in ",ab,b,", which is also where "b" starts in lista,
		// while the "b" inside "ab" is passed over.
		return ("," + lista + ",").indexOf("," + wpis + ",");
	}
	
	/**
	 * Adds odbiorca to each action that holds the matching key and sums the per-action results.
	 * When every action returns -1, or the list is empty (sum 0 equals -0), a new Email (typOdb 0)
	 * or SMS (typOdb 1) action for just this recipient is appended. Example: [WebPush] with typOdb
	 * 0 gives -1 == -1, so an Email action is added; [Email, SMS] gives 1 + (-1) = 0, not -2, so
	 * none is.
	 */
	protected void dodajOdbiorceDoAkcji (BaseObjectV akcje, String odbiorca, int typOdb, JSONObject reqObj) {
		if (akcje == null) return;
		int s = 0;
		int N = akcje.size();
		for (int i = 0; i < N; i++) {
			s += dodajOdbiorceDoAkcji((Params)akcje.elementAt(i), odbiorca, typOdb, reqObj);
		}
		if (s == -akcje.size()) switch (typOdb) {
		case 0: //email
			{
				List<Object> lista = new ArrayList<>(1);
				lista.add(odbiorca);
				dodajAkcjeEmail(akcje, lista);
			}
			break;
		case 1: //tel
			{
				List<Object> lista = new ArrayList<>(1);
				lista.add(odbiorca);
				dodajAkcjeSMS(akcje, lista);
			}
			break;
		}
	}
	
	/**
	 * Returns -1 when the action has no place for this recipient type (key absent, or a
	 * non-WebPush action for typOdb 2), 1 when the recipient was added, and 0 when it was already
	 * present, konfig is missing or the value type is unhandled. For a WebPush action it creates
	 * "sub" when absent, appends the subscription from reqObj and returns the new count.
	 */
	protected int dodajOdbiorceDoAkcji (Params akcja, String odbiorca, int typOdb, JSONObject reqObj) {
		Params konfig = (Params)akcja.get("konfig");
		if (konfig == null) return 0;
		Object o = null;
		switch (typOdb) {
		case 0: //email
			o = konfig.get("email");
			break;
		case 1: //tel
			o = konfig.get("tel");
			break;
		case 2:
			if (Objects.equals("WebPush", Objects.toString(akcja.get("nazwa"), null))) {
				BaseObject bo = konfig.get("sub");
				BaseObjectV suby;
				if (bo instanceof BaseObjectV) {
					suby = (BaseObjectV)bo;
				} else {
					suby = new BaseObjectV();
					konfig.set("sub", suby);
				}
				Params s = new Params();
				s.set("endpoint", reqObj.get("endpoint"));
				s.set("auth", reqObj.get("auth"));
				s.set("p256dh", reqObj.get("p256dh"));
				suby.addElement(s);
				return suby.size();
			} else {
				return -1;
			}
		}
		if (o == null) return -1;
		if (o instanceof BaseObjectV) {
			BaseObjectV boV = (BaseObjectV)o;
			if (!boV.v.stream()
				.filter(bo -> bo.equals(odbiorca))
				.findAny()
				.isPresent()
			) {
				boV.addElement(odbiorca);
				return 1;
			}
		} else if (o instanceof StringObj) {
			StringObj strObj = (StringObj)o;
			if (indeksWpisu(strObj.str, odbiorca) < 0) {
				//dopisanie odbiorcy do listy rozdzielonej przecinkami
				StringBuilder sb = new StringBuilder();
				sb.append(strObj.str);
				sb.append(',').append(odbiorca);
				strObj.str = sb.toString();
				// Example: "a,b" plus "c" becomes "a,b,c".
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Parses a WebPush registration. "objects" (or "counters") is an array of object numbers or
	 * the text "all", the user id comes from "userId" or "id", and the "push" subscription may be
	 * absent. An unparsable id gives 400, as does a missing or malformed object list unless "all"
	 * was sent. alarmy() runs first, so a missing module fails with 500 before any parsing.
	 */
	protected void zapiszOdbiorceWebPush (JSONObject reqObj) throws Exception {
		alarmy();
		int[] obiekty = null;
		boolean obiektyWszystkie = false;
		Object odbiorca = null;
		try {
			Object o = reqObj.get("objects");
			if (o == null) o = reqObj.get("counters");
			if (o instanceof JSONArray) {
				JSONArray jA = (JSONArray)o;
				int N = jA.size();
				obiekty = new int[N];
				Set<Integer> obiektyBezReguly = new HashSet<>(N);
				for (int i = 0; i < N; i++) {
					int nrob = ((Number)jA.get(i)).intValue();
					obiekty[i] = nrob;
					obiektyBezReguly.add(nrob);
				}
				// Sorted because the per-object overload looks numbers up with
				// Arrays.binarySearch.
				Arrays.sort(obiekty);
			} else if (o != null) {
				obiektyWszystkie = o.toString().equals("all");
			}
		} catch (Exception e) {
			// A parse failure, such as a non-number element, leaves obiekty null and ends in the
			// 400 below.
			obiekty = null;
		}
		
		int id;
		try {
			Object o = reqObj.get("userId");
			if (o == null) o = reqObj.get("id");
			id = Integer.parseInt(o.toString());
		} catch (Exception E) {
			throw new RestException(400, "Brak id");
		}
		try {
			odbiorca = reqObj.get("push");
		} catch (Exception e) {}
		
		if (obiektyWszystkie) {
			zapiszOdbiorceWebPush(id, odbiorca);
		} else {
			if (obiekty == null) throw new RestException(400, "");
			zapiszOdbiorceWebPush(id, obiekty, odbiorca);
		}
		
	}
	
	/**
	 * Puts user id's WebPush action on the listed objects (obiekty must be sorted) and takes it
	 * off the others. Listed objects' rules gain the action, with sub added when given. Unlisted
	 * objects, and all-object or type rules, lose it, and rules left empty are deleted. Listed
	 * objects with no per-object rule get four new rules before the settings are sent.
	 */
	protected void zapiszOdbiorceWebPush (int id, int[] obiekty, Object sub) throws Exception {
		int N = obiekty.length;
		Set<Integer> obiektyBezReguly = new HashSet<>(N);
		for (int i = 0; i < N; i++) obiektyBezReguly.add(obiekty[i]);
		Params sett = alarmy().getSettings();
		if (sett == null) sett = new Params();
		BaseObjectV reguly = (BaseObjectV)sett.get("reguly");
		if (reguly == null) {
			reguly = new BaseObjectV();
			sett.set("reguly", reguly);
		}
		Params akcjaDomyslna = null;
		// Without a new subscription the user's existing action, or one new empty action, is
		// reused, so the same Params instance goes into every rule that gains it.
		if (sub == null) akcjaDomyslna = znajdzAkcjeWebPushWRegulach(reguly, id);
		
		Iterator<BaseObject> regultIt = reguly.iterator();
		while (regultIt.hasNext()) {
			Params reg = (Params)regultIt.next();
			if (reg.get("ob") instanceof IntValue) {
				IntValue ob = (IntValue)reg.get("ob");
				// Any per-object rule counts here, even one without "akcje", so such an object
				// gets no new rules below.
				obiektyBezReguly.remove(ob.v);
				BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
				if (akcje != null) {
					Params akcja = znajdzAkcjeWebPush(akcje, id);
					if (Arrays.binarySearch(obiekty, ob.v) >= 0) {
						if (sub != null) {
							if (akcja == null) {
								akcja = pustaAkcjaWebPush(id);
								akcje.addElement(akcja);
							}
							dodajSubskrypcjeDoAkcji(akcja, sub);
						} else {
							if (akcja == null) akcje.addElement(akcjaDomyslna);
						}
					} else {
						if (akcja != null) {
							akcje.remove(akcja);
							if (akcje.size() == 0) regultIt.remove();
						}
					}
				}
			} else {
				Object o = reg.get("ob");
				Object tO = reg.get("typOb");
				if (tO != null || (o instanceof StringObj) && o.toString().equals("*")) { //reguła dla wszystkich obiektów lub typu obiektów
					BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
					if (akcje != null) {
						Params akcja = znajdzAkcjeWebPush(akcje, id);
						if (akcja != null) {
							akcje.remove(akcja);
							if (akcje.size() == 0) regultIt.remove();
						}
					}
				}
			}
		}
		
		if (!obiektyBezReguly.isEmpty()) {
			//tworzymy reguły dla obiektów, które ich jeszcze nie mają
			BaseObjectV reguly0 = (BaseObjectV)sett.get("reguly");
			final Params akcjaDomyslna0 = akcjaDomyslna;
			// With a subscription each object gets its own new action; otherwise all share the one
			// default action.
			obiektyBezReguly.forEach(nrob -> {
				Params akcja1;
				if (sub != null) {
					akcja1 = pustaAkcjaWebPush(id);
					dodajSubskrypcjeDoAkcji(akcja1, sub);
				} else {
					akcja1 = akcjaDomyslna0;
				}
				BaseObjectV akcje1 = new BaseObjectV();
				akcje1.addElement(akcja1);
				przygotujReguly(nrob, akcje1, reguly0);
			});
		}
		alarmy().sendSettingEventAndWait(sett);
	}
	
	/**
	 * Switches user id to all-object delivery. Wildcard and type rules that have an action list
	 * gain the user's WebPush action, with sub added when given; the user's action is taken out of
	 * per-object rules, and rules left empty are deleted. If no wildcard or type rule with actions
	 * exists, four are created through przygotujRegulyDlaWszystkich before the settings are sent.
	 */
	protected void zapiszOdbiorceWebPush (int id, Object sub) throws Exception {
		boolean jestRegula = false;
		Params sett = alarmy().getSettings();
		if (sett == null) sett = new Params();
		BaseObjectV reguly = (BaseObjectV)sett.get("reguly");
		if (reguly == null) {
			reguly = new BaseObjectV();
			sett.set("reguly", reguly);
		}
		Params akcjaDomyslna = null;
		if (sub == null) akcjaDomyslna = znajdzAkcjeWebPushWRegulach(reguly, id);
		
		Iterator<BaseObject> regultIt = reguly.iterator();
		while (regultIt.hasNext()) {
			Params reg = (Params)regultIt.next();
			BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
			if (akcje != null) {
				Object o = reg.get("ob");
				Object tO = reg.get("typOb");
				if (tO != null || (o instanceof StringObj) && o.toString().equals("*")) { //reguła dla wszystkich obiektów lub typu obiektów
					Params akcja = znajdzAkcjeWebPush(akcje, id);
					if (sub != null) {
						if (akcja != null) {
							dodajSubskrypcjeDoAkcji(akcja, sub);
						} else {
							akcja = pustaAkcjaWebPush(id);
							dodajSubskrypcjeDoAkcji(akcja, sub);
							akcje.addElement(akcja);
						}
					} else {
						if (akcja == null) akcje.addElement(akcjaDomyslna);
					}
					// Set only for rules that have an "akcje" list, since rules without one are
					// skipped entirely.
					jestRegula = true;
				} else if (o instanceof IntValue) {
					Params akcja = znajdzAkcjeWebPush(akcje, id);
					if (akcja != null) { //reguły pojedynczych obiektów zastępuje reguła dla wszystkich
						akcje.remove(akcja);
						if (akcje.size() == 0) regultIt.remove();
					}
				}
			}
		}
		
		if (!jestRegula) {
			Params akcja;
			if (sub != null) {
				akcja = pustaAkcjaWebPush(id);
				dodajSubskrypcjeDoAkcji(akcja, sub);
			} else {
				akcja = akcjaDomyslna;
			}
			BaseObjectV akcje = new BaseObjectV();
			akcje.addElement(akcja);
			przygotujRegulyDlaWszystkich(akcje, reguly);
		}
		alarmy().sendSettingEventAndWait(sett);
	}
	
	/**
	 * Returns the user's WebPush action from the first rule, in list order, that holds one;
	 * otherwise a new empty action that is not yet in any rule.
	 */
	private Params znajdzAkcjeWebPushWRegulach (BaseObjectV reguly, int id) {
		int N = reguly.size();
		for (int i = 0; i < N; i++) {
			Params r = (Params)reguly.elementAt(i);
			BaseObjectV akcje = (BaseObjectV)r.get("akcje");
			if (akcje != null) {
				Params akcja = znajdzAkcjeWebPush(akcje, id);
				if (akcja != null) return akcja;
			}
		}
		
		return pustaAkcjaWebPush(id);
	}
	
	/**
	 * New WebPush action for user id with an empty subscription list, the shape
	 * dodajSubskrypcjeDoAkcji expects.
	 */
	private Params pustaAkcjaWebPush (int id) {
		Params akcja = new Params();
		akcja.set("nazwa", "WebPush");
		Params k = new Params();
		k.set("id", Integer.valueOf(id));
		k.set("sub", new BaseObjectV());
		akcja.set("konfig", k);
		return akcja;
	}
	
	private int typOdbiorcy (String odbiorca, JSONObject reqObj) throws RestException {
		int iMalpa = odbiorca.indexOf('@');
		if (iMalpa > 0 && odbiorca.indexOf('.', iMalpa + 1) > 0) return 0; //email
		if (odbiorca.length() <= 20) return 1; //raczej telefon
		if (reqObj.containsKey("endpoint") &&
				reqObj.containsKey("auth") &&
				reqObj.containsKey("p256dh")) return 2;
		throw new RestException(400, "Brak danych subskrypcji");
	}
	
	/**
	 * Looks up the first receiver registered for the Alarmy class and caches it in the static
	 * field; until a lookup succeeds, each call retries and throws a 500 RestException.
	 */
	private pl.garnetra.system.modul.Alarmy alarmy () throws RestException {
		if (modAlarmy == null) {
			List<EventReceiver> lista = REST.SZOB.getReceiver(pl.garnetra.system.modul.Alarmy.class);
			if (lista.size() > 0 && lista.get(0) instanceof pl.garnetra.system.modul.Alarmy) {
				modAlarmy = (pl.garnetra.system.modul.Alarmy)lista.get(0);
			} else {
				throw new RestException(500, "Brak modułu \"Alarmy\"");
			}
		}
		return modAlarmy;
	}
	
	/**
	 * Makes the listed objects notify odb and stops the others from doing so. A numeric "objects"
	 * or "counters" array is required, else 400. Per-object rules with actions gain odb when their
	 * object is listed and lose it otherwise, and a rule whose actions all disappear is deleted.
	 * Listed objects with no such rule get four new rules: a WebPush action carrying only the
	 * request's subscription for typOdb 2, else the action przygotujAkcje derives from odb.
	 */
	protected void zapiszOdbiorce (String odb, JSONObject reqObj) throws Exception {
		// Runs before the list is parsed, so an unclassifiable recipient gives its 400 first.
		int typOdb = typOdbiorcy(odb, reqObj);
		int[] obiekty;
		Set<Integer> obiektyBezReguly;
		try {
			Object o = reqObj.get("objects");
			if (o == null) o = reqObj.get("counters");
			JSONArray jA = (JSONArray)o;
			int N = jA.size();
			obiekty = new int[N];
			obiektyBezReguly = new HashSet<>(N);
			for (int i = 0; i < N; i++) {
				int nrob = ((Number)jA.get(i)).intValue();
				obiekty[i] = nrob;
				obiektyBezReguly.add(nrob);
			}
			// Sorted for the binarySearch in the rule loop.
			Arrays.sort(obiekty);
		} catch (Exception E) {
			throw new RestException(400, "Nie podano listy obiektów");
		}
		
		Params sett = alarmy().getSettings();
		if (sett == null) sett = new Params();
		BaseObjectV reguly = (BaseObjectV)sett.get("reguly");
		if (reguly == null) {
			reguly = new BaseObjectV();
			sett.set("reguly", reguly);
		}
		Iterator<BaseObject> regultIt = reguly.iterator();
		while (regultIt.hasNext()) {
			Params reg = (Params)regultIt.next();
			if (reg.get("ob") instanceof IntValue) {
				IntValue ob = (IntValue)reg.get("ob");
				BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
				if (akcje != null) {
					if (Arrays.binarySearch(obiekty, ob.v) >= 0) {
						dodajOdbiorceDoAkcji(akcje, odb, typOdb, reqObj);
						// Only rules with an action list count as covering an object; a listed
						// object whose rule lacks "akcje" still gets new rules below.
						obiektyBezReguly.remove(ob.v);
					} else {
						if (usunOdbiorceZAkcji(akcje, odb, typOdb) == 0) {
							//reszta akcji też usunięta, więc reguła niepotrzebna
							regultIt.remove();
						}
					}
				}
			}
		}
		
		if (!obiektyBezReguly.isEmpty()) {
			JSONArray odbiorcy = new JSONArray();
			odbiorcy.add(odb);
			BaseObjectV reguly0 = (BaseObjectV)sett.get("reguly");
			obiektyBezReguly.forEach(nrob -> {
				switch (typOdb) {
				case 2:
					{
						Params sub0 = new Params();
						sub0.set("endpoint", reqObj.get("endpoint"));
						sub0.set("auth", reqObj.get("auth"));
						sub0.set("p256dh", reqObj.get("p256dh"));
						Params k = new Params();
						k.set("sub", new BaseObjectV(sub0));
						Params a = new Params();
						a.set("nazwa", "WebPush");
						a.set("konfig", k);
						BaseObjectV akcje1 = new BaseObjectV(a);
						przygotujReguly(nrob, akcje1, reguly0);
					}
					break;
				default:
					{
						// przygotujAkcje looks only for '@', so "a@b", which typOdbiorcy rates as
						// a phone, becomes an Email action here.
						BaseObjectV akcje1 = przygotujAkcje(odbiorcy);
						przygotujReguly(nrob, akcje1, reguly0);
					}
				}
			});
		}
		alarmy().sendSettingEventAndWait(sett);
	}
	
	/**
	 * Removes one WebPush action of user id from each rule and deletes rules left without actions;
	 * without settings or a rule list it returns without sending anything.
	 */
	protected void usunOdbiorceWebPush (int id) throws Exception {
		Params sett = alarmy().getSettings();
		if (sett == null) return;
		BaseObjectV reguly = (BaseObjectV)sett.get("reguly");
		if (reguly == null) return;
		
		Iterator<BaseObject> regultIt = reguly.iterator();
		while (regultIt.hasNext()) {
			Params reg = (Params)regultIt.next();
			BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
			if (akcje != null) {
				Params akcja = znajdzAkcjeWebPush(akcje, id);
				if (akcja != null) {
					akcje.remove(akcja);
					if (akcje.size() == 0) regultIt.remove();
				}
			}
		}
		alarmy().sendSettingEventAndWait(sett);
	}
}
