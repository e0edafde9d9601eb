/*
 * Keeps a monitoring system's archive in a JDBC database and answers requests for it. The archive
 * covers historical object values (archiwum0), monitored values (archiwumm), alarms, the event
 * journal (dziennik) and object configurations (obiekt). setConfig first builds SQL text suited to
 * the dialect named in the URL, then obtains a connector; newConn takes each live Connection,
 * prepares the statements that are reused and loads the Skryba writer, which does most value reads
 * and writes. eventReceived dispatches bus events by numeric type to storing, editing, deleting,
 * history queries, configuration saves and the retention purge. setValue applies batch requests
 * over time ranges and replies to the requesting client. The conn field, the reused prepared
 * statements, util and the isCollect map are shared by event handling and the background
 * configuration loader thread.
 */
package pl.garnetra.system.modul;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBObjUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Harm;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.Message;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Param;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.HarmSystemowy;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.ArchiwumM;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.skryba.Skryba;

public class BazaDanych extends Modul implements KlientBazy, Archiwum, ArchiwumM {

    /**
     * Key in the module state `stan` under which error text is published; newConn removes it on
     * each connection change, so errors set before newConn are wiped.
     */
    private static final String BŁĄD = "błąd";
    private static final String Pre = "[!] ";
    private static final String URL = "url";
    private static final String USER = "user";
    private static final String PASS = "pass";
    private static final String TERMIN = "termin";
    private static final String SKRYBA = "skryba";
    /**
     * Regex for text-filter characters that zapytanieOZdarzenia prefixes with a backslash: any
     * single character from the bracket set, or a doubled && or ||. For example "a+b" becomes
     * "a\+b" and "x&&y" becomes "x\&&y".
     */
    private static final String ESC_REX = "([+\\-!\\(\\){}\\[\\]^\"~*?:\\\\]|[&\\|]{2})";
    
    /**
     * Dialect codes held in rodzaj_bazy. utworzZapytania chooses one from the JDBC URL, and
     * info_o_bd uses it to pick the server-version query.
     */
    private static final byte BAZA_ZWYKLA     = 0;
    private static final byte BAZA_POSTGRESQL = 1;
    private static final byte BAZA_MYSQL      = 2;
    private static final byte BAZA_MSSQL      = 3;
    private static final byte BAZA_DERBY      = 4;

    /** baza danych */
    protected java.sql.Connection conn;
    /** aktualny łącznik */
    private LacznikBazy baza;
    /** rodzaj bazy danych */
    private byte rodzaj_bazy = BAZA_ZWYKLA;
    
    /**
     * zapytanie dodajace do tabeli alarmów
     */
    private String dodajAlarmQ;
    /**
     * zapytanie dodające do dziennika
     */
    private String dodajEventQ;
    /** usuwanie warości historycznej o podanym czasie */
    private String usunWarQ;
    /** usuwanie całej historii */
    private String usunHistQ;
    /** usuwanie historii od do*/
    private String usunOdDoQ;
    /** zapytanie usuwające warości historyczne ze wszystkich obiektów */
    private String usunQ;
    /** zapytanie usuwające wpis z tablicy alarmów */
    private String usunAlarmQ;
    /** zapytanie usuwające wpis z dziennika */
    private String usunEventQ;
    /**
     * ostatnia wartość historyczna
     */
    private String pobierzOstQ;
    /**
     * ostatnia wartosc archiwum monitorowanego
     */
    private String pobierzOstMQ;
    /**
     * pobiera warośc historyczną z podanego przedziału czasu
     */
    private static final String pobierzPoIdQ = "SELECT czas,w2,nrob,zrodlo,typw,w FROM archiwum0"+
            " WHERE archiwum0.nrob=? AND archiwum0.czas>=? AND archiwum0.czas<=? ORDER BY czas ASC";
    /**
     * zapytanie dodajace  wartośc monitorowaną
     */
    private static final java.lang.String DODAJM_Q = "INSERT INTO archiwumm(nrmo,czas,p,typw,w,w2) VALUES (?,?,?,?,?,?)";
    /**
     * zapytanie poprawiające wartośc monitorowaną
     */
    private static final java.lang.String EDYTUJM_Q = "UPDATE archiwumm SET typw=?,w=?,w2=? WHERE nrmo=? AND czas=? AND p=?";
    /**
     * zapytanie pobierajace monitorowane wartości
     */
    private static final java.lang.String POBIERZM_Q = "SELECT nrmo,czas,p,typw,w,w2 FROM archiwumm WHERE nrmo=? AND czas>=? AND czas<=? ORDER BY czas ASC";
    /**
     * selecty o wszystkie alarmy i uwagi
     */
    private String getAlarmsQ;
    /**
     * selecty o wszystkie wpisy w dzienniku
     */
    private String getEventsQ;

    /**
     * Journal columns in the exact order pobierzWpisy(ResultSet) reads them by index 1..12.
     * Reordering this list would silently misassign fields.
     */
    private static final String POLA_ZDARZENIA_Q = "czas,nrob,typ,nrkli,nruzy,poziom,status,flagi,tresc,"+
            "p1,p2,p3";
    /**
     * Time-window journal query, newest first. nowePS prepares it once per connection, and
     * pobierzWpisy uses it when the request carries no filter parameters.
     */
    private static final String POBIERZ_ZDARZENIA_Q = "SELECT "+POLA_ZDARZENIA_Q+" FROM dziennik WHERE "+
            "czas>=? AND czas<=? ORDER BY czas DESC";
    /**
     * Base for the dynamically built filtered journal query; "WHERE 1=1" lets each optional filter
     * be appended as " AND ..." without tracking which clause comes first.
     */
    private static final String POBIERZ_ZDARZENIA_O_Q = "SELECT "+POLA_ZDARZENIA_Q+" FROM dziennik WHERE 1=1";
    /**
     * Statements prepared by nowePS against the current connection and reused by pobierzM and
     * pobierzWpisy. They are shared, so each use sets all its parameters again before executing.
     */
    private PreparedStatement pobierzM_PS, pobierzOstM_PS, pobierzWpisy_PS;

    /**
     * zapytanie o konfigurację obiektu
     */
    private String getConfQ;
    /**
     * Helper whose wrapped object is replaced by every setSZOBObj call. edytuj, getObjs and
     * eventReceived all rebind it, so it only holds meaning within the call that last bound it.
     */
    private final SZOBObjUtil util;
    /**
     * Object number to collected flag. It is filled by zapiszKonfObiektu and by the loader thread,
     * and read for value events of type 8/14 to decide whether a value is stored. Every access
     * synchronizes on the map itself.
     */
    private final HashMap<Integer, Boolean> isCollect  = new HashMap<>();

    /** obiekt odpowiedzialny z zapisywanie warości w bazie */
    public Skryba skryba;
    /**
     * Background thread started by rozeslijObiekty; a new start and close both interrupt the
     * previous one.
     */
    private Thread ladowaczObiektow;

    /**
     * Czas przechowywanie w dniach. Jeśli < 1 to bez kasowania
     */
    public long termin = -1L;

    public BazaDanych() {
        super();
        util = new SZOBObjUtil();
    }

    /**
     * Hands the distributor to Modul through the super constructor and again through
     * setEventDistributor.
     */
    public BazaDanych(EventDistributor dist) {
        super(dist, null);
        util = new SZOBObjUtil();
        setEventDistributor(dist);
    }

    /**
     * Describes the settings form: JDBC driver, URL, user, password, retention in days and Skryba
     * class name. The keys are the same constants that setConfig and nowySkryba read back.
     */
    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();

        form.addSeparator("Połączenie");
        form.addParametr("dbdriver", "org.postgresql.Driver");
        form.addParametrLabel("dbdriver", "Sterownik");
        form.addParametr(URL, "jdbc:postgresql://localhost:5432/szob");
        form.addParametrLabel(URL, "URL");
        form.addParametr(USER);
        form.addParametrLabel(USER, "Użytkownik");
        form.addPassword(PASS);
        form.addParametrLabel(PASS, "Hasło");
        
        form.addSeparator("Baza danych");
        // Allowed range 0..Integer.MAX_VALUE with default 0. czysc purges only when termin is at
        // least 1, so 0 keeps everything.
        form.addIntParametr(TERMIN, 0, Integer.MAX_VALUE, 0);
        form.addParametrLabel(TERMIN, "Termin");
        form.addParametrInfo(TERMIN, "Termin waznosci wpisowow w bazie danych podany w dniach. Starsze wpisy sa usuwane raz na dzien. 0 - brak terminu ważności");

        // This is a class name in pl.garnetra.system.skryba and defaults to the base Skryba class.
        form.addParametr(SKRYBA, "Skryba");
        form.addParametrInfo(SKRYBA, "obiekt odpowiedzialny za zapisywanie wartosci obiektow w bazie. Standadowo Skryba");

