package pl.garnetra.profibus.pbs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Próbka zawierająca odczyt licznika, zdarzenie lub autoryzację.
 *
 */
public class BL04Probka implements Serializable {

    /**
     * Nierozpoznany lub niedotyczący typ sondy.
     */
    public static final byte NIECIAGLEDANE_TYP = -2;
    /**
     * Niepoprawny typ.
     */
    public static final byte NIEPOPRAWNY_TYP = (byte) -1;
    /**
     * Typ próbki - odczyt stanu licznika.
     */
    public static final byte LICZNIK_TYP = (byte) 0;
    public static final byte LICZNIK1_TYP = (byte) 1;
    public static final byte LICZNIK2_TYP = (byte) 2;
    public static final byte LICZNIK3_TYP = (byte) 3;
    public static final byte LICZNIK4_TYP = (byte) 4;

    /**
     * Typ próbki - zdarzenie.
     */
    public static final byte ZDARZENIE_TYP = (byte) 8;
    /**
     * Typ próbki autoryzacja.
     */
    public static final byte AUTORYZACJA_TYP = (byte) 9;
    
    /**
     * Typ zdarzenia - nieistotny.
     */
    public static final byte NIE_ZDA = (byte) -1;
    /**
     * Typ zdarzenia - START.
     */
    public static final byte START_ZDA = (byte) 0;
    /**
     * Typ zdarzenia - STOP.
     */
    public static final byte STOP_ZDA = (byte) 1;
    /**
     * Typ zdarzenia - Stacyjka wł. Akcesoria wył.
     */
    public static final byte STAC_ZDA = (byte) 2;
    /**
     * Typ zdarzenia - Zasilanie.
     */
    public static final byte ZASL_ZDA = (byte) 3;
    /**
     * Typ zdarzenia - Odsilanie.
     */
    public static final byte ODSL_ZDA = (byte) 4;
    /**
     * Typ zdarzenia - Stan sieci 0.
     */
    public static final byte SIEC0_ZDA = (byte) 5;
    /**
     * Typ zdarzenia - Stan sieci 1.
     */
    public static final byte SIEC1_ZDA = (byte) 6;
    /**
     * Typ zdarzenia - Stan czujnika 0.
     */
    public static final byte CZNK0_ZDA = (byte) 7;
    /**
     * Typ zdarzenia - Stan czujnika 1.
     */
    public static final byte CZNK1_ZDA = (byte) 8;
    /**
     * Typ zdarzenia - RESTART.
     */
    public static final byte RESTART_ZDA = (byte) 9;
    
    /**
     * Raw frame: byte 0 is the 0xA2 sync, byte 1 packs the data length (high nibble) and the
     * sample type (low nibble), then the data bytes, one checksum byte and the 0x16 end byte. With
     * 5 data bytes the frame spans indexes 0..8: data at 2..6, checksum at 7, end at 8.
     */
    private final byte bajty[];

    /**
     * Cached result of czas(); it is fixed on the first successful call so the sort key stays the
     * same while the sample sits in a TreeSet. A null result is not cached and is parsed again on
     * the next call.
     */
    private Date czas = null;

    /**
     * The array is kept as given, so later changes by the caller change this sample.
     */
    public BL04Probka(byte[] probka) {
        this.bajty = probka;
    }

    /**
     * Zwraca długość danych przesłanych w ramce.
     */
    public int daneDl() {
        // High nibble of byte 1, masked first so a byte of 0x80 or more does not sign-extend; 0x58
        // gives 5, so the range is 0..15.
        int l = bajty[1];
        l &= 0xFF;
        l >>>= 4;
        return l;
    }

    public boolean prawidlowa() {
        if (bajty == null) {
            return false;
        }
        // The checksum is the low 8 bits of the sum of byte 1 and the daneDl() data bytes after
        // it. It must equal the byte right after the data, and the last array byte must be 0x16.
        int sk = 0;
        int l = daneDl();
        l++;
        for (int i = 0; i < l; i++) {
            sk += (bajty[i + 1] & 0xFF);
        }
        sk &= 0xFF;
        return (sk == (bajty[l + 1] & 0xFF)) && (bajty[bajty.length - 1] == (byte) 0x16);
    }

    /**
     * Zwraca typ próbki - LICZNIK_TYP, ZDARZENIE_TYP, AUTORYZACJA_TYP
     * lub NIEPOPRAWNY_TYP.
     */
    public byte typ() {
        if (bajty == null) {
            return NIEPOPRAWNY_TYP;
        }
        // Low nibble of byte 1, so the result is 0..15 for any frame.
        byte typ = (byte) (0xF & bajty[1]);
        return typ;
    }

