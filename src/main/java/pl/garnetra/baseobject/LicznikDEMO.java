/*
 * Simulates a polled meter for demonstrations. setConfig reads the delay, error, alarm and event
 * percentages. Each updateState sleeps, then draws one random number that decides a failure, a
 * one-poll alarm in "#a0" and an event, and then adds a random step to the integer value. setState
 * and the nested Kasuj action reset the value to zero and send an event.
 */
package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.SystemEvent;

/// Symulator licznika do celów demonstracyjnych
public class LicznikDEMO extends SZOBBaseObject {
    /**
     * Poll delay, configured in seconds and held in milliseconds after setConfig.
     */
    int t = 0;
    int err = 0;
    int al = 0;
    int zas = 0;
    boolean deb = false;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        try {
            // All four reads share one try, so a value that fails to parse silently keeps its
            // previous setting, and so does every later one in the block; zas is read outside the
            // try and is unaffected.
            deb = ConfigUtil.getBoolConfParam(conf, "deb", false);
            t = Integer.parseInt(conf.wartosc("t", t).toString());
            t *= 1000;
            err = Integer.parseInt(conf.wartosc("err", err).toString());
            al = Integer.parseInt(conf.wartosc("al", al).toString());
        } catch (Exception e) {
        }
        zas = ConfigUtil.getIntConfParam(conf, "zas", zas);
    }

    @Override
    public void updateState() throws Exception {
        if (deb) SZOBLogger.logln("Odpytywanie licznika " + name + " ...");
        Thread.sleep(t);
        // Draws 1 to 101 and uses the same draw for error, alarm and event, so they are nested:
        // with err 10 and al 20, a poll throws for draws up to 9 and sets the alarm only for draws
        // 10 to 19.
        int i = Math.round((float) (Math.random() * 100)) + 1;
        if (err > i) throw new ExecutionException("Błąd udczytu z licznika");
        // The alarm is cleared on every poll that gets this far, so it lasts until the next one.
        remove("#a0");
        if (al > i) this.setValue("#a0", "Alarm licznika");
        if (zas > i) {
            SystemEvent evt = new SystemEvent();
            evt.level = 1;
            evt.source = Klient.getSystemKlient();
            evt.nrob = nrob;
            evt.typZd = 24;
            evt.p1 = 2;
            sendEvent(evt);
        }
        // The step is 0 to 50 shifted down by 20 and floored at 0, giving 0 to 30, so a draw of 35
        // adds 15. If the current value can't be read as an int, the counter restarts at 0.
        i = Math.round((float) (Math.random() * (50)));
        if (i < 20) i = 0;
        else i -= 20;
        try {
            int war = getIntValue();
            setValue(war + i);
        } catch (Exception E) {
            setValue(0);
        }
        if (deb) SZOBLogger.logln("Odpytano licznik " + name);
    }

    @Override
    public void setState(SZOBValue obj) throws Exception {
        if (deb) SZOBLogger.logln("Kasowanie licznika " + name + " ...");
        getSource();
        // obj is ignored, and failures in the reset or the event are swallowed.
        try {
            setValue(0);
            SystemEvent evt = new SystemEvent();
            evt.level = 1;
            evt.source = uzy;
            evt.nrob = nrob;
            evt.typZd = 24;
            evt.p1 = 6;
            sendEvent(evt);
        } catch (Exception e) {
        }
        if (deb) SZOBLogger.logln("Skasowano licznik " + name);
    }

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addIntParametr("t", 0, 100, 0);
        form.addParametrLabel("t", "Wykonanie [s]");

        form.addIntParametr("err", 0, 100, 0);
        form.addParametrLabel("err", "Błędy [%]");

        form.addIntParametr("zas", 0, 100, 0);
        form.addParametrLabel("zas", "Zasłonięcia[%]");

        form.addBoolParametr("deb", false);
        form.addParametrLabel("deb", "Debug");

        form.addSeparator("Alarmy");

        form.addIntParametr("al", 0, 100, 0);
        form.addParametrLabel("al", "Występowanie [%]");
        return form.getForm();
    }

    @Override
    public void close() {
        if (deb) SZOBLogger.logln("Zamykanie obiektu " + name);
    }

    /// Akcja która kasuje wybrany obiekt
    /**
     * Konfiguracja:
     * <br>obiekt
     */
    public static class Kasuj extends Akcja {

        @Override
        public void setConfig(Atrybuty conf) throws Exception {
        }

        /**
         * Resets the target through setState(0); close below also closes the target object.
         */
        @Override
        public void updateState() throws Exception {

            if (obiekt != null) {
                obiekt.setState(0);
            }
        }

        @Override
        public void close() {
            if (obiekt != null) obiekt.close();
        }
    }
}
