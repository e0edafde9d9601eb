/*
 * Tracks the alarms that are currently active, keeps them in step with the "alarm" database table,
 * and starts notification actions when an alarm appears, changes or ends. Events enter through
 * eventReceived: type 2 carries alarms from other modules, type 8 carries object data whose alarms
 * are reconciled against the ongoing ones, types 12 and 13 report system errors, and types 20 and
 * 31 connect the database and load the notification rules. New, changed and ended alarms go
 * through dodajAlarm, edytujAlarm and zakonczAlarm. Each of these calls the verifier, submits
 * actions to the executor, sends the alarm as an event and writes to the database. The in-memory
 * list alarmy is the shared state, and the database is written only while pol holds a connection
 * whose statements were prepared by przygotujZapytania.
 */
package pl.garnetra.system.modul;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.baseobject.SZOBBaseObject;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.modul.alarmy.AkcjaPowiadomienia;
import pl.garnetra.system.modul.alarmy.RegulaPowiadomien;
import pl.garnetra.system.modul.alarmy.RegulaStanu;
import pl.garnetra.system.modul.alarmy.WeryfikatorAlarmow;
import pl.garnetra.system.modul.alarmy.WeryfikatorBL04;
import pl.garnetra.system.modul.alarmy.WykonawcaAkcji;

/**
 * Acts as a database client so that LacznikBazy can hand it a fresh connection through newConn.
 */
public class Alarmy extends Modul implements KlientBazy {

    public static final boolean TESTY = true;

    /**
     * Insert statement prepared with generated keys, so that the new row number can be copied into
     * Alarm.nr.
     */
    private PreparedStatement DODAJ_PS;
    private PreparedStatement EDYTUJ_PS;
    /**
     * Narrow update of status, statusPow and zmiana, used by zakonczAlarm and
     * wykonajPowiadomienia.
     */
    private PreparedStatement USTAW_STATUS_PS;
    /**
     * Shared select with two parameters, a lower bound on waznosc and an upper bound on status,
     * which the two pobierz methods fill differently.
     */
    private PreparedStatement POBIERZ_PS;

    /**
     * Active alarms held in memory. An alarm is removed from this list before or while it is
     * ended, so ended alarms never stay in it.
     */
    private final List<Alarm> alarmy;
    private final List<RegulaStanu> regulyStanu;
    private final List<RegulaPowiadomien> regulyPowiadomien;
    /**
     * Single rule that receives system-error alarms of event types 12 and 13. It stays null, and
     * such errors are only logged, until events 20 or 31 find recipients.
     */
    private RegulaPowiadomien powiadomieniaSystemowe;
    private final WykonawcaAkcji wykonawca;
    /**
     * Current database connection. While it is null, dodajWpis and edytujAlarm skip their writes.
     */
    private Connection pol;

    public String tel;
    public String email;
    /**
     * Configured "czas" value in seconds. setConfig sets it to 0 when the key is absent.
     */
    public int czas;
    public boolean wyslijKoniec;
    private final WeryfikatorAlarmow weryfikator;

    /**
     * Both constructors build the same collections and a WeryfikatorBL04 bound to this module.
     * They differ only in whether a distributor is passed to Modul.
     */
    public Alarmy() {
        alarmy = new ArrayList<>();
        regulyStanu = new ArrayList<>();
        regulyPowiadomien = new ArrayList<>();
        wykonawca = new WykonawcaAkcji();
        weryfikator = new WeryfikatorBL04(this);
    }

    public Alarmy(EventDistributor distributor) {
        super(distributor, null);
        alarmy = new ArrayList<>();
        regulyStanu = new ArrayList<>();
        regulyPowiadomien = new ArrayList<>();
        wykonawca = new WykonawcaAkcji();
        weryfikator = new WeryfikatorBL04(this);
    }

    /**
     * Builds the configuration form: SMS and e-mail recipients, "czas" limited to 0 to 86400
     * seconds with a default of 600, and the "koniec" flag, which defaults to true.
     */
    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();

