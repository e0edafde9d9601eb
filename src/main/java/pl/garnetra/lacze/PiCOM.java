/*
 * Drives a serial port through the Pi4J library. setConfig fills the SerialConfig from the
 * configuration: rate, stop bits, data bits, parity and flow control. open creates the Serial
 * object, opens it with that config and passes buffered streams to LaczeWeWy. setConfig must
 * therefore run before open. close discards pending data and closes the port, ignoring any errors.
 */
package pl.garnetra.lacze;

import com.pi4j.io.serial.Baud;
import com.pi4j.io.serial.DataBits;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.serial.SerialFactory;
import com.pi4j.io.serial.SerialPort;
import com.pi4j.io.serial.StopBits;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;

public class PiCOM extends LaczeWeWy
{
	/**
	 * Created empty in the constructor, filled by setConfig and applied by open.
	 */
	private final SerialConfig SC;
	/** Dostarczyciel info o portach COM */
	private Serial serial;

	private int inbuff, // rozmiar bufora wejściowego
		outbuff, // rozmiar bufora wyjściowego
		bps;

	public PiCOM()
	{
		super();
		SC = new SerialConfig();
	}
	


	/**
	 * Dostaje ustawienia portu i resztę.
	 * 
	 */
	public void setConfig( Atrybuty conf) throws Exception
	{
		super.setConfig( conf);

		// The device always comes from the platform default port and overwrites any name set by
		// super.setConfig.
		name = SerialPort.getDefaultPort();
		
		SC.device( name);
		
		bps = ConfigUtil.getIntConfParam( conf, "bps", 115200);
		
		// If Baud.getInstance gives null for the configured rate, 115200 is used instead.
		Baud baud = Baud.getInstance( bps);
		if( baud == null) baud = Baud._115200;
		
		SC.baud( baud);

		// Input and output buffer sizes for the buffered streams built in open; both default to 32
		// bytes.
		inbuff = ConfigUtil.getIntConfParam( conf, "inbuff", 32);
		
		outbuff = ConfigUtil.getIntConfParam( conf, "outbuff", 32);
		
		pause = ConfigUtil.getBoolConfParam( conf, "pause", true);
		
		try
		{
			// Only 2 selects two stop bits; any other number, or a non-numeric value that makes
			// parseInt throw, gives one.
			int f = Integer.parseInt( conf.wartosc("sbit", "1").toString());
			
			switch( f)
			{
				case 1: SC.stopBits( StopBits._1); break;
				case 2: SC.stopBits( StopBits._2); break;
				default: SC.stopBits( StopBits._1);
			}
		}
		catch( Exception E)
		{
			SC.stopBits(StopBits._1); // ok
		}
		
		try
		{
			int bity = Integer.parseInt( conf.wartosc("bity", "8").toString());
			
			switch(bity)
			{
				case 5: SC.dataBits( DataBits._5); break;
				case 6: SC.dataBits( DataBits._6); break;
				case 7: SC.dataBits( DataBits._7); break;
				case 8: SC.dataBits( DataBits._8); break;
				default: SC.dataBits( DataBits._8);
			}
		}
		catch( Exception E)
		{
			SC.dataBits( DataBits._8); // ok	
		}
		
		try
		{
			// Codes 0 to 4 map to NONE, EVEN, ODD, MARK and SPACE, e.g. "2" gives ODD; anything
			// else gives NONE.
			int parity = Integer.parseInt( conf.wartosc("parity", "0").toString());
			
			switch(parity)
			{
				case 0: SC.parity( Parity.NONE); break;
				case 1: SC.parity( Parity.EVEN); break;
				case 2: SC.parity( Parity.ODD); break;
				case 3: SC.parity( Parity.MARK); break;
				case 4: SC.parity( Parity.SPACE); break;
				default: SC.parity( Parity.NONE);
			}
		}
		catch( Exception E)
		{
			SC.parity( Parity.NONE); // ok	
		}
		
		try
		{
			// Only 1 (hardware) and 2 (software) enable flow control; 0, 3, 4, other values and
			// unparsable text all give NONE.
			int flow = Integer.parseInt( conf.wartosc("flow", "0").toString());
			
			switch(flow)
			{
				case 0: SC.flowControl( FlowControl.NONE); break;
				case 1: SC.flowControl( FlowControl.HARDWARE); break;
				case 2: SC.flowControl( FlowControl.SOFTWARE); break;
				case 3: SC.flowControl( FlowControl.NONE); break;
				case 4: SC.flowControl( FlowControl.NONE); break;
				default: SC.flowControl( FlowControl.NONE);
			}
		}
		catch( Exception E)
		{
			SC.flowControl( FlowControl.NONE);
		}
		
	} // end setConfig
	
	/**
	 * Czyści bufory portu
	 */
	public void czysc()
	{
		try
		{
			// Errors are swallowed, including the case where open has not yet created serial.
			serial.discardAll();
		}
		catch( Exception E){}
	} // end czysc
	
	public void open() throws Exception
	{
		
		// An existing Serial is reused when the port is reopened.
		if( serial == null) serial = SerialFactory.createInstance();
		
		serial.open(SC);

		we = new BufferedInputStream( serial.getInputStream(), inbuff);

		wy = new BufferedOutputStream( serial.getOutputStream(), outbuff);
		
		// The streams are handed over before super.open, which runs last.
		super.setWeWy( we, wy);

		super.open();
		
	} // end open

	/**
	 * Zamyka port
	 */
	public void close()
	{
		try
		{
			serial.discardAll();
			serial.close();
		}
		catch( Exception E){}

	} // end close

	/**
	 * Nie robi nic
	 */
	public void resume() throws Exception
	{
	} // end resume

	/**
	 * Nie robi nic
	 */
	public void pause()
	{
	} // end pause


	/**
	 * Główny test
	 */
	public static void main(String[] args) throws Exception
	{
		// With an empty Atrybuty the defaults apply: default port, 115200 baud, 8 data bits, no
		// parity, 1 stop bit, no flow control.
		PiCOM com = new PiCOM();
		
		com.setConfig( new Atrybuty());
		
		com.open();

		System.out.println("Otwarty " + com.name );

		com.wyslij( "testnadawca".getBytes());
		
		System.out.println("Wysłałem..");
		
		com.close();

		System.out.println("Zamkniete");
	} // end main
	

} // end PiCOM
