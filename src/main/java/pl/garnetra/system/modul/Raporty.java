/*
 * Serves client requests for report lists and generated reports, and keeps per-object sums and
 * period-based state parameters in a database. setValue dispatches a request; generujRaport then
 * decides which objects a report covers, runs the report, and the reply goes back to the
 * requesting client with a Result. The sum methods run SQL against the sumy table. They use
 * prepared statements that newConn builds on the connection that baza() obtains lazily. The
 * state-parameter methods map a moment to Calendar period bounds with graniceOkresu or
 * graniceZakresu, then read and write records through pobierzStan and zapiszStan. eventReceived
 * reacts to some event types by clearing the related state parameter and sums.
 */
package pl.garnetra.system.modul;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import pl.zensalia.lib.KonfObComparator;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBObjUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.AlfabVector;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.raporty.Raport;

/** Moduł Raporty generuje raporty na żądanie klientów oraz obsługuje sumy i parametry stanu zapisywane w bazie.
 */
public class Raporty extends Modul implements KlientBazy
{
  /**
   * Keys read from a report request (WZORZEC, WYKLUCZENIA), and the name of the boolean parameter
   * in the form built by getForm (DOPP).
   */
  public static final String WYKLUCZENIA = "wykluczenia", WZORZEC = "wzorzec", DOPP = "dopp";
	/**
	 * SQL for the sumy table. Each two-element array is a prefix and a suffix placed around a
	 * comma-separated list of numbers built at call time, because one placeholder cannot hold an
	 * IN list. The other strings are prepared once per connection in newConn.
	 */
	private static final String Z_POBIERZ3_S[] = new String[] {"SELECT obj,czas,suma FROM sumy WHERE typ=? AND obj IN (", ") AND czas>=? AND czas<=? ORDER BY obj ASC, czas ASC"},
            Z_POBIERZ2_S="SELECT czas,suma FROM sumy WHERE typ=? AND obj=? AND czas>=? AND czas<=? ORDER BY czas ASC", 
	  Z_POBIERZ_S="SELECT suma FROM sumy WHERE typ=? AND obj=? AND czas=?",
	  Z_ZAPISZ_S="UPDATE sumy SET suma=?,status=0 WHERE typ=? AND obj=? AND czas=?",
	  Z_DODAJ_S="INSERT INTO sumy(typ,obj,czas,suma,status) VALUES (?,?,?,?,0)",
	  Z_USUN_S="DELETE FROM sumy WHERE typ=? AND obj=? AND czas=?",
	  Z_USUN_S_TYPY[] = {"DELETE FROM sumy WHERE typ IN (", ") AND obj=? AND czas=?"};
	/**
	 * Prepared on pol by newConn and reused by every call. They are closed and rebuilt whenever a
	 * new connection arrives.
	 */
	private PreparedStatement ZAPISZ_PS, DODAJ_PS, POBIERZ_PS, POBIERZ2_PS, USUN_PS; 
	/** Połączenie używane przez moduł */
	private Connection pol;
	/**
	 * Set by baza() on first database use. It stays null until then, or while the system link is
	 * unavailable.
	 */
	private LacznikBazy baza;
	/**
	 * Single helper pointed at the current request by generujRaport. Because it is shared, that
	 * method is synchronized.
	 */
	private final SZOBObjUtil util=new SZOBObjUtil();

	/**
	 * Creates the module without an event distributor.
	 */
	public Raporty(){
		this(null);
	}

	/** Tworzy nowy moduł Raporty */
	public Raporty(EventDistributor distributor)
	{
		// The byte array is handed to Modul as is; eventReceived below acts on types 8, 9 and 14.
		super(distributor,new byte[]{6,7,8,14,9});
	}

	@Override
	public void setValue(Event e) throws Exception
	{
		SZOBObj zlec=e.szobObj;
		String nazwaZlec=String.valueOf(zlec.getValue());
		Result res;
		try {
			// The request's own value names the command. "rx" fills key "rx" with the sender's
			// report list, and "r" fills key "r" with the generated report. Any other command
			// changes nothing but is still answered with an empty success Result.
			switch (nazwaZlec) {
			case "rx"://Generuje listę raportów
				zlec.setValue("rx",listaRaportow(e.source));
				break;
            case "r"://Generuje raport
                    String rapN = String.valueOf(zlec.getValue("r"));
                    BaseObject rapObj = generujRaport(zlec, e.source);
                    zlec.setValue("r",rapObj);
                    Raport rap=Raport.getRaport(rapN);
                    // The system event is sent only when the named report exists. generujRaport
                    // returns a Result instead of throwing for an unknown name, so that case is
                    // still answered as success.
                    if (rap!=null) sendEvent(Event.systemEventEvent(e.source,rap.getNiceName(),(byte)0,null,0,SystemEvent.RAPORT,0));
                break;
			}
			res=new Result();
		} 	catch (Exception E) {
			res=new Result(E);
		}
		// Before being sent back to the requesting client's number, the reply is renamed to the
		// value under "#zd" and carries the outcome under "#sz".
		zlec.name = String.valueOf(zlec.getValue("#zd"));
		zlec.setValue("#sz",res);
		distributor.distribute(Event.sendToEvent(e.source.nrkli,zlec));
	}

