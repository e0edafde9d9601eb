package pl.garnetra.system.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.ArchiwumM;

public class Modul extends EventReceiver {
    private static final String FILESEPARATOR = "file.separator";
    private static final String KONF = "konf";
    private static final String ukosn = "/";

    //konfiguracja modułu
    protected Atrybuty conf;
    //ustawiania modułu
    protected Params settings;
    //stan modułu
    protected Params stan = new Params();
    //nazwa modułu dołączana do wysyłanego stanu
    private final StringObj
            strObj = new StringObj();

    //numer modułu
    public int nrmo;

    private Atrybuty tabWarti;
    private String wartiPlik;
    //źródło konfiguracji: 0 - katalog konf
    public byte zrodlo = 0;

    public Modul() {
        // nrmo 0 answers only broadcast objects (nrob 0) until laduj sets a number.
        nrmo = 0;
        strObj.str = name;
    }

    public Modul(byte[] filtr) {
        super(spradzFiltr(filtr));
        strObj.str = name;
    }

    public Modul(EventDistributor distributor, byte[] filtr) {
        super(distributor, spradzFiltr(filtr));
        strObj.str = name;
    }

    /**
     * Sorts the caller's array in place. A null filter passes through unchanged. Types 6 and 7 are
     * always added because eventReceived handles only those. Added types go at the end, so the
     * result is sorted only when nothing was added.
     */
    private static byte[] spradzFiltr(byte[] f) {
        if (f == null) return null;
        Arrays.sort(f);
        byte[] doDodania = null; int doDodaniaL = 0;
        if (Arrays.binarySearch(f, (byte)6) < 0) {
            doDodania = new byte[2];
            doDodania[doDodaniaL++] = 6;
        }
        if (Arrays.binarySearch(f, (byte)7) < 0) {
            if (doDodania == null) {
                doDodania = new byte[1];
                doDodania[0] = 7;
                doDodaniaL = 1;
            } else {
                doDodania[doDodaniaL++] = 7;
            }
        }
        if (0 == doDodaniaL) return f;
        byte[] nowy = new byte[f.length + doDodaniaL];
        System.arraycopy(f, 0, nowy, 0, f.length);
        System.arraycopy(doDodania, 0, nowy, f.length, doDodaniaL);
        return nowy;
    }

    /**
     * Ustawia konfigurację modułu.
     *     Konfiguracja zawiera ustawienia zależne od urządzenia.
     *     Np. na adres i port na jakim znajduje się dane urządzenie.
     * @param conf Atrybuty zawierające informacje o konfiguracji modułu
     */
    public void setConfig(Atrybuty conf) {
        this.conf = conf;
    }

    /**
     * Pobiera konfigurację modułu.
     * @return Atrybut konfiguracji modułu
     */
    public Atrybuty getConfig() {
        return conf;
    }

    /**
     * Pobiera ustawienia modułu.
     *    Ustawienia modułu zawierają informacje jakie akcje
     *    ma wykonywać moduł.
     *    Np. w module alarmu ustawienia będą zawierać
     *    treść wiadomości, numery smsów, adresy emaili itp.
     * @return Parametry z ustawieniami modułu
     */
    public Params getSettings() {
        return settings;
    }

    /**
     * Ustawia ustawienia modułu.
     *     Najczęściej używane przez moduł serwera do
     *     podania informacji o ustawieniach modułu.
     * @param settings Parametry z nowymi ustawieniami
     */
    public void setSettings(Params settings) {
        this.settings = settings;
    }

    /**
     * Nadaje obiekt ustawiający do zdarzeń w SZOB'ie.
     * Rodzaj obiektu to MO_USTAW.
     * @param settings Parametry z nowymi ustawieniami
     * @return Event ze zleceniem zmian ustawień modułu
     */
    public Event sendSettingEvent(Params settings) {
        SZOBObj szobObj = new SZOBObj();
        // rodzaj 15 is MO_USTAW. The event goes through eventOccurred, so this module handles it
        // too when nrob and name match.
        szobObj.rodzaj = 15;
        szobObj.params(settings);
        szobObj.nrob = nrmo;
        szobObj.name = name;
        Event ev = new Event((byte) 6);
        ev.szobObj = szobObj;
        ev.source = Klient.getSystemKlient();
        eventOccurred(ev);
        return ev;
    }

