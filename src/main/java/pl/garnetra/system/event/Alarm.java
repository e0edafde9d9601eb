package pl.garnetra.system.event;

import java.util.List;

import pl.garnetra.SZOBObjUtil;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.modul.alarmy.RegulaPowiadomien;
import pl.garnetra.system.modul.alarmy.RegulaStanu;

/**
 * Alarm (zdarzenie typu 2), zapisywany przez moduł Alarmy w tabeli alarm.
 */
public class Alarm extends Event {

	// numer alarmu w bazie (nral)
	public int nr;
	public int nrob;
	// grupa obiektu
	public int grob;
	// 1 systemowy, 2 modułu, 3 obiektu, 4 stanu
	public byte rodzajAlarmu;
	// >= 100 błędy odczytu i łącza
	public byte typAlarmu;
	// 0 nowy, 1 trwa, 2 zakończony
	public byte status;
	// liczba reguł powiadomień użytych dla alarmu
	public byte statusPow;
	// 1 zaktualizowany, 2 poprawiony czas, 4 podzielony, 8 bez powiadomień
	public short flagi;
	public short flagiUzy;
	public long zmiana;
	public long koniec;
	public String komentarz;
	public String zrodlo;
	// reguły powiadomień już przypisane do alarmu
	public List<RegulaPowiadomien> powiadomienia;

	public Alarm() {
		type = 2;
	}

	/** Alarm stanu obiektu wg reguły; object2 wskazuje regułę, po której alarm jest kończony. */
	public static Alarm alarmStanu(SZOBObj obj, RegulaStanu rs) {
		Alarm a = new Alarm();
		a.rodzajAlarmu = 4;
		a.nrob = obj.nrob;
		a.time = obj.time;
		a.object2 = rs;
		a.typAlarmu = rs.typAlarmu;
		a.level = rs.poziom;
		a.text = rs.tresc;
		return a;
	}

	/** Obiekt rodzaju 8, pola jak w SZOBObjAlarm.toSZOBObj(). */
	public SZOBObj toSZOBObj() {
		SZOBObj obj = new SZOBObj((byte) 8);
		obj.nrob = nr;
		obj.w = nrob;
		obj.typw = typAlarmu;
		obj.zrodlo = rodzajAlarmu;
		obj.time = time;
		obj.setValue("t", text);
		if (status != 0) obj.setValue("s", status);
		if (level != 0) obj.setValue("p", level);
		if (flagi != 0) obj.setValue("f", (int) flagi);
		if (source != null && source.nruzy != 0) obj.setValue("nruzy", source.nruzy);
		obj.setValue("w", object);
		obj.setValue("z", zrodlo);
		obj.setValue("o", komentarz);
		return obj;
	}

	/** Odwrotność toSZOBObj(). */
	static Alarm zSZOBObj(SZOBObj obj) {
		SZOBObjUtil u = new SZOBObjUtil(obj);
		Alarm a = new Alarm();
		a.nr = obj.nrob;
		a.nrob = obj.w;
		a.typAlarmu = obj.typw;
		a.rodzajAlarmu = obj.zrodlo;
		a.time = obj.time;
		a.text = u.getString("t");
		a.status = (byte) u.getInt("s", 0);
		a.level = (byte) u.getInt("p", 0);
		a.flagi = (short) u.getInt("f", 0);
		a.source = Klient.atrapa(u.getInt("nruzy", 0), 0);
		a.object = obj.getValue("w");
		a.zrodlo = u.getString("z");
		a.komentarz = u.getString("o");
		return a;
	}
}
