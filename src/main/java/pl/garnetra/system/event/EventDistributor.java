package pl.garnetra.system.event;

import java.util.List;

/** Dystrybutor zdarzeń (Agent, Serwer). */
public interface EventDistributor {

	void distribute(Event e);

	void addEventListener(EventListener l);

	void removeEventListener(EventListener l);

	void removeEventListeners();

	String getName();

	/** Odbiorca o podanej nazwie wątku lub null. */
	EventReceiver getReceiver(String name);

	/** Wszyscy odbiorcy danego typu w kolejności rejestracji (pusta lista gdy brak). */
	List<EventReceiver> getReceiver(Class typ);

	void distributeTo(Event e, String name);

	void koniec();

	void restart();
}
