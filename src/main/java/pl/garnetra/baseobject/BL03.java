/*
 * Polls a counter device over a serial link, or over a bus taken from it, and stores the count as
 * this object's value. It also turns status flag bits in the device reply into alarm values,
 * system events and log lines. setConfig must run before updateState or setState, because it
 * creates the protocol object bl03 that both use; each of those two calls binds the current link
 * to bl03 again. setState writes a screen title, a message or a restart to the device, or clears
 * the counter. getForm describes the parameters that setConfig reads.
 */
package pl.garnetra.baseobject;

import java.util.Calendar;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.agent.LinkException;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.lacze.LaczeSzeregowe;
import pl.garnetra.lacze.Licznik;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.NoAnsException;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.SystemEvent;

public class BL03 extends SZOBBaseObject {
    private static final String DZIEL = "dziel";
    private static final String LX = "lx";
    private static final String MARTWE = "martwe";
    private static final String TIMEOUT = "timeout";
    private static final String IGNORUJBC = "ignorujbc";
    /**
     * Milliseconds; setConfig reads the setting in seconds and multiplies it, so 5 becomes 5000.
     */
    private int timeout = 10000;
    private int lx = 0;
    private boolean martwe = false;
    private boolean dziel = false;
    private boolean ignorujbc = false;
    private boolean igndzien = true;
    private pl.garnetra.profibus.pbs.BL03 bl03;
    /**
     * Number of retries after the first attempt; with the loop in updateState this gives two reads
     * in total.
     */
    private final int ponow = 1;
    private final int czekaj_ponow = 100;
    private LaczeSzeregowe laczes;


    public BL03() {
    }

    /**
     * Rebuilds bl03 on every call, so a link bound earlier has to be set again; updateState and
     * setState do this on each call.
     */
    public void setConfig(Atrybuty conf) throws Exception {
        timeout = ConfigUtil.getIntConfParam(conf, TIMEOUT, 10)*1000;
        martwe = ConfigUtil.getBoolConfParam(conf, MARTWE, false);
        lx = ConfigUtil.getIntConfParam(conf, LX, 0);
        dziel = ConfigUtil.getBoolConfParam(conf, DZIEL, dziel);
        ignorujbc = ConfigUtil.getBoolConfParam(conf, IGNORUJBC, ignorujbc);
        igndzien = ConfigUtil.getBoolConfParam(conf, "igndzien", igndzien);
        bl03 = new pl.garnetra.profibus.pbs.BL03();
        bl03.outp = new byte[1];
        bl03.outp[0] = 0;
    }


