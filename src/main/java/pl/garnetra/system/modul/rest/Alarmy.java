/*
 * Serves alarms from the alarm module as JSON, either all of them or one chosen by the number in
 * the path. Both routes apply the same visibility rule: client group 0 sees every alarm, and any
 * other group sees only alarms whose grob equals it. Both routes write each alarm through
 * drukujAlarm.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.Writer;
import java.util.List;

import javax.xml.ws.http.HTTPException;

import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.modul.BramaREST;

public class Alarmy extends RestHendler {

  private final pl.garnetra.system.modul.Alarmy modul;

  public Alarmy(SerwerSystemu SZOB,BramaREST rest, String context, pl.garnetra.system.modul.Alarmy modul) {
    super(SZOB, rest, context);
    this.modul = modul;
  }

  @Override
  public void GET(Writer wr, String[] pr,
          Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    switch (pr.length) {
      case 2:
        drukujWszystkie(wr, kli, ex);
        break;
      // A third segment must parse as an int, so "abc" gives 400; any other segment count is also
      // 400.
      case 3:
        int nral;
        try {
          nral = Integer.parseInt(pr[2]);
        } catch (Exception E) {
          throw new HTTPException(400);
        }
        drukujWybrany(nral, wr, kli, ex);

        break;
      default:
        throw new HTTPException(400);
    }
  }

  private void drukujWybrany(int nral, Writer wr, RestKlient kli, HttpExchange ex) throws Exception {
    // When several alarms share a number, findAny may return any of them; an alarm hidden from the
    // client's group gets the same 404 as a missing one.
    Alarm a0 = modul.alarmy().parallelStream()
            .filter(al -> al.nr == nral)
            .filter(al -> kli.grupa == 0 || al.grob == kli.grupa)
            .findAny().orElse(null);
    if (a0 != null) {
      drukujAlarm(a0, wr, kli);
    } else {
      throw new HTTPException(404);
    }
  }

  private void drukujWszystkie(Writer wr, RestKlient kli, HttpExchange ex) {
    try {
      wr.append("{\"").append(context).append("\":[");
      List<Alarm> lista = modul.alarmy();
      // n counts written alarms, not list positions; e.g. groups 1,2,1 seen by client group 1
      // print index 0, skip index 1, then write a comma and index 2.
      int n = 0;
      Alarm al;
      int N = lista.size();
      for (int i = 0; i < N; i++) {
        al = lista.get(i);
        if (kli.grupa == 0 || al.grob == kli.grupa) {
          if (n > 0) {
            wr.append(',');
          }
          n++;
          drukujAlarm(al, wr, kli);
        }
      }
      wr.append("]}");
    } catch (Exception e) {
    }
  }

  private void drukujAlarm(Alarm al, Writer wr, RestKlient kli) {
    try {
      wr.append('{');
      // Numbers go out unquoted; the three text fields pass through ucieczka, are quoted, and are
      // left out when null.
      wr.append("\"id\":").append(String.valueOf(al.nr)).append(",");
      wr.append("\"objectId\":").append(String.valueOf(al.nrob)).append(",");
      wr.append("\"type\":").append(String.valueOf(al.typAlarmu)).append(",");
      wr.append("\"level\":").append(String.valueOf(al.level)).append(",");
      wr.append("\"time\":").append(String.valueOf(al.time)).append(",");
      wr.append("\"status\":").append(String.valueOf(al.status)).append(",");
      wr.append("\"notificationStatus\":").append(String.valueOf(al.statusPow));
      if (al.text != null) {
        wr.append(",\"text\":\"").append(ucieczka(al.text)).append("\"");
      }
      if (al.komentarz != null) {
        wr.append(",\"comment\":\"").append(ucieczka(al.komentarz)).append("\"");
      }
      if (al.zrodlo != null) {
        wr.append(",\"source\":\"").append(ucieczka(al.zrodlo)).append("\"");
      }
      wr.append('}');
    } catch (Exception E) {
      E.printStackTrace();
    }
  }

}
