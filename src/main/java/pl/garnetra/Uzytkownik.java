/*
 * Holds one user account with its display and contact data, permission lists and object rights. It
 * converts the account to and from a keyed SZOBObj through toSZOBObj and fromSZOBObj. It also
 * writes and reads a positional binary stream through writeTo and readFrom, whose field order must
 * match on both sides. Both loaders sort uprObie because sprawdzPrawoDoObiektu binary-searches it,
 * and null there means unrestricted. sprawdzUpr checks string permissions as whole-id regular
 * expressions, with "admin" as a catch-all, and getAdminInstance fills every list with wildcards;
 * toString computes the display name lazily and caches it in nazwaWys.
 */
package pl.garnetra;

import java.awt.Component;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.Login;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Param;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;

public class Uzytkownik extends Login {

    /**
     * Numbers of the objects this user may access. The loaders sort it after loading so
     * sprawdzPrawoDoObiektu can binary-search it, and null means no restriction at all.
     */
    public int uprObie[];
    /**
     * Entries in these lists are regular expressions checked by sprawdzUpr, and a literal "admin"
     * entry lets every id through for the list it is in.
     */
    public List<String> uprSchem = new ArrayList<String>();
    public List<String> uprRap = new ArrayList<String>();
    public List<String> uprInne = new ArrayList<String>();
    public int nruzy;
    /**
     * A value of 255 (0xFF) grants every object in sprawdzPrawoDoObiektu, and the binary form
     * keeps only its low 8 bits.
     */
    public int status;
    public int grupa = 0;
    public String nazwaWys, telefon, imie, nazwisko, email;
    /**
     * Taken when the instance is created and exported as the SZOBObj time.
     */
    public long loginTime = System.currentTimeMillis();
    /**
     * writeTo sends innePar only when this is true; otherwise the stream carries a single 0 byte
     * in its place.
     */
    public boolean wyslijPar = false;
    public Atrybuty innePar = new Atrybuty();
    // obsługa obiektu SZOBObj
    private static final String UPROBIE="uprobie",  UPRSCHEM="uprschem",  UPRINNE="uprinne",  UPRRAP="uprrap",  HASLO="haslo",
            NRKLI = "nrkli", STATUS = "status", GRUPA = "grupa", TYP = "typ", IMIE = "imie", NAZWISKO = "nazwisko", TELEFON = "telefon",
            EMAIL = "email", INNE = "inne";

    /**
     * Every constructor goes through here so the inherited id is set, and writeTo emits that id as
     * its first byte.
     */
    public Uzytkownik() {
        id = 26;
    }

    public Uzytkownik(String name) {
        this();
        this.name = name;
        nazwaWys = name;
    }

    /**
     * Copies only name and type from the login, so the password and all other fields stay unset.
     */
    public Uzytkownik(Login login) {
        this();
        name = login.name;
        type = login.type;
    }

    /**
     * Builds the keyed form that fromSZOBObj reads back. innePar is added only when non-empty. An
     * absent or empty uprObie removes its key, so it reads back as null, which means unrestricted
     * access.
     */
    public SZOBObj toSZOBObj() {
        SZOBObj obj = new SZOBObj();
        obj.rodzaj = 9;
        obj.name = name;
        obj.nrob = nruzy;
        obj.time = loginTime;
        obj.setValue(new StringObj("klient"));
        if (nazwaWys != null) {
            obj.setValue("nazwawys", new StringObj(nazwaWys));
        }
        obj.setValue(HASLO, pass);
        obj.setValue(IMIE, imie);
        obj.setValue(NAZWISKO, nazwisko);
        obj.setValue(TELEFON, telefon);
        obj.setValue(EMAIL, email);
        obj.setValue(NRKLI, nrkli);
        obj.setValue(STATUS, status);
        obj.setValue(GRUPA, grupa);
        obj.setValue(TYP, type);
        if (innePar != null && innePar.rozmiar() > 0) {
            Param inne = new Param(innePar);
            obj.setValue(INNE, inne);
        }
        if (uprObie != null && uprObie.length > 0) {
            obj.setValue(UPROBIE, SZOBBuf.fromIntArray(uprObie));
        } else {
            obj.remove(UPROBIE);
        }
        // The three string lists are always written, even when empty.
        obj.setValue(UPRSCHEM, BaseObjectV.fromObjectVector(uprSchem));
        obj.setValue(UPRINNE, BaseObjectV.fromObjectVector(uprInne));
        obj.setValue(UPRRAP, BaseObjectV.fromObjectVector(uprRap));
        return obj;
    }

