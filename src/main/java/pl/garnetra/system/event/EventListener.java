package pl.garnetra.system.event;

/** Odbiorca wszystkich zdarzeń rozsyłanych przez dystrybutora. */
public interface EventListener {

	void eventOccurred(Event e);
}
