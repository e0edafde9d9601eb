/*
 * Serves REST requests about connected meter clients. GET lists every client held by the
 * SerwerLicznikow receivers, shows one client by serial number, or sends a random code to a client
 * in a BL04 message; POST registers a customer group and user. Lookups by serial go through
 * sprawdzKlienta, which rejects bad, unknown or already configured serials before any reply is
 * written. Registration stores the group first, then sends the user to the system as an event and
 * blocks for up to ten seconds for its Result before writing the API key and ids as JSON.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.Grupa;
import pl.garnetra.MD5;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.profibus.pbs.BL04;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.BramaREST;
import pl.garnetra.system.modul.SerwerLicznikow;

/**
 * Obsługa klientów.
 */
public class Klienci extends RestHendler
{

    /**
     * Generator kodów autoryzacji i kluczy API.
     */
    private static final SecureRandom LOSOWY = new SecureRandom();

    public Klienci(SerwerSystemu SZOB, BramaREST rest, String context)
    {
        super(SZOB, rest, context);
    }
    
    @Override
    public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex)  throws Exception
    {
        // Dispatches on the number of path segments: 2 lists all clients, 3 treats pr[2] as a
        // serial number, and 4 also needs pr[3] to be "authorize"; any other count is a 400.
        switch (pr.length)
        {
            case 2:
                drukujWszystkich(wr, ex);
                break;
            
            case 3:
                drukujWybranego(wr, pr[2], ex);
                break;
                
            case 4:
                if ("authorize".equals(pr[3]))
                    autoryzacja(wr, pr[2], ex);
                else
                    throw new HTTPException(400);
                
                break;
                
            default: throw new HTTPException(400);
        }
    }
    
    @Override
    public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex)  throws Exception
    {
        // The body is parsed before the path is checked, so malformed JSON gives 400 even on a bad
        // path; a body that parses to something other than a JSON object fails the cast and also
        // becomes 400.
        JSONObject reqObj = null;
        try
        {
            Reader re = new InputStreamReader(ex.getRequestBody(), "utf-8");
            
            JSONParser pars = new JSONParser();
            
            reqObj = (JSONObject) pars.parse(re);
        } catch (Exception E) 
        {
            throw new HTTPException(400);
        }
        
        switch (pr.length)
        {
            case 3:
                
                // Only a three-segment path whose last segment is "register" is accepted.
                if ("register".equals(pr[2]))
                    rejestracja( wr, reqObj, kli, ex);
                else
                    throw new HTTPException(400);
                
                break;
                
            default: throw new HTTPException(400);
        }
    }

    private void drukujWszystkich(Writer wr, HttpExchange ex) throws IOException, Exception
    {
        odpowiedz200(ex);
        
        // Wraps the list in an object keyed by this handler's context, e.g. two clients under
        // context "klienci" give {"klienci":[{...},{...}]} and no clients give {"klienci":[]}.
        wr.append("{\"").append(context).append("\":[");
        
        List<SerwerLicznikow.Klient> lista = listaKlientow();

        int N = lista.size();
        for (int i = 0; i < N; i++)
        {
            // A comma goes before every element but the first.
            if (i > 0)
                wr.write(',');
            
            drukujKlienta(lista.get(i), wr);
        }
        
        wr.append("]}");
    }

    private List<SerwerLicznikow.Klient> listaKlientow()
    {
        List<SerwerLicznikow.Klient> lista = new ArrayList<>();
        
        // Merges the clients of every registered SerwerLicznikow in receiver order; the cast
        // relies on getReceiver returning instances of the requested class.
        List<EventReceiver> sery = rest.SS.getReceiver(SerwerLicznikow.class);

        int N = sery.size();
        for (int i = 0; i < N; i++)
        {
            SerwerLicznikow sl = (SerwerLicznikow) sery.get(i);
            lista.addAll(sl.getKlienci());
        }
        
        return lista;
    }

    private void drukujKlienta(SerwerLicznikow.Klient k, Writer wr) throws Exception
    {
        // Numbers and the open flag are written bare and only the address is quoted; the field sn
        // carries k.ns.
        wr.append("{\"sn\":").append(String.valueOf(k.ns)).append(",");
        wr.append("\"pb\":").append(String.valueOf(k.pb)).append(",");
        wr.append("\"ping\":").append(String.valueOf(k.ping)).append(",");
        wr.append("\"tp\":").append(String.valueOf(k.tp)).append(",");
        wr.append("\"open\":").append(String.valueOf(k.isOpen())).append(",");
        wr.append("\"address\":\"").append(k.getRemoteAddres()).append("\",");
        wr.append("\"port\":").append(String.valueOf(k.getPort())).append("}");
    }

    private void drukujWybranego(Writer wr, String pr, HttpExchange ex) throws Exception
    {
        // Validation runs first, so a 400, 404 or 409 is raised before the 200 is sent.
        SerwerLicznikow.Klient k = sprawdzKlienta(pr);
        
        odpowiedz200(ex);
        drukujKlienta (k, wr);
    }
    
    private void autoryzacja(Writer wr, String pr, HttpExchange ex) throws Exception
    {
        SerwerLicznikow.Klient k = sprawdzKlienta(pr);
    
        String kod = generujKod();
        
        // Builds a BL04 for the client's pb, copies its dl into M and sets the message text to the
        // code padded by four spaces on each side.
        BL04 bl = new BL04((byte)0, k.pb);
        bl.M = k.dl;
        bl.ustawKomunikat(5000, "    KOD:" + kod + "    ", 1200, (byte)1, (byte)1);
        
        odpowiedz200(ex);
        
        // The same code is returned to the caller, e.g. {"code":"42"}.
        wr.append("{\"code\":\"").append(kod).append("\"}");
    }

    private SerwerLicznikow.Klient sprawdzKlienta(String nsS) throws RestException
    {
        int ns;
        try
        {
            // A non-numeric or out-of-range serial such as "12a" becomes 400.
            ns = Integer.parseInt(nsS);
        } catch (Exception E)
        {
            throw new RestException(400,"Nieprawidłowy numer seryjny");
        }
        
        // sprawdzenie czy klient istnieje
        SerwerLicznikow.Klient k = SerwerLicznikow.getKlient(ns);
        
        // An unknown serial gives 404; a serial equal to w[0] of any configured object whose
        // status is below 2 gives 409, so only clients not yet registered pass.
        if (k == null)
            throw new RestException(404,"Nie ma takiego klienta");
        
        // sprawdzenie czy klient nie jest juz zarejestrowany
        
        if (rest.SS.objMan.ObjConfig.values().stream().filter(o -> o.status < 2 && o.w[0] == ns).findAny().orElse(null) != null)
            throw new RestException(409,"Numer seryjny jest już zarejestrowany");
        
        return k;
    }
    
    private static String generujKod()
    {
        // Returns 0 to 9999 in plain decimal with no padding, so 42 becomes "42".
        return String.valueOf(LOSOWY.nextInt(10000));
    }

    private static String generujKlucz()
    {
        // Takes 128 random bits, writes them in hexadecimal and passes that text to MD5.koduj; the
        // result becomes the user's password and the apiKey.
        return MD5.koduj(new BigInteger(128, LOSOWY).toString(16));
    }

    private void rejestracja(Writer wr, JSONObject reqObj, RestKlient kli, HttpExchange ex) throws Exception
    {
        // Only clients whose status is at least 255 may register others; the user created below
        // gets 254, which is below that threshold.
        if (kli.status < 255)
            throw new RestException(401,"Brak uprawnień");
        
        // The group object may come under "firm" or, when that key is absent, under "group"; if
        // both are absent, null is passed on and reading its name fails.
        Object o = reqObj.get("firm");
        
        if (o == null)
            o = reqObj.get("group");
        
        // The group is stored before the user so that its nrgr can be copied into the new user.
        Grupa gr = rejestracjaGrupy((JSONObject)o, kli);
        
        Uzytkownik uzy = rejestracjaUzytkownika((JSONObject)reqObj.get("user"), gr,  kli);
        
        
        odpowiedz200(ex);
        drukujOdpowiedzRejestracja(wr, gr, uzy);
    }
    
    private Grupa rejestracjaGrupy(JSONObject grJSON, RestKlient kli) throws Exception
    {
        Grupa gr = new Grupa();
        
        // name is required; nip, email and phone are only concatenated, so a missing one appears
        // as the text null, e.g. "tel:null".
        gr.nazwa = grJSON.get("name").toString();
        gr.nazwa_ws = gr.nazwa;
        gr.opis = "nip:" + grJSON.get("nip") + '\n'
                + "e-mail:" + grJSON.get("email") + '\n'
                + "tel:" + grJSON.get("phone");
        gr.p4 = params(grJSON);
        
        Grupa.dodajLubZapisz(gr);
        
        // należy spawdzić czy grupa istnieje, czy adres itp. się zgadza
        return gr;
    }
    
    private Uzytkownik rejestracjaUzytkownika(JSONObject uzyJSON, Grupa gr, RestKlient kli) throws Exception
    {
        Uzytkownik uzy = new Uzytkownik();
        
        // Name, surname and phone are optional and keep the defaults of a new Uzytkownik when
        // absent; email is required and also becomes the login name.
        uzy.imie = Objects.toString(uzyJSON.get("name"), uzy.imie);
        uzy.nazwisko = Objects.toString(uzyJSON.get("surname"), uzy.nazwisko);
        uzy.telefon = Objects.toString(uzyJSON.get("phone"), uzy.telefon);
        uzy.email = uzyJSON.get("email").toString();
        uzy.name = uzy.email;
        
        uzy.pass = generujKlucz();
        uzy.status = 254;   // klient z gory
        uzy.type = 6; // klient
        uzy.grupa = gr.nrgr;
        
        uzy.uprInne.add("admin");
        
        /**
         * Wysyłanie SZOB
         */
        
        SZOBObj uzyObj = uzy.toSZOBObj();
        uzyObj.rodzaj = 9;
        uzyObj.setValue("klient");
        
        // The user goes out as an event built for kli, and this thread then waits on that same
        // event object for the reply.
        Event evt = Event.setEvent(uzyObj, kli);
        
        rest.sendEvent(evt);
        
        synchronized (evt)
        {
            // Waits at most 10 s in total: each wake-up recomputes the remaining time, so a
            // notification that arrives before evt.object is a Result only resumes waiting for
            // what is left.
            long koniec = System.currentTimeMillis() + 10000;
            long reszta;
            while (!(evt.object instanceof Result) && (reszta = koniec - System.currentTimeMillis()) > 0)
                evt.wait(reszta);
        }
        
        // No Result within the deadline is reported as an exception.
        if (!(evt.object instanceof Result))
            throw new Exception("Brak odpowiedzi");
        
        if (evt.object instanceof Result)
        {
            Result res = (Result) evt.object;
            
            // A nonzero result type is a refusal; the message comes from the attached exception if
            // there is one, otherwise from res.message.
            if (res.type != 0)
            {
                if (res.exc != null)
                    throw new Exception(res.exc.getMessage());
                else
                    throw new Exception(res.message);
            }
            
            // The user number is read back from the sent object once the Result has arrived.
            uzy.nruzy = uzyObj.nrob;
        }

        return uzy;
    }
    
    private void drukujOdpowiedzRejestracja(Writer wr, Grupa gr, Uzytkownik uzy) throws IOException
    {
        // Returns the generated key and both numbers, e.g.
        // {"apiKey":"...","groupId":5,"userId":17}.
        wr.append("{\"apiKey\":\"").append(uzy.pass).append("\",");
        wr.append("\"groupId\":").append(String.valueOf(gr.nrgr)).append(",");
        wr.append("\"userId\":").append(String.valueOf(uzy.nruzy));
        wr.append('}');
    }
}