    /**
     * Each key is read only when present and of the expected type, and defaults are kept
     * otherwise. Any exception turns the whole result into null, so callers must handle that.
     */
    public static Uzytkownik fromSZOBObj(SZOBObj obj) {
        try {
            Uzytkownik k = new Uzytkownik();
            k.name = obj.name;
            k.nruzy = obj.nrob;
            BaseObject bo = obj.getValue(HASLO);
            if (bo != null) {
                k.pass = bo.toString();
            }
            bo = obj.getValue("nazwawys");
            if (bo != null) {
                k.nazwaWys = bo.toString();
            }
            bo = obj.getValue(IMIE);
            if (bo != null) {
                k.imie = bo.toString();
            }
            bo = obj.getValue(NAZWISKO);
            if (bo != null) {
                k.nazwisko = bo.toString();
            }
            bo = obj.getValue(TELEFON);
            if (bo != null) {
                k.telefon = bo.toString();
            }
            bo = obj.getValue(EMAIL);
            if (bo != null) {
                k.email = bo.toString();
            }
            bo = obj.getValue(NRKLI);
            if (bo instanceof IntValue) {
                k.nrkli = ((IntValue) bo).intValue();
            }
            bo = obj.getValue(STATUS);
            if (bo instanceof IntValue) {
                k.status = ((IntValue) bo).intValue();
            }
            bo = obj.getValue(GRUPA);
            if (bo instanceof IntValue) {
                k.grupa = ((IntValue) bo).intValue();
            }
            bo = obj.getValue(TYP);
            if (bo instanceof NumberValue) {
                k.type = ((NumberValue) bo).byteValue();
            }
            bo = obj.getValue(INNE);
            if (bo instanceof Param) {
                k.innePar = ((Param) bo).atrybuty();
            }
            BaseObject o = obj.getValue(UPROBIE);
            if (o instanceof SZOBBuf) {
                SZOBBuf buf = (SZOBBuf) o;
                // An empty buffer leaves uprObie null. The sort is required by the binary search
                // in sprawdzPrawoDoObiektu.
                if (buf.bufor.limit() > 0) {
                    k.uprObie = buf.toIntArray();
                    Arrays.sort(k.uprObie);
                }
            }
            o = obj.getValue(UPRSCHEM);
            if (o instanceof BaseObjectV) {
                BaseObjectV bov = (BaseObjectV) o;
                uprFromOBV(k.uprSchem, bov);
            }
            o = obj.getValue(UPRINNE);
            if (o instanceof BaseObjectV) {
                BaseObjectV bov = (BaseObjectV) o;
                uprFromOBV(k.uprInne, bov);
            }
            o = obj.getValue(UPRRAP);
            if (o instanceof BaseObjectV) {
                BaseObjectV bov = (BaseObjectV) o;
                uprFromOBV(k.uprRap, bov);
            }
            return k;
        } catch (Exception E) {
            return null;
        }
    }

