package pl.garnetra.system;

import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.zadania.Zadanie;

/**
 * Zegar systemu: rozsyła co minutę zdarzenie 27, o północy zdarzenie 28
 * i uruchamia zadania z pakietu zadania.
 */
public class Minutnik extends Timer {

	private static volatile Minutnik instancja;
	private final EventDistributor ed;

	public Minutnik(EventDistributor ed) {
		super("Minutnik", true);
		this.ed = ed;
		instancja = this;
		schedule(new TimerTask() {
			public void run() {
				rozeslij((byte) 27);
			}
		}, 60000, 60000);
		zaplanujPolnoc();
	}

	public static synchronized Minutnik getInstance(EventDistributor ed) {
		if (instancja == null) new Minutnik(ed);
		return instancja;
	}

	public static Minutnik getInstance() {
		return instancja;
	}

	// planowane co dobę od nowa, by północ zgadzała się przy zmianie czasu
	private void zaplanujPolnoc() {
		long polnoc = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		schedule(new TimerTask() {
			public void run() {
				zaplanujPolnoc();
				rozeslij((byte) 28);
			}
		}, new Date(polnoc));
	}

	private void rozeslij(byte typ) {
		Event e = new Event(typ);
		e.source = Klient.getSystemKlient();
		try {
			ed.distribute(e);
		} catch (Exception E) {
			// wyjątek w zadaniu zatrzymałby cały timer
			SZOBLogger.logln("[!] Minutnik, zdarzenie " + typ + ": " + E);
		}
	}

	/** Tworzy i uruchamia wszystkie zadania (podklasy Zadanie) z pakietu pl.garnetra.system.zadania. */
	public void uruchomZadania() {
		for (Class<?> k : SZOBSystem.listaKlas("pl/garnetra/system/zadania", "pl.garnetra.system.zadania.Zadanie")) {
			if (Modifier.isAbstract(k.getModifiers())) continue;
			try {
				Zadanie z = (Zadanie) k.getDeclaredConstructor().newInstance();
				z.setED(ed);
				z.setTimer(this);
				SZOBLogger.logln("[ ] Zadanie " + k.getSimpleName() + ": " + z.getInfo());
			} catch (Exception E) {
				SZOBLogger.logln("[!] Uruchamianie zadania " + k.getName() + ": " + E);
			}
		}
	}
}
