/*
 * Drives a GSM modem over a serial port or a TCP socket by writing text AT commands and reading
 * reply lines through a ModemReader. The static getInstance methods open the link, probe the maker
 * with AT+CGMI to choose this class or a maker-specific subclass, start a daemon thread and run
 * init, and they keep one instance per port or address in a shared registry. Command methods are
 * synchronized on the instance, so each one writes a command and reads its reply lines without
 * another command interleaving. Lines pushed into newLine are queued for run, which parses
 * unsolicited +CMT, +CBM, +CDS and +CUSD lines and hands the results to registered SMSListeners.
 */
package pl.garnetra.modemgsm;

import java.awt.event.ActionListener;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import pl.garnetra.SZOBLogger;
import pl.garnetra.modemgsm.modemy.Nokia;

public class ModemGSM implements LineListener, Runnable {
	
	/**
	 * Registry of open instances, searched by znajdzEgz so a second getInstance for the same port
	 * or address returns the existing modem; zwolnij removes an instance from it.
	 */
	protected static final ArrayList<ModemGSM> egzemplarze = new ArrayList<ModemGSM>(3);
	protected ModemReader we;
	protected OutputStream wy;
	protected SerialPort sPort;
	protected SocketAddress sAddr;
	/**
	 * Runs run() and also serves as the monitor that guards linie and wakes the consumer.
	 */
	protected final Thread watek = new Thread(this);
	protected final ArrayList<SMSListener> smsls = new ArrayList<SMSListener>(2);
	/**
	 * Queue of lines from newLine, consumed in order by run; every access holds the watek monitor.
	 */
	protected final ArrayList<String> linie = new ArrayList<String>(5);
	/**
	 * Wait limit passed to read for command replies; getInstance replaces it with its limit
	 * argument.
	 */
	protected int timeout = 10000;
	
	//wywoływane metody
	/**metoda <b>AT+CREG?</b>*/
	public synchronized byte getStat() throws Exception
	{
		byte stat = 0;
		czysc(150);

		write("AT+CREG?");
		String s = read(timeout);
		
		if (s == null) 
			throw new Exception("Brak odpowiedzi z modemu.");
		
		if (!s.contains("CREG"))
			throw new Exception("Nieprawidłowa odpowiedź z modemu.");

		try
		{
			// A reply such as "+CREG: 0,1" becomes "0,1", and the second field "1" is the status
			// that is returned and stored in status.
			s = odp(s);
			s = s.split("\\,")[1];
			stat = Byte.parseByte( s );
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			throw new Exception("Inny błąd odpowiedzi.");
		}

		status = stat;

		return stat;
	}
	
	public synchronized byte zasieg()
	{
		byte z;
		czysc(150);

		try
		{
			write("AT+CSQ");
			// A reply such as "+CSQ: 17,99" becomes "17,99", and the first field gives 17; any
			// failure, including no reply, yields 99 instead.
			StringToken o = new StringToken(odp(read(timeout)));
			z = Byte.parseByte(o.next());
		}
		catch (Exception e)
		{
			z = 99;
		}
		sygnal = z;
		
		return z;
	}

	public synchronized String getManufacturer() 
	{
		String man = null;
		// Modem errors come back as the returned text rather than being thrown, so callers may
		// receive an error message in place of the value; the result is also kept in urzadzenie.
		try 
		{	man = get("AT+CGMI", timeout); }
		catch (GSMError gsme)
		{ man = gsme.getMessage(); }
		catch (Exception e)
		{ man = e.toString(); }
		urzadzenie = man;
		
		return man;
	}
	
	public synchronized String getModelIdent() 
	{
		String model = null;
		try 
		{	model = get("AT+CGMM", timeout); }
		catch (GSMError gsme)
		{ model = gsme.getMessage(); }
		catch (Exception e)
		{ model = e.toString(); }

		return model;
	}
	
	public synchronized String getSerialNumber() 
	{
		String sn = null;
		try 
		{	sn = get("AT+CGSN", timeout); }
		catch (GSMError gsme)
		{ sn = gsme.getMessage(); }
		catch (Exception e)
		{ sn = e.toString(); }
		
		// Kept in ns, like the manufacturer in urzadzenie, whether it is the value or an error
		// text.
		ns = sn;

		return sn;
	}

