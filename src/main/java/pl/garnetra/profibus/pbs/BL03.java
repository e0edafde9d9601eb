package pl.garnetra.profibus.pbs;

import java.util.Arrays;

import pl.garnetra.profibus.ProfibusDP;
import pl.garnetra.profibus.ProfibusException;
import pl.garnetra.profibus.ProfibusStation;

/** Stacja Profibus BL03 (licznik impulsow).
 */
public class BL03 extends ProfibusStation {

    private static final String mid_err = "Nieprawidłowy rodzaj urządzenia";
    public String tytul;
    /** Numer seryjny magistrali. */
    public int NrS = 0;

    public BL03() {
        // Uses type 0 and address 0x7f until the real station is known.
        super((byte) 0, (byte) 0x7f);
        name = this.getClass().getSimpleName();
    }

    public BL03(byte typ, byte adr) {
        super(typ, adr);
    }

    /**
     * Copies references only, so the arrays are shared with ps.
     */
    public BL03(ProfibusStation ps) {
        this();
        stationType = ps.stationType;
        prm = ps.prm;
        outp = ps.outp;
        io = ps.io;
        imp = ps.imp;
        diag = ps.diag;
        cfg = ps.cfg;
        address = ps.address;
        M = ps.M;
    }

    private void sprawdzModel() throws Exception {
        if (imp[0] != ('\u0011') &&
                imp[0] != ('\u0012') &&
                imp[0] != ('\u0013')) {
            throw new Exception(mid_err);
        }
    }

    public int stan(int tm, byte lx) throws Exception {
        RD_Imp(tm, lx);
        int stan = stan();
        // The valid range is 0..99999999; anything else is a bad reading.
        if (stan > 99999999 || stan < 0) {
            throw new Exception("Nieprawidlowa wartosc:" + stan);
        }
        return stan;
    }

    /**
     * imp[1..4] hold the count least significant byte first. Example: 0x10, 0x27, 0, 0 gives
     * 10000. If imp[4] is 0x80 or more, the result is negative.
     */
    public int stan() {
        int stan = 0, n = 0;
        n = 0xff & imp[4];
        stan = n;
        stan *= 256;
        n = 0xff & imp[3];
        stan += n;
        stan *= 256;
        n = 0xff & imp[2];
        stan += n;
        stan *= 256;
        n = 0xff & imp[1];
        stan += n;
        return stan;
    }

    /** Ustawia stan.
     * @param l - stan (0-99999999).
     * @param tm - czas funkcji (Todp).
     * @param lx - licznik.
     * @throws java.lang.Exception jesli blad
     */
    public void stan(int l, int tm, byte lx) throws Exception {
        // The value is sent least significant byte first.
        byte[] tab = new byte[4];
        tab[3] = (byte) (0xff & (l >> 24)); // DB4
        tab[2] = (byte) (0xff & (l >> 16)); // DB3
        tab[1] = (byte) (0xff & (l >> 8)); // DB2
        tab[0] = (byte) (0xff & (l)); // DB1
        Data_Exchange(tab, tm);
        // The write counts as done only when imp[1..4] hold the written value after the exchange.
        int i = (imp[4] & 0xFF) << 24 | (imp[3] & 0xFF) << 16 | (imp[2] & 0xFF) << 8 | (imp[1] & 0xFF);
        if (i != l) {
            throw new Exception("Ustawienie nie powiodło się");
        }
    }

    /** Ustawia stan.
     * @param l - stan (0-99999999).
     * @throws java.lang.Exception jesli blad
     */
    public void ustStan(int l) throws Exception {
        byte[] tab = new byte[4];
        tab[3] = (byte) (0xff & (l >> 24)); // MSB
        tab[2] = (byte) (0xff & (l >> 16)); // DB3
        tab[1] = (byte) (0xff & (l >> 8)); // DB2
        tab[0] = (byte) (0xff & (l)); // LSB
        Data_Exchange(tab, Todp);
        int i = (imp[4] & 0xFF) << 24 | (imp[3] & 0xFF) << 16 | (imp[2] & 0xFF) << 8 | (imp[1] & 0xFF);
        if (i != l) {
            throw new Exception("Ustawienie nie powiodło się");
        }
    }

