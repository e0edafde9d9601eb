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
		InetTest it = testPrzezURL("http://www.google.pl", 500, null);
		System.out.println("test:" + it.jestDostęp());
	}
		

}
