/*
 * Polls a device's video statistics summary over HTTP and publishes one integer counter through
 * setValue. setConfig must run before updateState: it fills serwer, kanal and timeout, normalizes
 * the URL, converts the timeout to milliseconds and registers the object with the shared
 * Autentykator. updateState requests the summary for the configured channel and scans the reply
 * line by line for the configured status key or an error line. main is a standalone console trace
 * of a two-step JSON login followed by the same summary query under a process-wide Authenticator.
 */
package pl.garnetra.baseobject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import pl.garnetra.Atrybuty;
import pl.garnetra.Autentykator;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Teksty;
import pl.garnetra.agent.ExecutionException;

public class DHIPC extends SZOBBaseObject
{	
	/**
	 * setConfig defaults nazwa to "admin" when absent, and haslo to the value of nazwa when
	 * absent.
	 */
	public	String nazwa,haslo;
	
	protected   String serwer;
	/**
	 * timeout is entered in seconds but stored in milliseconds after setConfig.
	 */
	protected   int    kanal,timeout;
	/**
	 * Prefix matched against the start of each response line; a configured value replaces it.
	 */
	private 	String status="summary.VideoStatSummary.EnteredSubtotal.Today";
	
	/**
	 * Shared singleton; every configured instance registers itself here under its server URL.
	 */
	private static final Autentykator aut = Autentykator.instance();
	
	/**
	 * The keys added here must match those read in setConfig: kanal is limited to 0–128 (default
	 * 0) and timeout to 1–30 seconds (default 5).
	 */
	public static Atrybuty getForm()
	{
		ConfigUtil form = new ConfigUtil();
		form.addParametr("serwer"); 
		form.addIntParametr("kanal",0,128,0); form.addParametrLabel("kanal", "Kanał");
		form.addParametr("status","summary.VideoStatSummary.EnteredSubtotal.Today");
		form.addIntParametr("timeout",1,30,5); form.addParametrLabel("timeout", "Limit czasu [s]");
		
		// Autoryzacja
		form.addSeparator("Autoryzacja");
		form.addParametr("nazwa","admin");
		form.addPassword("haslo"); 
		
		return form.getForm();	
	}
	
	@Override
	public void setConfig(Atrybuty conf) throws Exception
	{
		nazwa 	= conf.wartTekst("nazwa");
		haslo 	= conf.wartTekst("haslo");
		serwer 	= conf.wartTekst("serwer");
		
		String s = conf.wartTekst("status");
		// A missing status setting keeps the current key instead of clearing it.
		if (s!=null) status = s;
		
		if (nazwa==null) nazwa = "admin";
		if (haslo==null) haslo = nazwa;
		
		if (serwer!=null && serwer.length()>0)
		{
			if (serwer.charAt(serwer.length()-1)=='/') serwer = serwer.substring(0, serwer.length()-1);
			if (!serwer.startsWith("http")) serwer = "http://"+serwer;
		}
	
		kanal   = ConfigUtil.getIntConfParam(conf, "kanal", 0);
		// Registration happens even when serwer is empty or null.
		aut.dodaj(serwer,this);
		
		timeout = ConfigUtil.getIntConfParam(conf, "timeout", 5);
		// For example, 5 becomes 5000 ms. Zero or negative values are left as they are, and
		// updateState then sets no timeouts.
		if (timeout>0) 
			timeout *= 1000;
	}
	
	protected static final String BRAK_ODP;
	protected static final String POLACZENIE_ODRZUCONE;
	protected static final String ZLA_ODPOWIEDZ;
	protected static final String ZLE_DANE;
	/**
	 * Messages are looked up once, when the class loads, and shared by all instances.
	 */
	static
	{
		Teksty t = new Teksty();
		BRAK_ODP = t.tekst("brakodp");
		POLACZENIE_ODRZUCONE = t.tekst("polaczenieodrzucone");
		ZLA_ODPOWIEDZ = t.tekst("zlaodpowiedz");
		ZLE_DANE = t.tekst("dhipc.zledane");
	}
			
