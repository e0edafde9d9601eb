package pl.garnetra;

import java.util.Objects;

import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;

/**
 * Wysyla obiekty zlecen i nadzoruje otrzymanie raportow.
 */
public class NadzorcaZlecen extends Thread {

    /**
     * Nazwa pola obiektu raportu zawierajacego wynik zlecenia
     * (obiekt <tt>Result</tt>).
     */
    public static final String RAPORTZLECENIA_ID = "#sz";
    /**
     * Nazwa pola obiektu zlecenia dodawanego automatycznie przez
     * wysylajacego. Zawiera obiekt <tt>StringObj</tt>.
     */
    public static final String ZLECENIODAWCA_ID = "#zd";
    /**
     * Nazwa pola obiektu postepu zlecenia dodawanego przez modul
     * wykonujacy zlecenie.
     */
    public static final String POSTEPZLECENIA_ID = "#pz";
    /**
     * Obiekt zawierajacy zleceniodawce.
     */
    private Zleceniodawca dawca;
    /**
     * Obiekt systemu komunikacyjnego.
     */
    private SZOBSystem szob;
    /**
     * Obiekt zlecenia przechowywany na czas jego wykonywania. Wartosc
     * <tt>null</tt> zwalnia nadzorce, ktory czeka na nowe zlecenie.
     */
    private SZOBObj zlecenie = null;
    /**
     * Obiekt reprezentujacy raport ze zlecenia. Wykorzystywany na czas
     * wykonywania zlecenia.
     */
    private SZOBObj raport = null;
    /**
     * Ostatni obiekt postepu zlecenia.
     */
    private SZOBObj postep = null;
    /**
     * Wynik potwierdzenia odbioru zlecenia.
     */
    private Result res = null;
    /**
     * Flaga informuje czy zlecenie ma odbierane potwierdzenie.
     */
    private boolean potw = false;
    /**
     * Obiekt pola z nazwa zleceniodawcy dolaczany do wysylanych zlecen.
     */
    private final StringObj poleNazwy = new StringObj();
    /**
     * Maksymalny czas oczekiwania potwierdzenia.
     */
    public int limitCzasu = 60000;

    public NadzorcaZlecen(Zleceniodawca dawca, SZOBSystem szob) {
        this.dawca = dawca;
        this.szob = szob;
        if (dawca != null) {
            ustDawce(dawca);
        }

        setDaemon(true);
        start();
    }

    /**
     * Ustawia zleceniodawce i jego nazwe w polu zlecenia. Metoda
     * synchronized.
     */
    public final synchronized void ustDawce(Zleceniodawca dawca) {
        this.dawca = dawca;
        poleNazwy.str = dawca.nazwa();
    }

    /**
     * Metoda dostarcza obiekt zleceniodawcy. Metoda synchronized.
     */
    public final synchronized Zleceniodawca dajDawce() {
        return this.dawca;
    }

    /**
     * Umieszcza obiekt nowego zlecenia, dla ktorego oczekiwane jest
     * potwierdzenie. Jesli poprzednie zlecenie jest jeszcze wykonywane, to
     * czeka na jego zakonczenie.
     * @param dawca zleceniodawca
     * @param noweZlecenie obiekt zlecenia
     * @param czekaj czy czekac (najwyzej <tt>limitCzasu</tt> ms) na potwierdzenie
     * @return wynik lub <tt>null</tt> (metoda synchronized)
     */
    public synchronized Result potwierdz(Zleceniodawca dawca, SZOBObj noweZlecenie, boolean czekaj) throws InterruptedException {
        while (zlecenie != null) {
            wait(500);
        }

        ustDawce(dawca);
        zlecenie = noweZlecenie;
        raport = null;
        postep = null;
        potw = true;
        res = null;
        notifyAll();

        if (czekaj) {
            wait(limitCzasu);
            Result r = res;
            if (zlecenie == null) {
                res = null;
                potw = false;
            }
            return r;
        } else {
            return null;
        }
    }

    /**
     * Ustawia zleceniodawce i umieszcza obiekt nowego zlecenia. Jesli
     * poprzednie zlecenie jest jeszcze wykonywane, to czeka na jego
     * zakonczenie.
     * @param dawca zleceniodawca
     * @param noweZlecenie obiekt zlecenia
     */
    public synchronized void wyslijZlecenie(Zleceniodawca dawca, SZOBObj noweZlecenie) throws InterruptedException {
        while (zlecenie != null) {
            wait(500);
        }

        ustDawce(dawca);
        noweZlecenie.setValue(ZLECENIODAWCA_ID, poleNazwy); // nazwa dawcy
        zlecenie = noweZlecenie;
        raport = null;
        postep = null;
        potw = false;
        res = null;
        notifyAll();
    }

