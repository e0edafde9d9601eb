/*
 * Builds a report with one aggregated value per object for each period (hour, day, week, month or
 * year) inside a date range. The value is a counter increment, an average or a sum. setConfig
 * reads the period and the range. setObiekty sorts the objects by number and fills idy in that
 * order, and generate pairs series i with objs.get(i). generateData starts from the module's
 * stored values and computes missing past periods from archive data. It stores finished results
 * back and can drop periods outside each object's schedule. generate turns the series into result
 * objects, or returns a Result holding the exception.
 */
package pl.garnetra.system.modul.raporty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.HarmKalendarz;
import pl.garnetra.KonfOb;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Harm;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.modul.Raporty;

public class RaportDowolny extends Raport
{
	/**
	 * Period codes 1 to 5; codes 11 to 15 equal a period plus 10, the key generateData builds as
	 * okres+agr*10 when agr is 1.
	 */
	public static final byte SG=1; //godzin
	public static final byte SD=2; //dni
	public static final byte ST=3; //tygodni
	public static final byte SM=4; //miesięcy
	public static final byte SR=5; //lat
	public static final byte SRG=11; //godzin
	public static final byte SRD=12; //dni
	public static final byte SRT=13; //tygodni
	public static final byte SRM=14; //miesięcy
	public static final byte SRR=15; //lat

	/**
	 * Defaults to SD (days).
	 */
	public byte okres=2;
	/**
	 * Range bounds in epoch milliseconds; generateData snaps them to period boundaries and writes
	 * the snapped values back here.
	 */
	public long odT,doT;
	/**
	 * Object numbers in report order; setObiekty fills it only while it is still null.
	 */
	public int[] idy;
	public int okresN=1;
	public int agr=0; // 0 różnica (dla energii liczników); 1 średnia; 2 suma
	/**
	 * When true, periods outside an object's schedule get a placeholder and are then removed from
	 * its series.
	 */
	public boolean zawęźWgHrm=false;
	
	public RaportDowolny()
	{ name="Raport dowolny";
	}
	
	public void setConfig(Atrybuty conf)
	{ super.setConfig(conf);
		String okr=this.conf.wartTekst("okr");
		// Any code other than g, t, m or r, including "d", selects days.
		switch(okr)
		{ case "g": okres=SG; break;
			case "t": okres=ST; break;
			case "m": okres=SM; break;
			case "r": okres=SR; break;
			default: okres=SD;
		}
		// If either bound is not a number, the range falls back to the ten days ending now.
		try
		{ odT=Long.parseLong(this.conf.wartTekst("od"));
			doT=Long.parseLong(this.conf.wartTekst("do"));
		}
		catch (NumberFormatException E)
		{ Calendar c=Calendar.getInstance();
			doT=c.getTimeInMillis();
			c.add(Calendar.DAY_OF_YEAR, -10);
			odT=c.getTimeInMillis();
		}	  
	}
	

	@Override
	public void setObiekty(List<KonfOb> V)
	{ Collections.sort(V,(o1, o2) -> Integer.compare(o1.nr,o2.nr));
	  super.setObiekty(V);
	  if(idy==null)
		{ int L1=V.size(); 
		  idy=new int[L1];
			for(int i=0;i<L1;i++) idy[i]=V.get(i).nr;
		}
	}