    public void updateState() throws Exception {
        // A link is required, and only a LaczeSzeregowe link is accepted; any other kind ends in
        // the exception at the bottom of the method.
        if (lacze == null) throw new ExecutionException("Obiekt wymaga łącza.");
        if (lacze instanceof LaczeSzeregowe) {
            laczes = (LaczeSzeregowe)lacze;
            if (lacze instanceof Licznik) {
                Licznik licznik = (Licznik) lacze;
                // When the counter link exposes a bus data layer, bl03 talks through that;
                // otherwise it uses the serial link directly.
                pl.garnetra.profibus.DataLayer dataLayer = licznik.dajMagistrale();
                if (dataLayer != null)
                    bl03.setM(dataLayer);
                else
                    bl03.setLacze(laczes);
            } else
                bl03.setLacze(laczes);
            //pobierz wartosc z telegramu
            int r = 0;
            // Trace: r goes from 0 to 1 and the read is tried; on NoAnsException r is 1, within
            // ponow, so it sleeps and loops; the second try makes r equal 2, and a second failure
            // throws.
            while (r++ <= ponow) try {
                int stan = 0;
                stan = bl03.stan(timeout, (byte) lx);
                if (lx > 0 && dziel) {
                    // The count is halved as unsigned, so 7 becomes 3, but only for a numbered
                    // counter (lx above 0) with dziel set.
                    stan >>>= 1;
                }
                setValue(stan);
                break;
            } catch (NoAnsException nae) {
                if (r <= ponow) {
                    Thread.sleep(czekaj_ponow);
                    continue;
                } else {
                    java.lang.String msg = "Licznik nie odpowiada";
                    // With martwe set, a LinkException carries the link, so the caller can treat
                    // the link as dead; otherwise only this read fails.
                    if (martwe) {
                        throw new LinkException(msg, nae, lacze);
                    } else {
                        throw new ExecutionException(msg);
                    }
                }
            } catch (Exception E) {
                // Any other failure is rethrown as ExecutionException, using toString when the
                // message is null.
                java.lang.String s = E.getMessage();
                if (s == null) s = E.toString();
                throw new ExecutionException(s);
            }
            // f holds the status flags. It stays 0 unless a reply branch below fills it, and then
            // no flag actions run.
            byte f = 0;
            boolean dzien = false;
            // dzien becomes true when there is no stored last value, or when the last value came
            // from an earlier day than today.
            if (igndzien) try {
                if (system instanceof SerwerSystemu) {
                    SerwerSystemu ss = (SerwerSystemu) system;
                    ObjectManager om = ss.objMan;
                    java.util.Calendar c;
                    SZOBObj ost = om.lastValue.get(nrob);
                    if (ost == null)
                        dzien = true;
                    else {
                        c = java.util.Calendar.getInstance();
                        // The day key is year*1000 plus day of year, so day 365 of year Y gives
                        // Y*1000+365, which is less than (Y+1)*1000+1; across a year change this
                        // still orders correctly.
                        int teraz = c.get(c.YEAR) * 1000 + c.get(c.DAY_OF_YEAR);
                        c.setTimeInMillis(ost.time);
                        if (c.get(c.YEAR) * 1000 + c.get(c.DAY_OF_YEAR) < teraz)
                            dzien = true;
                    }
                }
            } catch (Exception E) {
                // A failure here is only logged, and dzien stays false, so nothing is ignored.
                SZOBLogger.logln("[!][BL03] " + name + ": " + E);
            }
            // For reply type 18 or 19, byte 5 is read as the flags; bit 1 sets the #a1 alarm and
            // sends a p1=3 event.
            if ((bl03.imp[0] == (byte) 18) || (bl03.imp[0] == (byte) 19)) {
                f = bl03.imp[5];
                if ((f & 1) > 0) {
                    setValue("#a1", "Zasłonięte czujniki");
                    SystemEvent evt = new SystemEvent();
                    evt.level = 1;
                    evt.source = Klient.getSystemKlient();
                    evt.nrob = nrob;
                    evt.typZd = 24;
                    evt.p1 = 3; // są zasłonięte
                    sendEvent(evt);
                }
                // Bit 64 is checked only for reply type 19, and is skipped entirely when ignorujbc
                // is set.
                if ((bl03.imp[0] == (byte) 19) && !ignorujbc) {
                    if ((f & 64) > 0) {
                        setValue("#a2", "Odłączone czujniki");
                        SystemEvent evt = new SystemEvent();
                        evt.level = 1;
                        evt.source = Klient.getSystemKlient();
                        evt.nrob = nrob;
                        evt.typZd = 24;
                        evt.p1 = 5; // Brak czujników
                        sendEvent(evt);
                    }
                }
            }
            // Byte 6 replaces f whenever the reply is long enough, so the later checks act on byte
            // 6, not byte 5.
            if (bl03.imp != null && bl03.imp.length > 6) f = bl03.imp[6];
            if ((f & 1) > 0) {
                SystemEvent evt = new SystemEvent();
                evt.level = 1;
                evt.source = Klient.getSystemKlient();
                evt.nrob = nrob;
                evt.typZd = 24;
                // Bit 1 of the flags sends a p1=1 event and sets no alarm value.
                evt.p1 = 1;
                sendEvent(evt);
            }
            // When bits 2 and 4 are both set, only the p1=2 event is sent. On a new day with
            // igndzien set, the #a1 alarm is skipped, and it is never set over an existing #a1
            // value. Otherwise bits 2 and 4 are handled one by one below.
            if ((f & 6) == 6) {
                if (igndzien && dzien) {
                    SZOBLogger.logln("[.] " + name + " ignoruje zasłonięcie");
                } else {
                    if (getValue("#a1") == null) setValue("#a1", "Czujniki były zasłonięte");
                }
                SystemEvent evt = new SystemEvent();
                evt.level = 1;
                evt.source = Klient.getSystemKlient();
                evt.nrob = nrob;
                evt.typZd = 24;
                evt.p1 =2; // były zasłonięte
                sendEvent(evt);
            } else {
                if ((f & 2) > 0) {
                    setValue("#a1", "Zasłonięte czujniki");
                    SystemEvent evt = new SystemEvent();
                    evt.level = 1;
                    evt.source = Klient.getSystemKlient();
                    evt.nrob = nrob;
                    evt.typZd = 24;
                    evt.p1 = 3; // są zasłonięte
                    sendEvent(evt);
                }
                if ((f & 4) > 0) {
                    SystemEvent evt = new SystemEvent();
                    evt.level = 1;
                    evt.source = Klient.getSystemKlient();
                    evt.nrob = nrob;
                    evt.typZd = 24;
                    evt.p1 = 4;
                    sendEvent(evt);
                }
            }
            // Bits 8, 16 and 32 are only logged and raise no event.
            if ((f & 8) > 0) SZOBLogger.logln("[.] Zapis do eeprom - " + name);
            if ((f & 16) > 0) SZOBLogger.logln("[!] Blad danych - " + name);
            if ((f & 32) > 0) SZOBLogger.logln("[!] Blad komunikacji - " + name);
        } else throw new ExecutionException("Nieprawidlowy rodzaj łącza.");
    }

