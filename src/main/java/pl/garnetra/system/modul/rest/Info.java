/*
 * Reports the server name, program version, working directory, Java and operating system as one
 * JSON object, built on the first GET and cached together with its UTF-8 byte length.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.Writer;

import pl.garnetra.SZOBSystem;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.modul.BramaREST;

public class Info extends RestHendler {

  private String info;
  private int length;

  public Info(SerwerSystemu SZOB, BramaREST rest, String context) {
    super(SZOB, rest, context);
  }

  @Override
  public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    if (info == null) {
      utworzInfo();
    }
    Headers hd = ex.getResponseHeaders();
    hd.add("Content-Type", "application/json; charset=utf-8");
    // The header announces exactly length bytes, so length must match the encoded body; it counts
    // UTF-8 bytes, not characters.
    ex.sendResponseHeaders(200, length);
    wr.append(info);
  }

  @Override
  public void PUT(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception {
    throw new UnsupportedOperationException("Not supported");
  }

  private void utworzInfo() {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"info\":{");
    try {
      // Backslashes are doubled in the name and the directory, so a Windows path still forms valid
      // JSON escapes.
      sb.append("\"name\":\"").append(rest.SS.getName().replace("\\", "\\\\")).append("\",");
      sb.append("\"ver\":\"").append(SZOBSystem.wer()).append("\",");
      sb.append("\"dir\":\"").append(System.getProperty("user.dir", "null").replace("\\", "\\\\")).append("\",");
      sb.append("\"java\":\"").append(System.getProperty("java.vendor", "null"))
              .append(' ').append(System.getProperty("java.version", "null")).append("\",");
      sb.append("\"os\":\"").append(System.getProperty("os.name", "null"))
              .append(' ').append(System.getProperty("os.version", "null")).append(' ')
              .append(System.getProperty("os.arch", "null")).append('\"');
    } catch (Exception E) {
      E.printStackTrace();
    }
    sb.append("}}");
    try {
      info = sb.toString();
      // If the UTF-8 lookup fails, the platform default encoding measures the length instead.
      length = info.getBytes("utf-8").length;
    } catch (Exception E) {
      info = sb.toString();
      length = info.getBytes().length;
    }
  }
}
