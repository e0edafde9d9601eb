/*
 * Checks the TCP gateway wire format by sending several object kinds from one LaczeObj over a
 * loopback socket and reading them at the other. Each received object must have the same class and
 * the same serialized bytes. The test then covers how odbierz ends: null on timeout, an exception
 * on interrupt and another once the peer has closed.
 */
package pl.garnetra.lacza;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;

// Format przewodowy bramy TCP: obiekty wyslane przez LaczeObj wracaja rowne po drugiej stronie.
public class LaczeObjTest {

	@Test
	public void obiektyWracajaRowne() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// Connect comes before accept; the backlog of 1 holds the pending connection until
			// accept takes it.
			LaczeObj a = new LaczeObj(new Socket(ss.getInetAddress(), ss.getLocalPort()));
			LaczeObj b = new LaczeObj(ss.accept());

			SZOBObj o = new SZOBObj("licznik", "BL04", new Params("k", 5));
			o.setValue(12.5f);
			o.setValue(null, 7);
			o.nrob = 3;
			Message m = new Message(4, 2, o);
			m.addElement(new StringObj("tekst"));
			m.addElement(new Params());
			pl.garnetra.Uzytkownik u = new pl.garnetra.Uzytkownik("jan");
			u.pass = "x";
			// The permission list goes past 127 entries, so its size no longer fits in a single
			// signed byte.
			for (int i = 0; i < 130; i++) u.uprInne.add("p" + i); // ponad 127 uprawnien
			BaseObject[] wyslane = { o, new Login("jan", "x", Login.KLIENT), m, new Result("blad"), new StringObj(null), u };
			for (BaseObject w : wyslane) a.wyslij(w);
			for (BaseObject w : wyslane) {
				BaseObject r = b.odbierz(5000);
				assertNotNull(r);
				assertEquals(w.getClass(), r.getClass());
				// Comparing serialized bytes checks every field, including those the classes may
				// not compare in equals.
				assertTrue(Arrays.equals(w.toByteArray(), r.toByteArray()));
			}
			// Reading the message back from its own stream shows that its three elements and their
			// order survive serialization.
			Message mr = (Message) BaseObject.readFrom(new java.io.DataInputStream(m.getInputStream()));
			assertEquals(3, mr.size());
			assertEquals("tekst", mr.elementAt(1).toString());
			assertEquals(7, ((SZOBObj) mr.elementAt(0)).getIntValue());
			// sam limit czasu daje null; przerwanie i zamkniete lacze koncza czekanie wyjatkiem
			assertNull(b.odbierz(10));
			Thread.currentThread().interrupt();
			assertThrows(java.io.InterruptedIOException.class, () -> b.odbierz(5000));
			// interrupted also clears the flag, so the later receive is not cut short by it.
			assertTrue(Thread.interrupted());
			a.zamknij();
			assertThrows(java.io.IOException.class, () -> b.odbierz(5000));
			assertTrue(b.isClosed());
		}
	}
}