	@Override
	public void updateState() throws Exception
	{
		URL url = new URL(serwer+"/cgi-bin/videoStatServer.cgi?action=getSummary&channel="+kanal);
		try
		{
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// Both the connect and the read phase are limited.
			if (timeout>0)	conn.setConnectTimeout(timeout);
			if (timeout>0)	conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			// Stays false if the stream ends without a matching line, which is reported as
			// ZLA_ODPOWIEDZ after the connection is closed.
			boolean statusOK = false;
			try
			{
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
				{
					String l; 
					while ( (l=reader.readLine())!=null )
					{
						// The first matching line wins. For example,
						// "summary.VideoStatSummary.EnteredSubtotal.Today=17" gives "17" after the
						// last '=' and setValue(17). Any text after the number makes parseInt
						// fail, and that becomes ZLA_ODPOWIEDZ.
						if (l.startsWith(status))
						{
							try
							{
								int v = Integer.parseInt(l.substring( l.lastIndexOf('=')+1 ));
								setValue(v);
								statusOK = true;
								break;
							} catch (IndexOutOfBoundsException | NumberFormatException e)
							{
								e.printStackTrace();
								throw new ExecutionException(ZLA_ODPOWIEDZ);
							}	
						} 
						// An authority error maps to ZLE_DANE. Otherwise the text after "Detail="
						// (7 characters) is used, or the whole line when that text is absent.
						if (l.startsWith("ErrorID") )
						{
							if (l.contains("Invalid Authority!"))
								throw new ExecutionException(ZLE_DANE);
							else if (l.contains("Detail="))
								throw new ExecutionException(l.substring(l.indexOf("Detail=")+7));
							throw new ExecutionException(l);
						}
					}
				}
			}
			finally {
				// Runs even when a parsed error line throws out of the loop.
				conn.disconnect();
			}
			if (! statusOK)
				throw new ExecutionException(ZLA_ODPOWIEDZ);
		}
		catch (ConnectException ce)
		{
			// Known connect failures map to localized messages; any other message is passed
			// through unchanged.
			String msg = ce.getMessage();
			if (msg.contains("Connection timed out"))
				throw new ExecutionException(BRAK_ODP);
			else if (msg.contains("Connection refused"))
				throw new ExecutionException(POLACZENIE_ODRZUCONE);

			throw new ExecutionException(ce.getMessage());
		}
		catch (SocketTimeoutException ste)
		{
			throw new ExecutionException(BRAK_ODP);
		}
	}
	
	/**
	 * Nothing is held between calls because updateState opens and disconnects its own connection.
	 */
	@Override
	public void close()
	{	
	}
	
