/*
 * Serves the REST resource for system modules: GET lists each module's configuration or current
 * state, optionally narrowed to module numbers taken from the path, and POST on an archive path
 * fetches stored values from the database module. The number of path segments in pr picks the
 * branch. Both GET print helpers resolve the requested modules through pobierzModuly before
 * calling odpowiedz200, so a bad number list becomes a 400 before any success status is written.
 * The database module is looked up on the first archive request and kept in bd for later calls.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pl.garnetra.Atrybuty;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.modul.BazaDanych;
import pl.garnetra.system.modul.BramaREST;

public class Moduly extends RestHendler {

    /**
     * Database module cached by modulBazyDanych; null until the first archive POST.
     */
    private BazaDanych bd;

    public Moduly(SerwerSystemu SZOB, BramaREST rest, String context) {
        super(SZOB, rest, context);
    }

    @Override
    public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
        // The segment count selects the response; with two segments no module numbers are given,
        // so every module's configuration is printed.
        switch (pr.length) {
            case 2:
                drukujKonfMod(null, wr, ex);
                break;

            case 3:
                if (pr[2].equals("state")) {
                    drukujStan(null, wr, ex);
                    break;
                }

                // A leading digit marks a single module number or a comma-separated list such as
                // 3,7; any other third segment is echoed back as a JSON string.
                if (Character.isDigit(pr[2].charAt(0))) {
                    if (pr[2].contains(",")) {
                        drukujKonfMod(nryob(pr[2]), wr, ex);
                    } else {
                        drukujKonfMod(new int[]{nrob(pr[2])}, wr, ex);
                    }
                } else {
                    wr.write("{\"module\":\"" + JSONObject.escape(pr[2]) + " \"}");
                }
                break;

            case 4:
                switch (pr[3]) {
                    case "state":
                        // Four segments take the form numbers/state, e.g. 2,5/state prints state
                        // for modules 2 and 5; any other fourth segment gives 400.
                        drukujStan(nryob(pr[2]), wr, ex);
                        break;

                    default:
                        throw new HTTPException(400);
                }
                break;

            case 5:
                // Five segments ending in state/now are accepted but write nothing; any other
                // five-segment path falls through to the 400 below.
                if (pr[3].equals("state") && pr[4].equals("now")) {
                    break;
                }

            default:
                throw new HTTPException(400);
        }
    }

    @Override
    public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
        JSONObject reqObj = getRequestObject(ex);

        switch (pr.length) {
            case 4:
                switch (pr[3]) {
                    case "archive":
                        // Called for its side effect of filling bd; it throws when no database
                        // module is registered.
                        modulBazyDanych();
                        SZOBObjReq req = new SZOBObjReq();
                        int[] nrob = null;
                        try {
                            // The third segment must be a single module number; a non-numeric
                            // value is answered with 400.
                            req.nrob = Integer.parseInt(pr[2]);
                        } catch (Exception E) {
                            throw new HTTPException(400);
                        }
                        try {
                            // A missing or non-numeric from or to makes the cast or longValue
                            // fail, and the catch falls back to a window running from one calendar
                            // month back up to the current time.
                            req.from = ((Number) reqObj.get("from")).longValue();
                            req.to = ((Number) reqObj.get("to")).longValue();
                        } catch (Exception E) {
                            Calendar c = Calendar.getInstance();
                            req.to = c.getTimeInMillis();
                            c.add(Calendar.MONTH, -1);
                            req.from = c.getTimeInMillis();
                        }
                        try {
                            // The list may be sent as counters or, failing that, objects; a
                            // missing or malformed array leaves nrob null without failing the
                            // request.
                            Object o = reqObj.get("counters");
                            if (o == null) {
                                o = reqObj.get("objects");
                            }
                            nrob = intTab((JSONArray) o);
                        } catch (Exception E) {
                        }
                        SZOBObjRes res = bd.pobierzM(req);
                        odpowiedz200(ex);
                        drukujWynik(res, wr, ex);
                        break;
                    default:
                        throw new HTTPException(400);
                }
                break;

            default:
                throw new HTTPException(400);
        }
    }

    /**
     * Writes the archive as an object with nrmo and an archive array, one entry per stored value
     * with its time, source p, optional value0 and optional value parameters, comma-separated by
     * index.
     */
    private void drukujWynik(SZOBObjRes res, Writer wr, HttpExchange ex) throws IOException, Exception {
        wr.append("{\"nrmo\":").append(String.valueOf(res.nrob)).append(',');
        wr.append("\"archive\":[");
        int N = res.values.size();
        for (int i = 0; i < N; i++) {
            if (i > 0) {
                wr.append(',');
            }
            SZOBValue val = res.values.get(i);

            wr.write('{');
            writeToJSON(wr, "time", val.time);
            wr.write(',');
            writeToJSON(wr, "p", val.zrodlo);
            Object v = val.getValue();
            if (v != null) {
                wr.write(',');
                writeToJSON(wr, "value0", v);
            }
            Params prms = val.params();
            if (prms != null && prms.size() > 0) {
                // The value map is left out only when it holds exactly one entry and get(null)
                // returns non-null; any other non-empty map is printed in full.
                if (prms.size() != 1 || prms.get(null) == null) {
                    wr.write(",\"value\":");
                    prms.writeToJSON(wr);
                }
            }
            wr.write('}');
        }
        wr.append("]}");
    }

    /**
     * Prints an object with a state array, one entry per selected module; nry null means all
     * modules.
     */
    private void drukujStan(int[] nry, Writer wr, HttpExchange ex) throws IOException, Exception {
        // Resolved before odpowiedz200 so that a 400 from pobierzModuly is raised before a success
        // status goes out.
        List<Modul> lista = pobierzModuly(nry);

        odpowiedz200(ex);
        wr.write("{\"");
        wr.write("state");
        wr.write("\":[");
        int listaSize = lista.size();
        for (int i = 0; i < listaSize; i++) {
            Modul m = lista.get(i);
            if (i > 0) {
                wr.write(',');
            }
            wr.write('{');
            wr.write("\"id\":");
            wr.write(String.valueOf(m.nrmo));
            wr.write(',');

            wr.write("\"time\":");
            // The timestamp is taken when each entry is printed, not when the module's state last
            // changed.
            wr.write(String.valueOf(System.currentTimeMillis()));
            wr.write(',');

            Params p = m.stan();
            wr.write("\"state\":");
            p.writeToJSON(wr);

            wr.write('}');
        }
        wr.write("]}");
    }

    /**
     * Prints modules under a key equal to this handler's context, each with id, escaped name, the
     * runtime class's simple name as type, and a config object only when attributes exist.
     */
    private void drukujKonfMod(int[] nry, Writer wr, HttpExchange ex) throws Exception {
        List<Modul> lista = pobierzModuly(nry);

        odpowiedz200(ex);
        wr.write("{\"");
        wr.write(context);
        wr.write("\":[");
        int listaSize = lista.size();
        for (int i = 0; i < listaSize; i++) {
            Modul m = lista.get(i);
            if (i > 0) {
                wr.write(',');
            }
            wr.write('{');
            wr.write("\"id\":");
            wr.write(String.valueOf(m.nrmo));
            wr.write(',');

            wr.write("\"name\":\"");
            wr.write(ucieczka(m.getName()));
            wr.write("\",");
            wr.write("\"type\":\"");
            wr.write(m.getClass().getSimpleName());
            wr.write('\"');

            Atrybuty atrybuty = m.getConfig();
            if (atrybuty != null && atrybuty.rozmiar() > 0) {
                wr.write(",\"config\":{");
                int r = atrybuty.rozmiar();
                for (int j = 0; j < r; j++) {
                    if (j > 0) {
                        wr.write(',');
                    }
                    wr.write('\"');
                    // Keys and values pass through String.valueOf, so a null key or value is
                    // written as the text null.
                    wr.write(String.valueOf(atrybuty.klucz(j)));
                    wr.write("\":\"");
                    wr.write(String.valueOf(atrybuty.wartosc(j)));
                    wr.write('\"');
                }
                wr.write('}');
            }

            wr.write('}');
        }
        wr.write("]}");
    }

    /**
     * Returns registered modules in receiver order, filtered to the numbers in nry when it is not
     * null; nry is sorted in place because binarySearch needs sorted input.
     */
    private List<Modul> pobierzModuly(int[] nry) {
        if (nry != null) {
            Arrays.sort(nry);
        }
        List<Modul> lista = new ArrayList<>(10);
        List<EventReceiver> ery = SZOB.getReceiver(Modul.class);
        int size = ery.size();
        for (int i = 0; i < size; i++) {
            EventReceiver er = ery.get(i);
            Modul m = (Modul) er;
            if (nry != null && Arrays.binarySearch(nry, m.nrmo) < 0) {
                continue;
            }
            lista.add(m);
        }
        // Every requested number must match a module: for {5,2} with modules 1, 2 and 5 the list
        // is [2,5] and passes, while an unknown number or a repeated one like {3,3} leaves fewer
        // modules than numbers and gives 400.
        if (nry != null && nry.length != lista.size()) {
            throw new HTTPException(400);
        }
        return lista;
    }

    @Override
    public void PUT(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
        // PUT is not handled; every call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Caches the first registered BazaDanych receiver in bd, so the receiver lookup runs only
     * until one has been found.
     */
    private BazaDanych modulBazyDanych() throws Exception {
        if (bd != null) {
            return bd;
        }
        List<EventReceiver> lista = rest.SS.getReceiver(BazaDanych.class);
        if (lista.isEmpty()) {
            throw new Exception("Brak modułu \"BazaDanych\"");
        }
        bd = (BazaDanych) lista.get(0);
        return bd;
    }
}