    /**
     *  Nadaje obiekt ustawiający do zdarzeń w SZOB'ie
     *  i czeka na rozpatrzenie przesłanych ustawień.
     * Rodzaj obiektu to MO_USTAW.
     * @param settings Ustawienia modułu
     * @throws java.lang.Exception Błąd przy zmianie ustawień
     */
    public void sendSettingEventAndWait(Params settings) throws Exception{
        Event ev = sendSettingEvent(settings);
        // Waits in 15 s slices and rechecks object2, so a missed notify costs at most 15 s.
        // Returns only once object2 is set. Anything other than a Result with nonzero type counts
        // as success.
        synchronized (ev) {
            while (ev.object2 == null) {
                ev.wait(1000*15);
            }
            if (ev.object2 instanceof Result) {
                Result res = (Result) ev.object2;
                if (res.type != 0) {
                    if (res.exc != null) {
                        throw res.exc;
                    } else {
                        throw new Exception(res.toString());
                    }
                }
            }
        }
    }

    /**
     * Metoda ustawiająca moduł.
     *    Moduł może zmienić podany sobie stan.
     *    Np. w module przekaźnika zmienić wartość przekaźnika
     *    (zwłaszcza gdy moduł ma mieć wpływ na jakieś urządzenie).
     * @param e Zdarzenie z podanymi wymaganymi parametrami.
     * @throws java.lang.Exception Błąd przy zmienianiu ustawień
     */
    public void setValue(Event e) throws Exception {
        //defaultowo nie robi nic
    }

    /**
     * Zapisuje obiekt FloatValue z postępem zlecenia
     * i wysyła go do wysłającego.
     * Raczej wewnętrzna metoda modułu
     * @param e Event ze zleceniem
     * @param p Postęp zlecenia
     */
    protected void postepZlecenia(Event e, float p) {
        postepZlecenia(e, new FloatValue(p));
    }

    /**
     * Zapisuje obiekt STRINGO z opisem postępu zlecenia
     * i wysyła go do wysłającego.
     * Raczej wewnętrzna metoda modułu
     * @param e Event ze zleceniem
     * @param s Opis postępu zlecenia
     */
    protected void postepZlecenia(Event e, String s) {
        postepZlecenia(e, new StringObj(s));
    }

    /**
     * Zapisuje obiekt z opisem postępu zlecenia
     * i wysyła go do wysłającego.
     * Raczej wewnętrzna metoda modułu
     * @param e Event ze zleceniem
     * @param post Opis postępu zlecenia
     */
    protected void postepZlecenia(Event e, BaseObject post) {
        SZOBObj zlec = e.szobObj;
        if (zlec == null || post == null) return;
        BaseObject zd = zlec.getValue("#zd");
        //trzeba zrobić odpowiedź i ją wysłać
        //tylko jak nie chce to nie
        if (zd != null) {
            // A reply is sent only when the request carries #zd. Its value becomes the reply name,
            // and the original value is copied along with the #pz progress object.
            SZOBObj rz = new SZOBObj((byte) 10);
            rz.nrob = zlec.nrob;
            rz.time = zlec.time;
            rz.name = String.valueOf(zd);
            if (zlec.getValue() != null) rz.setValue(zlec.getValue());
            //zdarzenie postępu
            rz.setValue("#pz", post);
            //wysyłam do zlecającego
            distributor.distribute(Event.sendToEvent(e.source.nrkli, rz));
        }
    }

    /**
     * Wysyła potwierdzenie wykonania/przyjęcia zlecenia.
     * Raczej wewnętrzna metoda modułu
     * @param e Event ze zleceniem
     * @param r Rezultat wykonania zlecenia
     */
    protected void potwierdzZlecenie(Event e, Result r) {
        if (e.szobObj == null) return;
        //nowy obiekt zamiast otrzymanego
        SZOBObj zlec = new SZOBObj((byte) 10);
        zlec.nrob = e.szobObj.nrob;
        zlec.time = e.szobObj.time;
        zlec.type = e.szobObj.type;
        zlec.setValue(e.szobObj.getValue());
        BaseObject zd = e.szobObj.getValue("#zd");
        //trzeba zrobić odpowiedź i ją wysłać
        //tylko jak nie chce to nie
        if (zd != null) {
            // A null result is sent as a default Result.
            if (r == null) r = new Result();
            zlec.name = String.valueOf(zd);
            zlec.remove("#pz");
            zlec.setValue("#sz", r);
            distributor.distribute(Event.sendToEvent(e.source.nrkli, zlec));
        }
    }

