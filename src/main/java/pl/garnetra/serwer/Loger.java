/*
 * Runs the login handshake on a new link before any client exists. For a Login, the link gets the
 * Login back after 300 ms if serw.login accepts it; otherwise it gets the failed Result, and a
 * rejection event is distributed. A successful Result then builds SZOBKlient for type 1 or
 * KlientImpl otherwise, fills it in, registers it, and sends it the Login and an empty Result. A
 * second successful Result detaches this listener and starts the client. Logout, any failed
 * Result, or czekaj(40000) ending before started closes the link.
 */
package pl.garnetra.serwer;

import pl.garnetra.SZOBLogger;
import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.Result;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.SystemEvent;

public class Loger implements MessageListener, Runnable
{
	private Serwer serw;
	private LaczeObj l;
	private Thread w;
	private Login login;
	private boolean logged = false;
	private volatile boolean started = false;
	private Klient K;

	public Loger(Serwer serw, LaczeObj l)
	{
		this.l = l;
		this.l.addMessageListener(this);
		this.serw = serw;
		w = new Thread(this);
		w.setName("Loger");
		w.start();
	}

	private void koniec()
	{
		if (K != null)
			serw.usunKlienta(K);
		w.interrupt();
		l.zamknij();
	}

	public void receiveMessage(Message msg)
	{ /* ignoruj */}

	public void receiveObject(BaseObject obj)
	{
		if (obj instanceof Logout)
			koniec();
		else if (obj instanceof Login)
		{
			Login log = (Login) obj;
			Result res;

			try
			{
				// The count passed includes this client, so with 4 connected it checks 5; an
				// exception here or from login becomes a failed Result.
				Serwer.sprwadzLicKlienci(serw.klients.size()+1);
				res = serw.login(log);
			}
			catch (Exception E)
			{
				res = new Result(E);
			}

			if (res.type == 0)
			{
				login = log;

				try
				{
					Thread.sleep(300);
					l.wyslij(log);
				}
				catch (Exception ex)
				{
					SZOBLogger.logln("[!] Loger:".concat(ex.toString()));
				}

			}
			else
			{
				SZOBLogger.logln("[!] Odrzucono: " + res.message);
				serw.distribute(utworzWpisDziennika(log));
				login = null;

				try
				{
					Thread.sleep(300);
					l.wyslij(res);
				}
				catch (Exception ex)
				{
					SZOBLogger.logln("[!] Loger:".concat(ex.toString()));
				}
			}
		}
		else if (obj instanceof Result && login != null && !logged)
		{
			Result res = (Result) obj;

			if (res.type == 0)
			{
				if (login.type == 1)
				{
					K = new SZOBKlient  (serw, l, 0);
				}
				else
					K = new KlientImpl(serw, l, 0);

				try { Thread.sleep(200); } catch (Exception e) {};
				if (K == null)
					koniec();
				else
				{
					K.name = login.name;
					K.pass = login.pass;
					K.type = login.type;
					K.setInfo("lacze", l.socket.getInetAddress().getHostAddress());
					serw.dodajKlienta(K);
				}
				try
				{
					try { Thread.sleep(50); } catch (Exception e) {};
					// K's silnik is not started yet, so these two objects are written directly on
					// this thread, in this order.
					K.sendObject(login);
					try { Thread.sleep(50); } catch (Exception e) {};
					K.sendObject(new Result());
				}
				catch (Exception ex)
				{
					SZOBLogger.logln("[!] Loger: " + ex);
					koniec();
				}
				logged = true;
			}
			else
			{
				koniec();
			}
		}
		else if (obj instanceof Result && logged)
		{
			Result res = (Result) obj;
			
			if (res.type == 0)
			{
				l.removeMessageListener(this);
				// started is set before the watchdog is interrupted, so run returns without
				// closing the link that K now uses.
				started = true;
				StringBuilder sb = new StringBuilder("[.] Podłączony: ");
				sb.append(K).append(" (").append(K.getInfo()).append(")");
				SZOBLogger.logln(sb);
				SZOBLogger.logln(serw.klients);				
				K.start();
				w.interrupt();
			}
			else
				koniec();
		}		
		else { /* ignoruj */} 
	}

	public void run()
	{
		try
		{
			l.czekaj(40000);
			if (started)
				return;
			SZOBLogger.logln("[*] Loger zamyka lacze");
			if (K != null)
				serw.usunKlienta(K);
			l.zamknij();
		}
		catch (Exception ex)
		{
			SZOBLogger.logln("[!] loger.run " + ex);
		}

	}
	
	/**
	 * Builds the rejection entry with text {ip=...,login=...}, type ODRZUCONY, and the login type
	 * as last argument.
	 */
	private SystemEvent utworzWpisDziennika(Login log)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append("ip=").append(l.socket.getInetAddress().getHostAddress()).append(',');
		sb.append("login=").append(log.name);
		sb.append('}');
		return (SystemEvent)Event.systemEventEvent(Klient.getSystemKlient(), sb.toString(), 
				(byte)0, null, 0, SystemEvent.ODRZUCONY, log.type);
	}
}
