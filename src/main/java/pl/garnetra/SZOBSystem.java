/*
 * Client side of a SZOB session. polacz opens a socket, wraps it in LaczeObj, and checks the
 * server's Param greeting and version; loguj then runs the login handshake and sets logged. After
 * login, this object is registered as the link's listener and forwards incoming messages and
 * objects to parent. Calls must follow that order: lacze is null before polacz, and sends are
 * silently dropped while logged is false. systemLogin, sendObject and potwierdz use the same link
 * after login, and koniec logs out and closes it. Static helpers provide version checks, name
 * validation, shared date formats, class scanning and lazily loaded configuration.
 */
package pl.garnetra;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.modul.Brama;

/**
* System SZOB (wskazany terminal)
*/
public class SZOBSystem implements MessageListener{
		
	/**
	 * Only the whole part of ten times this value matters for compatibility; see kompatybilna.
	 */
	private static final float wer = 3.036f;
	
	public LaczeObj lacze;
	/**
	 * Clients announced by the server through Login and Logout objects, identified by nrkli and
	 * stored with their passwords cleared.
	 */
	public ArrayList<Login> klients; 
	
	/**
	 * Set only at the end of a complete loguj handshake; until then nothing is forwarded to parent
	 * and sendMessage and sendObject send nothing.
	 */
	public boolean logged = false;	
	
	protected MessageListener parent;
	
	/**
	 * Milliseconds to wait for each server reply in polacz and loguj.
	 */
	protected int timeout = 30000;
	
	public Param info;
	
	private Result potw;
	
	/**
	 * When set, sendObject wraps every object in this Message instead of sending it bare.
	 */
	public Message doAgenta = null;
	
	public Uzytkownik uzy;
	
	/**
	 * Domyslna nazwa obiektu w SZOB
	 */
	public static final String NAZWA_DOMYSLNA = "SZOB";
	
	/**
	 * Created on first use and shared by all callers.
	 */
	private static DateFormat format_daty, format_czasu, format_daty_czasu;
	
	/**
	 * Stays null until serwer.conf has been loaded successfully.
	 */
	private static Properties konf;
	
	private static String nazwa;
	
	public SZOBSystem(MessageListener parent)
	{
		this.klients = new ArrayList<>(5);
		this.parent = parent;
	}
	
	public void receiveMessage(Message msg) {
		if (logged)
		{
			if (parent != null) parent.receiveMessage(msg);
		}
	}

	public void receiveObject(BaseObject o) {
		// The client list is updated even before login, but the object reaches parent only once
		// logged is true.
		if (o instanceof Login)
		{
			Login li = (Login)o;
			this.dodajKlienta(li);
		}
		else if (o instanceof Logout)
		{
			Logout l = (Logout)o;
			this.usunKlienta(l.nrkli);
		}		
		if (logged)
		{
			if (parent != null) parent.receiveObject(o);
		}
	}
	
	/**
	 * Zalogowanie uzytkonika systemu do serwera SZOB po zalogowaniu
	 * @param login
	 * @throws Exception
	 */
	public void systemLogin(Login login) throws Exception{
		if (!this.logged) throw new Exception("Nie jestes zalogowany do serwera");
		
		// The login request carries the password and details of the local environment and host.
		SZOBObj loginObj = new SZOBObj(login.name, null, new StringObj("login"));
		loginObj.rodzaj = 9;
		
		loginObj.setValue("pass", new StringObj(login.pass));
		loginObj.setValue("user.name", System.getProperty("user.name"));
		loginObj.setValue("os.name", System.getProperty("os.name"));
		loginObj.setValue("java", System.getProperty("java.vendor")+" "+System.getProperty("java.version"));
		loginObj.setValue("host", lokalnyIP());
		
		this.sendObject(loginObj);
		
		// Waits up to 10 s. The reply must be a Message whose first element is either a Result,
		// whose message is thrown as the error, or a SZOBObj with the user's data.
		BaseObject o = lacze.odbierz(10000);
		if (o == null) throw new Exception("Brak potwierdzenia");
		
		if (o instanceof Message)
		{
			Message odpM = (Message)o;
			if (odpM.size() > 0)
			{
				o = odpM.elementAt(0);
				
				if (o instanceof Result)
				{
					Result res = (Result)o;
					throw new Exception(res.message);
				}
				
				if (o instanceof SZOBObj)
				{
					uzy = Uzytkownik.fromSZOBObj((SZOBObj) o);
					// login now refers to uzy, so the check below fails when fromSZOBObj returned
					// null.
					login = uzy;
					
					if (login == null) throw new Exception("Pobranie danych użytkownika z serwera nie powiodło się");
					
					// The same object, emptied of its previous values, is sent back with the value
					// potw as confirmation.
					loginObj.clear();
					
					loginObj.setValue(new StringObj("potw"));
					
					this.sendObject(loginObj);
					
					return;
				}
				else throw new Exception("Nieprzewidziana wiadomość od serwera: "+String.valueOf(o));
			}
			else throw new Exception("Nieprzewidziana odpowiedź serwera:"+odpM.toString());
		}
		else throw new Exception("Nieprzewidziana wiadomość od serwera: "+String.valueOf(o));
	}
	
