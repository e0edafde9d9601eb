/*
 * Holds the configuration of one object and converts it to and from an SZOBObj whose entries are
 * keyed by the string constants below. fromSZOBObj reads each key through SZOBObjUtil and returns
 * null on any failure; toSZOBObj writes the fields back, leaving out some keys when their value is
 * null or zero. The obiekty buffer is a list of object numbers that the search helpers read as
 * ints after rewinding it. toJSON writes a subset of the fields, and equals compares only name and
 * type.
 */
package pl.garnetra;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Harm;
import pl.garnetra.object.Param;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.HarmSystemowy;

public class KonfOb {

    public int nr;//Numer obiektu
    public byte rodzaj;//Rodzaj obiektu
    public String kod;
    public String name;//Nazwa klucza
    public String type;//Nazwa typu obiektu
    public String agent;//Nazwa agenta
    public int status = 0;
    public int grupa = 0;
    public int archiwum = 0;
    public boolean kolekcjonowany = true;
    public long okres;
    public boolean statyczny = false;
    public Atrybuty konf;
    public Params ustawiania;
    public List<Harm> harm = new ArrayList<>(4);//Harmonogramy - puste: nie ma zadnych
    public int lacze;//Nr Laczea
    public String laczeN;//Nazwa laczea
    /**
     * Read as a sequence of ints through asIntBuffer; the search methods rewind it first, so its
     * position is not preserved.
     */
    public ByteBuffer obiekty;//IntBuffer: Numery obiektow
    /**
     * Filled from the "p" list, at most six entries; toSZOBObj writes all six back only when at
     * least one is non-null.
     */
    public final String[] p = new String[6];//parametry (sa indeksowane nr 0-5)
    /**
     * Stored under "w" only when not all three are zero, so all-zero values round-trip as an
     * absent key.
     */
    public final int[] w = new int[3];//wartosci

    public final static String agentS = "agent";
    private final static String collectS = "collect";
    private final static String periodS = "period";
    private final static String staticS = "static";
    private final static String configS = "config";
    private final static String harmsS = "harms";
    private final static String laczeS = "lacze";
    /**
     * Same text as laczeS, so lacze and laczeN are read from one key, once as an int and once as a
     * string.
     */
    private final static String laczeNS = "lacze";
    private final static String grupaS = "grupa";
    private final static String statusS = "status";
    private final static String OBIEKTY = "obiekty";
    private final static String USTAWIENIA = "ustawienia";
    private final static String KOD = "kod";
    private final static String ARCHIWUM = "archiwum";
    private final static String P = "p";
    private final static String W = "w";

