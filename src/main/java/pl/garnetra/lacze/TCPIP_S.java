/*
 * Opens an outgoing TCP connection to a configured address and port, and wraps the socket in
 * buffered streams for the base link. setConfig must run before open, because open reads every
 * setting from the stored configuration. resume checks that the connection is still live, and
 * close shuts the socket down. Failures while connecting are turned into LinkException messages
 * the user can read.
 */
package pl.garnetra.lacze;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.LinkException;

public class TCPIP_S extends LaczeWeWy{
	private Socket socket;
	private static final String IP = "ip";
	private static final String PORT = "port";
	private static final String TIMEOUT = "timeout";
	private static final String PAUSE = "pause";
	
	public TCPIP_S(){}

	public void setConfig(Atrybuty conf) throws Exception{
		super.setConfig(conf);
		// Stores the configured pause flag, false by default, in the inherited field.
		pause = ConfigUtil.getBoolConfParam(conf, PAUSE, false);
	}

	/**
	 * Metoda otwierajaca gniazdo i polaczenie
	 */
	public void open() throws Exception{
		String addIP = conf.wartTekst(IP);
		int port = ConfigUtil.getIntConfParam(conf, PORT, 23);
		int timeout = ConfigUtil.getIntConfParam(conf, TIMEOUT, 10); //sekundy
		// These are buffer sizes in bytes for the streams built after connecting, 32 each by
		// default.
		int inbuff = ConfigUtil.getIntConfParam(conf, "inbuff", 32);
		int outbuff = ConfigUtil.getIntConfParam(conf, "outbuff", 32);
		// Converts seconds to milliseconds for Socket.connect: the default 10 becomes 10000, and 0
		// lets connect wait without a limit.
		timeout *= 1000;
		if(addIP == null)
			throw new LinkException("Podaj adres ip", null, this);
		InetSocketAddress isadd = new InetSocketAddress(addIP, port);
		try{
			socket = new Socket();
			socket.connect(isadd, timeout);
			// Waits at most ten polls of 50 ms for the socket to report connected, then continues
			// without error.
			for(byte i=0; !socket.isConnected(); i++){
				if(i >= 10)
					break;
				Thread.sleep(50);
			}
			socket.setKeepAlive(true);
			socket.setReuseAddress(false);
		}catch (SocketTimeoutException toEx){
			throw new LinkException("Nie można połączyć z serwerem", toEx, this);
		}catch(IllegalArgumentException iaEx){
			throw new LinkException("Nieprawidłowy adres serwera", iaEx, this);
		}catch(ConnectException cE){
			// The refused case is chosen by the message text: a message containing "refuse" gives
			// the refused text, and any other connect failure gives a generic one.
			String m = cE.getMessage();
			if(m.contains("refuse"))
				m = "Połączenie odrzucone";
			else
				m = "Błąd przy próbie połączenia";
			throw new LinkException(m, cE, this);
		}catch(java.net.BindException bE){
			throw new LinkException("Port lokalny jest zajęty", bE, this);
		}catch(java.net.PortUnreachableException puE){
			throw new LinkException("Port nieosiągalny", puE, this);
		}catch(Exception E){
			throw new LinkException(E.toString(), E, this);
		}
		wy = new BufferedOutputStream(socket.getOutputStream(), outbuff);
		we = new BufferedInputStream(socket.getInputStream(), inbuff);
		super.setWeWy(we, wy);
		super.open();
	}
	
	/**
	 * Metoda sprawdzajaca polaczenie
	 * @throws Exception
	 */
	public void resume() throws Exception{
		// A null socket (never opened, or already closed) causes an exception here. That, and a
		// reader stopped by the far end hanging up, is reported as a disconnected link.
		try{
			if(isOpen() && socket.isConnected() && socket.isBound())
				;
			else
				throw new Exception();
		}catch(Exception E){
			throw new LinkException("Łącze rozłączone", E, this);
		}
	}
	
	public void pause(){
	
	}
	
	/**
	 * Metoda tworzaca formularz konfiguracyjny
	 * @return formularz
	 */
	public static Atrybuty getForm(){
		ConfigUtil form = new ConfigUtil();
		Atrybuty prop = LaczeWeWy.getForm();
		form.addSeparator("Przestarzałe !");
		form.addSeparator("Użyj łącza TCPIP.");
		form.addParametr(IP);
		form.addParametrInfo(IP, "Zdalny adres IP. Np. 192.168.0.100");
		form.addParametrLabel(IP, "IP");
		form.addIntParametr(PORT, 0, Integer.MAX_VALUE, 23);
		form.addParametrInfo(PORT, "Numer portu zdalnego");
		form.addParametrLabel(PORT, "Port");
		form.addSeparator(null);
		form.addIntParametr(TIMEOUT, 0, 30, 10);
		form.addParametrInfo(TIMEOUT, "Maksymalny czas w sekundach podłączenia się do serwera.");
		form.addParametrLabel(TIMEOUT, "Limit czasu [s]");	
		form.addBoolParametr(PAUSE, false);
		form.addParametrLabel(PAUSE, "Nie zamykaj");
		if(prop != null){
			Atrybuty f = form.getForm();
			f.wstaw(prop);
		}
		return form.getForm();	
	}
	
	/**
	 * Metoda zamykajaca gniazdo i polaczenie
	 */
	public void close(){
		super.close();
		try{
			if(socket != null){
					// Input and output are shut down before close so the far end sees the stream
					// end; failures here are ignored so close still runs.
					try{
					socket.shutdownInput();
					socket.shutdownOutput();
					}catch(Exception e){}
					socket.close();
					// Waits up to ten polls of 50 ms after closing. Any exception ends the wait,
					// and the socket is dropped either way.
					for(byte i=0; !socket.isClosed() || socket.isConnected(); i++){
					if(i >= 10)
						break;
					Thread.sleep(50);
				}
			}
		}catch(Exception ex){}
		socket = null;
	}
	
}
