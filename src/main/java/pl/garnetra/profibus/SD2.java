package pl.garnetra.profibus;

import java.io.ByteArrayOutputStream;

/** 
 * Ramka danych. Przy interpretacji odpowiedzi nalezy zwrocic uwage,
 * czy adres DA (Destination Address) ma DSAP (Destination Service Access
 * Point) i czy adres SA (Source Address) ma SSAP (Source Service Access
 * Point).
 * 
 */
public class SD2 extends Ramka {

    /**
     * LE counts DA, SA, FC, any DSAP/SSAP and the user data. The frame on the wire is LE + 6 bytes
     * long.
     */
    private short LE;
    private byte DSAP, SSAP;// (Destination And Source Service Access Point) 
    // * DSAP - do kogo (na zlaczu SAC stacji docelowej).
    // * SSAP - z kogo (na zlaczu SAC stacji nadawczej).
    private byte[] USER_DATA; // Dane protokolu uzytkownika (Data Service Units).
    private ByteArrayOutputStream buff;    

    /** Pusta ramka. */
    public SD2() {
        setSD((byte) 104);
    }
    

    /** Ramka odebrana.
     * @param data - ramka danych. Wczytywane sa DSAP i SSAP (o ile sa).
     * @throws java.lang.Exception jesli blad 
     */
    public SD2(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("Blad ramki: dane null.");
        }
        setSD((byte) 104);

        // Bytes 1 and 2 both carry LE and must agree before either is used.
        if (data[1] != data[2]) {
            throw new Exception("Blad ramki SD2: Pole dlugosci ramki.");
        }
        setLE((short) (data[1] & 0xff));
        if (data[3] != 104) {
            throw new Exception("Blad ramki SD2: Zle SD.");
        }
        // The fixed part is SD, LE, LE, SD, FCS and ED (6 bytes). For example, LE = 5 means an
        // 11-byte frame.
        if (data.length != (data[1] & 0xff) + 6) {
            throw new Exception("Blad ramki SD2: Zla dlugosc.");
        }

        // DA and SA must be set before setDATA, because setDATA uses their 0x80 bits to split off
        // DSAP/SSAP. Index 4 holds DA and index 5 holds SA, the order toBytes writes.
        setSADA(data[5], data[4]);
        setFC(data[6]);

        // DATA starts at index 7, after DA, SA and FC, so it is LE - 3 bytes long. An LE below 3
        // makes a negative array size.
        byte[] tab = new byte[LE - 3];
        System.arraycopy(data, 7, tab, 0, tab.length); // DATA
        setDATA(tab);
        tab = null;