	@Override
	public BaseObject generate(Uzytkownik uzy)
	{ try
		{ List<List<long[]>> serie=generateData();
			final int serieL=serie.size();
			if(serieL==0) return new BaseObjectV(); 
			
			List<long[]> zakres=serie.get(0);
			// The first non-empty series supplies the time range; if all are empty, the first
			// series is kept and from/to stay unset.
			for(List<long[]> s : serie) if(!s.isEmpty()) { zakres=s; break; }
			final int wartosciL=zakres.size();
			List<BaseObject> listaSerii=new ArrayList<BaseObject>(serieL);
			
			for(int i=0;i<serieL;i++)
			{ KonfOb konf=objs.get(i);
				List<long[]> seria=serie.get(i);
				
				ArrayList<SZOBValue> listaWartosci=new ArrayList<SZOBValue>();
				for (int j=0; j<seria.size(); j++)
				{ SZOBValue wartoscSZOB=new SZOBValue();
					long [] wartosc=seria.get(j);
					// For averages and sums the long holds float bits from Float.floatToIntBits,
					// so the int cast restores those bits unchanged.
					wartoscSZOB.setValue((int)wartosc[1]);
					wartoscSZOB.time=wartosc[0];
					
					listaWartosci.add(wartoscSZOB);
				}
				
				SZOBObjRes seriaSZOB=new SZOBObjRes(listaWartosci);
				seriaSZOB.nrob=konf.nr;
				seriaSZOB.name=konf.name;
				// Every series gets its from and to from the first non-empty series.
				if(wartosciL>0)
				{ seriaSZOB.from=zakres.get(0)[0];
					seriaSZOB.to=zakres.get(wartosciL-1)[0];
				}
				
				listaSerii.add(seriaSZOB);
			}
			return new BaseObjectV(listaSerii);
		}
		catch(Exception E)
		{ return new Result(E); }
	}

	/** Zwraca dla każdego obiektu pary long: czas okresu w ms i wartość przestawioną na int 
	 * @throws Exception 
	 */
	public List<List<long[]>> generateData() throws Exception
	{ if(odT>doT || doT==0) throw new Exception("Nieprawidłowy zakres");
		int okresK=stalaKalendarza(okres);
	  SZOBObjReq req=new SZOBObjReq();
	  req.from=odT;
	  req.to=doT;
	  Raporty.graniceZakresu(req,okresK);
	  odT=req.from;
	  doT=req.to;

		int okresow=0;
		String param=null;
		Calendar teraz=Calendar.getInstance();
		long terazT=teraz.getTimeInMillis();
		Calendar c=Calendar.getInstance();
		Calendar c1=Calendar.getInstance();
		c.setTimeInMillis(odT);
		c1.setTimeInMillis(doT);
		// Counts periods, including a partial last one: days from 1 Jan 00:00 to 4 Jan 12:00 step
		// to 2, 3, 4 and 5 Jan, giving 4 periods.
		while(c.before(c1))
		{ c.add(okresK, 1);
		  okresow++;
		}
		c.setTimeInMillis(odT);
		// One list per id of {periodStart, value} pairs; the byte selects both period and
		// aggregation.
		List<List<long[]>> sumy=modul.pobierzSume(idy,odT,doT,(byte)(okres+agr*10));
		for(int i=0;i<idy.length;i++)
		{ List<long[]> sumyID=sumy.get(i);
			c.setTimeInMillis(odT);
			// Keeps each list aligned so index oi holds period oi: a stored entry with the
			// matching start is kept, otherwise a new pair is inserted at oi.
			for(int oi=0; oi<okresow; oi++)
			{ long okrT=c.getTimeInMillis();
				if(zawęźWgHrm && !wZakresieHarmonogramu(c,i))
				{
				  int s;
				  // Placeholder value: -1 for increments, NaN bits for averages and sums.
				  if(agr==0) s=-1; else
						   s=Float.floatToIntBits(Float.NaN);
				  if(sumyID.size()>oi && sumyID.get(oi)[0]==okrT) sumyID.get(oi)[1]=s;
				  else sumyID.add(oi,new long[] {okrT, s});
				}
				else
				if(sumyID.size()>oi && sumyID.get(oi)[0]==okrT)
				{} else
				if(okrT>=terazT) //odwołanie do przyszłości - nie można pobrać - puste
				{ int s;
					switch(agr)
					{ case 0: s=-1; break;
 					  default: s=Float.floatToIntBits(Float.NaN);
					}
					sumyID.add(oi, new long[] {okrT, s});
				}
				else
				{ int s;
					boolean prawidłowa;
					switch(agr)
					{ case 0: s=przyrostOkresu(idy[i],c.getTimeInMillis(),okresK,param);
							// przyrostOkresu signals no data or an error with -1, so only
							// non-negative increments count as valid.
							prawidłowa=s>=0;
							break;
						case 2:
							float suma=sumaOkresu(idy[i],c.getTimeInMillis(),okresK,param);
							s=Float.floatToIntBits(suma);
							prawidłowa=!Float.isNaN(suma);
							break;
						default:
							float sr=sredniaOkresu(idy[i],c.getTimeInMillis(),okresK,param);
							s=Float.floatToIntBits(sr);
							prawidłowa=!Float.isNaN(sr);
					}
					sumyID.add(oi,new long[] {okrT, s});
					// Only valid results of periods other than the current one are stored, so the
					// running period is recomputed on every call.
					if(prawidłowa && !Raporty.tenSamOkres(teraz,c,okresK))
					{ modul.ustawSume(idy[i],okrT,(byte)(okres+agr*10),s);
					}
				}
				c.add(okresK, 1);
			}
		}
		// Works because the first pass left exactly one entry per period at index oi.
		if(zawęźWgHrm)
			for(int i=0;i<idy.length;i++)
			{ final List<long[]> rapDlaOb=sumy.get(i);
			  final List<long[]> rapDlaObFiltr=new ArrayList<long[]>(okresow);
				c.setTimeInMillis(odT);
				for(int oi=0; oi<okresow; oi++)
				{ if(wZakresieHarmonogramu(c,i))
						rapDlaObFiltr.add(rapDlaOb.get(oi));
					c.add(okresK, 1);
				}
			  sumy.set(i,rapDlaObFiltr);
			}
		return sumy;
  }

