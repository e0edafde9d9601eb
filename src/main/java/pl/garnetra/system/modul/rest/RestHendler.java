/*
 * Base HTTP handler for the JDK's built-in server that authenticates each request to a client,
 * runs it, and turns the outcome into a response. handle picks a pooled API client or a per-user
 * client through the gateway, registers it with the server, calls handleR, and returns pooled
 * clients afterwards. handleR checks the first path segment against this handler's context and
 * dispatches on the method to overridable verb methods, which write JSON into a buffer that is
 * copied out once headers are sent. Exceptions map to status codes. Static helpers write JSON by
 * hand with escaping, convert request JSON into KonfOb, Atrybuty and Params, and stream SZOBValue
 * results as text, bytes or files.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Harm;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.Message;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.RestKlientApi;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.modul.BramaREST;
import pl.garnetra.system.modul.rest.szobobject.JSONSzobObject;

/**
 * Subclasses override the verb methods they support; a verb left at its empty default answers 200
 * with an empty body.
 */
public abstract class RestHendler implements HttpHandler {

    protected final SerwerSystemu SZOB;
    protected final BramaREST rest;
    /**
     * Path segment this handler answers; handleR compares it with the first segment of the raw
     * path.
     */
    protected final String context;

    public RestHendler(SerwerSystemu SZOB, BramaREST rest, String context) {
        this.SZOB = SZOB;
        this.rest = rest;
        this.context = context;
    }
    
    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Counted before authentication, so rejected requests are counted too.
        rest.zapytania += 1;
        RestKlient kli = null;
        try {
            // Once an API key is configured, an Authorization header is required, except on an
            // OPTIONS preflight, which takes a pooled API client. A header equal
            // to the key takes a pooled API client; any other value is resolved as a user. A null
            // client from either path ends in 401 with no body.
            if (rest.kluczApi != null) {
                String kluczAutor = ex.getRequestHeaders().getFirst("Authorization");
                if (kluczAutor == null) {
                    if (!"OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
                        throw new SecurityException();
                    }
                    kli = rest.wolnyKlientApi();
                } else if (rest.kluczApi.equals(kluczAutor)) {
                    kli = rest.wolnyKlientApi();
                } else {
                    kli = rest.uzytkownikRest(kluczAutor, ex);
                }
            } else {
                kli = rest.wolnyKlientApi();
            }
            if (kli == null) {
                throw new SecurityException();
            }
            // Runs only after the null check, so only a resolved client is ever registered.
            rest.SS.dodajKlienta(kli);
        } catch (SecurityException se) {
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, -1);
            ex.close();
            return;
        } catch(Exception E) {
            throw new IOException(E);
        }
        try {
            // handleR closes the exchange itself; its failures are only logged here.
            handleR(ex, kli);
        } catch (Exception err) {
            Logger.getLogger(RestHendler.class.getName()).log(Level.SEVERE, null, err);
        } finally {
            // Only RestKlientApi instances go back to the pool; other client types are left as
            // they are.
            if (kli instanceof RestKlientApi) {
                rest.zwolnijKlientApi(((RestKlientApi) kli));
            }
        }
    }

    public void handleR(HttpExchange ex, RestKlient kli) throws Exception {
        try {
            String reqUrl = ex.getRequestURI().getRawPath();
            // The URI starts with '/', so par[0] is empty and par[1] is the context; "/obj/12"
            // gives ["", "obj", "12"]. The query string is cut off first.
            String par[] = reqUrl.split("/");
            // A bare "/" splits into an empty array and fails the length test; "/other/1" with
            // context "obj" fails the match. Both get 404 with an empty chunked body.
            if (par.length < 2 || !par[1].equals(context)) {
                ex.getResponseHeaders().add("Content-Type", "text/plain");
                ex.sendResponseHeaders(404, 0);
                return;
            }
            // Upper-casing lets "get" match "GET". An unknown method writes nothing and falls
            // through to the plain 200 below.
            String mt = ex.getRequestMethod().toUpperCase();
            // Collecting the body first lets a verb handler write JSON and still choose the status
            // afterwards.
            ByteArrayOutputStream bufor = new ByteArrayOutputStream();
            // The writer is closed before the finally block runs, which flushes its buffered
            // characters into bufor; without that close the size check below could see zero bytes.
            try (Writer wr = new OutputStreamWriter(bufor, "utf-8")) {
                switch (mt) {
                    case "GET":
                        // The obj argument is always null when called from here.
                        GET(wr, par, null, kli, ex);
                        break;
                    case "PUT":
                        PUT(wr, par, null, kli, ex);
                        break;
                    case "POST":
                        POST(wr, par, null, kli, ex);
                        break;
                    case "DELETE":
                        DELETE(wr, par, null, kli, ex);
                        break;
                    case "OPTIONS":
                        OPTIONS(wr, par, null, kli, ex);
                        break;
                    default:
                        break;
                }
                // Verb handlers may write JSON into wr without sending headers; the status is -1
                // until headers go out, so a 200 is sent here, inside the try, before the buffered
                // body is copied to the response.
                if (ex.getResponseCode() < 0) {
                    odpowiedz200(ex);
                }
            } finally {
                // Once headers are out, the buffered body is sent even when the handler failed
                // afterwards.
                if (bufor.size() > 0 && ex.getResponseCode() >= 0) {
                    try (OutputStream os = ex.getResponseBody()) {
                        bufor.writeTo(os);
                    }
                }
            }
        } catch (RestException restEx) {
            // A RestException carries its own status and a JSON body, sent with chunked length 0.
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(restEx.code, 0);
            try (Writer wr = new OutputStreamWriter(ex.getResponseBody(), "utf-8")) {
                restEx.object.writeJSONString(wr);
            }
        } catch (HTTPException httpex) {
            httpex.printStackTrace();
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(httpex.getStatusCode(), -1);
        } catch (TimeoutException tout) {
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Sends 500 only when no headers went out; otherwise the response already started is
            // left as it is.
            if (ex.getResponseCode() < 0) {
                ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The empty default for GET, PUT, POST and DELETE writes nothing, so handleR answers 200 with
     * an empty body.
     */
    public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    }

    public void PUT(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    }

    public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    }

    public void DELETE(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    }

    /**
     * Answers a CORS preflight. It sends its own headers, so handleR does not add another 200. The
     * origin header is added only when one is configured.
     */
    public void OPTIONS(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
        Headers hd = ex.getResponseHeaders();
        if (rest.corsHeader != null) {
            hd.add("Access-Control-Allow-Origin", rest.corsHeader);
        }
        hd.add("Access-Control-Allow-Methods", "GET,POST,PUT,DELETE");
        hd.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        ex.sendResponseHeaders(200, 0);
    }

    /**
     * Parses the request body as UTF-8 JSON. Malformed input, or a top-level value that is not an
     * object such as an array, fails the parse or the cast and becomes a 400 RestException
     * carrying the error message.
     */
    protected JSONObject getRequestObject(HttpExchange ex) throws Exception {
        try {
            Reader re = new InputStreamReader(ex.getRequestBody(), "utf-8");
            JSONParser pars = new JSONParser();
            return (JSONObject) pars.parse(re);
        } catch (Exception E) {
            E.printStackTrace();
            throw new RestException(400, E.getMessage());
        }
    }

    /**
     * len follows HttpExchange rules: 0 means a chunked body, -1 means no body, and a positive
     * value is the exact byte count. Headers are added, not replaced, so call this once per
     * exchange.
     */
    protected void odpowiedz(int kod, long len, String contentType, HttpExchange ex) throws IOException {
        Headers hd = ex.getResponseHeaders();
        hd.add("Content-Type", contentType);
        hd.add("Cache-Control", "no-cache");
        hd.add("Pragma", "no-cache");
        if (rest.corsHeader != null) {
            hd.add("Access-Control-Allow-Origin", rest.corsHeader);
        }
        ex.sendResponseHeaders(kod, len);
    }

    protected void odpowiedz200(HttpExchange ex) throws IOException {
        // Length 0 makes the body chunked, so a buffered body of any size can follow.
        odpowiedz(HttpURLConnection.HTTP_OK, 0L, "application/json; charset=utf-8", ex);
    }

    /**
     * Blocks until the client's queue yields a message whose first object is a Result. Empty
     * messages and messages led by other objects are discarded. The wait wakes every 5 seconds or
     * on notify to check the queue again; there is no limit on total waiting.
     */
    protected Result potwierdzenie(RestKlient kli) throws Exception {
        for (;;) {
            synchronized (kli) {
                while (kli.wiadomosci.isEmpty()) {
                    kli.wait(5000);
                }
            }
            Message msg = kli.wiadomosci.poll();
            if (msg != null && !msg.v.isEmpty()) {
                BaseObject bo = msg.v.get(0);
                if (bo instanceof Result) {
                    return (Result) bo;
                }
            }
        }
    }

    /**
     * Each element is written as a quoted, escaped string of its toString. The first element is
     * written before the loop so commas go only between elements: [1, "a"] becomes ["1","a"].
     */
    protected static void writeToJSONArray(Writer wr, Collection<Object> col) throws IOException {
        wr.append('[');
        if (!col.isEmpty()) {
            Iterator<Object> it = col.iterator();
            wr.append('"').append(ucieczka(it.next().toString())).append('"');
            it.forEachRemaining(o -> {
                try {
                    wr.append(',').append('"').append(ucieczka(o.toString())).append('"');
                } catch (Exception e) {
                }
            });
        }
        wr.append(']');
    }
    
    /**
     * Writes "k":w with no separator; the caller handles commas.
     */
    protected static void writeToJSON(Writer out, String k, long w) throws IOException {
        writeString(out, k);
        out.write(':');
        out.write(String.valueOf(w));
    }

    protected static void writeToJSON(Writer out, String k, Object o) throws IOException {
        // No trailing comma, so this suits the last member of an object.
        writeToJSON(out, k, o, false);
    }

    /**
     * {1,2} with k "a" writes "a":[1,2]. A null array writes nothing, not even the key.
     */
    protected static void writeToJSON(Writer out, String k, int[] o, boolean prz) throws IOException {
        if (o != null) {
            writeString(out, k);
            out.write(":[");
            for (int i = 0; i < o.length; i++) {
                if (i > 0) {
                    out.write(',');
                }
                out.write(String.valueOf(o[i]));
            }
            out.write(']');
            if (prz) {
                out.write(',');
            }
        }
    }

    /**
     * Bytes print signed, so (byte)0xFF appears as -1.
     */
    protected static void writeToJSON(Writer out, String k, byte[] o, boolean prz) throws IOException {
        if (o != null) {
            writeString(out, k);
            out.write(":[");
            for (int i = 0; i < o.length; i++) {
                if (i > 0) {
                    out.write(',');
                }
                out.write(String.valueOf(o[i]));
            }
            out.write(']');
            if (prz) {
                out.write(',');
            }
        }
    }

    protected static void writeToJSONasUint(Writer out, String k, byte[] o, boolean prz) throws IOException {
        if (o != null) {
            writeString(out, k);
            out.write(":[");
            for (int i = 0; i < o.length; i++) {
                if (i > 0) {
                    out.write(',');
                }
                // Masking with 0xff prints (byte)0xFF as 255 instead of -1.
                out.write(String.valueOf(o[i] & 0xff));
            }
            out.write(']');
            if (prz) {
                out.write(',');
            }
        }
    }

    /**
     * A null value, or one whose text is null (an unset StringObj), writes nothing, not even the key
     * or the trailing comma. prz appends a comma for a following member.
     */
    protected static void writeToJSON(Writer out, String k, Object o, boolean prz) throws IOException {
        if (o != null && o.toString() != null) {
            writeString(out, k);
            out.write(':');
            writeToJSON(out, o);
            if (prz) {
                out.write(',');
            }
        }
    }
    
    /**
     * Numbers are written bare and FileObj becomes a nested JSON object. Everything else,
     * StringObj included, becomes a quoted, escaped string of its toString. Integer 5 gives 5;
     * StringObj "a" gives "a".
     */
    private static void writeToJSON(Writer out, Object o) throws IOException {
        if (o instanceof Number) {
            out.write(String.valueOf(o));
        } else if (o instanceof StringObj) {
            writeString(out, o);
        } else if (o instanceof FileObj) {
            out.write(JSONSzobObject.getJSONObject((BaseObject) o).toJSONString());
        } else {
            writeString(out, o);
        }
    }

    protected static void writeString(Writer out, Object o) throws IOException {
        out.write('"');
        // String.valueOf turns a null argument into the text null, which is then quoted.
        String s = String.valueOf(o);
        if (s != null) {
            s = ucieczka(s);
        }
        out.write(s);
        out.write('"');
    }

    /**
     * Escapes quote, backslash, \b, \f, \n, \r, \t and '/' with a backslash. The builder is
     * created only at the first character that needs escaping, so a string with none is returned
     * unchanged as the same instance. Examples: a"b gives a\"b, and x/y gives x\/y.
     */
    protected static String ucieczka(String s) {
        StringBuilder sb = null;
        int N = s.length();
        for (int i = 0; i < N; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb = dopisz(sb, '"', s, i, N);
                    break;
                case '\\':
                    sb = dopisz(sb, '\\', s, i, N);
                    break;
                case '\b':
                    sb = dopisz(sb, 'b', s, i, N);
                    break;
                case '\f':
                    sb = dopisz(sb, 'f', s, i, N);
                    break;
                case '\n':
                    sb = dopisz(sb, 'n', s, i, N);
                    break;
                case '\r':
                    sb = dopisz(sb, 'r', s, i, N);
                    break;
                case '\t':
                    sb = dopisz(sb, 't', s, i, N);
                    break;
                case '/':
                    sb = dopisz(sb, '/', s, i, N);
                    break;
                default:
                    if (sb != null) {
                        sb.append(c);
                    }
            }
        }
        if (sb != null) {
            return sb.toString();
        }
        return s;
    }

    /**
     * On the first escape this creates a builder sized 2N and copies the unescaped prefix [0, i).
     * For s = "ab\n" and i = 2, it copies "ab" and then appends a backslash and 'n'.
     */
    private static StringBuilder dopisz(StringBuilder sb, char znak, String caly, int i, int N) {
        if (sb == null) {
            sb = new StringBuilder(N * 2);
            sb.append(caly, 0, i);
        }
        sb.append('\\').append(znak);
        return sb;
    }

    protected KonfOb konfOb(JSONObject obj) throws Exception {
        // A missing name or type reaches the constructor as the text "null". The fields are then
        // set through tekst, which keeps null as null.
        KonfOb konf = new KonfOb(String.valueOf(obj.get("name")), String.valueOf(obj.get("type")));
        // A missing or unparsable id gives -1. The other numeric fields default to 0.
        konf.nr = liczba(obj.get("id"), -1);
        // The byte cast keeps the low 8 bits, so kind 300 becomes 44.
        konf.rodzaj = (byte) liczba(obj.get("kind"), 0);
        konf.name = tekst(obj.get("name"));
        konf.type = tekst(obj.get("type"));
        // "collect" sets the flag (true when > 0), "period" the period.
        konf.kolekcjonowany = liczba(obj.get("collect"), 0) > 0;
        konf.statyczny = liczba(obj.get("static"), 0) > 0;
        konf.okres = liczba(obj.get("period"), 0);
        konf.kod = tekst(obj.get("code"));
        konf.grupa = liczba(obj.get("group"), 0);
        konf.status = liczba(obj.get("status"), 0);
        konf.lacze = liczba(obj.get("link"), 0);
        konf.agent = tekst(obj.get("agent"));
        konf.archiwum = liczba(obj.get("archive"), 0);
        konf.p[0] = tekst(obj.get("mall"));
        konf.p[1] = tekst(obj.get("province"));
        konf.p[2] = tekst(obj.get("city"));
        konf.p[3] = tekst(obj.get("street"));
        konf.p[4] = tekst(obj.get("client"));
        konf.p[5] = tekst(obj.get("note"));
        // Entries of "p" override the named fields above, but only where they are non-null. The
        // array must have at least as many elements as konf.p, otherwise get throws and the
        // request fails.
        JSONArray tab = (JSONArray) obj.get("p");
        if (tab != null) {
            for (int i = 0; i < konf.p.length; i++) {
                String s = tekst(tab.get(i));
                if (s != null) {
                    konf.p[i] = s;
                }
            }
        }
        JSONArray objects = (JSONArray) obj.get("objects");
        if (objects != null) {
            // Every element of "objects" must be a number; see intTab.
            konf.obiekty = SZOBBuf.fromIntArray(intTab(objects)).bufor;
        }
        JSONArray harms = (JSONArray) obj.get("schedules");
        if (harms != null) {
            harms.stream().forEach((o) -> {
                // Each schedule element is passed to Harm as its string form.
                konf.harm.add(new Harm(String.valueOf(o)));
            });
        }
        JSONObject config = (JSONObject) obj.get("config");
        // A missing or non-object "config" leaves konf.konf null.
        konf.konf = atrybuty(config);
        return konf;
    }

    /**
     * Each element must be a Number; any other value fails the cast. Fractions are truncated, so
     * 2.7 becomes 2.
     */
    protected static int[] intTab(JSONArray jT) {
        int[] t = new int[jT.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((Number) jT.get(i)).intValue();
        }
        return t;
    }

    /**
     * Copies each entry as strings. Nested JSON values become their JSON text, and a null value
     * becomes the text null. Any input that is not a JSONObject gives null.
     */
    protected Atrybuty atrybuty(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject jObj = (JSONObject) obj;
            Atrybuty a = new Atrybuty(jObj.size());
            jObj.forEach((k, w) -> {
                a.ustaw(String.valueOf(k), String.valueOf(w));
            });
            return a;
        }
        return null;
    }

    /**
     * For an object, each key becomes a parameter. Numbers become IntValue with fractions
     * truncated (1.5 becomes 1); anything else becomes StringObj. The key "null" maps to the null
     * key. A lone scalar becomes one parameter under the null key, with numbers passed to
     * NumberValue.valueOf instead. null gives null.
     */
    protected Params params(Object obj) {
        if (obj instanceof JSONObject) {
            JSONObject jObj = (JSONObject) obj;
            Params o = new Params(jObj.size());
            jObj.entrySet().forEach(oi -> {
                Map.Entry<String, Object> ent = (Map.Entry<String, Object>) oi;
                Object v = ent.getValue();
                String k = String.valueOf(ent.getKey());
                if ("null".equals(k)) {
                    k = null;
                }
                if (v instanceof Number) {
                    Number num = ((Number)v);
                    o.set(k, new IntValue(num.intValue()));
                } else {
                    o.set(k, new StringObj(v));
                }
            });
            return o;
        } else if (obj != null) {
            Params o = new Params(1);
            BaseObject bo;
            if (obj instanceof Number) {
                bo = NumberValue.valueOf((Number)obj);
            } else {
                bo = new StringObj(obj);
            }
            o.set(null, bo);
            return o;
        }
        return null;
    }

    /**
     * Any failure, null included, becomes HTTPException 400, which handleR answers with no body.
     */
    protected long liczbaL(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception E) {
            throw new HTTPException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * null or unparsable input gives dms. Numbers are truncated by intValue, so 3.9 becomes 3, and
     * the string "12" gives 12.
     */
    protected static int liczba(Object obj, int dms) {
        if (obj == null) {
            return dms;
        } else {
            try {
                if (obj instanceof Number) {
                    Number number = (Number) obj;
                    return number.intValue();
                } else {
                    return Integer.parseInt(String.valueOf(obj));
                }
            } catch (Exception E) {
                return dms;
            }
        }
    }

    /**
     * Unlike a bare String.valueOf, null stays null rather than becoming the text "null".
     */
    protected String tekst(Object obj) {
        if (obj == null) {
            return null;
        }
        return String.valueOf(obj);
    }

    /**
     * Parses a path segment; any failure becomes HTTPException 400.
     */
    protected int nrob(String str) throws HTTPException {
        try {
            return Integer.parseInt(str);
        } catch (Exception E) {
            throw new HTTPException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * "1,2,3" gives [1,2,3]. A trailing comma is dropped by split, so "1,2," gives [1,2]. An empty
     * string or an empty element, as in "1,,2", fails to parse and becomes 400.
     */
    protected int[] nryob(String str) throws HTTPException {
        try {
            String t[] = str.split("\\,");
            int[] nry = new int[t.length];
            for (int i = 0; i < nry.length; i++) {
                nry[i] = Integer.parseInt(t[i]);
            }
            return nry;
        } catch (Exception E) {
            throw new HTTPException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * A null val gives 404 and a null value gives 204, both with no body written. Because headers
     * go out here, handleR adds no 200. Closing the response body in the try-with-resources ends
     * the body.
     */
    protected void odpowiedzWgTypu(SZOBValue val, HttpExchange ex) throws Exception {
        if (val == null) {
            odpowiedz(HttpURLConnection.HTTP_NOT_FOUND, 0L, "text/plain; charset=utf-8", ex);
            return;
        }
        Object objVal = val.getValue();
        if (objVal == null) {
            odpowiedz(HttpURLConnection.HTTP_NO_CONTENT, 0L, "text/plain; charset=utf-8", ex);
            return;
        }
        try (OutputStream os = ex.getResponseBody()) {
            switch (val.typw) {
                // Value types 1 and 2 are sent as text regardless of the object's class.
                case 2:
                case 1:
                    odpowiedzJakoText(objVal.toString(), os, ex);
                    return;
            }
            // typ binarny...
            if (objVal instanceof SZOBBuf) {
                odpowiedzJakoBajty(((SZOBBuf) objVal).bufor, os, ex);
            } else if (objVal instanceof FileObj) {
                FileObj plikO = (FileObj) objVal;
                if (plikO.name != null) {
                    // Matching is a case-sensitive suffix test without the dot, so "photo.PNG" is
                    // sent as octet-stream and a name ending in "mypng" as image/png.
                    if (plikO.name.endsWith("png")) {
                        odpowiedzJakoPlik(plikO, "image/png", os, ex);
                    } else if (plikO.name.endsWith("jpg") || plikO.name.endsWith("jpeg")) {
                        odpowiedzJakoPlik(plikO, "image/jpeg", os, ex);
                    } else if (plikO.name.endsWith("gif")) {
                        odpowiedzJakoPlik(plikO, "image/gif", os, ex);
                    } else if (plikO.name.endsWith("csv")) {
                        odpowiedzJakoPlik(plikO, "text/csv", os, ex);
                    } else {
                        odpowiedzJakoPlik(plikO, "application/octet-stream", os, ex);
                    }
                } else {
                    odpowiedzJakoPlik(plikO, "application/octet-stream", os, ex);
                }
            } else {
                odpowiedzJakoText(objVal.toString(), os, ex);
            }
        }
    }

    private void odpowiedzJakoText(String s, OutputStream os, HttpExchange ex) throws UnsupportedEncodingException, IOException {
        // The length is the UTF-8 byte count, not the character count; "zó" gives 3.
        byte[] t = s.getBytes("utf-8");
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, t.length);
        os.write(t);
    }

    private void odpowiedzJakoBajty(ByteBuffer buf, OutputStream os, HttpExchange ex) throws UnsupportedEncodingException, IOException {
        // Rewinding sends the buffer from position 0 up to its limit, whatever earlier reads did
        // to the position.
        buf.rewind();
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, buf.remaining());
        if (buf.hasArray()) {
            os.write(buf.array());
        } else {
            byte aBuf[] = new byte[buf.remaining()];
            buf.get(aBuf);
            os.write(aBuf);
        }
        os.flush();
    }

    private void odpowiedzJakoPlik(FileObj fileObj, String contentType, OutputStream os, HttpExchange ex) throws UnsupportedEncodingException, IOException {
        Headers rh = ex.getResponseHeaders();
        rh.add("Content-Type", contentType);
        if (fileObj.name != null) {
            rh.add("Content-Disposition", "filename=\"" + fileObj.name + "\"");
        }
        // In-memory contents win over the file. A file is streamed in 5120-byte chunks, with the
        // length taken from File.length().
        if (fileObj.buff != null) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, fileObj.buff.length);
            os.write(fileObj.buff);
        } else if (fileObj.file != null) {
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, fileObj.file.length());
            try (FileInputStream fis = new FileInputStream(fileObj.file)) {
                byte[] buf = new byte[5120];
                int n;
                while ((n = fis.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
        } else {
            // With neither contents nor a file, the answer is 204 and nothing is written.
            odpowiedz(HttpURLConnection.HTTP_NO_CONTENT, 0L, "text/plain; charset=utf-8", ex);
            return;
        }
        os.flush();
    }

}
