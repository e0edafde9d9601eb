/*
 * State-alarm rule adding a compared value, and funkcja holds one F_ constant, 0 by default.
 */
package pl.garnetra.system.modul.alarmy;

import pl.garnetra.object.BaseObject;

public class WpisAlarmStanu extends Wpis {
	public static final byte F_ROWNA_SIE = 0, F_WIECEJ = 1, F_MNIEJ = 2;
	public float wartosc;
	public BaseObject wartoscObj;
	public byte funkcja = 0;
}