	/**
	 * Objects with okres>0 always pass, and objects without schedules never pass. For weeks,
	 * months and years any schedule passes. For days a schedule with raz==0 must match the
	 * weekday, and for hours it must also match the hour and not be limited to the top of the
	 * hour.
	 */
	private boolean wZakresieHarmonogramu(Calendar t, int idx)
	{ KonfOb konf=objs.get(idx);
		if(konf.okres>0) return true;
		final List<Harm> lHrm=konf.harm;
		if(lHrm==null || lHrm.isEmpty()) return false;
		if(okres!=SG && okres!=SRG && okres!=SD && okres!=SRD) return true;
		
		final int N=lHrm.size();
		for(int i=0;i<N;i++)
			{ Harm hrm=lHrm.get(i);
			  if(hrm.raz==0 && dzienWZakresieHrm(t,hrm))
			  	if(okres==SD || okres==SRD) return true;		   	
			  	else
			  	if(godzinaWZakresieHrm(t,hrm) && !tylkoNaPoczatekGodziny(hrm)) return true;
			}
		return false;
	}

  /**
   * True for one scheduled hour with no minutes or only minute 0, e.g. godz={8}, min={0}.
   */
  private boolean tylkoNaPoczatekGodziny(Harm h)
  { if(h.godz==null || h.godz.length!=1) return false;
  	if(h.min==null || h.min.length==0) return true;
	  if(h.min.length>1) return false;
	  return h.min[0]==0;
  }

	private boolean dzienWZakresieHrm(Calendar c, Harm hrm)
	{	if(hrm.dmie!=null && hrm.dmie.length>0) return true;
	  if(hrm.dtyg==null || hrm.dtyg.length==0 || hrm.dtyg.length==7) return true; //każdy dzień
		// Converts Calendar's weekday to the schedule's numbering before comparing with dtyg.
		int dt=HarmKalendarz.nrDTyg(c.get(Calendar.DAY_OF_WEEK));
		final int N=hrm.dtyg.length;
		for(int i=0;i<N;i++)
		{ if(hrm.dtyg[i]==dt) return true; }
		return false;
	}

