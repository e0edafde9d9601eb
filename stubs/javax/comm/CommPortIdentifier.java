// Stand-in for javax.comm.CommPortIdentifier: real ports/ptys through jSerialComm; "tcp:HOST:PORT" opens a TCP socket instead.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Resolves a name to a jSerialComm port or, unlike javax.comm, to a TCP socket for
 * "tcp:HOST:PORT". The static name set is filled by open and emptied by zwolnij when the port
 * closes or a failed open is undone.
 */
public class CommPortIdentifier {
	private static final Set<String> zajete = new HashSet<>();

	private final String nazwa;
	private final com.fazecast.jSerialComm.SerialPort sp; // null for a TCP port
	private final String host;
	private final int port;

	private CommPortIdentifier(String nazwa, com.fazecast.jSerialComm.SerialPort sp, String host, int port) {
		this.nazwa = nazwa;
		this.sp = sp;
		this.host = host;
		this.port = port;
	}

	public static CommPortIdentifier getPortIdentifier(String nazwa) throws NoSuchPortException {
		if (nazwa == null) throw new NoSuchPortException("Brak nazwy portu");
		if (nazwa.startsWith("tcp:")) {
			int i = nazwa.lastIndexOf(':');
			try {
				return new CommPortIdentifier(nazwa, null, nazwa.substring(4, i), Integer.parseInt(nazwa.substring(i + 1)));
			} catch (RuntimeException e) {
				throw new NoSuchPortException("Zła nazwa portu " + nazwa);
			}
		}
		try {
			return new CommPortIdentifier(nazwa, com.fazecast.jSerialComm.SerialPort.getCommPort(nazwa), null, 0);
		} catch (RuntimeException e) {
			throw new NoSuchPortException("Brak portu " + nazwa);
		}
	}

	/** Takes the port, waiting up to timeoutMs for another owner in this process to close it. */
	public CommPort open(String wlasciciel, int timeoutMs) throws PortInUseException {
		// The owner name is ignored here, while javax.comm records it as the port's current owner;
		// a failed device open or TCP connect also ends as PortInUseException.
		synchronized (zajete) {
			long koniec = System.currentTimeMillis() + timeoutMs;
			while (zajete.contains(nazwa)) {
				long reszta = koniec - System.currentTimeMillis();
				if (reszta <= 0) throw new PortInUseException("Port " + nazwa + " zajęty");
				try {
					zajete.wait(reszta);
				} catch (InterruptedException e) {
					throw new PortInUseException("Przerwano czekanie na " + nazwa);
				}
			}
			zajete.add(nazwa);
		}
		try {
			if (sp != null) return new PortCom(nazwa, sp);
			Socket s = new Socket();
			// A timeoutMs of zero or less lets the connect wait with no limit.
			s.connect(new InetSocketAddress(host, port), Math.max(timeoutMs, 0));
			return new PortTCP(nazwa, s);
		} catch (PortInUseException | IOException | RuntimeException e) {
			zwolnij(nazwa);
			if (e instanceof PortInUseException) throw (PortInUseException) e;
			throw new PortInUseException(nazwa + ": " + e);
		}
	}

	static void zwolnij(String nazwa) {
		synchronized (zajete) {
			zajete.remove(nazwa);
			zajete.notifyAll();
		}
	}

	/** Serial port or pty through jSerialComm. */
	private static class PortCom extends SerialPort {
		private final com.fazecast.jSerialComm.SerialPort sp;

		PortCom(String nazwa, com.fazecast.jSerialComm.SerialPort sp) throws PortInUseException {
			super(nazwa);
			this.sp = sp;
			if (!sp.openPort()) throw new PortInUseException("Nie można otworzyć " + nazwa + " (błąd " + sp.getLastErrorCode() + ")");
			ustawCzas(0);
		}

		@Override
		protected InputStream surowe() {
			return sp.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() {
			return sp.getOutputStream();
		}

		@Override
		protected void ustawCzas(int ms) {
			// semi-blocking: a read returns what has come, waiting at most ms (0 = for ever) for the first byte
			sp.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
					| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, ms, 0);
		}

		@Override
		public void setSerialPortParams(int baud, int bity, int stop, int parzystosc) throws UnsupportedCommOperationException {
			if (!sp.setComPortParameters(baud, bity, stop, parzystosc))
				throw new UnsupportedCommOperationException("Parametry " + baud + "," + bity + "," + stop + "," + parzystosc);
		}

		@Override
		public void setFlowControlMode(int tryb) throws UnsupportedCommOperationException {
			if (!sp.setFlowControl(tryb)) throw new UnsupportedCommOperationException("Sterowanie przepływem " + tryb);
		}

		@Override
		protected void zamknij() {
			sp.closePort();
		}
	}

	/** TCP stand-in of a serial device: the line settings have no meaning on a socket. */
	private static class PortTCP extends SerialPort {
		private final Socket s;

		PortTCP(String nazwa, Socket s) {
			super(nazwa);
			this.s = s;
		}

		@Override
		protected InputStream surowe() throws IOException {
			return s.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return s.getOutputStream();
		}

		@Override
		protected void ustawCzas(int ms) throws IOException {
			s.setSoTimeout(ms);
		}

		@Override
		public void setSerialPortParams(int baud, int bity, int stop, int parzystosc) {
		}

		@Override
		public void setFlowControlMode(int tryb) {
		}

		@Override
		protected void zamknij() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