        return form.getForm();
    }

    @Override
    public void setConfig(Atrybuty conf) {
        // The superclass stores the configuration first; nowySkryba later reads the SKRYBA key
        // through conf.
        super.setConfig(conf);

        // The current termin (initially -1) is passed as the fallback value to
        // ConfigUtil.getIntConfParam.
        termin = ConfigUtil.getIntConfParam(conf, TERMIN, (int) termin);

        String url = conf.wartTekst(URL);
        String user = conf.wartTekst(USER);
        String pass = conf.wartTekst(PASS);
        String drv = conf.wartTekst("dbdriver");
        // Without a URL, no connector is created; newConn(null) only resets the status fields and
        // publishes the missing-database error.
        if (url != null) {
            try {
                // Dialect queries must exist before any connection reaches newConn, because nowePS
                // prepares pobierzOstMQ; building them after obtaining the connector could prepare
                // a null query.
                utworzZapytania(url);
                baza = LacznikBazy.lacznik(url, user, pass, drv, this);
                LacznikBazy.systemowyLacznik(baza);

                // If the connector did not deliver a connection, newConn(null) still clears the
                // old status and publishes "brak połączenia z bazą".
                if (conn == null) {
                    newConn(null);
                }

            } catch (Exception E) {
                // newConn runs before the error is set because newConn removes BŁĄD; the reverse
                // order would erase the exception text.
                newConn(null);
                stan.set(BŁĄD, new StringObj(E));
            }
        } else {
            newConn(null);
            stan.set(BŁĄD, new StringObj("nie określono bazy danych"));
        }
    }

    /**
     * Fixed statements are shared by all dialects; only the two "latest value" queries differ.
     * URLs containing "sqlserver:" use TOP 1, URLs containing "derby:" use FETCH FIRST ROW ONLY,
     * and anything else uses LIMIT 1. For example, the default jdbc:postgresql URL takes the LIMIT
     * branch and leaves rodzaj_bazy at BAZA_ZWYKLA.
     */
    private void utworzZapytania(String url) {
        dodajAlarmQ = "INSERT INTO alarm(rodzaj, typ, nrob, czas, w, tresc, zrodlo, nrmo, nruzy, status, flagi, odc, wz, zm, poziom) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        dodajEventQ = "INSERT INTO dziennik(czas,nrob,typ,nrkli,nruzy,poziom,status,flagi,tresc,p1,p2,p3) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        getAlarmsQ = "SELECT w , tresc , czas , zrodlo FROM alarm ORDER BY czas DESC";
        getEventsQ = "SELECT p3 , tresc , czas FROM dziennik WHERE czas>=? AND czas<=? AND tresc LIKE ? ORDER BY czas ASC";
        usunWarQ = "DELETE FROM archiwum0 WHERE nrob = ? AND czas = ?";
        usunHistQ = "DELETE FROM archiwum0 WHERE nrob = ?";
        usunOdDoQ = "DELETE FROM archiwum0 WHERE nrob = ? AND czas>=? AND czas<=?";
        // czysc runs usunQ, usunAlarmQ and usunEventQ with a window from 1 ms after the epoch to
        // now minus termin days.
        usunQ = "DELETE FROM archiwum0 WHERE czas>=? AND czas<=?";
        // usunAlarm also uses this query with both bounds equal to one alarm's time, which deletes
        // every alarm row with exactly that timestamp.
        usunAlarmQ = "DELETE FROM alarm WHERE czas >= ? AND czas <= ?";
        usunEventQ = "DELETE FROM dziennik WHERE czas >= ? AND czas <= ?";
        getConfQ = "SELECT nazwa,konf,agent,nrob,status,typ,lacze,kol,st,grupa,kod,p1,p2,p3,p4,p5,p6,w1,w2,w3,harm,"+
                "rodzaj,obiekty,okres FROM obiekt WHERE nrob=?";

        if (url != null && url.contains("sqlserver:")) {
            rodzaj_bazy = BAZA_MSSQL;
            pobierzOstQ = "SELECT TOP 1 czas,w2,nrob,zrodlo,typw,w FROM archiwum0"+
                    " WHERE archiwum0.nrob=? ORDER BY czas DESC";
            pobierzOstMQ = "SELECT TOP 1 nrmo,czas,p,typw,w,w2 FROM archiwumm WHERE nrmo=?"+
                    " ORDER BY czas DESC";
        } else if (url != null && url.contains("derby:")) {
            rodzaj_bazy = BAZA_DERBY;
            pobierzOstQ = "SELECT czas,w2,nrob,zrodlo,typw,w FROM archiwum0"+
                    " WHERE archiwum0.nrob=? ORDER BY czas DESC FETCH FIRST ROW ONLY";
            pobierzOstMQ = "SELECT nrmo,czas,p,typw,w,w2 FROM archiwumm WHERE nrmo=?"+
                    " ORDER BY czas DESC FETCH FIRST ROW ONLY";
        } else {
            rodzaj_bazy = BAZA_ZWYKLA;
            pobierzOstQ = "SELECT czas,w2,nrob,zrodlo,typw,w FROM archiwum0"+
                    " WHERE archiwum0.nrob=? ORDER BY czas DESC LIMIT 1";
            pobierzOstMQ = "SELECT nrmo,czas,p,typw,w,w2 FROM archiwumm WHERE nrmo=?"+
                    " ORDER BY czas DESC LIMIT 1";
        }
    }
    
    @SuppressWarnings("unchecked")
    private void nowySkryba() throws Exception {
        // Cleared first so that a writer built for a previous connection never survives a failed
        // reload.
        skryba = null;
        String sba = conf.wartTekst(SKRYBA);
        if (sba != null) {
            try {
                @SuppressWarnings("rawtypes")
                Class c = Class.forName("pl.garnetra.system.skryba."+sba);
                Constructor con = c.getConstructor(Connection.class);
                final Object o = con.newInstance(conn);
                if (o instanceof Skryba) 
                    skryba = (Skryba)o;
                else {
                    String s = "Nieprawidłowa klasa skryby "+sba;
                    SZOBLogger.logln(Pre+s);
                    stan.set(BŁĄD, new StringObj(s));
                }
                
            } catch ( ClassNotFoundException cnf ) {
                String s = "Brak skryby "+sba;                
                throw new Exception(s);
            } catch (Throwable th) {
                th.printStackTrace();
                String s = "Ladowanie skryby: "+th;                
                throw new Exception(s);
            }
        }
        // Covers both an unset SKRYBA key and a loaded class of the wrong type.
        if (skryba == null) {
            try {
                skryba = new Skryba(conn);
            } catch (Exception ex) {
                String s = "Ladowanie domyślnego skryby: "+ex;
                throw new Exception(s);
            }
        }
    }

    @Override
    public Params getValue(Event e) {
        return stan;
    }

    @Override
    public void setValue(Event e) throws Exception {
        SZOBObjUtil zlecenieU = new SZOBObjUtil();
        zlecenieU.setSZOBObj(e.szobObj);
        final SZOBObj zlec = e.szobObj;        
        final String nazwaZlec = String.valueOf(zlec.getValue());
        // "nrob" must parse as an int; otherwise the exception escapes before any reply is sent.
        final int nrob = Integer.parseInt(String.valueOf(zlec.getValue("nrob")));
        final Params przedz = zlec.params();
        Exception blad = null;
        final String p = "p";
        final String k = "k";
        final String w = "w";
        switch (nazwaZlec) {
        case "usun":
            //sprawdz uprawnienia
            if (!Uzytkownik.sprawdzUpr("dane.usun",  e.source.uprInne)) {
                blad = new Exception("Nie masz uprawnien do usuwania danych");
                break;
            }
            int n = -1;
            int usunietych = 0;
            // Entries must be numbered contiguously from 0, because the first missing pN ends the
            // loop. For example, with p0,k0,p1,p3 present, p0..k0 is a range, p1 a single time,
            // and p3 is never reached.
            while (przedz.get(p+(++n)) != null) {
                final String pN = p+n;
                final String kN = k+n;
                if (przedz.get(kN) != null) {
                    try {
                        final long pT = zlecenieU.getLong(pN);
                        final long kT = zlecenieU.getLong(kN);
                        final int l = usun(nrob,pT,kT);
                        // Successful entries are removed, so the request echoed back to the client
                        // keeps only the entries that failed, now holding their Result.
                        zlecenieU.remove(pN);
                        zlecenieU.remove(kN);
                        if (l > 0) {
                            usunietych += l;
                            //wysyłaj po prostu puste wartości
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(pT);
                            while (c.getTimeInMillis() < kT) {
                                final SZOBObj obj = new SZOBObj(nrob);
                                obj.time = c.getTimeInMillis();
                                obj.clear();
                                sendEvent(Event.editValueEvent(obj, e.source));
                                c.add(Calendar.HOUR_OF_DAY, 1);
                            }
                        }
                    } catch (Exception E) {
                        zlecenieU.set(pN, new Result(E));
                        blad = E;
                    }
                } else {
                    // A single-time delete removes the row with exactly that timestamp, then
                    // broadcasts one edit event for the emptied value.
                    final SZOBObj uObj = new SZOBObj();
                    uObj.nrob = nrob;
                    uObj.time = zlecenieU.getLong(pN);
                    try {
                        final int l = usun(uObj);
                        if (l > 0) {
                            usunietych += l;
                            sendEvent(Event.editValueEvent(uObj, e.source));
                        }
                            
                    } catch (Exception E) {
                        zlecenieU.set(pN, new Result(E));
                        blad = E;
                    }
                }
            }
            // One journal entry records the total number of deleted rows; p2 receives usunietych
            // through systemEventEvent.
            if (usunietych > 0) {
                dodaj(Event.systemEventEvent(e.source, null, (byte) 1, null, nrob, SystemEvent.USUNIECIE_DANYCH, usunietych));
            }
            break;
        case "edytuj":
            //sprawdz uprawnienia
            if (!Uzytkownik.sprawdzUpr("dane.edytuj",  e.source.uprInne)) {
                blad = new Exception("Nie masz uprawnien do edycji danych");
                break;
            }
            n = -1;
            int edytowanych = 0;
            
            // Same numbering scheme as deletion; each range edit writes the value from wN with
            // source code 8 through the range edytuj method.
            while (przedz.get(p+(++n)) != null) {
                final String pN = p+n;
                final String kN = k+n;
                final String wN = w+n;
                if (przedz.get(kN) != null) {
                    try {
                        //param-praram
                        BaseObject nowaW = zlecenieU.get(wN);
                        // The new value is normalised to a SZOBValue: a SZOBValue is used as is, a
                        // Params is wrapped, and any other object is first put into a new Params.
                        SZOBValue wart;
                        if (nowaW instanceof SZOBValue) {
                            wart = (SZOBValue)nowaW;
                        } else if (nowaW instanceof Params) {
                            wart = new SZOBValue(0L, (Params)nowaW);
                        } else
                            wart = new SZOBValue(0L, new Params(nowaW));
                        final long pT = zlecenieU.getLong(pN);
                        final long kT = zlecenieU.getLong(kN);
                        final int l = edytuj(nrob,pT,kT,wart, (byte) 8);
                        zlecenieU.remove(pN);
                        zlecenieU.remove(kN);
                        zlecenieU.remove(wN);
                        if (l > 0) {
                            edytowanych += l;
                            //wysyłaj ustawiaj wartości godzinowe
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(pT);
                            while (c.getTimeInMillis() < kT) {
                                final SZOBObj obj = new SZOBObj(nrob);
                                obj.time = c.getTimeInMillis();
                                obj.set(wart);
                                sendEvent(Event.editValueEvent(obj, e.source));
                                c.add(Calendar.HOUR_OF_DAY, 1);
                            }                            
                        }
                    } catch (Exception E) {
                        zlecenieU.set(pN, new Result(E));
                        blad = E;
                        SZOBLogger.drukujStos(E);
                    }
                } else {
                    // A single-time edit goes straight to skryba.edytuj with source code 8,
                    // bypassing the "#del"/"#new" handling in edytuj(SZOBObj).
                    final SZOBObj uObj = new SZOBObj();
                    uObj.time = zlecenieU.getLong(pN);
                    uObj.nrob = nrob;
                    uObj.zrodlo = 8;
                    BaseObject nowaW = zlecenieU.get(wN);
                    // The value is set differently by type: a full value, a parameter set, a
                    // number, or any other object through setValue.
                    if (nowaW instanceof SZOBValue)
                        uObj.set((SZOBValue) nowaW);
                    else if (nowaW instanceof Params)
                        uObj.setParams((Params)nowaW);
                    else if (nowaW instanceof NumberValue)
                        uObj.setValue((NumberValue)nowaW);
                    else
                        uObj.setValue(nowaW);
                    
                    try {
                        final int l = skryba.edytuj(uObj);
                        if (l > 0) {
                            edytowanych += l;
                            sendEvent(Event.editValueEvent(uObj, e.source));
                        }
                            
                    } catch (Exception E) {
                        zlecenieU.set(pN, new Result(E));
                        blad = E;
                        SZOBLogger.drukujStos(E);
                    }
                }
            }
            if (edytowanych > 0) {
                dodaj(Event.systemEventEvent(e.source, null, (byte) 1, null, nrob, SystemEvent.EDYCJA_DANYCH, edytowanych));
            }
            break;
        case "dodaj":
            //sprawdz uprawnienia
            if (!Uzytkownik.sprawdzUpr("dane.dodaj",  e.source.uprInne)) {
                blad = new Exception("Nie masz uprawnien do dodania danych");
                break;
            }
            // "wx" carrying a SZOBObjRes adds a whole series; otherwise "w" must carry one
            // SZOBObj. When it does not, the method returns without replying.
            int dodano = 0;
            final String wx = "wx";
            BaseObject nowaW = zlecenieU.get(wx);
            if (nowaW instanceof SZOBObjRes) {
                final SZOBObjRes res = (SZOBObjRes)nowaW;
                try {
                    dodaj(res);
                    // Value events and the count follow only a fully successful dodaj(res). That
                    // method throws after trying every sample if any sample failed, so a partial
                    // series broadcasts nothing and logs no journal entry.
                    final int N = res.values.size();
                    for (int i=0; i<N; i++) {
                        final SZOBValue wart = res.values.get(i);
                        final SZOBObj obj = new SZOBObj(res.nrob);
                        obj.time = wart.time;
                        obj.set(wart);
                        sendEvent(Event.valueEvent(obj, e.source));
                    }
                    dodano = N;
                } catch (Exception E) {
                    blad = E;
                }
                zlecenieU.remove(wx);
            } else {
                nowaW = zlecenieU.get("w");
                if (!(nowaW instanceof SZOBObj))
                    return;
                final SZOBObj szobObj = (SZOBObj)nowaW;
                // Source code 9 marks values added by hand, the same code dodaj(SZOBObjRes)
                // writes.
                szobObj.zrodlo = 9;
                try {
                    dodaj(szobObj);
                    sendEvent(Event.valueEvent(szobObj, e.source));
                    dodano = 1;
                } catch (Exception E) {
                    blad = E;
                }
                zlecenieU.remove("w");
            }
            if (dodano > 0)
                dodaj(Event.systemEventEvent(e.source, null, (byte) 1, null, nrob, SystemEvent.DODANIE_DANYCH, dodano));            
            
            break;
        }
        //wyślij potwierdzenie
        zlec.name = String.valueOf(zlec.getValue("#zd"));
        Result res = null;
        if (blad == null)
            res = new Result();
        else
            res = new Result(blad);
        zlec.setValue("#sz", res);
        distributor.distribute(Event.sendToEvent(e.source.nrkli, zlec));
    }

    /**
     * usuwa ustarzałe warości
     */
    public void wyczyscStare() throws SQLException, Exception {
        // Purges the archive, alarms and journal in that order, and only when a positive retention
        // is configured.
        if (termin > 0L) {
            czysc(usunQ);
            czysc(usunAlarmQ);
            czysc(usunEventQ);
        }
    }

    @Override
    public void close() {
        super.close();
        if (ladowaczObiektow != null) {
            ladowaczObiektow.interrupt();
            ladowaczObiektow = null;
        }
        try {
            if (baza != null) {
                baza.removeKlient(this);
                baza.close();
                baza = null;
            }

            if (conn != null) {
                conn.close();
                conn = null;
            }
            
            skryba = null;
            
        } catch (Exception ex) {
            SZOBLogger.logln("BazaDanych.koniec:" + ex.toString());
        }
    }
    
    /**
     * Answers a configuration request for requester kinds 1, 2 and 11, optionally limited to one
     * agent. A kind-2 requester receives only kind-2 configurations, and kinds 1 and 11 receive
     * every non-2 configuration. For example, for kind 11, (k.rodzaj==2)==(2==11) holds for
     * k.rodzaj 1 and 11. Other kinds, or a failed read returning null, send no reply.
     */
    private void calaKonfiguracja(Event event) throws Exception {
        List<KonfOb> lista = null;
        BaseObject agentN =  event.szobObj.getValue("agent");
        if (1 == event.szobObj.rodzaj ||
                2 == event.szobObj.rodzaj ||
                11 == event.szobObj.rodzaj) {
            //tylko obiekty o podanym agencie
            if (agentN == null)
                lista = getAllSZOBObjConf(null);
            else
                lista = getAllSZOBObjConf(agentN.toString());
        }
        if (lista == null)
            return;
        //wynik
        Message msg = new Message();
        //dodaj wszsytkie obiekty z bazy
        if (!lista.isEmpty())
            lista.stream().filter(k -> (k.rodzaj == 2) == (2 == event.szobObj.rodzaj)).map(KonfOb::toSZOBObj).forEach(o-> msg.v.add(o));
        sendEvent(Event.sendToEvent(event.source.nrkli, msg));
    }

    /**
     * Deletes rows with czas from 1 ms after the epoch up to now minus termin days. For example,
     * termin 30 gives a cutoff of now − 2,592,000,000 ms.
     */
    private void czysc(String Q) throws SQLException, Exception {
        // Returns without work when retention is disabled (below 1) or there is no connection.
        if (1 > termin || null == conn) {
            return;
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(Q);
            //zawsze od samego początku
            ps.setTimestamp(1, new Timestamp(1L));
            //jako drugie podajemy czas starszy od "termin" dni
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 86400000L * termin));
            final int n = ps.executeUpdate();
            if (n > 0) {
                SZOBLogger.logln("[BD] Wyczysciłem starych wierszy: " + n);
            }
        } catch (Exception e) {
        }
        try {
            ps.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void dodaj(Event evt) {
        if (evt.type == 11) {
            if (evt instanceof SystemEvent)
                dodajWpis((SystemEvent) evt);
            else
                SZOBLogger.logln(Pre+"Nieprawidłowy typ zdarzenia. "+Event.toSZOBObj(evt));
        }
    }
    
    /**
     * dodaj wpis do archiwum
     *
     * @param evt zdarzenie
     */
    private void dodajWpis(SystemEvent evt) {
        if (null == evt) {
            return;
        }
        // Writes nothing when conn is still null after the connect call returns.
        if (conn == null) {
            baza.connect();
        }
        if (conn != null) {
            try (PreparedStatement ps = conn.prepareStatement(dodajEventQ)) {
                ps.setTimestamp(1, new Timestamp(evt.time));
                ps.setInt(2, evt.nrob);
                ps.setInt(3, evt.typZd);
                ps.setInt(4, evt.source.nrkli);
                ps.setInt(5, evt.source.nruzy);
                ps.setInt(6, evt.level);
                ps.setInt(7, evt.status);
                ps.setInt(8, evt.flagi);
                ps.setString(9, evt.text);
                ps.setInt(10, evt.p1);
                ps.setInt(11, evt.p2);
                if (evt.object != null) {
                    Params prm = new Params();
                    if (evt.object instanceof Params) {
                        Params evtPrm = (Params) evt.object;
                        prm.atrybuty().wstaw(evtPrm.atrybuty());
                    } else {
                        prm.set("object", evt.object);
                    }
                    ps.setBytes(12, prm.toByteArray());
                } else{
                    ps.setNull(12, Types.BINARY);
                }
                ps.executeUpdate();
            } catch (SQLException E) {
                E.printStackTrace();
                System.out.println("evt:"+evt);
                baza.connect();
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    @Override
    public void dodaj(SZOBObj obj) throws Exception {
        if (obj == null) {
            return;
        }
        if (conn == null) {
            baza.connect();
            if (conn != null)
                skryba.zapisz(obj);
        } else {
            skryba.zapisz(obj);
        }
    }
    
    @Override
    public int edytuj(SZOBObj obj) throws Exception {
        util.setSZOBObj(obj);
        if (obj == null) {
            return 0;
        }
        if (conn == null) {
            baza.connect();
        }
        PreparedStatement ps = null;
        try {
            if (util.getBool("#del")) {
                ps = conn.prepareStatement("DELETE FROM archiwum0 WHERE nrob = ? AND czas = ?");
                ps.setInt(1, obj.nrob);
                ps.setTimestamp(2, new Timestamp(obj.time));
                int n = ps.executeUpdate();
                ps.close();
                return n;
            } else if (util.getBool("#new")) {
                // The flag is removed before the insert so it is not stored with the value.
                util.remove("#new");
                dodaj(obj);
                return 1;
            } else {
                return skryba.edytuj(obj);
            }
        } catch (SQLException E) {
            baza.connect();
            throw E;
        } finally {
            try {
                ps.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Edytuje wartości rozpoczynając od czasu odT i kończąc na doT. Na usunięcie zaliczane są wartości podawane jako null
     * @param objId id obiektu
     * @param odT czas początkowy zmiany (włącznie)
     * @param doT czas końcowy zmiany (włącznie)
     * @param wart nowa wartość. Jeśli null to kasuj
     * @param zrodlo kod źródła zmiany
     * @return liczba zmienionych
     * @throws Exception 
     */
    private int edytuj(int objId, long odT, long doT, SZOBValue wart, byte zrodlo) throws Exception {
        if (conn==null)
            baza.connect();

        try (PreparedStatement ps = conn.prepareStatement("UPDATE archiwum0"+
                " SET typw=?,w=?,w2=?,zrodlo=? WHERE nrob=? AND czas>=? AND czas<=?")) {
            ps.setInt(5, objId);
            ps.setTimestamp(6, new Timestamp(odT));
            ps.setTimestamp(7, new Timestamp(doT));
            if (wart == null) {
                //kasowanie
                ps.setByte(1, (byte) 0);
                ps.setNull(2, Types.INTEGER);
                ps.setNull(3, Types.VARBINARY);
            } else {
                ps.setByte(1, wart.typw);
                ps.setInt(2, wart.w);
                final Params p = wart.params();
                if (p == null) {
                    ps.setNull(3, Types.VARBINARY);
                } else {
                    // Value parameters are stored serialized in w2; a value without params leaves
                    // w2 NULL.
                    ps.setBytes(3, p.toByteArray());
                }
            }
            ps.setInt(4, zrodlo);
            return ps.executeUpdate();
        } catch (SQLException E) {
            baza.connect();
            throw E;
        }
    }
    
    /**
     * dodaj wartości chronologicznie od najstarszej
     * @param obj tablica wartości
     * @throws Exception 
     */
    public void dodaj(SZOBObj[] obj) throws Exception {
        if (obj == null)
            return;
        for (int i = 0; i < obj.length; i++) {
            dodaj(obj[i]);
        }
    }

    /**
     * dodaj serie wartości chronologicznie od najstarszej
     * @param res wyniki ze zdefiniowaną nazwą lub numerem
     * @throws Exception 
     */
    public void dodaj(SZOBObjRes res) throws Exception {
        if (res != null) {
            if (conn == null) {
                baza.connect();
            }
            Exception blad = null;
            final SZOBObj obj = new SZOBObj(res.name, res.type);
            for (int i = 0; i < res.values.size(); i++) {
                SZOBValue v = res.values.get(i);
                obj.time = v.time;
                obj.set(v);
                obj.nrob = res.nrob;
                obj.zrodlo = 9;
                try {
                    skryba.zapisz(obj);
                } catch (Exception E) {
                    SZOBLogger.logln(Pre+"Dodawanie serii próbek: "+E);
                    blad = E;
                }
            }
            if (blad != null)
                throw blad;
        }
    }

    /**
     * Deletes alarm rows by timestamp alone, using equal bounds, so no other alarm field takes
     * part in the match. SQLException is printed and a reconnect is requested.
     */
    public void usunAlarm(SZOBObj alarm) {
        if (conn == null) {
            baza.connect();
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(usunAlarmQ);
            Timestamp tsp = new Timestamp(alarm.time);
            ps.setTimestamp(1, tsp);
            ps.setTimestamp(2, tsp);
            ps.executeUpdate();
            ps.close();
            ps = null;
        } catch (SQLException E) {
            E.printStackTrace();
            baza.connect();
        } finally {
            try {
                ps.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * pobierz alarmy
     *
     * @return
     * @throws SQLException
     */
    public List<SZOBObj> pobierzAlarmy() throws SQLException {
        // Reads alarms newest first; getObjs maps w to params, tresc to the text value and czas to
        // time, marking each object with kind 8.
        PreparedStatement ps = conn.prepareStatement(getAlarmsQ);
        return getObjs(ps, (byte) 8);
    }

    /**
     * Wraps journal entries into a series named "#Wpis", echoing the request's from, to and filter
     * parameters. Each entry is converted to a SZOBValue; the method returns null only if
     * pobierzWpisy returns null.
     */
    public SZOBObjRes pobierzWpisyJakoObiekt(SZOBObjReq req) throws Exception {
        final ArrayList<SystemEvent> lista = pobierzWpisy(req);
        if (lista != null) {
            final SZOBObjRes res = new SZOBObjRes();
            res.name = "#Wpis";
            res.from = req.from;
            res.to = req.to;
            res.value = req.value;
            final int n = lista.size();
            for (int i=0; i<n; i++) {
                res.values.add( lista.get(i).toSZOBValue());
            }
            return res;
        }
        return null;
    }
    
    /**
     * pobierz wpisy z dziennika
     *
     * @param req
     * @return
     * @throws Exception
     */
    public ArrayList<SystemEvent> pobierzWpisy(SZOBObjReq req) throws Exception {
        //jeżeli są parametry
        String z = zapytanieOZdarzenia(req);
        if (z == null) {
            pobierzWpisy_PS.setTimestamp(1, new Timestamp(req.from));
            pobierzWpisy_PS.setTimestamp(2, new Timestamp(req.to));
            try (ResultSet rs = pobierzWpisy_PS.executeQuery()) {
                ArrayList<SystemEvent> evts = pobierzWpisy(rs);
                return evts;
            }
        } else {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(z)) {
                ArrayList<SystemEvent> evts = pobierzWpisy(rs);
                return evts;
            }
        }
    }

    /**
     * Returns null when the request has no filter parameters. Otherwise it builds SQL from "tresc"
     * (text match), "poz" (level strictly greater), the lists "nruzy", "typ" and "nrob", and the
     * from/to window. For example, tresc "pompa awaria", poz 2 and nrob 5 give "… AND tresc LIKE
     * '%pompa%awaria%' AND poziom>2 AND nrob IN (5) AND czas>='…' AND czas<='…' ORDER BY czas
     * DESC".
     */
    public String zapytanieOZdarzenia(SZOBObjReq req) {
        if (req.value == null || req.value.size() == 0)
            return null;
        String tresc = null;
        int poz = -1;
        try {
            // A missing "tresc" throws here, which leaves tresc null and skips the text filter.
            tresc = req.value.get("tresc").toString();
        } catch (Exception e) {
        }
        try {
            // "poz" may be a number or numeric text; anything else leaves -1, which disables the
            // level filter.
            BaseObject bo = req.value.get("poz");
            if (bo instanceof NumberValue)
                poz = ((NumberValue)bo).intValue();
            else
                poz = Integer.parseInt( bo.toString());
        } catch (Exception e) {
        }
        
        int nruzy[] = pobierzTablice(req.value, "nruzy");
        int typ[] = pobierzTablice(req.value, "typ");
        int nrob[] = pobierzTablice(req.value, "nrob");
        //wykonaj zapytanie
        StringBuilder sb = new StringBuilder(POBIERZ_ZDARZENIA_O_Q.length() + 100);
        sb.append(POBIERZ_ZDARZENIA_O_Q);
        if (tresc != null) {
            tresc = tresc.trim();
            tresc = tresc.replaceAll(ESC_REX, "\\\\$1");
            //apostrofy podwajane, by nie zamykały literału SQL
            tresc = tresc.replace("'", "''");
            // After trimming, any inner space splits the text into words joined by %. For example,
            // "a  b" becomes "a%b", matching the words in that order with anything between them.
            if (tresc.indexOf(' ') > 0) {
                StringTokenizer st = new StringTokenizer(tresc, " ", false);
                final StringJoiner sj = new StringJoiner("%");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken().trim();
                    if (s.length() > 0) {
                        sj.add(s);
                    }
                }
                tresc = sj.toString();
            }
            sb.append(" AND tresc LIKE '%").append(tresc).append("%'");
        }   
        if (poz >= 0) {
            sb.append(" AND poziom>").append(poz);
        }
        if (nruzy != null && nruzy.length>0) {
            sb.append(" AND nruzy IN ").append(toSqlInList(nruzy));
        }
        if (typ != null && typ.length>0) {
            sb.append(" AND typ IN ").append(toSqlInList(typ));
        } 
        if (nrob != null && nrob.length>0) {
            sb.append(" AND nrob IN ").append(toSqlInList(nrob));
        }
        // Times are formatted in the JVM's default time zone to whole seconds, so milliseconds in
        // from/to are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sb.append(" AND czas>='").append(format.format(new Date(req.from))).append(
                "' AND czas<='").append(format.format(new Date(req.to))).append(
                "' ORDER BY czas DESC");
        return sb.toString();
    }
    
    /**
     * 
     * @param t tablica liczb int
     * @return string w formacie SQL (x,y,..)
     */
    private String toSqlInList(int t[]) {
        final StringJoiner sj = new StringJoiner(",", "(", ")");
        int n = t.length;
        for (int i=0; i<n; i++)
            sj.add(String.valueOf(t[i]));
        return sj.toString();        
    }
    
    /**
     * A SZOBBuf gives its int array and an IntValue gives a one-element array; a missing or
     * other-typed entry, or any exception, gives null, which means no filter.
     */
    private int[] pobierzTablice(Params prm, String nazwa) {
        try {
            BaseObject bo = prm.get(nazwa);
            if (bo instanceof SZOBBuf){
                SZOBBuf buf = (SZOBBuf)bo;
                return buf.toIntArray();
            } else if (bo instanceof IntValue){
                IntValue v = (IntValue)bo;
                return new int[]{v.intValue()};
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * pobierz obiekty w formie tekstowej
     *
     * @param ps
     * @param type
     * @return
     * @throws SQLException
     */
    private List<SZOBObj> getObjs(PreparedStatement ps, byte type) throws SQLException {
        List<SZOBObj> objs = new ArrayList<>(10);
        java.sql.ResultSet rs = ps.executeQuery();
        SZOBObj obj = null;
        while (rs.next()) {
            obj = new SZOBObj(null, null);
            obj.rodzaj = type;
            InputStream is = rs.getBinaryStream(1);
            // The stream is deserialized only when non-null and not SQL NULL; unreadable data
            // leaves the object without params instead of failing the row.
            if (is != null && !rs.wasNull()) {
                final DataInputStream dis = new DataInputStream(is);
                BaseObject o;
                try {
                    o = BaseObject.readFrom(dis);
                } catch (Exception e) {
                    o = null;
                }
                if (o instanceof Params) {
                    obj.setParams((Params) o);
                }
            }
            //wstaw ważność
            util.setSZOBObj(obj);
            util.setString(rs.getString(2));
            obj.time = rs.getTimestamp(3).getTime();
            objs.add(obj);
        }
        rs.close();
        ps.close();
        ps = null;
        return objs;
    }
        
    /**
     * pobierz wpisy z wyniku zapytania
     *
     * @param rs
     * @return
     * @throws Exception
     */
    private ArrayList<SystemEvent> pobierzWpisy(final ResultSet rs) throws Exception {
        final int MAX = 600;
        int i=0;
        ArrayList<SystemEvent> objs = new ArrayList<>(MAX);
        while (rs.next()) {
            SystemEvent wpis = new SystemEvent();
            wpis.time = rs.getTimestamp(1).getTime();
            wpis.nrob = rs.getInt(2);
            wpis.typZd = rs.getByte(3);
            // The dummy source client is built from nruzy (column 5) and nrkli (column 4), in that
            // argument order.
            wpis.source = Klient.atrapa(rs.getInt(5), rs.getInt(4));
            wpis.level = rs.getByte(6);
            wpis.status = rs.getByte(7);
            wpis.flagi = rs.getByte(8);
            wpis.text = rs.getString(9);
            wpis.p1 = rs.getInt(10);
            wpis.p2 = rs.getInt(11);
            final InputStream is = rs.getBinaryStream(12);
            // Column p3 is kept only when it deserializes to Params; a read error propagates to
            // the caller.
            if (is!=null) {
                BaseObject bo = BaseObject.readFrom(new DataInputStream(is));
                if (bo instanceof Params)
                    wpis.object = bo;
            }
            objs.add(wpis);
            i++;
            if (i>=MAX)
                break;
        }
        return objs;
    }

    /**
     *
     * @param okiekty nazwy obiektów
     * @param req zapytanie
     * @return
     */
    @Override
    public SZOBObjRes[] pobierz(ArrayList<String> okiekty, SZOBObjReq req) throws Exception {
        final SZOBObjRes[] res = new SZOBObjRes[okiekty.size()];
        for (int i = 0; i < okiekty.size(); i++) {
            req.name = okiekty.get(i);
            res[i] = pobierz(req);
        }
        return res;
    }

    @Override
	public SZOBObjRes pobierz(SZOBObjReq req) throws SQLException, Exception {
        ResultSet rs = pobierzRS(req);
        SZOBObjRes res = new SZOBObjRes();
        res.name = req.name;
        res.to = req.to;
        res.from = req.from;
        res.type = req.type;
        res.nrob = req.nrob;
        try (Statement st = rs.getStatement(); ResultSet wyn = rs) {
            while (wyn.next()) {
                res.values.add(skryba.odczytajWar(wyn, new SZOBValue()));
            }
        }
        //zmniejsz liczbę wyników, chyba, że jest ich zbyt mało
        int max = -1;
        try {
            // A missing or non-numeric "max" leaves -1, meaning no thinning.
            max = ((NumberValue)req.value.get("max")).intValue();
        } catch (Exception e) {
        }
        int dv;
        if (max != -1) 
            dv = res.values.size() / max;
        else
            dv = 1;
        if (dv == 0)
            dv = 1;
        if (dv > 1) {
            //zrzedz probki
            ArrayList<SZOBValue> newValues = new ArrayList<>( res.values.size()/dv );
            for (int i=0; i<res.values.size(); i+=dv)
                newValues.add(res.values.get(i));
            res.values = newValues;                
        }
        return res;
    }
    
    /**
     * Resolves nrob from the name when it is 0; getObjId returns 0 for an unknown name, which then
     * takes part in the query. The caller must close the statement through rs.getStatement(), as
     * pobierz does.
     */
    public ResultSet pobierzRS(SZOBObjReq req) throws SQLException, Exception {
        if (req.nrob == 0 && req.name != null) {
            req.nrob = getObjId(req.name);
        }
        final String z = pobierzPoIdQ;
        boolean limit = false;
        PreparedStatement ps = null;
        {
            // to = 0 means "up to now": req.to is overwritten and " LIMIT 1" is appended. With the
            // ascending order, that keeps only the first row at or after from.
            if (req.to == 0L) {
                limit = true;
                req.to = System.currentTimeMillis();
            }
            if (limit) {
                ps = conn.prepareStatement(z.concat(" LIMIT 1"));
            } else {
                ps = conn.prepareStatement(z);
            }
        }
        ps.setInt(1, req.nrob);
        Timestamp ts = new Timestamp(req.from);
        ps.setTimestamp(2, ts);
        ts = new Timestamp(req.to);
        ps.setTimestamp(3, ts);
        return ps.executeQuery();
    }

    /**
     * pobierz warość
     *
     * @param obj
     * @param d odleglość czasu
     * @return
     * @throws Exception
     */
    public SZOBObj pobierz(SZOBObj obj, int d) throws Exception {
        return pobierz(obj.nrob, obj.time, d);
    }

    /**
     * Pobiera wartość historyczną obiektu na podstawie jego numeru
     *
     * @param objId numer obiektu
     * @param time czas wartości
     * @param d przesunięcie czasu
     * @return
     * @throws Exception
     */
    @Override
    public SZOBObj pobierz(int objId, long time, int d) throws Exception {
        if (time == 0L) {
            return pobierzOst(objId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(pobierzPoIdQ);
            ps.setInt(1, objId);
            if (d == 0) {
                Timestamp tsp = new Timestamp(time);
                ps.setTimestamp(2, tsp);
                ps.setTimestamp(3, tsp);
            } else {
                ps.setTimestamp(2, new Timestamp(time - d));
                ps.setTimestamp(3, new Timestamp(time + d));
            }
            rs = ps.executeQuery();
            SZOBObj objWy;
            if (rs.next()) {
                objWy = skryba.odczytaj(rs);
            } else {
                objWy = null;
            }
            return objWy;

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * pobiera ostatnie wartości historyczne
     *
     * @param objId numer obiektu
     * @return obiekt danego typu
     * @throws Exception
     */
    public SZOBObj pobierzOst(int objId) throws Exception {
        if (conn == null) {
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(pobierzOstQ);
            ps.setInt(1, objId);
            rs = ps.executeQuery();
            SZOBObj objWy;
            if (rs.next()) {
                objWy = skryba.odczytaj(rs);
            } else {
                objWy = null;
            }
            return objWy;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Exact-time lookup, with tolerance 0.
     */
    public SZOBObj pobierz(SZOBObj obj) throws SQLException, Exception {
        return pobierz(obj, 0);
    }

    /**
     * pobiera konfiguracje wszystkich aktywnych obiektów, opcjonalnie tylko danego agenta
     */
    private List<KonfOb> getAllSZOBObjConf(String agent) throws SQLException, Exception {
        if (conn == null) {
            baza.connect();
        }
        if (conn != null)
            try {
                String z;
                if (agent != null) {
                    final StringBuilder sb = new StringBuilder("SELECT nazwa,konf,agent,nrob,status,typ,lacze,kol,st,grupa,kod,p1,p2,p3,p4,p5,p6,w1,w2,w3,harm,"+
                            "rodzaj,obiekty,okres FROM obiekt WHERE status<2 AND nrob>0");
                    // The agent name is bound as a statement parameter.
                    z = sb.append(" AND agent=?").toString();
                } else
                    z = "SELECT nazwa,konf,agent,nrob,status,typ,lacze,kol,st,grupa,kod,p1,p2,p3,p4,p5,p6,w1,w2,w3,harm,"+
                            "rodzaj,obiekty,okres FROM obiekt WHERE status<2 AND nrob>0";
                
                try (PreparedStatement ps = conn.prepareStatement(z,
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ResultSet rs = ustawAgenta(ps, agent).executeQuery()) {
                    List<KonfOb> confV = new ArrayList<>(10);
                    while (rs.next()) {
                        try {
                            confV.add(getObjConf(rs));
                        } catch (Exception e) {
                            SZOBLogger.logln(Pre + "Pobieranie konfiguracji obiektow z bazy:" + e);
                            e.printStackTrace();
                        }
                    }
                    return confV;
                }
            } catch (SQLException E) {
                E.printStackTrace();
                baza.connect();
            }
        return null;
    }

    /**
     * Binds parameter 1 only when an agent is given, matching the "agent=?" placeholder that is
     * appended only then. It returns the same statement so it can be executed inside the
     * try-resource header.
     */
    private static PreparedStatement ustawAgenta(PreparedStatement ps, String agent) throws SQLException {
        if (agent != null) {
            ps.setString(1, agent);
        }
        return ps;
    }

    /**
     * Maps columns by the index order shared by getConfQ and the getAllSZOBObjConf queries. konf
     * is read as Param attributes, defaulting to empty Atrybuty. In harm, StringObj entries become
     * HarmSystemowy and Harm entries are kept, while other entries are ignored. obiekty is wrapped
     * as a ByteBuffer over the raw bytes.
     */
    private KonfOb getObjConf(ResultSet rs) throws Exception {
        KonfOb confO = new KonfOb(rs.getString(1), rs.getString(6));
        confO.agent = rs.getString(3);
        confO.nr = rs.getInt(4);
        InputStream is = rs.getBinaryStream(2);
        if (is != null) {
            BaseObject o = BaseObject.readFrom(new DataInputStream(is));
            if (o instanceof Param) {
                Param param = (Param) o;
                confO.konf = param.atrybuty();
            }
        }
        if (confO.konf == null) {
            confO.konf = new Atrybuty();
        }
        confO.status = rs.getInt(5);
        confO.lacze = rs.getInt(7);
        confO.kolekcjonowany = rs.getBoolean(8);
        confO.statyczny = rs.getBoolean(9);
        confO.grupa = rs.getInt(10);
        confO.kod = rs.getString(11);
        // Columns 12–17 are p1..p6 and columns 18–20 are w1..w3.
        for (int i = 0; i < 6; i++) {
            confO.p[i] = rs.getString(12 + i);
        }
        for (int i = 0; i < 3; i++) {
            confO.w[i] = rs.getInt(18 + i);
        }
        is = rs.getBinaryStream(21);
        if (is != null) {
            try {
                BaseObject o = BaseObject.readFrom(new DataInputStream(is));
                if (o instanceof BaseObjectV) {
                    BaseObjectV bV = (BaseObjectV) o;
                    bV.v.forEach(oi -> {
                        if (oi instanceof StringObj) {
                            confO.harm.add(new HarmSystemowy(((StringObj) oi).str));
                        } else if (oi instanceof Harm) {
                            confO.harm.add((Harm) oi);
                        }
                    });
                }
            } finally {
                // Closed in finally so that a failed deserialization of harm does not leave the
                // stream open before the error propagates.
                is.close();
            }
        }
        confO.rodzaj = rs.getByte(22);
        byte b[] = rs.getBytes(23);
        if (b != null) {
            confO.obiekty = ByteBuffer.wrap(b);
        }
        confO.okres = rs.getLong(24);
        return confO;
    }

    /**
     * pobiera konfigurację obiektu o podanym numerze
     */
    public KonfOb getSZOBObjConf(int nrob) throws SQLException, Exception {
        PreparedStatement ps = conn.prepareStatement(getConfQ);
        ps.setInt(1, nrob);
        ResultSet rs = ps.executeQuery();
        KonfOb konfO = null;
        while (rs.next()) {
            konfO = getObjConf(rs);
        }
        rs.close();
        ps.close();
        return konfO;
    }

    /**
     * Returns 0 when no object has this name, and the first row's number when several do.
     * zapiszKonfObiektu rejects a repeated name only within the same group among objects whose
     * status is not 2.
     */
    public int getObjId(String nazwa) throws SQLException {
        String q = "SELECT nrob FROM obiekt WHERE nazwa=?";
        try (PreparedStatement ps = conn.prepareStatement(q)) {
            ps.setString(1, nazwa);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return 0;
                } else {
                    return rs.getInt(1);
                }
            }
        }
    }

    /**
     * zapisuje konfigurację obiektu - nowego (nr 0) lub istniejącego
     */
    private void zapiszKonfObiektu(KonfOb objConf) throws Exception {
        if (0 == objConf.nr) {
            //licz obiekty w bazie
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM obiekt WHERE status<>2 AND rodzaj=1")) {
                rs.next();
                final int n = rs.getInt(1);
                //sprawdź licencję
                Serwer.sprwadzLicObiekty(n + 1);
            }
            //szukaj takiego samego obiektu
            try (PreparedStatement ps = conn.prepareStatement("SELECT nrob FROM obiekt WHERE status<>2 AND nazwa=? AND grupa=?")) {
                ps.setString(1, objConf.name);
                ps.setInt(2, objConf.grupa);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        throw new Exception("Obiekt o nazwie " + objConf.name + " już istnieje");
                }
            }
            //nowy obiekt
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(nrob) FROM obiekt")) {
                if (rs.next()) {
                    // MAX over an empty table is NULL, which getInt reads as 0, so the first
                    // object gets number 1; for example, a maximum of 41 gives 42. The assigned
                    // number is written back into objConf, so callers see it.
                    objConf.nr = rs.getInt(1) + 1;
                } else {
                    objConf.nr = 1;
                }
            }
            //dodaj do bazy danych
            final String q = "INSERT INTO obiekt(nrob,kod,nazwa,typ,konf,st,kol,status,grupa,"
                    + "archiwum,agent,utw,zm,us,lacze,p1,p2,p3,p4,p5,p6,w1,w2,w3,harm,rodzaj,obiekty,"
                    + "okres) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = conn.prepareStatement(q)) {
                ps.setInt(1, objConf.nr);
                ps.setString(2, objConf.kod);
                ps.setString(3, objConf.name);
                ps.setString(4, objConf.type);
                if (objConf.konf != null) {
                    ps.setBytes(5, new Param(objConf.konf).toByteArray());
                } else {
                    ps.setNull(5, Types.VARBINARY);
                }
                ps.setBoolean(6, objConf.statyczny);
                ps.setBoolean(7, objConf.kolekcjonowany);
                ps.setByte(8, (byte) objConf.status);
                ps.setInt(9, objConf.grupa);
                ps.setInt(10, objConf.archiwum);
                // The literal text "null" for agent is stored as SQL NULL.
                if ("null".equals(objConf.agent)) {
                    ps.setString(11, null);
                } else {
                    ps.setString(11, objConf.agent);
                }
                Timestamp teraz = new Timestamp(System.currentTimeMillis());
                ps.setTimestamp(12, teraz);
                ps.setTimestamp(13, teraz);
                // us is the removal time; a new object starts without one.
                ps.setNull(14, Types.DATE);
                ps.setInt(15, objConf.lacze);
                for (int i = 0; i < 6; i++) {
                    ps.setString(16 + i, objConf.p[i]);
                }
                for (int i = 0; i < 3; i++) {
                    ps.setInt(22 + i, objConf.w[i]);
                }
                ps.setBytes(25, new BaseObjectV(objConf.harm).toByteArray());
                ps.setByte(26, objConf.rodzaj);
                pobierzListeOB(ps, 27, objConf);
                ps.setLong(28, objConf.okres);
                ps.executeUpdate();
            }
        } else {
            //istniejacy obiekt
            try (PreparedStatement ps = conn.prepareStatement("SELECT nrob FROM obiekt WHERE nrob=?")) {
                ps.setInt(1, objConf.nr);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        throw new Exception("Obiekt nr:" + objConf.nr + " nie istnieje");
                }
            }
            //zmień obiekt
            final String q = "UPDATE obiekt SET nazwa=?,typ=?,konf=?,st=?,kol=?,"
                    + "status=?,grupa=?,archiwum=?,agent=?,zm=?,us=?,"
                    + "lacze=?,p1=?,p2=?,p3=?,p4=?,p5=?,p6=?,w1=?,w2=?,w3=?,harm=?,"
                    + "rodzaj=?,obiekty=?,okres=?,kod=? WHERE nrob=?";
            try (PreparedStatement ps = conn.prepareStatement(q)) {
                ps.setString(1, objConf.name);
                ps.setString(2, objConf.type);
                if (objConf.konf != null) {
                    ps.setBytes(3, new Param(objConf.konf).toByteArray());
                } else {
                    ps.setNull(3, Types.VARBINARY);
                }
                ps.setBoolean(4, objConf.statyczny);
                ps.setBoolean(5, objConf.kolekcjonowany);
                ps.setByte(6, (byte) objConf.status);
                ps.setInt(7, objConf.grupa);
                ps.setInt(8, objConf.archiwum);
                if ("null".equals(objConf.agent)) {
                    ps.setString(9, null);
                } else {
                    ps.setString(9, objConf.agent);
                }
                Timestamp teraz = new Timestamp(System.currentTimeMillis());
                ps.setTimestamp(10, teraz);
                // Status 2 (logged by eventReceived as object removal) stamps the removal time;
                // any other status clears it.
                if (objConf.status == 2) {
                    ps.setTimestamp(11, teraz);
                } else {
                    ps.setNull(11, Types.DATE);
                }
                ps.setInt(12, objConf.lacze);
                for (int i = 0; i < 6; i++) {
                    ps.setString(13 + i, objConf.p[i]);
                }
                for (int i = 0; i < 3; i++) {
                    ps.setInt(19 + i, objConf.w[i]);
                }
                ps.setBytes(22, new BaseObjectV(objConf.harm).toByteArray());
                ps.setByte(23, objConf.rodzaj);
                pobierzListeOB(ps, 24, objConf);
                ps.setLong(25, objConf.okres);
                if (objConf.kod == null) {
                    ps.setNull(26, Types.VARCHAR);
                } else {
                    ps.setString(26, objConf.kod);
                }
                ps.setInt(27, objConf.nr);
                if (ps.executeUpdate() != 1)
                    throw new Exception("Nieprawidłowe ID zmienianego obiektu");
            }
        }
        // Updated only after a successful write, so the collect decision for later values follows
        // the stored kol flag.
        synchronized (isCollect) {
            isCollect.put(objConf.nr, objConf.kolekcjonowany);
        }
    }

    /**
     * A buffer with a backing array writes that whole array, without regard to position, limit or
     * offset. Other buffers are rewound and copied into a new array of the remaining bytes, from
     * position 0 to the limit.
     */
    private void pobierzListeOB(PreparedStatement ps, int i, KonfOb objConf) throws SQLException, Exception {
        //wstaw "PParam" - liste obiektów
        if (objConf.obiekty != null) {
            if (objConf.obiekty.hasArray()) {
                ps.setBytes(i, objConf.obiekty.array());
            } else {
                objConf.obiekty.rewind();
                final ByteBuffer bb = ByteBuffer.allocate(objConf.obiekty.remaining());
                bb.put(objConf.obiekty);
                bb.rewind();
                ps.setBytes(i, bb.array());
            }
        } else
            ps.setNull(i, Types.VARBINARY);
    }

    @Override
    public void eventReceived(Event event) {
        super.eventReceived(event);
        try {
            switch (event.type) {
                // Removes the alarm at the object's timestamp and journals the removal; only
                // objects of kind 8 are treated as alarms.
                case 6:
                    //zaczekaj na znaleznienie id klienta w bazie
                    sleep(500L);
                    if (8 == event.szobObj.rodzaj) {
                        usunAlarm(event.szobObj);
                        dodaj(Event.systemEventEvent(event.source, null, (byte) 1, null, event.szobObj.nrob, SystemEvent.USUNIECIE_ALARMU, 0));
                    }
                    break;
                // Decides whether to store an incoming value. When source bit 0x20 is set, bit
                // 0x40 decides: source 0x60 stores and 0x20 does not. Otherwise the object's
                // isCollect flag decides, and an unknown object is not stored. Either way a Result
                // is placed in event.object and threads waiting on the event are woken.
                case 8:
                case 14:
                    //zdarzenie tworzone przez przyciski w GUISZOB
                    if (event.module == this)
                        break;
                    Boolean tak;
                    if ((event.szobObj.zrodlo & 0x20) != 0)
                        tak = (event.szobObj.zrodlo & 0x40) != 0;
                    else
                        synchronized (isCollect) {
                            tak = isCollect.get(event.szobObj.nrob);
                        }
                    try {
                        if (tak != null && tak)
                            dodaj(event.szobObj);

                        synchronized (event) {
                            event.object = new Result();
                            event.notifyAll();
                        }
                    } catch (Exception E) {
                        synchronized (event) {
                            event.object = new Result(E);
                            event.notifyAll();
                        }
                    }
                    break;
                // Applies a single value edit or delete. Sources with status 255 skip the
                // permission checks. Status 254 requires the object's group to equal the source's
                // group and be non-zero. Other sources need "dane.usun" for "#del" and
                // "dane.edytuj" otherwise. The reply carries nrob and time; type 3 means no such
                // value.
                case 9: {
                    //zdarzenie TWORZONE przez GUISZOB
                    if (event.module == this)
                        break;
                    try {
                        util.setSZOBObj(event.szobObj);
                        //sprawdz uprawnienia 
                        boolean blad = false;
                        if (event.source.status < 255) {
                            if (event.source.status == 254) {
                                //obiektowy
                                KonfOb konf = Serwer.instance.objMan.ObjConfig.get(event.szobObj.nrob);
                                blad = konf==null || konf.grupa != event.source.grupa || konf.grupa == 0;
                            } else if (util.getBool("#del")) {
                                //usuwanie warości
                                blad = !Uzytkownik.sprawdzUpr("dane.usun",  event.source.uprInne);
                            } else {
                                blad = !Uzytkownik.sprawdzUpr("dane.edytuj",  event.source.uprInne);
                            }
                        }
                        if (blad) {
                            final Result res = new Result("Nie masz uprawnien do edycji danych");
                            sendEvent(Event.sendToEvent(event.source.nrkli, res));
                            event.object = res;
                            break;
                        }

                        // Success requires exactly one affected row; 0 produces the "no such
                        // value" reply.
                        if (1==edytuj(event.szobObj)) {
                            final Result res = new Result();
                            res.nrob = event.szobObj.nrob;
                            res.czas = event.szobObj.time;
                            event.object = res;
                            sendEvent(Event.sendToEvent(event.source.nrkli, res));
                            if (util.getBool("#del"))
                                dodaj(Event.systemEventEvent(event.source, null, (byte) 1, event.szobObj, event.szobObj.nrob, SystemEvent.USUNIECIE_DANYCH, 0));
                            else
                                dodaj(Event.systemEventEvent(event.source, null, (byte) 1, event.szobObj, event.szobObj.nrob, SystemEvent.EDYCJA_DANYCH, 0));
                        } else {
                            final Result res = new Result("Nie ma takiej wartości");
                            res.type = 3;
                            res.nrob = event.szobObj.nrob;
                            res.czas = event.szobObj.time;
                            event.object = res;
                            sendEvent(Event.sendToEvent(event.source.nrkli, res));
                        }
                    } catch (Exception Ex) {
                        final Result res = new Result(Ex);
                        res.nrob = event.szobObj.nrob;
                        res.czas = event.szobObj.time;
                        event.object = res;
                        sendEvent(Event.sendToEvent(event.source.nrkli, res));
                    } finally {
                        // Guarantees waiters on the event never see a null result, even on a path
                        // that set none, and always wakes them.
                        synchronized (event) {
                            if (event.object == null) {
                                event.object = new Result("Inny błąd");
                                System.out.println("Inny bład");
                            }
                            event.notifyAll();
                        }
                    }
                } break;
                case 11:
                    dodaj(event);
                    break;
                // Types 12 and 13 are journaled as BLAD_SYSTEMU under the system client, with the
                // original type passed as the final argument. A numeric object2 becomes p1.
                case 12:
                case 13: {
                    SystemEvent se
                            = (SystemEvent) Event.systemEventEvent(Klient.getSystemKlient(),
                                    event.text, event.level, event.object, 0, SystemEvent.BLAD_SYSTEMU, event.type);
                    if (event.object2 instanceof Number)
                        se.p1 = ((Number)event.object2).intValue();
                    dodaj(se);
                }
                break;
                case 7:
                    // konfiguracja obiektow albo lacz agenta (BazaZdalna)
                    if (event.szobObj.getValue("agent") != null)
                        calaKonfiguracja(event);
                    break;
                // Answers a history request after the same 500 ms delay used for alarm removal.
                case 17:
                    sleep(500L);
                    wartosciHistoryczne(event);
                    break;
                // Starts, or restarts, the background broadcast of all object configurations.
                case 20:
                case 21:
                    rozeslijObiekty();
                    break;
                case 28:
                    if (termin > 0) {
                        SZOBLogger.logln("[.] Czyszczenie bazy danych ze starych wpisow. termin=" + termin);
                        //wykonaj dla wszystkich wierszy z archiwum i alarmów i dziennika
                        wyczyscStare();
                    }
                    break;
                // Saves configurations of kinds 1, 11 and 2, ignoring events whose source is the
                // system user instance. For type 33 (new object), waiters are woken after the
                // save, the configuration is rebroadcast as type 32 carrying its assigned number,
                // and NOWY_OBIEKT is journaled. Type 32 journals either a removal (status 2) or an
                // edit. The requester receives a Result with the object number.
                case 32:
                case 33:
                    if (event.source != Uzytkownik.getSystemInstance()) {
                        try {
                            KonfOb konfO = (KonfOb) event.object2;
                            if (konfO.rodzaj != 1 && konfO.rodzaj != 11 && konfO.rodzaj != 2)
                                break;
                            zapiszKonfObiektu(konfO);
                            if (event.type == 33) {
                                synchronized (event) {
                                    event.notifyAll();
                                }
                                Event ev = new Event((byte) 32);
                                ev.source = Klient.getSystemKlient();
                                ev.object2 = event.object2;
                                sendEvent(ev);
                                dodaj(Event.systemEventEvent(event.source, null, (byte) 0, null, konfO.nr, SystemEvent.NOWY_OBIEKT, konfO.rodzaj));
                            } else if (konfO.status == 2) {
                                dodaj(Event.systemEventEvent(event.source, null, (byte) 0, null, konfO.nr, SystemEvent.USUNIECIE_OBIEKTU, konfO.rodzaj));
                            } else {
                                dodaj(Event.systemEventEvent(event.source, null, (byte) 0, null, konfO.nr, SystemEvent.EDYCJA_OBIEKTU, konfO.rodzaj));
                            }
                            final Result odp = new Result();
                            odp.nrob = konfO.nr;
                            odp.czas = event.time;
                            sendEvent(Event.sendToEvent(event.source.nrkli, odp));
                        } catch (Exception E) {
                            E.printStackTrace();
                            sendEvent(Event.sendToEvent(event.source.nrkli, new Result(E)));
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (SQLException sqlEx) {
            SZOBLogger.logln("[!][SQL] " + sqlEx.getMessage());
            baza.connect();
        } catch (Exception ex) {
            SZOBLogger.logln(Pre+"BazaDanych " + ex.toString());
            System.out.println("Obiekt:"+event.szobObj+","+event.object2);
            ex.printStackTrace();
            ex.printStackTrace(SZOBLogger.getWriter());
            sendEvent(Event.sendToEvent(event.source.nrkli, new Result(ex.toString())));
        }
    }

    /**
     * pobierz wartosci haistoryczne
     *
     * @param event
     */
    private void wartosciHistoryczne(Event event) throws SQLException, Exception {
        if (!(event.object instanceof SZOBObjReq))
            return;
        final SZOBObjReq req = (SZOBObjReq) event.object;
        //wartości specjalne, np. #Wpis
        if (0 == req.nrob && req.name.startsWith("#")) {
            SZOBObjRes v = null;
            switch (req.name) {
                case "#Wpis":
                    v = pobierzWpisyJakoObiekt(req);
                    break;
            }
            if (v != null) {
                final Message msg = new Message();
                msg.v.add(v);
                sendEvent(Event.sendToEvent(event.source.nrkli, msg));
            }
        } else
            sendEvent(Event.sendToEvent(event.source.nrkli, pobierz(req)));
    }

    @Override
    public void newConn(Connection conn) {
        this.conn = conn;
        //wyczyść błąd i baze
        stan.remove(BŁĄD);
        stan.remove("baza");
        stan.remove("jdbc");
        stan.remove("katalog");
        stan.remove("użytkownik");
        stan.remove("sterownik");
        stan.remove("wersja");
        stan.remove("start");
        BaseObject s;
        if (conn == null) {
            s = new Result("brak połączenia z bazą");
            // With no connection, the connector's own error text is published when it has one.
            if (baza != null && baza.getBlad() != null) {
                stan.set(BŁĄD, new StringObj(baza.getBladStr()));
            }
        } else {
            try {
                nowePS();
                nowySkryba();
                Result res = new Result();
                res.message = "połaczony z bazą";
                s = res;
                try {
                    DatabaseMetaData meta = conn.getMetaData();
                    stan.set("baza", new StringObj(meta.getURL()));
                    stan.set("katalog", new StringObj(conn.getCatalog()));
                    stan.set("użytkownik", new StringObj(meta.getUserName()));
                    stan.set("sterownik", new StringObj(meta.getDriverName() + ' ' + meta.getDriverVersion()));
                    stan.set("jdbc", new StringObj(conn.getClass().getName()));
                    //wykonaj zapytanie - info o systemie
                    info_o_bd();
                } catch (Exception e) {
                }
            } catch (Exception E) {
                s = new Result("błąd połączenia z bazą");
                stan.set(BŁĄD, new StringObj(E.getMessage()));
            }
        }
        stan.set("stan", s);
    }

    private void info_o_bd() {
        try {
            ResultSet rs;
            switch (rodzaj_bazy) {
                case BAZA_DERBY: {
                    final Class<?> cl = ClassLoader.getSystemClassLoader().loadClass("org.apache.derby.tools.sysinfo");
                    stan.set("wersja", new StringObj(cl.getMethod("getVersionString").invoke(null)));
                }
                break;
                default:
                    try (Statement st = conn.createStatement()) {
                        rs = st.executeQuery("SELECT version()");
                        rs.next();
                        stan.set("wersja", new StringObj(rs.getString(1)));
                        rs.close();
                    }
                    try (Statement st = conn.createStatement()) {
                        rs = st.executeQuery("SELECT pg_postmaster_start_time()");
                        rs.next();
                        stan.set("start", new StringObj(rs.getString(1)));
                        rs.close();
                    }
                    break;
                case BAZA_MYSQL:
                case BAZA_MSSQL:
                    try (Statement st = conn.createStatement()) {
                        rs = st.executeQuery("Select @@version");
                        rs.next();
                        stan.set("wersja", new StringObj(rs.getString(1)));
                        rs.close();
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Statements from the previous connection are closed before new ones are prepared.
     * pobierzOstMQ must already have been built by utworzZapytania.
     */
    private void nowePS() throws Exception {
        if (null != pobierzM_PS) {
            pobierzM_PS.close();
        }
        if (null != pobierzOstM_PS) {
            pobierzOstM_PS.close();
        }
        if (null != pobierzWpisy_PS) {
            pobierzWpisy_PS.close();
        }
        pobierzM_PS = conn.prepareStatement(POBIERZM_Q);
        pobierzOstM_PS = conn.prepareStatement(pobierzOstMQ);
        pobierzWpisy_PS = conn.prepareStatement(POBIERZ_ZDARZENIA_Q);
    }

    @Override
    public java.sql.Connection getConn() {
        return conn;
    }

    @Override
    public LacznikBazy getLacznik() {
        return baza;
    }

    /**
     * usuń wskazaną wartość z bazy danych
     *
     * @param obj
     * @throws Exception
     */
    @Override
	public int usun(SZOBObj obj) throws Exception {
        if (conn == null) {
            baza.connect();
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(usunWarQ);
            ps.setInt(1, obj.nrob);
            ps.setTimestamp(2, new Timestamp(obj.time));
            return ps.executeUpdate();
        } finally {
            try {
                ps.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * usun zakres wartości
     *
     * @param objId
     * @param odT
     * @param doT
     * @return
     * @throws Exception
     */
    public int usun(int objId, long odT, long doT) throws Exception {
        if (conn == null)
            baza.connect();

        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(usunOdDoQ);
            ps.setInt(1, objId);
            ps.setTimestamp(2, new Timestamp(odT));
            ps.setTimestamp(3, new Timestamp(doT));
            return ps.executeUpdate();
        } finally {
            try {
                ps.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * usun historie
     * @param objId
     * @return
     */
    private int usunHist(int objId) {
        PreparedStatement ps = null;
        int n = 0;
        try {
            ps = conn.prepareStatement(usunHistQ);
            ps.setInt(1, objId);
            n = ps.executeUpdate();
        } catch (Exception E) {
            SZOBLogger.logln("[!] Usuwanie warotsci historycznych:" + E);
            n = -1;
        }
        try {
            ps.close();
        } catch (Exception e) {
        }
        return n;
    }

    /**
     * nazwa do wyświetlania przy kolejkowaniu
     * @return
     */
    @Override
    public String nazwa() {
        return name;
    }

    /**
     * rozsyła konfiguracje obiektów z bazy
     */
    private void rozeslijObiekty() {
        //w osobnym wątku rozsyłaj
        if (ladowaczObiektow != null)
            ladowaczObiektow.interrupt();
        
        ladowaczObiektow = new Thread() {
            @Override
            public void run(){
                try {
                    List<KonfOb> allConf = null;
                    byte r = 0;
                    // Attempt r (1..125) waits (r−1)·1500 ms, plus r·3000 ms when r > 10, plus
                    // r·6000 ms when r > 50. For example, r 2 waits 1.5 s, and r 11 waits 15 s +
                    // 33 s = 48 s.
                    while (r++ < 125) {
                        try {
                            if (r == 0)
                                sleep(1000L);

                            sleep((r - 1) * 1500);
                            if (r > 10) {
                                sleep(r * 3000);
                            }
                            if (r > 50) {
                                sleep(r * 6000);
                            }
                            allConf = getAllSZOBObjConf(null);
                            
                        } catch (InterruptedException ie) {
                            // An interrupt during a wait ends the thread without broadcasting
                            // anything.
                            return;
                        } catch (Exception E) {
                            SZOBLogger.logln("BazaDanych,Pobieranie konfiguracji obiektów:\n" + E.toString());
                            E.printStackTrace();
                            continue;
                        }
                        if (null != allConf) {
                            break;
                        }
                        SZOBLogger.logln("BazaDanych,Pobieranie konfiguracji obiektów - powtarzam");
                    }

                    if (null != allConf) {
                        try {
                            Thread.yield();
                            sleep(1000L);
                        } catch (Exception e) {
                            Thread.currentThread().interrupt();
                        }
                        // Once the thread is interrupted, each remaining item returns at once, so
                        // the rest of the list is skipped without stopping the stream.
                        allConf.stream().filter(k -> k.rodzaj == 2).forEach(k -> {
                            if (Thread.currentThread().isInterrupted())
                                return;
                            final Event e = new Event(Klient.getSystemKlient(), (byte) 32, null);
                            e.object2 = k;
                            sendEvent(e);
                            try {
                                Thread.yield();
                                sleep(50L);
                            } catch (Exception e2) {
                                Thread.currentThread().interrupt();
                            }
                        });
                        // These kinds also seed isCollect, so incoming values are stored according
                        // to the kol flag even before any configuration is saved.
                        allConf.stream().filter((konfObj) -> (konfObj.rodzaj == 1 || konfObj.rodzaj == 11)).forEach((konfObj) -> {
                            if (Thread.currentThread().isInterrupted())
                                return;
                            final Event e = new Event(Klient.getSystemKlient(), (byte) 32, null);
                            if (konfObj.rodzaj == 1 || konfObj.rodzaj == 11) {
                                synchronized (isCollect) {
                                    isCollect.put(konfObj.nr, konfObj.kolekcjonowany);
                                }
                            }
                            e.object2 = konfObj;
                            sendEvent(e);
                            try {
                                Thread.yield();
                                sleep(50L);
                            } catch (Exception e2) {
                                Thread.currentThread().interrupt();
                            }
                        });
                    }
                } catch (Exception E) {
                    SZOBLogger.logln("Watek pobierajacy konfiguracje napotkal na błąd:\n\r" + E);
                }
            }
        };
        ladowaczObiektow.start();
    }

    @Override
    public void dodajM(SZOBObj mo) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(DODAJM_Q)) {
            ps.setInt(1, mo.nrob);
            ps.setTimestamp(2, new Timestamp(mo.time));
            ps.setByte(3, mo.zrodlo);
            ps.setByte(4, mo.typw);
            ps.setInt(5, mo.w);
            final Params prm = mo.params();
            if (prm == null || prm.size() == 0) {
                ps.setNull(6, Types.BINARY);
            } else {
                ps.setBytes(6, prm.toByteArray());
            }
            ps.executeUpdate();
        }
    }

    @Override
    public int edytujM(SZOBObj mo) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(EDYTUJM_Q)) {
            ps.setByte(1, mo.typw);
            ps.setInt(2, mo.w);
            final Params prm = mo.params();
            if (prm == null || prm.size() == 0) {
                ps.setNull(3, Types.BINARY);
            } else {
                ps.setBytes(3, prm.toByteArray());
            }
            ps.setInt(4, mo.nrob);
            ps.setTimestamp(5, new Timestamp(mo.time));
            ps.setInt(6, mo.zrodlo);
            return ps.executeUpdate();
        }
    }

    @Override
    public SZOBObjRes pobierzM(SZOBObjReq req) throws Exception {
        int nrob = req.nrob;
        PreparedStatement ps;
        if (req.to == 0L) {
            ps = pobierzOstM_PS;
        } else {
            ps = pobierzM_PS;
        }
        if (req.to == 0L) {
            ps.setInt(1, nrob);
        } else {
            ps.setInt(1, nrob);
            ps.setTimestamp(2, new Timestamp(req.from));
            ps.setTimestamp(3, new Timestamp(req.to));
        }
        final ResultSet rs = ps.executeQuery();
        final SZOBObjRes res = new SZOBObjRes();
        res.nrob = nrob;
        res.name = req.name;
        res.type = req.type;
        res.from = req.from;
        res.to = req.to;
        while (rs.next()) {
            final SZOBValue v = new SZOBValue();
            //czas,p,typw,w,w2
            v.time = rs.getTimestamp(2).getTime();
            v.zrodlo = rs.getByte(3);
            v.typw = rs.getByte(4);
            v.w = rs.getInt(5);
            final InputStream is = rs.getBinaryStream(6);
            if (is != null) {
                try (DataInputStream dis = new DataInputStream(is)) {
                    v.params((Params) BaseObject.readFrom(dis));
                }
            }
            res.values.add(v);
        }
        return res;
    }
}
