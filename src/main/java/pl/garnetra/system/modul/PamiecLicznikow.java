/*
 * Reads BL04-type counters over serial links and writes their stored samples and device events
 * into archives, either for every matching object on a schedule or for one object on request.
 * eventReceived (type 31) and the end of each sweep arm a Wykon timer task from the configured
 * schedule, and the task distributes an update event that leads back to this module. getValue
 * either dispatches a single-device request by key or runs the full sweep in wykonaj, which calls
 * synchronizuj per object. synchronizuj borrows the object's link, checks and corrects the device
 * schedule, name and clock, downloads memory and checks each sample against the archives. Per-run
 * results accumulate in the inherited stan, and each device operation must return its borrowed
 * link in a finally block.
 */
package pl.garnetra.system.modul;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pl.zensalia.lib.ByteOS;
import pl.zensalia.lib.Uzytkowe;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.HarmKalendarz;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBObjUtil;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.lacze.Lacze;
import pl.garnetra.lacze.LaczeSzeregowe;
import pl.garnetra.lacze.Licznik;
import pl.garnetra.lacze.TCPIP;
import pl.garnetra.object.BaseObjectWrapper;
import pl.garnetra.object.ByteValue;
import pl.garnetra.object.Harm;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.StringObj;
import pl.garnetra.profibus.pbs.BL04;
import pl.garnetra.profibus.pbs.BL04Konfiguracja;
import pl.garnetra.profibus.pbs.BL04Probka;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.UzycieLacza;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SystemEvent;

/**Moduł zapisuje pobiera pamięć z liczników
 * 
 */

public class PamiecLicznikow extends Modul implements ChangeListener{
	/**
	 * Configuration keys read in setConfig and declared in getForm; ODCH is the sample time
	 * tolerance in seconds and LIMIT the device reply timeout in seconds.
	 */
	private final static String SYNNAZWA="synnazwa";
	private final static String SYNHRM="synhrm";
	private final static String TYLKOBL="tylkobl";
	private final static String DODAJ="dodaj";
	private final static String HARM="harm";
	private final static String NAZWA="nazwa";
	private final static String ODCH="d";
	private final static String SYN="syn";
	private final static String TABELA="tabela";
	private final static String TYLKONOWE="tylkonowe";
	private final static String LIMIT="limit";
	private final static String ZDA="zda";
	/**
	 * Only objects whose type starts with "BL" are picked by the sweep in wykonaj.
	 */
	protected final static Pattern typ=Pattern.compile("BL.*");
	/**
	 * Reused by sprawdzArch both to judge an archived sample and to fill a new one, so its
	 * contents belong to the last sample handled.
	 */
	private final SZOBObjUtil objUtil=new SZOBObjUtil();
	/**
	 * dfD formats and parses the per-object time of the newest checked sample stored with
	 * ustWart/pobWart; dfK is used for log text only.
	 */
	private static final DateFormat dfD=DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	private static final DateFormat dfK=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	/**
	 * Schedule of automatic sweeps; while null, no Wykon task is ever created.
	 */
	private Harm harm;
	/**
	 * The pending timer task; each re-arm cancels the old one first, so at most one task from this
	 * module is waiting.
	 */
	private Wykon wykon;
	private boolean tylkobl=false;
	private boolean dodaj=true;
	private boolean tylkonowe=true;
	private boolean syn=true;
	private boolean synhrm=true;
	private boolean synnazwa=false;
	private boolean zda=true;
	private Pattern  wzor_n;
	private String tabela=null;
	/**
	 * Tolerance in seconds for finding an existing archived sample; a negative value skips the
	 * lookup and adds every sample.
	 */
	private int d;
	/**
	 * Device reply timeout in milliseconds, the configured seconds times 1000 (default 7 gives
	 * 7000).
	 */
	private int limit;
	/**
	 * Built lazily by wybierzArchiwa on the first synchronizuj and then kept; setConfig does not
	 * rebuild it when tabela changes.
	 */
	private List<Archiwum> arch;
	/**
	 * Last constructed instance, the only way the static pobierzPamiećLicznikaEx reaches a module.
	 */
	private static PamiecLicznikow egzemplarz;

	public PamiecLicznikow(){
		super(null,new byte[]{6,7,31});
		// A later construction replaces the instance used by the static helpers.
		egzemplarz=this;
	}

	@Override
	public void setConfig(Atrybuty conf) {
		harm=ConfigUtil.getHarmConfParam(conf, HARM);
		d=ConfigUtil.getIntConfParam(conf, ODCH,20);
		tylkobl=ConfigUtil.getBoolConfParam(conf, TYLKOBL,tylkobl);
		dodaj=ConfigUtil.getBoolConfParam(conf, DODAJ,dodaj);
		syn=ConfigUtil.getBoolConfParam(conf, SYN,syn);
		synhrm=ConfigUtil.getBoolConfParam(conf, SYNHRM,synhrm);
		synnazwa=ConfigUtil.getBoolConfParam(conf, SYNNAZWA,synnazwa);
		zda=ConfigUtil.getBoolConfParam(conf, ZDA,zda);
		tylkonowe=ConfigUtil.getBoolConfParam(conf, TYLKONOWE, tylkonowe);
		String s=conf.wartTekst(NAZWA);
		// An absent name pattern leaves the previous wzor_n in place rather than clearing it.
		if(s!=null)
			wzor_n=Pattern.compile(s);
		tabela=conf.wartTekst(TABELA);
		limit=ConfigUtil.getIntConfParam(conf, LIMIT, 7)*1000;
				
	}
	
	@Override
	public void eventReceived(Event ev) {
		super.eventReceived(ev);
		// Re-arms the timer from the schedule: the next time is computed from now and any pending
		// task is cancelled before the new one is scheduled.
		if(ev.type==31&&harm!=null){
			long n=HarmKalendarz.nastepny(harm);
			Minutnik mt=Minutnik.getInstance();
			if(wykon!=null) wykon.cancel();
			wykon=new Wykon(this);
			mt.schedule(wykon, new Date(n));
		}
	}
	
	/**
	 * Runs only once. A comma-separated tabela yields one Tabela per entry, except that entries
	 * starting with '#' are handled specially: "#BazaDanych" adds the first BazaDanych receiver if
	 * it is an Archiwum, other '#' entries add nothing. For "dzien,#BazaDanych" the list is a
	 * Tabela "dzien" plus the database module. A value without a comma always becomes a single
	 * Tabela, and a null tabela uses only the database module.
	 */
	private void wybierzArchiwa(){
		if(arch!=null) return;
		arch=new ArrayList<Archiwum>(2);
		if(tabela!=null){
			if(tabela.contains(",")) {
				String tab[] = (tabela.split("\\,"));
				for(int t=0;t<tab.length;t++){
					if(tab[t].charAt(0)=='#'){
						if("#BazaDanych".equals(tab[t])){
							List<EventReceiver> er=distributor.getReceiver(BazaDanych.class);
							if(!er.isEmpty()&&er.get(0) instanceof Archiwum){
								arch.add((Archiwum) er.get(0));
							}
						}
					}else arch.add(new Tabela(tab[t], (KlientBazy) distributor));
				}
			}else
				arch.add(new Tabela(tabela, (KlientBazy) distributor));
		}else{
			List<EventReceiver> er=distributor.getReceiver(BazaDanych.class);
			if(!er.isEmpty()&&er.get(0) instanceof Archiwum){
				arch.add((Archiwum) er.get(0));
			}
		}
	}
	
	public void wykonaj(){
		// The event comes from the system client, so wykonaj records this run as typ_syn 0.
		wykonaj(Event.updateEvent(new SZOBObj(name,(byte)10), Klient.getSystemKlient()));
	}

