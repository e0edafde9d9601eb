/*
 * A daemon thread that listens on the local port. On the first connection it builds a private
 * Serwer that numbers its clients from NRKLI, plus a KlientAgent standing for the agent. Every
 * accepted socket is handed to a Loger and sent an info Param describing the server. Agent passes
 * messages and objects here, and they reach that Serwer only after init has run. The inner Serwer
 * accepts any login and reports the agent's name as the user.
 */
package pl.garnetra.agent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.serwer.KlientAgent;
import pl.garnetra.serwer.Loger;

public class AgentSerwer extends Thread implements MessageListener
{
        /** Klienci portu lokalnego mają numery powyżej tej wartości, której numery serwera głównego nie osiągają. */
        static final int NRKLI=1000000000;
        private Agent agent;
        private KlientAgent klient;
        /**
         * Built lazily by init on the first connection, together with klient and info.
         */
        private Serwer serwer;
        private ServerSocket socket;
        private Param info;
        
	/** Creates a new instance of AgentSerwer */
	public AgentSerwer(Agent agent)
	{
                this.agent=agent;
		setDaemon(true);
		start();
	}

	@Override
	public void run()
	{
		try {

			// The port comes from localport, defaulting to 4999, and a backlog of 1 queues one
			// pending connection.
			int serwport=Integer.parseInt(agent.konf.getProperty("localport","4999"));
			socket=new ServerSocket(serwport,1);
			
			Socket s=null;
			LaczeObj ls;
			while (true) {
				try {
					s=null;
					s=socket.accept();
					// sprawdzLacza runs on every new connection before the link is wrapped, given
					// to a Loger and sent info.
					if (serwer==null) init();
					serwer.sprawdzLacza();
					ls=new LaczeObj(s);
					new Loger(serwer,ls);
					ls.wyslij(info);
				} catch (Exception E) {
					// On failure the socket is closed and the loop waits 30 seconds. An interrupt
					// during that wait reaches the outer catch and ends the thread.
					SZOBLogger.logln("AgentSerwer.Nieprzewidziany blad:\n"+E.toString());
					if (s!=null) {
						try {
							s.close();
						} catch (Exception e2) {}
					}
					Thread.sleep(30000);
				}
			}
		} catch (Exception E) {
			SZOBLogger.logln("AgentSerwer zakonczyl dzialanie");
			SZOBLogger.logln("AgentSerwer:"+E.toString());
                }
	}
        /**
         * Prepares the inner Serwer, the info Param (name, charset defaulting to UTF-8, version,
         * local host) and the KlientAgent registered as its client. serwer is assigned last, after
         * everything it needs exists.
         */
        private void init() throws UnknownHostException
        {
                Serwer srw=new Serwer(agent.konf);
                srw.init();
                info=new Param();
                info.setProperty("name","Serwer na agencie");
                info.setProperty("charset",agent.konf.getProperty("charset","UTF-8"));
                info.setProperty("wer",agent.konf.getProperty("wer",String.valueOf(SZOBSystem.wer())));
                socket.getInetAddress();
                info.setProperty("host",InetAddress.getLocalHost().toString());
                KlientAgent k=new KlientAgent(srw,agent);
                srw.dodajKlienta(k);
                serwer=srw;
                klient=k;
        }

	@Override
	public void receiveMessage(Message msg)
	{
		// Messages are dropped until the first connection has run init, and each forwarded one
		// waits 100 ms first.
		if (klient!=null) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			serwer.sendMessage(msg);
		}
	}

	@Override
	public void receiveObject(BaseObject obj)
	{
		if (klient!=null) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			serwer.receiveObject(klient,obj);
		}
	}
        public void koniec()
        {
                try {
                        // The interrupt flag set first makes the 30-second sleep after the failed
                        // accept throw at once, which ends run.
                        interrupt();
                        socket.close();
                } catch (Exception e) {}
        }
        class Serwer extends pl.garnetra.serwer.Serwer 
        {
                public Serwer(Properties conf)
                {
                        super(conf);
                        // Numbers clients registered here from NRKLI, which Agent.sendMessage
                        // relies on to route replies to this port.
                        nrKli=NRKLI;
                }
                /**
                 * Any login succeeds with an empty Result.
                 */
                @Override
                public synchronized Result login(Login login)
                {
                        return new Result();
                }
                /**
                 * Every login maps to the agent's own user name.
                 */
                @Override
                public String getUzyAgent(String login) throws Exception
                {
                        return agent.name;
                }
    	}
}