    /**
     * Zwraca typ zdarzenia.
     * Metoda zwraca -1 (NIE_ZDA), jeśli próbka nie jest próbką zdarzenia.
     */
    public byte typZdazenia() {
        if (bajty == null || typ() != ZDARZENIE_TYP) {
            return NIE_ZDA;
        }
        // Byte 7 is the first byte after the five time bytes at indexes 2..6.
        return bajty[7];

    }

    /**
     * Zwraca stan licznika, jeśli próbka ma w sobie dane o stanie licznika,
     * w przeciwnym razie rzuca wyjątek.
     * @throws java.lang.NumberFormatException Jeśli próbka nie zawiera danych o
     * stanie licznika.
     */
    public int stanLicznika() throws NumberFormatException {
        if (bajty == null) {
            throw new NumberFormatException("Brak danych próbki");
        }
        byte typ = typ();
        if (typ < LICZNIK_TYP || typ > LICZNIK4_TYP) {
            throw new NumberFormatException("Nie stan licznika");
        } else {
            int stan = 0;
            int n = 0;
            int off = 6;
            int l = daneDl();
            // bajty stanu czytane od najstarszego (od końca)
            l -= 5;
            off += l;
            for (int i = 0; i < l; i++) {
                stan *= 256;
                n = (bajty[off] & 0xFF);
                stan += (n);
                off--;
            }
            return stan;
        }
    }

    public Date czas() {
        if (bajty == null) {
            return null;
        }
        if (czas != null) {
            return czas;
        }
        Calendar c = Calendar.getInstance();
        czas = czas(bajty, c);
        return czas;
    }

