/*
 * Base for server-side clients: it adds a lazily created Properties map and abstract send methods
 * to Uzytkownik. Static blocks build two shared Atrapa clients once. The system client has nruzy
 * -2, status 255 and ".*" in three permission lists, while the anonymous client has nruzy 0 and
 * status 0. start and koniec do nothing here.
 */
package pl.garnetra.serwer;

import java.util.Properties;

import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;

public abstract class Klient extends Uzytkownik implements MessageListener {

    private static final Klient SYSTEM_KLIENT;

    static {
        SYSTEM_KLIENT = new Atrapa(-2);
        SYSTEM_KLIENT.name = "system";
        SYSTEM_KLIENT.pass = "";
        SYSTEM_KLIENT.nazwaWys = "System SZOB";
        SYSTEM_KLIENT.status = 255;
        final String all = ".*";
        // uprObie is set to null, while the other three lists each get ".*".
        SYSTEM_KLIENT.uprObie = null;
        SYSTEM_KLIENT.uprSchem.add(all);
        SYSTEM_KLIENT.uprRap.add(all);
        SYSTEM_KLIENT.uprInne.add(all);
        SYSTEM_KLIENT.nruzy = -2;
    }
    private static final Klient ANONIM_KLIENT;

    static {
        ANONIM_KLIENT = new Atrapa(-1);
        ANONIM_KLIENT.name = "anonim";
        ANONIM_KLIENT.pass = "";
        ANONIM_KLIENT.nazwaWys = ANONIM_KLIENT.name;
        ANONIM_KLIENT.status = 0;
        ANONIM_KLIENT.nruzy = 0;
    }
    private Properties info;

    public Klient(int nrkli) {
        this.nrkli = nrkli;
    }

    public Klient() {
        id = 26;
    }

    public static Klient getSystemKlient() {
        return SYSTEM_KLIENT;
    }

    public static Klient getAnonimKlient() {
        return ANONIM_KLIENT;
    }

    public static Klient atrapa(int nruzy, int nrkli) {
        Atrapa a = new Atrapa(nrkli);
        a.nruzy = nruzy;
        return a;
    }

    abstract public void sendMessage(Message msg);

    abstract public void sendObject(BaseObject obj);

    synchronized public void start() {
    }

    public void koniec() {
    }

    public Properties getInfo() {
        return info;
    }

    /**
     * Returns null until setInfo has run at least once.
     */
    public String getInfo(String klucz) {
        if (info == null) {
            return null;
        }
        return info.getProperty(klucz);
    }

    public void setInfo(String klucz, String wart) {
        if (info == null) {
            info = new Properties();
        }
        // A null value still creates the map but is not stored, because Properties rejects null
        // values; an existing key then keeps its old value.
        if (wart != null) info.setProperty(klucz, wart);
    }
}
