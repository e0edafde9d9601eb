/*
 * Queues events delivered by the distributor and handles them one at a time on a daemon thread
 * started with the first event. This keeps eventReceived off the distributor's thread and
 * preserves arrival order. close unregisters, stops the thread and drops pending events; a later
 * event would start a new thread.
 */
package pl.garnetra.baseobject;

import java.util.concurrent.LinkedBlockingQueue;

import pl.garnetra.SZOBLogger;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventListener;

/**
 * Obiekt, który dodatkowo słucha zdarzeń systemu. Zdarzenia obsługuje własny wątek, więc
 * dystrybutor nie czeka.
 */
public abstract class SZOBBaseObjectEventReceiver extends SZOBBaseObject implements EventListener {

	private final LinkedBlockingQueue<Event> kolejka = new LinkedBlockingQueue<>();
	private Thread watek;

	public SZOBBaseObjectEventReceiver() {
		super();
	}

	public abstract void eventReceived(Event e);

	@Override
	public void setSystem(EventDistributor ed) {
		// Unregisters from a previous distributor so the object is not registered with two at
		// once.
		if (system != null && system != ed) system.removeEventListener(this);
		super.setSystem(ed);
		if (ed != null) ed.addEventListener(this);
	}

	@Override
	public void eventOccurred(Event e) {
		// Obiekt bez konfiguracji (np. utworzony tylko dla listy typów) nie obsługuje zdarzeń.
		if (objConf == null) return;
		// The lock ensures concurrent events start only one thread, and close cannot clear the
		// queue halfway through an add.
		synchronized (kolejka) {
			if (watek == null) {
				watek = new Thread(this::obsluga, "Zdarzenia-" + name);
				watek.setDaemon(true);
				watek.start();
			}
			kolejka.add(e);
		}
	}

	private void obsluga() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// take blocks until an event arrives; the interrupt sent by close ends the loop
				// through InterruptedException.
				Event e = kolejka.take();
				try {
					eventReceived(e);
				} catch (Exception ex) {
					// A failing event is logged, and the thread goes on with the next one.
					SZOBLogger.logln("[!] " + name + ": " + ex);
				}
			}
		} catch (InterruptedException ie) {
		}
	}

	@Override
	public void close() {
		if (system != null) system.removeEventListener(this);
		synchronized (kolejka) {
			if (watek != null) watek.interrupt();
			watek = null;
			kolejka.clear();
		}
	}
}
