/*
 * Keeps string properties in an Atrybuty store, filled from Properties, from one pair or from a
 * stream. Writes them as a tag byte, an int count and key/value string pairs, or as a flat JSON
 * object. Getters return stored values as text via String.valueOf, or null when absent.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;

import pl.garnetra.Atrybuty;

public class Param extends BaseObject {

	private final Atrybuty attributes;

	public Param(Properties p) {
		int s = p.size();
		attributes = new Atrybuty(s);
        // propertyNames also lists keys from the Properties defaults, and getProperty resolves
        // them, so default entries are copied too.
        Enumeration<?> ns = p.propertyNames();
        while (ns.hasMoreElements()) {
			String k = (String) ns.nextElement();
			String v = p.getProperty(k);
			if (v != null) {
				attributes.ustaw(k, v);
			}
		}
		id = 16;
	}

	public Param(Atrybuty attributes){
		this.attributes = attributes;
		id = 16;
	}
        
	public Param() {
		attributes = new Atrybuty();
		id = 16;
	}

	public Param(int s) {
		if (s > 0) {
			attributes = new Atrybuty(s);
		} else {
			attributes = new Atrybuty();
		}
		id = 16;
	}

	public Param(String key, String val) {
		attributes = new Atrybuty(key, val);
                
		id = 16;
	}

	/**
	 * Reading starts at the count, after the tag byte that writeTo emits; pairs with a null key or
	 * value are dropped, so fewer than n entries may be kept.
	 */
	public static BaseObject readFrom(DataInput is) throws Exception {
		int n = is.readInt();
		Param prm = new Param(n);
		for (int i = 0; i < n; i++) {
			String k = readString(is);
			String v = readString(is);
			if (k != null && v != null) {
				prm.setProperty(k, v);
			}
		}
		return prm;
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		int n = attributes.rozmiar();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			// String.valueOf turns a null key or value into the text "null", so it comes back as
			// that string rather than as null.
			writeString(out, String.valueOf(attributes.klucz(i)));
			writeString(out, String.valueOf(attributes.wartosc(i)));
		}
	}

        public void writeToJSON(Writer out) throws Exception {
            out.write('{');
		int r = attributes.rozmiar();
		for (int i = 0; i<r; i++) {
			// A comma goes before every entry after the first, so an empty store yields {}.
			if(i>0) out.write(',');
                        writeToJSON(out, attributes.klucz(i).toString(), attributes.wartosc(i));
		}
		out.write('}');
	}
        
	public String getProperty(String key) {
		Object o = attributes.wartosc(key);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	public String getProperty(int index) {
		Object o = attributes.wartosc(index);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	public String getKey(int index) {
		Object o = attributes.klucz(index);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	public String setProperty(String key, String val) {
		Object o = attributes.ustaw(key, val);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	public String remove(String key) {
		Object o = attributes.usun(key);
		if (o == null) {
			return null;
		}
		return String.valueOf(o);
	}

	public int size() {
		return attributes.rozmiar();
	}

	@Override
	public Param clone() {
		return new Param(attributes.clone());
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
        
        /**
         * Returns the live store, so changes made through it change this Param.
         */
        public Atrybuty atrybuty() {
            return attributes;
        }

}