	/** Odbiera zdarzenia i wywołuje metodę Modul.eventReceived */
	@Override
	public void eventReceived(Event ev)
	{
		// Modul handles the event first. For type 8, the state parameter named after the object
		// plus ".sd" is cleared only when the event is more than 60000 ms old. Types 14 and 9
		// clear it unconditionally and also delete the object's related sums. Period 6 equals
		// Calendar.DAY_OF_YEAR, so the day containing the event time is affected.
		super.eventReceived(ev);		
		if (ev.type==8)  {
			if (System.currentTimeMillis()-ev.szobObj.time>60000) {
				List<String> lista=Arrays.asList(new String[]{ev.szobObj.name+".sd"});//Lista parametrów stanu do usunięcia
				usunParametrStanu(lista,ev.szobObj.time,6);
			}
		} else if (ev.type==14 || ev.type==9) {
			List<String> lista=Arrays.asList(new String[]{ev.szobObj.name+".sd"});//Lista parametrów stanu do usunięcia
			usunParametrStanu(lista,ev.szobObj.time,6);
			usunPowiazaneSumy(ev.szobObj);
		}
	}

	/**
	 * Collects every object the user may access whose name and type contain no '$', each converted
	 * with KonfOb.toSZOBObj. The result is empty when the distributor is not an Obiekty.
	 */
	private BaseObjectV listaObiektow(Uzytkownik uzy) {
		BaseObjectV v=new BaseObjectV();
		AlfabVector av=new AlfabVector();
		if (distributor instanceof Obiekty) {
			Obiekty obky=(Obiekty)distributor;
			obky.wszystkie().stream().<KonfOb>filter(c->{
				return c.name.indexOf('$')<0&&c.type.indexOf('$')<0&&uzy.sprawdzPrawoDoObiektu(c);
			}).forEach(cf->{av.addElement(KonfOb.toSZOBObj(cf));});
		}
		v.v.clear(); 
		v.v.addAll(av);
		return v;
	}
	
	/** Generuje wektor z listą raportów
	 * @return Obiekt BaseObjectV zawierający listę raportów */
	private BaseObjectV listaRaportow(Uzytkownik uzy)
	{
		// Lists only reports whose name passes the user's report permissions (uprRap). Each entry
		// carries its class's form, and its nice name and filter object when set.
		List<String> v=Raport.wszystkie();
		BaseObjectV rapy=new BaseObjectV();
		for (int i=0;i<v.size();i++)
		{
			String n=v.get(i);
			if (Uzytkownik.sprawdzUpr(n,uzy.uprRap)) {
				Raport rap=Raport.getRaport(n);
				Atrybuty f=Raport.getForm();
				// The form comes from a static getForm looked up by reflection on the report's
				// class. invoke(null) works only for a static method, and any failure gives no
				// form. The Raport.getForm value above is always replaced here.
				try {f=(Atrybuty)rap.getClass().getMethod("getForm").invoke(null);} catch (Exception ex) {f=null;}
				Param form=null;
				if (f!=null) form=new Param(f);
				SZOBObj rapObj=new SZOBObj(n,"#Raport",form);
				if (rap.getNiceName()!=null) rapObj.setValue("nicename",new StringObj(rap.getNiceName()));
				if (rap.getFiltrObj()!=null) rapObj.setValue("filtrobj",new StringObj(rap.getFiltrObj()));
				rapy.addElement(rapObj);
			}
		}
		return rapy;
	}
		
