package pl.garnetra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Strumien wyjsciowy szyfrujacy dane algorytmem RC4. Dane mozna odszyfrowac
 * przez <tt>RC4InputStream</tt> z tym samym kluczem i odrzutem.
 */
public class RC4OutputStream extends OutputStream {

    /** Strumien wyjsciowy. */
    private final OutputStream os;
    /** Permutacja stanu RC4. */
    private char[] S = new char[256];
    /** Pierwszy indeks stanu. */
    private int i = 0;
    /** Drugi indeks stanu. */
    private int j = 0;
    /** Zmienna pomocnicza i ostatni bajt strumienia klucza. */
    private char b;

    /**
     * Tworzy strumien wyjsciowy szyfrowany otrzymanym kluczem.
     * @param os strumień wyjściowy
     * @param klucz (w RC4 klucz moze miec 1-256 bajtow)
     * @param odrzut ile poczatkowych bajtow strumienia klucza odrzucic
     */
    public RC4OutputStream(OutputStream os, byte[] klucz, int odrzut) {
        this.os = os;
        // obsadzenie S
        for (i = 0; i < 256; i++) {
            S[i] = (char)i;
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
    private final char szyfr() {
        i = (i + 1) % 256;
        j = (j + S[i]) % 256;
        // zamiana elementow
        b = S[i];
        S[i] = S[j];
        S[j] = b;
        b = (char) ((S[(S[i] + S[j]) % 256]));
        return b;
    }

    /**
     * Szyfruje bajt danych oraz przekazuje go dalej.
     * @param b bajt do zaszyfrowania
     * @throws IOException wyjatek I/O
     */
    @Override
    public void write(int b) throws IOException {
        os.write(b ^ szyfr());
    }

    /**
     * Oproznia strumien wyjsciowy.
     * @throws IOException wyjatek I/O
     */
    @Override
    public void flush() throws IOException {
        os.flush();
    }

    /**
     * Zamyka strumien wyjsciowy.
     * @throws IOException wyjatek I/O
     */
    @Override
    public void close() throws IOException {
        os.close();
    }

    /**
     * Test szyfrowania i odszyfrowania.
     * @param args
     * @throws IOException wyjatek I/O
     */
    public static void main(String args[]) throws IOException {
        // === klucz ===
        byte[] klucz = "klucz-testowy".getBytes();
        // === tekst wejsciowy ====
        String tekst = "WWWWWa";
        // wyswietlenie
        System.out.print("Klucz:" + new String(klucz));
        System.out.println(" (" + klucz.length + ")");
        System.out.println("Tekst:" + tekst);
        // === zaszyfruj (testowe) ===
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RC4OutputStream rc4 = new RC4OutputStream(baos, klucz, 2);
        RC4OutputStream rc4_2 = new RC4OutputStream(new FileOutputStream("dane.dat"), klucz, 2);
        // zaszyfruj
        rc4.write(tekst.getBytes());
        rc4_2.write(tekst.getBytes());
        rc4_2.close();
        
        // === odszyfruj (testowe) ===
        byte[] wynik = baos.toByteArray();
        System.out.print("Zaszyfrowane:");
        for(int i=0;i<wynik.length;i++){
            System.out.print(Integer.toHexString(wynik[i]&255));
        }
        System.out.println();
        RC4InputStream is = new RC4InputStream(new ByteArrayInputStream(wynik), klucz, 2);
        RC4InputStream is2 = new RC4InputStream(new FileInputStream("dane.dat"), klucz, 2);
        FileOutputStream fos = new FileOutputStream("dane.txt");
        // odczytaj odszyfrowane
        try{
        is.read(wynik);
        }
        catch(Exception E){
            E.printStackTrace();
        }
        System.out.println("Odszyfrowane:" + new String(wynik));
        is2.read(wynik);
        fos.write(wynik);
        fos.close();
        is2.close();
    }
}
