/*
 * Sends SMS through the playSMS web service with an HTTP GET, and checks the JSON reply. SMS
 * arrive either as type 30 events, claimed and completed under the event's monitor, or as direct
 * wyslijSMS calls; both go through the synchronized wyslij. That method applies the optional daily
 * limit, calls the service and replaces stan with the latest outcome. A type 28 event resets the
 * daily counter under the same lock.
 */
package pl.garnetra.system.modul;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.Params;
import pl.garnetra.system.ModulSMS;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SMS;

/**
 * Wysyłanie SMS przez usługę sieciową serwera playSMS (index.php?app=ws).
 */
public class PlaySMS extends Modul implements ModulSMS {
    private static final String WSURL = "wsurl";
    private static final String UZY = "uzy";
    private static final String TOKEN = "token";
    private static final String LIMIT = "limit";

    /**
     * This default is used when the configuration has no wsurl.
     */
    private String wsurl = "http://127.0.0.1/playsms/index.php";
    private String uzy;
    private String token;
    /**
     * Zero means no daily limit.
     */
    private int limit = 0;

    /**
     * ilosc counts today's attempts and is reset by event 28; iloscW counts all attempts since the
     * module was created.
     */
    private int ilosc = 0;
    private int iloscW = 0;

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addParametr(WSURL, "http://127.0.0.1/playsms/index.php");
        form.addParametrInfo(WSURL, "Adres index.php serwera playSMS");
        form.addParametr(UZY);
        form.addParametrInfo(UZY, "Użytkownik playSMS");
        form.addPassword(TOKEN);
        form.addParametrInfo(TOKEN, "Token usługi sieciowej użytkownika");
        form.addIntParametr(LIMIT, 0, Integer.MAX_VALUE, 0);
        form.addParametrInfo(LIMIT, "Limit dzienny wysłanych wiadomości. 0 - brak limitu");
        return form.getForm();
    }

    @Override
    public void setConfig(Atrybuty conf) {
        if (conf == null) conf = new Atrybuty();
        super.setConfig(conf);
        // The current field values act as defaults, so keys missing from the configuration keep
        // the previous settings.
        wsurl = String.valueOf(conf.wartosc(WSURL, wsurl));
        uzy = conf.wartTekst(UZY);
        token = conf.wartTekst(TOKEN);
        limit = ConfigUtil.getIntConfParam(conf, LIMIT, limit);
    }

    @Override
    public void eventReceived(Event ev) {
        super.eventReceived(ev);
        switch (ev.type) {
            case 28:
                // zerowanie dziennego licznika wiadomości
                synchronized (this) {
                    ilosc = 0;
                }
                break;
            case 30:
                // Type 30 events are cast to SMS directly.
                SMS sms = (SMS) ev;
                // Only the thread that finds status 0 sends; it marks the SMS as in progress (1).
                synchronized (ev) {
                    if (sms.status != 0) return; //już wysyłana
                    sms.status = 1;
                }
                // Starts at 3 (sent) and changes to 4 only when wyslij throws.
                byte st = 3;
                Exception blad = null;
                try {
                    wyslij(sms.add, sms.text);
                } catch (Exception E) {
                    st = 4;
                    blad = E;
                }
                // Publishes the result and wakes threads waiting on the event.
                synchronized (ev) {
                    sms.status = st;
                    sms.blad = blad;
                    ev.notifyAll();
                }
                break;
        }
    }

    /**
     Metoda wysyłająca SMS, zwraca true jeśli serwer przyjął wiadomość
     */
    @Override
    public boolean wyslijSMS(String odbiorca, String tresc) {
        try {
            wyslij(odbiorca, tresc);
            return true;
        } catch (Exception E) {
            // The failure is already logged and stored in stan by wyslij.
            return false;
        }
    }

    private synchronized void wyslij(String odbiorca, String tresc) throws Exception {
        try {
            if (odbiorca == null || odbiorca.isBlank()) throw new Exception("Brak odbiorcy");
            // Counters go up before the request, so failed attempts also use up the limit. For
            // example, with limit 100 and ilosc at 100, the next call throws without contacting
            // the server.
            if (limit > 0 && ilosc >= limit) throw new Exception("Przekroczony limit wiadomości");
            ilosc++;
            iloscW++;
            // A null text is sent as an empty message.
            String odp = zapytanie(odbiorca, tresc == null ? "" : tresc);
            sprawdzOdpowiedz(odp);
            Params p = new Params();
            p.set("odbiorca", odbiorca);
            p.set("tresc", tresc);
            // stan is cleared, so it holds only the keys of the latest success or failure.
            stan.clear();
            stan.set("wysłano", p);
            stan.set("dzis", Integer.valueOf(ilosc));
            stan.set("razem", Integer.valueOf(iloscW));
            SZOBLogger.logln("[.][SMS] playSMS " + odbiorca + ": " + odp);
        } catch (Exception E) {
            stan.clear();
            stan.set("błąd", String.valueOf(E.getMessage()));
            SZOBLogger.logln("[!][SMS] playSMS " + odbiorca + ": " + E);
            throw E;
        }
    }

    private String zapytanie(String odbiorca, String tresc) throws IOException {
        StringBuilder sb = new StringBuilder(wsurl);
        // Adds "?" or "&" depending on whether wsurl already has a query. For example,
        // ".../index.php" becomes ".../index.php?app=ws&u=...&h=...&op=pv&to=...&msg=...".
        sb.append(wsurl.indexOf('?') < 0 ? '?' : '&');
        sb.append("app=ws&u=").append(kod(uzy)).append("&h=").append(kod(token));
        sb.append("&op=pv&to=").append(kod(odbiorca)).append("&msg=").append(kod(tresc));
        HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
        try {
            // Timeouts are set before getResponseCode, which opens the connection.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int kod = conn.getResponseCode();
            // Any status other than 200 is an error, and its body is not read.
            if (kod != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + kod + " " + conn.getResponseMessage());
            try (InputStream is = conn.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception.
            conn.disconnect();
        }
    }

    // playSMS: {"data":[{"status":"OK",...}]} albo {"status":"ERR","error":"..","error_string":".."}
    private static void sprawdzOdpowiedz(String odp) throws Exception {
        // Unparsable text or a non-object reply fails with the raw reply in the message.
        Object o;
        try {
            o = new JSONParser().parse(odp);
        } catch (Exception E) {
            throw new IOException("Nieprawidłowa odpowiedź playSMS: " + odp);
        }
        if (!(o instanceof JSONObject)) throw new IOException("Nieprawidłowa odpowiedź playSMS: " + odp);
        JSONObject js = (JSONObject) o;
        // A top-level error_string or status "ERR" fails the whole send.
        if (js.get("error_string") != null || "ERR".equals(js.get("status")))
            throw new IOException("playSMS: " + opisBledu(js));
        // The data array must be non-empty, and every element must have status "OK", so one
        // rejected recipient fails the send.
        if (!(js.get("data") instanceof JSONArray) || ((JSONArray) js.get("data")).isEmpty()) throw new IOException("Nieprawidłowa odpowiedź playSMS: " + odp);
        for (Object d : (JSONArray) js.get("data")) {
            if (!(d instanceof JSONObject) || !"OK".equals(((JSONObject) d).get("status")))
                throw new IOException("playSMS: " + (d instanceof JSONObject ? opisBledu((JSONObject) d) : d));
        }
    }

    /**
     * Prefers error_string. Otherwise it uses the error code, so {"error":"102"} gives "błąd 102".
     */
    private static String opisBledu(JSONObject js) {
        Object s = js.get("error_string");
        if (s == null) s = "błąd " + js.get("error");
        return s.toString();
    }

    /**
     * Null becomes an empty parameter value.
     */
    private static String kod(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