	public synchronized String getSoftVer() 
	{
		String ver = null;
		try 
		{	ver = get("AT+CGMR", timeout); }
		catch (GSMError gsme)
		{ ver = gsme.getMessage(); }
		catch (Exception e)
		{ ver = e.toString(); }

		return ver;
	}
	
	/**
	 * Takes the first reply line as the value, throws through testError if that line is an error,
	 * and then reads and drops one more line, normally the closing OK.
	 */
	private String get(String comm, int timeout) throws Exception
	{
		String val = null;
		czysc(150);
		
		write(comm);
		val = read(timeout);
		testError(val);
		read(500);
		return val;
	}

	public synchronized void write(String line) throws Exception
	{
		// The carriage return ends the command line; callers pass the command without a
		// terminator.
		wy.write(line.getBytes());
		wy.write('\r');
		wy.flush();
	}
	
	/**
	 * Not synchronized; callers are expected to hold the instance lock so replies are not taken by
	 * another command.
	 */
	public String read(int i) throws InterruptedException
	{
		return we.read(i);
	}

	public void czysc( int i )
	{
		we.czysc( i);
	}
	
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * For example, setCNMI(2,2,2,1,0) writes "AT+CNMI=2,2,2,1,0"; the two reply lines are read and
	 * dropped without an error check.
	 */
	public void setCNMI(int mode, int mt, int bm, int ds, int bfr) throws Exception
	{
		//AT+CNMI=2,2,2,1,0
		StringBuilder sb = new StringBuilder("AT+CNMI=");
		sb.append(mode).append(',');
		sb.append(mt).append(',');
		sb.append(bm).append(',');
		sb.append(ds).append(',');
		sb.append(bfr);
		write(sb.toString());
		read(timeout);
		read(50);
	}
	
	/**
	 * Returns the text after the first colon, dropping one following space: "+CMGS: 12" gives
	 * "12". A line without ": " gives "".
	 */
	protected static String odp(String odpS)
	{
		if (odpS.indexOf(": ")==-1)
			return "";

		if (Character.isSpaceChar(odpS.charAt(odpS.indexOf(":")+1)))
			return odpS.substring(odpS.indexOf(":")+2);
		else
			return odpS.substring(odpS.indexOf(":")+1);
	}
	
	private static String error(String odpS)
	{
		if (odpS==null) return null;
		if (!odpS.toUpperCase().contains("ERROR")) return null;
		
		return odp(odpS);
	}

	/**
	 * Null and "OK" pass; a bare "ERROR" throws code -1; "+CME ERROR: 10" throws CMEError(10) and
	 * "+CMS ERROR: 500" throws CMSError(500), with -1 when the code is not numeric. Any other
	 * line, such as a data line, returns without throwing.
	 */
	protected static void testError(String odpS) throws GSMError
	{
		if (odpS==null)return;
		
		if (odpS.equals("ERROR"))throw new GSMError("Nieokreślony błąd modemu.", -1);
		
		if (odpS.equals("OK"))return;

		int code = -1;
		try { code = Integer.parseInt(odp(odpS)); } catch (NumberFormatException e) { code = -1; }
		if (odpS.startsWith("+CME ERROR")) throw new CMEError(code);
		if (odpS.startsWith("+CMS ERROR")) throw new CMSError(code);
	}
	
	public int SMS(SMS sms) throws Exception {
		// The message reference returned by the modem is also stored in sms.index.
		sms.index = SMS(sms.add, sms.text);
		return sms.index;
	}
	
