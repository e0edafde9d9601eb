/*
 * Gives access to meters through a shared meter server (SerwerLicznikow) instead of opening its
 * own port. setConfig reads the station address, serial number and server port. open only checks
 * that a server exists for that port. resume gets the client link for this address and serial
 * number and reattaches any stored receiver. The send and receive methods and czysc pass through
 * to that link. close drops the link, so resume must run again before further transfers.
 */
package pl.garnetra.lacze;

import java.awt.event.ActionEvent;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Teksty;
import pl.garnetra.agent.LinkException;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.system.modul.SerwerLicznikow;

/**
 * Ogólna klasa obsługi liczników przez magistralę PB
 */
public class Licznik extends LaczeSzeregowe
{
	public static final String BLAD1 = new Teksty().tekst("licznik.niepodlaczony");	

	private static final String NS = "ns";
	private static final String ADDR = "addr";	
	private static final String BRAK_MODULU_SERWERLICZNIKOW = new Teksty().tekst("licznik.brakmodulu");
	private static final String PORT = "port";
	private TCPIPSrv lacze;
	/** Serwer Liczników */
	private SerwerLicznikow centrum;
	private byte addr;
	private int port = 0;
	private int ns = 0;
	private OdbiorcaDanych odbiorca;

	/**
	 * Komenda nie używa interfejsu COM tylko pozwala komunikować się z licznikami
	 * przez obiekt SerwerLicznikow
	 */
	public Licznik()
	{
		super();
		super.pause = true;
	}
	
	/**
	 * Returns the link's dl field only when the link is a SerwerLicznikow.Klient; when the link is
	 * null, instanceof is false and null is returned.
	 */
	public DataLayer dajMagistrale()
	{
		if (lacze instanceof SerwerLicznikow.Klient)
		{
			SerwerLicznikow.Klient k = (SerwerLicznikow.Klient) lacze;
			return k.dl;
		}
		return null;
	}
	
	/**
	 * Wysyłanie
	 */
	public void wyslij( byte[] dane) throws Exception
	{
		// lacze is null before the first successful resume and after close, so sending is refused
		// with BLAD1.
		if(lacze == null)
			throw new LinkException(BLAD1, null, this);

		lacze.wyslij(dane);
	} // end wyslij
	
	/**
	 * Odbieranie
	 */
	public byte[] odbierz( int timeOut) throws Exception
	{
		if(lacze == null)
			throw new LinkException(BLAD1, null, this);

		return lacze.odbierz( timeOut);
	} // end odbierz

	/**
	 * Odbieranie
	 */
	public int odbierz(byte[] buf, int timeOut) throws Exception
	{
		if(lacze == null)
			throw new LinkException(BLAD1, null, this);
			
		return lacze.odbierz(buf, timeOut);
	} // end odbierz

	/**
	 * Interfejs odbiorczy - nie odbiera niczego poza uniwersalnym
	 */
	public void noweDane( byte[] dane, int offset, int dlugosc){}

	public void czysc()
	{
		if(lacze != null)
			lacze.czysc();
	} // end czysc

	public void setConfig( Atrybuty conf) throws Exception
	{
		super.setConfig( conf);

		// adres stacji
		addr = (byte) ConfigUtil.getIntConfParam( conf, ADDR, 2);
		
		// Numer Seryjny
		ns = ConfigUtil.getIntConfParam( conf, NS, ns);
		
		// numer portu serwera liczników
		port = ConfigUtil.getIntConfParam( conf, PORT, port);
		
	} // end setConfig

	public void open() throws Exception
	{
		// getInstance is called with port 0 unless configured; the PORT form text describes 0 as
		// the only or first running server.
		centrum = SerwerLicznikow.getInstance( port);
		
		if(centrum == null)
		{
			String s;

			// The port is appended only when positive, e.g. port 5000 gives the missing-module
			// text followed by " port:5000".
			if (port > 0)
			{
				StringBuilder sb = new StringBuilder( BRAK_MODULU_SERWERLICZNIKOW.length() + 10);
				
				sb.append( BRAK_MODULU_SERWERLICZNIKOW).append( " port:").append( port);
				
				s = sb.toString();
			}
			else
			{
				s = BRAK_MODULU_SERWERLICZNIKOW;
			}
			throw new LinkException( s, null, this);
		}
	} // end open

	public void resume() throws Exception
	{
		// The server is looked up again here only when open did not set it, so resume also works
		// without a prior open.
		if(centrum == null)	centrum = SerwerLicznikow.getInstance( port);

		if(centrum == null)
		{
			String s;

			if (port > 0)
			{
				StringBuilder sb = new StringBuilder( BRAK_MODULU_SERWERLICZNIKOW.length() + 10);
				
				sb.append( BRAK_MODULU_SERWERLICZNIKOW).append( " port:").append( port);
				
				s = sb.toString();
			}
			else
			{
				s = BRAK_MODULU_SERWERLICZNIKOW;
			}
			throw new LinkException( s, null, this);
		}

		// Each resume takes a fresh client link for the current addr and ns; null means no such
		// meter is attached, reported as BLAD1.
		lacze = centrum.getKlient( addr, ns);
		
		if(lacze == null)
			throw new LinkException(BLAD1, null, this);

		// Reattaches the receiver stored by ustOdbiorce, so a receiver set while no link existed
		// still gets data once linked.
		if(odbiorca != null)
			lacze.ustOdbiorce( odbiorca);
	} // end resume

	/**
	 * Usypianie - nic innego się nie robi
	 */
	public void pause(){}

	public void close()
	{
		if(lacze != null)
			lacze.close();

		// zwalniamy uchwyt
		lacze = null;
		
		// Notifies the inherited listener al, if set, that this link closed.
		if(al != null)
			al.actionPerformed(new ActionEvent(this, 0, "Licznik.close"));
	} // end close

	/**
	 * Podaj adres stacji
	 */
	public byte pb(){ return addr;}
	
	/**
	 * Podaj numer seryjny licznika
	 */
	public long ns(){ return ns;}

	/**
	 * Podaj łącze
	 */
	public TCPIPSrv lacze(){ return lacze;}

	public void ustOdbiorce( OdbiorcaDanych od)
	{
		// Stored so that resume can pass it to links obtained later.
		odbiorca = od;
		if( lacze != null)
			lacze.ustOdbiorce( od);
	} // end ustOdbiorce

	public static Atrybuty getForm()
	{
		ConfigUtil form = new ConfigUtil();
		
		form.addIntParametr( ADDR, 0, 126, 2);
		form.addParametrInfo( ADDR, "Adres PB");
		form.addParametrLabel( ADDR, "PB");
		
		form.addIntParametr( NS, 0, 65534, 0);
		form.addParametrInfo( NS, "Numer seryjny");
		form.addParametrLabel( NS, "NS");
		
		form.addSeparator(null);

		form.addIntParametr( PORT, 0, Integer.MAX_VALUE, 0);
		form.addParametrInfo( PORT, "Jesli uruchomionych jest kilka serwerow liczników port tego serwera. Wartość domyslna 0 - jedyny uruchomiony serwer lub pierwszy z uruchomionych");
		form.addParametrLabel( PORT, "Port serwera");
		
		return form.getForm();
		
	} // end getForm
	
	/**
	 * Czy łącze przygotowane do pracy
	 * 
	 * @see pl.garnetra.lacze.Lacze#isOpen()
	 */
	@Override
	public boolean isOpen()
	{
		if(lacze != null)
			return lacze.isOpen();
		
		return false;
	} // end isOpen
	
} // end Licznik
