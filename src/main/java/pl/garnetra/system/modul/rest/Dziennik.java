/*
 * Answers event-log queries with a JSON list of at most 1000 entries. Optional time range, object,
 * user, type and level filters from the body go into a SZOBObjReq. Its query text comes from
 * BazaDanych.zapytanieOZdarzenia, and drukujWpis streams the rows one by one. GET behaves exactly
 * like POST.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import pl.garnetra.object.ByteValue;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.BazaDanych;
import pl.garnetra.system.modul.BramaREST;

/**
 * JSON request body, all fields optional:
 * {
 "from": 1436903753000,
 "to": 1466903753123,
 "counters": [1, 2, 3],
 "users": [4, 5, 6],
 "type": [780, 840, 860],
 "level": 2
 }
 */
public class Dziennik extends RestHendler {

  public Dziennik(SerwerSystemu SZOB, BramaREST rest, String context) {
    super(SZOB, rest, context);
  }

  @Override
  public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    POST(wr,pr,obj,kli,ex);
  }

  @Override
  public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    // The query runs before the 200 status is sent, so a failing query never leaves a half-written
    // success reply; the statement is closed in finally after writing.
    ResultSet rs = pobierzDziennik(ex);
    try {
      odpowiedz200(ex);
      drukujWynik(wr, rs);
    } finally {
      rs.getStatement().close();
    }
  }

  private ResultSet pobierzDziennik(HttpExchange ex) throws Exception {
    JSONObject reqObj = null;
    try {
      Reader re = new InputStreamReader(ex.getRequestBody());
      JSONParser pars = new JSONParser();
      reqObj = (JSONObject) pars.parse(re);
    } catch (Exception e) {
    }
    long Tod;
    long Tdo;
    JSONArray typ = null;
    JSONArray nrob = null;
    JSONArray nruzy = null;
    byte poz = -1;

    try {
      Tod = ((Number) reqObj.get("from")).longValue();
      Tdo = ((Number) reqObj.get("to")).longValue();
    } catch (Exception E) {
      Calendar c = Calendar.getInstance();
      Tdo = c.getTimeInMillis();
      c.add(Calendar.MONTH, -1);
      Tod = c.getTimeInMillis();
    }
    try {
      Object o = reqObj.get("counters");
      if (o == null) {
        o = reqObj.get("objects");
      }
      nrob = (JSONArray) o;
    } catch (Exception e) {
    }
    try {
      Object o = reqObj.get("users");
      nruzy = (JSONArray) o;
    } catch (Exception e) {
    }
    try {
      Object o = reqObj.get("type");
      typ = (JSONArray) o;
    } catch (Exception e) {
    }
    // byteValue narrows the level, so values beyond a byte wrap (300 becomes 44); a negative
    // result leaves the level unfiltered.
    try {
      Object o = reqObj.get("level");
      poz = ((Number) o).byteValue();
    } catch (Exception e) {
    }

    return pobierzDziennik(Tod, Tdo, typ, nrob, nruzy, poz);
  }

  private ResultSet pobierzDziennik(long Tod, long Tdo, JSONArray typ,
          JSONArray nrob, JSONArray nruzy, byte poz) throws Exception {
    // Looks up the first BazaDanych receiver on every call; throws when none exists.
    List<EventReceiver> lista = rest.SS.getReceiver(BazaDanych.class);
    if (lista.isEmpty()) {
      throw new Exception("Brak modułu \"BazaDanych\"");
    }
    BazaDanych bd = (BazaDanych) lista.get(0);

    SZOBObjReq req = new SZOBObjReq();
    req.from = Tod;
    req.to = Tdo;
    if (typ != null) {
      req.value.set("typ", szobBuf(typ));
    }
    if (nrob != null) {
      req.value.set("nrob", szobBuf(nrob));
    }
    if (nruzy != null) {
      req.value.set("nruzy", szobBuf(nruzy));
    }
    if (poz >= 0) {
      req.value.set("poz", new ByteValue(poz));
    }
    // With no filter set, a key "a" is added, so the map passed to zapytanieOZdarzenia is never
    // empty.
    if (req.value.size() == 0) {
      req.value.set("a", new StringObj(""));
    }
    return bd.getConn().createStatement().executeQuery(bd.zapytanieOZdarzenia(req));
  }

  /**
   * Packs ids as 4-byte big-endian ints, e.g. [1,2,3] into 12 bytes; writes go through the
   * IntBuffer view, so bb's own position stays at 0.
   */
  private SZOBBuf szobBuf(JSONArray tab) {
    int L = tab.size();
    ByteBuffer bb = ByteBuffer.allocate(L * 4);
    IntBuffer ib = bb.asIntBuffer();
    for (int i = 0; i < L; i++) {
      ib.put(((Number) tab.get(i)).intValue());
    }
    ib.rewind();
    return new SZOBBuf(bb);
  }

  private void drukujWynik(Writer wr, ResultSet rs) throws IOException, SQLException {
    // Stops after 1000 rows and adds "warning":1000; reaching exactly 1000 triggers the warning
    // even when no rows remain.
    final int MAX = 1000;
    int n = 0;
    wr.append("{\"").append(context).append("\":[");
    while (rs.next()) {
      if (n > 0) {
        wr.write(',');
      }
      drukujWpis(wr, rs);
      if (++n >= MAX) {
        break;
      }
    }
    wr.write(']');
    if (n >= MAX) {
      wr.write(",\"warning\":" + MAX);
    }
    wr.write('}');
  }

  private void drukujWpis(Writer wr, ResultSet rs) throws IOException, SQLException {
    wr.write('{');
    wr.append("\"id\":").append(String.valueOf(rs.getInt(2))).append(',');
    wr.append("\"type\":").append(String.valueOf(rs.getByte(3))).append(',');
    wr.append("\"user\":").append(String.valueOf(rs.getInt(5))).append(',');
    wr.append("\"level\":").append(String.valueOf(rs.getByte(6))).append(',');
    // Double quotes in the text become spaces before JSON escaping. p1 and p2 appear only when
    // positive, and time comes last so every earlier field can end with a comma.
    String t = rs.getString(9);
    if (t != null) {
      if (t.indexOf('"') >= 0) {
        t = t.replace('"', ' ');
      }
      wr.append("\"text\":\"").append(JSONValue.escape(t)).append("\",");
    }
    int p = rs.getInt(10);
    if (p > 0) {
      wr.append("\"p1\":").append(String.valueOf(p)).append(',');
    }
    p = rs.getInt(11);
    if (p > 0) {
      wr.append("\"p2\":").append(String.valueOf(p)).append(',');
    }
    wr.append("\"time\":").append(String.valueOf(rs.getTimestamp(1).getTime()));
    wr.write('}');
  }

}
