/*
 * Delivers objects to an in-process Agent instead of a link. sendObject appends to msgs under this
 * object's monitor and notifies. The silnik thread, started in the constructor, takes the oldest
 * entry and passes it to receiveMessage or receiveObject. Agent exceptions are logged and the loop
 * goes on.
 */
package pl.garnetra.serwer;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.Agent;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;

public class KlientAgent extends KlientImpl
{
	private Agent agent;

	public KlientAgent(Serwer serw, Agent agent)
	{
		super(0);
		name = agent.name;
		this.serw= serw;
		this.agent = agent;
		this.type = 0;
		silnik.setDaemon(true);
		silnik.setName("KlientAgent");
		silnik.start();
	}

	public void sendObject(BaseObject obj)
	{
		synchronized(this) { msgs.add(obj); notify(); }
	}

	public void sendMessage(Message msg) { sendObject(msg); }

	public void run()
	{
		BaseObject o;
		
		try {
		while (true) {
			try {
				while(true) {
				
					synchronized(this) {
						while(msgs.isEmpty())
							wait();
						o = msgs.remove(0);
					}
				
					try {
						if (o instanceof Message)
							agent.receiveMessage((Message) o);
						else
							agent.receiveObject(o);
					} catch (Exception e) {SZOBLogger.logln(toString().concat(".wysylanie:".concat(e.toString())));}
				}
			}
			catch(InterruptedException iE)
			{SZOBLogger.logln("Koniec KlientAgent. Tego nie powinno być :)");return;}
			catch (Exception E)
			{SZOBLogger.logln("KlientAgent.Petla glowna:".concat(E.toString()));}
		 }//while
		}//try
		catch(Exception E)
		{SZOBLogger.logln("KlientAgent.run():".concat(E.toString()));}
	}

	
	/**
	 * Only removes the client from the server, because l is never set here and the inherited
	 * koniec would close it.
	 */
	public void koniec()
	{
		serw.usunKlienta(this);
		
	}
}