	/** Inicjuje parametry raportu i generuje raport.
	 * @param obj Żądanie generowania raportu (r - nazwa raportu, cfg - parametry, wzorzec/ox i wykluczenia - wybór obiektów)
	 * @return Wygenerowany raport (BaseObject) */
	public synchronized BaseObject generujRaport(SZOBObj obj, Uzytkownik uzy)
	{
		// The request must be loaded into the shared util before any key is read.
		util.setSZOBObj(obj);
		String rapN=util.getString("r");
		String w;
		Pattern wyk=null;
		Raport rap=Raport.getRaport(rapN);
		// An unknown report name yields an error Result rather than an exception.
		if (rap==null) return new Result("Niema takiego raportu: "+rapN);
		rap.setSystem(distributor);
		rap.setModul(this);
		//Ustawia parametry z formularza
		BaseObject o=util.get("cfg");
		// Form settings are applied only when "cfg" holds a Param.
		if (o instanceof Param) rap.setConfig(((Param)o).atrybuty());
		//Ustawia listę obiektów do raportu		
		o=util.get(WZORZEC); if (o==null) o=util.get("ox");
		Object o2=util.get(WYKLUCZENIA);
		// An empty exclusion string is ignored. Exclusions apply only to the regular-expression
		// and all-objects branches, not to id or name lists.
		if (o2 instanceof StringObj) {w=o2.toString();if (w.length()>0) wyk=Pattern.compile(w);}
		// Ids keep the request's order. Unknown ids and objects the user may not see are dropped,
		// and rodzaj is not checked.
		if (o instanceof SZOBBuf) {//Zbiór id obiektów jako SZOBBuf z id przesyłanymi bezpośrednio.
			SZOBBuf buf=(SZOBBuf)o;
			int[] idy=buf.toIntArray();
			List<KonfOb> V=new ArrayList<>(idy.length);
			if (distributor instanceof Serwer) {
				System.out.println("Lista obiektów przez nrob z Serwera");
				Serwer ser=(Serwer)distributor;
				// With a Serwer the configuration map is read directly; otherwise the distributor
				// is cast to Obiekty.
				Map<Integer,KonfOb> obiekty=ser.objMan.ObjConfig;
				for (int i = 0; i <idy.length; i++) {
					KonfOb konfOb = obiekty.get(idy[i]);
					if (konfOb!=null&&uzy.sprawdzPrawoDoObiektu(konfOb)) V.add(konfOb);
				}
			} else {
				Obiekty obiekty=(Obiekty)distributor;
				for (int i = 0; i <idy.length; i++) {
					KonfOb konfOb = obiekty.getKonfOb(idy[i]);
					if (konfOb!=null&&uzy.sprawdzPrawoDoObiektu(konfOb)) V.add(konfOb);
				}
			}
			rap.setObiekty(V);
		} 
		else if (o instanceof BaseObjectV) {//Zbiór nazw obiektów
			Obiekty obiekty=(Obiekty)distributor;
			BaseObjectV v=(BaseObjectV)o;
			List<KonfOb> V=new ArrayList<>(v.size());
			Iterator<BaseObject> iter=v.iterator();
			while (iter.hasNext()) {
				String objN=iter.next().toString();
				// Names are resolved through the static Serwer.instance, not through the
				// distributor cast above.
				KonfOb konfO=Serwer.instance.objMan.getKonfOb(objN);
				if (konfO!=null&&uzy.sprawdzPrawoDoObiektu(konfO)) V.add(konfO);
			}
			rap.setObiekty(V);
		} 
		else if (o instanceof StringObj) {//Wyrażenie regularne do nazw obiektów
			w=((StringObj)o).str;
			// matches() requires the whole name to fit: the pattern "K.*" accepts "K12" but not
			// "AK1". Only objects that have rodzaj 1, are accessible to the user and are not
			// excluded are taken. None are taken when the distributor is not an Obiekty.
			Pattern wzor=Pattern.compile(w);
			List<KonfOb> av=new ArrayList<>();
			if (distributor instanceof Obiekty) {
				Obiekty obky=(Obiekty)distributor;
				List<KonfOb> lista=obky.wszystkie();
				for (KonfOb c : lista) {
					if (wzor.matcher(c.name).matches()&&(wyk==null||!wyk.matcher(c.name).matches())
						&&c.rodzaj==1&&uzy.sprawdzPrawoDoObiektu(c)) av.add(c);
				}
			}
			// Unlike the id and name branches, these results are sorted and passed to
			// wybierzObiekty instead of setObiekty.
			Collections.sort(av,KonfObComparator.getInstance());
			rap.wybierzObiekty(av);
		} 
		else {//Wszystkie dostępne obiekty z pominięciem wykluczeń
			List<KonfOb> av=new ArrayList<>();
			if (distributor instanceof Obiekty) {
				Obiekty obky=(Obiekty)distributor;
				List<KonfOb> lista=obky.wszystkie();
				for (KonfOb c : lista) {
					// With no pattern given, every accessible rodzaj 1 object is taken, minus
					// exclusions.
					if (wyk!=null&&wyk.matcher(c.name).matches()) continue;
					if (c.rodzaj==1) {
						if (uzy.sprawdzPrawoDoObiektu(c)) av.add(c);
					}
				}
			}
			Collections.sort(av,KonfObComparator.getInstance());
			rap.wybierzObiekty(av);
		}
		BaseObject wynik=rap.generate(uzy);
		return wynik;
	}

