package pl.garnetra.system.zadania;

import java.util.Timer;

import pl.garnetra.system.event.EventDistributor;

/**
 * Abstrakcyjne zadanie okesowe - czas aktywacji podawany recznie
 *
 */
public abstract class ZadanieOkresowe extends Zadanie {

    @Override
    public void setED(EventDistributor ed) {
        this.ed = ed;
    }

    @Override
    public void setTimer(Timer t) {
        // First run after 1 s, then every getOkres() ms; schedule rejects a period of 0 or less.
        t.schedule(this, 1000, getOkres());
    }

    public abstract long getOkres(); // okres w ms
}
