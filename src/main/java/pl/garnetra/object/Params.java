/*
 * Maps string keys, including the null key named root, to BaseObject values. Serializes them as a
 * tag byte and a compact entry count, then each key followed by the value's own tagged encoding,
 * or a 0 byte for a non-BaseObject value. readFrom rebuilds the map by passing each value to
 * BaseObject.readFrom, set wraps plain Java values into object types, and writeToJSON emits a
 * nested JSON object.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.Writer;

import pl.garnetra.Atrybuty;

public class Params extends BaseObject {
    private final Atrybuty attributes;

    public Params() {
        attributes = new Atrybuty();
        id = 23;
    }

    public Params(String k, Object w) {
        this();
        if (w instanceof BaseObject)
            attributes.ustaw(k, (BaseObject) w);
        else if (w != null)
            attributes.ustaw(k, new StringObj(w));
    }


    public Params(Atrybuty attributes){
            this.attributes = attributes;
            id = 23;
    }

    public Params(int s) {
            attributes = new Atrybuty(s);
            id = 23;
    }

    public Params(BaseObject obj) {
        this(1);
        attributes.ustaw(root, obj);
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
            out.writeByte(id);
            int r = attributes.rozmiar();
            // Counts below 255 take one byte; larger ones write 255 and then the excess as an int.
            // For example, 300 becomes 255 and 45, which readFrom adds back to 300.
            if (r >= 255) {
                out.writeByte(255);
                out.writeInt(r - 255);
            } else
                out.writeByte(r);
            for(int i = 0; i<r; i++) {
                writeString(out, attributes.klucz(i));
                Object o = attributes.wartosc(i);
                if (o instanceof BaseObject) {
                    BaseObject obj = (BaseObject) o;
                    obj.writeTo(out);
                } else
                    out.writeByte(0); //End of object
            }
    }

    public void writeToJSON(Writer out) throws Exception {
            out.write('{');
            int r = attributes.rozmiar();
            int p = 0;
            for (int i = 0; i<r; i++) {
                Object o = attributes.wartosc(i);
                Object k = attributes.klucz(i);
                // Entries with a null key or a non-BaseObject value are left out, and p counts
                // only the entries written, so commas stay correct.
                if(k==null || !(o instanceof BaseObject)) {
                    continue;
                }
                if(p++>0) {
                    out.write(',');
                }
                writeString(out, k);
                out.write(':');
                // Integer, float and long objects are written as bare numbers; nested Params
                // recurse into a nested object, and anything else goes through writeString.
                if(o instanceof SZOBInteger) {
                    SZOBInteger szobInt = (SZOBInteger) o;
                    out.write(String.valueOf(szobInt.intValue()));
                } else if(o instanceof SZOBFloat) {
                    SZOBFloat szobF = (SZOBFloat) o;
                    out.write(String.valueOf(szobF.floatValue()));
                } else if(o instanceof LongValue) {
                    LongValue longV = (LongValue) o;
                    out.write(String.valueOf(longV.v));
                } else if(o instanceof Params) {
                    Params pr = (Params) o;
                    pr.writeToJSON(out);
                } else
                    writeString(out, o);
                
            }
            out.write('}');
    }
    
    public static BaseObject readFrom(DataInput is) throws Exception {
        // readUnsignedByte keeps the 255 marker positive, so the extended count can be added to
        // it.
        int size = is.readUnsignedByte();
        if (size == 255) size += is.readInt();
        Params prms = new Params(size);
        for (int i = 0; i < size; i++) {
            try {
                String key = readString(is);
                BaseObject obj = (BaseObject) BaseObject.readFrom(is);
                // A null object is skipped; a value read with a null key goes through
                // attributes.dodaj rather than set.
                if(obj!=null)
                    if (key == null)
                        prms.attributes.dodaj(obj);
                    else
                        prms.set(key, obj);
            } catch(EOFException eof) {
                // A stream that ends mid-map is not an error here: the entries read so far are
                // returned.
                return prms;
            }
        }
        return prms;
    }

    /**
     * The null key; get() and set(BaseObject) store and look up the unnamed value under it, as the
     * single-object constructor does.
     */
    public final static String root = null;

    public BaseObject get() {
        return get(root);
    }

    public BaseObject get(String s) {
        return (BaseObject) attributes.wartosc(s);
    }
    
    public BaseObject get(int ind) {
        return (BaseObject) attributes.wartosc(ind);
    }
    
    
    public void set(BaseObject obj) {
        set(root, obj);
    }

    /**
     * Values are normalized: BaseObjects are stored as given, Integers become IntValue, other
     * non-null values become StringObj, and null removes the key. Unlike this, the two-argument
     * constructor wraps an Integer in StringObj and stores nothing for null.
     */
    public void set(String key, Object obj) {
        if (obj instanceof BaseObject) {
            attributes.ustaw(key, (BaseObject) obj);
        } else if(obj instanceof Integer) {
            attributes.ustaw(key, new IntValue(((Integer)obj).intValue()));
        } else if (obj != null) {
            attributes.ustaw(key, new StringObj(obj));
        } else {
            attributes.usun(key);
        }
    }

    public void add(BaseObject obj) {
        attributes.dodaj(obj);
    }

    public synchronized int size() {
        return attributes.rozmiar();
    }

    public synchronized void clear() {
        attributes.wyczysc();
    }

    public BaseObject remove(String k) {
        Object o = attributes.usun(k);
        if(o instanceof BaseObject) {
            return (BaseObject) o;
        }
        return null;
    }

    @Override
    public Params clone() {
        Params p = new Params(attributes.clone());
        return p;
    }
    
    @Override
    public synchronized String toString()
    {
        // With one entry, only its value's text is returned, without the key; an empty map gives
        // "".
        if (attributes.rozmiar() == 0) {
            return "";
        }
        if (attributes.rozmiar() == 1) {
            return String.valueOf(attributes.wartosc(0));
        }
        return attributes.toString();
    }

    public Atrybuty atrybuty() {
        return attributes;
    }
}