	/** Pobiera parametry stanu.
	 * @param nazwa - lista nazw parametrów stanu do pobrania
	 * @param zakres - zakres czasu, rozszerzany do pełnych okresów
	 * @param okresZakresu - pole Calendar określające okres, do którego wyrównywany jest zakres
	 * @param okresJedn - pole Calendar określające odstęp czasu między wartościami w zwracanych danych
	 * @return Lista wyników, oddzielna dla każdej nazwy. Jeśli w danym okresie nie było żadnych zapisów wartości, zwracana jest wartość pusta.
	 */
	public List<SZOBObjRes> dajParametryStanu(List<String> nazwa,SZOBObjReq zakres,int okresZakresu,int okresJedn)
	{
		// graniceZakresu changes the caller's zakres in place, so the caller afterwards sees the
		// widened bounds.
		zakres=graniceZakresu(zakres,okresZakresu);
		List<SZOBObjRes> wynik=new ArrayList<>(nazwa.size());
		int okresow=0,okres=0;
		Calendar c=Calendar.getInstance(), c1=Calendar.getInstance();
		c.setTimeInMillis(zakres.from);
		c1.setTimeInMillis(zakres.to);
		// Counts the okresJedn steps that fit in the range. Example: a week range from Monday
		// 00:00 to Sunday 23:59:59.999 with okresJedn DAY_OF_YEAR reaches the next Monday after 7
		// steps, giving 7 periods.
		while (c.before(c1)) {c.add(okresJedn,1);okresow++;}
		for (String n : nazwa) {//Puste wartości dla każdej nazwy w każdym okresie
			SZOBObjRes resI=new SZOBObjRes();
			resI.name=n;
			resI.type=zakres.type;
            resI.from=zakres.from;
            resI.to=zakres.to;
			c.setTimeInMillis(zakres.from);
			for (int d=0;d<okresow;d++) {
				SZOBValue v=new SZOBValue();
				// The slot time stays the period start until a stored record replaces it.
				v.time=c.getTimeInMillis();
				resI.values.add(v);
				c.add(okresJedn,1);
			}
			wynik.add(resI);
		}
		SZOBObjRes res=pobierzStan(zakres);
		// With no stored records, the prefilled empty lists are returned.
		if (res==null||res.values.isEmpty()) return wynik;
		int i=0;
		// The first window is the okresJedn period containing the range start. okresJedn must be
		// one of the fields graniceOkresu accepts, or it throws.
		SZOBObjReq okresI=graniceOkresu(zakres.from,okresJedn);
		c.setTimeInMillis(okresI.from);
		c1.setTimeInMillis(okresI.to);
		//Przypisanie wartości z bazy do kolejnych okresów
		while (i<res.values.size()) {
			// Skips records before the current window. This single forward walk relies on records
			// arriving in ascending time order.
			for (;i<res.values.size()&&res.values.get(i).time<c.getTimeInMillis();i++);
			if (res.values.get(i).time>=c.getTimeInMillis()&&
				res.values.get(i).time<=c1.getTimeInMillis())
			for (;i<res.values.size()&&res.values.get(i).time<=c1.getTimeInMillis();i++) {
				SZOBValue v=res.values.get(i);
				for (int vi=0; vi<v.params().atrybuty().rozmiar();vi++) {
					Object k=v.params().atrybuty().klucz(vi);
					// A record key equal to a requested name fills that name's slot for the
					// current period with the record's value and time. When several records in one
					// period hold the key, the last one wins.
					if (k!=null) for (int ni = 0; ni<nazwa.size();ni++) {
						if (k.equals(nazwa.get(ni))) {
							SZOBValue pv=wynik.get(ni).values.get(okres);
							pv.time=v.time;
							pv.setValue(v.getValue((String)k));
						}
					}
				}
			}
			// Moves to the next period. Its end is recomputed because periods such as months
			// differ in length.
			c.add(okresJedn,1);
			c1.setTimeInMillis(graniceOkresu(c.getTimeInMillis(),okresJedn).to);
			okres++;
		}
		return wynik;
	}

	/** Zapisuje lub aktualizuje parametr stanu.
	 * @param nazwa - nazwa parametru
	 * @param wart - wartość.
	 * @param chwila - chwila, dla której wyznaczany jest okres
	 * @param okres - pole Calendar określające okres, do którego wprowadzana jest zmiana.
	 */
	public void ustParametrStanu(String nazwa,BaseObject wart,long chwila,int okres)
	{
		// Wraps the single pair in a one-element list for the list version.
		ArrayList<Map.Entry<String,BaseObject>> lista=new ArrayList<>(1);
		lista.add(new java.util.AbstractMap.SimpleEntry<String,BaseObject>(nazwa,wart));
		ustParametrStanu(lista,chwila,okres);
	}

	/** Zapisuje lub aktualizuje parametry stanu w okresie zawierającym podany czas.
	 * @param lista - lista par (nazwa parametru, wartość).
	 * @param okres - pole Calendar określające okres
	 */
	public void ustParametrStanu(List<Map.Entry<String,BaseObject>> lista,long czas,int okres)
	{
		// Reads all records of the period that contains czas.
		SZOBObjReq req=graniceOkresu(czas,okres);
		SZOBObjRes res=pobierzStan(req);
		if (res==null||res.values.isEmpty()) {//Jeśli nie ma w bazie żadnych rekordów dla okresu
			// A new record stamped with czas receives every pair and is saved with the true flag.
			// The existing-record path below saves with false.
			SZOBObj obj=new SZOBObj();
			obj.time=czas;
			for (int i=0;i<lista.size();i++)
				{
				Map.Entry<String,BaseObject> par=lista.get(i);
				obj.setValue(par.getKey(),par.getValue());
				}
			zapiszStan(obj,true);
			return;
		}
		// Each pair is saved separately, even when several pairs land in the same record. Records
		// are changed in place inside res, so later pairs see the changes of earlier ones.
		for (int i=0;i<lista.size();i++){
			Map.Entry<String,BaseObject> par=lista.get(i);
			SZOBValue jest=null;
			for (int j = 0; j<res.values.size(); j++) {//Szuka rekordu, który ma już wartość tego parametru
				if (res.values.get(j).getValue(par.getKey())!=null) {
					jest=res.values.get(j);
					jest.setValue(par.getKey(),par.getValue());
					break;
				}
			}
			SZOBObj obj=new SZOBObj();
			if (jest!=null) {//Jeśli został już wcześniej utworzony
				obj.time=jest.time;
				obj.set(jest);
			} else {//Gdy takiego pola jeszcze nie ma, dopisuje wartość do ostatniego rekordu
				SZOBValue v=res.values.get(res.values.size()-1);
				v.setValue(par.getKey(),par.getValue());
				obj.time=v.time;
				obj.set(v);
			}
			zapiszStan(obj,false);
		}
	}

