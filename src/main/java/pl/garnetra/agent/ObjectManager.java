package pl.garnetra.agent;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import pl.garnetra.Atrybuty;
import pl.garnetra.HarmKalendarz;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Uzytkownik;
import pl.garnetra.baseobject.Akcja;
import pl.garnetra.baseobject.Null;
import pl.garnetra.baseobject.SZOBBaseObject;
import pl.garnetra.lacze.Lacze;
import pl.garnetra.object.Harm;
import pl.garnetra.object.Message;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.serwer.HarmSystemowy;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.Kierownik;
import pl.garnetra.system.Odpytanie;
import pl.garnetra.system.Wyzwalacz;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SystemEvent;

/** Zarządca obiektów.<br><br>*/
public class ObjectManager extends EventReceiver{
	public Kierownik kierownik;
	/** Obiekty statyczne tworzone raz przy uruchamianiu.
	 * Tworzone na podstawie {@linkplain #ObjConfig objConfig} z atrybutem statyczny.
	 * Kluczem mapy jest {@linkplain KonfOb#nr numer obiektu}.
	 * Mapa wypełnia się w metodzie {@link #loadStatic(int)}.*/
	public final Map<Integer, SZOBBaseObject> staticObj = new HashMap<>(10);
	/** Zawiera ostatnie uzyskane wartości obiektów.
	 * Mapa wypełnia się podczas pobierania wartości obiektu w metodzie {@link #get(SZOBBaseObject, SZOBObj,boolean,Klient)}.
	 * Aby uniknąć duplikowania obiektu podczas tworzenia zdarzenia nie klonuje  obiektu {@link SZOBObj} */
	public final Map <Integer,SZOBObj> lastValue = new HashMap<>(10);
	/** Zawiera konfigurację obiektów i nie obejmuje konfiguracji łączy.
	 * Mapa wypełnia się podczas dodawania konfiguracji obiektu w metodzie {@link #setSZOBObjConf(KonfOb)}.*/
	public final Map <Integer,KonfOb> ObjConfig = new HashMap<>(10);
	/** Zawiera konfigurację łączy obiektów.*/
	public final Map <Integer,KonfOb> LaczaKonf = new HashMap<>(10);
	/** Klasy obiektów według nazwy typu. */
	private final Map <String,Class<?>> classCache = new HashMap<>(7);
	/** Zawiera obiekty typu Lacze uzywane przez inne obiekty. <br>
	 * Mapa wypełnia się podczas dodawania konfiguracji łącza w metodzie {@link #dodajLacze}.*/
	public final Map<Integer,Lacze> lacza = new HashMap<>(10);
	/** Kolekcjonerzy zbierający wartości obiektów wg zadanych harmonogramów.*/
	private final ArrayList<Kolekcjoner> kolekcjonerzy = new ArrayList<>(10);
	/** Czekajacy na wartość obiektów. */
	private final List<Czekajacy> czekajace = new ArrayList<>(5);
	/** Timer wywołujący okresowe zadania Kolekcjonerów.*/
	private Wyzwalacz timer = new Wyzwalacz();

	/** Ustawienie logowania błędów.*/
	private static boolean logErr=true;
	private int ponow = 0; 
	private int ponowczekaj = 0;
	

	public ObjectManager(EventDistributor agent)	{
		super(agent, null);
		MAX_QUEUE=256;
		Konfiguracja konf;if (distributor instanceof Konfiguracja) konf=(Konfiguracja)distributor;
		else konf=null;
		try {if("0".equals(konf.getProperty("logerr"))) logErr=false;
		} catch (Exception E) {logErr=true;}
		
		try {
			ponow=Integer.parseInt(konf.getProperty("ponow"));
			ponowczekaj=Integer.parseInt(konf.getProperty("ponowczekaj"));
		} catch (Exception e) {
		}

		kierownik=new Kierownik(this);
		try {
			kierownik.taskTmax=Integer.parseInt(konf.getProperty("tasktmax","30"));
			kierownik.taskTmax*=1000;
		} catch (Exception E) { kierownik.taskTmax=40000;}
		try {
			kierownik.taskNmax=Integer.parseInt(konf.getProperty("tasknmax","5"));
		} catch (Exception E) { kierownik.taskNmax=15;}
		kierownik.start();
	}


	/**
	 * Ładuje i zapisuje w odpowiedniej tablicy obiekty statyczne zdefiniowane w konfiguracji.
	 * @param nrob nr obiektu (0 - dowolny statyczny obiekt)
	 */
	private void loadStatic(int nrob)throws Exception {
		if(nrob==0) staticObj.clear();
		ObjConfig.values().stream().filter(c ->{ return c.statyczny && (nrob==0 || c.nr==nrob);})
		.forEach(c ->{
			try {SZOBBaseObject szobobj=getSZOBBaseObject(c.nr);
				if(szobobj==null) return;
				szobobj.setConfig(c.konf); szobobj.objConf=c;
				if(c.lacze!=0) {
					Lacze l=lacza.get(c.lacze);
					if(l!=null) {
						if(l.isPauseEnabled() && !l.isOpen()) {
							try{ l.open();
							} catch(Exception E){
								SZOBLogger.logln("[!][om] Otwieranie łącza dla obiektu statycznego:"+E);
							}
						}
						szobobj.ustLacze(l);
					}
				}
				staticObj.put(c.nr, szobobj);
			} catch(Exception ex) {SZOBLogger.logln("[!] loadStatic"+ex.toString());}
		});
	}

	public void closeStatic(int nrob) throws Exception {
		if(nrob==0) { staticObj.forEach((i,baseO) ->{
				if(baseO.dajLacze()!=null) if (baseO.dajLacze().isPauseEnabled()) {
					try{ Lacze l=baseO.dajLacze();
						baseO.ustLacze(null);
						l.close();
						System.out.println("Zamknięto łącza obiektu stat.");
					}catch(Exception E){ SZOBLogger.logln("[!][om] Zamykanie łącza obiektu statycznego:"+E);E.printStackTrace();}
				}
				baseO.close();
			});
			staticObj.clear();
		}else {
			SZOBBaseObject baseO=staticObj.get(nrob);
			if(baseO==null) return;
			if(baseO.dajLacze()!=null) if (baseO.dajLacze().isPauseEnabled()) {
				try{ Lacze l=baseO.dajLacze();
						baseO.ustLacze(null);
						l.close();
						System.out.println("Zamknięto łącza obiektu stat.");
				}catch(Exception E){ SZOBLogger.logln("[!][om] Zamykanie łącza obiektu statycznego:"+E);E.printStackTrace();}
			}
			baseO.close();
			staticObj.remove(nrob);
		}
	}