    /**
     * Replaces the list contents with the string form of each vector element, so entries already
     * in the list are dropped.
     */
    private static void uprFromOBV(List<String> upr, BaseObjectV bov) {
        upr.clear();
        Iterator<BaseObject> enu = bov.v.iterator();
        while (enu.hasNext()) {
            upr.add(enu.next().toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two users are equal when both name and password match. An instance with a null name or
        // password equals nothing, not even itself.
        if (obj instanceof Uzytkownik) {
            Uzytkownik k = (Uzytkownik) obj;
            if ((name == null) || (pass == null)) {
                return false;
            }
            return name.equals(k.name) && pass.equals(k.pass);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which stays consistent with equals because equal users share a
        // name.
        int hash = 7;
        hash = 71 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }
    // 	statyczne metody sprawdzające uprawnienia
    public static boolean sprawdzUpr(String uprId, List<String> upr, Component c) {
        // Each entry is a regular expression that must match the whole id, so ".*" allows anything
        // and "rap.*" allows "rap1" but not "xrap". On denial a warning dialog is shown only when
        // a parent component is given.
        Iterator<String> iter = upr.iterator();
        while (iter.hasNext()) {
            String uprI = iter.next();
            if ("admin".equals(uprI) || uprId.matches(uprI)) {
                return true;
            }
        }
        if (c != null) {
            infoBrakUprawnien(c);
        }
        return false;
    }

    /**
     * Same check, but it never shows a dialog.
     */
    public static boolean sprawdzUpr(String uprId, List<String> upr) {
        return sprawdzUpr(uprId, upr, null);
    }

    public static void infoBrakUprawnien(Component c) {
        JOptionPane.showMessageDialog(c, "Brak uprawnień", "Uprawnienia", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Exact membership only: patterns and "admin" are not interpreted here.
     */
    public static boolean maUpr(String uprId, List<String> upr) {
        return upr.contains(uprId);
    }

    public boolean sprawdzPrawoDoObiektu(KonfOb ob) {
        // Status 255 or a null uprObie means full access. uprObie must be sorted, as both loaders
        // ensure, or the search can miss numbers that are present.
        if ((status == 0xFF) || (uprObie == null)) {
            return true;
        }
        if (ob == null) {
            return false;
        }
        return Arrays.binarySearch(uprObie, ob.nr) >= 0;
    }

    @Override
    public String toString() {
        // Derives and caches the display name once. For example, imie "X" with nazwisko "Y" gives
        // "X Y", imie alone gives "X", and neither falls back to the login name.
        if (nazwaWys == null) {
            if (imie == null && nazwisko == null) {
                nazwaWys = name;
            } else {
                StringBuilder sb = new StringBuilder();
                if (imie != null) {
                    sb.append(imie);
                }
                if (nazwisko != null) {
                    if (imie != null) {
                        sb.append(' ');
                    }
                    sb.append(nazwisko);
                }
                nazwaWys = sb.toString();
            }
        }
        return nazwaWys;
    }

    @Override
    public void writeTo(DataOutput os) throws Exception {
        os.writeByte(id);
        writeString(os, name);
        writeString(os, pass);
        os.writeByte(type);
        writeString(os, nazwaWys);
        os.writeInt(nruzy);
        os.writeInt(nrkli);
        // write keeps the low 8 bits, so 255 survives as the unsigned byte that readFrom reads.
        os.write(status);
        if ((innePar.rozmiar() == 0) || !wyslijPar) {
            os.writeByte(0);
        } else {
            Param par = new Param(innePar);
            par.writeTo(os);
        }
        writeVector(os, uprInne);
        writeAsBuffer(os, uprObie);
        writeVector(os, uprRap);
        writeVector(os, uprSchem);
    }

    /**
     * Reading starts at the name, so the id byte written first by writeTo has to be consumed
     * before this is called. Only a Param result from the nested read fills innePar.
     */
    public static BaseObject readFrom(DataInput is) throws Exception {
        Uzytkownik u = new Uzytkownik();
        u.name = readString(is);
        u.pass = readString(is);
        u.type = is.readByte();
        u.nazwaWys = readString(is);
        u.nruzy = is.readInt();
        u.nrkli = is.readInt();
        u.status = is.readUnsignedByte();
        BaseObject obj = BaseObject.readFrom(is);
        if (obj instanceof Param) {
            Param par = (Param) obj;
            u.innePar = par.atrybuty();
            par = null;
        }
        u.uprInne = readVector(is);
        u.uprObie = BaseObject.readAsBuffer(is);
        if (u.uprObie != null) {
            // Sorted so sprawdzPrawoDoObiektu can binary-search it.
            Arrays.sort(u.uprObie);
        }
        u.uprRap = readVector(is);
        u.uprSchem = readVector(is);
        return u;
    }

    private static void writeVector(DataOutput os, List<String> v) throws Exception {
        // The count is a single byte, so longer lists wrap: 300 entries give a count of 44, and
        // only the first 44 strings are written.
        int s = v.size() & 0xFF;
        os.write(s);
        for (int i = 0; i < s; i++) {
            writeString(os, v.get(i));
        }
    }

    /**
     * Reads the one-byte unsigned count, then that many strings.
     */
    private static List<String> readVector(DataInput is) throws Exception {
        List<String> v = new ArrayList<String>();
        int s = is.readUnsignedByte();
        for (int i = 0; i < s; i++) {
            v.add(readString(is));
        }
        return v;
    }

    /**
     * Turns the given user, or a new one, into the superadministrator: wildcard patterns in every
     * list, "admin" in uprInne, no object list, status 255 and nruzy -1. Entries are appended, so
     * calling it twice on one instance duplicates them.
     */
    public final static Uzytkownik getAdminInstance(Uzytkownik uzy) {
        Uzytkownik U = uzy;
        if (U == null) {
            U = new Uzytkownik();
        }
        U.nazwaWys = "Superadministrator";
        String s = ".*";
        U.uprInne.add(s);
        U.uprInne.add("admin");
        U.uprObie = null;
        U.uprRap.add(s);
        U.uprSchem.add(s);
        U.status = 255;
        U.nruzy = -1;
        return U;
    }

    /**
     * These two factories delegate to Klient for the system and anonymous users.
     */
    public final static Uzytkownik getSystemInstance() {
        return Klient.getSystemKlient();
    }

    public final static Uzytkownik getAnonimInstance() {
        return Klient.getAnonimKlient();
    }
}