	/**
	 * Finds "p": in s by plain text search. The value ends at the next ',' or '}', whichever comes
	 * first, and one enclosing quote pair is stripped. For example, in
	 * {"random":"abc","session":12} the key random gives abc and session gives 12. Returns null
	 * when the key is not found.
	 */
	private static String pobierzPar(String s, String p)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(p).append('"').append(':'); 
		final String klucz  = sb.toString();
		int i0 = s.indexOf(klucz);
		if (i0>0)
		{
			i0 += klucz.length(); 
			int iP = s.indexOf(',',i0), iK = s.indexOf('}',i0);
			if (iP<0) iP = Integer.MAX_VALUE;
			String war = s.substring(i0,iP<iK ? iP : iK);
			if (war.charAt(0)=='"')
			{
				return war.substring(1, war.length()-1);
			}
			return war;
		}
		return null;
	}
	
	/**
	 * Basic, or any unknown typ, gives Base64 of "login:haslo" in the platform charset. "Default"
	 * hashes "login:realm:haslo", then hashes "login:random:" plus the first hash. A null typ
	 * makes the switch throw, which is caught, so the method returns null.
	 */
	private static String kodujHaslo(final String login, final String haslo, final String typ, final String random, final String realm) 
	{
	    try 
	    {
	        switch (typ)
	        {
	        default:
	        case "Basic": 
		        return Base64.getEncoder().encodeToString( (login+":"+haslo).getBytes());

	        case "Default":
	        	faultylabs f1 = new faultylabs();
	        	faultylabs f2 = new faultylabs();
	        	
	        	final String sl1 = login+":"+realm+":"+haslo;
	        	final String sk1 = f1.MD5(sl1);
	        	
	        	final String sl2 = login+":"+random+":"+sk1;
	        	final String sk2 = f2.MD5(sl2);

		        return sk2;
			}
	        
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Optional first argument is the base URL. Because setConfig is not called, it must end with
	 * '/', since the paths below are appended without one.
	 */
	public static void main(String[] args) throws Exception
	{
		faultylabs hasher = new faultylabs();		
		String hashujWynik  = "D2ABAA37A7C3DB1137D385E1D8C15FD2";
		System.out.println("hex_md5:"+hashujWynik);
		System.out.println("hex    :"+ hasher.MD5("admin:admin"));
		
		DHIPC dh = new DHIPC();
		dh.nazwa = "admin";
		dh.haslo = "admin";
		dh.serwer =	args.length > 0 ? args[0] : "http://10.10.5.108/";
		URL url = new URL(dh.serwer+"RPC2_Login");
		String sesja = null, random= null, realm = null, encryption = null;
        // The first login sends an empty password. The reply line containing "session" supplies
        // the session, random, realm and encryption values.
        String postString = "{\"method\":\"global.login\",\"params\":{\"userName\":\"admin\",\"password\":\"\",\"clientType\":\"Web3.0\",\"loginType\":\"Direct\"},\"id\":1}";
        byte[] postData=postString.getBytes(StandardCharsets.UTF_8);		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoOutput(true); 
		conn.setRequestMethod("POST");
		conn.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
		conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.addRequestProperty("Accept-Language","pl-PL,pl;q=0.8,en-US;q=0.6,en;q=0.4");
		conn.addRequestProperty("User-Agent","Java");
		conn.addRequestProperty("Content-Length",String.valueOf(postData.length) );

		try (OutputStream os = conn.getOutputStream())
		{
			os.write(postData);
			os.close();
		}
			
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
		{
			String l;
			while ( (l=reader.readLine())!=null ) 
			{
				System.out.println(">:"+l);
				final String klucz = "session";
				// All four values come from the same line; when several lines match, the last one
				// overwrites the earlier results.
				if (l.contains(klucz)) 
				{
					sesja = pobierzPar(l,klucz);
					random = pobierzPar(l, "random");
					realm = pobierzPar(l, "realm");
					encryption = pobierzPar(l, "encryption");
				}
			}
		}
		conn.disconnect();

		System.out.println("Sesja ID:"+sesja);
		// second login request with the encoded password
		String haslo64 =  kodujHaslo(dh.nazwa,dh.haslo,encryption,random,realm);
        // The session is inserted without quotes because pobierzPar strips them and the value is
        // used as a JSON literal.
        postString = "{\"method\":\"global.login\",\"params\":{\"userName\":\"admin\",\"password\":\""+
        		haslo64+"\",\"clientType\":\"Web3.0\",\"loginType\":\"Direct\",\"authorityType\":\""+
        		encryption+"\"},\"id\":2,\"session\":"+sesja+"}"
				;
        System.out.println("<:"+postString);
        postData=postString.getBytes(StandardCharsets.UTF_8);		
		conn = (HttpURLConnection)url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
		conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		conn.addRequestProperty("Accept-Language","pl-PL,pl;q=0.8,en-US;q=0.6,en;q=0.4");
		conn.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.76 Safari/537.36");
		// The session id obtained in the first login is also sent as a cookie.
		conn.addRequestProperty("Cookie","DhWebClientSessionID="+sesja+"; username=admin; DHVideoWHMode=Adaptive%20Window; DHLangCookie30=English");
		conn.addRequestProperty("X-Requested-With","XMLHttpRequest");
		conn.addRequestProperty("Content-Length",String.valueOf(postData.length));
		
		try (OutputStream os = conn.getOutputStream())
		{
			os.write(postData);
			os.close();
		}	
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
		{
			String l;
			while ( (l=reader.readLine())!=null )
				System.out.println(">:"+l);
		}
		conn.disconnect();
		// summary query with HTTP authentication
		System.out.println("=== getSummary");
		url = new URL(dh.serwer+"cgi-bin/videoStatServer.cgi?action=getSummary&channel=0");
		conn = (HttpURLConnection)url.openConnection();
		// Registered process-wide, this answers HTTP authentication challenges for the getSummary
		// request. The server string is built only for printing, and it leaves out the port when
		// it is unset (-1) or 80.
		Authenticator.setDefault (new Authenticator()
		{
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication() 
		    {
		    	final URL url = getRequestingURL();
		    	final int port = url.getPort();
		    	String serwer =  url.getProtocol() + "://" + url.getHost();
		    	if (port>0 && port!=80)
		    		serwer+=":"+port;
		    	System.out.println("serwer:"+serwer);
		        return new PasswordAuthentication("admin","<password>".toCharArray());
		    }
		});
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())))
		{
			String l;
			while ( (l=reader.readLine())!=null )
				System.out.println(">:"+l);
		}
		conn.disconnect();
	}
}
