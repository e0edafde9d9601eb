/*
 * Opens a client TCP connection to a configured host and port over a blocking SocketChannel, then
 * passes that channel to LaczeKanalowe for data transfer. setConfig stores pause, port and ip.
 * open reads the connect timeout from conf at call time and connects. It turns each kind of socket
 * error into a LinkException with a localized message. resume only checks that the connection is
 * still up. close shuts the socket down and waits briefly before calling the superclass.
 */
package pl.garnetra.lacze;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Teksty;
import pl.garnetra.agent.LinkException;

public class TCPIP extends LaczeKanalowe
{
	private static final String PAUSE = "pause";
	protected static final String PORT = "port";
	private static final String TIMEOUT = "timeout";
	protected static final String IP = "ip";
	private static final String BRAK_IP = new Teksty().tekst("tcpip.brakip");
	private static final String NIE_MOZNA_POLACZYC = new Teksty().tekst("tcpip.niemoznapolaczyc");
	private static final String NIEPRAWIDLOWY_ADRES = new Teksty().tekst("tcpip.nieprawidlowyadres");
	private static final String POLACZENIE_ODRZUCONE = new Teksty().tekst("polaczenieodrzucone");
	private static final String BLAD_POLACZENIA = new Teksty().tekst("tcpip.bladpolaczenia");
	private static final String PORT_LOKALNY_ZAJETY = new Teksty().tekst("tcpip.portlokalnyzajety");
	private static final String PORT_NIEOSIAGALNY = new Teksty().tekst("tcpip.portnieosiagalny");
	private static final String BRAK_SIECI = new Teksty().tekst("tcpip.braksieci");
	
	/**
	 * Set by open and cleared by close.
	 */
	public Socket socket;
	protected String ip;
	protected int port;

	/**
	 * nic nie robi
	 */
	public TCPIP()
	{
		super();
	}
	
	public void setConfig( Atrybuty conf) throws Exception
	{
		super.setConfig( conf);

		// Each value keeps its current setting when absent from the configuration.
		pause = ConfigUtil.getBoolConfParam( conf, PAUSE, pause);

		// numer portu
		port = ConfigUtil.getIntConfParam( conf, PORT, port);
		
		// Adres IP zdalnego komputera
		ip = conf.wartTekst( IP);
		
	} // end setConfig

	public void open() throws Exception
	{
		
		// The timeout is given in seconds, default 10 when missing or non-numeric, and becomes
		// milliseconds, e.g. "5" gives 5000. A value of 0 means Socket.connect waits without a
		// limit.
		int timeout = 10;
		try{timeout = Integer.parseInt( conf.wartTekst( TIMEOUT));}
		catch(Exception E){}
		timeout *= 1000;
		
		if(ip == null)
		{
			throw new LinkException( BRAK_IP, null, this);
		}
			
		// Port 0 means unset and falls back to 23.
		if(port == 0) port = 23; // numer portu domyślny (ktoś niedopilnował konfiguracji)
		
		InetSocketAddress isadd = new InetSocketAddress( ip, port);

		try
		{		
			// The socket is taken from a SocketChannel so that socket.getChannel() is non-null
			// when it is handed to ustKanal below.
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking( true);
			socket = sc.socket();
			socket.connect( isadd, timeout);
			// czekamy na pełne połączenie
			byte r = 0;
			// Polls at most 10 times at 50 ms, about 500 ms in total, then continues even if still
			// unconnected.
			while( !socket.isConnected())
			{
                            if( r++ >= 10) break;
			  Thread.sleep( 50);
			}
			if(debug)
			{
				System.out.println( "Otwarto lacze..." + socket);
			}
			socket.setKeepAlive( true);
			socket.setReuseAddress( false);
		}
		catch(SocketTimeoutException toEx)
		{
			throw new LinkException( NIE_MOZNA_POLACZYC, toEx, this);
		}
		catch(IllegalArgumentException iaEx)
		{
			throw new LinkException( NIEPRAWIDLOWY_ADRES, iaEx, this);
		}
		catch(ConnectException cE)
		{
			String m = cE.getMessage();
			// A connect failure whose message contains "refuse" is reported as refused; any other
			// is reported as a generic connection error.
			if(m.contains( "refuse"))
			{
				m = POLACZENIE_ODRZUCONE;
			}
			else
			{
				m = BLAD_POLACZENIA;
			}					
			throw new LinkException( m, cE, this);
		}
		catch(BindException bE)
		{
			throw new LinkException( PORT_LOKALNY_ZAJETY, bE, this);
		}
		catch(PortUnreachableException puE)
		{
			throw new LinkException( PORT_NIEOSIAGALNY, puE, this);
		}
		catch(NoRouteToHostException nrtHE)
		{
			throw new LinkException( BRAK_SIECI, nrtHE, this);
		}
		catch(Exception E)
		{
			throw new LinkException( E.toString(), E, this);
		}
		
		// The channel is passed only after connect succeeded, and super.open runs last.
		super.ustKanal( socket.getChannel());

		super.open();
		
	} // end open
	
