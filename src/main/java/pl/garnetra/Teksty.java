/*
 * Looks up localized texts in a ResourceBundle and falls back to the key itself when a text is
 * missing. An instance wraps a given bundle, a bundle loaded by name, or one found by the
 * no-argument search. tekstDomyslny uses a shared instance built lazily from
 * pl.garnetra.locale.messages. When no bundle loads, Atrapa is used instead.
 */
package pl.garnetra;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.ResourceBundle;

public class Teksty {

	private static Teksty domyslny;
	
	private ResourceBundle res;
	
	public Teksty(ResourceBundle res) 
	{
		this.res = res;
	}
	
	/**
	 * Tries "messages" from the working directory or classpath for the default locale, then en_EN,
	 * then the root locale, then the bundled pl.garnetra.locale.messages, and finally Atrapa.
	 */
	public Teksty() 
	{				
		ClassLoader cl;		
		try {
			// A loader rooted at the working directory lets messages files placed next to the
			// program take precedence over the bundled texts.
			cl = new URLClassLoader(new URL[]{Paths.get(".").toUri().toURL()}, ClassLoader.getSystemClassLoader());
		} catch (Exception E) {
			cl = ClassLoader.getSystemClassLoader();
		}
		
			try
			{
				res = ResourceBundle.getBundle("messages", Locale.getDefault(), cl);
			}
			catch(Exception E)
			{				
				try
				{
					res = ResourceBundle.getBundle("messages", new Locale("en", "EN"), cl);
				}
				catch(Exception E4)
				{
					try
					{
						res = ResourceBundle.getBundle("messages", new Locale("", ""), cl);
					}
					catch(Exception E2)
					{				
						try
						{
							res = ResourceBundle.getBundle("pl.garnetra.locale.messages");
						}
						catch (Exception E3)
						{				
							res = new Atrapa();
						}
					}
				}
			}
	}
	
	public Teksty(String nazwa)
	{
		try
		{
			res = ResourceBundle.getBundle(nazwa);
		}
		catch(Exception E)
		{
			res = new Atrapa();
		}
	}
	
	public static String tekstDomyslny(String klucz)
	{
		try
		{
			return domyslny.tekst(klucz);
		}
		catch(NullPointerException E)
		{
			// The first call reaches this point through the NullPointerException raised while
			// domyslny is still null.
			if (domyslny == null) domyslny = new Teksty("pl.garnetra.locale.messages");
			return domyslny.tekst(klucz);
		}
	}
	
	public String tekst(String klucz)
	{
		try
		{			
			return this.res.getString(klucz);
		}
		catch(Exception E)
		{
			// A missing key yields the key itself, so the result is non-null unless klucz is null.
			return klucz;
		}
	}
}