    /** Zeruje licznik.
     * @param tm - czas funkcji (Todp).
     * @param lx - licznik.
     * @throws java.lang.Exception jesli blad 
     */
    public void kasuj(int tm, byte lx) throws Exception {
        String ex1 = "Kasowanie nie powiodło się";
        if (lx == 0) {
            Data_Exchange(new byte[]{0, 0, 0, 0}, tm);
            if (imp[1] != 0 || imp[2] != 0 || imp[3] != 0 || imp[4] == 0) {
                // wynik nie jest sprawdzany
            }
        } else {
            byte[] wej = {'3', '3', lx};
            M.setDa(address);
            M.setEXT((byte) 3);
            byte[] odp = M.SRD(wej, tm);
            // The reply is checked only for counters below 5; for others any reply is accepted.
            if ((odp[0] != lx || odp[1] != 0) && lx < 5) {
                throw new Exception(ex1);
            }
        }
    }

    /** Ustawia tytuł (16 znaków).
     * @param t - Max. 16 znaków. Krótszy dopełnia spacjami.
     * @param tm - czas funkcji (Todp).
     * @throws java.lang.Exception jesli blad 
     */
    public void ustawTytul(int tm, String t) throws Exception {
        byte[] tab = new byte[18];
        byte[] strTab = t.getBytes("UTF-8");
        // Bytes 0 and 1 hold the command. The title takes 16 UTF-8 bytes: longer text is cut at
        // byte 16, even inside a multibyte character, and shorter text is padded with spaces.
        for (int i = 2; i < tab.length; i++) {
            if (i - 2 < strTab.length) {
                tab[i] = strTab[i - 2];
            } else {
                tab[i] = 32; //' '
            }
        }
        M.setDa(address);
        M.setEXT((byte) 3);
        tab[0] = (byte) 53;
        tab[1] = tab[0];
        M.SDA(tab, tm);
        // Stores the string as given, not as cut to fit.
        tytul = t;
    }

    /** Czyta tytuł (16 znaków).
     * @param tm - czas funkcji (Todp).
     * @return String
     * @throws java.lang.Exception jesli blad 
     */
    public String tytul(int tm) throws Exception {
        byte len = 16;
        M.setDa(address);
        M.setEXT((byte) 3);
        byte[] tab = M.SRD(ProfibusDP.Upload((byte) -1, '\n', len), tm);
        // The title is the 16 bytes after a 4-byte reply header. A reply shorter than 20 bytes
        // throws.
        tytul = new String(tab, 4, 16, "UTF-8"); // tytul
        return tytul;
    }

    /** Wyswietla komunikat.
     * @param k - komunikat (zostanie przyciety do 16 znakow lub spacjami do 16 znakow)
     * @param czas - czas wyswietlania.
     * @param x - pozycja X komunikatu.
     * @param y - pozycja Y komunikatu.
     * @param tm - czas funkcji (Todp).
     * @throws java.lang.Exception jesli blad 
     */
    public void ustawKomunikat(int tm, String k, int czas, byte x, byte y) throws Exception {
        // The limit counts characters, but the buffer holds 16 UTF-8 bytes. Multibyte text may
        // therefore be cut further, while tab[6] still carries the character count.
        if (k.length() > 16) {
            k = k.substring(0, 16);
        }
        byte[] tab = new byte[23];
        byte[] strTab = k.getBytes("UTF-8");
        for (int i = 7; i < tab.length; i++) {
            if (i - 7 < strTab.length) {
                tab[i] = strTab[i - 7];
            } else {
                tab[i] = 32; //' '
            }
        }
        M.setDa(address);
        M.setEXT((byte) 3);
        tab[0] = (byte) 52;
        tab[1] = (byte) 52;
        // Only the low 16 bits of czas are sent, high byte first. Example: 300 becomes 0x01, 0x2C.
        tab[2] = (byte) ((0xFF00 & czas) >>> 8 & 0xFF);
        tab[3] = (byte) (0xFF & czas);
        tab[4] = x;
        tab[5] = y;
        tab[6] = (byte) k.length();
        M.SDA(tab, tm);
    }

