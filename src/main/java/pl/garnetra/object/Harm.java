/*
 * Schedule that is either one absolute instant (raz, milliseconds since the epoch) or a pattern of
 * allowed weekdays, hours, minutes, seconds and days of month, optionally limited to a date range.
 * The pattern travels as comma-separated text (String constructor in, naTekst out), as a binary
 * record (writeTo/readFrom), and as a readable summary from toString. equals and hashCode compare
 * simplified copies. sumuj folds a schedule into a list by merging it with an entry that differs
 * in one time field.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.garnetra.HarmKalendarz;

/**
 * Harmonogram 
 */
public class Harm extends BaseObject {
	
	/**
	 * Pieces for toString: DKR joins a single hour, minute and second into clock form, PRZ
	 * separates groups, ZERO pads one-digit values.
	 */
	private static final String DKR = ":";
	private static final String PRZ = ", ";
	private static final String ZERO = "0";

	/**
	 * Needs at least four fields: weekday, hour, minute, second, then optional day of month and a
	 * parenthesized range at index 4 or 5; "?" leaves a field null. "?,19 20 21
	 * 22,?,?,?,(1-17;1-17)" sets godz to {19,20,21,22} and a range from 1970-01-17 00:00 to
	 * 23:59:59.999. A bad number throws, while a bad range only leaves the dates null.
	 */
	public Harm(String tekst) {
		this();
		String[] h = tekst.split("\\,");
		dtyg = czytajTablice(h[0]);
		godz = czytajTablice(h[1]);
		min = czytajTablice(h[2]);
		sek = czytajTablice(h[3]);
		if ((h.length>4)&&(h[4].charAt(0) != '('))
			dmie = czytajTablice(h[4]);
		if (h.length>4){
			String datyStr = null;
			if (h[4].charAt(0) == '(')
				datyStr = h[4];			
			if ((h.length>5)&&(h[5].charAt(0) == '('))
				datyStr = h[5];
			if (datyStr != null){
				Date[] daty = czytajDaty(datyStr);
				if (daty != null){
					data0 = daty[0];
					data1 = daty[1];
				}
			}	
		}
	}//Harm()

	/**
	 * 30 is the type tag writeTo sends first.
	 */
	public Harm() {
		id = 30;
		raz = 0;
	}//Harm()

	public Harm(long raz) {
		id = 30;
		this.raz = raz;
	}//Harm()

	/**
	 * A positive value makes toString, naTekst and writeTo ignore the pattern fields.
	 */
	public long raz = 0;// gdy data jest kalendarzowa - to jedyn o wykonaniu

	public int typ = 0;// bitowo - 1 = data0,data1 - harm roczny
	
	public byte[] dmie;//000 dzień miesiąca bezwzględnego 1-31
	
	public byte[] dtyg;//001 dzień tygodnia 0=pn....6=nd - zaznacza dzień [dzień" normalny"]
	
	public byte[] godz;//002 godzina dnia - 0-23
	public byte[] min;//003 minuta godziny - 0-59.
	public byte[] sek;//004 sekunda minuty 0-59
	
	public Date data0, data1;//data od do harmonogramu rocznego ka calendarzowego

	/**
	 * Writes "?" for a null or empty array, else values separated by single spaces, the form
	 * czytajTablice reads back.
	 */
	private static StringBuilder dopiszTablice(byte[] arr, StringBuilder sb) {
		if (arr == null || arr.length == 0)
			sb.append('?');
		else
			for (byte i = 0; i < arr.length; i++) {
				sb.append(arr[i]);
				if (i < arr.length - 1)
					sb.append(' ');
			}
		return sb;
	}//dopiszTablice()

	/**
	 * The ';' appears whenever either date exists, so a missing end gives "(1-17;)", which
	 * czytajDaty reads as an open range instead of a one-day range.
	 */
	private static void dopiszDaty(StringBuilder sb, Date d0, Date d1) {
		sb.append('(');
		Calendar cal = Calendar.getInstance();
		if (d0 != null){
			dopiszDate(cal, sb, d0);			
		}
		if ((d0!=null)||(d1!=null))
			sb.append(';');
		if (d1 != null) {
			dopiszDate(cal, sb, d1);			
		}
		sb.append(')');
	}//dopiszDaty()