    /**
     * Zwraca stan modułu.
     * DEFAULT: zwraca parametr stan
     * @param e Zdarzenie wywołujące.
     * @return Parametry zawierające stan modułu
     */
    public Params getValue(Event e) {
        return stan;
    }


    public static Atrybuty getForm() {
        return null;
    }

    public static String dajOpis() {
        return null;
    }

    /**
     * Obsługa zdarzeń:
     *    <ul>
     *        <li> Zdarzenie typu 7 - Żądanie ustawień lub stanu modułu.</li>
     *        <li> Zdarzenie typu 6 - Ustawienie modułu lub zmiana stanu.</li>
     *    </ul>
     * @param ev Zdarzenie z żądaniem
     */
    @Override
    public void eventReceived(Event ev) {
        if (ev.szobObj == null) return;
        SZOBObj evObj = ev.szobObj;
        //czy obiekt zdarzenia jest dla nas ?
        if (!(10==evObj.rodzaj || 15==evObj.rodzaj) || !(evObj.nrob == 0 || evObj.nrob == nrmo)) return;
        // A bare broadcast with no name and no type is answered with the current state whatever
        // the event type, so every module replies.
        if (evObj.nrob == 0 && evObj.name == null && evObj.type == null) {
            SZOBLogger.logln("[ ][MO] Wysyłam stan " + name);
            wyslijStan(stan, ev.source.nrkli);//wyślij stan
            SZOBLogger.logln("[ ][MO] " + name + ":" + stan);
            return;
        }
        // A name or type, when given, must also match, so a broadcast can target modules by name
        // or class.
        if (evObj.name != null && !name.equals(evObj.name)) return;
        if (evObj.type != null && !sprawdzTyp(evObj.type)) return;
        try {
            switch (ev.type) {
                case 6://SZOBObj
                //czyli ma ustawić albo zmienić stan
                //name - nazwa modułu
                //rodzaj - jaki to obiekt 15:MO_USTAW; 10:STAN
                //params - jakie dac ustawienia
                    if (evObj.rodzaj == 10) {
                        setValue(ev);
                        return;
                    } else {
                        Result res;
                        try {
                            setSettings(evObj.params());
                            zapiszModul(); //zapisuje do pliku
                            res = new Result();
                            if (ev.source != Klient.getSystemKlient() && ev.szobObj != null && ev.szobObj.getValue("#zd") != null)
                                potwierdzZlecenie(ev, res);
                        } catch (Exception E) {
                            res = new Result(E);
                            if (ev.source != Klient.getSystemKlient() && ev.szobObj != null && ev.szobObj.getValue("#zd") != null)
                                potwierdzZlecenie(ev, res);
                        }
                        // Wakes sendSettingEventAndWait, which waits on the same event until
                        // object2 is set. The rodzaj 10 branch returns before this point and never
                        // sets object2.
                        synchronized(ev){
                            ev.object2 = res;
                            ev.notifyAll();
                        }
                    }
                break;
                case 7://SZOBObj
                //rodzaj STAN: wysłać stan, inaczej bieżące ustawienia
                    if (evObj.rodzaj == 10) {
                        Params p = getValue(ev);
                        // With no state, or for the system client, the result is handed back in
                        // ev.object to a caller waiting on the event instead of being sent.
                        if (p == null || ev.source == Klient.getSystemKlient()) { //niezależny klient lub zdarzenie
                            synchronized(ev) {
                                ev.object = p;
                                ev.notifyAll();
                            }
                        } else if (ev.szobObj != null && ev.szobObj.getValue("#zd") != null) {
                            SZOBObj rz = new SZOBObj((byte) 10);
                            rz.params(p);
                            rz.nrob = ev.szobObj.nrob;
                            rz.time = ev.szobObj.time;
                            rz.name = String.valueOf(ev.szobObj.getValue("#zd"));
                            // If the state carries no #sz result, its main value is moved under
                            // #sz, or "1" is used when there is none.
                            if (rz.getValue("#sz") == null) {
                                //bo jeśli nie ma rezultatu to przyjść co przyszło
                                if (rz.getValue() != null) {
                                    rz.setValue("#sz", rz.getValue());
                                    rz.remove(null);
                                } else {
                                    rz.setValue("#sz", "1");
                                }
                            }
                            sendEvent(Event.sendToEvent(ev.source.nrkli, rz));
                        } else { //wysłać
                            wyslijStan(p, ev.source.nrkli);
                        }
                    } else {
                        SZOBObj ust = new SZOBObj((byte) 15);
                        ust.nrob = nrmo;
                        ust.name = name;
                        ust.type = getClass().getName();
                        ust.params(getSettings());
                        sendEvent(Event.sendToEvent(ev.source.nrkli, ust));
                    }
                break;
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!] Modul.eventReceived: " + E);
            E.printStackTrace();
        }
    }

