/*
 * Serves counter objects over the REST API: it lists them as JSON, creates and edits them, changes
 * their status, and answers device sub-resources. Listing joins each counter with its link object,
 * its address attributes, schedules, last value and a merged config. Saving a counter also writes
 * a link object for most types and, for BL04 counters, an erase action whose schedule is derived
 * from the counter's schedule. Device requests (memory, synchronize, info, deviceconfiguration,
 * firmware) go to the PamiecLicznikow module as type 10 task objects sent by event, and the reply
 * is read back with odczytajObiekty. Camera types also serve JPEG heatmaps and snapshots, and all
 * paths share the objMan config maps and the static historiaKonfiguracji.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pl.garnetra.Atrybuty;
import pl.garnetra.Autentykator;
import pl.garnetra.ConfigUtil;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.baseobject.DHIPC_HM;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.BaseObjectWrapper;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Harm;
import pl.garnetra.object.LongValue;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Param;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.profibus.pbs.BL04Konfiguracja;
import pl.garnetra.profibus.pbs.BL04Probka;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.modul.BramaREST;

/**
 *  Definicja zasobu Liczniki dla REST API 1
 */
public class Liczniki extends Obiekty {
    
    /** Obiekt obsługujący historię konfiguracji liczników */
    public static LicznikiKonfiguracjaHistoria historiaKonfiguracji;
    
    /**
     * Each new instance reassigns the static historiaKonfiguracji, so every instance uses the last
     * one obtained. If instance() throws, the error is only logged and the field keeps its
     * previous value, which is null on the first failure.
     */
    public Liczniki(SerwerSystemu SZOB, BramaREST rest, String context){
        super(SZOB, rest, context);
        try{
            historiaKonfiguracji = LicznikiKonfiguracjaHistoria.instance(SZOB);
        }catch(Exception E){
            SZOBLogger.logln("[!] Historia konifguracji obiektu:"+E.toString());
        }
    }
    
    /**
     * Writes {"<context>":[...]} with one object per entry that passes sprwdzTyp. Link and action
     * entries in the list are used only as lookup sources. iL counts the counters already written,
     * so commas go only between them.
     */
    @Override
    protected void drukuj(List<SZOBObj> lista, Writer wr, RestKlient kli) 
        throws IOException, Exception
    {
        int iL = 0;
        wr.write("{\"");
        wr.write(context);
        wr.write("\":[");
        
        for(SZOBObj obj : lista){
            // tylko obiekty liczników
            if(sprwdzTyp(obj)){
                // konfiguracja łącza licznika dołączana jest do konfiguracji licznika
                SZOBObj lacze = null;
                try{
                    // The counter's "lacze" value is parsed as an object number. If it is missing
                    // or not numeric, the exception is swallowed and lacze stays null, so no link
                    // config or mode is added. The link is looked up in the same list, so it
                    // appears only if wybierzObiekty pulled it in.
                    int nr = Integer.parseInt(String.valueOf(obj.getValue("lacze")));
                    lacze = lista.stream().filter(o-> o.rodzaj == 2 && o.nrob == nr).findFirst().orElse(null);
                }catch(Exception e){}
            //obiekt jest do wyslania
            if(iL > 0) wr.write(',');
            wr.write('{');
            wr.write("\"id\":");
            wr.write(String.valueOf(obj.nrob));
            wr.write(',');
            wr.write("\"name\":");
            writeString(wr, obj.name);
            wr.write(","); // bez spacji
            wr.write("\"type\":\"");
            wr.write(obj.type); wr.write("\","); // bez spacji
            wr.write("\"status\":");
            // status is written raw through String.valueOf, so a missing value prints as null
            // rather than a number.
            wr.write(String.valueOf(obj.getValue("status"))); wr.write(","); // bez spacji
            // Attribute positions 0 to 5 map to mall, province, city, street, client and note.
            // This is the same order the save methods use for p[0] to p[5], so the two must change
            // together.
            Params p = (Params)obj.getValue("p");
            if(p != null){
                writeToJSON(wr, "mall", p.atrybuty().wartosc(0), true);
                writeToJSON(wr, "province", p.atrybuty().wartosc(1), true);
                writeToJSON(wr, "city", p.atrybuty().wartosc(2), true);
                writeToJSON(wr, "street", p.atrybuty().wartosc(3), true);
                writeToJSON(wr, "client", p.atrybuty().wartosc(4), true);
                writeToJSON(wr, "note", p.atrybuty().wartosc(5), true);
            }
            wr.write("\"receiptObject\":");
            // Listing can have a side effect here: when the counter has no linked object yet,
            // nrobParagonDlaLicznika creates and saves one.
            wr.write(nrobParagonDlaLicznika(obj, kli));wr.write(',');
            Param parKonfOb = (Param)obj.getValue("config");
            // scId comes from the counter's own config. A non-numeric scId is skipped, so the
            // field is left out instead of failing the whole listing.
            if(parKonfOb != null && parKonfOb.size() > 0){
                String scid = parKonfOb.getProperty("scId");
                if(scid != null){
                    try{
                        writeToJSON(wr, "scId", Integer.parseInt(scid), true);
                    }catch (Exception e){}
                }
            }
            // Each schedule entry is written inside quotes as its naTekst text, or as toString for
            // elements that are not Harm. The text is not escaped at this point.
            BaseObject bo = obj.getValue("harms");
            if(bo != null){
                BaseObjectV bov = (BaseObjectV)bo;
                int r = bov.size();
                wr.write("\"schedules\":[");
                for(int j=0; j < r; j++) {
                    if(j > 0) wr.write(',');
                    wr.write('\"');
                    BaseObject h = bov.elementAt(j);
                    wr.write(h instanceof Harm ? ((Harm)h).naTekst() : String.valueOf(h));
                    wr.write('\"');
                }
                wr.write("],");
            }
            // The last value is looked up by object number. The "state" key is left out when the
            // counter has no recorded value yet.
            SZOBObj lV = SZOB.objMan.lastValue.get(obj.nrob);
            if(lV != null){
                wr.write("\"state\":");
                drukujStan(lV, wr);
                wr.write(',');
            }

            wr.write("\"config\":");
            // konfiguracja może być rozbita na kilka obiektów
            Param prm = new Param();
            if(parKonfOb != null && parKonfOb.size() > 0){
                prm.atrybuty().wstaw(parKonfOb.atrybuty());
                prm.remove("scId");
            }
            if(lacze != null){
                Param prmL = (Param)lacze.getValue("config");
                if(prmL != null)
                    prm.atrybuty().wstaw(prmL.atrybuty());
                if(lacze.type.equals("Licznik"))
                    prm.setProperty("mode", "client");
                else
                    prm.setProperty("mode", "server");
            }
            // When there is nothing to merge, the literal {} is written, so "config" is always
            // present and valid JSON.
            if(prm.size() > 0){
                prm.writeToJSON(wr);
            }else
                wr.write("{}");
            wr.write('}');
            iL++;
            }//sprawdzTyp
        }// petla po obiektach
        
        wr.write("]}");
    }
    
    /**
     * Accepts only rodzaj 1 entries whose type starts with BL0, DHIPC (this prefix also covers
     * DHIPC_HM) or Licznik, or whose type is exactly Wyrazenie.
     */
    private boolean sprwdzTyp(SZOBObj obj){
        return ( obj.rodzaj == 1
            && (obj.type.startsWith("BL0")
            ||  obj.type.startsWith("DHIPC")
            ||  obj.type.startsWith("Licznik")
            || "Wyrazenie".equals(obj.type)
            )
            );
    }
    
    /**
     * Gives a code of at most 8 characters. "ABC 123" has its space at index 3 and gives "ABC".
     * "Kasa" is shorter than 9 and stays as is. "Licznik12345" has no space and is cut to
     * "Licznik1". A space at index 0, or at index 9 or later, is ignored, and the length rules
     * apply instead.
     */
    private String generujKodPoNazwie(String name){
        int i = name.indexOf(" ");
        if(i > 0 && i < 9) return name.substring(0,i);
        if(name.length() < 9) return name;
        return name.substring(0, 8);
    }
    
