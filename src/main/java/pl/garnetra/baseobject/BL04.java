/*
 * Drives a serial-linked device through a BL03 helper in one of two modes chosen by configuration:
 * reading a counter value and turning its status flags into events and alarm sub-values, or
 * reading a BME280 sensor's temperature, humidity and pressure. setConfig must run first because
 * it creates bl03, which updateState and setState then bind to the current link before each
 * exchange. updateState picks the mode from gt, gh and gp, while setState writes a title, a
 * message, a restart, a new count or a reset. Static helpers build the configuration form, the
 * cached connection message and the text for type-24 events.
 */
package pl.garnetra.baseobject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import pl.zensalia.lib.BME280lib;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Teksty;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.agent.LinkException;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.lacze.LaczeSzeregowe;
import pl.garnetra.lacze.Licznik;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.NoAnsException;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.SystemEvent;

public class BL04 extends SZOBBaseObject
{	
	private final static String DZIEL="dziel",LX="lx",MARTWE="martwe",TIMEOUT="timeout";
	private final static String IGNORUJBC="ignorujbc";
	private static String KOMUNIKAT_POLACZENIA=null;
	private final static String WYMAGA_LACZA;
	private final static String ZLE_LACZE;
	private final static String BRAK_ODP;
	private final static String BRAK_CZ;
	private final static String ZAKRYTE_CZ;
	private final static String BYLY_ZAKRYTE_CZ;
	
	
	
	/**
	 * Texts are loaded once when the class loads; BYLY_ZAKRYTE_CZ, ZAKRYTE_CZ and BRAK_CZ are also
	 * reused by opisZdarzenia.
	 */
	static
	{
		Teksty t;
		t=new Teksty();
		WYMAGA_LACZA=t.tekst("bl04.wymagalacza");
		ZLE_LACZE=t.tekst("bl04.zlelacze");
		BRAK_ODP=t.tekst("brakodp");
		BRAK_CZ=t.tekst("bl04.brakcz");
		ZAKRYTE_CZ=t.tekst("bl04.zakrytecz");
		BYLY_ZAKRYTE_CZ=t.tekst("bl04.bylyzakrytecz");
	}
	
	/**
	 * timeout is kept in milliseconds; lx is the counter number sent with each read and reset.
	 */
	private int timeout,lx;
	private boolean martwe,dziel,ignorujbc,igndzien;
	/**
	 * Setting any of these switches updateState from counter reading to sensor reading.
	 */
	private boolean gt,gh,gp;
	/**
	 * Created on the first sensor read and then kept, so calibration data is fetched only once.
	 */
	private BME280lib bme;
	private pl.garnetra.profibus.pbs.BL03 bl03;
	
	
	
