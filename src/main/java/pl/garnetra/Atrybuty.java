package pl.garnetra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Przechowuje listę kluczy i przypisanych do nich wartości.<br>Zapewnia łatwy zapis i odczyt do lub z pliku.
 * Może być np. elementem klasy służącej do przetwarzania plikow konfiguracyjnych.</p>
 *
 */
public class Atrybuty {

    /**
     * Lista kluczy.
     */
    private final ArrayList<Object> klucze;
    /**
     * Lista przechowywanych wartości.
     */
    private final ArrayList<Object> wartosci;

    /**
     * Konstruktor tworzący obiekt pusty.
     */
    public Atrybuty() {
        klucze = new ArrayList<>();
        wartosci = new ArrayList<>();
    }

    /**
     * Konstruktor tworzący obiekt pusty o podanej pojemności.
     *
     * @param r wielkość początkowa obiektu.
     */
    public Atrybuty(int r) {
        klucze = new ArrayList<>(r);
        wartosci = new ArrayList<>(r);
    }

    /**
     * Konstruktor 
     *
     * @param k lista kluczy.
     * @param w lista wartości.
     */
    private Atrybuty(ArrayList<Object> k, ArrayList<Object> w) {
        // The given lists are used directly without copying; clone passes its own copies.
        klucze = k;
        wartosci = w;
    }

    /**
     * Konstruktor dodający pierwszą parę klucz-wartość.
     *
     * @param k klucz.
     * @param w przypisana wartość.
     */
    public Atrybuty(Object k, Object w) {
        this(1);
        klucze.add(k);
        wartosci.add(w);
    }

    /**
     * Konstruktor importujący parametry z obiektu Properties.
     *
     * @param prop
     * @see java.util.Properties
     */
    public Atrybuty(Properties prop) {
        this(prop.size());
        wstaw(prop);
    }

    /**
     * Zwraca wartość przypisaną do podanego klucza lub null gdy klucz nie
     * istnieje.
     *
     * @param klucz
     * @return Object
     */
    public Object wartosc(Object klucz) {
        // This scans the list twice. A null key finds the first entry added by dodaj.
        if (klucze.contains(klucz)) {
            return wartosci.get(klucze.indexOf(klucz));
        } else {
            return null;
        }
    }

    /**
     * Zwraca wartość przypisaną do klucza o podanym indeksie lub null gdy
     * indeks przekracza wielkość tablicy.
     *
     * @param index numer klucza
     * @return Object
     */
    public Object wartosc(int index) {
        // Only the upper bound is checked, so a negative index throws IndexOutOfBoundsException.
        if (index >= klucze.size()) {
            return null;
        }
        return wartosci.get(index);
    }

    /**
     * Zwraca wartość klucza przekonwertowaną na String lub null gdy klucz nie
     * istnieje.
     *
     * @param klucz
     * @return String
     */
    public String wartTekst(String klucz) {
        Object o = wartosc(klucz);
        if (o == null) {
            return null;
        }
        return o.toString();
    }

    /**
     * Zwraca klucz o podanym indeksie lub null jeżeli nie istnieje.
     *
     * @param index numer klucza
     * @return Object
     */
    public Object klucz(int index) {
        if (index >= klucze.size()) {
            return null;
        }
        return klucze.get(index);
    }

    /**
     * Zwraca liczbę elementów.
     *
     * @return int
     */
    public int rozmiar() {
        return klucze.size();
    }