    /**
     *  Zmiana statusu licznika razem z obiektem powiązanym, łączem i akcją kasowania pamięci
     */
    @Override
    protected void ustawStaus(int nrob, int status, RestKlient kli) throws Exception {
        // Only configs whose status is not 2 may be changed. A missing counter and a counter with
        // status 2 both give 404. The new status then cascades to the counter, its linked object,
        // its link and its erase action, and each is saved separately, so a failure partway leaves
        // the earlier ones already saved.
        KonfOb konfO = rest.SS.objMan.ObjConfig.get(nrob);
        if(konfO != null && konfO.status != 2){
            konfO.status = status;
            zapiszKonfOb(konfO, kli);
            try{
                // The buffer is rewound so the int view starts at byte 0 and reads the first
                // linked object number. A null buffer, an empty buffer or a missing config throws,
                // and the exception is swallowed, so the remaining cascade still runs.
                konfO.obiekty.rewind();
                int nrpar = konfO.obiekty.asIntBuffer().get();
                KonfOb konfP = rest.SS.objMan.ObjConfig.get(nrpar);
                konfP.status = status;
                zapiszKonfOb(konfP, kli);
            }catch(Exception e){}
            // znajdz lacze
            KonfOb konfL = rest.SS.objMan.LaczaKonf.get(konfO.lacze);
            if(konfL != null){
                konfL.status = status;
                zapiszKonfOb(konfL, kli);
            }
            // znajdz akcje
            KonfOb konfA = SZOB.objMan.ObjConfig.values().stream()
                .filter(ki -> ki.znajdzObiektWylacznie(konfO.nr))
                .findFirst().orElse(null);
            if(konfA != null){
                konfA.status = status;
                zapiszKonfOb(konfA, kli);
            }
        }else{
            throw new RestException(HttpURLConnection.HTTP_NOT_FOUND, "Niema takiego licznika. id:"+nrob);
        }
    }
    
    //----------------------
    // zapisywanie licznika
    
    /**
     *  Zapisanie definicji licznika. Dla nrob == 0 tworzony jest nowy obiekt wraz z połączeniem,
     *  w przeciwnym razie edytowany jest istniejący.
     *  Funkcja nie pozwala utworzyć liczników o powtarzającej się nazwie.
     * 
    {
        "name":"...",
        "note":"...",
        "client":"...",
        "street":"...",
        "city":"...",
        "mall":"...",
        "province":"...",
        "config":{
            "port":1234,
            "mode":"client", (connection mode: "server" or "client"),
            "ip":"xxx.xxx.xxx.xxx",
            "ns":123,
            "addr":2
        },
        "type":"...",
        ["scId":xx]
        "receiptObject":34 // paragon powiązany z licznikiem
        "schedules":[
            {
                "min":[20],
                "godz":[15],
                "dtyg":[0,1,2,3,4,5,6]
            }
        ]
        "config":{"timeout":600,"serwer":"...","nazwa":"...","scId":xx,"kanal":0,"haslo":"xxx","status":1}
    }
    */
    @Override
    protected void zapiszKonfOb(JSONObject obj, int nrob, RestKlient kli)
        throws Exception
    {
        // nrob 0 creates a new counter. Any other value, including a negative one, goes to
        // editing, where a negative nrob means the id is taken from the request body.
        if(nrob == 0)
            zapiszKonfObNowy(obj, nrob, kli);
        else
            zapiszKonfObEdycja(obj, nrob, kli);
    }
    
