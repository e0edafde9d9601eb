package pl.garnetra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Prosta klasa ulatwiajaca wypisywanie wiadomosci dla potrzeb
 * debugowania.<p>Tworzy plik do ktorego logger moze wpisywac. Plik tworzony
 * na zasadzie dynamicznej nie podmieniajac poprzedniego. Format nazwy pliku:
 * L${czas}.log.</p>
 */
public class SZOBLogger{
    /** <tt>PrintStream</tt> do wypisywania wiadomosci na konsole;
     *  <tt>null</tt> gdy wypisywanie jest wylaczone. */
    public PrintStream sys;
    /** Strumien wiadomosci z programu do pliku. */
    public PrintWriter out;
    /** Mowi czy przekierowac <tt>System.out</tt> i <tt>System.err</tt> do pliku loga. */
    public static boolean logout = false;
    /** Obiekt pliku loggera. */
    private static File plik;

    private Date stamp;
    private DateFormat dateF;

    private static final String tab = " ";

    /** Obiekt Logera - singleton */
    private static SZOBLogger instance;
    /** Tworzy Logera domyslnie w konsoli i w pliku
     *  log/L{Czas}.log */
    public SZOBLogger(){
        this(true, true);
    }

    /** Tworzy Logera na konsole oraz na plik log/L{Czas}.log.
     * @param sysout czy wypisywac wiadomosci na konsole
     * @param logout czy zapisywac wiadomosci do pliku
     */
    public SZOBLogger(boolean sysout, boolean logout) {
        if (sysout)
            sys = System.out;
        else
            sys = null;
        //
        stamp = new Date();
        dateF = SZOBSystem.formatDatyCzasu();
        stamp.setTime(System.currentTimeMillis());
        // tworzenie nowego pliku nazwa: L${czas}
        if (logout) {
            try {
                File kat = new File("log/");
                kat.mkdir();
                newFile();
            } catch (Exception ex) {
                System.out.print("[!] Tworzenie pliku loga: " + ex);
            }
        } else {
            out = null;
        }
    }

    private static void newInstance() {
        instance = new SZOBLogger();
    }

    /** Zwraca obiekt tworzonego pliku do wypisywania. */
    public static File getFile() {
        if (instance == null) {
            newInstance();
        }
        return plik;
    }

    public static PrintWriter getWriter() {
        if (instance == null) {
            newInstance();
        }
        return instance.out;
    }