	/**
	 * The year is written only after 1970, so dates in 1970, the year parsujeDate assumes when
	 * none is given, print as month-day and read back to the same day.
	 */
	private static void dopiszDate(Calendar cal, StringBuilder sb, Date d){
		cal.setTime(d);
		int r = cal.get(Calendar.YEAR);
		if (r > 1970){
			sb.append(r).append('-');
		}
		//uwaga miesiace sa numerowane od zera!!!
		sb.append((cal.get(Calendar.MONTH)+1)).append('-');
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Uses the same field order as the String constructor and adds the range only if a date is
	 * set; a positive raz yields Date text instead.
	 */
	public String naTekst() {
		final char separator = ',';
		if (raz > 0)
			return new Date(raz).toString();
		StringBuilder s = new StringBuilder();
		dopiszTablice(dtyg, s).append(',');
		dopiszTablice(godz, s).append(',');
		dopiszTablice(min, s).append(',');
		dopiszTablice(sek, s).append(',');
		dopiszTablice(dmie, s);
		if ((data0 != null) || (data1 != null)) {
			s.append(',');
			dopiszDaty(s, data0, data1);
		}
		return s.toString();
	}// naTekst()
	
	/**
	 * Day of month wins over weekday, and a single hour, minute and second collapse to clock form:
	 * godz {12}, min {5}, sek {9} give "Godz:12:05:09".
	 */
	public String toString() {
		if (raz != 0) return new Date(raz).toString();
		StringBuilder sb = new StringBuilder();
		if (data0 != null)
			sb.append("Od ").append(data0.toString());
		if (data1 != null)
			sb.append(" do ").append(data1.toString());
		if ((data0 != null) || (data1 != null))
			sb.append(' ');
		if (dmie != null) {
			sb.append("Dzień:");
			dopisz(sb, dmie);
			if (min != null || sek != null || godz != null)
				sb.append(PRZ);
		} else if (dtyg != null) {
			dopisz(sb, dtyg);
			if (min != null || sek != null || godz != null)
				sb.append(PRZ);
		}

		if (godz != null) {
			sb.append("Godz:");
			dopisz(sb, godz);
			if (((min != null) && (min.length > 1))
					|| ((min == null) && (sek != null) && (sek.length > 1))
					// jak min niepodane a sek tak
					|| (godz.length > 1))
				sb.append(PRZ);
		}
		
		if (min != null){
			if( ((godz != null) && (godz.length == 1) && (min.length == 1))){
				sb.append(DKR);
				if (min[0] < 10)
					sb.append(ZERO);
			}else sb.append("Min:");
			dopisz(sb, min);
			if (    (sek!=null)&&(sek.length>1) ||
				   (sek!=null)&&!((min.length==1)&&(sek.length==1)&&(godz!=null)&&(godz.length==1)) ||
				   (min.length>1)||
				   (godz!=null)&&(godz.length>1) 
					)
				sb.append(PRZ);
		}
			
		if (sek != null){
			if( ((min != null) && (min.length == 1) && (sek.length == 1))
				&&((godz != null) && (godz.length == 1) ) ){
				sb.append(DKR);
				if (sek[0] < 10)
					sb.append(ZERO);
			}else 
				sb.append("Sek:");
			dopisz(sb, sek);
		}
		return sb.toString();
	}//toString()
	
	/**
	 * Compresses only a leading run of at least three consecutive values: {12..20,45,46} prints
	 * "12..20 45 46", while {3,4} prints "3 4". Each value goes through etk.
	 */
	private void dopisz(StringBuilder sb, byte[] t) {
		if (t == null || t.length == 0) {
			sb.append('?');
			return;
		}
		// szukamy sekwencji
		int st = 0, ix = 1, n = 0;
		while (ix < t.length) {
			if (t[ix] - t[ix - 1] == 1)
				ix++;
			else
				break;
		}
		ix--;
		if (ix > 1) {
			sb.append(etk(t, st));
			sb.append("..");
			sb.append(etk(t, ix));
			if (ix < t.length - 1)
				sb.append(' ');
		}else
			ix=-1;// ju nie pasuje
		for (int i = ix+1; i < t.length; i++) {
			sb.append(etk(t, i));
			if (i < t.length - 1)
				sb.append(' ');
		}
	}//dopisz()
	
	/**
	 * Weekday abbreviations, 0 being Monday, are used only when t is the dtyg array object itself
	 * (a reference check); values outside 0-6 print "-".
	 */
	private String etk(byte[] t, int i){
		if (t==dtyg){
			switch (t[i]) {
				case 0: return "Po";
				case 1: return "Wt";
				case 2: return "Śr";
				case 3: return "Cz";
				case 4: return "Pt";
				case 5: return "So";
				case 6: return "Ni";
				default: return "-";
			}
		}else{
			return String.valueOf(t[i]);
		}
	}
	
	
	/**
	 * Uses raz and the simplified arrays, as equals does, so equal schedules hash alike; dates and
	 * typ do not count.
	 */
	public  int hashCode() {
		int hash = 5;
		final Harm u = uproszczony();
		hash = 97 * hash + (int)(raz ^ (raz >>> 32));
		hash = 97 * hash + Arrays.hashCode(u.dmie);
		hash = 97 * hash + Arrays.hashCode(u.dtyg);
		hash = 97 * hash + Arrays.hashCode(u.godz);
		hash = 97 * hash + Arrays.hashCode(u.min);
		hash = 97 * hash + Arrays.hashCode(u.sek);
		return hash;
	}	
	
	public  boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Harm other = (Harm) obj;
		if (this.raz != other.raz) {
			return false;
		}
		//sekunda gdy nie podana yrownywana do 0 - jak min nie podane rownywane do 0
		final Harm a = uproszczony();
		final Harm b = other.uproszczony();
		if (!Arrays.equals(a.dmie, b.dmie)) {
			return false;
		}
		if (!Arrays.equals(a.dtyg, b.dtyg)) {
			return false;
		}
		if (!Arrays.equals(a.godz, b.godz)) {
			return false;
		}
		if (!Arrays.equals(a.min, b.min)) {
			return false;
		}
		if (!Arrays.equals(a.sek, b.sek)) {
			return false;
		}
		return true;
	}//equals()
	
