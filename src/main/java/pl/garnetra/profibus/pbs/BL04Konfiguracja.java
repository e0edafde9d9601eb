package pl.garnetra.profibus.pbs;

/** Konfiguracja stacji BL04.
 */
public class BL04Konfiguracja {

    /** Model. */
    public String model;
    public byte timer;
    public byte scr_l;
    public byte scr_i;
    public byte sens_m;
    public byte no_sens_i;
    public byte input_l;
    /** Nazwa 1 wejścia. */
    public String input1_name;
    /** Nazwa 2 wejścia. */
    public String input2_name;
    /** Nazwa 3 wejścia. */
    public String input3_name;
    /** Nazwa 4 wejścia. */
    public String input4_name;
    /** Tryby wejść. */
    public final byte[] input_m = new byte[4];
    /** Konfiguracja wejść. */
    public final byte[] input_cfg = new byte[4];
    /** Minimalne czasy wejść. */
    public final int[] t_min = new int[4];
    /** Minimalne czasy przerw wejść. */
    public final int[] tp_min = new int[4];
    public byte event;
    public byte cfg;
    /** Numer seryjny. */
    public int sn;
    /** Wersja oprogramowania.
     */
    public String ver;
}