	public synchronized int SMS(String numer, String tresc) throws Exception
	{
		we.czysc(500);
		if (numer == null)
			throw new IllegalArgumentException();
		if (!ok())
			throw new IOException("Brak komunikacji z modemem");
		// Numbers without "+" or "00" get the +48 prefix: "500100200" becomes "+48500100200".
		if (!numer.startsWith("+") && !numer.startsWith("00"))
			numer = "+48"+numer;

		write("AT+CMGS=\"" + numer + "\"");

		try
		{
			{
				// The pause gives the modem time to show its text prompt before the body is sent.
				Thread.sleep( 500);				
				
				wy.write(tresc.getBytes("UTF-8"));
				wy.write('\r');
				// Ctrl-Z (26) ends the message body and makes the modem send it.
				wy.write(26);
				wy.flush();
				Thread.sleep( 1000);
			}
			
			String inS = we.read(30000);
			// Prompt and OK lines are skipped, each read waiting up to 30000, until the +CMGS
			// result or an error line arrives.
			while (inS != null && (inS.startsWith(">") || inS.startsWith("OK")) )
				inS = we.read(30000);
			testError(inS);
			
			int nr = -1;			
			if (inS == null)
			{
				czysc(0);
				throw new IOException("Brak odpowiedzi.");
			}
			else
				try 
				{
					// "+CMGS: 45" gives 45; when more fields follow, only the first one is parsed.
					String o = odp(inS);
					String[] t = o.split("\\,");
					if (t.length > 1)
						nr = Integer.parseInt(t[0]);
					else
						nr = Integer.parseInt(o);
				} 
				catch (Exception e) 
				{ 
					nr = -1;
					e.printStackTrace();
					throw new Exception("Bledna odpowiedz: "+inS);	
				}
			return nr;
		}
		catch (Exception ex)
		{	
			// On any failure, ESC (27) is written to leave the text-input state, then the original
			// exception is rethrown.
			try { write(String.valueOf((char)27)); } catch (Exception e) { }
			throw ex;
		}
	
	}
	
	/**
	 * For example, USSD(1, "*100#") writes AT+CUSD=1,"*100#", and a null text leaves out the
	 * string. Only the first reply line is checked for errors; a +CUSD line that arrives later is
	 * parsed in run.
	 */
	public synchronized void USSD(int m, String text) throws Exception
	{
		we.czysc(200);
		StringBuilder sb = new StringBuilder();
		sb.append("AT+CUSD=");
		sb.append(m);
		if (text != null) 
		{
			sb.append(",\"");
			sb.append(text);
			sb.append("\"");
		}
		write(sb.toString());
		testError(we.read(timeout));
	}
	
	/**
	 * Makes up to retry attempts, each calling czysc(wait) and listing unread messages; the first
	 * non-empty list is deleted from the modem and returned. A retry of 0 returns an empty list
	 * without contacting the modem.
	 */
	public synchronized ArrayList<SMS> waitForSMS(int retry, int wait) throws Exception
	{
		ArrayList<SMS> smsy = new ArrayList<SMS>();
		while (retry-- > 0)
		{
			czysc(wait);
			smsy = smsList(rec_unread);
			if (smsy.size() > 0)
			{
				delSMS(smsy);
				return smsy;
			}
		}
		return smsy;
	}
	
	/**
	 * Catches every exception and returns the messages parsed so far, so callers cannot tell a
	 * failed listing from a short one.
	 */
	public synchronized ArrayList<SMS> smsList(String stat) throws Exception
	{
		String s = "AT+CMGL=\"" + stat + "\"";
		
		ArrayList smsV = new ArrayList(3);
		try {			
			czysc(300);
			write(s);
			s = read(15000);
			testError(s);
			
			// Each +CMGL header is normally followed by its text lines. If the next line is another
			// header, the previous message is kept without text. The loop ends on OK. A timeout or
			// parse failure also ends it and returns the messages read so far.
			while (!"OK".equalsIgnoreCase(s))
			{
				SMS sms = new SMS();
				// The header fields are index, status, sender, one skipped field and timestamp; a
				// non-numeric index becomes -1.
				StringToken token = new StringToken(odp(s));
				try { sms.index = Integer.parseInt(token.next());}
				catch (Exception e) { sms.index = -1 ; }
				sms.stat = token.next();
				sms.add = token.next();
				token.skip();
				sms.timestamp = token.next();
				s = read(15000);
				if (s.startsWith("+CMGL")) 
				{
					smsV.add(sms);
					continue;
				} 
				sms.text = s;
				smsV.add(sms);
				
				s = read(15000);
				while (s != null && !s.startsWith("+CMGL") && !"OK".equalsIgnoreCase(s))
				{
					sms.text += "\n" + s;
					s = read(15000);
				}
			}
		} 
		catch (Exception e) { System.out.println(e.toString()); }
		return smsV;
	}
	
	public synchronized void delSMS(int index) throws Exception
	{
		czysc(150);
		String s = "AT+CMGD="+index;
		
		write(s);
		testError(read(3000));
	}
	
	public synchronized void delSMS(SMS sms) throws Exception
	{
		delSMS(sms.index);
	}
	