    /**
     *  Utworzenie nowego liczników wraz z definicją połączenia
     * 
     * @param obj
     * @param nrob
     * @param kli
     * @throws Exception 
     */
    @SuppressWarnings("empty-statement")
    protected void zapiszKonfObNowy(JSONObject obj, int nrob, RestKlient kli)
        throws Exception
    {
        // The type starts as BL04 and is replaced later only if the body has "type". It is set
        // before the switch below, which picks the link and konf handling from it.
        KonfOb konfOb = new KonfOb(tekst(obj.get("name")), "BL04");
        konfOb.rodzaj = 1;
        konfOb.status = liczba(obj.get("status"), 0);
        konfOb.kod = tekst(obj.get("code"));
        konfOb.p[0] = tekst(obj.get("mall"));
        konfOb.p[1] = tekst(obj.get("province"));
        konfOb.p[2] = tekst(obj.get("city"));
        konfOb.p[3] = tekst(obj.get("street"));
        konfOb.p[4] = tekst(obj.get("client"));
        konfOb.p[5] = tekst(obj.get("note"));
        // A client with a nonzero group forces that group onto the new counter. Otherwise the
        // group KonfOb starts with is kept.
        if (kli.grupa != 0)
            konfOb.grupa = kli.grupa;
        if(konfOb.kod == null)
            konfOb.kod = generujKodPoNazwie(konfOb.name);
        Object objType = obj.get("type");
        if(objType != null)
            konfOb.type = String.valueOf(objType);
        // czy istnieje licznik o takiej samej nazwie
        if(SZOB.objMan.getObjId(konfOb.name, konfOb.grupa) > 0){
            throw new RestException(HttpURLConnection.HTTP_CONFLICT,
                    "Obiekt o tej nazwie już istanieje. "+konfOb.name);
        }
        // Harmonogram
        Object schO = obj.get("schedules");
        // The schedule is cleared first. Each array element is then parsed from its string form
        // and merged through Harm.sumuj, so any "schedules" value that is not an array leaves the
        // schedule empty.
        konfOb.harm.clear();
        if(schO instanceof JSONArray){
            JSONArray harms = (JSONArray)schO;
            harms.stream().forEach(o6 ->{
                Harm hi = new Harm(String.valueOf(o6));
                Harm.sumuj(hi, konfOb.harm);
            });
        }
        JSONObject config = (JSONObject)obj.get("config");
        KonfOb konfL = null;
        // W zależności od typu licznika pobieramy resztę danych z obiektu config
        switch(konfOb.type){
            case "Wyrazenie":
                konfOb.konf = new Atrybuty(1);
                konfOb.konf.ustaw("w", String.valueOf(config.get("w")));
                break;
            case "DHIPC":
                // dahua dodatkowe informacje zapisywane do konf.konf
                konfOb.konf = new Atrybuty(5);
                konfOb.konf.ustaw("kanal",String.valueOf(config.get("kanal")));
                konfOb.konf.ustaw("serwer",String.valueOf(config.get("serwer")));
                konfOb.konf.ustaw("timeout",String.valueOf(config.get("timeout")));
                konfOb.konf.ustaw("nazwa",String.valueOf(config.get("nazwa")));
                konfOb.konf.ustaw("haslo",String.valueOf(config.get("haslo")));
                konfOb.konf.ustaw("status",String.valueOf(config.get("status")));
                break;
            case "DHIPC_HM":
                // dahua dodatkowe informacje zapisywane do konf.konf
                konfOb.konf = new Atrybuty(5);
                konfOb.konf.ustaw("kanal",String.valueOf(config.get("kanal")));
                konfOb.konf.ustaw("serwer",String.valueOf(config.get("serwer")));
                konfOb.konf.ustaw("timeout",String.valueOf(config.get("timeout")));
                konfOb.konf.ustaw("nazwa",String.valueOf(config.get("nazwa")));
                konfOb.konf.ustaw("haslo",String.valueOf(config.get("haslo")));
                // When "h" is missing or not numeric, liczba falls back to 270, and that value is
                // stored as text.
                konfOb.konf.ustaw("h",String.valueOf(liczba(config.get("h"), 270)));
                break;
            default:
                // utwórz łącze licznika
                konfL = new KonfOb("l"+konfOb.name, null);
                konfL.rodzaj = 2;
                konfL.konf = new Atrybuty(3);
                konfOb.w[0] = 0;
                // In client mode the link type is Licznik. When "ns" is present it is stored and
                // copied into w[0]. Without it, "addr" is stored and w[0] stays 0. port is stored
                // only when positive. Any other mode, including a missing one, gives a TCPIP link
                // with ip and port, where a missing port is stored as 0.
                if("client".equals(tekst(config.get("mode")))){
                    konfL.type = "Licznik";
                    // wskaźnik usługi
                    Object o = config.get("ns");
                    if(o != null){
                        int ns = liczba(o, 0);
                        konfL.konf.ustaw("ns", String.valueOf(ns));
                        // wskaźnik bloku profibus
                        konfOb.w[0] = ns;
                    }else{
                        //jeśli brak wskaźnika ns to szukmy adresu
                        o = config.get("addr");
                        konfL.konf.ustaw("addr", String.valueOf(liczba(o, 0)));
                        // brak wskaźnika bloku profibus
                    }
                    int port = liczba(config.get("port"), 0);
                    if(port > 0)
                        konfL.konf.ustaw("port", String.valueOf(port));
                }else{
                    konfL.type = "TCPIP";
                    konfL.konf.ustaw("ip", tekst(config.get("ip")));
                    konfL.konf.ustaw("port", String.valueOf(liczba(config.get("port"), 0)));
                }
                // nadaj unikalną nazwę
                wolnaNazwa(konfL);
                break;
        }
        // przepisz pozostałe parametry do konfiguracji
        dopiszReszteDoObiektu(konfOb, config);
        // scada ID
        Object scId = obj.get("scId");
        // scId overrides the w[0] taken from ns. With ns 5 and scId 12, w[0] ends up as 12. If
        // scId is not numeric, w[0] keeps its earlier value, but the text is still stored in konf.
        if(scId != null){
            if(konfOb.konf == null)
                konfOb.konf = new Atrybuty(1);
            konfOb.konf.ustaw("scId", scId.toString());
            //wskaźnik bloku profibus to scId
            try{
                if(scId instanceof Number)
                    konfOb.w[0] = ((Number)scId).intValue();
                else
                    konfOb.w[0] = Integer.parseInt(scId.toString());
            }catch(Exception E){}
        }
        // akcja zależna do kasowania pamięci licznika
        KonfOb konfA = null;
        // Only BL04 counters get an erase action. It is named "<name>$kasuj", has rodzaj 11, and
        // its schedule comes from harmonogramKasowania.
        if("BL04".equals(konfOb.type)){
            konfA = new KonfOb(konfOb.name+"$kasuj", "Kasuj");
            konfA.rodzaj = 11;
            konfA.harm = harmonogramKasowania(konfOb.harm);
            wolnaNazwa(konfA);
        }
        // zapisz łacze
        if(konfL != null){
            zapiszKonfOb(konfL, kli);
            konfOb.lacze = konfL.nr;
        }
        zapiszKonfOb(konfOb, kli);
        
        if(konfA != null){
            konfA.ustawObiekty(konfOb.nr);
            zapiszKonfOb(konfA, kli);
        }
    }
    
    
    /**
     *  Edycja istniejącego licznika.
     * 
     * @param obj
     * @param nrob
     * @param kli
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    protected void zapiszKonfObEdycja(JSONObject obj, int nrob, RestKlient kli)
        throws Exception
    {
        // A non-negative nrob is used directly. A negative one takes "id" from the body,
        // defaulting to -1, which finds no config and ends in 404.
        int nr = (nrob >= 0) ? nrob : liczba(obj.get("id"), -1);
        KonfOb konfOb = SZOB.objMan.ObjConfig.get(nr);
        // A client with a nonzero group may only edit configs in its own group. A mismatch gives
        // the same 404 as a missing id.
        if(konfOb == null || (kli.grupa != 0 && konfOb.grupa != kli.grupa))
            throw new RestException(HttpURLConnection.HTTP_NOT_FOUND, "Brak obiektu id:"+nr);
        // The name check looks up the requested name within the counter's group. It fails only
        // when that name belongs to another object.
        long nrNazwy = SZOB.objMan.getObjId(tekst(obj.get("name")), konfOb.grupa);
        if(nrNazwy > 0 && nrNazwy != nr){
            throw new RestException(HttpURLConnection.HTTP_CONFLICT,
                    "Obiekt o tej nazwie już istanieje. "+tekst(obj.get("name")));
        }
        // zmień nazwe, kod, status
        konfOb.status = liczba(obj.get("status"), 0);
        konfOb.name = tekst(obj.get("name"));
        if(obj.get("code") != null)
            konfOb.kod = obj.get("code").toString();
        else
            konfOb.kod = generujKodPoNazwie(konfOb.name);
        konfOb.p[0] = tekst(obj.get("mall"));
        konfOb.p[1] = tekst(obj.get("province"));
        konfOb.p[2] = tekst(obj.get("city"));
        konfOb.p[3] = tekst(obj.get("street"));
        konfOb.p[4] = tekst(obj.get("client"));
        konfOb.p[5] = tekst(obj.get("note"));
        if(SZOB.objMan.getObjId(konfOb.name, konfOb.grupa) != nr){
            throw new RestException(HttpURLConnection.HTTP_CONFLICT,
                    "Obiekt o tej nazwie już istanieje. "+konfOb.name);
        }
        // zmień wartość obiektu powiązanego
        int nrpar = liczba(obj.get("receiptObject"), -1);
        if(nrpar > 0){
            if(konfOb.obiekty == null)
                konfOb.obiekty = ByteBuffer.allocate(4);
            else
                konfOb.obiekty.rewind();
            IntBuffer ibuf = konfOb.obiekty.asIntBuffer();
            ibuf.put(nrpar);
        }
        // Harmonogram
        Object schO = obj.get("schedules");
        // As in creation, the schedule is fully replaced, and a missing or non-array value clears
        // it.
        konfOb.harm.clear();
        if(schO instanceof JSONArray){
            JSONArray harms = (JSONArray)schO;
            harms.stream().forEach(o6 ->{
                Harm hi = new Harm(String.valueOf(o6));
                Harm.sumuj(hi, konfOb.harm);
            });
        }
        JSONObject config = (JSONObject)obj.get("config");
        // A counter whose lacze is positive but has no link config gives 500. With lacze 0 or
        // less, the link edits below are skipped.
        KonfOb konfL = SZOB.objMan.LaczaKonf.get(konfOb.lacze);
        if(konfL == null && konfOb.lacze > 0){
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Brak łącza id:"+konfOb.lacze);
        }
        // edycja akcji usuwającej pamięć licznika
        KonfOb konfA = SZOB.objMan.ObjConfig.values().stream()
            .filter(ki -> ki.znajdzObiektWylacznie(konfOb.nr))
            .findFirst().orElse(null);
        if(konfA != null){
            konfA.harm = harmonogramKasowania(konfOb.harm);
            konfA.status = konfOb.status;
        }
        // edycja łącza
        if(konfL != null){
            // The link's konf is cleared and rebuilt, and w[0] is reset. w[0] is then set again
            // below only from ns or scId.
            konfL.konf.wyczysc();
            konfOb.w[0] = 0;
            if(!"Licznik".equals(konfL.type))
                konfL.konf.usun("port");
            // The link branch follows the same rules as creation: in client mode ns is preferred
            // over addr and port is stored only when positive, and the TCPIP branch takes ip and
            // port.
            if("client".equals(tekst(config.get("mode")))){
                konfL.type = "Licznik";
                // wskaźnik usługi preferowany
                int ns = liczba(config.get("ns"), 0);
                if(ns > 0) {
                    konfL.konf.ustaw("ns", String.valueOf(ns));
                    //wskaźnik bloku profibus to ns
                    konfOb.w[0] = ns;
                }else{
                    // brak wskaźnika ns używamy numer urządzenia
                    // wskaźnika w0 nie potrzebujemy
                    Object o = config.get("addr");
                    konfL.konf.ustaw("addr", String.valueOf(liczba(o, 0)));
                }
                int port = liczba(config.get("port"), 0);
                if(port > 0)
                    konfL.konf.ustaw("port", String.valueOf(port));
            }else{
                konfL.type = "TCPIP";
                konfL.konf.ustaw("ip", tekst(config.get("ip")));
                konfL.konf.ustaw("port", String.valueOf(liczba(config.get("port"), 0)));
            }
            // to samo co licznik
            konfL.status = konfOb.status;
        }// koniec edycji parametrów łącza
        // edycja konfiguracji obiektu
        switch(konfOb.type){
            case "Wyrazenie":
                if(konfOb.konf == null) konfOb.konf = new Atrybuty(1);
                konfOb.konf.ustaw("w", String.valueOf(config.get("w")));
                break;
            case "DHIPC":
                if(konfOb.konf == null) konfOb.konf = new Atrybuty(5);
                konfOb.konf.ustaw("kanal",String.valueOf(config.get("kanal")));
                konfOb.konf.ustaw("serwer",String.valueOf(config.get("serwer")));
                konfOb.konf.ustaw("timeout",String.valueOf(config.get("timeout")));
                konfOb.konf.ustaw("nazwa",String.valueOf(config.get("nazwa")));
                konfOb.konf.ustaw("haslo",String.valueOf(config.get("haslo")));
                konfOb.konf.ustaw("status",String.valueOf(config.get("status")));
                break;
            case "DHIPC_HM":
                if(konfOb.konf == null) konfOb.konf = new Atrybuty(5);
                konfOb.konf.ustaw("kanal",String.valueOf(config.get("kanal")));
                konfOb.konf.ustaw("serwer",String.valueOf(config.get("serwer")));
                konfOb.konf.ustaw("timeout",String.valueOf(config.get("timeout")));
                konfOb.konf.ustaw("nazwa",String.valueOf(config.get("nazwa")));
                konfOb.konf.ustaw("haslo",String.valueOf(config.get("haslo")));
                konfOb.konf.ustaw("h",String.valueOf(liczba(config.get("h"), 270)));
                break;
        }
        // przepisz pozostałe parametry do konfiguracji
        dopiszReszteDoObiektu(konfOb, config);
        
        // scada ID
        Object scId = obj.get("scId");
        // scId is stored and, when numeric, overrides w[0]. A failed parse is swallowed.
        if(scId != null){
            try{
                if(konfOb.konf == null) konfOb.konf = new Atrybuty(1);
                konfOb.konf.ustaw("scId", scId.toString());
                // na miejscu 0 z konf.w umieszczamy numer bloku licznika
                if(scId instanceof Number)
                    konfOb.w[0] = ((Number)scId).intValue();
                else
                    konfOb.w[0] = Integer.parseInt(scId.toString());
            }catch(Exception E){}
        }
        // zapisz zmienione licznika
        zapiszKonfOb(konfOb, kli);
        
        // zapisz zmienione lacze
        if(konfL != null){
            zapiszKonfOb(konfL, kli);
        }

        // zapisz zmodyfikowaną akcję usuwającą pamięć
        if(konfA != null){
            zapiszKonfOb(konfA, kli);
        }
    }
    
    /** usuń parametry szczególne dla różnych mierników
     *  w(Wyrażenie), kanał, serwer, nazwa, hasło, 
     *  a pozostałe przepisz do konfiguracji obiektu
     */
    private void dopiszReszteDoObiektu(KonfOb kO, JSONObject json){
        // usuń parametry szczególne dla różnych kamer
        switch (kO.type) {
            case "Wyrazenie":
                json.remove("w");
                break;
            case "DHIPC":
            case "DHIPC_HM":
                json.remove("kanal"); json.remove("serwer");json.remove("timeout");
                json.remove("nazwa"); json.remove("haslo");json.remove("status");
                break;
            default:
                // usuń parametry potrzebne do utworzenia połączenia
                json.remove("mode"); json.remove("ip");json.remove("port");
                json.remove("addr"); json.remove("ns"); json.remove("model");
            }
        // With nothing left to copy, konf is not touched and may stay null.
        if(!json.isEmpty()){
            if(kO.konf == null)
                kO.konf = new Atrybuty(json.size());
            json.entrySet().forEach(o6 ->{
                Map.Entry ent = (Map.Entry)o6;
                kO.konf.ustaw(String.valueOf(ent.getKey()), String.valueOf(ent.getValue()));
            });
        }
    }
    
