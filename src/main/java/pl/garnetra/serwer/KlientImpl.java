/*
 * Server-side client over a LaczeObj link. Outgoing objects wait in msgs under lock, and the
 * silnik thread writes them to the link in order. Before start() runs the thread, sendObject
 * writes directly on the caller's thread. Incoming Logout ends the session, while other objects
 * and stamped messages go to serw.
 */
package pl.garnetra.serwer;

import java.util.ArrayList;
import java.util.List;

import pl.garnetra.SZOBLogger;
import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;

public class KlientImpl extends Klient implements Runnable
{
	protected final Object lock = new Object();
	protected final List<BaseObject> msgs = new ArrayList<>();
	protected final Thread silnik = new Thread(this);
	public Serwer serw;
	public LaczeObj l;

	public KlientImpl(int nrkli)
	{
		super(nrkli);
	}

	public KlientImpl(Serwer serw, LaczeObj l, int nrkli)
	{
		this(nrkli);
		this.serw = serw;
		this.l = l;
		this.l.addMessageListener(this);
		id = 26;
	}

	public void run()
	{
		BaseObject m;

		try
		{
			while (true)
			{
				synchronized (lock)
				{
					while (msgs.isEmpty())
						lock.wait();
					m = msgs.remove(0);
				}
				// The write happens outside lock, so callers can keep queuing while a send is in
				// progress.
				l.wyslij(m);
			}
		}
		catch (InterruptedException e)
		{ /* to chce go przerwać, więc jest OK */}
		catch (Exception E)
		{
			SZOBLogger.logln("Klient.run():".concat(E.toString()));
		}
		// Any end of the loop calls koniec, so when koniec itself interrupted the thread, it runs
		// a second time.
		koniec();
	}

	@Override
	synchronized public void start()//właściwe uruchomienie silnika
	{
		silnik.start();
	}

	@Override
	public void koniec()
	{
		serw.usunKlienta(this);
		l.zamknij();
		silnik.interrupt();
	}

	@Override
	public void sendMessage(Message msg)
	{
		sendObject(msg);
	}

	@Override
	public void sendObject(BaseObject obj)
	{
		if (l.isClosed())
			koniec();
		else
		{
			// Until silnik runs, nothing drains msgs, so the object is written here and a failure
			// is only logged.
			if (silnik.isAlive())
			{
				synchronized (lock)
				{
					msgs.add(obj);
					lock.notifyAll();
				}
			}
			else
			{
				try
				{
					l.wyslij(obj);
				}
				catch (Exception e)
				{
					SZOBLogger.logln(toString() + ".wysylanie:" + e.toString());
				}
			}
		}
	}

	@Override
	public void receiveObject(BaseObject obj) //receiving, delivers msg from object layer to the serwer
	{
		if (obj instanceof Logout)
		{
			koniec();
		}
		else
			serw.receiveObject(this, obj);
	}

	@Override
	public void receiveMessage(Message msg)
	{
		// The sender numbers are overwritten with this client's own numbers before the server sees
		// the message.
		msg.fromKli = nrkli;
		msg.fromUzy = nruzy;
		serw.sendMessage(msg); //delivers msg from client to the serwer ('from' client)
	}

}