	public void setParent(MessageListener parent)
	{
		this.parent = parent;
	}
	
	public void polacz(String serwer, int port) throws Exception
	{
		// Cleared first so that a failed reconnect leaves no stale login state.
		logged = false;		
		
		InetAddress ip = InetAddress.getByName(serwer);
		Socket s = new Socket(ip, port);
		lacze = new LaczeObj(s);
		
		// The server must open with a Param within timeout; each failure closes the link before
		// throwing.
		BaseObject i = lacze.odbierz(timeout);
		if (i == null){
			lacze.zamknij();
			throw new Exception("Serwer nie reaguje. Rozlaczam.");
		}
		if (!(i instanceof Param)) {
			lacze.zamknij();
			throw new Exception("Serwer niekompatybilny. Rozlaczam.");			
		}
		if (lacze.isClosed()) {
			lacze.zamknij();
			throw new Exception("Serwer odrzucil polaczenie.  Rozlaczam.");			
		}
		this.info = (Param) i;
		
		//Sprawdzanie wersji systemu
		try
		{
			// A missing, unparsable or incompatible wer all end in the same catch, so the caller
			// always sees one message. For example, a server at 3.04 passes against 3.036, while
			// 3.1 fails.
			float w = Float.valueOf(this.info.getProperty("wer"));
			if (!kompatybilna(w)) 
			{
				System.out.println("wer "+w+" system.wer "+wer());
				throw new Exception();
			}			
		}
		catch(Exception E)
		{
			lacze.zamknij();
			throw new Exception("Wersja niekompatybilna");			
		}
		
	}
	
	public boolean loguj(Login l) throws Exception
	{		
		logged = false;
		// A 1 ms receive precedes each send here; its result is discarded.
		lacze.odbierz(1);
		lacze.wyslij(l);
		BaseObject odp = lacze.odbierz(timeout);
		if (odp == null)
		{
			this.koniec();
			throw new Exception("Logowanie nie powiodlo sie: brak odpowiedzi");
		}
		if (odp instanceof Result){
			Result res = (Result) odp;
			this.koniec();
			throw new Exception("Logowanie nie powiodlo sie: ".concat(res.message));
		}
		else if (odp instanceof Login)
		{
			// The server answers with the accepted credentials, which overwrite those in l, and
			// this object becomes the link's listener.
			Login odpL = (Login) odp;			
			lacze.addMessageListener(this);
			l.name = odpL.name;
			l.pass = odpL.pass;
			lacze.odbierz(1);
			lacze.wyslij(new Result());	
			odp = null;
			// Other objects are skipped until a Result arrives; a null from a timeout ends the
			// wait and fails the login.
			while (!(odp instanceof Result))
			{
				odp = lacze.odbierz(timeout);
				if (odp == null) break;
			}
			if (odp instanceof Result)
			{
				logged = true;
				lacze.odbierz(1);
				lacze.wyslij(new Result());
				return true;
			}
			else 
			{
				SZOBLogger.logln("Logowanie nie powiodlo sie.");
				this.koniec();
				throw new Exception("Logowanie nie powiodlo sie: przerwano proces logowania");
			}
		}
		else 
		{
			this.koniec();
			throw new Exception("Logowanie nie powiodlo sie: zla odpowiedz");
		}
	}
	
