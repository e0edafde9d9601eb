/*
 * Base for tasks driven by a java.util.Timer: subclasses receive the shared EventDistributor
 * through setED and schedule themselves through setTimer.
 */
package pl.garnetra.system.zadania;

import java.util.Timer;
import java.util.TimerTask;

import pl.garnetra.system.event.EventDistributor;

/**
 * Zadanie/Usluga uruchamiana w niastepnych interwalach czasowych
 *
 */
public abstract class Zadanie extends TimerTask {

    protected EventDistributor ed;

    public abstract void setED(EventDistributor ed);

    public abstract void setTimer(Timer t);

    public abstract String getInfo();
}
