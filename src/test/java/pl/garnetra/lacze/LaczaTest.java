/*
 * Covers the link classes by reading a fake meter's state through a BL03 object. The client links
 * TCPIP and TCPIP_S dial the meter, and the server links TCPIPSrv and TCPIPSrv_S wait for it to
 * dial in. Further tests check a peer hanging up, UDPSrv replying to the last sender, and the test
 * link that a meter object refuses.
 */
package pl.garnetra.lacze;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.Magistrala;
import pl.garnetra.Proces;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.baseobject.BL04;
import pl.garnetra.profibus.pbs.BL03;

public class LaczaTest {

	/**
	 * The expected values are the states the fake meters are started with.
	 */
	private static int stan(LaczeSzeregowe l) throws Exception {
		BL03 bl = new BL03();
		bl.setLacze(l);
		return bl.stan(1000, (byte) 0);
	}

	// the meter read over TCPIP and TCPIP_S (the link dials) and TCPIPSrv and TCPIPSrv_S (the meter dials in)
	@Test
	public void laczaTcp() throws Exception {
		AtrapaLicznika a = Magistrala.atrapa("stan=321");
		try {
			for (LaczeSzeregowe l : new LaczeSzeregowe[] {new TCPIP(), new TCPIP_S()}) {
				l.setConfig(Magistrala.konf(a.port));
				l.open();
				assertEquals(l.getClass().getSimpleName(), 321, stan(l));
				l.close();
				// After close each link must report itself closed before the next class is tried.
				assertFalse(l.isOpen());
			}
		} finally {
			a.zatrzymaj();
		}
		for (LaczeSzeregowe l : new LaczeSzeregowe[] {new TCPIPSrv(), new TCPIPSrv_S()}) {
			int port = Proces.wolnyPort();
			Atrybuty c = new Atrybuty();
			c.ustaw("port", String.valueOf(port));
			c.ustaw("timeout", "5");
			l.setConfig(c);
			// For the server links, open blocks until the meter connects, so it runs on another
			// thread while the meter is started below.
			CompletableFuture<Void> otwarte = CompletableFuture.runAsync(() -> {
				try { l.open(); } catch (Exception e) { throw new RuntimeException(e); }
			});
			// This meter runs as a client aimed at the port the link listens on, and answers with
			// state 654.
			AtrapaLicznika d = AtrapaLicznika.dla(AtrapaLicznika.start("serwer=127.0.0.1:" + port, "stan=654"));
			try {
				// Waits for open to finish; a failure inside it comes back wrapped from get.
				otwarte.get();
				assertEquals(l.getClass().getSimpleName(), 654, stan(l));
			} finally {
				d.zatrzymaj();
				l.close();
			}
		}
	}

	// the far end hangs up: the link closes, and a send and a resume fail
	@Test
	public void koniecStrumieniaZrywaLacze() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TCPIP_S l = new TCPIP_S();
			l.setConfig(Magistrala.konf(s.getLocalPort()));
			l.open();
			// Accepting and closing at once gives the link an end of stream right after it opens.
			s.accept().close();
			// Polls up to 20 times 100 ms for the link to notice the hang-up.
			for (int i = 0; i < 20 && l.isOpen(); i++) Thread.sleep(100);
			try {
				assertFalse(l.isOpen());
				assertThrows(pl.garnetra.agent.LinkException.class, () -> l.wyslij(new byte[] {1}));
				assertThrows(pl.garnetra.agent.LinkException.class, l::resume);
			} finally {
				l.close();
			}
		}
	}

	// UDPSrv answers the last sender; a silent peer times out
	@Test
	public void udp() throws Exception {
		int port = Proces.wolnyPort();
		UDPSrv l = new UDPSrv();
		Atrybuty c = new Atrybuty();
		c.ustaw("port", String.valueOf(port));
		l.setConfig(c);
		l.open();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(2000);
			peer.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("127.0.0.1"), port));
			// The received packet also records the peer's address, which the send below uses as
			// its target.
			assertEquals("ping", new String(l.odbierz(1000)));
			l.wyslij("pong".getBytes());
			DatagramPacket p = new DatagramPacket(new byte[10], 10);
			peer.receive(p);
			assertEquals("pong", new String(p.getData(), 0, p.getLength()));
			try {
				// Nothing more is sent, so the 200 ms receive must end in SocketTimeoutException.
				l.odbierz(200);
				fail();
			} catch (SocketTimeoutException e) {
			}
		} finally {
			l.close();
		}
		assertFalse(l.isOpen());
	}

	// LaczeTest only reports; a meter object refuses a link that is not a serial one
	@Test
	public void laczeTestowe() throws Exception {
		LaczeTest l = new LaczeTest();
		l.setConfig(new Atrybuty());
		l.open();
		assertTrue(l.isOpen());
		BL04 o = new BL04();
		o.setConfig(new Atrybuty());
		// BL04 is given the test link directly; updateState must then fail, as this link is not a
		// serial one.
		o.ustLacze(l);
		try {
			o.updateState();
			fail();
		} catch (ExecutionException e) {
		}
		l.close();
	}
}