	private void delAllSMS(byte flag) throws Exception
	{
		czysc(150);

		// The flag is sent as the second AT+CMGD parameter; the four public wrappers pass 1 to 4.
		String s = "AT+CMGD=1,"+flag;
		write(s);
		testError(read(3000));
	}

	public synchronized void delAllReadSMS() throws Exception
	{ delAllSMS((byte)1); }

	public synchronized void delAllReadSendSMS() throws Exception
	{ delAllSMS((byte)2); }

	public synchronized void delAllReadSendUnsendSMS() throws Exception
	{ delAllSMS((byte)3); }

	public synchronized void delAllSMS() throws Exception
	{ delAllSMS((byte)4); }
		
	/**
	 * Deletes in list order; the first failure throws and stops the loop, leaving earlier messages
	 * already deleted.
	 */
	public synchronized void delSMS(ArrayList<SMS> smsy) throws Exception
	{
		for (int i=0; i<smsy.size(); i++)
			delSMS(smsy.get(i));
	}
	
	public synchronized SMS getSMS(int index) throws Exception
	{
		czysc(500);
		SMS sms = new SMS();
		
		String s = "AT+CMGR="+index;
		write(s);

		String odpS = read(3000);
		try { testError(odpS); }
		catch (GSMError gsme) { if (gsme.getCode() == 321) { System.out.println(gsme.getMessage()); return null; } System.out.println(gsme.getMessage()); throw gsme; }

		StringToken token = new StringToken(odp(odpS));
		sms.index = index;
		sms.stat = token.next();
		sms.add = token.next();
		token.skip();
		sms.timestamp = token.next();
		// The first line after the header starts the text, and further lines up to OK or a timeout
		// are joined with newlines.
		sms.text = read(3000);
		for (s = read(3000); s != null && !"OK".equalsIgnoreCase(s); s = read(3000))
			sms.text += "\n" + s;
		
		return sms;
	}

	public void addSMSListener(SMSListener ls)
	{ synchronized(smsls) { smsls.add(ls); } }

	public void removeSMSListener( SMSListener ls)
	{ synchronized(smsls) { smsls.remove(ls); } }

	/**
	 * Returns a snapshot copy so listeners can be added or removed while a notification loop runs.
	 */
	private SMSListener[] sluchacze()
	{ synchronized(smsls) { return smsls.toArray(new SMSListener[smsls.size()]); } }

	/**
	 * Status filters for AT+CMGL, passed to smsList.
	 */
	public static final String rec_unread = "REC UNREAD";
	public static final String rec_read = "REC READ";
	public static final String sto_unsent = "STO UNSENT";
	public static final String sto_sent = "STO SENT";
	public static final String all = "ALL";
	/**
	 * Both stay -1 until zasieg or getStat has run.
	 */
	public int sygnal = -1;
	public int status = -1;
	
	public String urzadzenie;
	public String ns;
	
	/**
	 * Cuts text of 159 or more characters to 159 and maps Polish letters with diacritics to plain
	 * ASCII letters, so "żółw" becomes "zolw". A new string is built only when byl shows something
	 * changed; otherwise the original is returned.
	 */
	public static String bezOgonkow(String s)
	{
		boolean byl = false;
		if (s.length() >= 159)
		{
			s = s.substring(0, 159);
			byl = true;
		}
		char[] chars = s.toCharArray();
		for (int i=0; i<chars.length; i++)
			switch (chars[i])
			{
			case '\u0105' : chars[i] = 'a'; byl = true; break;
			case '\u0104' : chars[i] = 'A'; byl = true; break;
			
			case '\u0107' : chars[i] = 'c'; byl = true; break;
			case '\u0106' : chars[i] = 'C'; byl = true; break;
			
			case '\u0119' : chars[i] = 'e'; byl = true; break;
			case '\u0118' : chars[i] = 'E'; byl = true; break;

			case '\u0144' : chars[i] = 'n'; byl = true; break;
			case '\u0143' : chars[i] = 'N'; byl = true; break;
			
			case '\u00F3' : chars[i] = 'o'; byl = true; break;
			case '\u00D3' : chars[i] = 'O'; byl = true; break;
			
			case '\u015B' : chars[i] = 's'; byl = true; break;
			case '\u015A' : chars[i] = 'S'; byl = true; break;
			
			case '\u0142' : chars[i] = 'l'; byl = true; break;
			case '\u0141' : chars[i] = 'L'; byl = true; break;

			case '\u017c':
			case '\u017a' : chars[i] = 'z'; byl = true; break;
			case '\u017b':
			case '\u0179' : chars[i] = 'Z'; byl = true; break;
			}
		
		if (byl)
		{
			return String.valueOf(chars);
		}
		else return s;
	}
	