	private boolean godzinaWZakresieHrm(Calendar c, Harm hrm)
  { if(hrm.godz==null || hrm.godz.length==0 || hrm.godz.length==24) return true;
		int g=c.get(Calendar.HOUR_OF_DAY);
		final int N=hrm.godz.length;
		for(int i=0;i<N;i++)
		{ if(hrm.godz[i]==g) return true; }
		return false;
  }

    private int stalaKalendarza(byte mojaStala)
	{ switch(mojaStala)
		{ case SR: return Calendar.YEAR;
		  case SM: return Calendar.MONTH;
		  case ST: return Calendar.WEEK_OF_YEAR;
		  case SG: return Calendar.HOUR_OF_DAY;
		}
		// SD and any code without a case map to DAY_OF_YEAR.
		return Calendar.DAY_OF_YEAR;
	}
    
	/**
	 * Returns -1 on empty data or any exception, the same marker generateData checks.
	 */
	public int przyrostOkresu(int nrob, long dzien, int okres, String param)
	{ try
	  { SZOBObjRes res=pobierzDane(nrob,dzien,okres);
		  if(res.values.isEmpty()) return -1;
			return RaportDzienny.przyrost(res.values,res.from,res.to,null,false,param);
		}
		catch(Exception e)
		{ return -1; }
	}
	
	/**
	 * Returns NaN on empty data or any exception.
	 */
	public float sredniaOkresu(int nrob, long dzien, int okres, String param)
	{ try
	  { SZOBObjRes res=pobierzDane(nrob,dzien,okres);
		  if(res.values.isEmpty()) return Float.NaN;
			return RaportDzienny.srednia(res.values,res.from,res.to,null,param);
		}
		catch(Exception e)
		{ return Float.NaN; }
	}

	/**
	 * Returns NaN on empty data or any exception.
	 */
	public float sumaOkresu(int nrob, long dzien, int okres, String param)
	{ try
	  { SZOBObjRes res=pobierzDane(nrob,dzien,okres);
		  if(res.values.isEmpty()) return Float.NaN;
			return RaportDzienny.suma(res.values,res.from,res.to,param);
		}
		catch(Exception e)
		{ return Float.NaN; }
	}
		  
	private SZOBObjRes pobierzDane(int nrob, long dzien, int okres) throws Exception
	{	EventDistributor ed=(EventDistributor)system;
		// Uses the first Archiwum receiver registered with the system.
		Archiwum bd=(Archiwum)ed.getReceiver(Archiwum.class).get(0);
	  SZOBObjReq req=Raporty.graniceOkresu(dzien,okres);
	  req.nrob=nrob;
	  long koniec=req.to;
	  // Reads 1080000 ms (18 minutes) past the period end, but res.to is set back to the true end
	  // before returning.
	  req.to+=1080000L;
		SZOBObjRes res=bd.pobierz(req);
		res.to=koniec;
		return res;
  }

  @Override
	public String getFiltrObj()
	{ return "LicznikDEMO|BL01v2|BL0.|BL0.p|Wyrazenie|Wagozasilacz";
	}


	/**
	 * Form with the two date parameters od and do that setConfig parses.
	 */
	public static Atrybuty getForm()
	{	ConfigUtil cf=new ConfigUtil();
		cf.addDateParametr("od",0,0,0);	cf.addParametrLabel("od","Od");
		cf.addDateParametr("do",0,0,0);	cf.addParametrLabel("do","Do");
		return cf.getForm();
	}  

  
	private void pobierzIDNazwe(List<SZOBObjRes> sumy)
	{ for(SZOBObjRes res : sumy)
		{ int i=res.name.lastIndexOf('.');
		  if(i>0) res.name=res.name.substring(0,i);
		  SerwerSystemu s=(SerwerSystemu)system;
		  res.nrob=s.getObjId(res.name);
		}
	}
	
}