	/** Zapisuje ostatnią uzyskaną wartość obiektu.
	 * @param obj Obiekt z wartością.*/
	protected final void setLastValue(SZOBObj obj) {
		lastValue.put(obj.nrob, obj);
	}

	/** Zwraca ostatnią uzyskaną wartość obiektu.
	 * @param nrob Numer obiektu.
	 * @param uzy Użytkownik żądający wartości obiektu (nieużywany).
	 * @return Ostatnia wartość obiektu lub obiekt anulowany z zawartością błędu.*/
	public SZOBObj getLastValue(int nrob, Uzytkownik uzy) {
		SZOBObj lv=lastValue.get(nrob);
		if(lv!=null) return lv;
		KonfOb conf=ObjConfig.get(nrob);
		if(conf==null) {SZOBObj obj=new SZOBObj("nr"+nrob,null,new Result("Brak obiektu w konfiguracji"));obj.nrob=nrob;return obj;}
		String type=conf.type;
		SZOBObj obj=new SZOBObj(conf.name,type,new Result("Brak ostatniej wartosci tego obiektu"));obj.nrob=nrob;
		return obj;
	}

	/**  Tworzy obiekt na podstawie podanej konfiguracji.
	 * <ul>
	 * <li>Pobiera obiekt statyczny z tablicy {@link #staticObj} 
	 * <li>W razie braku obiektu powoduje jego utworzenie.
	 * <li>Przy utworzeniu nie statycznego obiektu inicjalizuje go konfiguracją.
	 * <li> Pobiera łącze z tablicy {@link #lacza} i wpisuje we właściwy obiekt.
	 * </ul>
	 * @param obj Żądanie uzyskania wartości obiektu
	 * @return Obiekt na żądanie
	 */
	public SZOBBaseObject przygotuj(SZOBObj obj) {
		SZOBBaseObject baseObj=null;
		baseObj=(SZOBBaseObject)staticObj.get(obj.nrob);
		KonfOb conf=ObjConfig.get(obj.nrob);
		if(conf==null) {
			if(obj.name==null) obj.name="nr"+obj.nrob; 
			baseObj=Null.nowy(obj.name);baseObj.nrob=obj.nrob; baseObj.setValue(new Result("Niema takiego obiektu"));
			return baseObj;
		}
		if(conf.status>0) {
			baseObj=Null.nowy(conf.name);baseObj.nrob=obj.nrob; baseObj.setValue(new Result("Obiekt nieaktywny"));
			return baseObj;					
		}
		if(baseObj==null) try{ baseObj=getSZOBBaseObject(conf);
		} catch (Exception E) { 
			baseObj=Null.nowy(obj.name);baseObj.nrob=obj.nrob; baseObj.setValue(new Result(E));
			return baseObj;
		}

		if(baseObj instanceof Akcja) {
			baseObj.objConf=conf;
		}else if(!baseObj.getStatic()) try{
			baseObj.setConfig(conf.konf); baseObj.objConf=conf;
			if(conf.lacze!=0) {
				Lacze l=lacza.get(conf.lacze);
				if(l==null) { 
					baseObj.setValue(new Result("Nie ma takiego łącza"));}
				else baseObj.ustLacze(l);
			}
		} catch(Exception E){
			baseObj.setValue(new Result(E));
		}
		return baseObj;
	}

	/** Pobranie lub ustawienie wartości obiektu. Ustawienie wartości i stanu w przypadku wyjątków.
	 * Wynik trafia do obiektu i jest rozsyłany zdarzeniem nowej wartości.
	 */
	public void get(SZOBBaseObject baseObj, SZOBObj obj, boolean set, Klient kli){
		GeneralSecurityException sEx=null;boolean ponawiany=false;
		try{ String blad=baseObj.getError();
			if(blad!=null) if (!baseObj.getStatic()) throw new ExecutionException(blad);
			long t0=0,t1=1;
			if(ponow>0) {
				t0=System.currentTimeMillis();t1=t0+ponow*1000;
			}
			while(t0<t1) try {	
				if(baseObj instanceof Akcja) {
					Akcja akcja=(Akcja)baseObj;
					wykonajAkcje(akcja, baseObj.objConf,kli);
					return;
				}
				if(baseObj.dajLacze()!=null) otworzLacze(baseObj.dajLacze());
				if(set) baseObj.setState(obj);
				else baseObj.updateState();
				return;
			} catch(Exception E) {
				if(ponow>0) {t0=System.currentTimeMillis();	
					if(t0+ponowczekaj<t1) {
						zamknijLacze(baseObj.dajLacze());
						Thread.sleep(ponowczekaj);SZOBLogger.logln("[.][OM] "+baseObj.name+" ponawiam wykonanie.");
				       	ponawiany=true; continue;
					}else throw E;
				}else throw E;
			}
		} catch(GeneralSecurityException sE) {
			sEx=sE;
			String msg=sE.getMessage();
			if(msg==null) msg=sE.toString();
			obj.setValue(new Result(sE));
			sendEvent(Event.sendToEvent(kli.nrkli, obj));
			sendEvent(Event.systemEventEvent(Klient.getSystemKlient(), msg, (byte)1,null,obj.nrob,SystemEvent.INNE,0));
			SZOBLogger.logln("[!] "+sE);
			return;
		} catch(LinkException LE) {
			Result res=LE.getResult();
			Lacze l=baseObj.dajLacze();
			if(l!=null) if(l.isPauseEnabled()) {
				try {l.close(); } catch(Exception E2){} try {l.open();} catch(Exception E3){}
			}
			baseObj.setValue(res);
			if(logErr) {
				Event evt=Event.systemEventEvent(kli,res.toString(),(byte)2,null,obj.nrob,SystemEvent.BLAD_OBIEKTU,0);
				sendEvent(evt);
			}
			return;
		} catch(ExecutionException EE) {
			Result res=EE.getResult();
			baseObj.setValue(res);
			if(logErr) {
				Event evt=Event.systemEventEvent(kli,res.toString(),(byte)1,baseObj,obj.nrob,SystemEvent.BLAD_OBIEKTU,0);
				sendEvent(evt);
			}
			return;
		} catch(InterruptedException iE) { SZOBLogger.logln("[*] InterraptedException w metodzie get"); iE.printStackTrace();
			baseObj.setValue(new Result(iE));
			Thread.currentThread().interrupt();
		} catch(Exception ex) {
			Result res=new Result(ex);
			baseObj.setValue(res);
			if(logErr) {
				Event evt=Event.systemEventEvent(kli,res.toString(),(byte)2,baseObj,obj.nrob,SystemEvent.BLAD_OBIEKTU,0);
				sendEvent(evt);
			}
			SZOBLogger.logln("[!] "+baseObj.name+':'+ex);
			return;
		} catch(Throwable T) {
			SZOBLogger.logln("[!!] Nieprzewidziany błąd: "+T);
			T.printStackTrace(SZOBLogger.getWriter());
			return;
		} finally {
			zamknijLacze(baseObj.dajLacze());
			baseObj.time=System.currentTimeMillis();obj.time=baseObj.time;
			obj.type=baseObj.type;
			obj.set(baseObj);

			if (baseObj.objConf==null)
				SZOBLogger.logln("[.] Nie zapisuje ostatniej wartosci bo niema takiego obiektu");
			else setLastValue(baseObj);

			closeObj(baseObj);

			if(sEx==null) {
				SZOBObj o=(SZOBObj) baseObj;
				if(kli==Uzytkownik.getSystemInstance()) o.zrodlo=1;// rodzaj klienta
				else o.zrodlo=2;
				if(baseObj.objConf!=null && baseObj.objConf.kolekcjonowany) o.zrodlo|=0x60;
				else o.zrodlo|=0x20;
				if(ponawiany) o.zrodlo|=16;
				sendEvent(Event.newValueEvent(o, Klient.getSystemKlient()));
			}
		}
	}