	/** Usuwa parametry stanu z rekordów okresu zawierającego podany czas.
	 * @param lista - lista nazw parametrów
	 * @param okres - pole Calendar określające okres, z którego usuwane są parametry.
	 */
	public void usunParametrStanu(List<String> lista,long czas,int okres)
	{
		// Removes the listed names from every record of the period containing czas. Only records
		// that actually lost a name are saved back, and nothing happens when the period has no
		// records.
		SZOBObjReq req=graniceOkresu(czas,okres);
		SZOBObjRes res=pobierzStan(req);
		if (res==null||res.values.isEmpty()) return;
		for (int i=0;i<res.values.size();i++) {
			SZOBValue v=res.values.get(i);
			boolean jest=false;
			for (int j=0;j<lista.size();j++) {
				if (v.getValue(lista.get(j))!=null) {
					v.remove(lista.get(j));
					jest=true;
				}
			}
			if (jest) {
				SZOBObj obj=new SZOBObj();
				obj.time=v.time;
				obj.set(v);
				zapiszStan(obj,false);
			}
		}
	}

	/** Zwraca granice okresu (pole Calendar) zawierającego podaną chwilę.
	 */
	public static SZOBObjReq graniceOkresu(long chwila,int okres)
	{
		// Accepts only YEAR, MONTH, WEEK_OF_YEAR, DAY_OF_YEAR and HOUR_OF_DAY, with weeks starting
		// on Monday. Example: for Wednesday 14:37:10 with WEEK_OF_YEAR, the bounds run from that
		// week's Monday 00:00:00.000 to its Sunday 23:59:59.999. With HOUR_OF_DAY only minutes and
		// smaller fields are reset, giving 14:00:00.000 to 14:59:59.999.
		switch (okres) {
        case Calendar.YEAR: case Calendar.MONTH: case Calendar.WEEK_OF_YEAR: case Calendar.DAY_OF_YEAR: case Calendar.HOUR_OF_DAY:
            {
            SZOBObjReq req=new SZOBObjReq(null,null);
            Calendar c=Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setTimeInMillis(chwila);
            switch (okres) {
            case Calendar.YEAR: c.set(Calendar.DAY_OF_YEAR,1); c.set(Calendar.HOUR_OF_DAY,0); break;
            case Calendar.MONTH: c.set(Calendar.DAY_OF_MONTH,1); c.set(Calendar.HOUR_OF_DAY,0); break;
            case Calendar.WEEK_OF_YEAR: c.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY); c.set(Calendar.HOUR_OF_DAY,0); break;
            case Calendar.DAY_OF_YEAR: c.set(Calendar.HOUR_OF_DAY,0); break;
            }
            c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
            req.from=c.getTimeInMillis();
            switch (okres) {
            // getActualMaximum ties the end to the real calendar: 365 or 366 days for a year, 28
            // to 31 for a month.
            case Calendar.YEAR: c.set(Calendar.DAY_OF_YEAR,c.getActualMaximum(Calendar.DAY_OF_YEAR)); c.set(Calendar.HOUR_OF_DAY,23); break;
            case Calendar.MONTH: c.set(Calendar.DAY_OF_MONTH,c.getActualMaximum(Calendar.DAY_OF_MONTH)); c.set(Calendar.HOUR_OF_DAY,23); break;
            case Calendar.WEEK_OF_YEAR: c.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY); c.set(Calendar.HOUR_OF_DAY,23); break;
            case Calendar.DAY_OF_YEAR: c.set(Calendar.HOUR_OF_DAY,23); break;
            }
            c.set(Calendar.MINUTE,59); c.set(Calendar.SECOND,59); c.set(Calendar.MILLISECOND,999);
            req.to=c.getTimeInMillis();
            return req;
            }
        default: throw new IllegalArgumentException("Nieprawidłowe określenie typu okresu: "+okres);
        }
	}

	/** Rozszerza granice zakresu tak, aby obejmował pełne okresy (pole Calendar).
	 */
	public static SZOBObjReq graniceZakresu(SZOBObjReq zakres,int okres)
	{
		// Gives the same bounds as graniceOkresu, but aligns the start from zakres.from and the
		// end from zakres.to, writing both back into zakres. A range whose from is after its to is
		// rejected before anything changes.
		switch (okres) {
		case Calendar.YEAR: case Calendar.MONTH: case Calendar.WEEK_OF_YEAR: case Calendar.DAY_OF_YEAR: case Calendar.HOUR_OF_DAY:
			{
		if (zakres.from>zakres.to) throw new IllegalArgumentException("Nieprawidłowe określenie zakresu: "+zakres);
		Calendar c=Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTimeInMillis(zakres.from);
		switch (okres) {
		case Calendar.YEAR: c.set(Calendar.DAY_OF_YEAR,1); c.set(Calendar.HOUR_OF_DAY,0); break;
		case Calendar.MONTH: c.set(Calendar.DAY_OF_MONTH,1); c.set(Calendar.HOUR_OF_DAY,0); break;
		case Calendar.WEEK_OF_YEAR: c.set(Calendar.DAY_OF_WEEK,c.getFirstDayOfWeek()); c.set(Calendar.HOUR_OF_DAY,0); break;
		case Calendar.DAY_OF_YEAR: c.set(Calendar.HOUR_OF_DAY,0); break;
		}
		c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
		zakres.from=c.getTimeInMillis();
		c.setTimeInMillis(zakres.to);
		switch (okres) {
		case Calendar.YEAR: c.set(Calendar.DAY_OF_YEAR,c.getActualMaximum(Calendar.DAY_OF_YEAR)); c.set(Calendar.HOUR_OF_DAY,23); break;
		case Calendar.MONTH: c.set(Calendar.DAY_OF_MONTH,c.getActualMaximum(Calendar.DAY_OF_MONTH)); c.set(Calendar.HOUR_OF_DAY,23); break;
		case Calendar.WEEK_OF_YEAR: c.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY); c.set(Calendar.HOUR_OF_DAY,23); break;
		case Calendar.DAY_OF_YEAR: c.set(Calendar.HOUR_OF_DAY,23); break;
		}
		c.set(Calendar.MINUTE,59); c.set(Calendar.SECOND,59); c.set(Calendar.MILLISECOND,999);
		zakres.to=c.getTimeInMillis();
		return zakres;
			}
			default: throw new IllegalArgumentException("Nieprawidłowe określenie typu okresu: "+okres);
		}
	}
	/** Zwraca true, jeśli obie chwile należą do tego samego okresu (pole Calendar).
	 */
	public static boolean tenSamOkres(Calendar c1, Calendar c2, int okres)
	{
		// The field value alone repeats across larger periods, so the larger fields are compared
		// too: the same month number in two different years is not the same period. Weeks compare
		// the week-year, so days on either side of a year boundary that share a week count as the
		// same week. The first day of the week comes from the passed Calendars.
		if (c1.get(okres)!=c2.get(okres)) return false;
		switch (okres) {
			case Calendar.YEAR: return true;
			case Calendar.MONTH:
			case Calendar.DAY_OF_YEAR: return c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR);
			case Calendar.WEEK_OF_YEAR: return c1.getWeekYear()==c2.getWeekYear();
			case Calendar.HOUR_OF_DAY: return c1.get(Calendar.DAY_OF_YEAR)==c2.get(Calendar.DAY_OF_YEAR)&&c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR);
		}
		throw new IllegalArgumentException("Nieprawidłowe określenie typu okresu: "+okres);
		
	}
	
  public static Atrybuty getForm()
  {
		// Describes one boolean parameter, DOPP, defaulting to false, with its label and help
		// text.
		ConfigUtil form=new ConfigUtil();
	form.addBoolParametr(DOPP,false);
	form.addParametrLabel(DOPP,"Dopełnienie początku");
	form.addParametrInfo(DOPP,"Dopełnienie początku (końca) przedziału czasu przy obliczaniu sumy");
		return form.getForm();
  }
	/** Pobiera listę sum */
	public List<List<long[]>> pobierzSume(int[] idy,long odT,long doT,byte typ) throws Exception
	{
		// Returns one list per id, in the order of idy, each holding {time in ms, sum} pairs. No
		// ids give an empty list, and a single id uses the single-id query.
		int idyL=idy.length;
		List<List<long[]>> wynik=new ArrayList<>(idyL);
		switch (idyL){
		case 0:
			break;
		case 1:
			{
				List<long[]> lista1=pobierzSume(idy[0],odT,doT,typ);
				wynik.add(lista1);
				return wynik;
			}
		default:
			// The ids are integers, so they are appended straight into the IN list.
			StringBuilder sb=new StringBuilder(Z_POBIERZ3_S[0].length()+Z_POBIERZ3_S[1].length()+idyL*5);
			sb.append(Z_POBIERZ3_S[0]);
			for (int i = 0; i<idyL; i++) {
				if (i>0) sb.append(',');
				sb.append(idy[i]);
			}
			sb.append(Z_POBIERZ3_S[1]);
			baza();
			int idI,id;
			try (PreparedStatement ps=pol.prepareStatement(sb.toString())) {
				ps.setByte(1,typ);
				ps.setTimestamp(2,new java.sql.Timestamp(odT));
				ps.setTimestamp(3,new java.sql.Timestamp(doT));
				ResultSet rs=null;
				rs=ps.executeQuery();
				// With no rows, the finally block still pads the result to one empty list per id
				// before it is returned, since it changes the same list object.
				if (!rs.next()) return wynik;
				idI=rs.getInt(1);
			    // Rows come sorted by obj, and each id is matched in turn against the current
			    // row's obj, so idy must be ascending for rows to land in their lists. Example:
			    // idy {3,5} with rows for 3 then 5 fills both, while idy {5,3} passes 5 before its
			    // rows appear and leaves it empty. A repeated id gets an empty second list.
			    for (int i=0;i<idyL;i++) {
			    	id=idy[i];
					List<long[]> wynikDlaId=new ArrayList<>(400);
					wynik.add(wynikDlaId);
					if (idI!=id) continue;
					for (;id==idI;idI=rs.getInt(1)) {
						wynikDlaId.add(new long[]{rs.getTimestamp(2).getTime(),rs.getInt(3)});
						if (!rs.next()) return wynik;
					}
			    }
			} finally {
				//Uzupełnia listy dla identyfikatorów bez wyników
				int n=idyL-wynik.size();
				for (int i = 0; i < n; i++) wynik.add(new ArrayList<>(400));
			}
		}
		return wynik;
	}
	/** Pobiera listę sum */
	public List<long[]> pobierzSume(int id,long odT,long doT,byte typ) throws Exception
	{
		// Reuses the shared POBIERZ2_PS. Each pair holds the time in ms and the stored int as
		// read.
		baza();
		java.sql.Timestamp ts0=new java.sql.Timestamp(odT),ts1=new java.sql.Timestamp(doT);
		List<long[]> lista=new ArrayList<>(50);
		POBIERZ2_PS.setByte(1,typ);
		POBIERZ2_PS.setInt(2,id);
		POBIERZ2_PS.setTimestamp(3,ts0);
		POBIERZ2_PS.setTimestamp(4,ts1);
		try (ResultSet rs=POBIERZ2_PS.executeQuery()) {
			while (rs.next()) {
				int w=rs.getInt(2);
				java.sql.Timestamp ts=rs.getTimestamp(1);
				String wT;
				if (typ>10) {
					float f=Float.intBitsToFloat(w);
					if (Float.isNaN(f))
					  wT="NaN";
					else
					  wT=String.valueOf(f);
				} else {
					wT=String.valueOf(w); 
				}
				lista.add(new long[]{ts.getTime(),w});
			}
		} catch (Exception E) {System.out.println("!"+Thread.currentThread().getId()+E.getMessage()); throw E;}
		return lista;
	}
	
	/** Pobiera sumę 
   * @throws Exception */
	public int pobierzSume(int obj,long czas,byte typ) throws Exception
	{
	  baza();
		java.sql.Timestamp ts=new java.sql.Timestamp(czas);
		POBIERZ_PS.setByte(1,typ);
		POBIERZ_PS.setInt(2,obj);
		POBIERZ_PS.setTimestamp(3,ts);
		try (ResultSet rs=POBIERZ_PS.executeQuery()) {
			// -1 means no row, so a stored sum of -1 looks the same as a missing one.
			if (!rs.next()) return -1; else return rs.getInt(1);
		}
	}
	
	/** Zapisuje lub aktualizuje sumę */
	public void ustawSume(int obj,long czas,byte typ, int suma) throws Exception
	{
    baza();
    java.sql.Timestamp ts=new java.sql.Timestamp(czas);
    // Looks up the existing row first. An equal sum is left untouched, a different one is updated
    // and a missing one is inserted; each write sets status to 0.
    POBIERZ_PS.setByte(1,typ); POBIERZ_PS.setInt(2,obj); POBIERZ_PS.setTimestamp(3,ts);
    try (ResultSet rs=POBIERZ_PS.executeQuery()) {
      if (rs.next()) { //Rekord istnieje, nadpisuje jeśli <> obecnemu
        if (rs.getInt(1)==suma) return;
        ZAPISZ_PS.setInt(1,suma); ZAPISZ_PS.setByte(2,typ); ZAPISZ_PS.setInt(3,obj); ZAPISZ_PS.setTimestamp(4,ts);
        ZAPISZ_PS.executeUpdate();
      } else { //Rekord jeszcze nie istnieje, dodaje
        DODAJ_PS.setByte(1,typ); DODAJ_PS.setInt(2,obj); DODAJ_PS.setTimestamp(3,ts);DODAJ_PS.setInt(4,suma);
        DODAJ_PS.executeUpdate();
      }
    }
	}

	/** Usuwa sumę */
	public void usunSume(int obj,long czas,byte typ) throws Exception 
	{
	  baza();
	  java.sql.Timestamp ts=new java.sql.Timestamp(czas);
		// Deletes the row for a single type; a delete that matches nothing is not an error.
		USUN_PS.setByte(1,typ);
		USUN_PS.setInt(2,obj);
		USUN_PS.setTimestamp(3,ts);
		USUN_PS.executeUpdate();
	}

  /** Usuwa sumę */
  public void usunSume(int obj,long czas,byte[] typ) throws Exception 
  {
    baza();
		// Builds an IN list from the byte values, so one statement removes every listed type for
		// the object and time.
		StringBuilder sb=new StringBuilder(Z_USUN_S_TYPY[0].length()+Z_USUN_S_TYPY[1].length()+typ.length*4);
		sb.append(Z_USUN_S_TYPY[0]);
		for (int i=0;i<typ.length;i++) {
			if (i>0) sb.append(',');
			sb.append(typ[i]);
		}
		sb.append(Z_USUN_S_TYPY[1]);
    try (PreparedStatement ps=pol.prepareStatement(sb.toString())) {
      java.sql.Timestamp ts=new java.sql.Timestamp(czas);
      ps.setInt(1,obj);
      ps.setTimestamp(2,ts);
      ps.executeUpdate();
    }
  }

	/** Na podstawie czasu z obiektu usuwa powiązane sumy z bazy */
	public void usunPowiazaneSumy(SZOBObj obj)
	{
	try{
		// Deletes sums keyed at the start of the hour, day, week and year containing obj.time.
		// Example: for Tuesday 14:20 the keys are 14:00 that day, 00:00 that day, Monday 00:00,
		// and 00:00 on the first day of the year. Failures are logged, not thrown.
		Calendar c=Calendar.getInstance(); c.setFirstDayOfWeek(Calendar.MONDAY); c.setTimeInMillis(obj.time);
		c.set(Calendar.MILLISECOND,0);c.set(Calendar.SECOND,0);c.set(Calendar.MINUTE,0);
		usunSume(obj.nrob,c.getTimeInMillis(),new byte[]{1,11,21});//Początek godziny
		c.set(Calendar.HOUR_OF_DAY,0); 
		usunSume(obj.nrob,c.getTimeInMillis(),new byte[]{2,12,22});//Początek dnia
		// The day start is kept because that week's Monday may fall in the previous year, so the
		// year start is taken from the day rather than from the Monday.
		long t=c.getTimeInMillis();
		c.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY); 
		usunSume(obj.nrob,c.getTimeInMillis(),new byte[]{3,13,23});//Początek tygodnia
		c.setTimeInMillis(t);
		c.set(Calendar.DAY_OF_YEAR,1);
		usunSume(obj.nrob,c.getTimeInMillis(),new byte[]{5,15,25});//Początek roku
	} catch (Exception E) {SZOBLogger.logln("[!][R][s] "+E.getMessage());}
	}

	/** Tworzy połączenie jeśli niema */
	private void baza() throws Exception
	{
		// Double-checked creation: the link is made and this module registered as its client at
		// most once. If systemowyLacznik returns null, the next call tries again.
		if (baza==null) {
			synchronized (this) {
				if (baza==null) {
					baza=LacznikBazy.systemowyLacznik();
					if (baza!=null) {
						baza.addKlient(this);
						newConn(baza.getConn());
					}
				}
			}
		}
		// Every database method calls this first, so a missing or closed connection reaches the
		// caller as an exception.
		if (pol==null||pol.isClosed()) {
			throw new Exception("Brak dostępu do bazy");
		}
	}
	
	/** Ustala nowe połączenie używane przez moduł i przygotowuje zapytania */
	@Override
	public void newConn(java.sql.Connection conn)
	{
		// A null connection only clears pol. Otherwise the old statements are closed and all five
		// are prepared again on the new connection; errors here are printed and swallowed.
		pol=conn;
		if (pol==null) return;
		try {
			if (ZAPISZ_PS!=null) ZAPISZ_PS.close();
			if (DODAJ_PS!=null) DODAJ_PS.close();
			if (POBIERZ_PS!=null) POBIERZ_PS.close();
			if (POBIERZ2_PS!=null) POBIERZ2_PS.close();
			if (USUN_PS!=null) USUN_PS.close();
			ZAPISZ_PS=pol.prepareStatement(Z_ZAPISZ_S);
			DODAJ_PS=pol.prepareStatement(Z_DODAJ_S);
			POBIERZ_PS=pol.prepareStatement(Z_POBIERZ_S);
			POBIERZ2_PS=pol.prepareStatement(Z_POBIERZ2_S);
			USUN_PS=pol.prepareStatement(Z_USUN_S);
		} catch (Exception E) {System.out.println("newConn:"+E.getMessage()); E.printStackTrace();}
	}

	/** Zwraca połączenie używane przez moduł */
	@Override
	public Connection getConn(){return pol;}

	/** Zwraca łącznik bazy używany przez moduł */
	@Override
	public LacznikBazy getLacznik() {return baza;}
	//--------------------------
	public static void main(String[] args) {
		// Compares two ways of picking 100 random ids out of a map of 2,000,000 entries and prints
		// the elapsed nanoseconds of each. One way is a stream that filters every value by binary
		// search in the ids; the other is one direct map lookup per id.
		int MAX=2000000,N=100;
		// Local class pairing a number with a string, used only by this comparison.
		class A{
			int nr;
			String war;
			public A(int i,String w) {
				nr=i;
				war=w;
			}
		};
		Map<Integer,A> m= new HashMap<>(MAX);
		for (int i=0;i<MAX;i++) m.put(i, new A(i,"w"+i));
		int[] idy=new int[N];
		for (int i = 0; i < N; i++) idy[i]=(int)(Math.random()*MAX);
		List<A> l;
		long t0;
		System.out.println("Strumien");
		// binarySearch needs the ids sorted.
		Arrays.sort(idy);
		t0 = System.nanoTime();
		l = m.values().stream().filter(a -> Arrays.binarySearch(idy, a.nr)>=0).collect(Collectors.toList());
		System.out.println("t="+(System.nanoTime()-t0));
		System.out.println("Pętla");
		t0 = System.nanoTime();
		l=new ArrayList<>(N);
		for (int i = 0; i < N; i++) {
			A a=m.get(idy[i]);
			if (a!=null) l.add(a);
		}
		System.out.println("t="+(System.nanoTime()-t0));
	}

}