	/**
	 * When seconds are absent or equal HarmKalendarz.TAB0 and minutes exist, seconds are dropped;
	 * minutes equal to TAB0 are then dropped when hours exist. Only fields are reassigned, never
	 * array contents.
	 */
	private void uprosc(){
		if ((sek==null)||(Arrays.equals(sek, HarmKalendarz.TAB0)))
			if (min!=null){
				sek = null;
				if (Arrays.equals(min, HarmKalendarz.TAB0))
					if (godz!=null)
						min = null;
			}
	}//uprosc()

	/**
	 * Shares the array references with a new instance and simplifies that copy, leaving this
	 * object's fields unchanged.
	 */
	private Harm uproszczony(){
		Harm h = new Harm(raz);
		h.dmie = dmie;
		h.dtyg = dtyg;
		h.godz = godz;
		h.min = min;
		h.sek = sek;
		h.uprosc();
		return h;
	}//uproszczony()
	
	//czyta tablicę z Stringa 
	private static byte[] czytajTablice(String s) {
		// Each space-separated token must fit a byte, -128 to 127, or NumberFormatException
		// propagates to the caller.
		if ((s == null) || "?".equals(s) || (s.length() == 0))
			return null;
		String[] tokens = s.split(" ");
		if ((tokens == null) || (tokens.length == 0))
			return null;
		byte[] arr = new byte[tokens.length];
		for (byte i = 0; i < tokens.length; i++) {
			arr[i] = Byte.parseByte(tokens[i]);
		}
		return arr;
	}//czytajTablice()
	
	//ask ro data w postaci (1970-12-30;1970-12-30)
	public static Date[] czytajDaty(String s){
		try{
			Calendar c1 = Calendar.getInstance();
			Date[] daty = new Date[2];
			String[] datyS = wyciagnijDaty(s);			
			if (datyS[0] != null)
				daty[0] = parsujeDate(c1, datyS[0]);
			if (datyS[1] != null){
				c1.setTime(parsujeDate(c1, datyS[1]));
				c1.add(Calendar.DAY_OF_MONTH, 1);
				c1.add(Calendar.MILLISECOND, -1);
				daty[1] = c1.getTime();
			}else{
				if (s.indexOf(';') == -1){
					c1.setTime(daty[0]);
					c1.add(Calendar.DAY_OF_MONTH, 1);
					c1.add(Calendar.MILLISECOND, -1);
					daty[1] = c1.getTime();					
				}
			}
			return daty;
		} catch (Exception ex) {
		}
		return null;
	}//czytajDaty()
	