	/** Zamyka obiekt, o ile nie jest akcją ani obiektem statycznym.
	 * @param baseObj obiekt szob
	 */
	public void closeObj(SZOBBaseObject baseObj) {
		try{
			if(!(baseObj instanceof Akcja) && !baseObj.getStatic()) baseObj.close();
		} catch(Exception E){ SZOBLogger.logln("[!] Zamykanie obiektu: "+E.toString());}
	}

	/**
	 * Otwiera lub wznawia łącze. 
	 * @param l Łącze szob
	 */
	public void otworzLacze(Lacze l)throws ExecutionException {
		if(l!=null) if (l.isPauseEnabled()) { 
			try{ l.resume();
			} catch(Exception E){	
				try{ l.close();l.open();l.resume();
				} catch(LinkException lE) {throw lE;
				} catch(Exception rE) { throw new ExecutionException("Nie uzyskano łacza."+rE);}
			}
		}else{ 
			try{ l.open();
			} catch(LinkException LE) {l.close();throw LE;
			}catch(Exception E){ l.close();throw new LinkException("Otwieranie łącza "+l.getName(),E,l);
			}
		}
	}

	/** Usuwanie łącza.
	 * Odłącza łącze od obiektów statycznych, zamyka je i zwalnia.*/
	private void usunLacze(Lacze l) {
		Iterator<SZOBBaseObject> it=staticObj.values().iterator();
		while(it.hasNext()){
			SZOBBaseObject sO=it.next();
			Lacze sOL=sO.dajLacze();
			if(sOL!=null) if(sOL.nrlac==l.nrlac) {
				sO.ustLacze(null);
				if(sOL!=l){
					try{sOL.close();} catch(Exception e2) {} sOL.wolne=true;
				}
			}
		}
		try{l.close();} catch(Exception E){}l.wolne=true;
		lacza.remove(l.nrlac);
	}

	/** Dodawanie łącza. Otwiera łącze jeżeli może mieć otwarte. */
	private void dodajLacze(Lacze l) {
		lacza.put(l.nrlac,l);
		if(l.isPauseEnabled()) try{ l.open(); SZOBLogger.logln("[.] Otwarto łącze "+l.getName());
		} catch(Throwable E){
			String m=E.getMessage(); if(m==null) m=E.toString();
			SZOBLogger.logln("[!] Otwieranie łącza "+l.getName()+": "+m); 
		}
		ObjConfig.forEach((oI, oC) ->{
			if(oC.statyczny && oC.lacze==l.nrlac) {
				SZOBBaseObject st=staticObj.get(oI);
				if(st!=null) try {
					st.ustLacze(l);
				} catch(Exception E) {}
			}
		});
	}

	/**
	 * Zamyka lub palzuje łącze
	 * @param l Łącze szob
	 */
	public void zamknijLacze(Lacze l) {
		if(l!=null) if (l.isPauseEnabled()) { try {l.pause();} catch(Exception E){SZOBLogger.logln("[!] Błąd przy pałzowaniu łącza "+l.getName()+" : "+E);};
		}else{ try {l.close();} catch(Exception E){SZOBLogger.logln("[!] Błąd przy zamykaniu łącza "+l.getName()+" : "+E);};
		}
	}

	/** Zwraca listę konfiguracji obiektów i łączy do serwera. */
	public List<SZOBObj> getKonfiguracja(Uzytkownik uzy){
		List<SZOBObj> obiekty=new ArrayList<SZOBObj>(ObjConfig.size()+lacza.size());
		Set<Integer> dodaneLacza=new HashSet<>();
		ObjConfig.values().stream()
		.filter(c -> {return c.status!=2 && (uzy.grupa==0 || c.grupa==uzy.grupa) && uzy.sprawdzPrawoDoObiektu(c);})
		.forEach(c -> {
			obiekty.add(KonfOb.toSZOBObj(c));
			if(uzy.uprObie!= null) {
				KonfOb l=LaczaKonf.get(c.lacze);
				if(l!=null && dodaneLacza.add(c.lacze)) obiekty.add(KonfOb.toSZOBObj(l));
			}
		});
		if(uzy.uprObie==null) {
			LaczaKonf.values().stream().filter(l -> {return uzy.grupa==0 || l.grupa==uzy.grupa;})
			.forEach(l -> {obiekty.add(KonfOb.toSZOBObj(l));});
		}
		return obiekty;
	}

