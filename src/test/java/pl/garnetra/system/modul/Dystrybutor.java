/*
 * Implements EventDistributor inside the test process: distribute records every event in zdarzenia
 * and then calls each listener on the caller's thread, so a module loaded with it reacts
 * synchronously and tests can search the recorded events afterwards. The copy-on-write lists let
 * one thread read or add while another distributes. czekaj is the polling helper the module tests
 * share.
 */
package pl.garnetra.system.modul;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventListener;
import pl.garnetra.system.event.EventReceiver;

// Testy: dystrybutor zdarzen w procesie testu - rozsyla do sluchaczy i zapamietuje rozeslane zdarzenia.
public class Dystrybutor implements EventDistributor {
	public final List<Event> zdarzenia = new CopyOnWriteArrayList<>();
	private final List<EventListener> sluchacze = new CopyOnWriteArrayList<>();

	public void distribute(Event e) {
		// The event is recorded before delivery, so events that a listener distributes in response
		// come after it in the list.
		zdarzenia.add(e);
		for (EventListener l : sluchacze) l.eventOccurred(e);
	}

	public void addEventListener(EventListener l) {
		sluchacze.add(l);
	}

	public void removeEventListener(EventListener l) {
		sluchacze.remove(l);
	}

	public void removeEventListeners() {
		sluchacze.clear();
	}

	public String getName() {
		return "test";
	}

	public EventReceiver getReceiver(String name) {
		// Returns the first receiver with that name, or null.
		for (EventListener l : sluchacze) if (l instanceof EventReceiver && ((EventReceiver) l).getName().equals(name)) return (EventReceiver) l;
		return null;
	}

	public List<EventReceiver> getReceiver(Class typ) {
		List<EventReceiver> r = new ArrayList<>();
		// Each match is cast to EventReceiver, so typ has to be a receiver type.
		for (EventListener l : sluchacze) if (typ.isInstance(l)) r.add((EventReceiver) l);
		return r;
	}

	public void distributeTo(Event e, String name) {
		EventReceiver r = getReceiver(name);
		if (r != null) r.eventOccurred(e);
	}

	public void koniec() {
		// Only receivers are closed; plain listeners stay registered.
		for (EventListener l : sluchacze) if (l instanceof EventReceiver) ((EventReceiver) l).close();
	}

	public void restart() {
	}

	/** Czeka az warunek bedzie spelniony (do ms milisekund). */
	public static boolean czekaj(java.util.function.BooleanSupplier w, long ms) throws InterruptedException {
		long k = System.currentTimeMillis() + ms;
		while (!w.getAsBoolean() && System.currentTimeMillis() < k) Thread.sleep(50);
		// The condition is checked once more after the deadline, so one met during the last sleep
		// still returns true.
		return w.getAsBoolean();
	}
}