    /**
     *  Sprawdza czy dana nazwa obiektu jest unikalna i jak niemożna nadać nową
     * 
     * @param konf
     */
    private void wolnaNazwa(KonfOb konf){
        // Names with rodzaj 1 or 11 are checked against ObjConfig, and all others against
        // LaczaKonf. Suffixes _1, _2 and so on are added to the original name until it is unused.
        // With "lKasa" and "lKasa_1" taken, the result is "lKasa_2". Each try scans the whole map.
        Map<Integer,KonfOb> mapa;
        if(konf.rodzaj == 1 || konf.rodzaj == 11)
            mapa = SZOB.objMan.ObjConfig;
        else
            mapa = SZOB.objMan.LaczaKonf;
        String n0 = konf.name;
        int i = 1;
        while(mapa.values().stream().filter(k -> k.name.equals(konf.name)).findAny().isPresent()){
            konf.name = n0+"_"+(i++);
        }
    }
    
    /**
     * For each weekday from 0 to 6, this looks at entries that have hours and cover that day,
     * where a null dtyg covers every day. It takes the one whose smallest hour is lowest and makes
     * a one-day entry at that hour, using that entry's smallest minute. Days no entry covers get
     * nothing, and an empty input gives an empty list.
     */
    private List<Harm> harmonogramKasowania(List<Harm> lista){
        List<Harm> wynik = new ArrayList(lista.size());
        if(lista.isEmpty()) return wynik;
        // przejdz wszystkie dni tygodnia
        for(byte dt=0; dt < 7; dt++){
            // znajdz minimalna godzine dla 'dtyg' == dt
            Harm hK = null;
            int N = lista.size();
            for(int i=0; i < N; i++){
                // For example, take A {godz [15,9], min [20], dtyg [1,2]} and B {godz [7], min
                // [45,5], dtyg null}. Day 1 gets B at 7:05 because 7 is less than 9, and day 0
                // gets B alone. On a tie the earlier entry wins, because the comparison is strict.
                Harm hi = lista.get(i);
                if(hi.godz == null || hi.godz.length <= 0) continue;
                if(hi.dtyg == null || znajdz(dt, hi.dtyg)){
                    if(hK == null){
                        hK = new Harm();
                        hK.dtyg = new byte[]{dt};
                        // 127 is the largest byte value, so the first real hour found always
                        // replaces this starting value.
                        hK.godz = new byte[]{127};
                        hK.min = new byte[]{127};
                    }
                    byte m = min(hi.godz);
                    if(m < hK.godz[0]){
                        hK.godz[0] = m;
                        // The minute comes from the same entry as the chosen hour, not from the
                        // smallest minute across all entries.
                        hK.min[0] = min(hi.min);
                    }
                }else{
                    continue; // nie dzisiaj
                }
            }// po wszystkich harm
            if(hK != null){
                // stwierdzono wczesniejszą godzinę
                // wiec ten dzien tygodnia zapisujemy w harmonogramie kasowania
                Harm.sumuj(hK, wynik);
            }
        }
        return wynik;
    }
    
    private boolean znajdz(byte b, byte[] tab){
        for(int i=0; i < tab.length; i++)
            if(tab[i] == b) return true;
        return false;
    }
    
    /**
     * Returns 127 for an empty array. The int comparison keeps the signed byte order.
     */
    private byte min(byte[] tab){
        byte m = 127;
        for(byte b : tab)
            m = (byte)Math.min((int)b, m);
        return m;
    }
    
    // wybór obiektów wraz z zależnymi od nich łączami i akcjami
    @Override
    protected List<SZOBObj> wybierzObiekty(List<SZOBObj> wszystkie, int[] nry){
        Arrays.sort(nry); // potrzebne do wyszukiwania binarnego
        // uzupełnij do nry obiektami zależymi od nry
        int[] zalezne = new int[nry.length*2];
        int i = 0;
        for(SZOBObj o : wszystkie){
            if(o.rodzaj == 1 && Arrays.binarySearch(nry, o.nrob) >= 0){
                try{
                    zalezne[i++] = Integer.parseInt(String.valueOf(o.getValue("lacze")));
                }catch (Exception e){}
                continue;
            }
            if(o.rodzaj == 11){
                SZOBBuf buf = null; IntBuffer ib = null; ByteBuffer bb = null;
                try{
                    buf = (SZOBBuf)o.getValue("obiekty");
                    bb = buf.bufor;
                    buf.bufor.rewind();
                    ib = buf.bufor.asIntBuffer();
                    // After rewind, a remaining count of 1 in the int view means the buffer holds
                    // exactly one object number. Actions that refer to several objects are not
                    // included.
                    if(ib.remaining() == 1){
                        int nrob = ib.get();
                        if(Arrays.binarySearch(nry, nrob) >= 0)
                            zalezne[i++] = o.nrob;
                    }
                }catch(Exception E){
                    SZOBLogger.logln("[!] "+"Wybieranie zaleznej akcji.#"+o.nrob+" "+o.name+
                            " buf:"+buf+" bb:"+bb+" ib:"+ib);
                }
            }
        }
        Arrays.sort(zalezne);
        List<SZOBObj> lista = wszystkie.stream().filter(o->
            Arrays.binarySearch(nry, o.nrob) >= 0 ||
            Arrays.binarySearch(zalezne, o.nrob) >= 0).
            collect(Collectors.toList());
        return lista;
    }
    
    //----------------------------------
    // - Podzasoby Liczniki
    /**
     *  Podzasoby licznika:
     *  memory - zrzut pamięci licznika i listę zdarzeń
     *  synchronize - synchronizacja zegara licznika
     *  info - ogólne informacje o liczniku
     *  notification - odbiorcy powiadomień
     *  heatmap, snapshot - obraz z kamery
     *  deviceconfiguration - konfiguracja urządzenia i jej historia
     * 
     * @param nrob
     * @param zasob
     * @param wr
     * @param pr
     * @param kli
     * @param ex
     * @throws Exception 
     */
    @Override
    protected void GET_zasob_obiektu(int[] nrob, String zasob, Writer wr, String[] pr, RestKlient kli, HttpExchange ex)
            throws Exception {
        // memory, synchronize and info send a task for nrob[0] only, then read the type 10 reply.
        // An empty reply gives 500. odpowiedz200 is called only after the "#sz" check, so errors
        // still become a RestException before any headers go out.
        List<SZOBObj> odp;
        Object   o;
        switch(zasob){
            case "memory": //"pamięć"
                rest.sendEvent(Event.updateEvent(utworzZadanie("pamięć", nrob[0]), kli));
                // odbierz wiadomości od Pamięciliczników
                odp = odczytajObiekty(new byte[]{10}, kli);
                // oczekujemy tylko jednego obiektu "#sz" z SZOBBufferem
                if(odp == null || odp.isEmpty())
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
                o = odp.get(0).getValue("#sz");
                // For memory, "#sz" must be a buffer of samples. Any other value is returned as a
                // 500 with its text.
                if(!(o instanceof SZOBBuf))
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
                SZOBBuf buf = (SZOBBuf)o;
                // znaleziono wynika ustaw odpowiedzi
                odpowiedz200(ex);
                // Samples are decoded from the buffer's stream and sorted by BL04Probka.sortuj
                // before being printed.
                drukujProbki(BL04Probka.sortuj(
                        buf.bufToInputStream()), wr);
                return;
            case "synchronize":
                rest.sendEvent(Event.updateEvent(utworzZadanie("synch", nrob[0]), kli));
                // odbierz wiadomości od PamięciLicznikow
                odp = odczytajObiekty(new byte[]{10}, kli);
                // odpowiedź "#sz" typu Result oznacza błąd
                if(odp == null || odp.isEmpty())
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
                o = odp.get(0).getValue("#sz");
                // For synchronize and info, the reply object itself is the report. A Result in
                // "#sz" means the module reported an error.
                if(o instanceof Result)
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
                // znaleziono wynik ustaw odpowiedzi
                odpowiedz200(ex);
                drukujRaportSynch(odp.get(0), wr);
                return;
            case "info":
                rest.sendEvent(Event.updateEvent(utworzZadanie("info", nrob[0]), kli));
                // odbierz wiadomości od PamięciLicznikow
                odp = odczytajObiekty(new byte[]{10}, kli);
                // odpowiedź "#sz" typu Result oznacza błąd
                if(odp == null || odp.isEmpty())
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
                o = odp.get(0).getValue("#sz");
                if(o instanceof Result)
                    throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
                // znaleziono wynik ustaw odpowiedzi
                odpowiedz200(ex);
                drukujInfo(odp.get(0), wr);
                return;
            case "notification":
                drukujPowiadomienia(nrob,wr, pr, kli, ex);
                return;
            case "heatmap":
                drukujMapeCiepla(nrob, wr, pr, kli, ex);
                return;
            case "snapshot":
                drukujObraz(nrob, wr, pr, kli, ex);
                return;
            case "deviceconfiguration":
                // The fifth path segment "history" selects the stored history. Anything else reads
                // the live configuration from the device.
                if(pr.length > 4 && "history".equals(pr[4]))
                    drukujHistorieKonfiguracjeUrzadzenia(nrob[0], wr, kli, ex);
                else
                    drukujKonfiguracjeUrzadzenia(nrob[0], wr, kli, ex);
                return;
            default:
                super.GET_zasob_obiektu(nrob, zasob, wr, pr, kli, ex);
        }
    }
    