	/** Tworzy obiekty typu zadanie */
	public List<SZOBObj> getZadania(Uzytkownik uzy) {
		List<SZOBObj> zadania = new ArrayList<>(10);
		for(KonfOb c : ObjConfig.values()) {
			try { SZOBBaseObject bObj=staticObj.get(c.nr);if(bObj==null) bObj=getSZOBBaseObject(c);
				if (bObj instanceof Akcja)  {
					SZOBObj szobObj = new SZOBObj("z", null,KonfOb.toSZOBObj(c));
					szobObj.rodzaj=6;
					szobObj.nrob = c.nr;
					zadania.add(szobObj);
					System.out.println("Zadanie: " + c.name);
				}
			}catch(Exception ex) {
				System.out.println("Dodawanie zadania:" + ex.toString());
			}
		}
		return zadania;
	}

	/**
	 * Tworzy object - konfigurację akcji.
	 * @param klasa Klasa akcji.
	 * @return Konfiguracja akcji.
	 */
	private SZOBObj getAction(String klasa) {
		SZOBObj conf=new SZOBObj(klasa, (byte)4);
		try{ Class clasa=Class.forName("pl.garnetra.baseobject."+klasa);
			Object obj=clasa.newInstance();
			if(!(obj instanceof Akcja)) return null;
			Akcja akcja=(Akcja)obj;
			Object ret=clasa.getMethod("getForm").invoke(obj);
			Param prm=new Param((Atrybuty)ret);
			if(prm!=null) System.out.println("Formularz akcji: "+prm.toString());	
			conf.setValue(prm);
			return conf;
		} catch(Exception ex) {
			System.out.println("Błąd. Formularz akcji:" + ex.toString());return null;
		}
	}

	/** Zapisuje wartość obiektu.
	 * Nie zwraca nic.
	 * @param obj Obiekt któregowartość ma zostać zapisana. */
	public void setValue(SZOBObj obj){
		setValue(obj,null);
	}

	/** Zapisuje wartość obiektu.
	 * Nie zwraca nic.
	 * @param obj Obiekt którego wartość ma zostać zapisana.
	* @param source Żródło żądania */
	public void setValue(SZOBObj obj, Klient source){
		Odpytanie praca=new Odpytanie(this, source, obj, true);
		kierownik.dodajDoKolejki(praca);
	}

	/** Pobiera, wysyła wartość obiektu.
	 * Nie zwraca nic.
	 * @param obj Żądany obiekt. */
	public void getValue(SZOBObj obj){
		getValue(obj,null);
	}

	/** Pobiera, wysyła wartość obiektu.
	 * Nie zwraca nic.
	 * @param obj Żądany obiekt.
	* @param source Żródło żądania */
	public void getValue(SZOBObj obj, Klient source){
		Odpytanie praca=new Odpytanie(this, source, obj,false);
		kierownik.dodajDoKolejki(praca);
	}

	/** Utworzenie obiektu na podstawie konfiguracji.
	 * Nie przypisuje konfiguracji.
	 * @param nrob Numer obiektu.
	 * @return Obiekt; w przypadku błędu zgłasza wyjątek.*/
	private SZOBBaseObject getSZOBBaseObject(int nrob) throws Exception {
		KonfOb conf=ObjConfig.get(nrob);
		if(conf==null) throw new ExecutionException("Brak takiego obiektu w konfiguracji: "+name);
		return getSZOBBaseObject(conf);
	}

	/** Utworzenie obiektu na podstawie konfiguracji.
	 * Nie przypisuje konfiguracji.
	 * @param conf Konfiguracja obiektu.
	 * @return Obiekt; w przypadku błędu zgłasza wyjątek.*/
	private SZOBBaseObject getSZOBBaseObject(KonfOb conf) throws Exception {
		Object obj;
		try{ Class<?> cl;
			if((cl=classCache.get(conf.type))==null) {
				cl=ClassLoader.getSystemClassLoader().loadClass("pl.garnetra.baseobject."+conf.type);
				classCache.put(conf.type, cl);
			}
			obj=cl.newInstance();
		} catch(ClassNotFoundException ex) {
			throw new ExecutionException("[!] Nie znaleziono klasy "+conf.type);
		} catch(Exception ex) {
			throw new ExecutionException("[!] Błąd podczas ladowania obiektu "+conf.name+":\n"+ex.toString());
		}
		if(!(obj instanceof SZOBBaseObject)) throw new ExecutionException("Nie prawidlowy typ obiektu");
		SZOBBaseObject bObj=(SZOBBaseObject)obj;
		bObj.setAgent(agent);bObj.setSystem(distributor);
		bObj.setStatic(conf.statyczny);bObj.nrob=conf.nr;bObj.name=conf.name;bObj.type=conf.type;
		return bObj;
	}

	/** Tworzenie instancji łącza na podstawie nazwy klasy */
	private Lacze getLaczeInstance(String type) throws Exception {
		Object obj;
		try{
			obj=Class.forName("pl.garnetra.lacze."+type).newInstance();
		} catch(ClassNotFoundException ex) {
			throw new ExecutionException("[!] Nie znaleziono klasy lacza "+name);
		} catch(Exception ex) {
			throw new ExecutionException("[!] Błąd podczas tworzenia instancji lacza"+name+":\n"+ex.toString());
		}
		if(!(obj instanceof Lacze)) throw new ExecutionException("Nie prawidlowy typ lacza");
		Lacze l=(Lacze)obj;
		return l;
	}

	/** Znajduję numer obiektu po przekazaniu jego nazwy.
	 * @param oName Nazwa obiektu
	 * @return ID obiektu
	 */
	public int getObjId(String oName, int grupa) {
		KonfOb orElse=ObjConfig.values().stream()
	    	.filter(c -> {return c.status!=2 && c.grupa == grupa && c.name.equals(oName);})
	    	.findAny().orElse(null);
		if (orElse == null) return 0;
		else return orElse.nr;
	}
	public int getObjId(String oName) {
		return getObjId(oName,0);
	}
	/** Zwraca konfigurację obiektu po jego nazwie. */
	public final KonfOb getKonfOb(String oName) {
		return ObjConfig.values().stream().filter(c -> {return c.status!=2 && c.name.equals(oName);})
			.findAny().orElse(null);
	}
	public final String getObjName(int nrob) {
		KonfOb k=ObjConfig.get(nrob);
		if(k!=null) return k.name;else return null;
	}

	/** Usuwa konfigurację obiektu.
	 * @param nrob Nr obiektu do usunięcia
	 */
	protected void removeSZOBObjConf(int nrob){
		KonfOb c=ObjConfig.remove(nrob);
		if(c!=null) {
			lastValue.remove(nrob);usunKolekcjoner(nrob);
		}
	}

