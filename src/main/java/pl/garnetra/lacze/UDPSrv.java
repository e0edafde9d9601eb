package pl.garnetra.lacze;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Arrays;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.LinkException;

@SuppressWarnings("serial")
public class UDPSrv extends LaczeSzeregowe{
	private DatagramSocket kanal;
	private DatagramPacket pakiet;
	private DatagramPacket pakiet_we;
	private InetAddress ip;
	private InetAddress ost_ip;
	/**
	 * Received datagrams longer than this buffer are cut to its size.
	 */
	private int bufor=256;
	private int port;
	private int ost_port;
	private int limitt=0;
	private static final String IP = "ip";
	private static final String PORT = "port";
	private static final String LIMITT = "limitt";
	private static final String BUFOR = "bufor";
	

	/**
	 * Constructor
	 */
	public UDPSrv(){}
	
	
	/**
	 * Metoda tworzaca formularz konfiguracyjny
	 * @return formularz
	 */
	public static Atrybuty getForm(){
		ConfigUtil form = new ConfigUtil();
		form.addIntParametr(PORT, 0, Integer.MAX_VALUE, 0);
		form.addParametrInfo(PORT, "Numer lokalnego portu. 0 - port wybrany przez system");
		form.addParametrLabel(PORT, "Port"); 
		form.addSeparator(null);
		form.addIntParametr(LIMITT, 0, Integer.MAX_VALUE, 0);
		form.addParametrInfo(LIMITT, "Czas czekania na odpowiedź [ms]. 0 - brak limitu (nieskończoność, blokowanie)");
		form.addParametrLabel(LIMITT, "Limit czasu"); 
		form.addIntParametr(BUFOR, 0, Integer.MAX_VALUE, 256);
		form.addParametrInfo(BUFOR, "Rozmiar bufora wejściowego");
		form.addParametrLabel(BUFOR, "Bufor"); 
		form.addParametr(IP);
		form.addParametrInfo(IP, "Zdalny adres IP. Puste - dane wysyłane są na adres z którego przyszła ostatnia wiadomość");
		form.addParametrLabel(IP, "IP");
		return form.getForm();	
	}
	
	
	/**
	 * Metoda ustawiajaca konfiguracje.
	 * <br><b>port</b> - numer lokalnego portu
	 * <br><b>limitt</b> - maksymalny czas [ms] czekania na odpowiedz
	 * <br><b>bufor</b> - rozmiar bufora wejsciowego
	 * <br><b>ip</b> - adres zdalny, jesli puste to adres z ostatnio odebranych danych
	 * @param conf 
	 */
	public void setConfig(Atrybuty conf)throws Exception{
		super.setConfig(conf);
		// With no "bufor" entry, the current size is kept.
		bufor = ConfigUtil.getIntConfParam(conf, BUFOR, bufor);
		port = ConfigUtil.getIntConfParam(conf, PORT, 0);
		limitt = ConfigUtil.getIntConfParam(conf, LIMITT, 0);
		pause = true;
		try{
			// ip is cleared first, so a missing or empty ip (getByName would give the loopback) or a
			// failed lookup leaves it null. Sending then falls back to the sender of the last datagram.
			ip = null;
			if(!conf.wartTekst(IP).isEmpty()) ip = InetAddress.getByName(conf.wartTekst(IP));
		}catch(Exception e){}
	}
	
	/**
	 * Metoda otwierajaca kanal
	 */
	public void open() throws Exception{
		try{
			// Reopening closes the previous channel first.
			if(kanal != null){
				kanal.close();
				kanal = null;
			}
		}catch(Exception e){}
		try{
			// A port of 0 or less lets the system pick a free local port.
			if(port > 0)
				kanal = new DatagramSocket(port);
			else
				kanal = new DatagramSocket();
			// A limitt of 0 makes receive() block without limit.
			kanal.setSoTimeout(limitt);
			// One receive packet is allocated per open() and reused by every odbierzDP() call.
			pakiet_we = new DatagramPacket(new byte[bufor], bufor);
		} catch (BindException bE){
			throw new LinkException("Port "+ port + " jest zajęty", bE, this);
		} catch (SocketException toEx){
			throw new LinkException("Nie można otworzyć łącza na porcie "+port, toEx, this);
		} catch (Exception E){
			throw new LinkException(E.toString(), E, this);
		}
	}
	