    /**
     * deviceconfiguration/history stores the supplied configuration in historiaKonfiguracji with
     * user, info and source. source must parse as a byte, so a missing value, which becomes the
     * string "null", throws NumberFormatException. Without history, the configuration is sent to
     * the device. firmware passes the raw JSON value on.
     */
    @Override
    protected void PUT_zasob_obiektu(int nrob, String zasob, String[] pr, Writer wr, 
            JSONObject reqObj, RestKlient kli, HttpExchange ex)
            throws Exception {
        switch(zasob){
            case "deviceconfiguration":
                if(pr.length > 4 && "history".equals(pr[4])){
                    JSONObject history = (JSONObject)reqObj.get("history");
                    // nowa historia czyli uruchom zapisanie z wszystkimi parametrami
                    historiaKonfiguracji.dodaj(
                        konfiguracjaUrzadzenia((JSONObject)history.get("deviceconfiguration")),
                        nrob,
                        Objects.toString(history.get("user")),
                        Objects.toString(history.get("info")),
                        Byte.parseByte(Objects.toString(history.get("source")))
                        );
                    return;
                }
                BL04Konfiguracja konf = konfiguracjaUrzadzenia(
                        (JSONObject)reqObj.get("deviceconfiguration"));
                ustawKonfiguracjeUrzadzenia(nrob, konf, kli, ex);
                return;
            case "firmware":
                wgrajFirmware(nrob, reqObj.get("firmware"), kli, ex);
                return;
            default:
                super.PUT_zasob_obiektu(nrob, zasob, pr, wr, reqObj, kli, ex);
        }
    }
    
    /** Odczytaj konfigurację urządzenia */
    private void drukujKonfiguracjeUrzadzenia(int nrob, Writer wr, RestKlient kli, HttpExchange ex) 
            throws Exception {        
        // The reply's "#sz" must be a BaseObjectWrapper. Its wrapped object is cast directly to
        // BL04Konfiguracja, so any other wrapped type throws ClassCastException.
        rest.sendEvent(Event.updateEvent(utworzZadanie("konfiguracja", nrob), kli));
        // odbierz wiadomości od Pamięciliczników
        List<SZOBObj> odp = odczytajObiekty(new byte[]{10}, kli);
        // oczekujemy tylko jednego obiektu "#sz" zawierającego wprost obiekt BL04Konfiguracja
        if(odp == null || odp.isEmpty())
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
        Object o = odp.get(0).getValue("#sz");
        if(!(o instanceof BaseObjectWrapper))
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
        BL04Konfiguracja konf = (BL04Konfiguracja)(((BaseObjectWrapper)o).obj);
        // znaleziono wynika ustaw odpowiedzi
        odpowiedz200(ex);
        drukujKonfiguracjeUrzadzenia(konf, wr);
    }

    /** Odczytaj historię konfiguracji liczników */
    private void drukujHistorieKonfiguracjeUrzadzenia(int nrob, Writer wr, RestKlient kli, HttpExchange ex) 
            throws Exception {        
        // szukaj w pamięci
        BaseObjectV wszystko = historiaKonfiguracji.pobierzWszystko(nrob);
        // znaleziono wynika ustaw odpowiedzi
        odpowiedz200(ex);
        drukujHistorieKonfiguracjeUrzadzenia(wszystko, wr);
    }

    /** Tworzy zadanie dla modułu PamiecLicznikow.
     * @param nazwa nazwa zadania
     * @param nrob numer licznika
     * @return Obiekt zadanie
     */
    private SZOBObj utworzZadanie(String nazwa, int nrob){
      // Builds a type 10 task addressed by type name to the PamiecLicznikow module. The key nazwa
      // set to "1" selects the operation, and "#zd" carries the runtime class's simple name, so
      // the replies read with filter 10 belong to this task.
      SZOBObj zadanie = new SZOBObj((byte)10);
      zadanie.type = "pl.garnetra.system.modul.PamiecLicznikow";
      zadanie.setValue("nrob",nrob);
      zadanie.setValue(nazwa,"1");
      zadanie.setValue("#zd",getClass().getSimpleName());
      return zadanie;
    }
    
    /**
     *  Powiadomienia
     * @param nrob
     * @param wr
     * @param pr
     * @param kli
     * @param ex
     * @throws Exception 
     */
    private void drukujPowiadomienia(int[] nrob, 
            Writer wr,
            String[] pr,
            RestKlient kli,
            HttpExchange ex
    ) throws Exception{
        // The 200 status is sent before the body is built, so an exception partway through leaves
        // a truncated body behind a success status. For each id, the recipients from all of that
        // object's notification rules are merged into a HashSet, which removes duplicates but does
        // not keep order.
        odpowiedz200(ex);
        wr.append("{\"notification\":[");
        for(int obi=0; obi < nrob.length; obi++){
            if(obi > 0) wr.append(',');
            wr.append('{').append("\"id\":").append(String.valueOf(nrob[obi]));
            wr.append(",\"recipients\":");
            BaseObjectV reg = regulyPowiadomienDlaObiektu(nrob[obi]);
            Set<Object> odbiorcy = new HashSet();
            if(reg != null){
                int N = reg.size();
                for(int i=0;i < N; i++){
                    odbiorcy.addAll(pobierzOdbiorcow((Params)reg.elementAt(i)));
                }
            }
            writeToJSONArray(wr, odbiorcy);
            wr.append('}');
        }// przeglądaj wszystkie obiekty
        wr.append("]}");
    }
    
    /**
     * Collects the rule's od, tel and email values, plus tel and email from the konfig of each of
     * its actions.
     */
    private Set<Object> pobierzOdbiorcow(Params reg) {
        Set<Object> lista = new HashSet();
        dopiszElementy(lista, reg.get("od"));
        dopiszElementy(lista, reg.get("tel"));
        dopiszElementy(lista, reg.get("email"));
        if(reg.get("akcje") instanceof BaseObjectV){
            BaseObjectV akcje = (BaseObjectV)reg.get("akcje");
            int N = akcje.size();
            for(int i=0; i < N; i++){
                Params a = (Params)akcje.elementAt(i);
                Params konfig = (Params)a.get("konfig");
                if(konfig != null){
                    dopiszElementy(lista, konfig.get("tel"));
                    dopiszElementy(lista, konfig.get("email"));
                }
            }
        }
        return lista;
    }
    
    /**
     * BaseObjectV values add all their elements. A string with a comma after index 0 is split on
     * commas without trimming, so "a@x, b@y" gives "a@x" and " b@y". ",a" is kept whole. Any other
     * value is added as a single element. The return value matters only when zestaw is null, in
     * which case a new set, or an immutable singleton, is returned.
     */
    private Set<Object> dopiszElementy(Set<Object> zestaw, Object obj){
        if(obj == null) return zestaw;
        if(obj instanceof BaseObjectV){
            List<BaseObject> boL = ((BaseObjectV)obj).v;
            if(zestaw == null) zestaw = new HashSet(boL.size());
            zestaw.addAll(boL);
        }else{
            // sprawdz czy zawiera przecinek
            String s = obj.toString();
            if(s.indexOf(',') > 0){
                List<Object> lista0 = Arrays.asList(s.split("\\,"));
                if(zestaw == null) zestaw = new HashSet(lista0.size());
                zestaw.addAll(lista0);
            }else{
                if(zestaw == null) return Collections.singleton(obj);
                zestaw.add(obj);
            }
        }
        return zestaw;
    }
    