	/**
	 * Runs the receive loop on a helper thread, waits for it at most timeout ms, then interrupts
	 * it. Returns the Result found, or null if none arrived in time. The parameter shadows the
	 * field timeout. A Message is unwrapped to its first element. Any exception, such as one from
	 * an empty Message, ends the thread with potw still null.
	 */
	public Result potwierdz(final int timeout) throws InterruptedException, Exception
	{
		potw = null;
		Thread t = new Thread(){
			@Override
			public void run(){
				try
				{
					BaseObject o = null;
					while (!(o instanceof Result))
					{
						o = lacze.odbierz(timeout);
						if (o instanceof Message){
							o = ((Message)o).elementAt(0);
						}
					}
					if (o instanceof Result)
					{
						potw = (Result) o;
					}
				}
				catch (Exception e)
				{				
				}
			}
		};
		t.setPriority(10);
		t.start(); 
		t.join(timeout);
		t.interrupt();
		return potw;
	}
	
	private void dodajKlienta(Login l)
	{
		l.pass = null;
		// Replaces any earlier entry with the same nrkli, so a repeated Login does not add a
		// duplicate.
		this.usunKlienta(l.nrkli);
		this.klients.add(l);
	}
	
	private void usunKlienta(int nrkli)
	{
		// Stops at the first match, which also makes removing inside the loop harmless.
		for (int i=0;i<this.klients.size();i++)
		{
			Login k = this.klients.get(i);
			if (k.nrkli == nrkli)
			{
				this.klients.remove(i);
				return;
			}
		}
	}
	
	private String lokalnyIP()
	{
		try
		{
			// InetAddress.toString joins the host name and address with a slash; null is returned
			// if the local host cannot be resolved.
			return InetAddress.getLocalHost().toString();
		}
		catch(Exception E)
		{
			return null;
		}
	}	
	
	
	public void koniec()
	{
		try
		{
			// logged is cleared first so that sends stop at once. A failed Logout send still lets
			// the link wait up to 5000 ms and close. Every error, including lacze being null, is
			// swallowed.
			logged = false;
			try
			{
				lacze.wyslij(new Logout());
			}
			catch(Exception E)
			{				
			}
			lacze.czekaj(5000);
			lacze.zamknij();
		}
		catch(Exception E){
		}
	}
	
	/**
	* Wysyla wiadomosc do serwera
	*/
	public void sendMessage(Message M) throws Exception
	{
		// Silently does nothing when not logged in.
		if (this.logged) lacze.wyslij(M);
	}
	
	/**
	 * Wysyla obiekt do serwera SZOB
	 * @param o
	 * @throws Exception
	 */
	public void sendObject(BaseObject o) throws Exception
	{
		if (this.logged)		
		{			
			if (doAgenta != null)
			{
				// The envelope is reused, so it only ever holds the latest object sent.
				this.doAgenta.removeAllElements();
				this.doAgenta.addElement(o);
				lacze.wyslij(this.doAgenta);
			}
			else lacze.wyslij(o);
		}
	}
	
	public synchronized void polaczony(){
		lacze.czekaj(0);
	}
	
	/**
	 * Zwraca wersje systemu
	 * @return float
	 */	
	public static float wer()
	{
		return wer;
	}
	
	/**
	 * Sprawdza czy podana wersja jest kompatybilna z terminalem 
	 * @param twer
	 * @return
	 */	
	public static boolean kompatybilna(float twer)
	{
		// Compares the whole part of ten times each version: 3.036 gives 30, so 3.0 to 3.09 are
		// accepted, while 2.99 (29) and 3.1 (31) are not.
		return (int)(twer*10) == (int)(wer*10);
	}
	
	/**
	 * Sprawdza czy dana nazwa nie ma niedozwolonych znakow ('.' lub '+')
	 * @param nazwa
	 * @return
	 * @throws Exception
	 */
	public static String sprawdzNazweObiektu(String nazwa) throws Exception
	{
		// A null name throws NullPointerException. "a.b" and "a+b" are rejected, and a valid name
		// is returned unchanged so it can be used inline.
		int l = nazwa.length();
		for (int i=0;i<l;i++)
		{
			char c = nazwa.charAt(i);
			switch(c)
			{
				case '.' : case '+' :
					throw new Exception("Nazwa zawiera niedozwolone znaki");
			}
		}
		return nazwa;
	}
	
	/**
	 * Zwraca format wyswietlania daty
	 * @return
	 */
	public static DateFormat formatDaty()
	{
		if (format_daty == null) { 
            format_daty = new SimpleDateFormat("d.MM.yyyy");
        }
		return format_daty;
	}
	
