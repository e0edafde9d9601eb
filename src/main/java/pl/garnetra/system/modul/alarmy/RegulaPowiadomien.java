package pl.garnetra.system.modul.alarmy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.modul.Alarmy;

/**
 * Reguła powiadomień modułu Alarmy: które alarmy (ob, typOb, typ), po jakim czasie
 * i jakie akcje ({nazwa, konfig}) wykonać. Każda reguła powiadamia raz na alarm.
 */
public class RegulaPowiadomien {
	private static final String PAKIET = RegulaPowiadomien.class.getPackageName() + ".";

	private String nazwa;
	private Integer ob;      // null - wszystkie obiekty
	private String typOb;    // typ obiektu np. BL04
	private Integer typ;     // typ alarmu
	private int czas;        // [s] czas trwania alarmu przed powiadomieniem
	public boolean powiadomOKoncu = true;
	private final List<Params> akcje = new ArrayList<>();

	public static RegulaPowiadomien regulaZRegulyUstawien(Params reg, Alarmy a) {
		return zParams(reg, a == null ? 0 : a.czas);
	}

	/**
	 * Reguły z kluczy konfiguracji rN.* (ob, typOb, typ, tel, email, od, czas, koniec, nazwa).
	 * Numeracja od r0 lub r1, do pierwszego brakującego numeru.
	 */
	public static Collection<RegulaPowiadomien> regulyZKonfM(Atrybuty conf) {
		List<RegulaPowiadomien> lista = new ArrayList<>();
		if (conf == null) return lista;
		int czasDom = ConfigUtil.getIntConfParam(conf, "czas", 0);
		for (int i = 0; i == 0 || conf.wartosc("r" + i + ".ob") != null; i++) {
			if (conf.wartosc("r" + i + ".ob") == null) continue;
			Params reg = new Params();
			reg.set("nazwa", "r" + i);
			for (String k : new String[] {"nazwa", "ob", "typOb", "typ", "tel", "email", "od", "czas", "koniec"}) {
				Object w = conf.wartosc("r" + i + "." + k);
				if (w != null) reg.set(k, w);
			}
			RegulaPowiadomien r = zParams(reg, czasDom);
			if (r != null) lista.add(r);
		}
		return lista;
	}

	/**
	 * Reguła pasująca do każdego alarmu, z akcjami SMS/Email dla podanych odbiorców.
	 */
	public static RegulaPowiadomien regulaDlaWszystkich(String tel, String email, int czas) {
		RegulaPowiadomien r = new RegulaPowiadomien();
		r.nazwa = "wszystkie";
		r.czas = czas;
		if (tel != null) r.akcje.add(akcja("SMS", "tel", new StringObj(tel)));
		if (email != null) r.akcje.add(akcja("Email", "email", new StringObj(email)));
		return r;
	}

	// null gdy reguła jest nieprawidłowa lub nie ma akcji
	private static RegulaPowiadomien zParams(Params reg, int czasDom) {
		if (reg == null) return null;
		try {
			RegulaPowiadomien r = new RegulaPowiadomien();
			r.nazwa = tekst(reg.get("nazwa"));
			BaseObject o = reg.get("ob");
			if (o != null && !"*".equals(o.toString().trim())) r.ob = liczba(o);
			r.typOb = tekst(reg.get("typOb"));
			o = reg.get("typ");
			if (o != null) r.typ = liczba(o);
			o = reg.get("koniec");
			if (o != null) r.powiadomOKoncu = liczba(o) != 0;
			o = reg.get("czas");
			r.czas = o == null ? czasDom : liczba(o);
			if (reg.get("akcje") instanceof BaseObjectV) {
				for (BaseObject bo : ((BaseObjectV) reg.get("akcje")).v) {
					if (bo instanceof Params && ((Params) bo).get("nazwa") != null) r.akcje.add((Params) bo);
				}
			}
			// dawne klucze: tel, email i od (odbiorcy; adres z '@' to e-mail)
			if (reg.get("tel") != null) r.akcje.add(akcja("SMS", "tel", reg.get("tel")));
			if (reg.get("email") != null) r.akcje.add(akcja("Email", "email", reg.get("email")));
			if (reg.get("od") != null) {
				List<String> tel = new ArrayList<>(), email = new ArrayList<>();
				for (String s : odbiorcy(reg.get("od"))) {
					if (s.indexOf('@') > 0) email.add(s);
					else tel.add(s);
				}
				if (!tel.isEmpty()) r.akcje.add(akcja("SMS", "tel", BaseObjectV.fromObjectVector(tel)));
				if (!email.isEmpty()) r.akcje.add(akcja("Email", "email", BaseObjectV.fromObjectVector(email)));
			}
			if (r.akcje.isEmpty()) return null;
			return r;
		} catch (Exception E) {
			SZOBLogger.logln("[!][AL] Nieprawidłowa reguła powiadomień " + reg + ": " + E);
			return null;
		}
	}

