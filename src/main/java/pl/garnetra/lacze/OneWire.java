package pl.garnetra.lacze;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;

/**
 * Klasa łącza OneWire
 */
public class OneWire extends Lacze
{
	public DSPortAdapter adapter;
	
	private String aName, aPort;
	
	/**
	 * Nic nie robi
	 */
	public OneWire(){}

	public void setConfig( Atrybuty conf) throws Exception
	{
		aName = conf.wartTekst("name");
		aPort = conf.wartTekst("port");
		
	} // end setConfig
	
	/**
	 * Nic nie robi
	 */
	public void resume(){}
	
	public void open() throws Exception
	{
		// aName and aPort come from setConfig(), which must run before open().
		adapter = OneWireAccessProvider.getAdapter( aName, aPort);
		adapter.adapterDetected();
		adapter.setSpeed (0);
		// Target all families and all devices so later searches on this adapter are not filtered.
		adapter.targetAllFamilies(); 
		adapter.setSearchAllDevices();
		
	} // end open
	
	/**
	 * Nic nie robi
	 */
	public void pause(){}

	/**
	 * Zwraca atrybuty
	 */
	public static Atrybuty getForm()
	{
		ConfigUtil form = new ConfigUtil();

		form.addParametr( "port");
		
		form.addParametr( "name");

		return form.getForm();
		
	} // end getForm
	
	/**
	 * If open() never ran or failed, adapter is null; the resulting exception is only logged, so
	 * close() never throws.
	 */
	public void close()
	{
		try
		{
			adapter.freePort();
		}
		catch( Exception E)
		{
			SZOBLogger.logln( "Zamykanie lącza OneWire:" + E.toString());
		}
	} // end close
	
	/**
	 * Zawsze zwraca true
	 */
	public boolean isOpen()
	{
		return true;
	} // end isOpen
	
} // end OneWire
