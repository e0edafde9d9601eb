/*
 * GET and PUT behave the same way. Each one logs the request header names and reads the first line
 * of the body. If that line exists, it is parsed as JSON, the parsed type is logged and
 * {"result":"ok"} is written.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;

import org.json.simple.parser.JSONParser;

import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.modul.BramaREST;

public class Login extends RestHendler
{
    public Login(SerwerSystemu SZOB, BramaREST rest, String context)
    {
        super(SZOB, rest, context);
    }

    @Override
    public void GET(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
    {
        // tylko nazwy nagłówków, bez wartości (mogą zawierać dane uwierzytelniające)
        System.out.println("NAGLOWEK:"+ex.getRequestHeaders().keySet());
        
        // Only the first line is read, decoded with the platform's default charset, so JSON spread
        // over several lines fails to parse and the ParseException propagates; an empty body
        // writes nothing.
        BufferedReader we = new BufferedReader(new InputStreamReader(ex.getRequestBody()));

        String s = we.readLine();
        System.out.println("GET s.length:="+(s != null ? s.length() : 0));
        if (s != null)
        {
            JSONParser parser = new JSONParser();
            
            Object obj = parser.parse(s);
            
            System.out.println("we:"+(obj != null ? obj.getClass().getSimpleName() : null));
            
            wr.write("{\"result\":\"ok\"}");
        }
    }
    
  @Override
    public void PUT(Writer wr, String[] pr, Object objWe, RestKlient kli, HttpExchange ex) throws Exception
    {
        // tylko nazwy nagłówków, bez wartości (mogą zawierać dane uwierzytelniające)
        System.out.println("NAGLOWEK:"+ex.getRequestHeaders().keySet());
        
        // Mirrors GET line for line, so the same single-line and empty-body behaviour applies.
        BufferedReader we = new BufferedReader(new InputStreamReader(ex.getRequestBody()));

        String s = we.readLine();
        System.out.println("PUT s.length:="+(s != null ? s.length() : 0));
        if (s != null)
        {
        JSONParser parser = new JSONParser();
            
        Object obj = parser.parse(s);
            
        System.out.println("we:"+(obj != null ? obj.getClass().getSimpleName() : null));

        wr.write("{\"result\":\"ok\"}");
        }
    }

}