	public boolean isOpen()
	{
		// All three checks must pass: the superclass state, an existing socket and a connected
		// socket.
		return (super.isOpen() 
			&& socket != null
			&& socket.isConnected());
	} // end isOpen
	
	/**
	 * Sprawdza czy jest otwarty
	 */
	public void resume() throws Exception
	{
		try
		{
			// Any failure, including an exception from isOpen itself, is reported as a
			// disconnected link.
			if( !isOpen()) throw new Exception();
		}
		catch( Exception E)
		{
			throw new LinkException( "Łącze rozłączone", E, this);
		}
		
	} // end resume

	/**
	 * Nic nie robi
	 */
	public void pause()
	{
	} // end pause
	
	/**
	 * Zwraca domyślny formularz klasy
	 */
	public static Atrybuty getForm()
	{
		ConfigUtil form = new ConfigUtil();

		// Base channel parameters are merged into this form when the superclass provides any.
		Atrybuty prop = LaczeKanalowe.getForm();
		
		// adres IP komputera
		form.addParametr( IP);
		form.addParametrInfo( IP, "Zdalny adres IP. Np. 192.168.0.100");
		form.addParametrLabel( IP, "IP");
		
		// numer portu
		form.addIntParametr( PORT, 0, Integer.MAX_VALUE, 23);
		form.addParametrInfo( PORT, "Numer portu zdalnego");
		form.addParametrLabel( PORT, "Port");

		form.addSeparator( null);
		
		// limit czasu połączenia
		form.addIntParametr( TIMEOUT, 0, 30, 10);
		form.addParametrInfo( TIMEOUT, "Maksymalny czas w sekundach podłączenia się do serwera.");
		form.addParametrLabel( TIMEOUT, "Limit czasu [s]");
		
		// pauza
		form.addBoolParametr( PAUSE, false);
		form.addParametrLabel( PAUSE, "Nie zamykaj");
		form.addParametrInfo( PAUSE, "Łącze jest otwarte przez cały czas, usypiane po użyciu i wznawiane przed");

		if(prop != null)
		{
			Atrybuty f = form.getForm();
			f.wstaw( prop);
		}

		return form.getForm();
		
	} // end getForm

	/**
	 * Zamyka łącze
	 */
	public void close()
	{
		try
		{
			try
			{
				socket.shutdownOutput();
			}
			catch(Exception e){}
			
			try
			{
				socket.shutdownInput();
			}
			catch(Exception e){}
			
			if(socket != null)
			{
				socket.close();
				byte r = 0;
				// Waits up to about 500 ms, in 50 ms steps, for the socket to report closed.
				while( !socket.isClosed() || socket.isConnected())
				{
					if( r++ >= 10) break;
				  Thread.sleep( 50);
				}				
			}
		}
		catch(Exception e){} // ok

		// With socket null, isOpen returns false and resume throws.
		socket = null;
		
		super.close();
	} // end close
	

} // end TCPIP
