/*
 * Queues events on a daemon thread and passes them, highest priority first, to the subclass's
 * eventReceived. eventOccurred filters by type and inserts under the receiver's lock, then wakes
 * run, which waits for a non-empty list and takes its head. Only the distributor-taking
 * constructor registers the receiver and starts the thread; stopMe interrupts it and makes later
 * events be ignored.
 */
package pl.garnetra.system.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.Agent;


public abstract class EventReceiver extends Thread implements EventListener, Runnable {

	protected final List<Event> events = new ArrayList<>(10);
	protected Agent agent;
	protected EventDistributor distributor;
	protected String name;
	protected int pos;
	private Event item;
	protected int MAX_QUEUE = 500;
	protected boolean stop = false;
	/**
	 * Type codes accepted by spelniaFiltr; null accepts every type.
	 */
	private final byte[] filtr;
	
	public EventReceiver() {
		distributor = null;
		filtr = null;
		name = this.getClass().getSimpleName();
		setDaemon(true);
		this.setName(name);
	}

	public EventReceiver(byte filtr_type[]) {
		filtr = filtr_type;
		if (filtr != null) {
			// binarySearch in spelniaFiltr needs the array sorted.
			Arrays.sort(filtr);
		}
		distributor = null;
		name = this.getClass().getSimpleName();
		setDaemon(true);
		this.setName(name);
	}

	public EventReceiver(EventDistributor eventdistributor, byte filtr_type[]) {
		name = this.getClass().getSimpleName();
		setDaemon(true);
		this.setName(name);
		filtr = filtr_type;
		if (filtr != null) {
			Arrays.sort(filtr);
		}

		distributor = eventdistributor;
		if (distributor != null) {
			distributor.addEventListener(this);
			if (distributor instanceof Agent) {
				agent = (Agent) distributor;
			}
		}
		start();

	}

	public synchronized void eventOccurred(Event event) {
		if (!spelniaFiltr(event.type)) {
			return;
		}
		if (stop) {
			return;
		}
		// pos starts at the tail; ustawWKolejce moves it left to the insertion index.
		pos = events.size();
		if (pos > MAX_QUEUE) {
			return;
		}
		ustawWKolejce(event);
		notifyAll();
	}

	// Inserts the event after the last queued event of equal or higher priority,
	// dropping expired events encountered on the way.
	protected final void ustawWKolejce(Event event) {
		long teraz = System.currentTimeMillis();
		while (pos > 0) {
			item = events.get(pos - 1);
			if ((item.wazn > 0) && (item.wazn < teraz)) {
				events.remove(pos - 1);
				pos--;
				continue;
			}
			// Equal priority stops here too, so events of one priority keep arrival order.
			if (item.priorytet >= event.priorytet) {
				break;
			}
			pos--;
		}
		events.add(pos, event);
		item = null;
	}

	protected final boolean spelniaFiltr(byte type_) {
		if (filtr == null) {
			return true;
		}
		return (Arrays.binarySearch(filtr, type_) >= 0);
	}


	public void run() {
		try {
			if (filtr != null) {
				Arrays.sort(filtr);
			}
			while (true) {
				Event event;
				synchronized (this) {
					while (events.isEmpty()) {
						wait();
					}
					// Removing under the lock but handling outside it lets eventOccurred keep
					// queuing while an event is processed.
					event = events.remove(0);
				}
				try {
					eventReceived(event);
				} catch (Exception e) {
					SZOBLogger.logln("[!!] " + name + ".eventReceived(): " + e.toString());
					SZOBLogger.drukujStos(e);
				}
			}
		} catch (InterruptedException e) {
		}
		SZOBLogger.logln(name + " zako\u0144czy\u0142 dzia\u0142anie");
	}

	public void sendEvent(Event event) {
		// Marks this receiver as the sender before the distributor sees the event; a distributor
		// must be set.
		event.module = this;
		distributor.distribute(event);
	}

	public abstract void eventReceived(Event event);

	protected void stopMe() {
		this.interrupt();
		synchronized (this) {
			stop = true;
			events.clear();
		}
	}

	protected void terminateMe() {
		distributor.removeEventListener(this);
		stopMe();

	}

	public void close() {
		try {
			stopMe();
		} catch (Exception e) {
		}
	}

	public void setEventDistributor(EventDistributor ed) {
		distributor = ed;
	}

}
