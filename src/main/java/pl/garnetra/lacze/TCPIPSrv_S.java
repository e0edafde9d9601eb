/*
 * Listens on a configured TCP port, or on a server socket passed in, waits for one client and
 * hands that client's streams to the base link. open must run before any reading or writing. close
 * releases the client socket, but closes the listening socket only when this object created it, so
 * a server socket passed in stays open.
 */
package pl.garnetra.lacze;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.LinkException;

public class TCPIPSrv_S extends LaczeWeWy{
	private ServerSocket serw;
	/**
	 * Set only by the second constructor. When it is not null, open accepts on it instead of
	 * binding the port, and close leaves it open.
	 */
	private ServerSocket ex_serw;
	protected Socket socket;
	private int port;
	private int timeout;
	private static final String PORT = "port";
	private static final String TIMEOUT = "timeout";
	
	
	public TCPIPSrv_S(){
		pause = false;
	}
	
	
	public TCPIPSrv_S(ServerSocket serw){
		ex_serw = serw;
	}

	/**
	 * Metoda otwierajaca gniazdo i polaczenie
	 * @throws Exception
	 */
	public void open() throws Exception{
		port = Integer.parseInt(conf.wartosc(PORT, "23").toString());
		// The timeout is given in seconds and multiplied by 1000 for the accept wait, so the
		// default 35 becomes 35000 ms.
		timeout = Integer.parseInt(conf.wartosc(TIMEOUT, "35").toString());
		// There are up to seven attempts, repeated only while the port is busy; a client timeout
		// throws at once.
		for(byte i=0; i<7; i++){
			try{
				if(ex_serw != null)
					serw = ex_serw;
				else{
					serw = new ServerSocket(port);
					serw.setSoTimeout(timeout * 1000);
				}
				socket = serw.accept();
				break;
			}catch (SocketTimeoutException tEx){
				i = 7;
				throw new LinkException("Klient nie podłączył się", tEx, this);
			}catch(BindException bEx){
				// On the seventh attempt (i = 6) the busy port is reported instead of retried.
				if(i >= 6)
					throw new LinkException("Port "+ port + " jest zajęty", bEx, this);
				try{
					serw.close();
					if(socket != null){
						socket.close();
					}
				}catch(Exception ex){}
				Thread.sleep(500);
			}
			
		}
		wy = new DataOutputStream(socket.getOutputStream());
		we = new DataInputStream(socket.getInputStream());
		super.setWeWy(we, wy);
		super.open();
	}
	
	/**
	 * Metoda tworzaca formularz konfiguracyjny
	 * @return formularz
	 */
	public static Atrybuty getForm(){
		Atrybuty prop = LaczeWeWy.getForm();
		ConfigUtil form = new ConfigUtil();
		form.addSeparator("Przestarzałe !");
		form.addSeparator("Użyj łącza TCPIPSrv.");
		form.addIntParametr(PORT, 1, Integer.MAX_VALUE, 23);
		form.addParametrInfo(PORT, "Numer portu na ktorym serwer nasłuchuje polaczenia");
		form.addParametrLabel(PORT, "Port");	
		form.addIntParametr(TIMEOUT, 0, 120, 15);
		form.addParametrInfo(TIMEOUT, "Czas [s] jakie łacze czeka na podłaczenie się klienta");
		form.addParametrLabel(TIMEOUT, "Limit czasu [s]");
		form.addSeparator(null);
		if(prop != null)
			form.getForm().wstaw(prop);
		return form.getForm();			
	}	
	
	public void resume() throws Exception{
	}
	
	public void pause(){
	
	
	}	
	
	/**
	 * Metoda zamykajaca gniazdo i polaczenie
	 */
	public void close(){
		super.close();
		try{
			if(socket != null){
				socket.shutdownInput();
				socket.shutdownOutput();
			}
		}catch(Exception e){}
		try{if(socket != null)socket.close();}catch(Exception ex){}
		try{if(serw != null && ex_serw == null)serw.close();}catch(Exception ex){}
		try{
			// Polls at most ten times, 50 ms apart. A null socket throws here, so the wait is
			// skipped.
			for(byte i=0; !socket.isClosed() || socket.isBound(); i++){
				if(i >= 10)
					break;
				Thread.sleep(50);
			}
			
		}catch(Exception ex){}
		try{
			if(ex_serw == null){
				serw.close();
				for(byte i=0; !serw.isClosed() || serw.isBound(); i++){
					if(i >= 10)
						break;
					Thread.sleep(50);
				}
			}
		}catch(Exception ex){}

		socket = null;
		serw = null;
	}
	
}
