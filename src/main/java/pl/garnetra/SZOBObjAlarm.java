package pl.garnetra;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.ByteValue;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.SZOBObj;

/**
 * Obiekty stworzone na potrzeby przesylania alarmow i
 * przechowywania przychodzacych alarmow.
 */
public class SZOBObjAlarm {

    /** 0. stan alarmu nowego */
    public static final byte NOWY = 0;
    /** 1. stan alarmu zarejestrowanego */
    public static final byte ZAREJESTROWANY = 1;
    /** 2. stan alarmu oznaczajacy przekroczenie limitu */
    public static final byte PRZEKROCZONY = 2;
    /** 3. stan alarmu wykonanego */
    public static final byte WYKONANY = 3;
    /** 4. stan alarmu wykonanego z bledem */
    public static final byte WYKONANY_BLAD = 4;
    /** 5. stan alarmu gdy zostal ignorowany */
    public static final byte IGNOROWANY = 5;
    
    /** -1 stan alarmu, ktory zostal usuniety. */
    public static final byte USUNIETY = -1;

    /** Typy alarmu. Typy systemowe zaczynaja sie od 1:<br/>
     * <tt>AL_SYSTEMOWY</tt> - zostal wygenerowany przez system w trakcie jego pracy<br/>
     * <tt>AL_MODULU</tt> - specyficzne oznaczenia przez moduly systemowe<br/>
     * <tt>AL_OBIEKTU</tt> - informacje o stanie obiektu w jakim sie znajduje
     * */
    public static final byte AL_SYSTEMOWY = 1;
    public static final byte AL_MODULU = 2;
    public static final byte AL_OBIEKTU = 3;
    public static final byte AL_STANU = 4;

    /** Typowo wypelniane pola klasy */
    public int nral;
    public int nrob;
    public int nruzy;
    public byte rodzaj;
    public byte typ;
    public byte flagi;
    public byte poz;
    public String nazwa;
    public String opis;
    public String tresc;
    public String zrodlo;
    public long czas;
    // dodatkowe, ktore sa mozliwe
    public String nazwa_ob;
    public String typ_ob;
    public byte stan = NOWY;
    public String info;
    public String blad;
    /** Obiekt danych alarmu */
    public BaseObject w;

    public SZOBObjAlarm() {
    }

    public SZOBObjAlarm(String tresc) {
        this.tresc = tresc;
        this.czas = System.currentTimeMillis(); // domyslny czas
    }

    public SZOBObjAlarm(String tresc, byte typ) {
        this(tresc);
        this.typ = typ;
    }

    public static SZOBObjAlarm fromSZOBObj(SZOBObj obj) {
        SZOBObjAlarm al = new SZOBObjAlarm();
        SZOBObjUtil util = new SZOBObjUtil(obj);

        al.nazwa = obj.name;
        al.opis = util.getString("o");
        al.tresc = util.getString("t");
        al.nazwa_ob = util.getString("n");
        al.typ_ob = obj.type;
        al.info = util.getString("i");
        al.blad = util.getString("b");
        al.zrodlo = util.getString("z");
        al.typ = obj.typw;
        al.rodzaj = obj.zrodlo;
        al.stan = (byte) util.getInt("s",0);
        al.poz = (byte) util.getInt("p",0);
        al.flagi = (byte) util.getInt("f",0);
        al.nral = obj.nrob;
        al.nrob = obj.w;
        al.nruzy = util.getInt("nruzy",0);
        al.czas = obj.time;
        al.w = obj.getValue("w");
        return al;
    }

    public SZOBObj toSZOBObj() {
        SZOBObj obj = new SZOBObj();
        obj.rodzaj = 8;
        obj.name = nazwa;
        obj.setValue("o", opis);
        obj.setValue("t", tresc);
        obj.setValue("n", nazwa_ob);
        obj.type = typ_ob;
        obj.setValue("i", info);
        obj.setValue("b", blad);
        obj.setValue("z", zrodlo);
        obj.typw = typ;
        obj.zrodlo = rodzaj;
        if (stan != NOWY) {
            obj.setValue("s", new ByteValue(stan));
        }
        if (poz != 0) {
            obj.setValue("p", new ByteValue(poz));
        }
        if (flagi != 0) {
            obj.setValue("f", new ByteValue(flagi));
        }
        obj.w = nrob;
        obj.nrob = nral;
        if (nruzy != 0) {
            obj.setValue("nruzy", new IntValue(nruzy));
        }
        obj.time = czas;
        obj.setValue("w", w);
        return obj;
    }

    /**
     * Kod skrotu liczony z tych samych pol co w <tt>equals</tt>.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + this.typ;
        hash = 17 * hash + (this.tresc != null ? this.tresc.hashCode() : 0);
        hash = 17 * hash + (this.nazwa_ob != null ? this.nazwa_ob.hashCode() : 0);
        return hash;
    }

    /**
     * Alarmy sa rowne, gdy maja ten sam typ, tresc i nazwe obiektu;
     * czas nie jest porownywany.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SZOBObjAlarm other = (SZOBObjAlarm) obj;
        if (this.typ != other.typ) {
            return false;
        }
        if ((this.tresc == null) ? (other.tresc != null) : !this.tresc.equals(other.tresc)) {
            return false;
        }
        if ((this.nazwa_ob == null) ? (other.nazwa_ob != null) : !this.nazwa_ob.equals(other.nazwa_ob)) {
            return false;
        }
        return true;
    }
}