	/**
	 * Zwraca format wyswietlania czasu
	 * @return
	 */
	public static DateFormat formatCzasu()
	{
		if (format_czasu == null) {
            format_czasu = new SimpleDateFormat("HH:mm:ss");
        }
		return format_czasu;
	}
	
	/**
	 * Zwraca format wyswietlania daty i czasu
	 * @return
	 */
	public static DateFormat formatDatyCzasu()
	{
		if (format_daty_czasu == null) { 
            format_daty_czasu = new SimpleDateFormat("d.MM.yyyy HH:mm:ss");
        }
		return format_daty_czasu;
	}
	
	/**
	 * pakiet is a slash-separated resource path. Entry "pl/garnetra/x/A.class" becomes "pl.garnetra.x.A",
	 * where 6 is the length of ".class". Jar entries include subpackages and are loaded with
	 * initialization; a directory gives only its own files, loaded without initialization.
	 * Failures are skipped, so the list may be empty but is never null.
	 */
	public static List<Class> listaKlas(String pakiet, String sup)
	{
		List<Class> lista = new ArrayList<>();
		try
		{
			// There may be several roots, such as a directory and a jar; each is handled
			// separately.
			Enumeration<URL> enu = ClassLoader.getSystemClassLoader().getResources(pakiet);
			while (enu.hasMoreElements())
			{
				try
				{
					URL u = enu.nextElement();
					
					String p = u.getProtocol();
					if ("jar".equals(p))
					{
						JarURLConnection con = (JarURLConnection) u.openConnection();
						JarFile jF = con.getJarFile();
						Enumeration<JarEntry> k = jF.entries();
						while (k.hasMoreElements())
						{
							JarEntry je = k.nextElement();
							String n = je.getName();
							// A failing class or an unloadable sup stops the rest of this jar,
							// because the catch lies outside the entry loop. Deeper packages also
							// match this prefix.
							if (n.startsWith(pakiet))
							{
								if (n.endsWith(".class"))
								{
									n = n.replace('/', '.');
									n = n.substring(0, n.length()-6);
									Class c = Class.forName(n);
									if (sup != null)
									{
										Class S = Class.forName(sup);
										// isAssignableFrom also accepts sup itself, as well as
										// every subclass or implementation of it.
										if (S.isAssignableFrom(c)){
											lista.add(c);
										}
									}
									else
									{
										lista.add(c);
									}
								}
							}
						}
					}
					else
					{
						// listFiles is not recursive, so only classes directly in this directory
						// are found, and each is tried on its own.
						File k = new File(u.getFile());
						File[] pliki = k.listFiles(new FilenameFilter()
						{
							@Override
							public boolean accept(File dir, String name)
							{
								return name.endsWith(".class");
							}							
						});
						String pre = pakiet.replace('/', '.');
						for (int i=0;i<pliki.length;i++)
						{
							try
							{
								String cname = pliki[i].getName();
								// Strips the .class extension.
								cname = cname.substring(0, cname.lastIndexOf("."));
								// Passing false skips initialization, so static initializers do
								// not run here.
								Class cla = Class.forName(pre+"."+cname, false, ClassLoader.getSystemClassLoader());
								if (sup == null)
								{
									lista.add(cla);
								}
								else
								{
									Class S = Class.forName(sup);
									if (S.isAssignableFrom(cla)){
										lista.add(cla);
									}
								}
							} catch (Throwable e) {								
							}
						}
					}
				} catch (Throwable e) {					
				}
			}
		} catch (Exception e) {			
		}
		return lista;
	}
	
	public static String nazwa()
	{
		// The gateway name is cached once it is set. Until then the default is returned without
		// caching, so a name set later is still picked up.
		if (nazwa == null)
		{
			if (Brama.nazwaBramy == null) return NAZWA_DOMYSLNA;
			else nazwa = Brama.nazwaBramy;
		}
		return nazwa;
	}
	
	public static Properties konf()
	{
		if (konf == null)
		{
			// Read from serwer.conf in the working directory; on any failure konf stays null and
			// the next call tries again.
			try (Reader r = new FileReader("serwer.conf")){
				konf = new Properties();
				konf.load(r);
			} catch (Exception E) {
				konf = null;
			}
		}
		return konf;
	}
	
}
