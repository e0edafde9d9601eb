/*
 * Exchanges BaseObject frames over a socket. A daemon reader thread, started in the constructor,
 * decodes frames, appends them to a bounded queue for odbierz and hands each one to every
 * listener; any read error or end of stream closes the link. wyslij writes frames under the
 * object's lock. odbierz and czekaj wait on the queue's monitor, which zamknij notifies so that
 * waiters wake when the link closes.
 */
package pl.garnetra.lacza;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;

/*
 * lacze obiektowe: ramki BaseObject przez gniazdo w obie strony;
 * watek czytajacy wklada obiekty do kolejki (odbierz) i podaje je sluchaczom
 */
public class LaczeObj {

	/**
	 * When the queue is full, the oldest unread object is dropped.
	 */
	static final int MAX_KOLEJKA = 1000;

	public Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final LinkedList<BaseObject> kolejka = new LinkedList<BaseObject>();
	private final CopyOnWriteArrayList<MessageListener> sluchacze = new CopyOnWriteArrayList<MessageListener>();
	private volatile boolean zamkniete = false;

	public LaczeObj(Socket s) throws IOException {
		socket = s;
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		Thread t = new Thread(this::czytaj, "LaczeObj " + s.getRemoteSocketAddress());
		t.setDaemon(true);
		t.start();
	}//LaczeObj()

	private void czytaj() {
		try {
			while (!zamkniete) {
				BaseObject o = BaseObject.readFrom(in);
				synchronized (kolejka) {
					// For example, with 1000 objects queued, the 1001st evicts the first.
					if (kolejka.size() >= MAX_KOLEJKA) kolejka.removeFirst();
					kolejka.add(o);
					kolejka.notifyAll();
				}
				// Listeners run on the reader thread outside the queue lock, so a slow listener
				// delays reading the next frame.
				for (MessageListener l : sluchacze) {
					try {
						if (o instanceof Message) l.receiveMessage((Message) o);
						else l.receiveObject(o);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// koniec strumienia lub blad: lacze zamykane
		}
		// Closing here also wakes odbierz waiters, which then throw if the queue is empty.
		zamknij();
	}//czytaj()

	/**
	 * Synchronized so that frames sent from different threads are not interleaved on the stream.
	 */
	public synchronized void wyslij(BaseObject o) throws Exception {
		if (zamkniete) throw new IOException("Łącze zamknięte");
		o.writeTo(out);
		out.flush();
	}//wyslij()

	public BaseObject odbierz(int ms) throws IOException {
		long koniec = System.currentTimeMillis() + ms;
		synchronized (kolejka) {
			// The loop rechecks after each wake-up and recomputes the remaining time; objects
			// already queued are still returned after close, because closure is checked only while
			// the queue is empty.
			while (kolejka.isEmpty()) {
				long r = koniec - System.currentTimeMillis();
				if (zamkniete) throw new IOException("Łącze zamknięte");
				if (r <= 0) return null;
				try {
					kolejka.wait(r);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interrupt into an I/O
					// exception.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			return kolejka.removeFirst();
		}
	}//odbierz()

	public void zamknij() {
		zamkniete = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
		synchronized (kolejka) {
			kolejka.notifyAll();
		}
	}//zamknij()

	public boolean isClosed() {
		return zamkniete;
	}

	public void czekaj(long ms) {
		long koniec = System.currentTimeMillis() + ms;
		synchronized (kolejka) {
			while (!zamkniete) {
				// An ms of 0 waits with no limit until the link closes (wait(0)); any other value
				// returns once ms have passed.
				long r = ms == 0 ? 0 : koniec - System.currentTimeMillis();
				if (ms != 0 && r <= 0) return;
				try {
					kolejka.wait(r);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}//czekaj()

	public void addMessageListener(MessageListener l) {
		sluchacze.add(l);
	}

	public void removeMessageListener(MessageListener l) {
		sluchacze.remove(l);
	}

}//class LaczeObj