	/** Ustawia konfigurację.
	 * Modyfikuje tablicę z konfiguracją i usuwa kolekcjonera obiektu.
	 * @param conf konfiguracja 
	 */
	protected void setSZOBObjConf(KonfOb conf) {
		ObjConfig.put(conf.nr,conf);
		usunKolekcjoner(conf.nr);
	}

	/** Poznaje czy obiekt ma być kolekcjonowany. */
	public boolean isCollect(SZOBObj obj) {KonfOb get=ObjConfig.get(obj.nrob);
		if(get!=null) return get.kolekcjonowany;
		else return false;
	}

	/**
	 * Wykonuję czynności określone dla akcji.
	 * @param akcja Wykonywana akcja.
	 */
	private void wykonajAkcje(Akcja akcja, KonfOb conf, Klient uzy) {
		SZOBBaseObject obiekt=null;
		if (conf.obiekty!=null) {
			conf.obiekty.rewind();
			IntBuffer obiekty=conf.obiekty.asIntBuffer();
			for(int i=0,L=obiekty.remaining();i<L;i++) {
				obiekt=null;
				int nrOb=obiekty.get();KonfOb objConf=null;String nazwaOb=null;
				Lacze l=null;
				try { objConf=ObjConfig.get(nrOb);nazwaOb=objConf.name;
					if(objConf.status>0) throw new Exception("Obiekt jest nieaktywny");
					obiekt=staticObj.get(nrOb);
					if(obiekt==null) {
						obiekt=getSZOBBaseObject(objConf);
						{ /*** ustawienie ostatniej? wartości */
							SZOBObj lastV=getLastValue(nrOb, uzy);
							obiekt.set(lastV);
							obiekt.time=lastV.time;
						}
						obiekt.setConfig(objConf.konf);
					}
					obiekt.uzy=uzy;
					if(objConf.lacze!=0) {
						l=lacza.get(objConf.lacze);
						if(l==null) throw new ExecutionException("Brak łacza o nazwie "+objConf.lacze);
						if(l.isPauseEnabled()) { try{l.resume();
							} catch(Exception E){
								SZOBLogger.logln("[!] Błąd przy wznawianiu lącza "+l.getName()+" :"+E);
								SZOBLogger.logln("[.] Restartuje łącze "+l.getName());
								try {
									l.close(); l.open();l.resume();
								} catch(LinkException LE) {throw LE;	
								} catch(Exception rE) { throw new LinkException("Nie uzyskano łacza.",rE,l);}
							}
						} else { try{l.open();
							} catch(LinkException LE) {throw LE;
							}catch(Exception E){
								SZOBLogger.logln("[!] Błąd przy otwieraniu łącza: "+E);
								throw new LinkException("Błąd przy otwieraniu łącza.",E,l);
							}
						}
						obiekt.ustLacze(l);
					}
					akcja.setObiekt(obiekt);
					akcja.setObiektConfig(objConf.konf);
					akcja.setConfig(conf.konf);
					akcja.updateState();
					if(akcja.getValue()!=null) {
						akcja.setValue(nazwaOb,akcja.getValue());
						akcja.remove(null);
					} else akcja.setValue(nazwaOb, new pl.garnetra.object.Result());
				} catch(ExecutionException EE) {// błąd wykonywania akcji
					Result res=EE.getResult();
					akcja.setValue(nazwaOb, res);
					if(obiekt!=null) obiekt.setValue(res);
					SZOBLogger.logln("[!] "+nazwaOb+":"+EE.getMessage());
				}catch(Exception ex){// wykrzaczony obiekt
					String err=ex.getMessage();if(err==null) err=ex.toString();
					Result res=new Result(err);
					akcja.setValue(nazwaOb, new Result(err));
					if(obiekt!=null) obiekt.setValue(res);
					SZOBLogger.logln("[!] "+nazwaOb+":"+err);
				}finally{
					if(l!=null) if(l.isPauseEnabled()) try{l.pause();
					} catch(Exception E){SZOBLogger.logln("[!] Błąd przy pałzowaniu łącza "+l.getName()+" : "+E);}
					else try{l.close();
					} catch(Exception E){SZOBLogger.logln("[!] Błąd przy zamykaniu łącza "+l.getName()+" : "+E);}
					akcja.close();
					if(obiekt!=null) {
						obiekt.time=System.currentTimeMillis();
						setLastValue(obiekt);
						Event evt=new Event((byte)8);
						evt.source=Klient.getSystemKlient();		
						evt.szobObj=(SZOBObj)obiekt;
						evt.szobObj.zrodlo=37;
						if(objConf.kolekcjonowany) evt.szobObj.zrodlo|=0x40;
						sendEvent(evt);
						closeObj(obiekt);
					}
				}
			}
		}else{ try{
				akcja.setConfig(conf.konf);
				akcja.updateState();
				if(akcja.getValue()!=null)
					akcja.setValue(akcja.name,akcja.getValue()); else akcja.setValue(akcja.name, new pl.garnetra.object.Result());
			} catch(ExecutionException EE) {// błąd wykonywania widgeta
				akcja.setValue(akcja.name, EE.getResult());
				SZOBLogger.logln(EE.getMessage());
			} catch (Exception ex) {// wykrzaczony widget
				String err=ex.getMessage();if(err==null) err=ex.toString();
				akcja.setValue(akcja.name,new Result(err));
				SZOBLogger.logln(err);
			}finally {
				akcja.close();
			}
		}
	}

