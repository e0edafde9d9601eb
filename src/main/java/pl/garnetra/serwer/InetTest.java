package pl.garnetra.serwer;

import java.net.MalformedURLException;

import pl.garnetra.system.event.EventDistributor;

public abstract class InetTest
{
	/**
	 * Sprawdza czy jest dostęp do Internetu. Blokuje wątek.
	 * 
	 */
	public abstract boolean sprawdz();
	
	/**
	 * Podaje informacje czy ostatnio był dostęp do internetu.
	 */
	public abstract boolean jestDostęp();
	
	/**
	 * Always reports access.
	 */
	public static InetTest atrapa() {
		return new InetTestAtrapa(true);
	}
	
	public static InetTest testPrzezURL(String url, int limit, EventDistributor ed) {
		try {
			if (!url.contains("://"))
				url = "http://" + url;
			return new InetTestImpl( url, limit, ed);
		}
		catch (Exception E) {}
		return new InetTestAtrapa(false);
	}
	
	public static void main(String[] args) throws MalformedURLException
	{
		// a failed probe schedules its monitor on the Minutnik, which only the server creates
		pl.garnetra.system.Minutnik.getInstance(null);
		InetTest it = testPrzezURL(args.length > 0 ? args[0] : "http://www.google.pl", 500, null);
		System.out.println("test:" + it.jestDostęp());
	}
		

}
