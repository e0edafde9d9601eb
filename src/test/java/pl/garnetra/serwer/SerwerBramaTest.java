package pl.garnetra.serwer;

import static org.junit.Assert.*;

import org.junit.Test;

import pl.garnetra.MD5;
import pl.garnetra.Proces;
import pl.garnetra.SZOBSystem;
import pl.garnetra.object.Login;

// Brama TCP: klienci zrywajacy polaczenie naraz nie blokuja przyjmowania nowych (sprawdzLacza usuwa ich podczas przegladania).
public class SerwerBramaTest {

	static SZOBSystem admin(int port) throws Exception {
		SZOBSystem k = new SZOBSystem(null);
		k.polacz("127.0.0.1", port);
		assertTrue(k.loguj(new Login("admin", MD5.koduj("admin"), (byte) 3)));
		return k;
	}

	@Test
	public void zerwaniaNarazNieBlokujaBramy() throws Exception {
		int port = Proces.wolnyPort();
		try (Proces s = Proces.serwer(Proces.konf(port))) {
			SZOBSystem[] k = { admin(port), admin(port), admin(port) };
			for (SZOBSystem x : k) x.lacze.zamknij();
			Thread.sleep(500);
			admin(port).koniec(); // bez poprawki: "Serwer nie reaguje" (watek bramy krazy w sprawdzLacza)
			assertFalse(s.log(), s.log().contains("ConcurrentModificationException"));
		}
	}
}