	/**
	 * Keeps only digits and '-'. The first date needs more than two such characters unless it is
	 * empty before ';', else IllegalArgumentException.
	 */
	private static String[] wyciagnijDaty(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		String[] wynik = new String[2];
		int i, len = s.length();
		i=0;
		if (s.charAt(i) == '(') 
			i++;
		char c = 0;
		while ((c != ';')&&(c != ')')&&(i < len)){
			c = s.charAt(i++);
			if ( (Character.isDigit(c) || c == '-'))
				sb.append(c);
		}
		if (sb.length() > 2)
			wynik[0] = sb.toString();
		else if ((sb.length() > 0) || (c != ';'))
			throw new IllegalArgumentException();

		sb.delete(0, sb.length());
		if (i < len - 1) {
			while ((c != ')')&&(i < len) ) {
				c = s.charAt(i++);
				if (Character.isDigit(c) || c == '-')
					sb.append(c);
			}
			if (sb.length() > 2)
				wynik[1] = sb.toString();
		}
		return wynik;
	}//wyciagnijDaty()
	
	/**
	 * Reuses the caller's Calendar with time of day zeroed; the last two parts are month and day,
	 * and "M-D" assumes 1970. Text with no '-' after its first character throws, which czytajDaty
	 * catches.
	 */
	private static Date parsujeDate(Calendar c1, String s) {
		if (s.indexOf("-")>0){
			String[] t = s.split("-");
			if (t.length > 1){
				c1.set(Calendar.HOUR_OF_DAY, 0);
				c1.set(Calendar.MINUTE, 0);
				c1.set(Calendar.SECOND, 0);			
				c1.set(Calendar.MILLISECOND, 0);
				if (t.length == 3){
					c1.set(Calendar.YEAR, Integer.parseInt(t[0]));
				}else{
					c1.set(Calendar.YEAR, 1970);//nie podany rok to rok 1970
				}
				//uwaga miesiace sa numerowane od zera!!!
				c1.set(Calendar.MONTH, Integer.parseInt(t[t.length-2]) -1 );
				c1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(t[t.length-1]));
				return c1.getTime();
			}
		}
		throw new IllegalArgumentException();		
	}//parsujeDate()
	
	/**
	 * Finds a list entry whose seconds, minutes, hours and weekdays differ from h in exactly one
	 * of the four, replaces that field with the sorted union, and drops h; otherwise h is
	 * appended. godz {8} against an entry with godz {10} and all else equal gives the entry
	 * {8,10}. The entry changes in place; dmie, raz and dates are not compared.
	 */
	public static void sumuj(Harm h, List<Harm> lista) {
		if (lista.isEmpty()) {
			lista.add(h);
			return;
		}
		byte[][] hT = new byte[4][];
		byte[][] HT = new byte[4][]; 
		hT[0] = h.sek;
		hT[1] = h.min;
		hT[2] = h.godz;
		hT[3] = h.dtyg;
		for (int i = 0; i < lista.size(); i++) {
			Harm H = lista.get(i);
			HT[0] = H.sek;
			HT[1] = H.min;
			HT[2] = H.godz;
			HT[3] = H.dtyg;
			//tylko w jednym sprawdzic ma sie roznic w pozostalych ma byc rowne
			byte niezg = -1;
			for (byte j = 3; j >= 0; j--){
				if (!zgodne(hT[j], HT[j])){
					if ( niezg ==-1 ){
						niezg = j;
					}else 
						niezg = -2;							
				}
			}
			if (niezg>=0){
				switch (niezg) {
					case 0:
						H.sek = suma(H.sek, h.sek);
						break;
					case 1:
						H.min = suma(H.min, h.min);
						break;
					case 2:
						H.godz = suma(H.godz, h.godz);
						break;
					case 3:
						H.dtyg = suma(H.dtyg, h.dtyg);
						if (H.dtyg != null && H.dtyg.length == 7)
							H.dtyg = null; 
						break;
				}
				return;
			} 
		}
		lista.add(h);
	}//sumuj()
	
	private static boolean zgodne(byte[] t1, byte[] t2){
		if ((t1 == null) && (t2 == null))
			return true;
		if ((t1 == null) && (t2 != null) || (t1 != null) && (t2 == null))
			return false;
		if (t1.length!=t2.length)
			return false;
		for (int i=0; i<t1.length; i++)
			if (t1[i]!=t2[i])
				return false;
		return true;
	}//zgodne()
	
	/**
	 * Returns the other array when one is null, t1 itself when every t2 value occurs in t1, else a
	 * new sorted array of t1 plus the missing values; {10} and {8,10} give {8,10}. The count
	 * assumes neither array repeats a value.
	 */
	private static byte[] suma(byte[] t1, byte[] t2){
		if ((t1 == null) && (t2 == null))
			return null;
		if (t2 == null) return t1;
		if (t1 == null) return t2;
		//mamy tablice nie puste
		byte rowne = 0;
		for (int i=0; i<t1.length; i++)
			for (int j=0; j<t2.length; j++){
				if (t1[i]==t2[j])
					rowne++;
			}
		if (rowne == t2.length)
			return t1;
		else{
			byte[] T = new byte[t1.length + (t2.length - rowne)];
			System.arraycopy(t1, 0, T, 0, t1.length);
			rowne = (byte)t1.length;
			// dopisujemy tylko elementy t2, ktorych nie ma w t1
			for (int i = 0; i<t2.length;i++){
				boolean jest = false;
				for (int j=0; j<t1.length; j++){
					if (t1[j]==t2[i]){
						jest = true;
						break;
					}
				}
				if (!jest)
					T[rowne++] = t2[i];
			}
			Arrays.sort(T);
			return T;
		}
	}//suma()
	
	/**
	 * Demo printing next run times from HarmKalendarz for two patterns, then parsing sample text
	 * and dates.
	 */
	public static void main(String[] args) {
		Harm h = new Harm();
		h.dtyg = new byte[]{0, 1, 3};
		h.min = new byte[]{12, 13, 14, 15, 16, 17, 18, 19, 20, 45, 
			46, 47, 48, 49, 50, 51};
		h.sek = new byte[60];
		for (int i=0; i<60; i++)
			h.sek[i]=(byte)i;
		Harm h2 = new Harm();
		h2.dtyg = new byte[]{2};
		h2.godz = new byte[]{11, 12, 13, 14, 15, 16, 17,
				18, 19, 20, 21, 22, 23};
		h2.min = new byte[]{5, 10, 36, 55};
		h2.sek = new byte[]{10, 20, 30, 40, 50};
		HarmKalendarz k = new HarmKalendarz(h);
		System.out.println("Teraz  : "+Calendar.getInstance().getTime());
		Date nast = new Date(k.nastepny());
		System.out.println("Nastepny  : "+nast+" nastepny od wtedy "+k.nastepny(nast.getTime()-1));
		System.out.println("Nastepny  : "+k.nastepny());
		System.out.println("Nastepny  : "+k.nastepny());
		k.setHarm(h2);
		System.out.println("2Nastepny  : "+k.nastepny());
		System.out.println("2Nastepny  : "+k.nastepny());
		System.out.println("2Nastepny  : "+k.nastepny());
		h = new Harm("?,19 20 21 22,?,?,?,(1-17;1-17)");
		System.out.println("H "+h+". "+h.naTekst());
		System.out.println("Daty:"+Arrays.toString(Harm.czytajDaty("   01-17")));
	}//main()

	
	/**
	 * Writes id, typ and raz, then only for raz 0 the five arrays and, when bit 1 is set, both
	 * dates as milliseconds with 0 for a missing one. Sets bit 1 of typ whenever a date exists.
	 */
	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		if (data0 != null || data1 != null ) 
			typ |= 1;
		os.writeInt( typ );
		os.writeLong(raz);
		if (raz == 0) {
			writeByteArray(os, dmie);
			writeByteArray(os, dtyg);
			writeByteArray(os, godz);
			writeByteArray(os, min);
			writeByteArray(os, sek);
			if ((typ&1) != 0 ) {
				if (data0!=null) os.writeLong( data0.getTime() ); else os.writeLong(0L);
				if (data1!=null) os.writeLong( data1.getTime() ); else os.writeLong(0L);
			}
		}		
	}//writeTo()

	/**
	 * Starts at the typ field, so the caller must already have read the id byte; a 0 date reads
	 * back as null.
	 */
	public static BaseObject readFrom(DataInput is) throws Exception {
		int t = is.readInt();
		long r = is.readLong();
		if (r == 0) {
			Harm h = new Harm();
			h.typ = t;
			h.dmie = readByteArray(is);
			h.dtyg = readByteArray(is);
			h.godz = readByteArray(is);
			h.min = readByteArray(is);
			h.sek = readByteArray(is);
			if ((t & 1) != 0 ) {
				long t0 = is.readLong();
				if (t0!=0) h.data0 = new Date( t0 );
				t0 = is.readLong();
				if (t0!=0) h.data1 = new Date( t0 );
			}	
			return h;
		} 
		Harm h = new Harm(r);
		h.typ = t;
		return h;
	}
	
	public final boolean jestRoczny() {

		return data0 != null || data1 != null;

	}

	/**
	 * Tests bit 2 of typ; this class itself only sets bit 1, so the flag comes from readFrom or
	 * outside code.
	 */
	public final boolean jestPusty() {
		return (typ&2)!=0;
	}
	
}//class Harm