	/**
	* Obsługa zdarzeń zgłaszanych do {@link ObjectManager}.
	**/
	@Override
	public void eventReceived(Event event){
		switch(event.type) {
			case 6 :
				if(0==event.szobObj.rodzaj) setValue(event.szobObj, event.source);
				break;
			case 7 :
				if(3==event.szobObj.rodzaj) { // konfiguracja modułu
					SZOBObj o=null;Event e=null;
					try {
						EventReceiver r=distributor.getReceiver(event.szobObj.name);
						if(r instanceof Modul) {
							Modul m=(Modul)r;
							KonfOb ok=new KonfOb(event.szobObj.name, m.getClass().getSimpleName());
							ok.konf=m.getConfig();
							ok.ustawiania=m.getSettings();
							ok.rodzaj=3;
							ok.nr=m.nrmo;
							o=KonfOb.toSZOBObj(ok);
						} else o=null;
						if(o==null) e=Event.sendToEvent(event.source.nrkli, new Result("Brak modułu "+event.szobObj.name));
						else {o.time=event.szobObj.time;e=Event.sendToEvent(event.source.nrkli, o);}
					} catch(Exception E) {
						e=Event.sendToEvent(event.source.nrkli, new Result(E));
					}
					if(e!=null) sendEvent(e);
				}
				else if(0==event.szobObj.rodzaj) getValue(event.szobObj, event.source);
				else zadanieSpecjalne(event);
				break;
			case 8 :
				synchronized(czekajace) {
					czekajace.forEach(cz -> cz.sprawdz(event.szobObj));
				}
				break;
			case 16 : 
				{Message msg = new Message();
				ArrayList<SZOBObj> v= new ArrayList<SZOBObj>(1);
				if(event.object instanceof SZOBObjReq) {
					SZOBObjReq t=(SZOBObjReq)event.object;
					if(t.type!=null && t.type.charAt(0)=='#') break;
					v.add(getLastValue((int)((SZOBObjReq)event.object).nrob,event.source));
				} else {
					v.ensureCapacity(ObjConfig.size());
					ObjConfig.forEach((oI, oC) -> {
						v.add(getLastValue(oI.intValue(),event.source));
					});
				}
				msg.v.addAll(v);sendEvent(Event.sendToEvent(event.source.nrkli,msg));}
				break;
			case 28 :
				classCache.clear();
				break;
			case 32 :
				KonfOb objConf=(KonfOb)event.object2;
				if(event.source.grupa!=0) objConf.grupa=event.source.grupa;
				if(1==objConf.rodzaj || 11==objConf.rodzaj) {
					try {
						closeStatic(objConf.nr); // usunięcie istniejącego obiektu statycznego, o ile istniał 
						removeSZOBObjConf(objConf.nr); // usunięcie istniejącego obiektu, o ile istniał
						
						if (1 == objConf.rodzaj) {
	  						int il=(int)ObjConfig.values().stream().filter(o3 ->{return o3.rodzaj==1;}).count()+1;
	  						pl.garnetra.serwer.Serwer.sprwadzLicObiekty(il);
						}

	  					setSZOBObjConf(objConf);
	  					if(objConf.status==0) {
	  						nowyKolekcjoner(objConf);
	  						loadStatic(objConf.nr); // utworzenie obiektu statycznego
	  					}
	  					if(objConf.status!=2){
	  						StringBuilder info=new StringBuilder("Obiekt #");
	  						info.append(objConf.nr).append("\t");
	  						info.append(objConf.name);
	  						if(objConf.status>0) info.append('*');
	  						info.append("\t\t").append(objConf.type);
	  						SZOBLogger.logln(info);	
	  					}
	  				}catch(Exception ex) {
						sendEvent(Event.sendToEvent(event.source.nrkli, new Result(ex)));
						SZOBLogger.logln("[!] Zapisywanie konfiguracji obietu:\n"+objConf.name+"-"+ex);
					}
				}else if (2==objConf.rodzaj) {
					try { 
						Lacze l=lacza.get(objConf.nr);
						if(l!=null) {
							usunLacze(l);
						}
						LaczaKonf.remove(objConf.nr);
						if(objConf.status==2) return;
						LaczaKonf.put(objConf.nr,objConf);
						l=getLaczeInstance(objConf.type);
						l.nrlac=objConf.nr;
						StringBuilder info=new StringBuilder("Lacze:");
						info.append(objConf.name).append("\t").append(objConf.type);
						SZOBLogger.logln(info);
						l.setConfig(objConf.konf);l.setName(objConf.name);
						dodajLacze(l);
					} catch(Exception E) {
						SZOBLogger.logln("[!] Blad podczas zapisywania konfiguracji łącza:\n"+E.toString());
						E.printStackTrace();
					}
				}
				break;
			default : break;
		}
	}

	/** Obsługa innych zadań niż pobranie i ustawienie wartości.
	 * @param event Zdarzenie z żądaniem. */
	private void zadanieSpecjalne(Event event) {
		List<SZOBObj> v=null;
		switch(event.szobObj.rodzaj){
		case 1 :
			if(event.szobObj.getValue("agent")==null) v=getKonfiguracja(event.source); // agentowi odpowiada BazaDanych
			break;
		case 4 :
			v=getActions(event.source);
			break;
		case 5 :
			v=getTypy(event.source);
			break;
		case 6 :
			v=getZadania(event.source);
			break;
		case 13 :
			v=getModulDef(event.source);
			break;
		default:
			break;
		}
		if(v!=null){
			Message msg = new Message();
			msg.v.addAll(v);
			sendEvent(Event.sendToEvent(event.source.nrkli,msg));
		}
	}

	/**
	 * Zamyka wszystkie łącza.
	 */
	private void zamknijLacza() {
		lacza.forEach((lI, l) ->{
			l.close();
		});
	}

	/** Zwraca listą obsługiwanej typów obiektów i łączy do serwera. */
	private List<SZOBObj> getTypy(Uzytkownik uzy){
		try {
			List<Class> klasy=SZOBSystem.listaKlas("pl/garnetra/baseobject", "pl.garnetra.baseobject.SZOBBaseObject");
			List<SZOBObj>  typy=new ArrayList<>(klasy.size());
			Class Akcja=Class.forName("pl.garnetra.baseobject.Akcja");
			for(Class c : klasy) {
				switch(c.getSimpleName()) {
					case "Akcja" : case "SZOBBaseObject" : case "SZOBBaseObjectEventReceiver" : case "Null" : continue;
				}
				SZOBObj o=new SZOBObj();
				if(Akcja.isAssignableFrom(c)) o.rodzaj=4;
				else o.rodzaj=5;
				o.name=c.getSimpleName();o.type=c.getTypeName();
				Method met=c.getMethod("getForm");
				Object metO=met.invoke(null);
				if (metO instanceof Atrybuty) {
					Atrybuty form=(Atrybuty)metO;
					o.setValue("form",new Param(form));
				}
				try{
					met=c.getMethod("getInfo");
					metO=met.invoke(null);
					if (metO instanceof String) {
						String s=(String)metO;
						o.setValue("info",s);
					}
				}catch(Exception exx){}
				met=c.getMethod("isStaticReq");
				metO=met.invoke(null);
				if(metO instanceof Boolean) {
					Boolean b=(Boolean)metO;
					o.setValue("isStaticReq",b.booleanValue()?1:0);
				}
				typy.add(o);
			}
			klasy.clear();klasy=SZOBSystem.listaKlas("pl/garnetra/lacze", "pl.garnetra.lacze.Lacze");
			for(Class c : klasy) {
				switch(c.getSimpleName()) {
					case "Lacze" : case "LaczeBlokujace" : case "LaczeSzeregowe" : case "LaczeKanalowe" : case "LaczeTest" : case "Null" : continue;
				}
				SZOBObj o=new SZOBObj();
				o.rodzaj=12;
				o.name=c.getSimpleName();o.type=c.getTypeName();
				Method met=c.getMethod("getForm");
				Object metO=met.invoke(null);
				if (metO instanceof Atrybuty) {
					Atrybuty form=(Atrybuty)metO;
					o.setValue("form",new Param(form));
				}
				try{
					met=c.getMethod("getInfo");
					metO=met.invoke(null);
					if (metO instanceof String) {
						String s=(String)metO;
						o.setValue("info",s);
					}
				}catch(Exception exx){}
				typy.add(o);
			}
			return typy;
		} catch (Exception E){E.printStackTrace();return null;}
	}