    /**
     * Konwertuje do stringa w formacie {klucz1=wartość1,klucz2=wartość2}.
     *
     * @return String.
     */
    @Override
    public String toString() {
        int N = klucze.size();
        // The starting capacity assumes about 20 characters per entry.
        StringBuilder sb = new StringBuilder(20 * N);
        sb.append('{');
        for (int i = 0; i < N; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(klucze.get(i)).append('=');
            sb.append(wartosci.get(i));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Zwraca wartośc przypisaną do klucza lub wartość domyślną.
     *
     * @param key klucz
     * @param def wartość domyślna.
     * @return wartość.
     */
    public Object wartosc(Object key, Object def) {
        // A stored null value also yields def.
        if (wartosc(key) == null) {
            return def;
        } else {
            return wartosc(key);
        }
    }

    /**
     * Zmienia wartość przypisaną do klucza lub tworzy nowy wpis.
     *
     * @param key klucz
     * @param val wartość
     * @return poprzednia wartość.
     */
    public Object ustaw(Object key, Object val) {
        // A null value deletes the entry and returns null rather than the removed value, so ustaw
        // never stores null.
        if (val == null) {
            usun(key);
            return null;
        }
        int i = klucze.indexOf(key);
        if (i < 0) {
            klucze.add(key);
            wartosci.add(val);
            return null;
        } else {
            Object old = wartosci.get(i);
            wartosci.set(i, val);
            return old;
        }
    }

    /**
     * Dodaje klucz przypisany do null
     *
     * @param war wartość
     */
    public void dodaj(Object war) {
        // Null keys may repeat; wartosc(null) and ustaw(null, ...) reach only the first of them.
        klucze.add(null);
        wartosci.add(war);
    }

    public void dodaj(int i, Object war) {
        klucze.add(i, null);
        wartosci.add(i, war);
    }

    /**
     * Dodaje istniejące pozycje obiektu Atrybuty.
     *
     * @param a obiekt Atrybut.
     */
    public void wstaw(Atrybuty a) {
        // This goes through ustaw, so repeated keys collapse to their last value and null values
        // remove entries.
        for (int i = 0; i < a.rozmiar(); ++i) {
            ustaw(a.klucz(i), a.wartosc(i));
        }
    }

    /**
     * Importuje parametry z obiektu Properties.
     *
     * @param prop
     * @see java.util.Properties
     */
    public void wstaw(Properties prop) {
        // propertyNames also lists keys from the defaults, and getProperty falls back to them too.
        Enumeration en = prop.propertyNames();
        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            ustaw(k, prop.getProperty(k));
        }
    }

    /**
     * Usuwa klucz oraz przypisaną do niego wartość. Zwraca wartość przypisaną
     * lub null.
     *
     * @param key
     * @return Object
     */
    public Object usun(Object key) {
        int i = klucze.indexOf(key);
        if (i < 0) {
            return null;
        } else {
            Object old = wartosci.get(i);
            klucze.remove(i);
            wartosci.remove(i);
            return old;
        }
    }

    /**
     * Usuwa pozycję o podanym indeksie oraz przypisaną do niego wartość.
     * Zwraca wartość przypisaną lub null.
     *
     * @param i numer pozycji
     * @return Object
     */
    public Object usun(int i) {
        // A negative index throws instead of returning null.
        if (i >= klucze.size()) {
            return null;
        } else {
            klucze.remove(i);
            return wartosci.remove(i);
        }
    }

    public void wyczysc() {
        klucze.clear();
        wartosci.clear();
    }

    /**
     * Ładuje parametry z podanego obiektu Reader.<br>
     * Usuwa wszystkie poprzednie wpisy.<br>
     * Wiersze zaczynające się od # i % są traktowane jako komentarz. String przed
     * pierwszym znakiem = lub := (recznik) jest kluczem, a reszta stringa wartością.<br>
     * Wartość klucza może zawierać recznik.<br>
     * Sekwencja \n w wartości klucza jest konwertowana na znak nowego wiersza.<br>
     * Sekwencja \r w wartości klucza jest konwertowana na znak na początek wiersza.<br>
     *
     * @param r obiekt typu Reader.
     * @throws java.io.IOException
     */
    public void laduj(Reader r) throws IOException {
        // Old entries are gone even if reading fails partway.
        wyczysc();
        BufferedReader br = new BufferedReader(r);
        String l;
        while ((l = br.readLine()) != null) {
            if (l.length() == 0) {
                continue;
            }
            char c = l.charAt(0);
            if (c == '#' || c == '%') {
                continue;
            }
            // This splits at the first "=" or ":=", so "a:=b" gives key "a" and "a=b:=c" gives
            // value "b:=c". The key is not trimmed.
            String[] t = l.split("=|:=", 2);
            if (t.length <= 1) {
                continue;
            }
            // Entries are added directly, not through ustaw, so a repeated key is kept twice and
            // wartosc returns the first.
            klucze.add(t[0]);
            int wL = t[1].length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < wL; ++i) {
                c = t[1].charAt(i);
                // A trailing backslash is kept as is. An unknown escape keeps both characters, so
                // "\t" stays two characters.
                if (c == '\\' && i < wL - 1) {
                    ++i;
                    char c1 = t[1].charAt(i);
                    switch (c1) {
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case '\\':
                            sb.append('\\');
                            break;
                        default:
                            sb.append(c);
                            sb.append(c1);
                            break;
                    }
                } else {
                    sb.append(c);
                }
            }
            wartosci.add(sb.toString());
        }
    }

    /**
     * Zapisuje wszystkie parametry do podanego obiektu Writer.
     *
     * @param w obiekt Writer.
     * @throws java.io.IOException
     */
    public void zapisz(Writer w) throws IOException {
        BufferedWriter bw = new BufferedWriter(w);
        for (int i = 0; i < klucze.size(); ++i) {
            // Keys are written unescaped.
            bw.append(String.valueOf(klucze.get(i)));
            bw.append("=");
            // A null value is written as the text "null" and reads back as that string.
            String wS = String.valueOf(wartosci.get(i));
            int wSl = wS.length();
            for (int ci = 0; ci < wSl; ++ci) {
                char c = wS.charAt(ci);
                // This is the reverse of the escapes in laduj, so values containing line breaks or
                // backslashes survive a round trip.
                switch (c) {
                    case '\r':
                        bw.append('\\');
                        bw.append('r');
                        break;
                    case '\n':
                        bw.append('\\');
                        bw.append('n');
                        break;
                    case '\\':
                        bw.append('\\');
                        bw.append('\\');
                        break;
                    default:
                        bw.append(c);
                        break;
                }
            }
            bw.newLine();
        }
        // The writer is flushed but not closed; the caller owns it.
        bw.flush();
    }

    /**
     * Tworzy identyczny obiekt
     *
     * @return Atrybuty
     */
    @Override
    public Atrybuty clone() {
        // Only the lists are copied; the key and value objects are shared with the original.
        return new Atrybuty((ArrayList<Object>) klucze.clone(), (ArrayList<Object>) wartosci.clone());
    }
}