    /**
     * Time fields are BCD: the hex text of a byte is parsed as decimal, so 0x23 gives 23. A nibble
     * above 9, such as 0x2A, makes parseInt throw, and the method then returns null.
     */
    private static Date czas(byte tab[], Calendar c) {
        try {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Integer.toHexString(tab[4] & 0xFF)));
            c.set(Calendar.MINUTE, Integer.parseInt(Integer.toHexString(tab[3] & 0xFF)));
            c.set(Calendar.SECOND, Integer.parseInt(Integer.toHexString(tab[2] & 0xFF)));
            c.set(Calendar.MILLISECOND, 0);
            // The two top bits of byte 5 hold the year modulo 4. The year of c is moved so its
            // remainder matches.
            int rok = tab[5] & 0xFF;
            rok /= 64;
            // IEEEremainder rounds to the nearest quotient, so the result is in -2..2: for 2023 it
            // is -1, and a stored 3 gives roz 4, which becomes 0.
            byte aktrok = (byte) Math.IEEEremainder(c.get(Calendar.YEAR), 4);
            byte roz = (byte) (rok - aktrok);
            while (roz > 0) {
                roz -= 4;
            }
            c.add(Calendar.YEAR, roz);
            // The month is the low 5 bits of byte 6, minus 1 because Calendar months start at 0.
            // The day is the low 6 bits of byte 5.
            int mies = (tab[6] & 0x1F);
            c.set(Calendar.MONTH, Integer.parseInt(Integer.toHexString(mies)) - 1);
            int data = (tab[5] & 0x3F);
            c.set(Calendar.DATE, Integer.parseInt(Integer.toHexString(data)));
            return c.getTime();
        } catch (Exception E) {
            return null;
        }
    }

    /**
     * The frame is written unchanged, so the output can be read again by nast.
     */
    public void wpisz(java.io.OutputStream wy) throws IOException {
        wy.write(bajty);
    }

    public void wpisz(java.nio.ByteBuffer wy) throws IOException {
        wy.put(bajty);
    }

    /**
     * Odczytuje pierwszą poprawną próbkę z podanego strumienia
     * @param is
     * @throws IOException
     */
    public static BL04Probka pierwszaPoprawna(InputStream is) throws IOException {
        // Skips frames with a bad checksum or an unparsable time; returns null at end of stream.
        for (BL04Probka p = nast(is); p != null; p = nast(is)) {
            if (p.prawidlowa() && p.czas() != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Odczytuje następną próbkę z podanego strumienia
     * @param is
     * @throws IOException
     */
    public static BL04Probka nast(InputStream is) throws IOException {
        // DataInputStream adds no buffer, so repeated calls on the same stream continue where the
        // previous frame ended.
        DataInputStream dis = new DataInputStream(is);
        return nast(dis, null);
    }

    /**
     * Odczytuje następną próbkę z podanego strumienia, jeśli jej data
     * jest co najmniej taka jak dana (lub null)
     * @throws java.io.IOException
     */
    public static BL04Probka nast(DataInputStream dis, Date data) throws IOException {
        BL04Probka p = null;
        int b = 0;
        Bufor buf = new Bufor(19);
        Calendar c = null;
        if (data != null) {
            c = Calendar.getInstance();
        }
        try {
            while (p == null) {
                // szukaj S
                do {
                    b = dis.readUnsignedByte();
                } while (b != 0xA2);
                // The mark is set just after the sync byte. If the end byte is wrong, reset()
                // rescans from there, so a real 0xA2 inside the rejected bytes is still found.
                // Without mark support those bytes are skipped.
                if (dis.markSupported()) {
                    dis.mark(19); // ramka maks 19 znaków
                }
                buf.write(b);
                // czytaj D
                b = dis.readUnsignedByte();
                buf.write(b);
                b /= 16;
                // The high nibble of D gives the data length; the checksum and end byte follow.
                // The largest frame is 1 + 1 + 15 + 2 = 19 bytes, which matches the buffer and
                // mark size.
                int l = b + 2; // 2 dane: SK,END
                for (int i = 0; i < l; i++) {
                    b = dis.readUnsignedByte();
                    buf.write(b);
                }
                // Only the end byte is checked here; the checksum is left to prawidlowa().
                if (b != (byte) 0x16) {
                    if (dis.markSupported()) {
                        dis.reset();
                    }
                    buf.reset();
                } else {
                    // spróbuj odczytać próbkę
                    if (data != null) {
                        // The date is parsed against the current time straight from the internal
                        // buffer, before any copy is made. A frame older than data is consumed and
                        // dropped.
                        c.setTimeInMillis(System.currentTimeMillis());
                        Date d = czas(buf.buf(), c);
                        if (d == null || !(d.after(data) || d.equals(data))) {
                            // próbka ze złą datą
                            buf.reset();
                            continue;
                        }
                    }
                    // toByteArray copies, so reusing buf does not change samples already returned.
                    p = new BL04Probka(buf.toByteArray());
                }
            }
            return p;
        } catch (EOFException eof) {
            return null;
        }
    }

    /**
     * Sortuje wszystkie próbki z podanego strumienia i zwraca w nowym obiekcie
     * listy.
     * @param is
     */
    public static List<BL04Probka> sortuj(InputStream is) throws Exception {
        try {
            SortedSet<BL04Probka> ss = sortuj2(is);
            List<BL04Probka> lista = new ArrayList(ss.size());
            lista.addAll(ss);
            return lista;
        } catch (Exception E) {
            E.printStackTrace();
            throw E;
        }
    }

    /**
     * Zwraca uporządkowaną listę wszystkich próbek (ze strumienia).
     * @param is
     * @throws java.lang.Exception
     */
    public static SortedSet<BL04Probka> sortuj2(InputStream is) throws Exception {
        try {
            // Ordering comes only from the comparator. Samples that compare as 0 (same time and
            // type, and for events the same event code) are kept once, as the first one read.
            TreeSet wy = new TreeSet(comparator());
            DataInputStream dis = new DataInputStream(is);
            for (BL04Probka p = nast(dis, null); p != null; p = nast(dis, null)) {
                if (p.prawidlowa() && p.czas() != null) {
                    wy.add(p);
                }
            }
            return wy;
        } catch (Exception E) {
            E.printStackTrace();
            throw E;
        }
    }

    public static List<BL04Probka> sortuj(InputStream is, long t0, long t1) throws Exception {
        return  new ArrayList(sortuj2(is, t0, t1));
    }    
    
    
    /**
     * Zwraca listę posortowanych próbek z podanego strumienia
     * w podanym przedziale czasowym (t0-t1), jeśli t0 i t1 są =0,
     * zwraca wszystkie próbki.
     * @param is
     * @param t0
     * @param t1
     */
    public static Set<BL04Probka> sortuj2(InputStream is, long t0, long t1) throws Exception {
        SortedSet<BL04Probka> lista0 = sortuj2(is);
        if (t0 == 0 && t1 == 0) {
            return lista0;
        }
        Iterator<BL04Probka> it = lista0.iterator();
        BL04Probka fromP = null;
        BL04Probka toP = null;
        while (it.hasNext()) {
            BL04Probka p = it.next();
            // The first sample at or after t0 opens the range. The scan then continues on the same
            // iterator, and the first sample later than t1 is the exclusive upper bound.
            if (p.czas().getTime() >= t0) {
                fromP = p;
                break;
            }
        }
        while (it.hasNext()) {
            BL04Probka p = it.next();
            if (p.czas().getTime() > t1) {
                toP = p;
                break;
            }
        }
        if (fromP == null || fromP.czas().getTime() > t1) {
            return Collections.EMPTY_SET;
        }
        if (toP == null) {
            // tailSet and subSet return views backed by lista0.
            return lista0.tailSet(fromP);
        }
        return lista0.subSet(fromP, toP);
    }

    /**
     * Zwraca strumień, który zawiera posortowane próbki.
     * @param is
     * @throws java.lang.Exception 
     */
    public static InputStream sortujStrumien(InputStream is) throws Exception {
        // available() is read before sortuj consumes the stream and is passed to ByteOS as its
        // size.
        int L = is.available();
        List<BL04Probka> lista = sortuj(is);
        if (lista.isEmpty()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        pl.zensalia.lib.ByteOS os = new pl.zensalia.lib.ByteOS(L);
        for (BL04Probka p : lista) {
            p.wpisz(os);
        }
        return os.getIS();
    }

    /**
     * Sortuje wszystkie próbki w buforze. Posortowane próbki są zapisywane
     * z powrotem do podanego bufora. Zwracany strumień jest DataInputStream,
     * który wskazuje na pierwszy bajt danych.
     * @param buf
     * @throws java.lang.Exception
     */
    public static InputStream sortujBufor(byte[] buf) throws Exception {
        List<BL04Probka> lista = sortuj(new ByteArrayInputStream(buf));
        if (lista.isEmpty()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // Sorted frames overwrite the start of buf. Kept frames are distinct, non-overlapping
        // frames of the input, so they fit. Bytes past position() keep their old content and are
        // left out of the returned stream.
        java.nio.ByteBuffer wy = java.nio.ByteBuffer.wrap(buf);
        for (BL04Probka p : lista) {
            p.wpisz(wy);
        }
        return new DataInputStream(new ByteArrayInputStream(buf, 0, wy.position()));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BL04Probka) {
            BL04Probka p = (BL04Probka) obj;
            return Arrays.equals(p.bajty, bajty);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + Arrays.hashCode(this.bajty);
        return hash;
    }

    public static Comparator<BL04Probka> comparator() {
        if (comparator == null) {
            // The comparator is created once and shared. A null date sorts as the epoch. Ties are
            // broken by sample type, then by event code.
            comparator = (Comparator<BL04Probka>) (BL04Probka p1, BL04Probka p2) -> {
                Date d1 = p1.czas();
                Date d2 = p2.czas();
                if (d1 == null) {
                    d1 = new Date(0);
                }
                if (d2 == null) {
                    d2 = new Date(0);
                }
                int c = d1.compareTo(d2);
                if (c == 0) {
                    int t1 = p1.typ();
                    int t2 = p2.typ();
                    if (t1 == t2) {
                        if (t1 == ZDARZENIE_TYP) {
                            return Integer.compare(p1.typZdazenia(), p2.typZdazenia());
                        }
                        return 0;
                    }
                    return Integer.compare(t1, t2);
                }
                return c;
            };
        }
        return comparator;
    }

    private static Comparator<BL04Probka> comparator;

// *******************************************************************************************************************
/**
 * Strumień bajtowy udostępniający swój wewnętrzny bufor.
 */
    static class Bufor extends ByteArrayOutputStream {

        public Bufor(int size) {
            super(size);
        }

        /**
         * Returns the live internal array without copying. Bytes past size() may be left over from
         * an earlier frame.
         */
        public byte[] buf() {
            return buf;
        }
    }

// *******************************************************************************************************************
/**
 * Testowanie
 */
    public static void main(String[] args) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        java.util.LinkedList l = new java.util.LinkedList();
        l.add("L1");
        l.add("L2");
        l.add("L3");
        System.out.println(l.toString());
        java.util.ListIterator it = l.listIterator();
        System.out.println("next:" + it.next());
        it.previous();
        System.out.println("next id:" + it.nextIndex());
        it.add("LX");
        System.out.println(l.toString());
    }
}