	/** Zwraca listę listę modułów do uzytkownika.*/
	private List<SZOBObj> getModulDef(Uzytkownik uzy){
		try { 
			List<Class> klasy=SZOBSystem.listaKlas("pl/garnetra/system/modul", "pl.garnetra.system.event.Modul");
			List<SZOBObj> typy=new ArrayList<>(klasy.size());
			for(Class c : klasy) {
				SZOBObj o=new SZOBObj();
				o.rodzaj=13;
				o.name=c.getSimpleName();o.type=c.getTypeName();
				Method met=c.getMethod("getForm");
				Object metO=met.invoke(null);
				if (metO instanceof Atrybuty) {
					Atrybuty form=(Atrybuty)metO;
					o.setValue("form",new Param(form));
				}
				try{
					met=c.getMethod("getInfo");
					metO=met.invoke(null);
					if (metO instanceof String) {
						String s=(String)metO;
						o.setValue("info",s);
					}
				}catch(Exception exx){}
				typy.add(o);
			}
			klasy.clear();
			return typy;
		} catch (Exception E){E.printStackTrace();return null;}
	}

	/** Szuka klas akcji w pakiecie pl.garnetra.baseobject i zwraca ich konfiguracje. */
	public Vector<SZOBObj> getActions(Uzytkownik uzy) {
		Vector<SZOBObj> actions = new Vector<SZOBObj>();
		try { for (Class c : SZOBSystem.listaKlas("pl/garnetra/baseobject", "pl.garnetra.baseobject.Akcja")) {
				SZOBObj aConf=getAction(c.getName().substring("pl.garnetra.baseobject.".length()));
				if(aConf!=null) actions.addElement(aConf);
			}
		} catch(Exception E) {System.out.println("[!] getActionsConf():" + E.toString());}
		return actions;
	}

	/** Tworzy nowego {@linkplain Kolekcjoner} i uruchamia jego okresowe działanie */
	private void nowyKolekcjoner(KonfOb conf){
		if(!conf.harm.isEmpty()) {
			SZOBObj obj=new SZOBObj(conf.name,conf.type);obj.nrob=conf.nr;
			long t=nastepnyWykon(conf,0);
			if (t>0) {
				Kolekcjoner k=new Kolekcjoner(obj,distributor,conf,timer);
				timer.schedule(k, new Date(t));kolekcjonerzy.add(k);
			}
		}else if(conf.okres>0){
			SZOBObj obj=new SZOBObj(conf.name,conf.type);obj.nrob=conf.nr;
			Kolekcjoner k=new Kolekcjoner(obj,distributor,null,null);
			timer.schedule(k, 5000, conf.okres);kolekcjonerzy.add(k);
		}
	}

	/** Usuwa {@linkplain Kolekcjoner} obiektu */
	private void usunKolekcjoner(int nrob){
		Iterator<Kolekcjoner> iter=kolekcjonerzy.iterator();
		while (iter.hasNext()) {
			Kolekcjoner k=iter.next();
			if(k.obj.nrob==nrob) {
				k.cancel();timer.purge();iter.remove();
			}
		}
	}

	/** Oczekuje na zdarzenia z wartościami obiektów i wysyła podane zdarzenia.
	 * @param nrob Numery obiektów do uzyskania wartości (tablica zostaje posortowana).
	 * @param evt  Tablica zdarzeń wysyłanych do uzyskania wartości obiektów.
	 */
	public SZOBObj[] czekajNaWartosc(int[] nrob, Event[] evt) throws java.util.concurrent.ExecutionException,TimeoutException, InterruptedException, Exception {
		CzekajacyT cz=new CzekajacyT(nrob);
		synchronized (czekajace) {
			czekajace.add(cz);
			for(int i=0,L=evt.length;i<L;i++) sendEvent(evt[i]);
		}// events wyslane z kontrolą koncurent
		try {
			return cz.call();
		}finally {synchronized(czekajace) {czekajace.remove(cz);}}
	}

	/** Oczekuje na zdarzenie z wartością obiektu i wysyła zdarzenie (opcjonalnie).
	 * @param nrob Numer obiektu do uzyskania wartości.
	 * @param evt  Zdarzenie wysyłane do uzyskania wartości obiektu lub null.
	 * @param limit Limit czasu aż do uzyskania pierszej wartości.
	 */
	public SZOBObj czekajNaWartosc(int nrob, Event evt, int limit) throws java.util.concurrent.ExecutionException,TimeoutException, InterruptedException, Exception {
		Czekajacy1 cz=new Czekajacy1(nrob,limit);
		synchronized (czekajace) {
			czekajace.add(cz);
			if(evt!=null) sendEvent(evt);
		}// event wyslane z kontrolą koncurent
		try {
			return cz.call();
		}finally {synchronized(czekajace) {czekajace.remove(cz);}}
	}

	/** Oczekuje na zdarzenie z wartością obiektu i wysyła zdarzenie żądania wartości.
	 * @param nrob Numer obiektu do uzyskania wybranej wartości.
	 * @param limit Limit czasu aż do uzyskania pierszej wartości
	 */
	public SZOBObj czekajNaWartosc(int nrob, int limit) throws java.util.concurrent.ExecutionException,TimeoutException, InterruptedException, Exception {
		Event evt=Event.updateEvent(new SZOBObj(nrob), Klient.getSystemKlient());
		evt.priorytet=1;
		return czekajNaWartosc(nrob, evt, limit);
	}