	/**
	 * Metoda sprawdzajaca czy kanal jest otwarty
	 */
	public void resume() throws Exception{
		if(! isOpen()){
			throw new LinkException("Łącze odłączone", null, this);
		}
	}
	
	public void pause(){
	
	
	}	
	
	/**
	 * Metoda zamykajaca kanal
	 */
	public void close(){
		try{kanal.close();}catch(Exception E){}
		kanal = null;
	}
	
	/**
	 * Sends two sample datagrams to local ports 10000 and 10001 (or args[0] and args[1]), one second apart.
	 */
	public static void main(String[] args)throws Exception{
		
		MessageFormat nazwaP = new MessageFormat("nazwa" + ".{0}");  
		System.out.println(nazwaP.format(new Object[]{"param1"}));
		System.out.println("Port inny");
		byte[] buf = new byte[24];
		DatagramSocket sc = new DatagramSocket();
		String s = "\033  1 :     22,5  kg  \r\n"; 
		byte[] tab = s.getBytes();
		DatagramPacket pakWy = new DatagramPacket(tab, tab.length, InetAddress.getLocalHost(), args.length > 0 ? Integer.parseInt(args[0]) : 10000);
		sc.send(pakWy);
		Thread.sleep(1000);
		s = "\033  2 :   22.5  kg  \r\n"; 
		tab = s.getBytes();
		pakWy = new DatagramPacket(tab, tab.length, InetAddress.getLocalHost(), args.length > 1 ? Integer.parseInt(args[1]) : 10001);
		sc.send(pakWy);
		
	}
	
	/**
	 * Metoda wysylajaca wiadomosc
	 * @param dane byte[]
	 */
	public void wyslij(byte [] dane)throws Exception{
		// The send packet is created once. setData() replaces its buffer and length on each call.
		if(pakiet == null)
			pakiet = new DatagramPacket(dane, dane.length);
		pakiet.setData(dane);
		if(ip != null){
			// With a fixed ip, the destination port is the same number as the local port.
			pakiet.setPort(port);
			pakiet.setAddress(ip);
		}
		else if(ost_ip != null){
			pakiet.setPort(ost_port);
			pakiet.setAddress(ost_ip);
		}
		kanal.send(pakiet);
	}
	
	public DatagramPacket odbierzDP(int limit)throws Exception{
		// A per-call limit applies only when limitt is 0. It stays set on the socket for later
		// receives.
		if(limitt == 0 && limit > 0)
			kanal.setSoTimeout(limit);
		kanal.receive(pakiet_we);
		// The sender is stored as the reply target for wyslij().
		ost_ip = pakiet_we.getAddress();
		ost_port = pakiet_we.getPort();
		return pakiet_we;
	}
	
	/**
	 * Metoda odbierajaca wiadomosc
	 * @return byte[] - odebrana wiadomosc
	 */
	public  byte[] odbierz(int timeout)throws Exception{
		odbierzDP(timeout);
		byte[] dane_we = pakiet_we.getData();
		// A datagram that fills the buffer returns the shared receive array itself. A shorter one
		// returns a trimmed copy. For example, with bufor 256 a 20-byte datagram gives a 20-byte
		// array.
		if(dane_we.length == pakiet_we.getLength())
			return dane_we;
		return Arrays.copyOf(dane_we, pakiet_we.getLength());
	}
	
	/**
	 * Metoda czekajaca na wiadomosc
	 * do bufora buf.
	 * @param buf
	 * @return int  -  ilość znaków.
	 */
	public int odbierz(byte[] buf, int timeout)throws Exception{
		if(limitt == 0 && timeout > 0)
			kanal.setSoTimeout(timeout);
		// Data longer than buf is cut to buf.length.
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		kanal.receive(p);
		ost_ip = p.getAddress();
		ost_port = p.getPort();
		return p.getLength();
	}

	public void czysc()  {};

	public void noweDane(byte[] buf, int off, int l) {}

	public boolean isOpen(){
		return (kanal != null) && kanal.isBound();
	}
		
}