        // The checksum is recomputed from the parsed fields, so this check only works after all
        // fields are set.
        if (getFCS() != data[data.length - 2]) {
            throw new Exception("Blad ramki SD2: Zla suma kontrolna (FCS).");
        }
        if (data[data.length - 1] != 22) {
            throw new Exception("Blad ramki SD2: Zle zakonczenie (ED).");
        }
    }

    /** Suma kontrolna ramki (Frame Check Sum). 
     * Uwzglednia DSAP i SSAP, o ile sa w ramce.
     */
    @Override
    public byte getFCS() {
        // The sum is kept in a byte, so it wraps modulo 256.
        byte s = super.getFCS();
        // (x & ~0x7f) != 0 is true only when bit 0x80 of the address byte is set. Both bits set
        // means DSAP and SSAP are both present.
        if ((getDA() & ~0x7f) != 0 && (getSA() & ~0x7f) != 0) { // DSAP i SSAP
            s += SSAP;
            s += DSAP;
            if (LE > 5) { // bylo DATA pozniej
                for (short i = 0; i < USER_DATA.length; i++) {
                    s += USER_DATA[i];
                }
            }
        } else if ((getDA() & ~0x7f) != 0) { // DSAP
            s += DSAP;
            if (LE > 4) { // bylo DATA pozniej
                for (short i = 0; i < USER_DATA.length; i++) {
                    s += USER_DATA[i];
                }
            }
        } else if ((getSA() & ~0x7f) != 0) { // SSAP
            s += SSAP;
            if (LE > 4) { // bylo DATA pozniej
                for (short i = 0; i < USER_DATA.length; i++) {
                    s += USER_DATA[i];
                }
            }
        } else if (USER_DATA != null) { // bez DSAP i SSAP
            if (LE > 3) {
                for (short i = 0; i < USER_DATA.length; i++) {
                    s += USER_DATA[i];
                }
            }
        }

        return s;
    }

    /** Przypisuje DATA (Data Service Units).
     * Jezeli DA i SA maja ustawiony bit 0x80, pierwsze dwa bajty
     * beda przypisane do DSAP i SSAP, a reszta bedzie przekazana do USER_DATA.
     * Gdy bit ma tylko DA albo tylko SA, pierwszy bajt to DSAP albo SSAP.
     * @param data DATA
     */
    public void setDATA(byte[] data) {
        // Null or empty input leaves DSAP, SSAP, USER_DATA and LE unchanged.
        if (data == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        if ((getDA() & ~0x7f) != 0 && (getSA() & ~0x7f) != 0) { // DSAP i SSAP
            DSAP = data[0];
            SSAP = data[1];
            if (data.length == 2) { // NIE bylo DATA
                LE = 5; // DA, SA, FC, DSAP i SSAP
                USER_DATA = null;
                return;
            }
            USER_DATA = new byte[data.length - 2];
        } else if ((getDA() & ~0x7f) != 0) { // DSAP
            DSAP = data[0];
            SSAP = 0;
            if (data.length == 1) { // NIE bylo DATA
                LE = 4; // DA, SA, FC i DSAP
                USER_DATA = null;
                return;
            }
            USER_DATA = new byte[data.length - 1];
        } else if ((getSA() & ~0x7f) != 0) { // SSAP
            SSAP = data[0];
            DSAP = 0;
            if (data.length == 1) { // NIE bylo DATA
                LE = 4; // DA, SA, FC i SSAP
                USER_DATA = null;
                return;
            }
            USER_DATA = new byte[data.length - 1];
        } else { // NIE ma DSAP ani SSAP
            DSAP = 0;
            SSAP = 0;
            if (data.length == 0) { // NIE bylo DATA
                USER_DATA = null;
                return;
            }
            // USER_DATA shares the caller's array here, so later changes to that array show in the
            // frame.
            USER_DATA = data; 
        } 
        System.arraycopy(data, data.length - USER_DATA.length, USER_DATA, 0, USER_DATA.length); // USER_DATA
        // LE includes the SAP bytes, because data.length still contains them. Example: 4 bytes
        // with DSAP and SSAP give USER_DATA of 2 and LE = 7.
        LE = (short) (data.length + 3);
    }

    /**
     * @param data the USER_DATA to set
     */
    public void setUSER_DATA(byte[] data) {
        USER_DATA = data;
        // LE here counts DA, SA, FC, any DSAP/SSAP and the data. DSAP and SSAP are left as they were.
        LE = (short) (data.length + 3 + ((getDA() & ~0x7f) != 0 ? 1 : 0) + ((getSA() & ~0x7f) != 0 ? 1 : 0));
    }

    /**
     * Length.
     * @param LE the LE to set
     */
    public void setLE(short LE) {
        this.LE = LE;
    }

    /** Ramka jako bajty. Gdy wyrzuca wyjatek wtedy zwraca pusta tablice(!).
     */
    @Override
    public byte[] toBytes() {
        try {
            // The buffer is reused between calls and reset each time, so the returned array is a
            // fresh copy.
            if (buff == null) {
                buff = new ByteArrayOutputStream();
            }
            buff.reset();
            buff.write(new byte[]{getSD(), (byte) LE, (byte) LE, getSD(), getDA(), getSA(), getFC()});
            // A SAP is written only when bit 0x80 of its address byte is set.
            if ((getDA() & ~0x7f) != 0) {
                buff.write(DSAP);
            }
            if ((getSA() & ~0x7f) != 0) {
                buff.write(SSAP);
            }
            if (USER_DATA != null) {
                buff.write(USER_DATA);
            }
            // The checksum is computed at this point, from the current fields.
            buff.write(new byte[]{getFCS(), 22});
            return buff.toByteArray();
        } catch (Exception E) {
            System.out.println(E);
        }
        return new byte[0];
    }

    @Override
    public String toString() {
        byte[] bytes = toBytes();
        StringBuilder S;
        if (getNazwa() != null) {
            S = new StringBuilder(getNazwa());
        } else {
            S = new StringBuilder();
        }

        S.append("[ ");
        // Shows only the first six bytes, from SD to SA.
        for (byte i = 0; i < 6; i++) {
            S.append(Integer.toHexString(bytes[i] & 0xff)).append(" ");
        }
        S.append("]");
        return S.toString();
    }

    /**
     * @return the USER_DATA
     */
    public byte[] getUSER_DATA() {
        return USER_DATA;
    }

    /**
     * @param aDSAP the DSAP to set
     */
    public void setDSAP(byte aDSAP) {
        DSAP = aDSAP;
    }

    /**
     * @return the SSAP
     */
    public byte getSSAP() {
        return SSAP;
    }

    /**
     * @return the DSAP
     */
    public byte getDSAP() {
        return DSAP;
    }

    /**
     * @param aSSAP the SSAP to set
     */
    public void setSSAP(byte aSSAP) {
        SSAP = aSSAP;
    }
}
