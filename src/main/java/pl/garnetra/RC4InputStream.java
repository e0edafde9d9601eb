package pl.garnetra;

import java.io.IOException;
import java.io.InputStream;

/**
 * Strumien wejsciowy odszyfrowujacy dane algorytmem RC4. Dane zaszyfrowane
 * przez <tt>RC4OutputStream</tt> z tym samym kluczem i odrzutem sa
 * odczytywane w postaci jawnej.
 */
public class RC4InputStream extends InputStream {

    /** Strumien wejsciowy. */
    private final InputStream is;
    /** Permutacja stanu RC4. */
    private final int S[] = new int[256];
    /** Pierwszy indeks stanu. */
    private int i = 0;
    /** Drugi indeks stanu. */
    private int j = 0;
    /** Zmienna pomocnicza i ostatni bajt strumienia klucza. */
    private int b;

    /**
     * @param is strumień wejściowy
     * @param klucz klucz szyfrowania
     * <p>Uwaga: w RC4 klucz moze miec 1-256 bajtow</p>
     * @param odrzut ile poczatkowych bajtow strumienia klucza odrzucic
     */
    public RC4InputStream(InputStream is, byte[] klucz, int odrzut) {
        this.is = is;
        // obsadzenie S
        for (i = 0; i < 256; i++) {
            S[i] = i;
        }
        j = 0;
        // mieszanie S kluczem
        for (i = 0; i < 256; i++) {
            j = (j + S[i] + (int) (klucz[i % klucz.length] & 255)) % 256;
            b = S[i];
            S[i] = S[j];
            S[j] = b;
        }
        i = 0;
        j = 0;
        // odrzucenie poczatkowych bajtow strumienia klucza
        for (int n = 0; n < odrzut; n++) {
            szyfr();
        }
    }

    /** Wyznacza kolejny bajt strumienia klucza RC4. */
    private final int szyfr() {
        i = (i + 1) % 256;
        j = (j + S[i]) % 256;
        // zamiana elementow
        b = S[i];
        S[i] = S[j];
        S[j] = b;
        b = (int) ((S[(S[i] + S[j]) % 256]));
        return b;
    }

    /**
     * Odczytuje bajt danych i odszyfrowuje go.
     * @return odszyfrowany bajt lub -1 na koncu strumienia
     * @throws IOException wyjatek I/O
     */
    @Override
    public int read() throws IOException {
        int c = is.read();
        if (c < 0) {
            return c;
        }
        return c ^ szyfr();
    }

    /**
     * Zamyka strumien wejsciowy.
     * @throws IOException wyjatek I/O
     */
    @Override
    public void close() throws IOException {
        is.close();
    }

}
