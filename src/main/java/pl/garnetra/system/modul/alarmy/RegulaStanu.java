/*
 * Describes one alarm-state rule and tests it against an object. sprawdzStan first asks the
 * subclass hook dotyczyObiektu whether the rule covers the object. It then calls spelniaRegule,
 * which reads the watched value and compares it with w1, and also w2 for ranges, using the
 * operator code in funkcja. The value is parameter par, or the object's default value when par is
 * null. negacja inverts the final answer.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.regex.Pattern;

import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;

public abstract class RegulaStanu
{
	/**
	 * Operator codes stored in funkcja. A code outside 0..8 matches no case, so the result is
	 * false, or true when negacja is set.
	 */
	public static final byte	ROWNY               = 0;
	public static final byte	WIEKSZY             = 1;
	public static final byte	WIEKSZY_ROWNY       = 2;
	public static final byte	MNIEJSZY            = 3;
	public static final byte	MNIEJSZY_ROWNY      = 4;
	public static final byte	W_ZAKRESIE          = 5;
	public static final byte	W_ZAKRESIE_WLACZNIE = 6;
	public static final byte	SPELNIA_REGEX       = 7;
	public static final byte	BLAD                = 8;
	
	public RegulaStanu()
	{
		
	}
	
	public int			nr;					// numer status alarmu
	public int[]		nrob;				// nrob, jeœli reguła stanu tylko dla konkretnego obiektu
	public String		typob;				// typ obiektu, jeœli reguła tylko dla tego typu
	public String		par;				// obserwowany parametr; jeœli pusty, to chodzi o wartoœæ DOMYŒLNA obiektu
	
	public boolean		negacja	= false;
	public byte			funkcja;
	public Object		w1;
	public Object		w2;					// drugi operand tylko dla funkcji W_ZAKRESIE lub W_ZAKRESIE_WLACZNIE
	
	public byte			typAlarmu;
	public byte			poziom;
	public String		tresc;
	
	public boolean spelniaRegule(SZOBObj obiekt) {
		final Object war;
		if (par != null) war = obiekt.getValue(par);
		else war = obiekt.getValue();
		// A missing value never satisfies the rule. This early return also skips negacja, so a
		// negated rule is false here too.
		if (war == null) return false;
		boolean wynik = false;
		float f;
		switch(funkcja) {
		case ROWNY:
			// Numeric w1 is compared as a float: Integer, Byte and Short values go through
			// intValue, other Numbers through floatValue, and a non-numeric value stays false.
			// E.g. w1 = 3 matches Short 3.
			if (w1 instanceof Number) {
				f = ((Number) w1).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short))
					wynik = f == ((Number) war).intValue();
				else if (war instanceof Number)
					wynik = f == ((Number) war).floatValue();
			} else {
				// Non-numeric w1 compares text forms, so w1 "ON" matches any value whose
				// String.valueOf is "ON".
				wynik = String.valueOf(w1).equals(String.valueOf(war));
			}
			break;
		case WIEKSZY:
			// Ordering tests need a numeric value; anything else leaves the result false before
			// negation.
			if (war instanceof Number) {
				f = ((Number) w1).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short))
					wynik = ((Number) war).intValue() > f;
				else
					wynik = ((Number) war).floatValue() > f;
			}
			break;
		case WIEKSZY_ROWNY:
			if (war instanceof Number) {
				f = ((Number) w1).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short))
					wynik = ((Number) war).intValue() >= f;
				else
					wynik = ((Number) war).floatValue() >= f;
			}
			break;
		case MNIEJSZY:
			if (war instanceof Number) {
				f = ((Number) w1).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short))
					wynik = ((Number) war).intValue() < f;
				else
					wynik = ((Number) war).floatValue() < f;
			}
			break;
		case MNIEJSZY_ROWNY:
			if (war instanceof Number) {
				f = ((Number) w1).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short))
					wynik = ((Number) war).intValue() <= f;
				else
					wynik = ((Number) war).floatValue() <= f;
			}
			break;
		case W_ZAKRESIE_WLACZNIE:
		case W_ZAKRESIE:
			// Both range codes run the same test with both bounds included: with w1 = 5 and w2 =
			// 10, the value 10 matches and 10.5 does not.
			if (war instanceof Number) {
				final float f1 = ((Number) w1).floatValue();
				final float f2 = ((Number) w2).floatValue();
				if ((war instanceof Integer) || (war instanceof Byte) || (war instanceof Short)) {
					final int i = ((Number) war).intValue();
					wynik = (i >= f1) && (i <= f2);
				} else {
					final float fw = ((Number) war).floatValue();
					wynik = (fw >= f1) && (fw <= f2);
				}
			}
			break;
		case SPELNIA_REGEX:
			// A precompiled Pattern in w1 is used as is; otherwise w1's text is compiled on every
			// call. Either way the whole text must match.
			if (w1 instanceof Pattern) {
				Pattern p = (Pattern) w1;
				wynik = p.matcher(String.valueOf(war)).matches();
			} else {
				wynik = String.valueOf(war).matches(String.valueOf(w1));
			}
			break;
		case BLAD:
			if (war instanceof Result) {
				Result res = (Result) war;
				// A Result type of 0 counts as no error. With w1 null any error matches, numeric
				// w1 must equal the type, and otherwise w1's text must equal the Result's
				// toString.
				if (res.type != 0) {
					if (w1 == null) {
						wynik = true;
					} else if (w1 instanceof Number) {
						wynik = ((Number) w1).intValue() == res.type;
					} else {
						wynik = String.valueOf(w1).equals(res.toString());
					}
				}
			}
			break;
		}
		if (negacja) wynik = !wynik;
		return wynik;
	}
	
	public abstract boolean dotyczyObiektu(SZOBObj obiekt);
	
	public boolean sprawdzStan(SZOBObj obiekt) {
		return dotyczyObiektu(obiekt) && spelniaRegule(obiekt);
	}
	
	
}