    /** Wysyła komendę 50,50 SDA.
     * @param tm - czas funkcji (Todp).
     * @throws java.lang.Exception jesli blad 
     */
    public void restart(int tm) throws Exception {
        // Bytes 2..4 stay zero.
        byte[] tab = new byte[5];
        tab[0] = (byte) 50;
        tab[1] = (byte) 50;
        M.setDa(address);
        M.setEXT((byte) 3);
        M.SDA(tab, tm);
    }

    /** Czyta numer seryjny magistrali.
     * @return int
     * @throws java.lang.Exception jesli blad 
     */
    public int pobNrS() throws Exception {
        byte len = 2;
        M.setDa(address);
        M.setEXT((byte) 3);
        byte[] tab = M.SRD(ProfibusDP.Upload((byte) -1, '\u001d', len), Todp);
        // The serial number is in bytes 4 and 5, so at least 6 bytes are needed.
        if (tab == null || tab.length < 6) {
            throw new ProfibusException("Nieprawidłowa odpowiedź");
        }
        // The value is read high byte first. Example: 0x01, 0x02 gives 258.
        NrS = tab[4] & 0xFF;
        NrS <<= 8;
        NrS += tab[5] & 0xFF;
        return NrS;
    }

    /** Ustawia numer seryjny magistrali.
     * @param nrs - nr seryjny.
     * @throws java.lang.Exception jesli blad 
     */
    public void ustNrS(int nrs) throws Exception {
        byte len = 2;
        M.setDa(address);
        M.setEXT((byte) 3);
        byte[] t = new byte[len];
        t[0] = (byte) ((nrs >> 8) & 0xFF);
        t[1] = (byte) (nrs & 0xFF);
        byte[] tab = M.SRD(ProfibusDP.Download((byte) -1, '\u001d', t), Todp);
        if (tab == null || tab.length < 4) {
            throw new ProfibusException("Nieprawidłowa odpowiedź");
        }
        NrS = nrs;
    }

    /** Numer seryjny magistrali (zapamietuje - czyta tylko raz).
     * @return int
     * @see #NrS
     */
    public int NrS() throws Exception {
        // 0 means "not read yet", so a station whose stored number is 0 is asked again on every
        // call.
        if (NrS != 0) {
            return NrS;
        }
        return pobNrS();
    }

    /** Numer seryjny magistrali ustawiony (!=65535 i !=0).
     * @return boolean
     */
    public boolean NrSUstawiony() throws Exception {
        // Both 0 and 65535 mean no serial number has been stored.
        return NrS() != 65535 && NrS() != 0;
    }

    public static void main(String[] args) throws Exception {
        int stan = 0, n = 0;
        byte[] t = new byte[5];
        // Shows the carry: when t[1] passes 0xff it becomes 0 and t[2] goes up. For example, at i
        // = 256 the value is 256.
        for (int i = 1; i < 900; i++) {
            if (t[1] == -1) {
                t[2]++;
                t[1] = 0;
            } else {
                t[1]++;
            }

            n = 0xff & t[4];
            stan = n;
            stan *= 256;
            n = 0xff & t[3];
            stan += n;
            stan *= 256;
            n = 0xff & t[2];
            stan += n;
            stan *= 256;
            n = 0xff & t[1];
            stan += n;
            System.out.println("" + i + ". stan=" + stan + " " + Arrays.toString(t));
        }
    }

}