	public void setActionListener(ActionListener al)
	{
		we.setActionListener(al);
	}
	
	/**
	 * Cursor over comma-separated reply fields: next copies a field up to the next comma, drops
	 * the quotes and keeps commas inside quotes, so "1,"a,b",15" yields 1, then a,b, then 15.
	 * Reading past the end is stopped by the caught exception, which returns what was read or "".
	 */
	private static class StringToken
	{
		private int i = 0;
		private final String str;
		
		public StringToken(String s)
		{
			this.str = s;
			i = 0;
		}
		
		/**
		 * Counts the remaining fields without moving the cursor: from the start of "1,"a,b",15" it
		 * returns 3.
		 */
		public int count()
		{
			int n = 0;
			int pos = i;
			int len = str.length();
			try
			{
				while (pos < len)
				{
					char c = str.charAt(pos++);
					n++;
					while (c != ',')
					{
						if (c == '"')
							for (c = str.charAt(pos++); c != '"'; c = str.charAt(pos++)) ;
						c = str.charAt(pos++);
					}
				}
			} catch (Exception e) { }
			return n;
		}
		
		/**
		 * Moves past the next comma without honouring quotes, so it suits unquoted or empty fields
		 * such as the empty sender-name field.
		 */
		public void skip()
		{
			try
			{
				for (char c = str.charAt(i++); c != ','; c = str.charAt(i++)) ;
			} catch (Exception e) { }
		}
		
		public String next()
		{
			CharArrayWriter caw = new CharArrayWriter();
			try
			{
				for (char c = str.charAt(i++); c != ','; c = str.charAt(i++))
				{
					if (c == '"')
						getString(caw);
					else
						caw.append(c);
				}
			}
			catch (Exception e) { }
			return caw.toString();
		}
		
		/**
		 * Returns def when the field is empty or not a number.
		 */
		public int nextInt(int def)
		{int value;
			try
			{value = Integer.parseInt(next());}
			catch (Exception e) 
			{value = def; }
			return value;
		}

