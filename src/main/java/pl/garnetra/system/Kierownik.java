/*
 * Runs object queries queued by dodajDoKolejki on a pool of daemon threads, at most max(1,
 * taskNmax) at once and at most one per link, where the link number comes from the object's
 * configuration. All shared state (queue, running jobs, busy links, lease waiters) is guarded by
 * this object's monitor. The run loop holds that monitor except while waiting. Each pass it
 * cancels jobs past their deadline, reclaims expired leases, and starts queued jobs whose link is
 * free and not awaited by zajmijLacze. It then sleeps until the nearest deadline or at most 1 s,
 * and notifyAll from new jobs, finished jobs and released leases wakes it early.
 */
package pl.garnetra.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.lacze.Lacze;
import pl.garnetra.serwer.Klient;

/**
 * Wykonuje odpytania obiektów: najwyżej taskNmax naraz, jedno naraz na łącze,
 * każde najdłużej taskTmax ms. Wydaje też dzierżawy łączy do dłuższych prac.
 */
public class Kierownik extends Thread {

	// najdłuższy czas jednego odpytania [ms]
	public int taskTmax = 30000;
	// najwięcej odpytań naraz
	public int taskNmax = 5;

	private final ObjectManager om;
	/**
	 * Jobs whose link is busy are skipped but stay in place, keeping their order for later passes.
	 */
	private final LinkedList<Odpytanie> kolejka = new LinkedList<>();
	/**
	 * Jobs started and neither finished nor expired; its size is what the concurrency limit
	 * counts.
	 */
	private final List<Praca> trwajace = new ArrayList<>();
	// numer łącza -> Praca albo UzycieLacza
	private final Map<Integer, Object> zajete = new HashMap<>();
	// numer łącza -> liczba czekających na dzierżawę (odpytania tego łącza nie startują)
	private final Map<Integer, Integer> czekajace = new HashMap<>();
	/**
	 * A cached pool has no thread limit of its own, so the trwajace size check is the only cap on
	 * parallel jobs.
	 */
	private final ExecutorService pula = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Odpytanie");
		t.setDaemon(true);
		return t;
	});

	public Kierownik(ObjectManager om) {
		super("Kierownik");
		setDaemon(true);
		this.om = om;
	}

	public synchronized void dodajDoKolejki(Odpytanie task) {
		kolejka.add(task);
		notifyAll();
	}

	/**
	 * 0 means no link, config missing or the lookup failed; such jobs never take a link and are
	 * limited only by taskNmax.
	 */
	private int nrLacza(Odpytanie o) {
		try {
			KonfOb k = om.ObjConfig.get(o.obj.nrob);
			return k == null ? 0 : k.lacze;
		} catch (Exception E) {
			return 0;
		}
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				while (!isInterrupted()) {
					long teraz = System.currentTimeMillis();
					// The sleep starts at 1 s and is cut to the nearest deadline, e.g. a job due
					// in 300 ms gives a 300 ms wait.
					long czekaj = 1000;
					for (Iterator<Praca> it = trwajace.iterator(); it.hasNext();) {
						Praca p = it.next();
						if (p.termin <= teraz) {
							// Removing the job here makes its own finally block see remove return
							// false, so it only wakes the loop and does not release a link twice.
							it.remove();
							zwolnij(p.nr, p);
							// cancel(true) interrupts the worker thread; the job stops only if its
							// code reacts to the interrupt.
							if (p.f != null) p.f.cancel(true);
							SZOBLogger.logln("[!][K] Przerwano odpytanie obiektu " + p.o.obj.nrob + " po " + taskTmax + " ms");
						} else czekaj = Math.min(czekaj, p.termin - teraz);
					}
					for (Iterator<Object> it = zajete.values().iterator(); it.hasNext();) {
						// Only leases are checked here; running jobs in the map expire through the
						// trwajace loop above.
						if (!(it.next() instanceof UzycieLacza u)) continue;
						// A lease not renewed through dajLacze or przedluzUzycie is taken back,
						// and notifyAll wakes anyone waiting for that link.
						if (u.termin <= teraz) {
							it.remove();
							notifyAll();
							SZOBLogger.logln("[*][K] Odebrano nieprzedłużoną dzierżawę łącza " + u.nr);
						} else czekaj = Math.min(czekaj, u.termin - teraz);
					}
					// A taskNmax of 0 or below still lets one job run.
					for (Iterator<Odpytanie> it = kolejka.iterator(); it.hasNext() && trwajace.size() < Math.max(1, taskNmax);) {
						Odpytanie o = it.next();
						int nr = nrLacza(o);
						// A link with a lease waiter is skipped too, so queued jobs cannot keep a
						// zajmijLacze caller waiting forever.
						if (nr != 0 && (zajete.containsKey(nr) || czekajace.containsKey(nr))) continue;
						it.remove();
						Praca p = new Praca(o, nr, teraz + taskTmax);
						if (nr != 0) zajete.put(nr, p);
						trwajace.add(p);
						// The job is registered in trwajace and zajete before submit, so even a
						// very fast job finds itself there when it ends.
						p.f = pula.submit(p);
					}
					// wait(0) would wait with no timeout, so at least 1 ms is passed.
					wait(Math.max(1, czekaj));
				}
			}
		} catch (InterruptedException E) {
		}
		// Reached after an interrupt: running jobs are interrupted and queued ones dropped without
		// running.
		pula.shutdownNow();
		synchronized (this) {
			kolejka.clear();
		}
		SZOBLogger.logln("Kierownik zakończył działanie");
	}

	private void zwolnij(int nr, Object kto) {
		// The link is freed only if it is still held by this holder, so a late release from an
		// expired job or a repeated lease release never frees a link now held by someone else.
		if (nr != 0 && zajete.get(nr) == kto) zajete.remove(nr);
		notifyAll();
	}

	/**
	 * Dzierżawi łącze nrLacza, czekając najwyżej limitMs aż będzie wolne.
	 * @return dzierżawa lub null gdy łącza brak albo nie doczekano się
	 */
	public synchronized UzycieLacza zajmijLacze(int nrLacza, Klient kto, int limitMs) throws Exception {
		Lacze l = om.lacza.get(nrLacza);
		// An unknown link returns at once and is never counted as waiting.
		if (l == null) return null;
		long koniec = System.currentTimeMillis() + limitMs;
		// Counting the waiter before the loop stops run from starting new jobs on this link
		// meanwhile.
		czekajace.merge(nrLacza, 1, Integer::sum);
		try {
			while (zajete.containsKey(nrLacza)) {
				long t = koniec - System.currentTimeMillis();
				// Timeout gives null; a limitMs of 0 or below still succeeds if the link is free
				// at once.
				if (t <= 0) return null;
				wait(t);
			}
		} finally {
			// The finally runs on success, timeout and interrupt alike; the entry is removed at
			// zero so the containsKey checks in run see no waiter, and notifyAll lets run retry
			// jobs held back.
			if (czekajace.merge(nrLacza, -1, Integer::sum) == 0) czekajace.remove(nrLacza);
			notifyAll();
		}
		// The lease lasts taskTmax and is pushed forward each time dajLacze is called.
		UzycieLacza u = new UzycieLacza(l, nrLacza, kto, taskTmax);
		zajete.put(nrLacza, u);
		return u;
	}

	/** Kończy dzierżawę; kolejne wywołania dla tej samej dzierżawy nic nie robią. */
	public synchronized void zwolnijLacze(UzycieLacza u) {
		if (u != null) zwolnij(u.nr, u);
	}

	private class Praca implements Runnable {
		final Odpytanie o;
		final int nr;
		final long termin;
		Future<?> f;

		Praca(Odpytanie o, int nr, long termin) {
			this.o = o;
			this.nr = nr;
			this.termin = termin;
		}

		@Override
		public void run() {
			try {
				// Any Throwable is logged, so the finally block always cleans up and the pool
				// thread survives.
				o.run();
			} catch (Throwable T) {
				SZOBLogger.logln("[!][K] Odpytanie obiektu " + o.obj.nrob + ": " + T);
			} finally {
				synchronized (Kierownik.this) {
					// remove is true only if the job has not already expired; then it frees its
					// own link, otherwise it just wakes the loop.
					if (trwajace.remove(this)) zwolnij(nr, this);
					else notifyAll();
				}
			}
		}
	}
}
