/*
 * Models a fixed-length frame held in one 14-byte array: a start byte at index 0, eight data bytes
 * at 4..11, a check sum at 12 and the end byte 22 at 13. The receiving constructor validates a raw
 * array, and the no-argument constructor builds an empty outgoing frame. The data and user-data
 * methods then read and write that shared array in place.
 */
package pl.garnetra.profibus;

import pl.garnetra.SZOBLogger;

/** Ramka o stalej dlugosci (8 bajtow danych).
 */
public class SD3 extends Ramka {

    public SD3(byte[] data) throws Exception {//odbierane
        Nazwa = "SD3";
        if (data == null) {
            throw new Exception("Blad ramki: dane null.");
        }
        if (data.length != 14) {
            throw new Exception("Blad ramki SD3: Zla dlugosc.");
        }
        if (data[0] != -94) {
            throw new Exception("Blad ramki SD3: Zly poczatek.");
        }

        // The caller's array becomes the frame itself, so later changes through either reference
        // affect both. The FCS check follows this assignment because getFCS reads bytes.
        bytes = data;

        if (getFCS() != data[12]) {
            SZOBLogger.logln(toString());
            throw new Exception("Blad ramki SD3: Zla suma kontrolna (FCS).");
        }
        if (data[13] != 22) {
            SZOBLogger.logln(toString());
            throw new Exception("Blad ramki SD3: Zle zakonczenie (ED).");
        }
    }

    /** Wysylane. */
    public SD3() {
        bytes = new byte[14];
        bytes[0] = -94; // 0xA2
        bytes[13] = 22; // ED
        Nazwa = "SD3";
    }

    @Override
    public byte getFCS() {
        // Byte addition wraps modulo 256, so the sum of bytes 1..11 fits in one byte; this never
        // writes byte 12, only setFCS does.
        byte s = 0;
        for (byte i = 1; i <= 11; i++) {
            s += bytes[i];
        }// suma bajtow 1..11
        return s;
    }

    @Override
    public void setFCS(byte FCS) {
        bytes[12] = FCS;
    }

    public void setDATA(byte[] tab) {
        // Shorter input is zero-padded; e.g. three bytes fill 4..6 and 7..11 become 0. Longer
        // input is cut to its first eight bytes.
        if (tab.length < 8) {
            System.arraycopy(tab, 0, bytes, 4, (tab.length));
            for (int i = tab.length; i < 8; i++) {
                bytes[i + 4] = 0;
            }
        } else {
            System.arraycopy(tab, 0, bytes, 4, 8); // DATA
        }
    }

    public void setUSER_DATA(byte[] tab) {
        // User data fills the tail of the data field, leaving one leading byte per address whose
        // bit 0x80 is set; e.g. both set gives l=6, written to bytes 6..11.
        byte l = 0;
        if ((getDA() & ~0x7f) != 0 && (getSA() & ~0x7f) != 0) { // DSAP i SSAP
            l = 6; // DSAP + SSAP
        } else if ((getDA() & ~0x7f) != 0) { // DSAP
            l = 7; // DSAP
        } else if ((getSA() & ~0x7f) != 0) { // SSAP
            l = 7; // SSAP
        } else {
            l = 8;
        }
        System.arraycopy(tab, 0, bytes, 4 + (8 - l), l); // USER_DATA
    }

    public byte[] getDATA() {
        byte[] tab = new byte[8]; // DATA
        System.arraycopy(bytes, 4, tab, 0, tab.length);
        return tab;
    }

    public byte[] getUSER_DATA() {
        byte[] tab; // USER_DATA
        if ((getDA() & ~0x7f) != 0 && (getSA() & ~0x7f) != 0) { // DSAP i SSAP
            tab = new byte[6]; // DSAP + SSAP
        } else if ((getDA() & ~0x7f) != 0) { // DSAP
            tab = new byte[7]; // DSAP
        } else if ((getSA() & ~0x7f) != 0) { // SSAP
            tab = new byte[7]; // SSAP
        } else {
            tab = new byte[8];
        }

        System.arraycopy(bytes, 4 + (8 - tab.length), tab, 0, tab.length);
        return tab;
    }
} //SD3
