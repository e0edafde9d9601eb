package pl.garnetra;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import pl.garnetra.baseobject.DHIPC;
import pl.garnetra.baseobject.KameraIP;

public class Autentykator extends Authenticator {

    private final Map<String, Object> mapa = new HashMap<>();

    public Autentykator() {
    }

    /**
     *
     * @param serwer serwer w postaci "proto://host:port", gdzie proto=http,
     * https, port moze byc pominięty
     * @param dhipc
     */
    public void dodaj(String serwer, Object dhipc) {
        mapa.put(serwer, dhipc);
    }

    /**
     *
     * @param urlS URL w postaci "proto://host:port/path", gdzie proto=http,
     * https, port moze byc pominięty
     * @param dhipc
     * @throws MalformedURLException
     */
    public void dodajUrl(String urlS, Object dhipc) throws MalformedURLException {
        URL url = new URL(urlS);
        int port = url.getPort();
        String serwer = url.getProtocol() + "://" + url.getHost();
        if (port > 0 && port != 80) {
            serwer += ":" + port;
        }
        mapa.put(serwer, dhipc);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        URL url = getRequestingURL();
        int port = url.getPort();
        String serwer = url.getProtocol() + "://" + url.getHost();
        if (port > 0 && port != 80) {
            serwer += ":" + port;
        }

        Object ob = mapa.get(serwer);
        if (ob instanceof DHIPC) {
            DHIPC dh = (DHIPC) ob;
            return new PasswordAuthentication(dh.nazwa, dh.haslo.toCharArray());
        } else if (ob instanceof KameraIP) {
            KameraIP kIP = (KameraIP) ob;
            return new PasswordAuthentication(String.valueOf(kIP.objConf.konf.wartosc("nazwa")),
                    String.valueOf(kIP.objConf.konf.wartosc("haslo")).toCharArray());
        } else if (ob instanceof PasswordAuthentication) {
            return (PasswordAuthentication) ob;
        } else {
            // Any server not in the map gets no credentials.
            return null;
        }
    }
    private static Autentykator instance;
    private static final Object lock = new Object();

    public static Autentykator instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Autentykator();
                    // Registering as the JVM default makes every later URL connection that asks
                    // for credentials come here.
                    Authenticator.setDefault(instance);
                }
            }
        }
        return instance;
    }
}