    /**  Listowanie historii konfiguracji licznika
      * {"history":[{
          "date":...,
          "id":2,
          "source":0,
          "user":"...",
          "info":"...",
          "deviceconfiguration":{
            "model":"BL04",
            "timer":0,
            "scr_l":2,
            "scr_i":0,
            "sens_m":4,
            "no_sens_i":0,
            "input_l":0,
            "input1_name":"A",
            "input2_name":"B",
            "input3_name":"C",
            "input4_name":"D",
            "input_m":[0,0,0,0],
            "input_cfg":[{"div":1,"rev":1,"dir":1},{},{},{}],
            "t_min":[1,1,0,1],
            "tp_min":[1,1,1,1],
            "event_1":0,
            "event_2":0,
            "event_3":0,
            "event_4":0,
            "event_5":0,
            "event_6":0,
            "event_7":0,
            "cfg_1":1,
            "cfg_2":1,
            "cfg_3":1,
            "cfg_4":1,
            "cfg_5":1,
            "sn":0,
            "ver":""
          }
        }]}
      */
    private static void drukujHistorieKonfiguracjeUrzadzenia(BaseObjectV lista, Writer wr) 
            throws Exception {
        // Each history entry maps time to date, nrob to id and typw to source, plus the uzy and
        // info values. konfig is written through its toString without quoting, so it must already
        // hold JSON text.
        wr.write("{\"history\":[");
        int L = lista.v.size();
        for(int i=0; i < L; i++){
            SZOBObj obj = (SZOBObj)lista.v.get(i);
            if(i > 0) wr.write(',');
            wr.write('{');
            writeToJSON(wr, "date", obj.time, true);
            writeToJSON(wr, "id", obj.nrob, true);
            writeToJSON(wr, "source", obj.typw, true);
            writeToJSON(wr, "user", obj.getValue("uzy"), true);
            writeToJSON(wr, "info", obj.getValue("info"), true);
            wr.write("\"deviceconfiguration\":"+ obj.getValue("konfig"));
            wr.write('}');
        }// przeglądaj wszystkie obiekty
        wr.write("]}");
    }

    /** 
      *  "deviceconfiguration":{
            "model":"BL04",
            "timer":0,
            "scr_l":2,
            "scr_i":0,
            "sens_m":4,
            "no_sens_i":0,
            "input_l":0,
            "input1_name":"A",
            "input2_name":"B",
            "input3_name":"C",
            "input4_name":"D",
            "input_m":[0,0,0,0],
            "input_cfg":[{"div":1,"rev":1,"dir":1},{},{},{}],
            "t_min":[1,1,1,1],
            "tp_min":[1,1,1,1],
            "event_1":0,
            "event_2":0,
            "event_3":0,
            "event_4":0,
            "event_5":0,
            "event_6":0,
            "event_7":0,
            "cfg_1":1,
            "cfg_2":1,
            "cfg_3":1,
            "cfg_4":1,
            "cfg_5":1,
            "sn":5067,
            "ver":"1.2"
          }
      */
    private static void drukujKonfiguracjeUrzadzenia(BL04Konfiguracja konf, Writer wr) 
            throws IOException {
        wr.write("{\"deviceconfiguration\":");
        drukujKonfiguracjeUrzadzeniaObiekt(konf, wr);
        wr.write("}");
    }

    /**
     * The bytes scr_l, scr_i and sens_m are masked with 0xFF so they print unsigned: a stored -2
     * prints as 254. timer, no_sens_i and input_l print signed. The bit-packed input_cfg, event
     * and cfg are expanded into separate 0 or 1 fields.
     */
    public static void drukujKonfiguracjeUrzadzeniaObiekt(BL04Konfiguracja konf, Writer wr) 
            throws IOException {
        wr.write('{');
        writeToJSON(wr, "model", konf.model, true);
        writeToJSON(wr, "timer", konf.timer, true);
        writeToJSON(wr, "scr_l", konf.scr_l & 0xFF, true);
        writeToJSON(wr, "scr_i", konf.scr_i & 0xFF, true);
        writeToJSON(wr, "sens_m", konf.sens_m & 0xFF, true);
        writeToJSON(wr, "no_sens_i", konf.no_sens_i, true);
        writeToJSON(wr, "input_l", konf.input_l, true);
        //---
        writeToJSON(wr, "input1_name", konf.input1_name, true);
        writeToJSON(wr, "input2_name", konf.input2_name, true);
        writeToJSON(wr, "input3_name", konf.input3_name, true);
        writeToJSON(wr, "input4_name", konf.input4_name, true);
        writeToJSONasUint(wr, "input_m", konf.input_m, true);
        drukujInput_cfg(konf.input_cfg, wr);
        writeToJSON(wr, "t_min", konf.t_min, true);
        writeToJSON(wr, "tp_min", konf.tp_min, true);
        drukujEvent(konf.event, wr);
        drukujCfg(konf.cfg, wr);
        // sn gets the separator flag only when ver is non-null, and ver is written last with the
        // flag off, right before the closing brace.
        writeToJSON(wr, "sn", konf.sn, (konf.ver != null));
        writeToJSON(wr, "ver", konf.ver, false);
        wr.write('}');
    }

    /**
     * Always writes exactly four entries, so an input_cfg shorter than four bytes throws.
     */
    private static void drukujInput_cfg(byte[] input_cfg, Writer wr) throws IOException{
        wr.write("\"input_cfg\":[");
        for(int i=0; i < 4; i++){
            if(i > 0) wr.write(',');
            drukujInput_cfg(input_cfg[i], wr);
        }
        wr.write("],");
    }
    
    /**
     * Bit 0x80 is div, 0x40 is rev and 0x20 is dir, so 0xA0 gives div 1, rev 0, dir 1.
     * czytajInput_cfg packs these bits back and must use the same masks.
     */
    private static void drukujInput_cfg(byte input_cfg, Writer wr) throws IOException{
        wr.write("{");
        writeToJSON(wr, "div", (input_cfg & 0x80) != 0 ? 1 : 0, true);
        writeToJSON(wr, "rev", (input_cfg & 0x40) != 0 ? 1 : 0, true);
        writeToJSON(wr, "dir", (input_cfg & 0x20) != 0 ? 1 : 0, false);
        wr.write("}");
    }
    
    /**
     * The mapping is not in bit order: event_1 to event_4 use 0x04, 0x08, 0x10 and 0x80, and
     * event_5 to event_7 use 0x01, 0x20 and 0x40. For example, 0x81 gives event_4 and event_5 set
     * to 1. Every field keeps its trailing flag on because the caller writes more fields after
     * these.
     */
    private static void drukujEvent(byte event, Writer wr) throws IOException{
        writeToJSON(wr, "event_1", (event & 0x04) != 0 ? 1 : 0, true);
        writeToJSON(wr, "event_2", (event & 0x08) != 0 ? 1 : 0, true);
        writeToJSON(wr, "event_3", (event & 0x10) != 0 ? 1 : 0, true);
        writeToJSON(wr, "event_4", (event & 0x80) != 0 ? 1 : 0, true);
        //---
        writeToJSON(wr, "event_5", (event & 0x01) != 0 ? 1 : 0, true);
        writeToJSON(wr, "event_6", (event & 0x20) != 0 ? 1 : 0, true);
        writeToJSON(wr, "event_7", (event & 0x40) != 0 ? 1 : 0, true);
    }
    
    /**
     * cfg_1 to cfg_5 map in order to bits 0x01 to 0x10, the reverse of czytajCfg.
     */
    private static void drukujCfg(byte cfg, Writer wr) throws IOException{
        writeToJSON(wr, "cfg_1",  (cfg & 0x01) != 0 ? 1 : 0, true);
        writeToJSON(wr, "cfg_2",  (cfg & 0x02) != 0 ? 1 : 0, true);
        writeToJSON(wr, "cfg_3",  (cfg & 0x04) != 0 ? 1 : 0, true);
        writeToJSON(wr, "cfg_4",  (cfg & 0x08) != 0 ? 1 : 0, true);
        writeToJSON(wr, "cfg_5",  (cfg & 0x10) != 0 ? 1 : 0, true);
    }

    /** Zapis parametrów obiektu BL04Konfig licznika */
    private void ustawKonfiguracjeUrzadzenia(int nrob, BL04Konfiguracja konf, RestKlient kli, HttpExchange ex) 
            throws Exception {
        // The configuration travels as the event's object2, not inside the task object. The call
        // succeeds only when "#sz" passes Result.isOKResult. Otherwise the reply's text becomes a
        // 500, and on success no body is written.
        SZOBObj zadanie = utworzZadanie("konfiguracja", nrob);
        Event ev = Event.updateEvent(zadanie, kli);
        ev.object2 = konf;
        rest.sendEvent(ev);
        // odbierz wiadomości od PamięciLicznikow
        List<SZOBObj> odp = odczytajObiekty(new byte[]{10}, kli);
        // oczekiwana odpowiedź "#sz" zawierająca Result
        if(odp == null || odp.isEmpty())
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
        Object o = odp.get(0).getValue("#sz");
        if(!Result.isOKResult(o))
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
        // zapis przebiegl pomyślnie
        odpowiedz200(ex);
    }
    