    public void setState(SZOBValue obj) throws Exception {
        //pobierz wartość z obiektu
        getSource();
        if (lacze == null) throw new ExecutionException("Obiekt wymaga łącza.");
        if (lacze instanceof LaczeSzeregowe) {
            laczes = (LaczeSzeregowe)lacze;
            // Unlike updateState, this always binds the serial link directly and never the bus
            // data layer.
            bl03.setLacze(laczes);
            // The value chooses one action, checked in this order: a plain string sets the title,
            // a "kom" string sends a message, a "restart" string restarts the device, and anything
            // else clears counter lx.
            if (obj.getValue() instanceof StringObj) {
                //ustaw tytuł ekranu
                java.lang.String str = ((StringObj) obj.getValue()).str;

                bl03.ustawTytul(timeout, str);
            } else if (obj.getValue("kom") instanceof StringObj) {
                //ustaw komunikat
                java.lang.String str = ((StringObj) obj.getValue("kom")).str;
                bl03.ustawKomunikat(timeout, str, 255, (byte) 1, (byte) 1);
            } else if (obj.getValue("restart") instanceof StringObj) {
                java.lang.String str = ((StringObj) obj.getValue("restart")).str;
                // Any string other than "1" under "restart" does nothing.
                if ("1".equals(str)) bl03.restart(timeout);
            } else {
                try {
                    bl03.kasuj(timeout, (byte) lx);
                } catch (NoAnsException nae) {
                    java.lang.String msg = "Licznik nie odpowiada";
                    if (martwe) throw new LinkException(msg, nae, lacze);
                    else throw new ExecutionException(msg);
                } catch (Exception E) {
                    java.lang.String s = E.getMessage();
                    if (s == null) s = E.toString();
                    throw new ExecutionException(s);
                }
                // The value is reset to 0 and the event sent only after kasuj has succeeded; on
                // failure the exceptions above leave the value unchanged.
                setValue(0);
                SystemEvent evt = new SystemEvent();
                evt.level = 1;
                // The source of this event is the object's user, whereas updateState reports its
                // events from the system client.
                evt.source = this.uzy;
                evt.nrob = nrob;
                evt.typZd = 24;
                evt.p1 = 6;//skasowano liczniki
                sendEvent(evt);
            }
        } else throw new ExecutionException("Nieprawidlowy rodzaj łącza.");
    }

    /**
     * The keys match those read by setConfig; the timeout range here is given in seconds, 1 to 30.
     */
    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addIntParametr(TIMEOUT, 1, 30, 5);
        form.addParametrLabel(TIMEOUT, "Limit czasu [s]");

        form.addBoolParametr(MARTWE, false);
        form.addParametrLabel(MARTWE, "Rozłącz martwe");
        form.addParametrInfo(MARTWE, "Jeśli licznik nie odpowiada łącze uznawane jest za nieaktywne - bedzie rozłączone.");

        form.addSeparator("Licznik wielowejściowy");
        // Counters 1 to 10 pick a separate per-input counter, and dziel only applies to these.
        form.addIntParametr(LX, 0, 10, 0);
        form.addParametrLabel(LX, "Nr licznika");
        form.addParametrInfo(LX, "Jesli urządzenie posiada osobne liczniki dla każdego wejścia.");

        form.addBoolParametr(DZIEL, false);
        form.addParametrLabel(DZIEL, "Podziel/2");

        form.addSeparator("Inne");
        form.addBoolParametr(IGNORUJBC, false);
        form.addParametrLabel(IGNORUJBC, "Ignoruj brak cz.");
        form.addBoolParametr("igndzien", true);
        form.addParametrLabel("igndzien", "Ignoruj nowy dzień");
        form.addParametrInfo("igndzien", "Ignoruj alarmy na początek dnia");

        return form.getForm();
    }

    /**
     * Releases nothing: the link is not owned by this object and is not closed here.
     */
    public void close() {
    }
}