	/** Bazujace na konfiguracji znajduje czas pierwszego wykonania
	 * @param konf Konfiguracja z harmonogramami.
	 * @param teraz Czas dla którego poznawany jest czas wykonania (0 to teraz).
	 * @return Czas następnego wykonania, lub 0 gdy nie da się przewidzieć
	 */
	public long nastepnyWykon(KonfOb konf,long teraz){
		if(SerwerSystemu.instance==null || SerwerSystemu.instance.harmonogramy.isEmpty()) return nastepnyWykon(konf.harm,teraz);
		else{
			List<Harm> lista=new ArrayList<>();
			List<Harm> l=SerwerSystemu.instance.harmonogramy.get(null);
			if(l!=null) {
				lista.addAll(l);
			}
			HarmSystemowy hSys;List<Harm> listaSys;Harm h;
			for (int i=0,L=konf.harm.size();i<L;i++) {
				h=konf.harm.get(i);
				if (h instanceof HarmSystemowy) {
					hSys=(HarmSystemowy)h;
					if (hSys.nazwa!=null) {
						listaSys=SerwerSystemu.instance.harmonogramy.get(hSys.nazwa);
						if(listaSys!=null) lista.addAll(listaSys);
					}else lista.add(h);
				}else lista.add(h);
			}
			return nastepnyWykon(lista,teraz);
		}
	}

	/** Bazujace na konfiguracji {@linkplain HarmKalendarz} znajduje czas pierwszego wykonania.
	 * Harmonogramy systemowe z nazwą są pomijane.
	 * @param lista Konfiguracja.
	 * @param teraz Czas dla którego poznawany jest czas wykonania ( 0 to teraz).
	 * @return Czas następnego wykonania, lub 0 gdy nie znaleziono żadnego następnego wykonania lub żadna z konfiguracji nie ma harmonogramów
	 */
	public static long nastepnyWykon(List<Harm> lista, long teraz){
		if(teraz==0) teraz=System.currentTimeMillis();
		else if(teraz==Long.MAX_VALUE) return 0;
		int L=lista.size(); 
		Harm h;boolean tylkoRoczne=false,jestRoczny=false;
		// poszukiwanie wykonania bieżącego zalezy czy jest roczne czy nie
		long d0=0;HarmKalendarz k=new HarmKalendarz();
		for(int i=0;i<L;i++) {
			h=lista.get(i);
			if (h instanceof HarmSystemowy && ((HarmSystemowy)h).nazwa != null) continue;
			k.setHarm(h);
			if(h.jestRoczny()) {
				jestRoczny=true;
				if(k.obowiazuje(teraz)) {
					if(!tylkoRoczne) {
						tylkoRoczne=true;d0=0;
					}
					if(h.jestPusty()) {
						long[] z=k.zakresObowiazywania(teraz);
						if(z[1]<Long.MAX_VALUE) return nastepnyWykon(lista,z[1]+1);
						else return 0;
					}
					d0=wybierzPierszyWykon(d0,k.nastepny(teraz));
				}		
			}else if(!tylkoRoczne) d0=wybierzPierszyWykon(d0,k.nastepny(teraz));
		}
		if(d0==0) return 0;
		if(jestRoczny) {
			long d,dPoZmianie=0;
			for(int i=0;i<L;i++) {
				h=lista.get(i);
				if (h instanceof HarmSystemowy && ((HarmSystemowy)h).nazwa != null) continue;
				k.setHarm(h);
				if(k.jestRocznyObowiazuje(d0)) {
					if(h.jestPusty()) return nastepnyWykon(lista,k.zakresObowiazywania(d0)[1]+1);	
					d=k.nastepny(k.zakresObowiazywania(d0)[0]);
					if(d!=0) {
						if(dPoZmianie==0) dPoZmianie=d;
						else if(d<dPoZmianie) dPoZmianie=d;
					}
				}
			}
			if(dPoZmianie!=0) return dPoZmianie;
		}
		return d0;
	}

	/** Porownuje czas i wybiera ten algorytm wybiera nie 0 - czas lub ten który jest mniejszy */
	private static long wybierzPierszyWykon(long d0, long d) {
		if(d==0) return d0;
		else{
			if(d0==0 || d<d0) return d;
			else return d0;
		}
	}

	@Override
	public void close() {
		super.close();
		try {closeStatic(0);} catch (Exception e) {}
		try {zamknijLacza();} catch (Exception e) {}
		try {if(timer!=null) {timer.cancel();timer.purge();}
		}catch(Exception ex) {SZOBLogger.logln("[!] Kolekcjoner.koniec:"+ex.toString());};
		if(kierownik!=null) kierownik.interrupt();
	}

	class Czekajacy1 implements Czekajacy{
		private final int nrob;private final int limit;private SZOBObj obj;

		public Czekajacy1(int nrob) {
			this(nrob,25000);
		}

		public Czekajacy1(int nrob, int limit) {
			this.nrob=nrob;this.limit=limit;
		}

		@Override
		public void sprawdz(SZOBObj o) {
			if(o.nrob==nrob) synchronized(this) {obj=o;this.notify();}
		}

		public SZOBObj call() throws TimeoutException, InterruptedException {
			synchronized(this) {
				if(obj==null) this.wait(limit);
				if(obj==null) throw new TimeoutException();
				else return obj;
			}
		}
	}

	class CzekajacyT implements Czekajacy{
		private final int nrob[];private final int limit;private final SZOBObj obj[];
		private int received=0;

		public CzekajacyT(int[] nrob) {
			this(nrob,25000);
		}

		public CzekajacyT(int[] nrob, int limit) {
			Arrays.sort(nrob);
			this.nrob=nrob;this.limit=limit;obj=new SZOBObj[nrob.length];
		}

		@Override
		public void sprawdz(SZOBObj o) {
			if(Arrays.binarySearch(nrob,o.nrob)>=0) synchronized(this) {
				for(int i=0;i<received;i++) {
					if(obj[i].nrob==o.nrob){
						if(o.time>obj[i].time) obj[i]=o;
						return;
					}
				}
				obj[received++]=o;if(received==nrob.length) this.notify();
			}
		}

		public SZOBObj[] call() throws TimeoutException, InterruptedException {
			synchronized(this) {
				if(received<nrob.length) this.wait(limit);
				if(received<nrob.length) throw new TimeoutException();
				else return obj;
			}
		}
	}

	interface Czekajacy{
		public void sprawdz(SZOBObj o);
	}
}
