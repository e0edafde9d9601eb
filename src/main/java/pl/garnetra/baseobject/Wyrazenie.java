/*
 * Computes a number from a configured arithmetic expression on each state update, by handing it to
 * Rachmistrz with an added value function that reads the numeric values of other objects by their
 * number. setConfig must run first, as it supplies the expression, the age limit termin and the
 * integer-only flag. The value function returns a stored value no older than termin, and otherwise
 * waits on the object manager of the agent, or of the server when there is no agent.
 */
package pl.garnetra.baseobject;

import java.util.concurrent.TimeoutException;

import pl.zensalia.rachmistrz.Rachmistrz;
import pl.zensalia.rachmistrz.function;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.KonfOb;
import pl.garnetra.Teksty;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;

public class Wyrazenie extends SZOBBaseObject{
	/**
	 * Maksymalny czas aktualności ostatniej wartości 
	 */
	private long termin=45000;
	
	private String expression;
	
	private boolean integerOnly=false;

	@Override
	public void setConfig(Atrybuty conf) throws Exception {
		termin=ConfigUtil.getIntConfParam(conf,"termin", (int) termin);		
		expression=conf.wartTekst("w");
		integerOnly=ConfigUtil.getBoolConfParam(conf,"c", integerOnly);
	}

	@Override
	public void updateState() throws Exception {
		// A new Rachmistrz each update gets ValueFun registered once, so value(n) in the
		// expression calls into this object.
		Rachmistrz rach=new Rachmistrz();
		rach.functions.add(new ValueFun());
		// The cast expects a Number; any other result type throws ClassCastException.
		Number newV=(Number) Rachmistrz.warONP(rach.ONP(expression));
		if(integerOnly){
			setValue(newV.intValue());
		}else{
			double d=newV.doubleValue();
			int i=newV.intValue();
			// Whole results stay int: 4.0 stores 4, while 2.5 truncates to 2, which differs, so
			// 2.5f is stored.
			if(i==d){
				setValue(i);
			}else{
				setValue((float)d);
			}
		}
	}

	@Override
	public void setState(SZOBValue obj) throws Exception {		
	}
	
	public static Atrybuty getForm(){
		ConfigUtil form=new ConfigUtil();
		form.addParametr("w");
		form.addParametrLabel("w", "wyrażenie");
		form.addParametrInfo("w", "np.:\"2+2\",\"(t1+t2)/2\",\"temp1-tzew\"");
		form.addParametr("termin");
		form.addParametrLabel("termin", "Termin [ms]");
		form.addParametrInfo("termin","tremin ważności wartości składowej żeby można było uzyć jego statniej wartości"); 
		return form.getForm();
	}

	@Override
	public void close() {		
	}

	// zarzadca obiektow tego systemu: agenta albo serwera
	private pl.garnetra.agent.ObjectManager om() {
		return agent != null ? agent.objMan : Serwer.instance.objMan;
	}
	
	class ValueFun extends function{

		@Override
		public String getName() {			
			return "value";
		}

		@Override
		public Object getValue(Object[] o) throws Exception {
			if(o==null || o.length<1 ) throw new ExecutionException(T_BLAD_SKLADNI);
			
			int nrob;
			// A Number argument is truncated (3.7 gives 3); anything else must parse as an int, so
			// "12" works and "t1" fails.
			if(o[0] instanceof Number){
				nrob=((Number) o[0]).intValue();
			}else{
				try {
					nrob=Integer.parseInt(String.valueOf(o[0]));
				} catch (Exception E) {
					throw new ExecutionException(T_OCZEKIWANO_LICZBY);
				}
			}
			
			if(nrob<=0) throw new ExecutionException(T_ZLY_NROB);
			
			// A fresh numeric value answers at once without waiting.
			SZOBObj obj=ostatniaWartosc(nrob);
			if(obj!=null){
				if(obj.isNumberValue()){
					return obj.getNumberValue();
				}else{
					throw new ExecutionException(T_ZLY_FORMAT+' '+obj.name);
				}
			}
					
			try {
				// Waits up to 5000 ms; a timeout is ignored so the fallbacks below still run.
				obj=om().czekajNaWartosc(nrob, null, 5000);
			} catch (TimeoutException e) {
			}
			// The fresh last value is checked again before the longer 60000 ms wait.
			if(obj==null) obj=ostatniaWartosc(nrob);
			if (obj == null) {
				try {
					obj = om().czekajNaWartosc(nrob, 60000);//60s
				} catch (TimeoutException e) {
				}
			}
			if (obj != null && obj.isNumberValue()) {
				return obj.getNumberValue();
			} else {
				// The error names the object by its configured name, or as "#7" for number 7
				// without configuration.
				KonfOb k = om().ObjConfig.get(nrob);
				String obj_name;
				if (k != null) {
					obj_name = k.name;
				} else {
					obj_name = "#" + nrob;
				}
				throw new ExecutionException(T_ZLY_FORMAT+' '+obj_name);
			}			
		}
		
		private SZOBObj ostatniaWartosc(int nrob){
			try {
				SZOBObj obj=om().getLastValue(nrob, Klient.getSystemKlient());
				if(obj!=null && obj.isNumberValue()){
					// With termin 45000, a value stamped 50 s ago is rejected as too old.
					if(System.currentTimeMillis()-obj.time<=termin){
						return obj;
					}
				}
				return null;
			} catch (Exception e) {
				return null;
			}		
		}
		
	}
	
	
	private static final String 	T_BLAD_SKLADNI, T_OCZEKIWANO_LICZBY, T_ZLY_NROB, T_ZLY_FORMAT;
	static{
		// Message texts are looked up once, when the class is initialised.
		Teksty t=new Teksty();
		T_BLAD_SKLADNI=t.tekst("obl.bladskladni");
		T_OCZEKIWANO_LICZBY=t.tekst("obl.oczekiwanoliczby");
		T_ZLY_NROB=t.tekst("obl.zlynrob");
		T_ZLY_FORMAT=t.tekst("obl.zlyformat");
	}

}
