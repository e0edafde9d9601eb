package pl.garnetra.lacze;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.LinkException;

/**
 * Łącze TCP/IP w trybie serwera - czeka na podłączenie się klienta.
 */
public class TCPIPSrv extends LaczeKanalowe
{
	private static final String PORT = "port";
	private static final String TIMEOUT = "timeout";
	protected Socket socket;
	private ServerSocket serw;
	/** Obiekt ServerSocket powiązany z portem. Używany podczas korzystania z klienta */
	private ServerSocket ex_serw = null;
	private int port;
	private int timeout = 0;

	public TCPIPSrv()
	{
		super();
		// Set after super() so it overrides the parent's default.
		super.pause = false;
	}
	
	public TCPIPSrv( ServerSocket serw)
	{
		super();
		super.pause = false;
		ex_serw = serw;
	}
	
	public void open() throws Exception
	{
		// Read on every open. The defaults are 23 and 35 s (the form suggests 15); a non-numeric
		// value throws before any attempt.
		port =  Integer.parseInt( conf.wartosc( PORT, "23").toString());
		timeout = Integer.parseInt( conf.wartosc( TIMEOUT, "35").toString());

		byte r = 0; // licznik prób
		// Up to 7 attempts; only BindException is retried, with 500 ms between tries (about 3 s in
		// all). The seventh failure is thrown.
		while( r++ < 7)
		{
			try
			{
				// korzystamy z zewnętrznego serwera, jeśli został podany
				if( ex_serw != null)
				{
					// An external server socket is used as it is: it is not bound here and its own
					// SO_TIMEOUT applies.
					serw = ex_serw; 
				}
				else
				{
					ServerSocketChannel ssc = ServerSocketChannel.open();
					ssc.configureBlocking( true);
					serw = ssc.socket();
					serw.bind( new InetSocketAddress( port));
					// Seconds to milliseconds, e.g. 35 × 1000 = 35000 ms; 0 makes accept() wait
					// without a limit.
					serw.setSoTimeout( timeout*1000);
				}
			
				// Ten "obiekt" czeka na podłączenie się klienta
				socket = serw.accept();
				if( debug)
				{
					System.out.println( "Połączenie przychodzące " + socket);
				}
				break; // Gdy udało się nawiązać połączenie przerywamy obieg petli
				
			}catch(java.net.SocketTimeoutException tEx)
			{
				// A timeout ends the loop at once, without retrying.
				r = 7;
				throw new LinkException( "Klient nie podłączył się", tEx, this);
			}catch(java.net.BindException bEx)
			{
				if( r >= 7) throw new LinkException( "Port " + port + " jest zajęty", bEx, this);
				try
				{
					SZOBLogger.logln( "[!][TCPIPSrv] Port zajęty");
					// Only our own server socket is closed before retrying; an external one stays
					// open for its owner.
					if(ex_serw == null) serw.close();
					if( socket != null) socket.close();
				}catch( Exception e){}
				Thread.sleep( 500);
			}
		}

		// A socket has a channel only when it was accepted through a ServerSocketChannel, so an
		// external ServerSocket must also come from a channel.
		SocketChannel ch = socket.getChannel();
		if ( ch == null)
		{
			throw new LinkException( "Wymagane użycie obiektu ServerSocketChannel", null, this);
		}
		
		super.ustKanal( ch);
		super.open();
		
	} // end open

	/** Zwraca kompletny formularz klasy TCPIPSrv */
	public static Atrybuty getForm()
	{
		Atrybuty prop = LaczeKanalowe.getForm();
		ConfigUtil form = new ConfigUtil();

		form.addIntParametr( PORT, 1, Integer.MAX_VALUE, 23);
		form.addParametrInfo( PORT, "Numer portu na ktorym serwer nasłuchuje polaczenia");
		form.addParametrLabel( PORT, "Port");

		form.addIntParametr( TIMEOUT, 0, 120, 15);
		form.addParametrInfo( TIMEOUT, "Czas [s] jakie łacze czeka na podłaczenie się klienta");
		form.addParametrLabel( TIMEOUT, "Limit czasu [s]");
		
		form.addSeparator( null);

		if(prop != null) form.getForm().wstaw( prop);
		
		return form.getForm();

	} // end getForm

	/**
	* Nic nie robi
	*/
	public void resume() throws Exception {}
	
	/**
	 * Nie zamykamy
	 */
	public void pause(){}

	/**
	* Zamyka połączenie z portem. Zwalnia wszystkie
	* zmienne przyporządkowane obiektowi.
	*
	*/	
	public void close()
	{
		// The parent is closed first, then the client socket, then the server socket.
		super.close();
		
		// Zamknięcie socketu
		try
		{
			if( socket != null)
			{
				socket.close();
			}

		}catch (Exception e){} // ok. Nie pomogło - nie szkodzi
		
		try
		{
			byte r = 0;
			// Waits at most 500 ms; if socket is null, the exception is swallowed.
			while( !socket.isClosed() || socket.isBound())
			{
				if( r++ >= 10) break;
				Thread.sleep( 50);
			}				
		}
		catch (Exception e){} // ok. Nie pomogło - nie szkodzi
		
		// Zamknięcie serwera w sytuacji gdy nie korzystamy z zewnętrznego
		try
		{
			// An external server socket is left open so the next open() can accept on it again.
			if( serw != null && ex_serw == null)
			{
				serw.close();
				byte r = 0;
				while( !serw.isClosed() || serw.isBound())
				{
					if( r++ >= 10) break;
					Thread.sleep( 50);
				}				
			}
		}catch (Exception e){} //ok

		socket = null;
		serw = null;

	} // end close

	/**
	 * Dostarcz adres IP zdalnego hosta z którym łącze jest podłączone
	 * <br>
	 * Zwraca: adres IP oraz numer portu w formie np. /203.0.113.10:13556
	 */
	public String getRemoteAddres()
	{
		// Returns null when no client is connected.
		String s = null;

		try
		{
			InetSocketAddress isa = (InetSocketAddress) socket.getRemoteSocketAddress();
			s = isa.toString();
		}
		catch( Exception E){}

		return s;
		
	} // end getRemoteAddres
	
	/**
	 * Podaje port połączenia
	 */
	public int getPort()
	{
		// Reports the port actually bound; the configured value is used only before open().
		if( ex_serw != null)
		{
			return ex_serw.getLocalPort();
		}
		else
			if( serw != null)
			{
				return serw.getLocalPort();
			}
		
		return port;
	}
	
	/**
	* Test - łączy się z serwerem i wysyła przykładowe dane
	*/
	public static void main( String[] args) throws Exception
	{
			
		Thread.sleep( 2000);
		
		InetAddress ip = InetAddress.getByName( args.length > 0 ? args[0] : "10.10.2.106");

		Socket s = new Socket( ip, args.length > 1 ? Integer.parseInt( args[1]) : 10001);

		s.getOutputStream().write( "Piasek 123,55 ton".getBytes());
		
		s.close();
	} // end main

} // end TCPIPSrv