    private boolean sprawdzTyp(String t) {
        try {
            // A dotted name matches this class exactly or any class or interface it is an instance
            // of. A simple name must equal this class's own simple name, so superclass names do
            // not match. A class that fails to load gives false.
            if (t.indexOf('.') > 0) {
                if (getClass().getName().equals(t)) return true;
                Class klasaTypu = Class.forName(t);
                return klasaTypu.isInstance(this);
            } else {
                if (!getClass().getSimpleName().equals(t)) return false;
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wysyła stan modułu dla danego klienta.
     * Obiekt wysłany będzie rodzaju SZOBObj.STAN.
     * Raczej nie powinno się używać ale w niektórych wyjątkowych
     * przypadkach (moduł przekaźnika) pozwala na zmniejszenie ilości
     * żądań klienta o dotychczasowy stan.
     * UWAGA!! Bez filtrowania
     * @param p Parametry ze stanem modułu
     * @param wyslijDo Numer klienta do którego ma być wysłany stan
     */
    protected final void wyslijStan(Params p, int wyslijDo) {
        SZOBObj szobObj = new SZOBObj();
        szobObj.name = name;
        szobObj.nrob = nrmo;
        // Simple class name here, while the settings reply in eventReceived uses the full name.
        szobObj.type = getClass().getSimpleName();
        szobObj.rodzaj = 10;
        //dodaje obiekt z nazwą modułu
        p.set(strObj);
        szobObj.params(p);
        szobObj.time = System.currentTimeMillis();
        sendEvent(Event.sendToEvent(wyslijDo, szobObj));
    }

    /**
     * Raczej wewnetrzna metoda modułu
     * @param p Parametry stanu do uzupełnienia
     */
    protected void ustawStan(Params p) {}

    public Params stan() {
            // ustawStan fills the same stan instance, which is then returned.
            ustawStan(stan);
            return stan;
    }

    /**
     * Wysyła stan modułu do wszystkich klientów.
     * Obiekt wysłany będzie rodzaju SZOBObj.STAN.
     * Raczej nie powinno się używać ale w niektórych wyjątkowych
     * przypadkach (moduł przekaźnika) pozwala na zmniejszenie ilości
     * żądań klienta o dotychczasowy stan.
     * 1. Ustaw `stan` na bieżący stan modułu przez `stan()`.
     * 2. Wołaj tę metodę żeby wszyscy go widzieli
     * UWAGA!! Bez filtrowania
     */
    protected void wyslijStan() {
            // Client number 0 sends to all clients.
            wyslijStan(stan, 0);
    }

    /**
     * Zapisuje stan do bazy danych.
     * Obiekt zapisany będzie rodzaju SZOBObj.STAN.
     * @param obj Obiekt ze stanem modułu
     * @param nowy true - dodaje nowy wpis, false - edytuje istniejący
     */
    public void zapiszStan(SZOBObj obj, boolean nowy) {
        // Only the first ArchiwumM receiver is used. With none registered nothing is saved and no
        // error is reported.
        List<EventReceiver> lista =  distributor.getReceiver(ArchiwumM.class);
        if (!lista.isEmpty()) {
            ArchiwumM arch = (ArchiwumM)lista.get(0);
            try {
                // Overwrites name, rodzaj and nrob of the passed object, so whatever the caller
                // set there is replaced.
                obj.name = name;
                obj.rodzaj = 10;
                obj.setValue(strObj);
                obj.nrob = nrmo;
                if (nowy) arch.dodajM(obj);
                else arch.edytujM(obj);
            } catch (Exception E) {
                E.printStackTrace();
                SZOBLogger.logln("Zapisywanie stanu modułu: " + E);
            }
        }
    }

    public void zapiszStan(Params p) {
        SZOBObj obj = new SZOBObj(name, null, p);
        obj.rodzaj = 10;
        zapiszStan(obj, true);
    }

    public void zapiszStan() {
        zapiszStan(new SZOBObj(name, null, stan), true);
    }

    public SZOBObjRes pobierzStan(SZOBObjReq req) {
         List<EventReceiver> lista =  distributor.getReceiver(ArchiwumM.class);
        if (!lista.isEmpty()) {
            ArchiwumM arch = (ArchiwumM)lista.get(0);
            try {
                // Overwrites name and nrob in req. Returns null when there is no archive or the
                // read fails.
                req.name = name;
                req.nrob =  nrmo;
                return arch.pobierzM(req);
            } catch (Exception E) {
                SZOBLogger.logln("Pobieranie stanu modułu: " + E);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Zapisuje stan modułu do pliku.
     * Stan zapisywany jako Params.
     * Trafia do katalogu konf/nazwa_modulu.st.dat
     */
    protected void zapiszStanDoPliku() {
        StringBuilder sb = new StringBuilder(KONF);
        sb.append(System.getProperty(FILESEPARATOR, ukosn));
        sb.append(name).append(".st.dat");
        DataOutputStream das = null;
        try {
            // konf/<name>.st.dat relative to the working directory, overwritten on every call.
            das = new DataOutputStream(new FileOutputStream(sb.toString()));
            stan.writeTo(das);
            das.flush();
            das.close();
        }
        catch (Exception E) {
            SZOBLogger.logln(new StringBuilder("[!] Zapis stanu ").append(name).append(": ").append(E));
            // When the stream never opened, das is null and this close fails silently.
            try {das.close(); } catch (Exception e) {}
        }
    }

    /**
     * Jeśli istnieje plik .st.dat dla modułu to wczytuje stan.
     */
    protected void pobierzStanZPliku() {
        StringBuilder sb = new StringBuilder(KONF);
        sb.append(System.getProperty(FILESEPARATOR, ukosn));
        sb.append(name).append(".st.dat");
        File plik = new File(sb.toString());
        // The current stan is kept when the file is missing, the read gives null or it fails. A
        // stored object that is not Params fails the cast and is only logged.
        if (!plik.exists()) return;
        DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(sb.toString()));
                Params p = (Params) BaseObject.readFrom(dis);
                if (p != null) {
                    stan = p;
                }
                dis.close();
        }
        catch (Exception E) {
            SZOBLogger.logln(new StringBuilder("[!] Odczyt stanu ").append(name).append(": ").append(E));
            try {dis.close(); } catch (Exception e) {}
        }
    }

    //method for setup the table of values for devices
    protected void ustWart(String k, String w) {
        ustWart(k, w, true);
    }

    protected void ustWart(String k, String w, boolean zapisz) {
        if (tabWarti == null) tabWarti = new Atrybuty();
        tabWarti.ustaw(k, w);
        // Every call rewrites the whole table file. Pass false to batch several keys, then call
        // zapiszWarti once.
        if (zapisz) zapiszWarti();
    }

    protected String pobWart(String k) {
        if (tabWarti == null) return null;
        return tabWarti.wartTekst(k);
    }

    //save the values to the file if exist the table
    protected void zapiszWarti() {
        if (tabWarti == null) return;
        // wartiPlik is set only by odczytWarti during laduj, so before that nothing is saved.
        if (wartiPlik == null) {
            SZOBLogger.logln("[!] Zapis tablicy: brak pliku");
            return;
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(wartiPlik);
            tabWarti.zapisz(fw);
            fw.close();
        }
        catch (Exception E) {
            SZOBLogger.logln(new StringBuilder("[!] Zapis tablicy ").append(name).append(": ").append(E));
            try {fw.close(); } catch (Exception e) {}
        }
    }

    //read the saved values
    private void odczytWarti() {
        FileReader fr = null;
        try {
            StringBuilder sb = new StringBuilder(KONF);
            sb.append(System.getProperty(FILESEPARATOR, ukosn));
            sb.append(name).append(".tab.dat");
            wartiPlik = sb.toString();
            File plik = new File(wartiPlik);
            // A missing file leaves tabWarti as it was. A read error drops the whole table to null
            // rather than keep a partial one.
            if (plik.exists()) {
                tabWarti = new Atrybuty();
                fr = new FileReader(plik);
                tabWarti.laduj(fr);
                fr.close();
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!] Odczyt tablicy parametrow " + name + ": " + E);
            tabWarti = null;
            try {if (fr != null) fr.close();} catch (Exception e) {}
        }
    }

    /**
     * Przywraca stan modułu po załadowaniu modułów.
     * Domyślnie nic nie robi.
     */
    protected void przywrocStan() {
    }

    /**
     * Przywraca stan modułu z danych w archiwum.
     */
    protected void ostStanZArchiwum() {
        List<EventReceiver> lista =  distributor.getReceiver(ArchiwumM.class);
        if (!lista.isEmpty()) {
            ArchiwumM arch = (ArchiwumM)lista.get(0);
            try {
                SZOBObjReq req = new SZOBObjReq(name, null);
                req.nrob =  nrmo;
                req.from = 0;
                req.to = 0;
                SZOBObjRes res = arch.pobierzM(req);
                if (res != null) {
                    // from and to 0 are passed to pobierzM as given. The last returned entry
                    // becomes the state. An empty result throws, which is caught and logged,
                    // leaving stan unchanged.
                    stan = res.values.get(res.values.size()-1).getParams();
                }
            } catch (Exception E) {
                SZOBLogger.logln("[!] Odczytywanie stanu modułu: " + E);
            }
        }
    }

    /**
     * Ładuje moduły z folderu konf i je tworzy
     * @param ed Dystrybutor zdarzeń w jakim ma działac moduł
     */
    public static void ladujModuly(EventDistributor ed) {
        File konfKat = new File(KONF + System.getProperty(FILESEPARATOR, ukosn));
        Modul modul;
        KonfOb konfOb;
        DataInputStream dis = null;
        File[] pliki;
        ArrayList<Modul> moduly = new ArrayList<Modul >(5);
        try {
            pliki = konfKat.listFiles();
            if (pliki != null)
                for (int i = 0; i < pliki.length; i++) {
                    try {
                        dis = new DataInputStream(new FileInputStream(pliki[i]));
                        BaseObject bo = BaseObject.readFrom(dis);
                        // One file may hold several objects. They are read until readFrom gives
                        // null or the stream ends.
                        while (bo != null) {
                            if (bo instanceof SZOBObj) {
                                konfOb = KonfOb.fromSZOBObj((SZOBObj) bo);
                                // Objects marked archiwum 1 are skipped here; zapiszModul stores
                                // zrodlo there, so modules saved with zrodlo 1 are never created
                                // from konf.
                                if (konfOb.archiwum == 1) {
                                    System.out.println("Pomijam modul "+konfOb.name+" bo jest z serwer.conf");
                                    bo = BaseObject.readFrom(dis);
                                    continue;
                                }
                                modul = dajModul(konfOb.type);
                                if (modul != null) {
                                    modul.laduj(ed, konfOb);
                                    moduly.add(modul);
                                    SZOBLogger.logln("Moduł #" + modul.nrmo + "\t" + modul.name + "\t"+konfOb.type.substring(konfOb.type.lastIndexOf(".")+1) + "\t(konf/" + pliki[i].getName() + ")");
                                }
                            }
                            bo = BaseObject.readFrom(dis);
                        }
                    } catch (EOFException e) {
                    } catch (Exception E) {
                        SZOBLogger.logln("Ladowanie modulu z pliku " + pliki[i] + " " + E);
                        E.printStackTrace();
                    }
                    if (dis != null) dis.close();
                }
                // przywrocStan runs only after every module in konf is loaded and started, so a
                // restore can rely on the other modules being present.
                for (Modul modul2 : moduly){
                    modul2.przywrocStan();
                }
        } catch (Exception E) {
            SZOBLogger.logln("[!] Ladowanie modulow :" + E);
        }
        moduly.clear();
        moduly = null;
    }

    /**
     * Zwraca nowy numer modułu na podstawie numerów innych modułów
     *
     * @return nowy numer modułu
     */
    public static int nowyNrMo() {
        File konfKat = new File(KONF + System.getProperty(FILESEPARATOR, ukosn));
        SZOBObj so;
        int maxNr = 0;
        File[] pliki = konfKat.listFiles();
        if(pliki != null) {
            for (int i = 0; i < pliki.length; i++) {
                try (DataInputStream dis = new DataInputStream(new FileInputStream(pliki[i]))) {
                    BaseObject bo = BaseObject.readFrom(dis);
                    while (bo != null) {
                        if (bo instanceof SZOBObj) {
                            so = (SZOBObj) bo;
                            if (10 == so.rodzaj && so.type.startsWith("pl.garnetra.system.modul")) {
                                if (so.nrob > maxNr) maxNr = so.nrob;
                            }
                        }
                        bo = BaseObject.readFrom(dis);
                    }
                } catch (EOFException e) {
                } catch (Exception E) {
                    SZOBLogger.logln("Ladowanie modulu z pliku " + pliki[i] + " " + E);
                    E.printStackTrace();
                }
            }
        }
        // One above the highest module number found in konf, so with numbers 3 and 7 it returns 8,
        // and 1 when none exist.
        return maxNr + 1;
    }

    /**
     * Ustawiam numery modułom bez numerów
     */
    public static void uzupelnijNrMo() {
        File konfKat = new File(KONF + System.getProperty(FILESEPARATOR, ukosn));
        File[] pliki = konfKat.listFiles();
        boolean zmiana = false;
        int m;
        if(pliki != null) {
            SZOBObj so;
            List<SZOBObj> lista = new ArrayList<>(pliki.length);
            for (int i = 0; i < pliki.length; i++)
                try (DataInputStream dis = new DataInputStream(new FileInputStream(pliki[i]))) {
                    BaseObject bo = BaseObject.readFrom(dis);
                    while (bo != null) {
                        if (bo instanceof SZOBObj) {
                            so = (SZOBObj) bo;
                            if (10 == so.rodzaj && so.type.startsWith("pl.garnetra.system.modul")) {
                                lista.add(so);
                            }
                        }
                        bo = BaseObject.readFrom(dis);
                    }
                } catch (EOFException e) {
                } catch (Exception E) {
                    E.printStackTrace();
                }
            // The maximum is recomputed on each pass and includes numbers already given, so zero
            // entries get distinct numbers. Example: nrob 2, 0, 0 become 2, 3, 4.
            for (SZOBObj o1 : lista) {
                if (o1.nrob == 0) {
                    m = 0;
                    for (SZOBObj o2 : lista) {
                        if (o2.nrob > m) m = o2.nrob;
                    }
                    o1.nrob = m + 1;
                    try {
                        // Each renumbered object is written back to the file named by its name.
                        zapiszModul(o1);
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tworzy obiekt modułu na podstawie podanej nazwy klasy modułu.
     * Klasa musi znajdować się w pakiecie pl.garnetra.system.modul
     * @param typ Typ nazwy modułu do utworzenia.
     * @return Utworzony obiekt modułu.
     * @throws java.lang.ClassNotFoundException Brak klasy podanej w argumencie.
     * @throws java.lang.InstantiationException Nie udało się utworzyć obiektu.
     * @throws java.lang.IllegalAccessException Brak dostępu do klasy.
     */
    public static Modul dajModul(String typ) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
        // Only classes whose name starts with this package prefix are ever loaded. Any failure is
        // logged and gives null, so the declared exceptions are not thrown from here.
        if (!typ.startsWith("pl.garnetra.system.modul")) return null;
        try {
            Class classObj = Class.forName(typ);
            // The class needs an accessible no-argument constructor.
            Object objM = classObj.newInstance();
            if (!(objM instanceof Modul)) return null;
            Modul modul = (Modul) objM;
            return modul;
        } catch (Exception E) {
            SZOBLogger.logln("Tworzenie obiektu modułu: " + E);
            E.printStackTrace();
            return null;
        }
    }

    public static void usunDaneModulu(String nazwa) throws Exception {
        File konfKat = new File(KONF + System.getProperty(FILESEPARATOR, ukosn));
        // Removes only the saved value table. A missing file is not an error.
        File plikT = new File(konfKat, nazwa + ".tab.dat");
        if (plikT.exists()) {
            if (!plikT.delete()) throw new Exception("Brak dostępu do pliku " + plikT.getAbsolutePath());
        }
    }

    public static void usunModul(String nazwa) throws Exception  {
        File konfKat = new File(KONF + System.getProperty(FILESEPARATOR, ukosn));
        // Removes only the .mod entry, so the module is no longer loaded from konf. A missing file
        // is not an error.
        File plikM = new File(konfKat, nazwa + ".mod");
        if (plikM.exists()) {
            if (!plikM.delete()) throw new Exception("Brak dostępu do pliku " + plikM.getAbsolutePath());
        }
    }

    public static void zapiszModul(KonfOb obj) throws Exception {
        zapiszModul(KonfOb.toSZOBObj(obj));
    }

    public static void zapiszModul(SZOBObj obj) throws Exception {
        DataOutputStream dos = null;
        try {
            File konfKat = new File(KONF + File.separator);
            if (!konfKat.exists()) konfKat.mkdirs();
            File plikM = new File(konfKat, obj.name + ".mod");
            // The file is replaced, not appended, so it holds exactly one object. Modules sharing
            // a name overwrite each other.
            if (plikM.exists()) plikM.delete();
            plikM.createNewFile();
            // rodzaj 10 is forced because nowyNrMo, uzupelnijNrMo and dajModulKonf recognise
            // module entries only by rodzaj 10.
            obj.rodzaj = 10;
            dos = new DataOutputStream(new FileOutputStream(plikM));
            obj.writeTo(dos);
        } finally {
            try {
                dos.flush();
                dos.close();
            } catch (Exception e) {}
        }
    }

    public void zapiszModul() throws Exception {
        KonfOb konf = new KonfOb(name, this.getClass().getName());
        konf.nr = nrmo;
        konf.konf = conf;
        konf.ustawiania = settings;
        // zrodlo is stored as archiwum, which decides whether ladujModuly later skips this module.
        konf.archiwum = zrodlo;
        zapiszModul(konf);
    }

    /**
     * Pobiera dane modułu zapisane w konf dla modułu
     * Dane zapisane modulName.mod
     * @param nazwa Nazwa modułu którego dane mają zostać pobrane
     * @return  SZOBObj.STAN ze wszystkimi danymi i ustawieniami modułu lub null jeśli brak danych o module
     * @throws Exception jeśli wystąpił wyjątek podczas próby pobrania danych o module
     */
    public static SZOBObj dajModulKonf(String nazwa) throws Exception {
        Path plikM = Paths.get(KONF, nazwa + ".mod");
        if (!Files.exists(plikM)) return null;
        SZOBObj obj;
        try (DataInputStream dis = new DataInputStream(Files.newInputStream(plikM))) {
            // Only the first object in the file is read. It is returned only with rodzaj 10 and
            // both name and type present, otherwise null.
            BaseObject bo = BaseObject.readFrom(dis);
            if (bo instanceof SZOBObj) {
                obj = (SZOBObj) bo;
                if (10 == obj.rodzaj && obj.name != null && obj.type != null)
                    return obj;
                else
                    return null;
            }
        }
        return null;
    }



    public void laduj(EventDistributor ed, KonfOb confM) {
        // The name must be set before odczytWarti, because the table file path is built from it.
        name = confM.name;
        nrmo = confM.nr;
        setName(name);
        odczytWarti(); //odczyt zapisanych wartości
        conf = confM.konf;
        setConfig(confM.konf);
        // With zrodlo 0 the settings come from confM. Otherwise they are read from
        // konf/<name>.mod, and are left unset when that file is missing or fails.
        if (zrodlo == 0)
            setSettings(confM.ustawiania);
        else {
            //moduł z serwer.conf - ustawienia z pliku w konf
            try {
                SZOBObj konfZKonf = dajModulKonf(name);
                if (konfZKonf != null) {
                    KonfOb konfOb = KonfOb.fromSZOBObj(konfZKonf);
                    SZOBLogger.logln("[ ] Ładowanie ustawiań z pliku /konf dla moduł z serwer.conf");
                    setSettings(konfOb.ustawiania);
                }
            } catch (Exception E) {
                SZOBLogger.logln("[!] Ladowanie ustawień modułu " + name + ": " + E);
            }
        }
        setEventDistributor(ed);
        // The thread is started only once, so repeating laduj does not start it again.
        if (!isAlive()) start();
        ed.addEventListener(this);
        // The start event goes out last, after the distributor is set and the listener registered.
        eventOccurred(Event.modulStartEvent());
    }
}
