package pl.garnetra.agent;

import java.io.IOException;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;

/**
 * Wyjście w stronę serwera centralnego: agent przekazuje dalej, serwer sam jest końcem.
 */
public interface Wyjscie {

	void sendMessage(Message m) throws Exception;

	void sendObject(BaseObject o) throws Exception;

	boolean podlaczony();

	BaseObject odbierz(int timeout) throws IOException;
}
