/*
 * Abstract event base that carries a processing status, which starts as STAT_NOWY, plus a type
 * string, a number, extra text, an exception and a long termin_wazn.
 */
package pl.garnetra.system.event;

public abstract class Wiadomosc extends Event {

	public static final byte STAT_NOWY = 0;
	public static final byte STAN_OBSLUGIWANY = 1;
	public static final byte STAN_ODRZUCONY = 2;
	public static final byte STAT_OBSLUZONY = 3;
	public static final byte STAT_BLAD = 4;
	public static final byte STAT_TERMIN = 5;

	public byte status = STAT_NOWY;
	public  String typ;
	public  int nr;
	public  String  add;
	public  Exception blad;
	public  long termin_wazn;
}
