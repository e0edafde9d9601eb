// Stand-in for WIZnet module discovery: a UDP search to "wiznet.adres" (default 255.255.255.255), port "wiznet.port"
// (default 1460). Request: ASCII "SZUKAJ". Reply: ASCII "WIZNET <ip> <port> <tryb_pracy>", e.g. "WIZNET 127.0.0.1 5000 2".
package pl.zensalia.wiznet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class WIZnet {
	public InetAddress ip;
	public int port;
	public int tryb_pracy;

	private WIZnet() {
	}

	/** First module answering within timeoutMs, or null. A non-null filtr must equal the module's address text. */
	public static WIZnet szukajPierszy(int timeoutMs, Object filtr) throws Exception {
		InetAddress adres = InetAddress.getByName(System.getProperty("wiznet.adres", "255.255.255.255"));
		int portUdp = Integer.getInteger("wiznet.port", 1460);
		try (DatagramSocket s = new DatagramSocket()) {
			s.setBroadcast(true);
			byte[] zap = "SZUKAJ".getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(zap, zap.length, adres, portUdp));
			long koniec = System.currentTimeMillis() + timeoutMs;
			byte[] buf = new byte[256];
			while (true) {
				long reszta = koniec - System.currentTimeMillis();
				if (reszta <= 0) return null;
				s.setSoTimeout((int) reszta);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					return null;
				}
				String[] t = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim().split("\\s+");
				if (t.length != 4 || !"WIZNET".equals(t[0])) continue;
				try {
					WIZnet w = new WIZnet();
					w.ip = InetAddress.getByName(t[1]);
					w.port = Integer.parseInt(t[2]);
					w.tryb_pracy = Integer.parseInt(t[3]);
					if (filtr == null || String.valueOf(filtr).equals(w.ip.getHostAddress())) return w;
				} catch (Exception e) {
					// a malformed reply is skipped
				}
			}
		}
	}
}
