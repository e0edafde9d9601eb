// Stand-in for javax.comm.CommPort: name, streams and receive timeout/threshold over a raw port stream.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class CommPort {
	protected final String nazwa;
	private int prog; // receive threshold in bytes, 0 = off
	private InputStream we;
	private boolean zamkniety;

	protected CommPort(String nazwa) {
		this.nazwa = nazwa;
	}

	/** Raw stream: blocks for at least one byte; a timeout returns 0 or throws InterruptedIOException. */
	protected abstract InputStream surowe() throws IOException;

	/** Read timeout of the raw stream in ms, 0 = none. */
	protected abstract void ustawCzas(int ms) throws IOException;

	protected abstract void zamknij();

	public abstract OutputStream getOutputStream() throws IOException;

	public String getName() {
		return nazwa;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (we == null) {
			final InputStream s = surowe();
			we = new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
				}

				// Returns once the threshold is reached, on timeout (0 bytes) or at end of stream.
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (len == 0) return 0;
					int n = czytaj(b, off, len);
					while (n > 0 && n < Math.min(prog, len)) {
						int k = czytaj(b, off + n, len - n);
						if (k <= 0) break;
						n += k;
					}
					return n;
				}

				private int czytaj(byte[] b, int off, int len) throws IOException {
					try {
						return s.read(b, off, len);
					} catch (InterruptedIOException e) {
						return 0;
					}
				}

				@Override
				public int available() throws IOException {
					return s.available();
				}

				@Override
				public void close() throws IOException {
					s.close();
				}
			};
		}
		return we;
	}

	/** A hint in javax.comm; the driver keeps its own buffer. */
	public void setInputBufferSize(int n) {
	}

	public void enableReceiveThreshold(int n) throws UnsupportedCommOperationException {
		if (n < 0) throw new UnsupportedCommOperationException("Próg " + n);
		prog = n;
	}

	public void disableReceiveThreshold() {
		prog = 0;
	}

	public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
		try {
			ustawCzas(Math.max(ms, 0));
		} catch (IOException e) {
			throw new UnsupportedCommOperationException(e.toString());
		}
	}

	public void disableReceiveTimeout() {
		try {
			ustawCzas(0);
		} catch (IOException e) {
		}
	}

	public synchronized void close() {
		if (zamkniety) return;
		zamkniety = true;
		zamknij();
		CommPortIdentifier.zwolnij(nazwa);
	}
}