    public KonfOb(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Stworz KonfOb z SZOBObj <br>
     * W przypadku bledu zwraca {@code null}
     */
    public static KonfOb fromSZOBObj(SZOBObj obj) {
        try {
            KonfOb objConf = new KonfOb();
            SZOBObjUtil util = new SZOBObjUtil(obj);
            objConf.rodzaj = obj.rodzaj;
            objConf.nr = obj.nrob;
            objConf.name = obj.name;
            objConf.type = obj.type;
            objConf.kod = util.getString(KOD);
            objConf.agent = util.getString(agentS);
            // An empty agent becomes null, so toSZOBObj then removes the key instead of storing an
            // empty string.
            if (objConf.agent != null && objConf.agent.length() == 0) {
                objConf.agent = null;//Empty = null
            }
            objConf.kolekcjonowany = util.getBool(collectS);
            objConf.okres = util.getLong(periodS, 0L);
            objConf.statyczny = util.getBool(staticS);
            objConf.lacze = util.getInt(laczeS, 0);
            objConf.laczeN = util.getString(laczeNS);
            objConf.grupa = util.getInt(grupaS, 0);
            objConf.status = util.getInt(statusS, 0);
            objConf.archiwum = util.getInt(ARCHIWUM, 0);
            BaseObject bo = util.get(configS);
            if (bo instanceof Param) {
                Param param = (Param) bo;
                objConf.konf = param.atrybuty();
            }
            // Settings are read straight from the object through getValue rather than through
            // util.
            bo = obj.getValue(USTAWIENIA);
            if (bo instanceof Params) {
                objConf.ustawiania = (Params)bo;
            }
            bo = util.get(OBIEKTY);
            if (bo instanceof SZOBBuf) {
                SZOBBuf szobBuf = (SZOBBuf) bo;
                objConf.obiekty = szobBuf.bufor;
            }
            // A value of another type throws ClassCastException, which the catch below turns into
            // a null result.
            Params p = (Params) util.get(P);
            if (p != null) {
                // Only StringObj entries are copied; other entries leave that slot null.
                for (int i = 0; i < objConf.p.length && i < p.size(); i++) {
                    BaseObject o = p.get(i);
                    if (o instanceof StringObj) {
                        StringObj strO = (StringObj) o;
                        objConf.p[i] = strO.str;
                    }
                }
            }
            SZOBBuf w = (SZOBBuf) util.get(W);
            if (w != null) {
                IntBuffer ib = w.bufor.asIntBuffer();
                // Reads at most three ints from the start of the view; any further ints are
                // ignored.
                while (ib.remaining() > 0 && ib.position() < 3) {
                    objConf.w[ib.position()] = ib.get();
                }
            }
            BaseObject o = util.get(harmsS);
            if (o instanceof BaseObjectV) {
                BaseObjectV boV = (BaseObjectV) o;
                // Text entries become HarmSystemowy built from the string, Harm entries are added
                // as they are, and anything else is dropped.
                boV.v.forEach(boi -> {
                    if (boi instanceof StringObj) {
                        objConf.harm.add(new HarmSystemowy(((StringObj) boi).str));
                    } else if (boi instanceof Harm) {
                        objConf.harm.add((Harm) boi);
                    }
                });
            }
            return objConf;
        } catch (Exception e) {
            System.out.println("ObjConf fromSZOBObj:" + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ustaw obiekty jako buffer zawierajacy numer tylko jednego obiektu
     */
    public void ustawObiekty(int nr) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        IntBuffer ib = buf.asIntBuffer();
        // The int goes through the view in the buffer's default big-endian order into bytes 0 to
        // 3.
        ib.put(nr);
        buf.rewind();
        obiekty = buf;
    }

    /**
     * @return obiekty zawieraja tylko numer nr
     */
    public boolean znajdzObiektWylacznie(int nr) {
        if (obiekty == null) {
            return false;
        }
        obiekty.rewind();
        IntBuffer ib = obiekty.asIntBuffer();
        // True only when the buffer holds exactly one int (a trailing partial int is not counted)
        // and it equals nr.
        if (ib.remaining() == 1) {
            return ib.get() == nr;
        }
        return false;
    }

    /**
     * @return obiekty zawieraja numer nr
     */
    public boolean znajdzObiekt(int nr) {
        if (obiekty == null) {
            return false;
        }
        obiekty.rewind();
        IntBuffer ib = obiekty.asIntBuffer();
        // Linear scan over every whole int of the buffer.
        while (ib.remaining() > 0) {
            if (ib.get() == nr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stworz SZOBObj z KonfOb
     */
    public static SZOBObj toSZOBObj(KonfOb conf) {
        final SZOBObj obj = new SZOBObj(conf.name, conf.type);
        obj.rodzaj = conf.rodzaj;
        SZOBObjUtil util = new SZOBObjUtil(obj);
        // A null agent removes the key, the counterpart of the empty-to-null step in fromSZOBObj.
        if (conf.agent == null) {
            util.remove(agentS);
        } else {
            util.setString(agentS, conf.agent);
        }
        util.setString(conf.type);
        util.setBool(collectS, conf.kolekcjonowany);
        util.setLong(periodS, conf.okres);
        util.setBool(staticS, conf.statyczny);
        util.setInt(statusS, conf.status);
        util.setInt(ARCHIWUM, conf.archiwum);
        util.setString(KOD, conf.kod);
        util.setInt(grupaS, conf.grupa);
        util.setInt(laczeS, conf.lacze);
        if (conf.konf != null) {
            util.set(configS, new Param(conf.konf));
        }
        if (conf.ustawiania != null) {
            obj.setValue(USTAWIENIA, conf.ustawiania);
        }
        if (conf.obiekty != null) {
            util.set(OBIEKTY, new SZOBBuf(conf.obiekty));
        }
        // Schedules are always written, even as an empty list.
        util.set(harmsS, new BaseObjectV(conf.harm));
        obj.nrob = conf.nr;
        if (!(conf.w[0] == 0 && conf.w[1] == 0 && conf.w[2] == 0)) {
            // Puts through the int view leave bb's own position at zero, so the three ints are
            // readable from the start.
            ByteBuffer bb = ByteBuffer.allocateDirect(12);
            IntBuffer ib = bb.asIntBuffer();
            ib.put(conf.w[0]);
            ib.put(conf.w[1]);
            ib.put(conf.w[2]);
            util.set(W, new SZOBBuf(bb));
        }
        CHECK:
        for (int i = 0; i < 6; i++) {
            if (conf.p[i] == null) {
                continue;
            }
            Params p = new Params(conf.p.length);
            for (int j = 0; j < conf.p.length; j++) {
                StringObj strO = new StringObj();
                strO.str = conf.p[j];
                p.add(strO);
            }
            util.set("p", p);
            break CHECK;
        }
        return obj;
    }

    /**
     * Writes name, type, status, id, rodzaj and config as one JSON object; config is produced by
     * Param.writeToJSON around konf.
     */
    public void toJSON(Writer wr) throws IOException, Exception {
        wr.write('{');
        wr.write('"');
        wr.write("name");
        wr.write("\":\"");
        wr.write(name);
        wr.write('"');
        wr.write(',');
        wr.write('"');
        wr.write("type");
        wr.write("\":\"");
        wr.write(type);
        wr.write('"');
        wr.write(',');
        wr.write('"');
        wr.write(statusS);
        wr.write("\":");
        wr.write(String.valueOf(status));
        wr.write(',');
        wr.write('"');
        wr.write("id");
        wr.write("\":");
        wr.write(String.valueOf(nr));
        wr.write(',');
        wr.write('"');
        wr.write("rodzaj");
        wr.write("\":");
        wr.write(String.valueOf(rodzaj));
        wr.write(',');
        Param par = new Param(this.konf);
        wr.write('"');
        wr.write("config");
        wr.write("\":");
        par.writeToJSON(wr);
        wr.write('}');
    }

    /**
     * Zamien liczby rozdzielone spacja na tablice
     *
     * @return null - brak (s == null, pusty lub "?")
     */
    public static byte[] getArray(String s) {
        // Turns "1 5 30" into {1, 5, 30}; each token is parsed as a signed byte, so a value over
        // 127 or an empty token from two adjacent spaces throws NumberFormatException.
        if (s == null || "?".equals(s) || s.length() == 0) {
            return null;
        }
        String[] strArr = s.split(" ");
        if (strArr == null || strArr.length == 0) {
            return null;
        }
        byte[] arr = new byte[strArr.length];
        for (byte i = 0; i < strArr.length; i++) {
            arr[i] = Byte.parseByte(strArr[i]);
        }
        return arr;
    }

    private KonfOb() {
    }

    @Override
    public int hashCode() {
        // Combines name, type, agent, both flags, period, konf, harm and lacze with multiplier 29;
        // the period's two 32-bit halves are folded with XOR.
        int hash = 5;
        hash = 29 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 29 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 29 * hash + (this.agent != null ? this.agent.hashCode() : 0);
        hash = 29 * hash + (this.kolekcjonowany ? 1 : 0);
        hash = 29 * hash + (int) (this.okres ^ (this.okres >>> 32));
        hash = 29 * hash + (this.statyczny ? 1 : 0);
        hash = 29 * hash + (this.konf != null ? this.konf.hashCode() : 0);
        hash = 29 * hash + (this.harm != null ? this.harm.hashCode() : 0);
        hash = 29 * hash + this.lacze;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        KonfOb other = (KonfOb) obj;
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type)) {
            return false;
        }
        return true;//Porownuj tylko name i type
    }

}