	/**
	 * Full sweep. Needs the distributor to be a Serwer to reach the ObjectManager; otherwise it
	 * only logs. typ_syn is 0 when the system client started the run and 1 for any other source.
	 */
	public void wykonaj(Event e){
		ObjectManager om = null;
		RaportSynchronizacji rap=null;

		SZOBLogger.logln("[.][p] Pobieranie pamięci z liczników.");
		ByteValue typ_syn;
		if(e.source==Klient.getSystemKlient()) typ_syn=new ByteValue((byte)0);
		else typ_syn=new ByteValue((byte)1);
		
		long t0=System.currentTimeMillis();
		
		try{	
			if (distributor instanceof Serwer){
				Serwer srw=(Serwer) distributor;
				om=srw.objMan;
			}


			if (om!=null) {

				// Clears results of the previous run; synchronizuj adds one "o"+number entry per
				// object below.
				stan.clear();

				// A report that cannot be created is only logged; the sweep continues and the
				// per-object results are simply not reported.
				try{
					rap=new RaportSynchronizacji();
				}
				catch(Exception E){
					SZOBLogger.logln("[!][p] Tworzenie raportu:"+E);
				}

				// Iterates over an array copy of the configuration values. An object is
				// synchronized only if its type matches BL.*, its status is 0, its name matches
				// wzor_n when one is set, and it is marked kolekcjonowany.
				for(Object o:om.ObjConfig.values().toArray()){
					if (o instanceof KonfOb){
						KonfOb objC= (KonfOb) o;
						if( typ.matcher(objC.type).matches() && (objC.status==0) 
								&& (wzor_n==null || wzor_n.matcher(objC.name).matches())
								&& objC.kolekcjonowany	){
							Params w=synchronizuj(objC,null);
							w.set("typ_syn", typ_syn);			
							if(rap!=null) rap.dopisz(objC, w);
						}
					}
				}
			}
			else{
				SZOBLogger.logln("[!][p] Wymagany ObjectManager");
			}

		} finally{
			// Runs even when the sweep throws: the state is saved, the report is finished, and the
			// timer is re-armed from the schedule, so a failed run does not stop later scheduled
			// runs.
			stan.set("nruzy",new IntValue(e.source.nruzy));	
			stan.set("typ_syn",typ_syn);
			zapiszStan();
			if(rap!=null) {
				rap.zamknij();
				rap.dopiszDoDziennika();
				rap.usun();
			}
			if(harm!=null){
				long n=HarmKalendarz.nastepny(harm);
				if(wykon!=null) wykon.cancel();
				wykon=new Wykon(this);
				Minutnik.getInstance().schedule(wykon, new Date(n));
			}
		}
		// Elapsed time is shown in whole minutes, truncated; a 90-second run logs 1min.
		SZOBLogger.logln("[.][p] Pobrano pamięć liczników w czasie "+(int)((System.currentTimeMillis()-t0)/1000/60)+"min");
	}

	@Override
	public Params getValue(Event e) {
		try{
			if(e.szobObj != null){
				synchronized(e.szobObj){
					// The "wyk" marker is set before work starts and checked under the object's
					// lock, so a second call with the same request object returns null instead of
					// repeating the work.
					if(e.szobObj.getValue("wyk")!=null) return null;//Blokada powielania watków
					try {

						if(e.szobObj.getValue("synch")!=null) {
							e.szobObj.setValue("wyk",name);
							stan.clear();
							// Single-object synchronization, recorded as typ_syn 2 both in stan
							// and in the returned result.
							Params wynik= synchronizuj(konfOb(e.szobObj),e);
							ByteValue typ_syn=new ByteValue((byte)2);
							stan.set("typ_syn", typ_syn);
							stan.set("nruzy",new IntValue(e.source.nruzy));
							wynik.set("typ_syn", typ_syn);
							// Report failures for a single-object sync are ignored; the result is
							// still returned.
							try{
								RaportSynchronizacji rap=new RaportSynchronizacji();
								rap.dopisz(konfOb(e.szobObj), wynik);
								rap.zamknij();
								rap.dopiszDoDziennika();
								rap.usun();
							}catch(Exception E){}	
							
							zapiszStan();
							return wynik;
						}
						else if(e.szobObj.getValue("pamięć")!=null) {
							e.szobObj.setValue("wyk",name);
							// Returns the raw downloaded memory wrapped as a buffer.
							return new Params(new SZOBBuf( (pobierzPamiec(konfOb(e.szobObj),e)).getByteBuffer() ));
						}
						else if(e.szobObj.getValue("info")!=null) {
							e.szobObj.setValue("wyk",name);
							return pobierzInfo(konfOb(e.szobObj),e);
						}
						else if(e.szobObj.getValue("pbcomm") != null){
							e.szobObj.setValue("wyk",name);
							ByteBuffer buf = pbComm(konfOb(e.szobObj),e);
							// A service with no reply, or an unknown service, comes back as an
							// empty Result.
							if(buf == null) return new Params(new Result());
							return new Params(new SZOBBuf(buf));
						}
						else if(e.szobObj.getValue("konfiguracja") != null){
							e.szobObj.setValue("wyk",name);
							KonfOb konfOb = konfOb(e.szobObj);
							// A BL04Konfiguracja passed as object2 is written to the device;
							// otherwise the device configuration is read and returned.
							if(e.object2 instanceof BL04Konfiguracja){
								konfiguracjaUrzadzenia(konfOb, e, (BL04Konfiguracja) e.object2);
								return new Params(new Result());
							}else{
								BL04Konfiguracja konf = konfiguracjaUrzadzenia(konfOb, e, null);
								return new Params(new BaseObjectWrapper(konf));
							}
						}
						else if(e.szobObj.getValue("firmware") != null){
							e.szobObj.setValue("wyk",name);
							KonfOb konfOb = konfOb(e.szobObj);
							wgrajFirmware(konfOb, e.object2);
							return new Params(new Result());
						}
						
					}
					catch(Exception E){
						// Errors of a single-device request are returned as a Result carrying the
						// exception rather than thrown.
						E.printStackTrace();
						return new Params(new Result(E));
					}
				}
			}
			wykonaj(e);
		}catch(Exception E){
			E.printStackTrace();
			SZOBLogger.logln("[!][p]: "+E);
			stan.set("błąd", new StringObj(E.toString()));
		}
		return stan;
	}

	@Override
	public void close() {
		super.close();
		// Cancels the pending timer task so no sweep is started after closing.
		if(wykon!=null) wykon.cancel();
	}

	/**
	 * Defaults declared here match the field initializers; ODCH accepts -1 to 3600 and LIMIT 1 to
	 * 300 seconds.
	 */
	public static Atrybuty getForm(){
		ConfigUtil form=new ConfigUtil();

		form.addBoolParametr(SYN, true);
		form.addParametrLabel(SYN, "Synchronizuj");
		form.addParametrInfo(SYN, "Synchronizacja czasu na liczniku");
		form.addBoolParametr(SYNNAZWA, false);
		form.addParametrLabel(SYNNAZWA, "Synchronizuj nazwe");
		form.addParametrInfo(SYNNAZWA, "Synchronizacja nazwy licznika na wyświetlaczu z nazwą obiektu SZOB");
		
		form.addSeparator("Próbki z pamięci");
		form.addBoolParametr(DODAJ, true);
		form.addParametrLabel(DODAJ, "Dodaj do bazy");
		form.addParametrInfo(DODAJ, "Pobrane probki będą dodane do bazy. Jesli nie pamięć będzie pobrana");
		form.addBoolParametr(TYLKOBL, false);
		form.addParametrLabel(TYLKOBL, "Tylko popraw błędy");
		form.addParametrInfo(TYLKOBL, "Do bazy nie są dodawane nowe probki. Jedynie zastepowane są błędne próbki w bazie");
		form.addBoolParametr(ZDA, true);
		form.addParametrLabel(ZDA, "Zdarzenia");
		form.addParametrInfo(ZDA, "Pobranie i zapisanie w baze zadarzeń z urządzenia");
		form.addBoolParametr(TYLKONOWE, true);
		form.addParametrLabel(TYLKONOWE, "Tylko nowe");
		form.addParametrInfo(TYLKONOWE, "Po pobraniu pamieci i poprawnym sprawdzeniu archiwum zapamietywany jest czas. Nastepnym razem sprawdzane są tylko nowe próbki");
		
		form.addBoolParametr(SYNHRM, true);
		form.addParametrLabel(SYNHRM, "Synchronizuj harmonogram");
		form.addParametrInfo(SYNHRM, "Harmonogram na liczniu zostanie ustawiony na zgodny z konfiguracją obiektu");
		
		form.addIntParametr(ODCH, -1,3600,20);
		form.addParametrLabel(ODCH, "Odchylenie [s]");
		form.addParametrInfo(ODCH, "Jesli >= 0 przed dodaniem próbki do bazy wykonane bedzie sprawdzenie czy próbka już istnieje z maksymalnym odchyleniem w sekundach");
		form.addIntParametr(LIMIT, 1, 300,7);
		form.addParametrLabel(LIMIT, "Limit czasu[s]");
		form.addParametrInfo(LIMIT, "Limit czasu ospowiedzi licznika. W sekundch.");

		form.addSeparator("Inne wartości");
		form.addHarmParametr(HARM);
		form.addParametrLabel(HARM, "Kiedy odczyt");
		form.addParametrInfo(HARM, "Harmonogram odczytywania pamięci");
		form.addParametr(NAZWA);
		form.addParametrLabel(NAZWA, "Wzorzec nazwy");
		form.addParametrInfo(NAZWA, "Wyrażenie regularne do okreslenia nazw obiektow branych pod uwage. Puste - wszystkie");
		form.addParametr(TABELA);
		form.addParametrInfo(TABELA, "Nazwa tabeli w bazie danych. Puste - domyślna tabela systemu");
		return form.getForm();
	}
	
