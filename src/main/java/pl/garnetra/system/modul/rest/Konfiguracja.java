/*
 * Lets REST clients read, replace and reload the server configuration file serwer.conf in the
 * working directory. POST with segment config and a text/plain body writes the body to a temporary
 * file, moves it over serwer.conf and restarts the server. GET config streams the file back as
 * text, and GET restart restarts without changing it. Any other path or content type is answered
 * with a 400 RestException.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.modul.BramaREST;

/**
 * Obsługa żądań dotyczących konfiguracji serwera SZOB.
 */
public class Konfiguracja extends RestHendler
{

    public Konfiguracja(SerwerSystemu SZOB, BramaREST rest, String context)
    {
        super(SZOB, rest, context);
    }
    
    @Override
    public void POST(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception
    {
        List h = ex.getRequestHeaders().get("Content-Type");
        
        // The Content-Type check uses the first header value and ignores both case and any
        // parameters after ';', so "Text/Plain; charset=utf-8" passes.
        if (pr.length >= 3 && "config".equals(pr[2]) && h != null && "text/plain".equalsIgnoreCase(String.valueOf(h.get(0)).split(";")[0].trim()))
        {
            InputStream is = ex.getRequestBody();
            // The body is copied byte for byte to serwer.conf.tmp first, so serwer.conf is
            // replaced only after the whole upload has been written.
            try (OutputStream w = new FileOutputStream("serwer.conf.tmp"))
            {
                byte buf[] = new byte[256];
                int n;

                while ((n = is.read(buf)) != -1)
                    w.write(buf, 0, n);

                w.flush();
            }
            // REPLACE_EXISTING lets the move overwrite the current file, and the restart that
            // follows runs with the new contents.
            Files.move(Paths.get("serwer.conf.tmp"), Paths.get("serwer.conf"), StandardCopyOption.REPLACE_EXISTING);
            
            rest.SS.restart();
        } 
        else
            throw new RestException(400,"Nieprawidłowa składnia");
    }

    @Override
    public void GET(Writer wr, String[] pr, Object obj, RestKlient kli, HttpExchange ex) throws Exception
    {
        if (pr.length >= 3)
        {
            switch (pr[2])
            {
                case "config":
                    pobranieKonfiguracji(wr, ex);
                    break;
                    
                case "restart":
                    // No response body is written for restart.
                    rest.SS.restart();
                    break;
                    
                 default:   throw new RestException(400,"Nieprawidłowa składnia");
            }
        }
        else
            throw new RestException(400,"Nieprawidłowa składnia");
    }

    /**
     * Wysyła zawartość pliku serwer.conf jako text/plain.
     */
    private void pobranieKonfiguracji(Writer wr, HttpExchange ex) throws Exception
    {
        // The file is opened before any header is added, so a missing file throws before a status
        // is sent.
        try (Reader r = new InputStreamReader(new FileInputStream("serwer.conf"),"utf8"))
        {
            Headers hd = ex.getResponseHeaders();
            
            hd.add("Content-Type", "text/plain; charset=utf-8");
            hd.add("Cache-Control", "no-cache"); 
            hd.add("Pragma", "no-cache");
            
            if (rest.corsHeader != null)
                hd.add("Access-Control-Allow-Origin", rest.corsHeader);
                
            // A length of 0 tells HttpServer the body length is unknown and will be sent chunked,
            // which suits streaming the file in 255-char pieces.
            ex.sendResponseHeaders(200, 0);        //zakończenie nagłówka
            
            char[] buf = new char[255];
            
            int n;
            
            while ((n = r.read(buf)) != -1)
                wr.write(buf, 0, n);
            
            wr.flush();
        }
    }
}