    /** Metoda sprawdza czy plik log jest mniejszy od zadanej wielkosci [kB];
     *  jesli nie jest, to tworzy nowy plik i usuwa nadmiarowe pliki
     *  ponad limit <tt>maxPliki</tt>.
     */
    public static void sprawdzPliki(int maxSize, int maxPliki) {
        if (SZOBLogger.instance == null) {
            newInstance();
        }
        if (SZOBLogger.instance.out == null) {
            return;
        }
        try {
            FileInputStream is = new FileInputStream(plik);
            FileChannel fc = is.getChannel();
            long size = is.getChannel().size(); // w B
            size /= 1024; // w KB
            fc.close();
            is.close();
            if (size > maxSize) {
                SZOBLogger.instance.stamp.setTime(System.currentTimeMillis());
                if (SZOBLogger.instance.out != null) {
                    SZOBLogger.instance.out.print(SZOBLogger.instance.dateF.format(SZOBLogger.instance.stamp));
                    SZOBLogger.instance.out.print(SZOBLogger.tab);
                    SZOBLogger.instance.out.print("Wielkosc pliku [kB]:");
                    SZOBLogger.instance.out.println(size);
                }
                String n = plik.getName();
                SZOBLogger.instance.newFile();
                if (SZOBLogger.instance.out != null) {
                    SZOBLogger.instance.out.print("c.d.pliku ");
                    SZOBLogger.instance.out.println(n);
                }
                // == test liczby
                File[] pliki = plik.getParentFile().listFiles();
                if (pliki != null && pliki.length > maxPliki) {
                    Arrays.sort(pliki, new Comparator<File>() {
                        public int compare(File a, File b) {
                            return Long.compare(a.lastModified(), b.lastModified());
                        }
                    });
                    for (int i = 0; i < pliki.length - maxPliki; i++) {
                        if (pliki[i].delete()) {
                            logln("[ ] Usunięto plik log " + pliki[i]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("[!] Sprawdzanie plikow loga: " + ex);
        }
    }

    /** Tworzy nowy logger z podanymi ustawieniami wypisywania. */
    public static void nieLoguj(boolean sysout, boolean logout) {
        instance = new SZOBLogger(sysout, logout);
    }

    /** Wypisuje do sysout i pliku
     *  @param s wiadomosc */
    public synchronized static void logln(String s) {
        if (instance == null) {
            newInstance();
        }
        if (instance.sys == null && instance.out == null) {
            return;
        }
        if (s == null) {
            s = "null";
        }
        instance.stamp.setTime(System.currentTimeMillis());
        if (instance.sys != null) {
            instance.sys.print(instance.dateF.format(instance.stamp));
            instance.sys.print(SZOBLogger.tab);
        }
        if (instance.out != null) {
            instance.out.print(instance.dateF.format(instance.stamp));
            instance.out.print(SZOBLogger.tab);
        }
        if (instance.sys != null) {
            instance.sys.println(s);
        }
        if (instance.out != null) {
            instance.out.println(s);
        }
    }

    public static void logln(Object o) {
        if (o == null) {
            logln("null");
        } else {
            logln(o.toString());
        }
    }

    private void newFile() throws IOException {
        if (out != null) {
            out.close();
        }
        plik = new File("log/L".concat(String.valueOf((System.currentTimeMillis() + 939642880L) / 1000).substring(3)).concat(".log"));
        out = new PrintWriter(new FileWriter(plik, true), true);
        out.print("SZOBLogger ");
        out.println(stamp.toString());
        out.print("Mem:");
        out.println(Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
        // ===
        if (logout) {
            PrintStream ps = new PrintStream(new FileOutputStream(plik, true));
            System.setOut(ps);
            System.setErr(ps);
        }
    }

    /**
     * Tworzy tekst wpisu w postaci "co czego przez kto".
     * @param co czynnosc
     * @param czego obiekt czynnosci
     * @param kto obiekt wykonujacy czynnosc
     */
    public static String wpis(String co, Object czego, Object kto) {
        StringBuilder sb = new StringBuilder(co);
        sb.append(" ");
        sb.append(czego);
        sb.append(" przez ");
        sb.append(kto);
        return sb.toString();
    }

    // === Debugowanie zrzutów stosu z wyjątków ===
    /** Drukuje wyjatek wraz ze stosem wywolan */
    public static void drukujStos(Exception ex) {
        if (instance == null) {
            newInstance();
        }
        if ((instance.sys == null && instance.out == null) || ex == null) {
            return;
        }
        instance.stamp.setTime(System.currentTimeMillis());
        if (instance.sys != null) {
            instance.sys.print(instance.dateF.format(instance.stamp));
            instance.sys.print(SZOBLogger.tab);
        }
        if (instance.out != null) {
            instance.out.print(instance.dateF.format(instance.stamp));
            instance.out.print(SZOBLogger.tab);
        }
        if (instance.sys != null) {
            instance.sys.println(ex);
        }
        if (instance.out != null) {
            instance.out.println(ex);
        }
        StackTraceElement[] stos = ex.getStackTrace();
        if (stos != null) {
            for (int i = 0; i < stos.length; i++) {
                if (instance.sys != null) {
                    instance.sys.print(SZOBLogger.tab);
                    instance.sys.println(stos[i]);
                }
                if (instance.out != null) {
                    instance.out.print(SZOBLogger.tab);
                    instance.out.println(stos[i]);
                }
            }
        }
    }
}