	public BL04()
	{
		timeout=10000;
		lx=0;
		martwe=false;
		dziel=false;
		ignorujbc=false;
		igndzien=true;
		
		gt=false;
		gh=false;
		gp=false;
	}
	
	
	public void setConfig(Atrybuty conf) throws Exception
	{
		// The setting is given in seconds and scaled here, so 10 becomes 10000 ms.
		timeout=ConfigUtil.getIntConfParam(conf,TIMEOUT,10)*1000;
		martwe=ConfigUtil.getBoolConfParam(conf,MARTWE,true);
		lx=ConfigUtil.getIntConfParam(conf,LX,0);
		dziel=ConfigUtil.getBoolConfParam(conf,DZIEL,dziel);
		ignorujbc=ConfigUtil.getBoolConfParam(conf,IGNORUJBC,ignorujbc);
		igndzien=ConfigUtil.getBoolConfParam(conf,"igndzien",igndzien);
		gt=ConfigUtil.getBoolConfParam(conf,"gt",false);
		gh=ConfigUtil.getBoolConfParam(conf,"gh",false);
		gp=ConfigUtil.getBoolConfParam(conf,"gp",false);
		// bl03 exists only after this call, so updateState and setState depend on setConfig having
		// run.
		bl03=new pl.garnetra.profibus.pbs.BL03();
		bl03.outp=new byte[1];
		bl03.outp[0]=0;
	}
	
	
	/**
	 * One extra retry after a 100 ms pause, giving two attempts per counter read.
	 */
	private final int ponow=1;
	private final int czekaj_ponow=100;
	private LaczeSzeregowe laczes;
	
	
	public void updateState() throws Exception
	{
		if(lacze==null) throw new ExecutionException(WYMAGA_LACZA);
		if(lacze instanceof LaczeSzeregowe)
		{
			laczes=(LaczeSzeregowe)lacze;
			// A counter link that exposes a bus is used through that bus; any other serial link is
			// used directly.
			if(lacze instanceof Licznik)
			{
				Licznik lL=(Licznik)lacze;
				DataLayer dl=lL.dajMagistrale();
				if(dl!=null) bl03.setM(dl);
				else bl03.setLacze(laczes);
			}
			else bl03.setLacze(laczes);
			
			if(gt||gh||gp) odczytWartosciCzujnika();
			else odczytStanuLicznika();
		}
		else throw new ExecutionException(ZLE_LACZE);		
	}
	
	
	private void odczytStanuLicznika() throws Exception
	{
		// The post-increment test runs the body with r=1 and then r=2. A first NoAnsException
		// sleeps and retries, and a second one throws, as a LinkException when martwe is set so
		// the link is treated as dead.
		for(int r=0;r++<=ponow;)
		{
			int stan=0;
			try
			{
				stan=bl03.stan(timeout,(byte)lx);
				// Halving by unsigned shift applies only to a nonzero counter number, so 7 becomes
				// 3.
				if(lx>0)
				{
					if(dziel) stan>>>=1;
				}
				setValue(stan);
			}
			catch(NoAnsException nae)
			{
				if(r<=ponow) Thread.sleep(czekaj_ponow);
				else
				{
					if(martwe) throw new LinkException(BRAK_ODP, nae, lacze);
					else throw new ExecutionException(BRAK_ODP);
				}
				continue;
			}
			catch(Exception E)
			{
				String s=E.getMessage();
				if(s==null) s=E.toString();
				throw new ExecutionException(s);
			}
			// Reached only after a successful read.
			break;
		}
		SystemEvent evt;
		byte f=0;
		boolean dzien=false;
		// dzien becomes true when there is no previous value or it was stored on an earlier day.
		// The key year*1000+day-of-year orders days because day-of-year stays below 1000, so the
		// last day of one year sorts below the first day of the next.
		if(igndzien)
		{
		  try
		   {
			 if(system instanceof SerwerSystemu)
			 {
				SerwerSystemu ss=(SerwerSystemu)system;
				ObjectManager om=ss.objMan;
				SZOBObj ost=om.lastValue.get(nrob);
				if(ost==null) dzien=true;
				else
				{
				  Calendar c=Calendar.getInstance();
				  int teraz=c.get(Calendar.YEAR)*1000+c.get(Calendar.DAY_OF_YEAR);
				  c.setTimeInMillis(ost.time);
				  if((c.get(Calendar.YEAR)*1000+c.get(Calendar.DAY_OF_YEAR))<teraz) dzien=true;
				  //gdy aktualny lacznik w poprzednim dniu
				}
			 }
		   }
		  catch(Exception E)
		   {
		   	 // A failure here is only logged, and dzien stays false.
		   	 SZOBLogger.logln("[!][BL04] "+name+": "+E);
		   }
		}
		
		// For imp[0] equal to 18 or 19, byte 5 holds flags. Bit 1 raises #a1 and event p1=3, bit
		// 64 raises #a2 only on 19 and only without ignorujbc, and bit 2 sends the connection
		// message, whose failure is only printed.
		if(bl03.imp[0]==18 || bl03.imp[0]==19) 
		{
			f=bl03.imp[5];
			if((f&1)>0)
			{
				setValue("#a1", ZAKRYTE_CZ);
				evt=new SystemEvent();
				evt.level=1;
				evt.source=Klient.getSystemKlient();
				evt.nrob=nrob;
				evt.typZd=24;
				evt.p1=3;
				sendEvent(evt);
			}
			if(bl03.imp[0]==19 && !ignorujbc && (f&64)>0)
			{
				setValue("#a2", BRAK_CZ);
				evt=new SystemEvent();
				evt.level=1;
				evt.source=Klient.getSystemKlient();
				evt.nrob=nrob;
				evt.typZd=24;
				evt.p1=5;
				sendEvent(evt);
			}
			if((f&2)>0)
			{
			  try
			  {
					bl03.ustawKomunikat(timeout, getKomunikatPolaczenia(), 300, (byte)1, (byte)1);
			  }
			  catch(Exception E)
			  {
				  E.printStackTrace();
			  }
			}
		}
		// Byte 6 replaces f only when present; otherwise the checks below test byte 5's value, or
		// 0.
		if(bl03.imp!=null && bl03.imp.length>6) f=bl03.imp[6];
		if((f&1)>0)
		{
			evt=new SystemEvent();
			evt.level=1;
			evt.source=Klient.getSystemKlient();
			evt.nrob=nrob;
			evt.typZd=24;
			evt.p1=1;
			sendEvent(evt);
		}
		// Bits 2 and 4 together report p1=2, and #a3 is skipped when igndzien is on and the day
		// has changed. Either bit alone gives p1=3 with #a1, or p1=4.
		if((f&6)==6)
		{
			if(!igndzien || !dzien) setValue("#a3", BYLY_ZAKRYTE_CZ);
			evt=new SystemEvent();
			evt.level=1;
			evt.source=Klient.getSystemKlient();
			evt.nrob=nrob;
			evt.typZd=24;
			evt.p1=2;
			sendEvent(evt);
		}
		else
		{
			if((f&2)>0)
			{
				setValue("#a1", ZAKRYTE_CZ);
				evt=new SystemEvent();
				evt.level=1;
				evt.source=Klient.getSystemKlient();
				evt.nrob=nrob;
				evt.typZd=24;
				evt.p1=3;
				sendEvent(evt);
			}
			if((f&4)>0)
			{
				evt=new SystemEvent();
				evt.level=1;
				evt.source=Klient.getSystemKlient();
				evt.nrob=nrob;
				evt.typZd=24;
				evt.p1=4;
				sendEvent(evt);
			}
		}
		// Bits 8, 16 and 32 are only logged.
		if((f&8)>0) SZOBLogger.logln("[.] Zapis do eeprom - "+name);
		if((f&16)>0) SZOBLogger.logln("[!] Blad danych - "+name);
		if((f&32)>0) SZOBLogger.logln("[!] Blad komunikacji - "+name);
	}
	
	
	private void odczytWartosciCzujnika() throws Exception
	{
		float t=0,h=0,p=0;
		ByteBuffer bb;
		if(bme==null) 
		{
			bme=new BME280lib();
			bme.gt=gt;
			bme.gh=gh;
			bme.gp=gp;
		}
		// Calibration is read once: 26 little-endian bytes from 0x88 for temperature and pressure,
		// then, for humidity, byte 25 and a second 7-byte read from 0xe1 into the same buffer.
		if(!bme.dig)
		{
			//wczytaj calibration dane
			bb=ByteBuffer.allocateDirect(26);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bl03.Upload((byte)0xee,(char)0x88,bb,(byte)0);
			bb.rewind();
			bme.get_dig_T(bb);
			if(gp) bme.get_dig_P(bb);
			if(gh) 
			{
				bb.position(25);//rozmiar danych : 26 bajtow: 0x88-0xa1
				bme.get_dig_H1(bb);
				bb.rewind();
				bb.limit(7);//rozmiar danych wczytywanych 7 bajtow: 0xe1-0xe7
				bl03.Upload((byte)0xee,(char)0xe1,bb,(byte)0);
				bb.rewind();
				bme.get_dig_H2(bb);
			}
			bme.dig=true;
		}
		else
		{
			// Once calibration is done, only a fresh buffer for the raw reading is needed.
			if(gh) bb=ByteBuffer.allocateDirect(8);
			else bb=ByteBuffer.allocateDirect(6);
		}
		// Raw data starts at 0xf7 and is 8 bytes with humidity or 6 without. It is parsed
		// big-endian, unlike the calibration data.
		bb.rewind();
		if(gh) bb.limit(8);
		else bb.limit(6);
		bl03.Upload((byte)0xee,(char)0xf7,bb,(byte)0);
		bb.rewind();
		bb.order(ByteOrder.BIG_ENDIAN);
		bme.get_adc(bb);
		t=bme.getT();
		if(gp) p=bme.getP();
		if(gh) h=bme.getH();
		// With two or more quantities, each goes into its own sub-value t, p or h. With exactly
		// one, the last plain setValue leaves that quantity as the main value; for example, gh
		// alone sets t and then h.
		if(gp || gh) 
		{
			if(gt) setValue("t", new FloatValue(t));
		}
		else setValue(t);
		if(gt || gh) 
		{
			if(gp) setValue("p", new FloatValue(p));
		}
		else setValue(p);
		if(gt || gp) 
		{
			if(gh) setValue("h", new FloatValue(h));
		}
		else setValue(h);
	}
	
	
	/**
	 * Dispatches on the value. A string sets the title, a "kom" string sets a message, and a
	 * "restart" string of "1" restarts. Anything else is read as a number: 0 or a non-number
	 * resets, and other values set the count. Unlike updateState, this always binds bl03 directly
	 * to the serial link.
	 */
	public void setState(SZOBValue obj) throws Exception
	{
		getSource();
		if(lacze==null) throw new ExecutionException("Obiekt wymaga łącza.");
		if(lacze instanceof LaczeSzeregowe)
		{
			laczes=(LaczeSzeregowe)lacze;
			bl03.setLacze(laczes);
			if(obj.getValue() instanceof StringObj)
			{
				String str=((StringObj)obj.getValue()).str;
				bl03.ustawTytul(timeout, str);
			}
			else if(obj.getValue("kom") instanceof StringObj)
			{
				String str=((StringObj)obj.getValue("kom")).str;
				bl03.ustawKomunikat(timeout, str, 255, (byte)1, (byte)1);
			}
			else if(obj.getValue("restart") instanceof StringObj)
			{
				String str=((StringObj)obj.getValue("restart")).str;
				if("1".equals(str)) bl03.restart(timeout);
			}
			else
			{
				int w1;
				if(obj.getValue() instanceof Number)
				{
					Number num=(Number)obj.getValue();
					w1=num.intValue();
				}
				else w1=0;
				if(w1==0) kasuj();
				else ustaw(w1);
			}
		}
		else throw new ExecutionException("Nieprawidlowy rodzaj łącza.");
	}
	
	
	/**
	 * Writes the count, then mirrors it locally and sends event p1=7 with the user as source.
	 * Nothing is set or sent if the device fails.
	 */
	private void ustaw(int nowyStan) throws Exception
	{
		try
		{
			bl03.ustStan(nowyStan);
		}
		catch(NoAnsException nae)
		{
			String msg="Licznik nie odpowiada";
			if(martwe) throw new LinkException(msg, nae, lacze);
			else throw new ExecutionException(msg);
		}
		catch(Exception E)
		{
			String s=E.getMessage();
			if(s==null) s=E.toString();
			throw new ExecutionException(s);
		}
		setValue(nowyStan);
		SystemEvent evt=new SystemEvent();
		evt.level=1;
		evt.source=uzy;
		evt.nrob=nrob;
		evt.typZd=24;
		evt.p1=7;
		sendEvent(evt);
	}
	
	
	/**
	 * Resets counter lx with a single attempt, then stores 0 and sends event p1=6 with the user as
	 * source.
	 */
	private void kasuj() throws Exception
	{
		try
		{
			bl03.kasuj(timeout, (byte)lx);
		}
		catch(NoAnsException nae)
		{
			if(martwe) throw new LinkException(BRAK_ODP, nae, lacze);
			else throw new ExecutionException(BRAK_ODP);
		}
		catch(Exception E)
		{
			String s=E.getMessage();
			if(s==null) s=E.toString();
			throw new ExecutionException(s);
		}
		setValue(0);
		SystemEvent evt=new SystemEvent();
		evt.level=1;
		evt.source=uzy;
		evt.nrob=nrob;
		evt.typZd=24;
		evt.p1=6;
		sendEvent(evt);
	}
	
	
	/**
	 * Builds the editor form; its keys match the ones setConfig reads.
	 */
	public static Atrybuty getForm()
	{
		ConfigUtil form=new ConfigUtil();
		form.addIntParametr(TIMEOUT, 1, 30, 5);
		form.addParametrLabel(TIMEOUT, "Limit czasu [s]");
		
		form.addBoolParametr(MARTWE, true);
		form.addParametrLabel(MARTWE, "Rozłącz martwe");
		form.addParametrInfo(MARTWE, "Jeśli licznik nie odpowiada łącze uznawane jest za nieaktywne - bedzie rozłączone.");
		
		form.addSeparator("Licznik wielowejściowy");
		  form.addIntParametr(LX, 0, 10, 0);
		  form.addParametrLabel(LX, "Nr licznika");
		  form.addParametrInfo(LX, "Jesli urządzenie posiada osobne liczniki dla każdego wejścia.");
		  form.addBoolParametr(DZIEL, false);
		  form.addParametrLabel(DZIEL, "Podziel/2");
		 
		form.addSeparator("Czujnik BME280");
		form.addBoolParametr("gt", false);
		form.addParametrLabel("gt", "temperatura");
		form.addBoolParametr("gh", false);
		form.addParametrLabel("gh", "wilgotność");
		form.addBoolParametr("gp", false);
		form.addParametrLabel("gp", "ciśnienie");
		
		form.addSeparator("Inne");
		form.addBoolParametr(IGNORUJBC, false);
		form.addParametrLabel(IGNORUJBC, "Ignoruj brak cz.");
		
		form.addBoolParametr("igndzien", true);
		form.addParametrLabel("igndzien", "Ignoruj nowy dzień");
		form.addParametrInfo("igndzien", "Ignoruj alarmy na początek dnia");
		
		return form.getForm();
	}
	
	
	