	/**
	 * Czy alarm dotyczy obiektu, typu obiektu i typu alarmu z reguły.
	 */
	public boolean spelnia(Alarm a) {
		if (ob != null && ob.intValue() != a.nrob) return false;
		if (typ != null && (byte) typ.intValue() != a.typAlarmu) return false;
		if (typOb != null) {
			KonfOb k = Serwer.instance == null ? null : Serwer.instance.objMan.ObjConfig.get(a.nrob);
			if (k == null || !typOb.equals(k.type)) return false;
		}
		return true;
	}

	/**
	 * Wywoływane przy każdym dodaniu i zmianie alarmu. Zwraca akcje do wykonania,
	 * gdy reguła pasuje, alarm trwa co najmniej czas i ta reguła jeszcze nie powiadomiła.
	 */
	public List<AkcjaPowiadomienia> sprawdzAlarm(Alarm a) {
		if ((a.flagi & 8) != 0 || !spelnia(a)) return null;
		if (System.currentTimeMillis() - a.time < czas * 1000L) return null;
		if (a.powiadomienia == null) a.powiadomienia = new ArrayList<>();
		// reguła odtworzona po zmianie ustawień (np. usunięta subskrypcja WebPush) to ta sama reguła
		else if (a.powiadomienia.stream().anyMatch(r -> r == this || (nazwa != null && nazwa.equals(r.nazwa)))) return null;
		a.powiadomienia.add(this);
		return utworzAkcje(a);
	}

	/**
	 * Nowe akcje dla alarmu; klasa akcji z nazwy w pakiecie alarmy. Nigdy null.
	 */
	public List<AkcjaPowiadomienia> utworzAkcje(Alarm a) {
		List<AkcjaPowiadomienia> lista = new ArrayList<>(akcje.size());
		for (Params p : akcje) {
			String n = String.valueOf(p.get("nazwa"));
			try {
				AkcjaPowiadomienia akcja = Class.forName(PAKIET + n).asSubclass(AkcjaPowiadomienia.class)
						.getDeclaredConstructor().newInstance();
				BaseObject k = p.get("konfig");
				akcja.konfiguracja(k instanceof Params ? (Params) k : new Params());
				akcja.al = a;
				lista.add(akcja);
			} catch (Exception E) {
				SZOBLogger.logln("[!][AL] Akcja " + n + " reguły " + nazwa + ": " + E);
			}
		}
		return lista;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(nazwa));
		for (Params p : akcje) {
			sb.append(' ').append(p.get("nazwa"));
			if (p.get("konfig") instanceof Params) {
				Params k = (Params) p.get("konfig");
				BaseObject o = k.get("tel");
				if (o == null) o = k.get("email");
				if (o != null) sb.append(':').append(o);
			}
		}
		return sb.toString();
	}

	private static Params akcja(String nazwa, String klucz, BaseObject odbiorcy) {
		Params a = new Params();
		a.set("nazwa", nazwa);
		Params k = new Params();
		k.set(klucz, odbiorcy);
		a.set("konfig", k);
		return a;
	}

	private static List<String> odbiorcy(BaseObject o) {
		List<String> lista = new ArrayList<>();
		if (o instanceof BaseObjectV) {
			for (BaseObject bo : ((BaseObjectV) o).v) lista.add(String.valueOf(bo).trim());
		} else {
			for (String s : o.toString().split("[,;]")) if (!s.isBlank()) lista.add(s.trim());
		}
		return lista;
	}

	private static String tekst(BaseObject o) {
		return o == null ? null : o.toString();
	}

	private static int liczba(BaseObject o) {
		if (o instanceof NumberValue) return ((NumberValue) o).intValue();
		String s = o.toString().trim();
		if ("true".equalsIgnoreCase(s)) return 1;
		if ("false".equalsIgnoreCase(s)) return 0;
		return Integer.parseInt(s);
	}
}