        form.addParametr("tel");
        form.addParametrInfo("tel", "Odbiorca wiadomości SMS");
        form.addParametr("email");
        form.addParametrInfo("email", "Odbiorca wiadomości E-mail");
        form.addIntParametr("czas", 0, 86400, 600);
        form.addParametrInfo("czas", "Czas trwania alarmu po którym wysyłane jest powiadomienie. [s]");
        form.addBoolParametr("koniec", true);
        form.addParametrInfo("koniec", "Wysyłanie powiadomień po zakończenu alarmu");

        return form.getForm();
    }

    @Override
    public void setConfig(Atrybuty conf) {
        super.setConfig(conf);
        // A missing "koniec" setting means end-of-alarm notifications are sent, which matches the
        // form default.
        wyslijKoniec = ConfigUtil.getBoolConfParam(conf, "koniec", true);
        tel = conf.wartTekst("tel");
        email = conf.wartTekst("email");
        czas = ConfigUtil.getIntConfParam(conf, "czas", 0);
    }

    @Override
    public void setSettings(Params settings) {
        // Rebuilds the notification rules from the "reguly" list of the settings. When "reguly" is
        // missing or is not a list, the current rules are kept unchanged.
        super.setSettings(settings);
        if (settings == null) {
            return;
        }
        BaseObject bo = settings.get("reguly");
        if (bo instanceof BaseObjectV) {
            List<BaseObject> reguly = ((BaseObjectV) bo).v;
            int N = reguly.size();
            // The list is cleared only once a rule list is present. Entries for which
            // regulaZRegulyUstawien returns null are dropped. Each entry must be a Params.
            regulyPowiadomien.clear();
            for (int i = 0; i < N; i++) {
                Params reg = (Params) reguly.get(i);
                RegulaPowiadomien r = RegulaPowiadomien.regulaZRegulyUstawien(reg, this);
                if (r != null) {
                    regulyPowiadomien.add(r);
                }
            }
        }
    }

    @Override
    public Params getValue(Event e) {
        BaseObjectV alV = new BaseObjectV();

        if (!alarmy.isEmpty()) {
            int N = alarmy.size();
            for (int i = 0; i < N; i++) {
                try {
                    alV.v.add(alarmy.get(i).toSZOBObj());
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        }
        stan.set("alarmy", alV);

        return stan;
    }

    @Override
    public void eventReceived(Event ev) {
        super.eventReceived(ev);
        switch (ev.type) {
            case 2 -> {
                // Skips alarms this module raised itself. notifyAll wakes any thread waiting on
                // the event object once the alarm has been checked, and failures are swallowed so
                // that the waiters are skipped silently.
                if (ev.module != this) {
                    try {
                        sprawdzAlarm((Alarm) ev);
                        synchronized (ev) {
                            ev.notifyAll();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            case 8 -> {
                // A non-null list holds the object's current alarms. Each one is stamped with the
                // event source and with the group from the object configuration before it is
                // reconciled. A null list ends every non-state alarm of the object.
                List<Alarm> lista = SZOBBaseObject.pobierzAlarmy(ev.szobObj);
                if (lista != null) {
                    int gr = Serwer.instance.objMan.ObjConfig.get(ev.szobObj.nrob).grupa;
                    lista.forEach(a -> {
                        a.source = ev.source;
                        a.grob = gr;
                    });
                    sprawdzAlarmyObiektu(lista, ev.szobObj.nrob);
                } else {
                    zakonczAlarmyObiektu(ev.szobObj);
                }
                // State rules are checked after the object alarms, whichever branch ran.
                sprawdzStan(ev);
            }
            case 12, 13 -> {
                // A system error becomes an alarm of kind 1 and type 0 that carries the event's
                // text, level and objects. It is never added to the list or stored, only passed to
                // the system notification rule.
                Alarm aBlad = new Alarm();
                aBlad.rodzajAlarmu = 1;
                aBlad.typAlarmu = 0;
                aBlad.time = ev.time;
                aBlad.level = ev.level;
                aBlad.text = ev.text;
                aBlad.object = ev.object;
                aBlad.object2 = ev.object2;
                SZOBLogger.logln("[ ][AL] Bład systemowy:" + aBlad.text);
                if (powiadomieniaSystemowe != null) {
                    wykonawca.submit(powiadomieniaSystemowe.utworzAkcje(aBlad));
                    SZOBLogger.logln("[ ][AL] Wysyłam powiadomienia");
                }
            }
            case 20, 31 -> {
                // Connects only once. It registers with the system connector, prepares the
                // statements and replaces the in-memory list with the rows still in progress
                // (status below 2).
                if (pol == null) {
                    LacznikBazy lb = LacznikBazy.systemowyLacznik();
                    if (lb != null) {
                        lb.addKlient(this);
                        pol = lb.getConn();
                        try {
                            przygotujZapytania();
                            alarmy.clear();
                            alarmy.addAll(pobierzTrwajaceAlarmy());
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    }
                }

                // Rules from the module configuration are used only when setSettings supplied
                // none.
                if (regulyPowiadomien.isEmpty()) {
                    regulyPowiadomien.addAll(RegulaPowiadomien.regulyZKonfM(conf));
                }
                // Alarms reloaded from the database with statusPow above zero get back the rules
                // that match them. This lets zakonczAlarm still send end-of-alarm notifications
                // after a restart.
                alarmy.forEach(a -> {
                    if (a.statusPow > 0) {
                        List<RegulaPowiadomien> rpS = regulyPowiadomien.stream()
                                .filter(rp -> rp.spelnia(a)).collect(Collectors.toList());
                        if (!rpS.isEmpty()) {
                            a.powiadomienia = rpS;
                        }
                    }
                });
                // Selects the system recipient in this order: the admin.tel or admin.email pair
                // only when nothing was chosen yet, then the module's own tel or email, which
                // always overrides. The last resort is the first rule that matches a test alarm
                // with time 0.
                if (powiadomieniaSystemowe == null && (conf.wartTekst("admin.tel") != null
                        || conf.wartTekst("admin.email") != null)) {
                    powiadomieniaSystemowe =
                            RegulaPowiadomien.regulaDlaWszystkich(conf.wartTekst("admin.tel"),
                                    conf.wartTekst("admin.email"), 0);
                }
                if (tel != null || email != null) {
                    powiadomieniaSystemowe =
                            RegulaPowiadomien.regulaDlaWszystkich(tel, email, 0);
                }
                if (powiadomieniaSystemowe == null && !regulyPowiadomien.isEmpty()) {
                    Alarm aT = new Alarm();
                    aT.time = 0;
                    int N = regulyPowiadomien.size();
                    for (int i = 0; i < N; i++) {
                        RegulaPowiadomien rp = regulyPowiadomien.get(i);
                        if (rp.spelnia(aT)) {
                            powiadomieniaSystemowe = rp;
                            break;
                        }
                    }
                }
                if (powiadomieniaSystemowe != null) {
                    SZOBLogger.logln(
                            "[ ][AL] Powiadomienia systemowe:" + powiadomieniaSystemowe.toString());
                }
            }
            default -> {}
        }
    }

    /**
     * Ends every alarm of the object except state alarms (kind 4). Example: the list holds [B(nrob
     * 7, kind 4), C(nrob 7), D(nrob 7)]. The loop skips B, finds C at index 1, then the iterator
     * removes C and D and B stays.
     */
    private void zakonczAlarmyObiektu(SZOBObj obj) {
        int nrob = obj.nrob;

        int N = alarmy.size();
        for (int i = 0; i < N; i++) {
            Alarm a = alarmy.get(i);
            if (a.rodzajAlarmu != 4 && a.nrob == nrob) {
                // Removal goes through a ListIterator because removing by index inside the
                // counting loop would shift later elements. For that reason the method returns
                // after this single sweep.
                ListIterator<Alarm> lista = alarmy.listIterator(i);
                lista.next();
                lista.remove();
                zakonczAlarm(a);
                while (lista.hasNext()) {
                    Alarm al = lista.next();
                    if (al.rodzajAlarmu != 4 && al.nrob == nrob) {
                        lista.remove();
                        zakonczAlarm(al);
                    }
                }
                return;
            }
        }
    }

    /**
     * Finds the state alarm raised for this object by this exact rule instance, matched on object2
     * by identity. It is taken off the list first and then ended.
     */
    private void zakonczAlarmStanu(int nrob, RegulaStanu rs) {
        Alarm as = alarmy.parallelStream().filter(a -> a.rodzajAlarmu == 4
                && a.nrob == nrob && a.object2 == rs).findAny().orElse(null);
        if (as != null) {
            alarmy.remove(as);
            zakonczAlarm(as);
        }
    }

    /**
     * Marks the alarm ended (status 2) and stamps both zmiana and koniec with the current time. It
     * does not remove the alarm from alarmy, so callers do that themselves.
     */
    public void zakonczAlarm(Alarm a) {
        a.status = 2;
        a.zmiana = a.koniec = System.currentTimeMillis();
        weryfikator.edycja(a);
        // Bit 8 of flagi suppresses notifications. It is tested here and again in dodajAlarm and
        // edytujAlarm.
        if (wyslijKoniec && (a.flagi & 8) == 0) {
            wykonajPowiadomieniaOZakończeniu(a);
        }
        sendEvent(a);
        try {
            // The status update needs a row number. For an alarm not yet inserted, nr is 0 and
            // nothing is written, so the later insert in dodajWpis records the final status.
            ustatwStatus(a);
        } catch (Exception E) {
            SZOBLogger.logln(E);
            SZOBLogger.drukujStos(E);
        }
    }

    /**
     * Each state rule that applies to the object either raises or refreshes a state alarm through
     * sprawdzAlarm, which merges it with an existing one of the same kind and type, or it ends
     * that rule's alarm.
     */
    private void sprawdzStan(Event ev) {
        SZOBObj obj = ev.szobObj;
        if (!regulyStanu.isEmpty()) {
            int N = regulyStanu.size();
            for (int i = 0; i < N; i++) {
                RegulaStanu rs = regulyStanu.get(i);
                if (rs.dotyczyObiektu(obj)) {
                    if (rs.spelniaRegule(obj)) {
                        Alarm as = Alarm.alarmStanu(obj, rs);
                        as.module = this;
                        as.source = ev.source;
                        sprawdzAlarm(as);
                    } else {
                        zakonczAlarmStanu(obj.nrob, rs);
                    }
                }
            }
        }
    }

    /**
     * Collects the actions returned by every rule for the alarm and submits them together. Nothing
     * is stored when no rule returns actions.
     */
    public void wykonajPowiadomienia(Alarm a) {
        List<AkcjaPowiadomienia> akcje = null;
        RegulaPowiadomien rgp;

        int N = regulyPowiadomien.size();
        for (int i = 0; i < N; i++) {
            rgp = regulyPowiadomien.get(i);
            List<AkcjaPowiadomienia> akcjei = rgp.sprawdzAlarm(a);
            if (akcjei != null) {
                if (akcje == null) {
                    akcje = new ArrayList<>();
                }
                akcje.addAll(akcjei);
            }
        }

        if (akcje != null) {
            wykonawca.submit(akcje);
            // statusPow becomes the number of rules in a.powiadomienia, which must therefore be
            // non-null whenever any rule returned actions.
            a.statusPow = (byte) a.powiadomienia.size();
            a.zmiana = System.currentTimeMillis();
            try {
                ustatwStatus(a);
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Only rules already attached to the alarm and flagged powiadomOKoncu produce end-of-alarm
     * actions. The verifier hears of the end only when at least one action will really be sent.
     */
    private void wykonajPowiadomieniaOZakończeniu(Alarm a) {
        if (a.powiadomienia == null) {
            return;
        }
        RegulaPowiadomien rgp;
        List<AkcjaPowiadomienia> akcje = null;

        int N = a.powiadomienia.size();
        for (int i = 0; i < N; i++) {
            rgp = a.powiadomienia.get(i);
            if (rgp.powiadomOKoncu) {
                if (akcje == null) {
                    akcje = new ArrayList<>();
                }
                akcje.addAll(rgp.utworzAkcje(a));
            }
        }

        if (akcje != null && !akcje.isEmpty()) {
            weryfikator.koniec(a);
            wykonawca.submit(akcje);
        }
    }

    /**
     * Reconciles an object's freshly read alarms with its ongoing kind-3 alarms by matching
     * typAlarmu. Example: ongoing types {3,5} and new types {5,7}. Type 5 is updated, type 7 is
     * added and type 3 is ended. With new types {5,120} instead, type 3 is kept because 120 is at
     * least 100.
     */
    private void sprawdzAlarmyObiektu(List<Alarm> aTeraz, int nrob) {
        try {
            List<Alarm> aTrwajace = null;
            int N = alarmy.size();
            for (int i = 0; i < N; i++) {
                Alarm a = alarmy.get(i);
                if (a.rodzajAlarmu == 3 && a.nrob == nrob) {
                    if (aTrwajace == null) {
                        aTrwajace = new ArrayList<>();
                    }
                    aTrwajace.add(a);
                }
            }
            if (aTrwajace == null) {
                // żaden z trwających alarmów nie dotyczy tego obiektu
                alarmy.addAll(aTeraz);
                aTeraz.forEach(a -> {
                    try {
                        dodajAlarm(a);
                    } catch (Exception e) {
                        SZOBLogger.logln("[!][Al] " + e);
                        SZOBLogger.drukujStos(e);
                    }
                });
            } else {
                boolean alarmOdczytu = false;

                N = aTeraz.size();
                for (int i = 0; i < N; i++) {
                    Alarm aNowy = aTeraz.get(i);
                    // Any alarm of type 100 or above marks this as a read-type batch. Such a batch
                    // never ends the ongoing alarms that are missing from it.
                    if (aNowy.typAlarmu >= 100) {
                        alarmOdczytu = true;
                    }
                    Alarm aTrwajacy = aTrwajace.parallelStream()
                            .filter(a -> a.typAlarmu == aNowy.typAlarmu).findAny().orElse(null);
                    if (aTrwajacy == null) {
                        // jeszcze nie ma takiego alarmu
                        alarmy.add(aNowy);
                        dodajAlarm(aNowy);
                    } else {
                        // jaki taki już jest
                        aTrwajacy.level = aNowy.level;
                        if (aNowy.text != null) {
                            aTrwajacy.text = aNowy.text;
                        }
                        aTrwajacy.source = aNowy.source;
                        aTrwajacy.status = 1;
                        aTrwajacy.flagi |= 1;
                        edytujAlarm(aTrwajacy);
                        // Removing the matched alarm stops it from matching a second new alarm of
                        // the same type. What is left after the loop is the set of alarms the
                        // object no longer reports.
                        aTrwajace.remove(aTrwajacy);
                    }
                }
                if (!aTrwajace.isEmpty() && !alarmOdczytu) {
                    // pozostały jakieś niepotwierdzone alarmy
                    alarmy.removeAll(aTrwajace);
                    aTrwajace.forEach(a -> zakonczAlarm(a));
                }
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!][Al] " + E);
            E.printStackTrace();
        }
    }

    /**
     * Merges an incoming alarm into an active one with the same kind and type. An incoming nrob of
     * 0 matches any object. An incoming status of 2 ends the match, any other status edits it, and
     * with no match the alarm is added as new.
     */
    private void sprawdzAlarm(Alarm a) {
        try {
            Alarm aTrwa = alarmy.parallelStream().filter(a0 -> a0.rodzajAlarmu == a.rodzajAlarmu
                    && a0.typAlarmu == a.typAlarmu && (a.nrob == 0 || a.nrob == a0.nrob)).findAny()
                    .orElse(null);
            if (aTrwa != null) {
                // ma juz taki alarm w liscie
                aTrwa.level = a.level;
                if (a.text != null) {
                    aTrwa.text = a.text;
                }
                aTrwa.source = a.source;
                aTrwa.status = a.status;
                aTrwa.flagi |= 1;
                aTrwa.object2 = a.object2;
                if (a.status == 2) {
                    alarmy.remove(aTrwa);
                    zakonczAlarm(aTrwa);
                } else {
                    edytujAlarm(aTrwa);
                }
            } else {
                // jeszcze nie ma takiego alarmu
                alarmy.add(a);
                dodajAlarm(a);
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!][Al] " + E);
        }
    }

    private Connection polaczenie() {
        return null;
    }

    /**
     * Order matters here: the status is reset to 0, the verifier sees the alarm, notifications may
     * end it, and then the row is inserted so that its generated nr is known. The event is sent
     * last.
     */
    private void dodajAlarm(Alarm a) throws Exception {
        a.status = 0;
        a.zmiana = System.currentTimeMillis();
        weryfikator.nowy(a);
        if ((a.flagi & 8) == 0) {
            wykonajPowiadomienia(a);
            // The status is checked after the verifier and the notifications have run, so an alarm
            // ended by either of them is closed and then dropped from the list below.
            if (a.status == 2) {
                zakonczAlarm(a);
            }
        } else {
            SZOBLogger.logln("[ ] Ignoruje alarm nrob" + a.nrob);
        }
        if (a.status == 2) {
            alarmy.remove(a);
        }
        dodajWpis(a);
        sendEvent(a);
    }

    /**
     * Refreshes zmiana, reruns verification and notifications (unless bit 8 is set), sends the
     * event and then updates the row identified by nr, but only while connected.
     */
    private void edytujAlarm(Alarm a) throws Exception {
        a.zmiana = System.currentTimeMillis();
        weryfikator.edycja(a);
        if ((a.flagi & 8) == 0) {
            wykonajPowiadomienia(a);
        }
        sendEvent(a);
        if (pol != null) {
            ustawZapytanieEdytuj(EDYTUJ_PS, a);
            EDYTUJ_PS.executeUpdate();
        }
    }

    /**
     * Returns the number of rows updated, or 0 when the statements are not prepared or the alarm
     * has no row yet.
     */
    private int ustatwStatus(Alarm a) throws SQLException {
        if (USTAW_STATUS_PS != null && a.nr > 0) {
            USTAW_STATUS_PS.setShort(1, (short) a.status);
            USTAW_STATUS_PS.setShort(2, (short) a.statusPow);
            USTAW_STATUS_PS.setTimestamp(3, new Timestamp(a.zmiana));
            USTAW_STATUS_PS.setInt(4, a.nr);
            return USTAW_STATUS_PS.executeUpdate();
        }
        return 0;
    }

    /**
     * The parameter indexes follow the INSERT column order. odczyt is left null, waznosc is set to
     * time plus 24 hours (time 1,000,000 gives 87,400,000 ms), and zmiana is set to the moment of
     * insertion.
     */
    private void ustawZapytanieDodaj(PreparedStatement ps, Alarm a)
            throws SQLException, Exception {
        ps.setShort(1, (short) a.rodzajAlarmu);
        ps.setShort(2, (short) a.typAlarmu);
        ps.setShort(3, (short) a.level);
        ps.setTimestamp(4, new Timestamp(a.time));
        ps.setNull(5, Types.TIMESTAMP);
        ps.setTimestamp(6, new Timestamp(a.time + 86400000L));
        ps.setTimestamp(7, new Timestamp(System.currentTimeMillis())); // zmiana
        if (a.text == null) {
            ps.setNull(8, Types.VARCHAR);
        } else {
            ps.setString(8, a.text); // tresc
        }
        if (a.module == null) {
            ps.setNull(9, Types.VARCHAR); // zrodlo
            ps.setInt(12, 0); // nrmo
        } else {
            ps.setString(9, a.module.getName());
            if (a.module instanceof Modul) {
                Modul modul = (Modul) a.module;
                ps.setInt(12, modul.nrmo);
            }
        }

        if (a.komentarz == null) {
            ps.setNull(10, Types.VARCHAR); // komentarz
        } else {
            ps.setString(10, a.komentarz);
        }
        ps.setInt(11, a.nrob);
        // a.source must be non-null because nruzy is read from it.
        ps.setInt(13, a.source.nruzy); // nruzy
        ps.setInt(14, a.grob); // grob
        ps.setShort(15, (short) a.status);
        ps.setShort(16, (short) a.statusPow);
        ps.setShort(17, a.flagi);
        ps.setShort(18, a.flagiUzy);
        if (a.object == null) {
            ps.setNull(19, Types.VARBINARY);
        } else {
            InputStream is = a.object.getInputStream();
            // The serialized object is streamed with available() as its length.
            ps.setBinaryStream(19, is, is.available());
        }
    }

    /**
     * The indexes follow the UPDATE column order, and a.nr fills the WHERE nral condition.
     */
    private void ustawZapytanieEdytuj(PreparedStatement ps, Alarm a)
            throws SQLException, Exception {
        ps.setTimestamp(1, new Timestamp(a.zmiana)); // zmiana
        if (a.komentarz == null) {
            ps.setNull(2, Types.VARCHAR);
        } else {
            ps.setString(2, a.komentarz); // komentarz
        }
        ps.setInt(3, a.source.nruzy); // nruzy
        ps.setInt(4, a.grob); // grob
        ps.setShort(5, a.flagiUzy);
        ps.setShort(6, (short) a.status);
        ps.setShort(7, (short) a.statusPow);
        ps.setShort(8, (short) a.level);
        ps.setInt(9, a.nr);
    }

    /**
     * Inserts the alarm and copies the generated key into a.nr, which later status and edit
     * updates depend on. On failure, the stack is logged and the alarm stays in memory with its
     * old nr.
     */
    public void dodajWpis(Alarm a) {
        if (pol != null) {
            try {
                ustawZapytanieDodaj(DODAJ_PS, a);
                DODAJ_PS.executeUpdate();
                try (ResultSet rs = DODAJ_PS.getGeneratedKeys()) {
                    if (rs.next()) {
                        a.nr = rs.getInt(1);
                    }
                }
            } catch (Exception E) {
                SZOBLogger.drukujStos(E);
            }
        }
    }

    /**
     * Closes any statements prepared earlier before preparing new ones on the current pol. It runs
     * on the first connection and on every newConn.
     */
    private void przygotujZapytania() throws SQLException {
        if (DODAJ_PS != null) {
            DODAJ_PS.close();
        }
        DODAJ_PS = pol.prepareStatement(
                "INSERT INTO alarm(rodzaj,typ,poziom,czas,odczyt,waznosc,zmiana,tresc,zrodlo,komentarz,nrob,nrmo,nruzy,grob,status,statuspow,flagi,flagiuzy,w)" +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS);

        if (EDYTUJ_PS != null) {
            EDYTUJ_PS.close();
        }
        EDYTUJ_PS = pol.prepareStatement(
                "UPDATE alarm SET zmiana=?,komentarz=?,nruzy=?,grob=?,flagiuzy=?,status=?,statuspow=?,poziom=? WHERE nral=?");

        if (USTAW_STATUS_PS != null) {
            USTAW_STATUS_PS.close();
        }
        USTAW_STATUS_PS = pol
                .prepareStatement("UPDATE alarm SET status=?,statuspow=?,zmiana=? WHERE nral=?");

        if (POBIERZ_PS != null) {
            POBIERZ_PS.close();
        }
        POBIERZ_PS = pol.prepareStatement(
                "SELECT nral,rodzaj,typ,poziom,czas,odczyt,waznosc,zmiana,tresc,zrodlo,komentarz,nrob,nrmo,nruzy,grob,status,statuspow,flagi,flagiuzy,w FROM alarm WHERE waznosc>? AND status<?");
    }

    /**
     * Selects rows whose validity is still in the future and whose status is below 255.
     */
    private List<Alarm> pobierzWazneAlarmy() throws SQLException, Exception {
        POBIERZ_PS.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        POBIERZ_PS.setShort(2, (short) 255);
        return pobierzAlarmy(POBIERZ_PS);
    }

    /**
     * A validity bound of the epoch accepts every dated row. Status below 2 keeps only alarms that
     * have not ended (0 new, 1 confirmed again).
     */
    private List<Alarm> pobierzTrwajaceAlarmy() throws SQLException, Exception {
        POBIERZ_PS.setTimestamp(1, new Timestamp(0));
        POBIERZ_PS.setShort(2, (short) 2);
        return pobierzAlarmy(POBIERZ_PS);
    }

    /**
     * Runs the shared select and maps each row with pobierzAlarm, keeping the result order.
     */
    private List<Alarm> pobierzAlarmy(PreparedStatement ps) throws SQLException, Exception {
        List<Alarm> lista = new ArrayList<>();
        try (ResultSet rs = POBIERZ_PS.executeQuery()) {
            while (rs.next()) {
                lista.add(pobierzAlarm(rs));
            }
        }
        return lista;
    }

    /**
     * The column indexes follow the POBIERZ_PS select list. odczyt (6) and nrmo (13) are not read,
     * and waznosc (7) goes into wazn. Null timestamps leave the matching fields at their defaults.
     */
    private Alarm pobierzAlarm(ResultSet rs) throws SQLException, Exception {
        Alarm a = new Alarm();
        a.nr = rs.getInt(1);
        a.rodzajAlarmu = (byte) rs.getShort(2);
        a.typAlarmu = (byte) rs.getShort(3);
        a.level = (byte) rs.getShort(4);
        Timestamp ts = rs.getTimestamp(5);
        if (ts != null) {
            a.time = ts.getTime();
        }
        ts = rs.getTimestamp(7);
        if (ts != null) {
            a.wazn = ts.getTime();
        }
        ts = rs.getTimestamp(8);
        if (ts != null) {
            a.zmiana = ts.getTime();
        }
        a.text = rs.getString(9);
        a.zrodlo = rs.getString(10);
        a.komentarz = rs.getString(11);
        a.nrob = rs.getInt(12);
        // The source is rebuilt with Klient.atrapa from nruzy; grob sets its group and the alarm group.
        a.source = Klient.atrapa(rs.getInt(14), 0);
        a.source.grupa = rs.getInt(15);
        a.grob = rs.getInt(15);
        // Status and flag columns are narrowed to byte on the way in.
        a.status = rs.getByte(16);
        a.statusPow = rs.getByte(17);
        a.flagi = (short) rs.getByte(18);
        a.flagiUzy = (short) rs.getByte(19);
        // A non-null w column is deserialized back into the alarm's attached object.
        InputStream is = rs.getBinaryStream(20);
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            a.object = BaseObject.readFrom(dis);
        }
        return a;
    }

    @Override
    public void newConn(Connection c) {
        pol = c;
        if (pol != null) {
            try {
                przygotujZapytania();
            } catch (Exception E) {
                E.printStackTrace();
                pol = null;
            }
        }
    }

    @Override
    public Connection getConn() {
        return pol;
    }

    @Override
    public LacznikBazy getLacznik() {
        return LacznikBazy.systemowyLacznik();
    }

    /**
     * Returns the live list itself, so callers see, and can change, the module's active alarms.
     */
    public List<Alarm> alarmy() {
        return alarmy;
    }

    public void wykonaj(AkcjaPowiadomienia akcja) {
        wykonawca.submit(akcja);
    }

    @Override
    protected void ustawStan(Params p) {
        Object o = p.get("alarmy");
        BaseObjectV alarmyV;
        if (o instanceof BaseObjectV) {
            alarmyV = (BaseObjectV) o;
            alarmyV.v.clear();
        } else {
            alarmyV = new BaseObjectV();
        }
        int N = alarmy.size();
        for (int i = 0; i < N; i++) {
            alarmyV.v.add(Event.toSZOBObj(alarmy.get(i)));
        }
        p.set("alarmy", alarmyV);
    }

    /**
     * Formats a duration given in milliseconds. Examples: 45000 gives "45s", 60000 gives "60s"
     * because the limit is inclusive, 125000 gives "2min 5s", 7500000 gives "2h 5min" and 7200000
     * gives "2h".
     */
    public static void dopiszCzasTrwania(long t, StringBuilder sb) {
        t /= 1000;
        if (t <= 60) {
            sb.append(t).append("s");
        } else if (t < 3600) {
            sb.append(t / 60).append("min ").append(t % 60).append("s");
        } else {
            // From here t counts minutes, so t / 60 is hours and the remainder is minutes. That
            // remainder is below 60, so it fits in a byte.
            t /= 60;
            sb.append(t / 60).append("h");
            byte m = (byte) (t % 60);
            if (m > 0) {
                sb.append(' ').append(m).append("min");
            }
        }
    }
}
