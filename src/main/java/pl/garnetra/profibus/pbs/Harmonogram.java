/*
 * Holds one 8-byte schedule record for either periodic recording or a deletion time: sync 0xA7,
 * type, packed first/last day, two hour bytes, an extra byte, minutes and checksum. The ustaw
 * methods fill every byte and finish with the checksum, sprawdz checks sync and checksum, and the
 * daj getters and toString decode the same positions.
 */
package pl.garnetra.profibus.pbs;

import java.util.Arrays;

/**
 * Harmonogram zapisów lub kasowań.
 * W klasie nie sprawdza się poprawności ustawianych wartości!
 */
public class Harmonogram {

    private static final String dnit[] = {"PON", "WTO", "ŚRO", "CZW", "PIĄ", "SOB", "NIE"};

    /**
     * Harmonogram dotyczy kasowania.
     */
    public final static byte TYP_KOSOWANIE = 1;
    
    /**
     * Harmonogram dotyczy zapisu.
     */
    public final static byte TYP_ZAPIS = 2;

    /**
     * Dane harmonogramu: SYNC,TYP,DT,DANE,SUMA
     */
    public final byte[] tab;

    /**
     * Passes null so a fresh zeroed 8-byte array is made; its checksum byte stays 0 until ustSK or
     * an ustaw method runs.
     */
    public Harmonogram() {
        this(null);
    }

    public Harmonogram(byte tab[]) {
        if (tab == null) {
            this.tab = new byte[8];
            this.tab[0] = (byte) 0xA7; // SYNC        
        } else if (tab.length != 8) {
            throw new IllegalArgumentException("Długość tablicy != 8");
        } else {
            // The caller's array is stored as the same reference, so later writes through either
            // one change this record.
            this.tab = tab;
        }
    }

    /**
     * Adds bytes 0..6 as signed values, so the int may be negative, but its low 8 bits equal the
     * unsigned sum mod 256; that is why callers mask with 0xff.
     */
    public int sumaK() {
        int sk = 0;
        for (int i = 0; i < 7; i++) {
            sk += tab[i];
        }
        return sk;
    }

    public void ustSK() {
        tab[7] = (byte) (sumaK() & 0xff);
    }

    /**
     * Packs the first day into the high nibble and the last into the low one; days 1 and 5 give
     * 0x15.
     */
    private void ustDT(int dzienT0, int dzienT1) {
        tab[2] = (byte) dzienT0; // na początek
        tab[2] *= 16;
        tab[2] += dzienT1;
    }

     /**
     * 
     * @param dzienT0 - pierwszy dzień
     * @param dzienT1 - ostatni dzień
     * @param godzOd
     * @param godzDo
     * @param okres - minut
     */
    public void ustawZapis(int dzienT0, int dzienT1, int godzOd, int godzDo, int okres) {
        tab[0] = (byte) 0xA7; // SYNC
        tab[1] = TYP_ZAPIS;
        ustDT(dzienT0, dzienT1);
        tab[3] = (byte) godzOd;
        tab[4] = (byte) godzDo;
        tab[5] = 0x00; // dodatkowe dane (puste)
        tab[6] = (byte) okres;
        tab[7] = (byte) (sumaK() & 0xff);
    }

    /**
     * 
     * @param dzienT0
     * @param dzienT1
     * @param godz
     * @param min 
     */
    public void ustawKasowanie(int dzienT0, int dzienT1,int godz, int min) {
        tab[0] = (byte) 0xA7; // SYNC
        tab[1] = TYP_KOSOWANIE;
        ustDT(dzienT0, dzienT1);
        tab[3] = (byte) godz;
        // A deletion is a single moment, so the end hour repeats the start hour and tab[5] is
        // 0xFF, where recording writes 0x00.
        tab[4] = tab[3];
        tab[5] = (byte) 0xFF; // dodatkowe dane (puste)
        tab[6] = (byte) min;
        tab[7] = (byte) (sumaK() & 0xff);
    }

    public byte dajDT0() {
        byte dt0 = tab[2];
        dt0 /= 16;
        return dt0;
    }

    public byte dajDT1() {
        byte dt1 = (byte) (tab[2] & 0xF);
        return dt1;
    }

    public byte dajGodzOd() {
        return tab[3];
    }

    public byte dajGodzDo() {
        return tab[4];
    }    
    
    /**
     * Zwraca godzinę dla harmonogramu typu TYP_KOSOWANIE.
     */
    public byte dajGodz() {
        return tab[3];
    }

    /**
     * Zwraca minuty dla harmonogramu typu TYP_KOSOWANIE.
     */
    public byte dajMinuty() {
        return tab[6];
    }

    public byte dajTyp() {
        return tab[1];
    }

    public boolean sprawdz() {
        return tab[0] == (byte) 0xA7 && tab[7] == (byte) (sumaK() & 0xff);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Arrays.hashCode(this.tab);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Harmonogram other = (Harmonogram) obj;
        return Arrays.equals(this.tab, other.tab);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Day numbers index dnit directly, so 0 prints as PON and 6 as NIE; a value outside 0..6
        // throws ArrayIndexOutOfBoundsException.
        sb.append(dnit[dajDT0()]).append("-");
        sb.append(dnit[dajDT1()]).append(" ");
        if (dajTyp() == TYP_KOSOWANIE) {
            sb.append("Kasowanie ");
            sb.append(dajGodz());
            sb.append(":");
            // Pads single-digit minutes, so hour 3 with minute 5 prints as "3:05".
            if (dajMinuty() < 10) {
                sb.append("0");
            }
            sb.append(dajMinuty());
        } else {
            sb.append("W godz. ");
            // The upper hour is printed plus one, so hours 8 and 15 display as "8-16".
            sb.append(dajGodzOd()).append("-").append(dajGodzDo()+1);
            sb.append(" z okresem ").append(dajMinuty()).append(" min.");
        }        
        return sb.toString();
    }
    
}
