/*
 * Runs notification actions on a shared thread pool and logs each outcome. Exceptions stay in
 * their own task.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.garnetra.SZOBLogger;
import pl.garnetra.object.Result;

/**
 * Wykonuje akcje powiadomień w osobnych wątkach; błąd jednej nie wstrzymuje pozostałych.
 */
public class WykonawcaAkcji {
	/**
	 * A cached pool creates threads as needed. Daemon threads do not keep the JVM running.
	 */
	private final ExecutorService pula = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "WykonawcaAkcji");
		t.setDaemon(true);
		return t;
	});

	public void submit(AkcjaPowiadomienia a) {
		if (a == null) return;
		pula.execute(() -> {
			String n = a.getClass().getSimpleName();
			try {
				Result r = a.call();
				// A non-zero Result type is logged with the error marker "[!]".
				SZOBLogger.logln((r != null && r.type != 0 ? "[!][AL] " : "[ ][AL] ") + n + ": " + r);
			} catch (Exception E) {
				SZOBLogger.logln("[!][AL] " + n + ": " + E);
				SZOBLogger.drukujStos(E);
			}
		});
	}

	public void submit(List<AkcjaPowiadomienia> akcje) {
		if (akcje != null) akcje.forEach(this::submit);
	}
}