	private KonfOb konfOb(SZOBObj ob) throws Exception{
		// Resolves the object by "nrob" first and only by "nazwa" when nrob is absent; an
		// unreadable nrob stays -1. An unknown object ends in an exception.
		Serwer serwer = (Serwer)distributor;
		int nrob = -1;
		if(ob.getValue("nrob")!=null){
			try{ nrob = ((NumberValue) ob.getValue("nrob")).intValue(); }catch(Exception e){}
		} else if(ob.getValue("nazwa")!=null)
			nrob = serwer.objMan.getObjId(String.valueOf(ob.getValue("nazwa")));
		KonfOb konfOb = serwer.objMan.ObjConfig.get(nrob);
		if(konfOb==null) throw new Exception("Nieprawidłowy obiekt");
		return konfOb;
	}

	/**Sprawdza próbkę w archiwum i dodaje ją, jeśli jej brakuje lub jest błędna
	 * @param a archiwum
	 * @param stanLicznika stan licznika z próbki
	 * @param objC konfiguracja obiektu
	 * @param Czas_p czas próbki
	 * @return 1 jesli dodano próbkę, inaczej 0
	 * @throws Exception
	 */
	private int sprawdzArch(Archiwum a,int stanLicznika,KonfOb objC,Date Czas_p) throws Exception{
		
		StringBuilder opis = new StringBuilder("[.][p] ");
		opis.append(dfK.format(Czas_p));

		SZOBObj nowy;
		// The archive is searched for a sample of this object near the sample time, with the
		// tolerance in milliseconds (d = 20 gives 20000).
		if(d>=0){
			nowy=a.pobierz(objC.nr, Czas_p.getTime(), 1000*d);
			if(nowy==null) {
				// No archived sample: a new one is added only if the object's schedule expects a
				// reading within the tolerance; otherwise the sample is only logged.
				if(powinnaBycProbkaWgHarmonogramu(objC, Czas_p, 1000*d)){
					nowy=new SZOBObj(objC.name,"BL04");
					opis.append(" poprawiono brak próbki wg. hrm. ");
				}else{
					opis.append(" poza harmonogramem. ");
					opis.append(a.nazwa());
					SZOBLogger.logln(opis);
				}
			}else{
				objUtil.setSZOBObj(nowy);
				// An archived sample judged correct needs nothing; a faulty one is removed and
				// replaced. The replacement is built even when removal reports 0, only the log
				// note differs.
				if(objUtil.isOk()) nowy=null;
				else{
					if(a.usun(nowy)!=0)
						opis.append(" poprawiono błąd. ");
					nowy=new SZOBObj(objC.name,"BL04");
				}
			}
		}
		else {nowy=new SZOBObj(objC.name,"BL04"); opis.append(" dodano nowy. ");}

		if(nowy!=null) {
			objUtil.setSZOBObj(nowy);
			nowy.setValue(stanLicznika);
			nowy.time=Czas_p.getTime();
			nowy.nrob=objC.nr;
			nowy.zrodlo=103;
			// Tabela archives are written directly; any other archive gets the sample as a value
			// event sent by this module, marked with source 103.
			if(a instanceof Tabela)	a.dodaj(nowy);
			else sendEvent(Event.valueEvent(nowy, Klient.getSystemKlient()));
			opis.append(a.nazwa());
			SZOBLogger.logln(opis);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Compares the schedule entries read from the device with the object configuration, day by
	 * day, and returns false on the first mismatch. Each entry is a pair of 8-byte records: [0]
	 * the reset record and [1] the reading record. Reset times come from konfK, the first
	 * configuration of rodzaj 11 whose obiekty buffer holds exactly one int equal to this object's
	 * number.
	 */
	private boolean sprawdzHarmonogram(KonfOb konf,List<byte[][]> hrmy){
		Harm HOdt=null;
		Harm HKdt=null;
		byte HLdt[][];
		ObjectManager om=null;
		KonfOb konfK=null;
		if (distributor instanceof Serwer) {
			Serwer srw=(Serwer) distributor;
			om=srw.objMan;
		}
		if(om!=null){
			final KonfOb konFk=konf;
			konfK=om.ObjConfig.values().stream().filter( k ->
			{
				if(k.rodzaj==11&&k.obiekty!=null){
					k.obiekty.rewind();
					IntBuffer ib=k.obiekty.asIntBuffer();
					if(ib.remaining()==1&&ib.get()==konFk.nr)
					return true;
				}
				return false;
			} ).findFirst().orElse(null);
		}

		for(int i=0;i<7;i++){
			HOdt=null;
			HKdt=null;
			HLdt=null;
			HOdt=znajdzHarmNaDT(konf, i, false);
			HKdt=znajdzHarmNaDT(konfK, i, true);
			//sprawdz harm. licznika
			for(byte Hi[][]:hrmy){
				// Byte [1][2] packs the first day in its high nibble and the last day in its low
				// nibble; 0x04 covers days 0 to 4. The first covering entry is used.
				byte dt1=(byte) (Hi[1][2]&0x0F);
				byte dt0=Hi[1][2];
				dt0/=16;
				if(HLdt==null&&dt0<=i&&dt1>=i) HLdt=Hi;
			}
			//sprawdz harmonogram
			if(HOdt!=null){
				if(HLdt==null)	return false;
				if(HOdt.godz==null||HOdt.godz.length==0){
					if(HLdt[1][3]!=0||HLdt[1][4]!=22) return false;
				}else{
					byte oczek[][]=new byte[2][8];
					znajdzGodzinyOtwarcia(oczek, konf, HLdt[1][2]/16);
					if(HLdt[1][3]!=oczek[1][3]||HLdt[1][4]!=oczek[1][4])
						return false;
				}
			}else if(HLdt!=null) 
				return false;
			//sprawdz harm. kasowania
			if(HKdt!=null){
				if(HLdt==null) return false;
				if(HLdt[0][0]==-1) return false;
				if(HKdt.godz==null||HKdt.godz.length==0) {
					if(HLdt[0][3]!=0) return false;
				}else if(!sprawdzGodzineKasowania(HLdt, HKdt))
						return false;
			}else if(HLdt!=null&&HLdt[0][0]==(byte)0xa7) 
				return false;
		}				
		
		return true;
	}
	
	/**
	 * The device keeps the reset one minute before the configured time, so 06:30 is expected as
	 * 06:29 and 00:00 as 23:59. If the hour or minute is missing, 0:00 is expected. Hour is at
	 * [0][3] and minute at [0][6].
	 */
	private boolean sprawdzGodzineKasowania(byte[][] HL, Harm HK){
		byte g=-1;
		byte m=-1;
		if(HK.godz!=null&&HK.godz.length>0) g=HK.godz[0];
		if(HK.min!=null&&HK.min.length>0) m=HK.min[0];
		
		if(g!=-1&&m!=-1){
			if(m==0){
				m=59;
				if(g==0) g=23;
				else g--;
			}else m--;
		}else {g=0;m=0;}
		return(HL[0][3]==g&&HL[0][6]==m);
	}

	/**
	 * Returns the first Harm that applies to day dt, or null (also for a null configuration). A
	 * Harm without a day list applies to every day.
	 */
	private static Harm znajdzHarmNaDT(KonfOb konf,int dt,boolean kasowanie){
		if(konf==null) return null;
		for(Harm hj:konf.harm)
		{
			if(!kasowanie&&hj.godz!=null&&(hj.godz.length==1));//ustawienie harmonogramu z 1 godziną (do kasowania)
			else if(hj.dtyg!=null&&hj.dtyg.length>0){
				for(int k=0;k<hj.dtyg.length;++k) 
					if(hj.dtyg[k]==dt) return hj;
			}
			else return hj;
		}
		return null;
	}
	
	/**
	 * Writes the first hour into hl[1][3] and the last hour minus one into hl[1][4], over every
	 * Harm covering day dt (no days, or dt between the first and last listed day). A covering Harm
	 * without hours sets 0 to 22 and stops. Hours 6..18 give 6 and 17, and the download log adds
	 * the 1 back.
	 */
	private static void znajdzGodzinyOtwarcia(byte hl[][],KonfOb konf,int dt){
		byte g0=24, g1=0;
		for(Harm h:konf.harm){
			if((h.dtyg==null||h.dtyg.length==0)||(h.dtyg[0]<=dt&&h.dtyg[h.dtyg.length-1]>=dt)){
				if(h.godz==null||h.godz.length==0){
					hl[1][3]=0;
					hl[1][4]=22;
					return;
				}
				else{
					g0=(byte) Math.min(g0, h.godz[0]);
					g1=(byte) Math.max(g1, h.godz[h.godz.length-1]);
				}
			}
		}
		// If no Harm covers the day, the defaults 24 and 0 are written.
		hl[1][3]=g0;
		if(g1>0) g1--;
		hl[1][4]=g1;
	}

	/**
	 * Reset record defaults to bytes 0, 0, -1, 0; when both hour and minute are set, one minute
	 * earlier is written to [0][3], [0][4] and [0][6], so 00:00 becomes 23:59.
	 */
	private static void znajdzGodzineKasowania(byte hl[][],Harm h){
			hl[0][3]=0;	hl[0][4]=0;	hl[0][5]=-1;	hl[0][6]=0;		
			byte g=-1;
			byte m=-1;
			if(h.godz!=null&&h.godz.length>0) g=h.godz[0];
			if(h.min!=null&&h.min.length>0) m=h.min[0];
			
			if(g>=0&&m>=0){
				if(m==0){
					m=59;
					if(g==0) g=23;
					else g--;
				}else m--;
				hl[0][3]=g;	hl[0][4]=g;		hl[0][6]=m;
			}
	}
	
	/**
	 * Builds device schedule entries from the configuration, one per run of consecutive listed
	 * days. For days {0,1,2,4} the first entry covers 0 to 2 (byte 0x02), then the loop resumes at
	 * day 3 and a second entry covers day 4. A Harm without days gives a single entry for 0 to 6
	 * (0x06).
	 */
	public static List<byte[][]> dajZgodnyHarmonogram(KonfOb konf,KonfOb konfK){
		List<byte[][]> wynik=new ArrayList<byte[][]>(3);
		
		Harm HOdt=null, HKdt=null;
		for (int dt=0;dt<7;dt++){
			HOdt=znajdzHarmNaDT(konf, dt, false);
			HKdt=znajdzHarmNaDT(konfK, dt, true);
			if(HOdt!=null){
				byte dt0=0, dt1=6;
				if(HOdt.dtyg!=null&&HOdt.dtyg.length>0){
					int i=0;
					while(HOdt.dtyg[i]!=dt) i++;
					dt0=HOdt.dtyg[i];
					dt1=dt0;
					for(i=i+1;i<HOdt.dtyg.length&&HOdt.dtyg[i]-HOdt.dtyg[i-1]==1;i++)
						dt1=HOdt.dtyg[i];
				}
				byte hrm[][]=new byte[2][8];
				// Reading record: marker 0xA7, 1 = 2, packed days, first and last hour, then 0 and
				// 15 in [1][5] and [1][6]; the download log prints [1][6] as the minute interval.
				hrm[1][0]=(byte) 0xa7;
				hrm[1][1]=(byte) 2;
				hrm[1][2]=dt0;
				hrm[1][2]*=16;
				// [1][3] holds dt1 only long enough to add it into the low nibble;
				// znajdzGodzinyOtwarcia then overwrites it with the first hour.
				hrm[1][3]=dt1;
				hrm[1][2]+=hrm[1][3];
			
				znajdzGodzinyOtwarcia(hrm, konf, dt);
							
				hrm[1][5]=0;	hrm[1][6]=15;	
				
				if(HKdt!=null){	
					hrm[0][0]=(byte) 0xa7;	
					hrm[0][1]=(byte) 1;			
					hrm[0][2]=hrm[1][2];
					znajdzGodzineKasowania(hrm,HKdt);					
				}else {hrm[0][0]=-1; hrm[0][1]=-1;}
				wynik.add(hrm);
				dt=dt1;	// pętla przechodzi do dnia po dt1
			}
		}

		return wynik;
	}
	
	/**
	 * Finds the reset configuration the same way as sprawdzHarmonogram; without a Serwer
	 * distributor konfK stays null and no reset records are produced.
	 */
	public List<byte[][]> dajZgodnyHarmonogram(KonfOb konf){
		KonfOb konfK=null;
		ObjectManager om=null;
		if (distributor instanceof Serwer) {
			Serwer srw=(Serwer) distributor;
			om=srw.objMan;
		}
		if(om!=null){
			final KonfOb konFk=konf;
			konfK=om.ObjConfig.values().stream().filter( k ->
			{
				if(k.rodzaj==11&&k.obiekty!=null){
					k.obiekty.rewind();
					IntBuffer ib=k.obiekty.asIntBuffer();
					if(ib.remaining()==1&&ib.get()==konFk.nr)
					return true;
				}
					return false;
			} ).findFirst().orElse(null);
		}
		return dajZgodnyHarmonogram(konf, konfK);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
	}
	
	/**
	 * Only archives that are BazaDanych receive events. The device event type plus 100 is the
	 * event code, and an event already recorded for this object at the same time is not added
	 * again. Types 3 and 7 get position 1 and all others 0. Returns the number of events added
	 * over all archives.
	 */
	private int sprwadzZdarzenie(BL04Probka p,Date Czas_p,KonfOb objC,List<Archiwum> arch) throws Exception{
		int n=0;
		for (int i = 0; i < arch.size(); i++) {
			Archiwum a = arch.get(i);
			if(a instanceof BazaDanych){
				BazaDanych bd=(BazaDanych) a; 
				byte typZ=p.typZdazenia();
				SystemEvent jest=znajdzZdarzenie(bd,typZ+100,Czas_p,objC);
				if(jest==null){
					byte poz;
					switch(typZ){
					case 3:
					case 7:
						poz=1;
						break;
					default:
						poz=0;
					}
					Event e = Event.systemEventEvent(
							Klient.getSystemKlient(), null,
							poz, null, objC.nr,
							SystemEvent.ZDARZENIE_OBIEKTU, typZ+100);
					// The event carries the sample time, not the time of the download.
					e.time=Czas_p.getTime();
					e.module = this;
					bd.dodaj(e);
					n++;
					SZOBLogger.logln("[.][p][zda] #"+typZ+" "+Czas_p);
				}				
			}
		}
		return n;
	}

	
	/**
	 * Returns this object's result fields, or a Result on a fatal error. Counters: P_N samples
	 * read, P_n samples newer than the start date, P_d samples added, Z_n events seen, Z_d events
	 * added. The finally block always stores the fields with these counters in stan under
	 * "o"+number, even on error paths.
	 */
	private Params synchronizuj(KonfOb objC,Event ev){
		ByteOS os=null;
		Date Czas_l,Czas_p,Czas_p_max=new Date(0);
		String inbuffS="inbuff";
		String s256="256";
		wybierzArchiwa();
		Serwer srw=(Serwer) distributor;
		ObjectManager om=srw.objMan;
		SZOBObjUtil objP=new SZOBObjUtil();
		Object L_buf_0=null;
		UzycieLacza l=null;
		BL04Probka p;
		int P_n=0,P_N=0,P_d=0,Z_n=0,Z_d=0;


		SZOBLogger.logln("[.][p][#"+objC.nr+"]"+objC.name);
		try{
			int lx=0;
			byte	licznikWw=0;
			// "lx" of 0 means a main counter; 1 to 4 select a sub-counter of a multi-input unit.
			// An unparsable value counts as 0.
			try{lx=Integer.parseInt(objC.konf.wartTekst("lx"));}catch(Exception e){}
			objP.setInt("nrob", objC.nr);
			objP.setLong("czas", new Date().getTime());
			try{
				// The link's "inbuff" setting is saved in L_buf_0 and set to 256 before opening;
				// every exit path restores the saved value and returns the link.
				l=om.kierownik.zajmijLacze(objC.lacze,Klient.getSystemKlient(),10000);
				if (l==null)
					throw new Exception("Nie otrzymano łącza");
				if (!(l.dajLacze() instanceof LaczeSzeregowe))
					throw new Exception("Wymagane łącze szeregowe");

				L_buf_0=l.lacze.conf.wartosc(inbuffS);
				l.lacze.conf.ustaw(inbuffS,s256);
				l.lacze.setConfig(l.lacze.conf);
				om.otworzLacze(l.dajLacze());

			}
			catch (Exception E){
				SZOBLogger.logln("[!][p] Otwieranie łacza "+objC.name+"-"+E);
				// Undoes a partial opening, then returns an error Result; l is set to null so the
				// finally block does not release it again.
				if (l!=null && L_buf_0!=null)
					l.lacze.conf.ustaw(inbuffS,L_buf_0);
				if (l!=null){
					om.kierownik.zwolnijLacze(l);
					om.zamknijLacze(l.lacze);
					l=null;
				}
				objP.setString("blad", E.getMessage());
				return new Params(new Result(E));
			}			

			BL04 bl04=new BL04();
			// The listener reports download progress and extends the link use on each change.
			bl04.addChangeListener(new Nasluchiwacz(l,ev));
			if(l.dajLacze() instanceof Licznik){
				Licznik lic=(Licznik) l.dajLacze();
				bl04.setM(lic.dajMagistrale());
			}else{
				bl04.setLacze((LaczeSzeregowe) l.dajLacze());
			}

			if(ev!=null) postepZlecenia(ev, "Synchronizacja licznika");	//W razie kontaktu z użytkownikiem

			objP.setInt("stan", bl04.stan(limit,(byte)0));
			
			// imp is tested only after the stan call. With lx 0, bit 0x40 of imp[6] marks a
			// multi-input main counter, and the number of inputs is then read from the model name.
			if(lx==0&&(bl04.imp[6]&0x40)!=0){
				licznikWw=pobierzLiczbeWejsc(bl04);
				SZOBLogger.logln("[i][p] Licznik główny czentralki wielowejściowej w"+licznikWw);
			}
			else if(lx!=0) SZOBLogger.logln("[i][p] Podlicznik centralki wielowejściowej l="+lx);
				
			
			//Harmonogram			
			try{
				String dnit[]={"PON","WTO","ŚRO","CZW","PIĄ","SOB","NIE"};
				char adr=0x10;
				List<byte[][]> hrmy=new ArrayList<byte[][]>(5);
				try{
					// Scans two 64-byte blocks at 0x10 and 0x50, each holding records at offsets
					// 4, 20, 36 and 52 made of an 8-byte reset record followed by an 8-byte
					// reading record. A record is taken when its first byte is 0xA7 or its first
					// two bytes are 0xFF; the first other value ends the whole scan. Scan errors
					// are only logged and the comparison uses what was collected.
					onErase: for(;adr<0x90;adr+=64){
						byte[] dane=bl04.Upload((byte)0xFE, adr,(byte) 64, limit);
						for(int i=4;i<=52;i+=16){
							if((dane[i]==(byte)0xa7)||
									(dane[i]==(byte)0xff&&dane[i+1]==(byte)0xff)){
								byte[] hrmk=new byte[8];
								System.arraycopy(dane, i, hrmk, 0, 8);
								byte[] hrmz=new byte[8];
								System.arraycopy(dane, i+8, hrmz, 0, 8);
								byte[][] hrm=new byte[][]{hrmk,hrmz};
								hrmy.add(hrm);
								
								StringBuilder sb=new StringBuilder();
								// Example: [1][2]=0x04, hours 6 and 17, [1][6]=15 log as "PON-PIĄ
								// W godz.  6-18 co 15min.".
								byte dt1=(byte) (hrm[1][2]&0x0F);
								byte dt0=hrm[1][2];
								dt0/=16;
								sb.append(dnit[(int)dt0]).append("-");
								sb.append(dnit[(int)dt1]).append(" ");
								sb.append("W godz. ");
								if((int)hrm[1][3]<10) sb.append(" ");
								sb.append((int)hrm[1][3]).append("-");
								if((int)hrm[1][4]<10) sb.append(" ");
								sb.append((int)hrm[1][4]+1).append(" co ");
								if((int)hrm[1][6]<10) sb.append(" ");
								sb.append((int)hrm[1][6]).append("min.");
								if(dane[i]==(byte)0xa7){
									sb.append(",kasowanie o ").append((int)hrm[0][3]).append(":");
									if((int)hrm[0][6]<10) sb.append("0");
									sb.append((int)hrm[0][6]);
								}
								SZOBLogger.logln("Pobrano harmonogram: "+sb);
							}else{
								SZOBLogger.logln("Pobrano wszystkie harmonogramy.");

								break onErase; 
							}
						}						
					}
				}catch(Exception E) {
					E.printStackTrace();
					SZOBLogger.logln("[!][p] pobieranie harmonogramów:"+E.toString());
				}

				// A mismatch is answered by writing the schedule derived from the configuration
				// and flagging syn_hrm. Any exception in this block aborts the whole
				// synchronization with a Result.
				if(synhrm){
					if(!sprawdzHarmonogram(objC, hrmy)){
						SZOBLogger.logln("Harmonogram niezgodny z konfiguracją");
						List<byte[][]> zgodnyHarm=dajZgodnyHarmonogram(objC);
						bl04.ustHarmonogramT(zgodnyHarm);
						SZOBLogger.logln("Ustawiono zgodny harmonogram");
						objP.setBool("syn_hrm", true);
					}else SZOBLogger.logln("Harmonogram zgodny z konfiguracją");
					
				}
			}catch(Exception E){
				E.printStackTrace();
				SZOBLogger.logln("[!][p] Harmonogramy:"+E);
				objP.setString("blad",E.toString());
				return new Params(new Result(E));
			}
			

			if(synnazwa) synchronizujNazwe(objC,bl04);

			// czas_blad is the device time minus now minus 10 s, so a device 5 s ahead gives
			// -5000. The device is then set 10 s ahead, restarted, and the thread sleeps 10 s with
			// the link use extended by the same amount. Failures are only logged.
			if(syn){
				try{
					Czas_l=bl04.czas();
					long r=Czas_l.getTime()-10000-System.currentTimeMillis();
					objP.setInt("czas_blad", (int)r);
					l.przedluzUzycie(limit);
					bl04.czas(new Date(System.currentTimeMillis()+10000));
					bl04.restart(limit);
					l.przedluzUzycie(10000);
					Thread.sleep(10000);
					SZOBLogger.logln("[.][p] ustawiono czas.");
					objP.setBool("syn_czas", true);
				}
				catch (Exception E){
					SZOBLogger.logln("[!][p] Czas "+objC.name+": "+E);
				}
			}

			if(dodaj){				

				// Up to two download attempts: the first failure is retried, the second is
				// rethrown to the outer catch.
				int proba=0;
				if(os==null) os=new ByteOS(65536);
				l.przedluzUzycie(5000);
				l.dajLacze();
				while(proba++<2){
					try{
						os.reset();
						long t=System.currentTimeMillis();
						bl04.pamiec(os,limit);
						t=System.currentTimeMillis()-t;
						objP.setInt("p_t", (int)t);
						SZOBLogger.logln("[.][p] "+objC.name+" pobrano[B] "+os.size()+
								" w czasie[s] "+t/1000f);
						break;
					}catch (Exception E){
						if(proba>1) throw E;
						else {
							SZOBLogger.logln("[*][p] Powtarzam pobieranie" );
							continue;
						}
					}
				}

				// The link is returned before the samples are checked against the archives; l is
				// set to null so the finally block skips it.
				if (L_buf_0!=null) l.lacze.conf.ustaw(inbuffS,L_buf_0);
				om.zamknijLacze(l.lacze);
				om.kierownik.zwolnijLacze(l);
				l=null;

				if(ev!=null) postepZlecenia(ev, "Synchronizacja pobranych danych");

				if(os.size()>0){
					DataInputStream is=new DataInputStream(os.getIS());
					try{
						if(!arch.isEmpty()){
							Date data;
							// With tylkonowe the start date is the stored newest sample time of
							// this object; if it is missing or unparsable, or tylkonowe is off,
							// every sample is checked (epoch).
							try{
								if(tylkonowe) data=dfD.parse(pobWart(objC.name));
								else data=new Date(0);
							}catch(Exception E){
								data=new Date(0);
							}
							SZOBLogger.logln("[.][p] Sprawdzanie próbek od "+dfK.format(data));
							P_N=0;
							if(data.getTime()>0) objP.setString("syn_d", dfK.format(data));
							int lTyp;
							// lx 1 to 4 select samples of the same type, any other value type 0.
							switch(lx){
							default: lTyp=0; break;
							case 1: lTyp=1; break;
							case 2: lTyp=2; break;
							case 3: lTyp=3; break;
							case 4: lTyp=4; break;
							}							
							
							// Invalid or undated samples are skipped. Type 8 samples are device
							// events, handled only when zda is set. A multi-input main counter
							// sums the main sample with its sub-counter samples and adds the extra
							// samples to P_N; otherwise only samples of lTyp count. A negative
							// state skips the sample.
							p=BL04Probka.nast(is,null);
							while(p!=null){
								P_N++;
								if(!p.prawidlowa()){
									SZOBLogger.logln("[*][p] Nieprawidłowa próbka");
									p=BL04Probka.nast(is,null);
									continue;
								}
								
								Czas_p=p.czas();
								int pTyp=p.typ();

								if(Czas_p==null){
									SZOBLogger.logln("[*][p] Nieprawidłowa próbka. Data");
									p=BL04Probka.nast(is,null);
									continue;
								}else if(pTyp!=8){
									int stanLicznika=-1;
									if(licznikWw>0){
										stanLicznika=utworzProbkeSumaryczna(p,is,licznikWw);
										P_N+=licznikWw-1;
									}
									else if(p.typ()==lTyp){
										stanLicznika=p.stanLicznika();
									}
									
									if(stanLicznika<0){
										p=BL04Probka.nast(is,null);
										continue;
									}

									// Only samples after the start date are checked, against every
									// archive, but the newest time is tracked over all counted
									// samples.
									if(Czas_p.after(data)){
										P_n++;
										for (int i = 0; i < arch.size(); i++) {
											Archiwum a = arch.get(i);
											P_d+=sprawdzArch(a,stanLicznika,objC,Czas_p);
										}								
									}

									if(Czas_p.after(Czas_p_max)) Czas_p_max=Czas_p;
								}
								else if(zda) {
									Z_n++;
									try{
										Z_d+=sprwadzZdarzenie(p,Czas_p,objC,arch);
										if(Czas_p.after(Czas_p_max)) Czas_p_max=Czas_p;
									}
									catch(Exception E){
										SZOBLogger.logln("[!][p] Dodawanie zdarzenia: "+E);
									}
								}
								p=BL04Probka.nast(is);
							}
							SZOBLogger.logln("[.][p] Sprawdzono próbek: "+P_n+"/"+P_N);
						}
						else 
							SZOBLogger.logln("[!][p] Brak modułu \"BazaDanych\"");
					}catch(java.io.EOFException eof){
						SZOBLogger.logln("[.][p] EOF");
					}
					try{is.close();}catch (Exception E){}
				}
				// Stores the newest sample time so the next run with tylkonowe starts after it.
				if(tylkonowe&&Czas_p_max.after(new Date(0))){
					if(Czas_p_max.after(new Date(0))) ustWart(objC.name, dfD.format(Czas_p_max));
				}
			}else{
				if (L_buf_0!=null) l.lacze.conf.ustaw(inbuffS,L_buf_0);
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
				l=null;
			}

			return objP.getSZOBValue().getParams();
		}
		catch (Exception E){
			E.printStackTrace();
			SZOBLogger.logln("[!][p] Pobieranie pamięci "+objC.name+": "+E);
			objP.setString("blad",E.toString());
			return new Params(new Result(E));
		}
		finally{
			// Returns the link only if an earlier path has not already done so.
			if (l!=null){
				if (L_buf_0!=null) l.lacze.conf.ustaw(inbuffS,L_buf_0);
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
			}
			objP.setInt("pr_n", P_N);
			objP.setInt("pr_d", P_d);
			objP.setInt("pr_s", P_n);
			objP.setInt("zd_n", Z_n);
			objP.setInt("zd_d", Z_d);
			stan.set("o"+objC.nr, objP.getSZOBValue().getParams());
		}
	}

	/**
	 * Reads state, time, model, version, serial number, bus address, title and the peer address of
	 * the link, all with the BL04 default timeout Todp. It does not change "inbuff", and it always
	 * returns the link.
	 */
	private Params pobierzInfo(KonfOb objC, Event ev) throws Exception {
		UzycieLacza l=null;
		ObjectManager om=((Serwer) distributor).objMan;
		try{
			l=om.kierownik.zajmijLacze(objC.lacze,Klient.getSystemKlient(),10000);
			if (l==null) throw new Exception("Nie otrzymano łącza");			
			if (!(l.dajLacze() instanceof LaczeSzeregowe))	throw new Exception("Wymagane łącze szeregowe");

			om.otworzLacze(l.dajLacze());
			BL04 bl04=new BL04();
			if(l.dajLacze() instanceof Licznik){
				Licznik lic=(Licznik) l.dajLacze();
				bl04.setM(lic.dajMagistrale());
			}else{
				bl04.setLacze((LaczeSzeregowe) l.dajLacze());
			}
			SZOBObj sO=new SZOBObj();
			sO.setValue("stan", bl04.stan(bl04.Todp,(byte)0));
			sO.setValue("czas", bl04.czas().getTime());
			bl04.Model();
			sO.setValue("model", bl04.Model);
			sO.setValue("wersja", bl04.Ver);
			sO.setValue("ns", bl04.pobNrS());
			sO.setValue("pb", bl04.M.getSA());
			sO.setValue("tytul", bl04.tytul(bl04.Todp));
			Lacze lacze=l.dajLacze();
			if(lacze instanceof Licznik){
				Licznik laczeL=(Licznik)lacze;
				sO.setValue("lacze", laczeL.lacze().getRemoteAddres());
			}else if(lacze instanceof TCPIP){
				TCPIP tcpip=(TCPIP) lacze;
				sO.setValue("lacze", tcpip.socket.getRemoteSocketAddress().toString());
			}
			return sO.params() ;
		}finally{
			if (l!=null){
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
			}
		}
	}
	
	private void wgrajFirmware(KonfOb konfOb, Object object2)
			throws Exception {
		// The firmware is the text form of object2, fed to the device through a Reader.
		CheckedFunction<BL04,Object> operacja=(bl04)->{
			try(Reader in=new StringReader(object2.toString())){
				bl04.wsad(in);
			}
			return null;
		};
		operacjaNaLiczniku(konfOb, operacja);
	}
	
	private BL04Konfiguracja konfiguracjaUrzadzenia(KonfOb objC, Event ev,BL04Konfiguracja bl04konf) throws Exception{
		// Writing a configuration is followed by a restart whose failure is ignored, and the
		// written configuration is returned; without one the device configuration is read.
		CheckedFunction<BL04,Object> operacja=(bl04)->{
			if(bl04konf!=null){
				bl04.ustKonfiguracja(bl04konf);
				try{bl04.restart(bl04.Todp);}catch(Exception e){}
				return bl04konf;
			}
			return bl04.pobKonfiguracja();
		};
		return (BL04Konfiguracja) operacjaNaLiczniku(objC, operacja);
	}

	/**
	 * Shared borrow, open, run and release for device operations; the link is returned in every
	 * case. The object's "timeout" is in seconds, so "5" sets Todp to 5000; an unparsable value
	 * keeps the default.
	 */
	private Object operacjaNaLiczniku(KonfOb objC,CheckedFunction<BL04,Object> operacja) 
			throws Exception {
		UzycieLacza l=null;
		ObjectManager om=((Serwer) distributor).objMan;
		try{
			l=om.kierownik.zajmijLacze(objC.lacze,Klient.getSystemKlient(),10000);
			if (l==null) throw new Exception("Nie otrzymano łącza");			
			if (!(l.dajLacze() instanceof LaczeSzeregowe))	throw new Exception("Wymagane łącze szeregowe");

			om.otworzLacze(l.dajLacze());
			BL04 bl04=new BL04();
			try{bl04.Todp=Integer.parseInt(objC.konf.wartTekst("timeout"))*1000;}catch(Exception e){}
			if(l.dajLacze() instanceof Licznik){
				Licznik lic=(Licznik) l.dajLacze();
				bl04.setM(lic.dajMagistrale());
			}else{
				bl04.setLacze((LaczeSzeregowe) l.dajLacze());
			}
			return operacja.apply(bl04);
		}finally{
			if (l!=null){
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
			}
		}
	}

	/**
	 * Same "inbuff" swap as synchronizuj. The link is restored and returned whether or not the
	 * download succeeds, and the filled buffer goes to the caller.
	 */
	private ByteOS pobierzPamiec(KonfOb objC, Event ev) throws Exception {
		String inbuffS="inbuff";
		String s256="256";
		Serwer srw=(Serwer) distributor;
		ObjectManager om=srw.objMan;
		UzycieLacza l=null;
		Object L_buf_0=null;
		try{
			l=om.kierownik.zajmijLacze(objC.lacze,Klient.getSystemKlient(),10000);
			if (l==null) throw new Exception("Nie otrzymano łącza");
			if (!(l.dajLacze() instanceof LaczeSzeregowe))	throw new Exception("Wymagane łącze szeregowe");

			L_buf_0=l.lacze.conf.wartosc(inbuffS);
			l.lacze.conf.ustaw(inbuffS,s256);
			l.lacze.setConfig(l.lacze.conf);
			om.otworzLacze(l.dajLacze());

		}
		catch (Exception E){
			SZOBLogger.logln("[!][p] Otwieranie łacza "+objC.name+"-"+E);
			if (l!=null && L_buf_0!=null)
				l.lacze.conf.ustaw(inbuffS,L_buf_0);
			if (l!=null){
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
			}
			throw E;
		}

		ByteOS os=new ByteOS(65536);
		l.przedluzUzycie(5000);
		BL04 bl04=new BL04();
		bl04.addChangeListener(new Nasluchiwacz(l,ev));
		if(l.dajLacze() instanceof Licznik){
			Licznik lic=(Licznik) l.dajLacze();
			bl04.setM(lic.dajMagistrale());
		}else{
			bl04.setLacze((LaczeSzeregowe) l.dajLacze());
		}
		try{
			bl04.pamiec(os,limit);
			SZOBLogger.logln("[.][p] "+objC.name+" pobrano[B] "+os.size());
		}finally{
			if (L_buf_0!=null) l.lacze.conf.ustaw(inbuffS,L_buf_0);
			om.zamknijLacze(l.lacze);
			om.kierownik.zwolnijLacze(l);
		}
		return os;
	}
	
	/**
	 * Raw bus access for a request. "service" defaults to "SRD" and "ext" to 3, and "data" is used
	 * only if it is a SZOBBuf, otherwise null. SRD and "send" return the reply, SDA and SDN return
	 * null, and an unknown service also yields null.
	 */
	private ByteBuffer pbComm(KonfOb objC, Event ev) throws Exception {
		String inbuffS="inbuff";
		String s256="256";
		Serwer srw=(Serwer) distributor;
		ObjectManager om=srw.objMan;
		UzycieLacza l=null;
		Object L_buf_0=null;
		try{
			l=om.kierownik.zajmijLacze(objC.lacze,Klient.getSystemKlient(),10000);
			if (l==null) throw new Exception("Nie otrzymano łącza");
			System.out.println("[.][p] <-L"+l);
			if (!(l.dajLacze() instanceof LaczeSzeregowe))	throw new Exception("Wymagane łącze szeregowe");

			L_buf_0=l.lacze.conf.wartosc(inbuffS);
			l.lacze.conf.ustaw(inbuffS,s256);
			l.lacze.setConfig(l.lacze.conf);
			om.otworzLacze(l.dajLacze());
		}
		catch (Exception E){
			SZOBLogger.logln("[!][p] Otwieranie łacza "+objC.name+"-"+E);
			if (l!=null && L_buf_0!=null)
				l.lacze.conf.ustaw(inbuffS,L_buf_0);
			if (l!=null){
				om.kierownik.zwolnijLacze(l);
				om.zamknijLacze(l.lacze);
			}
			throw E;
		}

		l.przedluzUzycie(5000);
		BL04 bl04=new BL04();
		if(l.dajLacze() instanceof Licznik){
			Licznik lic=(Licznik) l.dajLacze();
			bl04.setM(lic.dajMagistrale());
		}else{
			bl04.setLacze((LaczeSzeregowe) l.dajLacze());
		}
		try{
			byte[] data = null;
			String service=Objects.toString(ev.szobObj.getValue("service"),"SRD");
			byte ext = (byte) Integer.parseInt(Objects.toString(ev.szobObj.getValue("ext"),"3"));
			Object o = ev.szobObj.getValue("data");
			if(o instanceof SZOBBuf){
				SZOBBuf szobBuf = (SZOBBuf) o;
				data = szobBuf.bufToByteArray();
			}
			bl04.M.setEXT(ext);
			switch(service){
			case "SRD":{
				byte[] odp=bl04.M.SRD(data, limit);
				if(odp!=null) return ByteBuffer.wrap(odp);
				return null;
				}
			case "SDA":{
				bl04.M.SDA(data, limit);
				return null;
				}
			case "SDN":{
				bl04.M.SDN(data);
				return null;
				}
			case "send":{
				bl04.M.lacze.wyslij(data);
				byte[] odp=bl04.M.lacze.odbierz(limit);
				if(odp!=null) return ByteBuffer.wrap(odp);
				return null;
			}
			}
		}finally{
			if (L_buf_0!=null) l.lacze.conf.ustaw(inbuffS,L_buf_0);
			om.zamknijLacze(l.lacze);
			om.kierownik.zwolnijLacze(l);
		}
		return null;
	}
	
	/**
	 * Downloads memory and returns only valid, dated samples, sorted by time ascending.
	 */
	private List<BL04Probka> pobierzProbki(KonfOb objC, Event ev) throws Exception {
		ByteOS os=pobierzPamiec(objC,ev);
		List<BL04Probka> lista = new ArrayList<BL04Probka>(512);
		if(os.size()>0){
			InputStream is=os.getIS();
			try{
				BL04Probka p=BL04Probka.nast(is);
				while(p!=null){
					if(!p.prawidlowa()){
						SZOBLogger.logln("[*][p] Nieprawidłowa próbka");
						p=BL04Probka.nast(is);
						continue;
					}
					Date Czas_p=p.czas();			
					if(Czas_p==null){
						SZOBLogger.logln("[*][p] Nieprawidłowa próbka. Data");
						p=BL04Probka.nast(is);
						continue;
					}else{
						lista.add(p);
					}
					p=BL04Probka.nast(is);
				}
			}catch(java.io.EOFException eof){
				SZOBLogger.logln("[.][p] EOF");
			}
			try{is.close();}catch (Exception E){}
		}
		Collections.sort(lista,(o1,o2)->o1.czas().compareTo(o2.czas()));
		return lista;
	}

	
	/**
	 * Queries entries whose range starts and ends at the sample time, then matches object number,
	 * the object event type and p1 equal to the code.
	 */
	private SystemEvent znajdzZdarzenie(BazaDanych bd,int typZ,Date Czas_p,KonfOb objC) throws Exception {
		SZOBObjReq req=new SZOBObjReq();
		req.from = req.to = Czas_p.getTime();
		List<SystemEvent> zdarzenia=bd.pobierzWpisy(req);
		if(zdarzenia.isEmpty()) return null;
		int N=zdarzenia.size();
		for(int i=0;i<N;i++){
			SystemEvent se=zdarzenia.get(i);
			if(se.nrob==objC.nr&&se.typZd==SystemEvent.ZDARZENIE_OBIEKTU&&se.p1==typZ)
				return se;
		}
		return null;
	}

	/**
	 * The device title holds at most 16 characters, so the name is cut to 16, trimmed and stripped
	 * of diacritics before writing; a 20-character name keeps its first 16.
	 */
	private void synchronizujNazwe(KonfOb objC,BL04 bl04) throws Exception{
		if(!nazwaZgodna(bl04.tytul(bl04.Todp), objC.name)){
			String nazwaNaLicznik=objC.name;
			if(nazwaNaLicznik.length()>16) nazwaNaLicznik=nazwaNaLicznik.substring(0, 16);
			nazwaNaLicznik=Uzytkowe.bezOgonkow(nazwaNaLicznik.trim());
			bl04.ustawTytul(bl04.Todp, nazwaNaLicznik);
			SZOBLogger.logln("Zmiana nazwy licznika na zgodną z obiektem:\""+nazwaNaLicznik+"\"");
		}else{
			SZOBLogger.logln("Nazwa licznika ("+bl04.tytul+") zgodna z obiektem.");
		}
	}

	/**
	 * A null title is a mismatch. The object name is trimmed, cut to 16 and trimmed again, and
	 * each character, with diacritics mapped, must equal the title character at the same position.
	 */
	private boolean nazwaZgodna(String nazwaLicznik,String nazwaObiekt){
		if(nazwaLicznik==null) return false;
		nazwaLicznik=nazwaLicznik.trim();
		nazwaObiekt=nazwaObiekt.trim();
		if(nazwaObiekt.length()>16) nazwaObiekt=nazwaObiekt.substring(0, 16).trim();
		int lN=nazwaLicznik.length();
		int oN=nazwaObiekt.length();
		if(lN!=oN) return false;
		for(int i=0;i<oN;i++){
			if(Uzytkowe.znakBezOgonka(nazwaObiekt.charAt(i))!=nazwaLicznik.charAt(i)) return false;
		}
		return true;
	}

	/**
	 * Timer task that does not run the sweep itself but distributes an update event carrying the
	 * module name from the system client.
	 */
	private class Wykon extends TimerTask{
		PamiecLicznikow mod;
		
		public Wykon(PamiecLicznikow mod){
			this.mod=mod;
		}
		/**
		 * Wysiła obiekt uruchamiajcy generujący zlecenie synchronizacji
		 */
		@Override
		public void run() {
			SZOBObj obj=new SZOBObj(mod.name,(byte)10);
			Event evt=Event.updateEvent(obj, Klient.getSystemKlient());
			mod.distributor.distribute(evt);
		}
	}

	/**
	 * Progress listener. A Number source of 1 ends the line with "|", any other number prints "#",
	 * and a non-number prints "!". Progress is reported only after it changes by at least 0.11
	 * from the last reported value: from 0, 0.05 is not reported, 0.25 is, then 0.3 is not. Every
	 * notification extends the link use by limit + 1000 ms, and any exception is ignored.
	 */
	private class Nasluchiwacz implements ChangeListener{
		private final UzycieLacza l;
		private final Event ev;
		private float f=0;

		public Nasluchiwacz(UzycieLacza l,Event ev){
			this.l=l;this.ev=ev;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			try{
				Object s=e.getSource();
				PrintWriter out = SZOBLogger.getWriter();
				PrintStream out2 = System.out;
				String k="|";String kr="#";String w="!";
				if(s instanceof Number){
					Number n=(Number)s;
					float fi=n.floatValue();
					if(fi==1){
						out.println(k);
						out2.println(k);
					}else{
						out.print(kr);
						out2.print(kr);
						if(ev!=null&&Math.abs(fi-f)>=0.11){
							postepZlecenia(ev,fi);
							f=fi;
						}				
					}
				}
				else {
					out.println(w);
					out2.println(w);
				}
				l.przedluzUzycie(limit+1000);
			}catch(Exception e1){}
		}

	}

	/**
	 * Pobiera pamięć licznika
	 * @param nrob Numer obiektu
	 * @param limit limit czasu
	 * @return pamięć licznika lub null
	 */
	public static SZOBBuf pobierzPamiećLicznika(int nrob,int limit){
		// Returns null unless the reply is Params wrapping a SZOBBuf, as after a timeout or an
		// error.
		Event ev=pobierzPamiećLicznikaEx(nrob, limit);
		if(ev.object instanceof Params&&((Params)ev.object).get() instanceof SZOBBuf)
			return (SZOBBuf) ((Params)ev.object).get();
		return null;
	}
	/**
	 * Builds a "pamięć" request for object nrob, hands it to the stored instance under the event's
	 * lock and waits up to limit ms; 0 waits without limit, as Object.wait does. Exceptions,
	 * including a missing instance, are ignored and the event is returned as it is.
	 */
	public static Event pobierzPamiećLicznikaEx(int nrob,int limit){
		SZOBObj zadanie=new SZOBObj((byte)0x0a);
		zadanie.type="pl.garnetra.system.modul.PamiecLicznikow";
		zadanie.setValue("nrob", nrob);
		zadanie.setValue("pamięć", "1");
		zadanie.setValue("#zd", PamiecLicznikow.class.getSimpleName());
		Event ev=Event.updateEvent(zadanie, Klient.getSystemKlient());
		try{
			synchronized(ev){
				egzemplarz.eventOccurred(ev);
				ev.wait(limit);
			}
		}catch(Exception e){}
		return ev;
	}
	/**Sprawdza czy w danym czasie powinna przypadac próbka
	 */
	private boolean powinnaBycProbkaWgHarmonogramu(KonfOb konf,Date czas,long d){
		// Window of ±d ms around the sample; for d = 20000 and a 12:00:00 sample it spans 11:59:40
		// to 12:00:20, and the next scheduled execution from the window start must fall inside it.
		long t0=czas.getTime()-d;
		long t1=t0+2*d;
		long dn=SerwerSystemu.instance.objMan.nastepnyWykon(konf, t0);
		return (dn>=t0)&&(dn<=t1);
	}
	private byte pobierzLiczbeWejsc(BL04 bl04){
		try{
			// The input count is the single digit right after the first 'w' of the model name; no
			// 'w', a 'w' at index 0 or a non-digit gives 0.
			String model=bl04.model()[0];
			int i=model.indexOf('w');
			if(i<=0) return 0;
			return Byte.parseByte(model.substring(i+1, i+2));
		}catch(Exception E){
			E.printStackTrace();
			SZOBLogger.logln("[!][p] Pobieranie liczby wejść licznika WW:"+E.toString());
		}
		return 0;
	}
	/** Sumuje stany próbki p i następujących po niej próbek podliczników. Te probki powinny występowac kolejno.
	 * 
	 * @return -1 w razie niepowodzenia
	 */
	private int utworzProbkeSumaryczna(BL04Probka p,DataInputStream is,byte licznikWw){
		try{
			if(licznikWw>4||p.typ()!=1) return -1;
			int suma=p.stanLicznika();
			for(byte i=1;i<licznikWw;i++){	
				BL04Probka pi=BL04Probka.nast(is,null);
				if(pi==null||!pi.prawidlowa()||!pi.czas().equals(p.czas())){
					SZOBLogger.logln("[.][p] Próbka podlicznika nieprawidłowa");
					return -1;
				}
				byte typ=-1;
				switch(i){
				case 1: typ=2; break;
				case 2: typ=3; break;
				case 3: typ=4; break;
				}
				if(typ!=pi.typ()){
					SZOBLogger.logln("[.][p] Próbka podlicznika złego typu");
					return -1;
				}
				suma+=pi.stanLicznika();
			}
			return suma;
		}catch(Exception E){
			E.printStackTrace();
			SZOBLogger.logln("[!][p]Tworzenie próbki sumarycznej:"+E.toString());
		}
		return -1;
	}
}