		private void getString(CharArrayWriter caw)
		{
			try {
				for (char c = str.charAt(i++); c != '"'; c = str.charAt(i++))
					caw.append(c);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Result of a +CUSD line as parsed in run; toString shows the text, or the mode when no text
	 * came.
	 */
	public class USSD 
	{
		public int 	m;
		public String str;
		public int dcs;
		
		public String toString()
		{
			if (str != null)
				return str;
			else
				return "M:" + m;
		}
	}
	
	/**
	 * Fields of a +CBM header plus the line that follows it, filled in run.
	 */
	public class CBM 
	{
		public String sn;
		public String mid;
		public String dcs;
		public short page;
		public short pages;
		public String text;
	}

	/**
	 * Status report fields from a +CDS line: st is the status, mr the message reference and ra the
	 * recipient.
	 */
	public class SR
	{
		public byte st;
		public short mr;
		public String ra;
	}
	
	/**
	 * Returns the registered instance for this port name if there is one; otherwise it opens the
	 * port with a 5000 ms open timeout, sets 115200 8N1, probes the maker and starts the thread.
	 * limit becomes the reply timeout, and if AT gets no OK the modem is released and IOException
	 * is thrown.
	 */
	public static synchronized ModemGSM getInstance(String port, int limit) throws Exception
	{
		ModemGSM egz = znajdzEgz(port);
		if (egz != null)
			return egz;
		
		CommPortIdentifier com = CommPortIdentifier.getPortIdentifier(port);
		SerialPort Port = (SerialPort) com.open("ModemGSM", 5000);
		ustawParametry(Port);	

		OutputStream wy = Port.getOutputStream();
		InputStream is = Port.getInputStream();
	
		ModemGSM modem = sprawdzProd(is, wy, limit);
		
		modem.sPort = Port;
		
		egzemplarze.add(modem);
		modem.watek.setName("ModemGSM");
		modem.watek.setDaemon(true);
		modem.watek.start();
		modem.setTimeout(limit);
		
		if (!modem.ok())
		{
			modem.zwolnij();
			throw new IOException("Brak komunikacji z modemem");
		}

		modem.init();
		
		return modem;
	}
	
	/**
	 * The AT+CGMI probe runs before the thread exists, reading directly from a new reader and
	 * skipping echoed command lines. A manufacturer match selects the imported subclass; any
	 * failure or other answer falls back to ModemGSM. The reader is then handed to the chosen
	 * instance.
	 */
	private static ModemGSM sprawdzProd(InputStream is, OutputStream wy, int timeout)
	{
		ModemGSM modem = null;			
		ModemReader mr = new ModemReader(is, null);
		
		try
		{
			mr.czysc(50);
			wy.write("AT+CGMI".getBytes());
			wy.write('\r');
	
			String val = mr.read(timeout);
			while ((val != null) && val.startsWith("AT+CGMI"))
				val = mr.read(timeout);
			testError(val);
			val = val.toUpperCase();
			
			if (val.contains("NOKIA"))
				modem = new Nokia();
		}
		catch (Exception e)
		{	
		}
		
		if (modem == null)
			modem = new ModemGSM();
		
		mr.setLineListener(modem);
		modem.we = mr;
		modem.wy = wy;
		
		return modem;
	}
	
	/**
	 * A String is matched against serial port names and a SocketAddress by equals; any other
	 * argument finds nothing.
	 */
	private static ModemGSM znajdzEgz(Object pol)
	{
		if (pol instanceof String)
		{
			String portN = (String)pol;
			for (ModemGSM m : egzemplarze)
				if ((m.sPort != null) && m.sPort.getName().equals(portN))
					return m;
		}
		else if (pol instanceof SocketAddress)
		{
			
			for (ModemGSM m : egzemplarze)
				if ((m.sAddr != null) && m.sAddr.equals(pol))
					return m;
		}
		return null;
	}
	
	/**
	 * Same steps as the serial variant, but over a connected Socket. The first line read, with a
	 * 1000 wait, is dropped before the AT check. The socket is reached only through its streams,
	 * which zwolnij closes.
	 */
	public static synchronized ModemGSM getInstance(SocketAddress sa, int limit) throws Exception
	{
		ModemGSM egz = znajdzEgz(sa);
		if (egz != null)
			return egz;
		Socket sc = new Socket();
		sc.connect(sa);
		OutputStream wy = sc.getOutputStream();
		InputStream is = sc.getInputStream();
		ModemGSM modem = sprawdzProd(is, wy, limit);
		modem.sAddr = sa;
		
		egzemplarze.add(modem);
		modem.watek.setName("ModemGSM");
		modem.watek.setDaemon(true);
		modem.watek.start();

		modem.read(1000);
		modem.setTimeout(limit);

		if (!modem.ok())
		{
			modem.zwolnij();
			throw new IOException("Brak komunikacji z modemem.");
		}
		modem.init();
		return modem;
	}
	
	/**
	 * The order matters for later parsing: ATE0 turns off echo, AT+CMGF=1 selects the text mode
	 * that SMS, smsList and getSMS parse, and AT+CMEE=1 gives the numeric +CME codes that
	 * testError reads. AT+CNMI routes new messages as unsolicited lines for run. The replies are
	 * read but not checked.
	 */
	private void init() throws Exception
	{
		write("ATE0");
		read(timeout);
		write("ATV1");
		read(timeout);
		write("AT+CMGF=1");
		read(timeout);
		write("AT+CPMS=\"SM\"");
		read(timeout);
		read(50);
		write("AT+CMEE=1");
		read(timeout);
		write("AT+CSMS=1");
		read(timeout);
		read(timeout);
		write("AT+CNMI=2,2,2,1,0");
		
		read(timeout);
		read(50);
		czysc(200);
	}
	
	/**
	 * Each close step has its own try, so one failure does not stop the rest; the thread and
	 * registry cleanup always run.
	 */
	public void zwolnij()
	{
		try { we.close(); } catch (Exception ex) { SZOBLogger.logln("ModemGPRS.zwolnij" + ex.toString()); }
		try { wy.close(); } catch (Exception ex) { SZOBLogger.logln("ModemGPRS.zwolnij" + ex.toString()); }
		try {
			if (sPort != null)
				sPort.close();
			we.interrupt();
		} catch (Exception ex) {
			SZOBLogger.logln("ModemGPRS.zwolnij" + ex.toString());
		}
		watek.interrupt();
		egzemplarze.remove(this);
	}
	
	/**
	 * ustawia standardowe parametry dla modemow GSM 8N1
	 */
	private static void ustawParametry(SerialPort sPort)
	{
		// Failures here are only logged, and the port is still used with whatever settings it has.
		sPort.disableReceiveThreshold();
		sPort.disableReceiveTimeout();
		try {
			sPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			sPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		}
		catch (Exception ex)
		{
			SZOBLogger.logln("ModemGPRS.ustawParametry" + ex.toString());
		}
	}
	
	/**
	 * Needs a serial instance; sPort stays null for socket connections.
	 */
	public void parametry(int baudrate, int databits, int stopbit, int parity, int flow) throws UnsupportedCommOperationException
	{
		sPort.setSerialPortParams(baudrate, databits, stopbit, parity);
		sPort.setFlowControlMode(flow);
	}
	
	/**
	 * Tries AT up to three times, skipping an echoed "AT" line. OK returns true, no reply returns
	 * false at once, and any other line is printed before the next attempt.
	 */
	protected boolean ok()
	{
		czysc(100);
		int r = 0;
		try {
			while (r++ < 3)
			{
				write("AT");
				String inS = read(timeout);
				
				if ("AT".equalsIgnoreCase(inS))
				{
					inS = read(timeout);
				}
				
				if ("OK".equalsIgnoreCase(inS))
					return true;
				else if (inS == null)
				{
					System.out.println("Brak odp");
					return false;
				}
				else 
					System.out.println("[*] :>" + inS);
			}
			return false; 
		}
		catch (Exception ex)
		{ return false; }
	}
	
	// LineListener 
	public void newLine(String line)
	{			
		// Queues the line and wakes run; this runs on whatever thread the reader reports lines
		// from.
		synchronized(watek)
		{ linie.add(line); watek.notify(); }
	}

	//Runnable
	public void run()
	{
		try
		{
			while (true)
			{
				try {
				synchronized(watek)
				{ while (linie.isEmpty()) watek.wait(); }
			
				String line; synchronized(watek) { line = linie.remove(0); }
			
				// Only lines starting with "+" are handled; an empty line throws here and is
				// logged by the inner catch.
				if (line.charAt(0)!='+')continue;	
				
				if (line.startsWith("+CMT"))
				{
					// A header like "+CMT: "+48123",,"ts"" gives the sender and timestamp, and the
					// next queued line is the text. Index -1 marks a message that is not stored on
					// the SIM.
					StringToken token = new StringToken(odp(line));
					SMS sms = new SMS();
					sms.index = -1;
					sms.stat = rec_unread;
					sms.add = token.next();
					token.skip();
					sms.timestamp = token.next();
		
					synchronized(watek)
					{ while (linie.isEmpty()) watek.wait(); line = linie.remove(0); }
						
					sms.text = line;
					sendSMSNotify(sms);
		
					// Sends AT+CNMA under the instance lock to acknowledge the delivery without
					// cutting into a running command.
					synchronized(this)
					{ write("AT+CNMA"); read(100); }
					continue;
				}
				
				if (line.startsWith("+CBM"))
				{
					StringToken token = new StringToken(odp(line));
					
					CBM cbm = new CBM();
					cbm.sn = token.next();
					cbm.mid = token.next();
					cbm.dcs = token.next();
					cbm.page =(short) token.nextInt(-1);
					cbm.pages = (short)token.nextInt(-1);
					
					synchronized( watek)
					{ while (linie.size() == 0) watek.wait(); }

					synchronized(watek) { line = linie.remove(0); }
					cbm.text = line;
					
					sendCBMNotify(cbm);
					continue;
				}
				
				if (line.startsWith("+CDS"))
				{
					// For "+CDS: 6,12,"+48123",145,"ts1","ts2",0" the first field is skipped,
					// mr=12, ra=+48123, 145 is skipped, both timestamps are dropped and st=0.
					StringToken token = new StringToken(odp(line));		
					SR sr = new SR();
					token.skip();
					sr.mr =(short) token.nextInt(-1);
					sr.ra = token.next();
					token.skip();
					token.next();
					token.next();
					sr.st = (byte) token.nextInt(-1);

					sendSRNotify(sr);
	
					synchronized(this)
					{ write("AT+CNMA"); read(100); }
					continue;
				}	
				
				if (line.startsWith("+CUSD"))
				{
					SZOBLogger.logln("Przyszedl USSD : \n" + line);
					int n;
					StringToken token = new StringToken(odp(line));
					// Fields are counted first so optional parts are read only when present:
					// "+CUSD: 0,"text",15" gives m=0, str="text" and dcs=15.
					n = token.count();
					
					USSD ussd = new USSD();
					ussd.m = token.nextInt(-1);
					
					if (n > 1)
						ussd.str = token.next();
					
					if (n > 2)
						ussd.dcs = token.nextInt(-1);

					sendUSSDNotify(ussd);
				}
				}
				catch (InterruptedException e) { throw e; }
				catch (Exception e) { SZOBLogger.logln("ModemGSM.run " + e.toString()); }
			}
		}
		catch (Exception e)
		{ }
	}	
	
	//SMSListener
	private void sendSMSNotify(SMS sms)
	{
		for (SMSListener l : sluchacze())
		{
			// A failing listener is ignored so the remaining listeners are still notified.
			try
			{l.smsDelivered(sms);}
			catch (Exception e) 
			{ }
		}
	}
	
	private void sendCBMNotify(CBM cbm)
	{
		for (SMSListener l : sluchacze())
		{
			try
			{l.cbmDelivered(cbm);}
			catch (Exception e) 
			{ }
		}
	}
	
	private void sendSRNotify(SR sr)
	{
		for (SMSListener l : sluchacze())
		{
			try
			{l.srDelivered(sr);}
			catch (Exception e) 
			{ }
		}
	}
	
	private void sendUSSDNotify(USSD ussd)
	{
		for (SMSListener l : sluchacze())
		{
			try
			{l.ussdDelivered(ussd);}
			catch (Exception e) 
			{ }
		}
		System.out.println("USSD:>" + ussd);
	}
	
	/////////////main test
	
	public static void main(String[] args) throws Exception
	{
		// Connects through a socket, with host and port from args or defaults, and sends one short
		// SMS.
		ModemGSM modem = ModemGSM.getInstance(new InetSocketAddress(args.length > 0 ? args[0] : "203.0.113.10", args.length > 1 ? Integer.parseInt(args[1]) : 555), 5000);
		modem.SMS(args.length > 2 ? args[2] : "+48500100200", "Asd");
	}
	
	/**
	 * Exercises the API: status and signal queries, a listener, three SMS, a listing of unread
	 * messages, deletion of read messages, and release.
	 */
	public static void main2(String[] args) throws Exception
	{
		int i = 0;
		System.out.println("START");
		ModemGSM modem = ModemGSM.getInstance(new InetSocketAddress(args.length > 0 ? args[0] : "203.0.113.10", args.length > 1 ? Integer.parseInt(args[1]) : 555), 5000);
		
		try { Thread.sleep(1000); } catch (Exception e) { }
		
		byte s = modem.getStat();
		System.out.println("Status modemu: " +  s);
		
		System.out.println("Zasieg: " + modem.zasieg());
		
		modem.addSMSListener(new SMSListener()
		{
			public void smsDelivered(SMS sms)
			{ System.out.println("[]< SMS: " + sms); }
			
			public void cbmDelivered(CBM cbm)
			{ System.out.println("cbmDelivered: " + cbm); }

			public void srDelivered(ModemGSM.SR sr)
			{ System.out.println("srDelivered: " + sr); }
			
			public void ussdDelivered(ModemGSM.USSD ussd)
			{ System.out.println("USSD: " + ussd.m + "," + ussd); }
		});

		Thread.sleep(2000);
		for (i=0; i<3; i++)
		{
			System.out.println("SMS >]\t" + i);
			modem.SMS(args.length > 2 ? args[2] : "+48500100200", "Temat: TEST \n\nTo jest SMS testowy " + i);
		}
		
		try { Thread.sleep(1000); } catch (Exception e) { }

		ArrayList<SMS> smsy = modem.smsList(ModemGSM.rec_unread);
		modem.delAllReadSMS();
		
		System.out.println("SMS'y:");
		System.out.println(smsy);
		
		try { Thread.sleep(1000); } catch (Exception e) { }
	
		try { Thread.sleep(1000); } catch (Exception e) { }
		
		System.out.println("Zwalniam");
		modem.zwolnij();	
		
		System.out.println("KONIEC");
	}
	
	/////////////main test end
}