    /**
     * Umieszcza obiekt nowego zlecenia. Jesli poprzednie zlecenie jest jeszcze
     * wykonywane, to czeka na jego zakonczenie.
     * @param noweZlecenie obiekt zlecenia
     */
    public synchronized void wyslijZlecenie(SZOBObj noweZlecenie) throws InterruptedException {
        while (zlecenie != null) {
            wait(500);
        }

        noweZlecenie.setValue(ZLECENIODAWCA_ID, poleNazwy); // nazwa dawcy
        zlecenie = noweZlecenie;
        raport = null;
        postep = null;
        potw = false;
        res = null;
        notifyAll();
    }

    /**
     * Metoda sprawdzajaca czy wejsciowy obiekt zawiera raport lub postep
     * biezacego zlecenia. Obiekt musi miec ten sam czas co zlecenie i nazwe
     * zleceniodawcy. Jesli wartosc zlecenia nie byla <tt>null</tt>, to
     * obiekt musi miec taka sama wartosc.
     * @param obj obiekt do sprawdzenia
     * @return <tt>true</tt> jesli to raport lub postep zlecenia
     */
    public boolean sprawdzRaport(SZOBObj obj) {
        SZOBObj z;
        Zleceniodawca d;
        synchronized (this) {
            z = zlecenie;
            d = dawca;
        }
        if (z == null || z.time != obj.time) {
            return false;
        }
        if (!(obj.rodzaj == 10 || obj.rodzaj == 15)) {
            return false;
        }
        if (d == null || !d.nazwa().equals(obj.name)) {
            return false;
        }
        if (z.getValue() != null
                && !Objects.equals(z.getValue(), obj.getValue())) {
            return false;
        }

        if (obj.getValue(RAPORTZLECENIA_ID) != null) {
            synchronized (this) {
                if (zlecenie != z) {
                    return false;
                }
                raport = obj;
                notifyAll();
            }
            d.raportZlecenia(z, obj);
            return true;
        } else if (obj.getValue(POSTEPZLECENIA_ID) != null) {
            synchronized (this) {
                if (zlecenie != z) {
                    return false;
                }
                postep = obj;
                notifyAll();
            }
            d.postepZlecenia(z, obj);
            return true;
        }
        return false;
    }

    /**
     * Przyjmuje potwierdzenie otrzymania zlecenia.
     * @param r potwierdzenie
     * @return <tt>true</tt> jesli potwierdzenie zostalo pobrane.
     * <tt>false</tt> oznacza, ze nie jest oczekiwane potwierdzenie zlecenia.
     */
    public boolean sprawdzPotw(Result r) {
        if (!potw || zlecenie == null) {
            return false;
        }
        SZOBObj z = zlecenie;
        synchronized (this) {
            res = r;
            notifyAll();
        }
        if (dawca != null) {
            dawca.potwierdzenie(z, r);
        }
        return true;
    }

    /**
     * Wysyla kolejne zlecenia i czeka na ich raport lub potwierdzenie.
     * Kazdy odebrany postep przedluza oczekiwanie o <tt>limitCzasu</tt>.
     */
    @Override
    public void run() {
        try {
            synchronized (this) {
                while (true) {
                    if (zlecenie == null) {
                        wait();
                        continue;
                    }
                    try {
                        szob.sendObject(zlecenie);
                    } catch (Exception E) {
                        E.printStackTrace();
                        // od razu powiadamiamy o niepowodzeniu
                        SZOBObj rap = new SZOBObj(zlecenie.name, zlecenie.type);
                        rap.rodzaj = zlecenie.rodzaj;
                        rap.time = zlecenie.time;
                        rap.setValue(RAPORTZLECENIA_ID, new Result(E));
                        rap.setValue(zlecenie.getValue());
                        if (dawca != null) {
                            dawca.raportZlecenia(zlecenie, rap);
                        }
                        zlecenie = null;
                        continue;
                    }

                    do {
                        postep = null;
                        wait(limitCzasu);
                    } while (postep != null);

                    if (potw) {
                        if (res == null) { // brak potwierdzenia
                            dawca.potwierdzenie(zlecenie, new Result("Brak potwierdzenia"));
                        }
                    } else if (raport == null && dawca != null) { // brak raportu ze zlecenia
                        SZOBObj rap = new SZOBObj(zlecenie.name, zlecenie.type);
                        rap.rodzaj = zlecenie.rodzaj;
                        rap.time = zlecenie.time;
                        rap.setValue(RAPORTZLECENIA_ID, new Result("Brak potwierdzenia"));
                        rap.setValue(zlecenie.getValue());
                        dawca.raportZlecenia(zlecenie, rap);
                    }
                    zlecenie = null;
                }
            }
        } catch (InterruptedException ie) {
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