    /** Wgraj nowy firmware */
    private void wgrajFirmware(int nrob, Object fwObject, RestKlient kli, HttpExchange ex) 
            throws Exception {
        SZOBObj zadanie = utworzZadanie("firmware", nrob);
        Event ev = Event.updateEvent(zadanie, kli);
        // The firmware value is passed unchanged from the request JSON, in whatever form it
        // arrived.
        ev.object2 = fwObject;
        rest.sendEvent(ev);
        // odbierz wiadomości od PamięciLicznikow
        List<SZOBObj> odp = odczytajObiekty(new byte[]{10}, kli);
        // oczekiwana odpowiedź "#sz" zawierająca Result
        if(odp == null || odp.isEmpty())
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Pusta odpowiedź");
        Object o = odp.get(0).getValue("#sz");
        if(!Result.isOKResult(o))
            throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, o.toString());
        // zapis przebiegl pomyślnie
        odpowiedz200(ex);
    }

    /**
     * Missing numbers default to 0, and casting to byte truncates, so 300 becomes 44. input_m,
     * t_min, tp_min and input_cfg must each supply at least four entries. input_cfg must be an
     * array of four objects. ver is not read.
     */
    public static BL04Konfiguracja konfiguracjaUrzadzenia(JSONObject reqObj) {
        /*
        "deviceconfiguration":{
            "model":"BL04",
            "timer":0,
            "scr_l":2,
            "scr_i":0,
            "sens_m":4,
            "no_sens_i":0,
            "input_l":0,
            "input1_name":"A",
            "input2_name":"B",
            "input3_name":"C",
            "input4_name":"D",
            "input_m":[0,0,0,0],
            "t_min":[1,1,1,1],
            "tp_min":[1,1,1,1],
            "input_cfg":[{"div":1,"rev":1,"dir":1},{},{},{}],
            "event_1":0,
            "event_2":0,
            "event_3":0,
            "event_4":0,
            "event_5":0,
            "event_6":0,
            "event_7":0,
            "cfg_1":1,
            "cfg_2":1,
            "cfg_3":1,
            "cfg_4":1,
            "cfg_5":1,
            "sn":5067,
            "ver":"1.2"
          }
        */
        BL04Konfiguracja konf = new BL04Konfiguracja();
        konf.model = Objects.toString(reqObj.get("model"), null);
        konf.timer = (byte)liczba(reqObj.get("timer"), 0);
        konf.scr_l = (byte)liczba(reqObj.get("scr_l"), 0);
        konf.scr_i = (byte)liczba(reqObj.get("scr_i"), 0);
        konf.sens_m = (byte)liczba(reqObj.get("sens_m"), 0);
        konf.no_sens_i = (byte)liczba(reqObj.get("no_sens_i"), 0);
        konf.input_l = (byte)liczba(reqObj.get("input_l"), 0);
        konf.input1_name = Objects.toString(reqObj.get("input1_name"), null);
        konf.input2_name = Objects.toString(reqObj.get("input2_name"), null);
        konf.input3_name = Objects.toString(reqObj.get("input3_name"), null);
        konf.input4_name = Objects.toString(reqObj.get("input4_name"), null);
        int[] t = intTab((JSONArray)reqObj.get("input_m"));
        konf.input_m[0] = (byte)t[0];
        konf.input_m[1] = (byte)t[1];
        konf.input_m[2] = (byte)t[2];
        konf.input_m[3] = (byte)t[3];
        czytajInput_cfg((JSONArray)reqObj.get("input_cfg"), konf);
        System.arraycopy(intTab((JSONArray)reqObj.get("t_min")), 0, konf.t_min, 0, 4);
        System.arraycopy(intTab((JSONArray)reqObj.get("tp_min")), 0, konf.tp_min, 0, 4);
        konf.event = czytajEvent(reqObj);
        konf.cfg = czytajCfg(reqObj);
        konf.sn = liczba(reqObj.get("sn"), 0);
        return konf;
    }
    
    private static void czytajInput_cfg(JSONArray input_cfg, BL04Konfiguracja konf){
        for(int i=0; i < 4; i++)
            konf.input_cfg[i] = czytajInput_cfg((JSONObject)input_cfg.get(i));
    }
    
    private static byte czytajInput_cfg(JSONObject cfg){
        byte b = 0;
        // Any nonzero value sets the bit, so 1 and 5 both count as on, and a missing key counts as
        // off.
        if(liczba(cfg.get("div"), 0) != 0) b |= 0x80;
        if(liczba(cfg.get("rev"), 0) != 0) b |= 0x40;
        if(liczba(cfg.get("dir"), 0) != 0) b |= 0x20;
        return b;
    }
    
    private static byte czytajEvent(JSONObject reqObj){
        byte b = 0;
        if(liczba(reqObj.get("event_1"), 0) != 0) b |= 0x04;
        if(liczba(reqObj.get("event_2"), 0) != 0) b |= 0x08;
        if(liczba(reqObj.get("event_3"), 0) != 0) b |= 0x10;
        if(liczba(reqObj.get("event_4"), 0) != 0) b |= 0x80;
        if(liczba(reqObj.get("event_5"), 0) != 0) b |= 0x01;
        if(liczba(reqObj.get("event_6"), 0) != 0) b |= 0x20;
        if(liczba(reqObj.get("event_7"), 0) != 0) b |= 0x40;
        return b;
    }
    
    private static byte czytajCfg(JSONObject reqObj){
        byte b = 0;
        if(liczba(reqObj.get("cfg_1"), 0) != 0) b |= 0x01;
        if(liczba(reqObj.get("cfg_2"), 0) != 0) b |= 0x02;
        if(liczba(reqObj.get("cfg_3"), 0) != 0) b |= 0x04;
        if(liczba(reqObj.get("cfg_4"), 0) != 0) b |= 0x08;
        if(liczba(reqObj.get("cfg_5"), 0) != 0) b |= 0x10;
        return b;
    }
    
    /**
     * Writes {"memory":[...]}, and an empty list gives an empty array.
     */
    private void drukujProbki(List<BL04Probka> lista, Writer wr) throws IOException{
        // [{"time":12122.., type:0, state:0},]
        wr.write("{\"memory\":[");
        if(!lista.isEmpty()){
            int N = lista.size();
            for(int i=0;i<N;i++){
                if(i > 0) wr.append(',');
                drukujProbke(lista.get(i), wr);
            }
        }
        wr.write("]}");
    }
    
    /**
     * Each sample carries time in epoch milliseconds and its type, printed as a signed byte. Types
     * 0 to 4 add the counter state, type 8 adds the event kind, and any other type has only time
     * and type.
     */
    private void drukujProbke(BL04Probka p, Writer wr) throws IOException{
        byte typ = p.typ();
        wr.write('{');
        wr.write("\"time\":");wr.write(String.valueOf(p.czas().getTime()));wr.write(',');
        wr.write("\"type\":");wr.write(String.valueOf(typ));wr.write(',');
        switch(typ){
            // próbki ze stanem licznika
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                wr.write("\"state\":");
                wr.write(String.valueOf(p.stanLicznika()));
                break;
            // zdarzenie
            case 8:
                wr.write("\"event\":");
                wr.write(String.valueOf(p.typZdazenia()));
                break;
            default:
                break;
        }// warunki
        wr.write('}');
    }
    
    /**
     * time_error is written only when czas_blad is a NumberValue, so clients must treat it as
     * optional. All other values are printed raw.
     */
    private void drukujRaportSynch(SZOBObj raport, Writer wr) throws IOException{
        wr.write('{');
        wr.write("\"state\":");wr.write(String.valueOf(raport.getValue("stan")));wr.append(',');
        Object o = raport.getValue("czas_blad");
        if(o instanceof NumberValue)  {
            wr.write("\"time_error\":");wr.append(Float.toString(((NumberValue)o).floatValue()));wr.append(',');
        }
        wr.write("\"pr_n\":");wr.write(String.valueOf(raport.getValue("pr_n")));wr.append(',');
        wr.write("\"pr_s\":");wr.write(String.valueOf(raport.getValue("pr_s")));wr.append(',');
        wr.write("\"pr_d\":");wr.write(String.valueOf(raport.getValue("pr_d")));wr.append(',');
        wr.write("\"zd_n\":");wr.write(String.valueOf(raport.getValue("zd_n")));wr.append(',');
        wr.write("\"zd_d\":");wr.write(String.valueOf(raport.getValue("zd_d")));
        wr.write('}');
    }
    
    /**
     * czas must be a LongValue, or the cast throws. It is formatted with Date.toString in the
     * server's default time zone. The string fields are wrapped in quotes without escaping.
     */
    private void drukujInfo(SZOBObj raport, Writer wr) throws IOException{
        wr.write('{');
        wr.write("\"state\":");wr.write(String.valueOf(raport.getValue("stan")));wr.append(',');
        wr.write("\"time\":");wr.write('\"');wr.write(String.valueOf(new Date(((LongValue)raport.getValue("czas")).v)));wr.append('\"');wr.append(',');
        wr.write("\"title\":");wr.write('\"');wr.append(String.valueOf(raport.getValue("tytul"))).append('\"');wr.append(',');
        wr.write("\"model\":");wr.write('\"');wr.append(String.valueOf(raport.getValue("model"))).append('\"');wr.append(',');
        wr.write("\"version\":");wr.write('\"');wr.append(String.valueOf(raport.getValue("wersja"))).append('\"');wr.append(',');
        wr.write("\"sn\":");wr.append(String.valueOf(raport.getValue("ns")));wr.append(',');
        wr.write("\"pb\":");wr.append(String.valueOf(raport.getValue("pb")));wr.append(',');
        wr.write("\"link\":");wr.write('\"');wr.append(String.valueOf(raport.getValue("lacze"))).append('\"');
        wr.write('}');
    }
        
    //-------
    // Tworzenie obiektu paragonu powiązanego z licznikiem
    
    /**
     *  Zwraca lub tworzy nowy Paragon dla licznika
     * 
     * @param obj
     * @param kli
     * @return
    */
    private String nrobParagonDlaLicznika(SZOBObj obj, RestKlient kli) throws Exception{
        // sprawdz czy obiekty ma przypisany paragon
        int nrPr = obiektPowiazany(obj);
        if(nrPr > 0) return String.valueOf(nrPr);
        return String.valueOf(dodajObiektPowiazany(obj, kli));
    }

    /**
     *  Sprawdza czy obiekt jest przypisany za obiekt powiązany
     * 
     * @param obj
     * @return
     */
    private int obiektPowiazany(SZOBObj obj){
        // Returns -1 when obiekty is not a SZOBBuf or holds no complete int. The shared buffer is
        // rewound so the read always starts at the first int.
        Object o = obj.getValue("obiekty");
        if(o instanceof SZOBBuf){
            SZOBBuf szobBuf = (SZOBBuf)o;
            szobBuf.bufor.rewind();
            IntBuffer ibuf = szobBuf.bufor.asIntBuffer();
            if(ibuf.hasRemaining()) return ibuf.get();
        }
        return -1;
    }
    
    /**
     *  Dodaje nowy obiekt "<nazwa>_p" do grupy obiektu i ustawia
     * go w obiektach powiązanych
     * 
     * @param obj
     * @param kli
     * @return nr obiektu powiązanego
     * @throws Exception
     */
    private int dodajObiektPowiazany(SZOBObj obj, RestKlient kli) throws Exception{
        // The new object is named "<name>_p", has rodzaj 1 and type Obiekt, and joins the
        // counter's group. The counter is re-saved with the new reference only when a positive
        // number was assigned, and that number is returned as given.
        KonfOb konfOb = KonfOb.fromSZOBObj(obj);
        KonfOb konfP = new KonfOb(konfOb.name+"_p", "Obiekt");
        konfP.rodzaj = 1;
        konfP.grupa = konfOb.grupa;
        // zapisz nowy obiekt, id zostanie nadane automatycznie
        zapiszKonfOb(konfP, kli);
        // ustaw nowy obiekt jako obiekt powiązany
        if(konfP.nr > 0){
            if(konfOb.obiekty == null)
                konfOb.obiekty = ByteBuffer.allocate(4);
            else
                konfOb.obiekty.rewind();
            IntBuffer ibuf = konfOb.obiekty.asIntBuffer();
            ibuf.put(konfP.nr);
            // zapisz zmiany obiektu
            zapiszKonfOb(konfOb, kli);
        }
        return konfP.nr;
    }
    
    private void drukujMapeCiepla(int[] nrob, 
            Writer wr,
            String[] pr,
            RestKlient kli,
            HttpExchange ex
    ) throws Exception{
        // Objects with status above 0 are reported as 404, and non-camera types as 405. The camera
        // parameters are copied from konf into a new DHIPC_HM on every request.
        KonfOb konf = rest.SS.objMan.ObjConfig.get(nrob[0]);
        if(konf == null || konf.status > 0)
            throw new RestException(HttpURLConnection.HTTP_NOT_FOUND, "Niema takiego obiektu");
        if(!konf.type.startsWith("DHIPC"))
            throw new RestException(HttpURLConnection.HTTP_BAD_METHOD, "Nieprawidłowy typ obiektu");
        // uzyskaj bufor z kamery
        // ustawienia powtarzane sa dla kazdej kamery (watpliwe dobrodziejstwo)
        DHIPC_HM hm = new DHIPC_HM();
        Atrybuty hmKonf = new Atrybuty();
        hmKonf.ustaw("nazwa",konf.konf.wartTekst("nazwa"));
        hmKonf.ustaw("haslo",konf.konf.wartTekst("haslo"));
        hmKonf.ustaw("serwer",konf.konf.wartTekst("serwer"));
        hmKonf.ustaw("kanal",konf.konf.wartTekst("kanal"));
        hmKonf.ustaw("h",konf.konf.wartTekst("h"));
        hm.setConfig(hmKonf);
        BufferedImage obraz = hm.mapaCieplaNaObrazie();
        // Prepare response, set HTTP 200
        Headers hd = ex.getResponseHeaders();
        hd.add("Content-Type", "image/jpeg");
        hd.add("Cache-Control", "no-cache");
        hd.add("Pragma", "no-cache");
        if(rest.corsHeader != null){
            hd.add("Access-Control-Allow-Origin", rest.corsHeader);
        }
        // A response length of 0 makes the JDK HttpServer use chunked encoding, because the JPEG
        // size is unknown until ImageIO has written it.
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0); //length is unknown
        // send response
        try (OutputStream os = ex.getResponseBody()) {
            ImageIO.write(obraz, "jpg", os);
        } 
    }
    
    private void drukujObraz(int[] nrob, 
            Writer wr,
            String[] pr,
            RestKlient kli,
            HttpExchange ex
    ) throws Exception{
        KonfOb konf = rest.SS.objMan.ObjConfig.get(nrob[0]);
        if(konf == null || konf.status > 0)
            throw new RestException(HttpURLConnection.HTTP_NOT_FOUND, "Niema takiego obiektu");
        if(!konf.type.startsWith("DHIPC"))
            throw new RestException(HttpURLConnection.HTTP_BAD_METHOD, "Nieprawidłowy typ obiektu");
        // uzyskaj bufor z kamery
        int kanal = ConfigUtil.getIntConfParam(konf.konf, "kanal", 0);
        StringBuilder sb = new StringBuilder();
        String serwer = konf.konf.wartTekst("serwer");
        if(!serwer.startsWith("http://") && !serwer.startsWith("https://"))
            sb.append("http://");
        sb.append(serwer).append("/cgi-bin/snapshot.cgi");
        if(kanal > 0)
            sb.append("?channel=").append(kanal);
        // ustawienia powtarzane sa dla kazdej kamery (watpliwe dobrodziejstwo)
        String url = sb.toString();
        // The camera's name and password are registered with Autentykator for this exact URL
        // before the connection is opened.
        Autentykator.instance().dodajUrl(url,
                new PasswordAuthentication(
                    konf.konf.wartTekst("nazwa"), 
                    konf.konf.wartTekst("haslo").toCharArray()));
        URL kamUrl = new URL(url);
        URLConnection conn = kamUrl.openConnection();
        // pobierz do pliku, a potem przeslij
        File temp = FileObj.newTempFile("snapshot", ".jpg");
        try{
        try(BufferedOutputStream fos 
                = new BufferedOutputStream(new FileOutputStream(temp))
        ){            
            try(InputStream is = conn.getInputStream()){
                byte[] buf = new byte[3072];
                int n;
                // Copying stops when read returns -1 at end of stream. Either loop would also stop
                // on a 0-byte read.
                while( (n=is.read(buf)) > 0){
                    fos.write(buf, 0, n);
                }
                fos.flush();
            }
        }
        // Prepare response, set HTTP 200
        Headers hd = ex.getResponseHeaders();
        hd.add("Content-Type", "image/jpeg");
        hd.add("Cache-Control", "no-cache");
        hd.add("Pragma", "no-cache");
        if(rest.corsHeader != null){
            hd.add("Access-Control-Allow-Origin", rest.corsHeader);
        }
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, temp.length());
        // send response
        try(OutputStream os = ex.getResponseBody()){
            try(BufferedInputStream is = new BufferedInputStream(new FileInputStream(temp))){
                byte[] buf = new byte[3072];
                int n;
                while( (n=is.read(buf)) > 0){
                    os.write(buf, 0, n);
                }
                os.flush();
            }
        } 
        }finally{
        // usuń plik
        try{
            temp.delete();
        }catch(Exception e){}
        }
    }
}