	/**
	 * Builds once and caches '@' plus the system name centred in 15 characters. For example, "ABC"
	 * gives 6 spaces, ABC and 6 spaces, for 16 characters in all; longer names are cut to 15.
	 */
	public static String getKomunikatPolaczenia()
	{
		if(KOMUNIKAT_POLACZENIA==null)
		{
			String distName=SZOBSystem.nazwa();
		  	int L=distName.length(),d;
		  	StringBuilder kom=new StringBuilder(16);
		  	// nazwa wysrodkowana w polu 15 znakow, poprzedzona '@'
		  	if(L>15) kom.append(distName, 0, 15);
		  	else if(L<=15)
		  	{
		  		d=15-L;
		  		for(int i=0;i<d;i++) kom.append(' ');
		  		kom.insert(d/2, distName);
		  	}
		  	kom.insert(0,'@');
		  	KOMUNIKAT_POLACZENIA=kom.toString();
		}
		return  KOMUNIKAT_POLACZENIA;
	}
	
	
	public void close()
	{
		
	}
	
	
	private static String RECZNE_KAS,ODKRYTE_CZ,KASOWANIE,PODLACZONO_CZ,START_URZ,ODLACZENIE_SIECI;
	private static String PODLACZENIE_SIECI,ZLE_ZDARZENIE;
	
	
	/**
	 * Texts load lazily on the first type-24 event; other types and unmapped p1 codes return null.
	 */
	public static String opisZdarzenia(SystemEvent se)
	{
		if(se.typZd==24)
		{
			if(RECZNE_KAS==null)
			{
				Teksty t=new Teksty();
				RECZNE_KAS=t.tekst("bl04.recznekas");
				
				ODKRYTE_CZ=t.tekst("bl04.odkrytecz");
				KASOWANIE=t.tekst("bl04.kasowanie");
				PODLACZONO_CZ=t.tekst("bl04.podlaczonocz");
				START_URZ=t.tekst("bl04.starturz");
				ODLACZENIE_SIECI=t.tekst("bl04.odlaczeniesieci");
				PODLACZENIE_SIECI=t.tekst("bl04.podlaczeniesieci");
				ZLE_ZDARZENIE=t.tekst("bl04.zlezdarzenie");
			}
			switch(se.p1)
			{
				case 1:
					return RECZNE_KAS;
				case 2:
					return BYLY_ZAKRYTE_CZ;
				case 3:
				case 103:
					return ZAKRYTE_CZ;
				case 4:
				case 104:
					return ODKRYTE_CZ;
				case 5:
				case 107:
					return BRAK_CZ;
				case 6:
					return KASOWANIE;
				case 99:
					return ZLE_ZDARZENIE;
				case 100:
					return START_URZ;
				case 105:
					return ODLACZENIE_SIECI;
				case 106:
					return PODLACZENIE_SIECI;
				case 108:
					return PODLACZONO_CZ;
				default:
					break;
			}
		}
		return null;
	}
	
	
}
