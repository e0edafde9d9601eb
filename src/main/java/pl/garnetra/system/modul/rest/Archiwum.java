/*
 * Reads, edits, adds and deletes archived object values over REST. Reads go directly to the first
 * BazaDanych module found among the receivers, and every change is sent as an event through the
 * gateway. handleR resolves that module into bd before the base handler dispatches, so every verb
 * method relies on bd being set. Each change event is sent, then the thread waits on the event
 * object until a Result appears in its object field. That outcome becomes an HTTP error or an
 * entry in a per-item "failed" list.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.ws.http.HTTPException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pl.garnetra.object.BooleanValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.BazaDanych;
import pl.garnetra.system.modul.BramaREST;
import pl.garnetra.system.skryba.Skryba;

public class Archiwum extends RestHendler {

  /**
   * Cached database module; null until the first request passes through handleR.
   */
  private BazaDanych bd;

  public Archiwum(SerwerSystemu SZOB, BramaREST rest, String context) {
    super(SZOB, rest, context);
  }

  @Override
  public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    // GET and POST share one handler, so a query can arrive with either verb.
    POST(wr, pr, obj, kli, ex);
  }

  @Override
  public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    // Two path segments select a body-driven operation; four or five address a single value, with
    // the object id in pr[2] and the time in pr[3].
    switch (pr.length) {
      case 2:
        JSONObject reqObj = getRequestObject(ex);
        // A body with "value" edits one entry, a "values" array edits a batch, and anything else
        // is a range query.
        if (reqObj.get("value") != null) {
          edytuj(reqObj, kli);
        } else if (reqObj.get("values") instanceof JSONArray) {
          JSONArray values = (JSONArray) reqObj.get("values");
          int N = values.size();
          List<Long> zmieniono = new ArrayList<>(N);
          List<Long> blad = new ArrayList<>(N);
          // Each item's "date" lands in zmieniono or blad; only RestException marks an item
          // failed, so any other exception ends the whole request.
          for (int i = 0; i < N; i++) {
            JSONObject war = (JSONObject) values.get(i);
            try {
              edytuj(war, kli);
              zmieniono.add(((Number) war.get("date")).longValue());
            } catch (RestException E) {
              blad.add(((Number) war.get("date")).longValue());
            }
          }
          drukujWynik(zmieniono, "updated", blad, wr);
        } else {
          long Tod;
          long Tdo;
          int nrob[] = null;
          try {
            Tod = ((Number) reqObj.get("from")).longValue();
            Tdo = ((Number) reqObj.get("to")).longValue();
          } catch (Exception E) {
            Calendar c = Calendar.getInstance();
            Tdo = c.getTimeInMillis();
            c.add(Calendar.MONTH, -1);
            Tod = c.getTimeInMillis();
          }
          // "counters" takes precedence over "objects"; a missing or malformed list leaves an
          // empty id array, so the reply holds an empty list.
          try {
            Object o = reqObj.get("counters");
            if (o == null) {
              o = reqObj.get("objects");
            }
            nrob = intTab((JSONArray) o);
          } catch (Exception e) {
          }
          if (nrob == null) {
            nrob = new int[0];
          }
          ResultSet[] rsy = pobierzDane(bd, Tod, Tdo, nrob);
          odpowiedz200(ex);
          drukujWynik(wr, rsy, nrob, bd);
        }
        break;
      case 4:
      case 5:
        SZOBObjReq req = new SZOBObjReq();
        // Equal from and to pin the lookup to one exact timestamp.
        req.from = req.to = liczbaL(pr[3]);
        req.nrob = nrob(pr[2]);
        ResultSet rs = bd.pobierzRS(req);
        try {
          if (!rs.next()) {
            throw new HTTPException(404);
          }
          // Four segments reply with the value as JSON; a fifth segment hands the value to
          // odpowiedzWgTypu, which builds the reply from the value's type.
          if (pr.length == 4) {
            odpowiedz200(ex);
            drukujWartosc(wr, rs, bd.skryba, new SZOBValue());
          } else {
            odpowiedzWgTypu(rs, bd.skryba, ex);
          }
        } finally {
          rs.getStatement().close();
          rs.close();
        }
        break;
      default:
        throw new HTTPException(400);
    }
  }

  @Override
  public void PUT(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    JSONObject reqObj = getRequestObject(ex);
    Object o = reqObj.get("values");
    // A "values" list adds each item and reports dates under "added" or "failed"; otherwise a
    // single add is answered with 201 and zero length through odpowiedz.
    if (o instanceof List) {
      List wari = (List) o;
      int N = wari.size();
      List<Long> dodano = new ArrayList<>(N);
      List<Long> blad = new ArrayList<>(N);
      for (int i = 0; i < N; i++) {
        JSONObject war = (JSONObject) wari.get(i);
        try {
          dodaj(war, kli);
          dodano.add(((Number) war.get("date")).longValue());
        } catch (RestException E) {
          blad.add(((Number) war.get("date")).longValue());
        }
      }
      drukujWynik(dodano, "added", blad, wr);
    } else {
      dodaj(reqObj, kli);
      odpowiedz(201, 0L, "application/json; charset=utf-8", ex);
    }

  }

  /**
   * Sends an edit with source 8 and waits up to 10 seconds for the Result the receiver puts in
   * ev.object. No Result throws, type 3 becomes 404, and any other non-zero type rethrows the
   * carried exception or its message.
   */
  private void edytuj(JSONObject reqObj, RestKlient kli) throws Exception {
    Event ev;
    SZOBObj nowy;
    nowy = new SZOBObj();
    nowy.time = ((Number) reqObj.get("date")).longValue();
    nowy.nrob = nrob(reqObj);
    nowy.zrodlo = 8;
    nowy.setValue(wartoscDlaArchiwum(reqObj.get("value")));
    ev = Event.editValueEvent(nowy, kli);
    rest.sendEvent(ev);
    synchronized (ev) {
      ev.wait(10000);
    }
    Result res = (Result) ev.object;
    if (res == null) {
      throw new Exception("Brak odpowiedzi");
    }
    if (res.type == 3) {
      throw new RestException(404, "Nie ma takiej wartości");
    }
    if (res.type != 0) {
      if (res.exc != null) {
        throw res.exc;
      } else {
        throw new Exception(res.message);
      }
    }
  }

  /**
   * Answers 409 when bd already holds a value for the same object and time, then sends the value
   * event plus a DODANIE_DANYCH system event. Unlike edytuj, it keeps waiting in 10-second rounds
   * until a Result arrives, and a Result carrying an exception becomes 400.
   */
  private void dodaj(JSONObject reqObj, RestKlient kli) throws Exception {
    SZOBObj nowy;
    nowy = new SZOBObj();
    nowy.time = ((Number) reqObj.get("date")).longValue();
    nowy.nrob = nrob(reqObj);
    nowy.zrodlo = 105;
    nowy.setValue(wartoscDlaArchiwum(reqObj.get("value")));
    if (bd.pobierz(nowy.nrob, nowy.time, 0) != null) {
      throw new RestException(409, "Taka wartość już istnieje");
    }
    Event evt = Event.valueEvent(nowy, kli);
    rest.sendEvent(evt);
    rest.sendEvent(Event.systemEventEvent(kli, null,
            (byte) 1,
            nowy, nowy.nrob, SystemEvent.DODANIE_DANYCH, 1));
    synchronized (evt) {
      while (!(evt.object instanceof Result)) {
        evt.wait(10000);
      }
      Result res = (Result) evt.object;
      if (res.exc != null) {
        throw new RestException(400, res.exc.getMessage());
      }
    }
  }

  /**
   * Writes {"<key>":[...],"failed":[...]}; e.g. updated [1000,2000] and failed [3000] give
   * {"updated":[1000,2000],"failed":[3000]}.
   */
  private void drukujWynik(List<Long> sukces, String sukcesKlucz,
          List<Long> blad, Writer wr) throws IOException {
    wr.write('{');
    wr.append("\"").append(sukcesKlucz).append("\":[");
    int N = sukces.size();
    for (int i = 0; i < N; i++) {
      if (i != 0) {
        wr.write(',');
      }
      wr.write(String.valueOf(sukces.get(i)));
    }
    wr.write(']');
    wr.append(",\"failed\":[");
    int N1 = blad.size();
    for (int i = 0; i < N1; i++) {
      if (i != 0) {
        wr.write(',');
      }
      wr.write(String.valueOf(blad.get(i)));
    }
    wr.write(']');
    wr.write('}');
  }

  @Override
  public void DELETE(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    if (pr.length < 4) {
      throw new RestException(400, "Zła składnia");
    }
    int nrob = nrob(pr[2]);
    long[] czas;
    // A comma after the first character splits the segment into several times, so "1000,2000"
    // deletes two values; a segment starting with a comma goes to the single parse.
    if (pr[3].indexOf(',') > 0) {
      String[] strT = pr[3].split("\\,");
      czas = new long[strT.length];
      for (int i = 0; i < czas.length; i++) {
        czas[i] = Long.parseLong(strT[i]);
      }
    } else {
      czas = new long[]{Long.parseLong(pr[3])};
    }

    usun(nrob, czas, kli, wr);
  }

  /**
   * Each time becomes its own edit event carrying "#del" set to true. No Result after 10 seconds,
   * or a non-zero type, puts that time in "failed" without stopping the rest.
   */
  private void usun(int nrob, long[] czas, RestKlient kli, Writer wr) throws Exception {
    List<Long> usunieto = new ArrayList<>(czas.length);
    List<Long> blad = new ArrayList<>(czas.length);
    SZOBObj obj;
    Event ev;
    Result res;
    BooleanValue TAK = new BooleanValue(true);
    for (int i = 0; i < czas.length; i++) {
      obj = new SZOBObj(nrob);
      obj.time = czas[i];
      obj.setValue("#del", TAK);
      ev = Event.editValueEvent(obj, kli);
      rest.sendEvent(ev);
      synchronized (ev) {
        ev.wait(10000);
        res = (Result) ev.object;
        if (res == null || res.type != 0) {
          blad.add(obj.time);
        } else {
          usunieto.add(obj.time);
        }
      }
    }
    drukujWynik(usunieto, "deleted", blad, wr);
  }

  /**
   * Takes the first registered BazaDanych receiver and keeps it in bd; throws when none exists.
   */
  private BazaDanych modulBazyDanych() throws Exception {
    if (bd == null) {
      List<EventReceiver> lista = rest.SS.getReceiver(BazaDanych.class);
      if (lista.isEmpty()) {
        throw new Exception("Brak modułu \"BazaDanych\"");
      } else {
        bd = (BazaDanych) lista.get(0);
      }
    }
    return bd;
  }

  @Override
  public void handleR(HttpExchange ex, RestKlient kli) throws Exception {
    modulBazyDanych();
    super.handleR(ex, kli);
  }

  /**
   * "counter" wins over "object"; if both are absent, intValue on null throws
   * NullPointerException.
   */
  private int nrob(JSONObject reqObj) {
    Object o = reqObj.get("counter");
    if (o == null) o = reqObj.get("object");
    return ((Number) o).intValue();
  }

  /**
   * Returns one ResultSet per object id at the same index as nrob, all over the same range; one
   * request object is reused with only nrob changed.
   */
  private ResultSet[] pobierzDane(BazaDanych bd, long Tod, long Tdo,
          int[] nrob) throws Exception {
    SZOBObjReq req = new SZOBObjReq();
    req.from = Tod;
    req.to = Tdo;
    ResultSet[] rsy = new ResultSet[nrob.length];
    for (int i = 0; i < nrob.length; i++) {
      req.nrob = nrob[i];
      rsy[i] = bd.pobierzRS(req);
    }
    return rsy;
  }

  private void drukujWynik(Writer wr, ResultSet[] rs,
          int nrob[], BazaDanych bd) throws IOException, SQLException, Exception {
    // MAX caps the total number of values across all objects, not per object. E.g. two objects
    // with 6000 rows each print 6000, then 4000 more, then stop; statements of any later objects
    // are closed and "warning":10000 is added.
    final int MAX = 10000;
    int n = 0;
    SZOBValue szobVal = new SZOBValue();
    wr.append("{\"").append(context).append("\":[");
    for (int i = 0; i < nrob.length; i++) {
      if (i > 0) {
        wr.write(',');
      }
      wr.write('{');
      wr.append("\"id\":").append(String.valueOf(nrob[i])).append(',');
      wr.append("\"values\":[");
      int vi = 0;
      try {
        while (rs[i].next()) {
          if (vi++ > 0) {
            wr.write(',');
          }
          drukujWartosc(wr, rs[i], bd.skryba, szobVal);
          if (++n >= MAX) {
            break;
          }
        }
      } finally {
        rs[i].getStatement().close();
        rs[i].close();
      }
      wr.write(']');
      wr.write('}');
      if (n >= MAX) {
        for (int j = i + 1; j < nrob.length; j++) {
          rs[j].getStatement().close();
          rs[j].close();
        }
        break;
      }
    }
    wr.write(']');
    if (n >= MAX) {
      wr.write(",\"warning\":" + MAX);
    }
    wr.write('}');
  }

  private void drukujWartosc(Writer wr, ResultSet rs,
          Skryba skryba, SZOBValue val) throws IOException, SQLException, Exception {
    // skryba fills the one SZOBValue from the current row and it is reused for every row, so each
    // output object is fully written before the next read.
    skryba.odczytajWar(rs, val);
    wr.write('{');
    writeToJSON(wr, "time", val.time);
    wr.write(',');
    writeToJSON(wr, "src", val.zrodlo);
    wr.write(',');
    writeToJSON(wr, "vtype", val.typw);
    Object v = val.getValue();
    if (v != null) {
      wr.write(',');
      writeToJSON(wr, "value", v);
    } else {
      wr.write(",\"value\":null");
    }
    Params prms = val.params();
    if (prms != null && prms.size() > 0) {
      // Parameters are printed under "msg" unless there is exactly one, stored under the null key,
      // so a lone unnamed parameter is left out.
      if (prms.size() != 1 || prms.get(null) == null) {
        wr.write(",\"msg\":");
        prms.writeToJSON(wr);
      }
    }
    wr.write('}');
  }

  /**
   * json-simple yields Long or Double for numbers. Whole doubles become Integer (3.0 gives 3) and
   * other doubles become float (2.5 gives 2.5f). Integer types truncate to int, so 5000000000
   * becomes 705032704. Non-numbers go through String.valueOf, so null becomes "null".
   */
  private Object wartoscDlaArchiwum(Object o) {
    if (o instanceof Number) {
      Number num = (Number) o;
      if (o instanceof Float || o instanceof Double) {
        int i = num.intValue();
        if (i == num.floatValue()) {
          return i;
        }
        return num.floatValue();
      } else {
        return num.intValue();
      }
    } else {
      return String.valueOf(o);
    }
  }

  private void odpowiedzWgTypu(ResultSet rs, Skryba skryba, HttpExchange ex) throws Exception {
    odpowiedzWgTypu(skryba.odczytajWar(rs, new SZOBValue()), ex);
  }
}
