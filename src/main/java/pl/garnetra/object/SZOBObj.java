/*
 * Describes a named, typed entry stamped with its creation time in milliseconds, with an optional
 * Params payload, nrob, and a byte rodzaj taken from the *_TYPE constants. writeTo and readFrom
 * share one fixed field order: name, type, time, the payload or a 0 byte, nrob, rodzaj, zrodlo,
 * typw, w. Equality and hashing use only name and type.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class SZOBObj extends SZOBValue {

	// rodzaj
	public static final byte OBJCONF_TYPE = 1;
	public static final byte LACZECONF_TYPE = 2;
	public static final byte MODULCONF_TYPE = 3;
	public static final byte AKCJA_TYPE = 4;
	public static final byte OBIEKT_TYPE = 5;
	public static final byte ZADANIE_TYPE = 6;
	public static final byte EVENT_TYPE = 7;
	public static final byte ALARM_TYPE = 8;
	public static final byte KLIENT_TYPE = 9;
	public static final byte MODUL_TYPE = 10;
        public static final byte AKCJACONF_TYPE = 11;
        public static final byte LACZE_TYPE = 12;
        public static final byte MODULDEF_TYPE = 13;
        public static final byte GRUPA_TYPE = 14;
        public static final byte MODULSETTINGS_TYPE = 15;

	public SZOBObj() {
		super();
		time = System.currentTimeMillis();
		id = 6;
	}

	public SZOBObj(String name, String type) {
		this();
		this.name = name;
		this.type = type;
	}

	public SZOBObj(String name, byte rodzaj) {
		this();
		this.name = name;
		this.rodzaj = rodzaj;
	}

	public SZOBObj(byte rodzaj) {
		this();
		this.rodzaj = rodzaj;
	}

	public SZOBObj(int nrob) {
		this();
		this.nrob = nrob;
	}

	public SZOBObj(String name, String type, BaseObject value) {
		this(name, type);
		if (value != null) {
			// The single value is wrapped in a Params under the root key, so get() on the payload
			// returns it.
			this.value = new Params(value);
		}
	}

	public SZOBObj(String name, byte rodzaj, BaseObject value) {
		this(name, rodzaj);
		if (value != null) {
			this.value = new Params(value);
		}
	}

	public SZOBObj(String name, String type, Params prs) {
        // Sets the same time and tag as the no-argument constructor, then hands the Params to
        // setParams.
        time = System.currentTimeMillis();
        id = 6;
		this.name = name;
		this.type = type;
        setParams(prs);
    }

	public int nrob = 0;
	public String name;
	public String type;
	public byte rodzaj = 0;

	public static BaseObject readFrom(DataInput is) throws Exception {
		SZOBObj r = new SZOBObj();
		r.name = readString(is);
		r.type = readString(is);
		r.time = is.readLong();
		BaseObject o = BaseObject.readFrom(is);
		// Only a Params payload is kept; any other object read here is discarded, though its bytes
		// are still consumed.
		if (o instanceof Params) {
			r.value = (Params) o;
		}
		r.nrob = is.readInt();
		r.rodzaj = is.readByte();
		r.zrodlo = is.readByte();
		r.typw = is.readByte();
		r.w = is.readInt();
		return r;
	}

	@Override
	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		writeString(os, name);
		writeString(os, type);
		os.writeLong(time);
		if (value == null) {
			// A 0 byte marks a missing payload, as Params.writeTo also does for non-object values.
			os.writeByte(0);
		} else {
			value.writeTo(os);
		}

		os.writeInt(nrob);
		// write(int) emits only the low eight bits, matching the readByte calls in readFrom.
		os.write(rodzaj);
		os.write(zrodlo);
		os.write(typw);
		os.writeInt(w);
	}

        @Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
                sb.append(name).append("{");
                sb.append(super.toString()).append("}");
		return sb.toString();
	}

        @Override
        public int hashCode() {
                int hash = 3;
                // With name and type both null, the hash is 83*(83*3) = 20667; no other field
                // affects it.
                hash = 83 * hash + (name != null ? name.hashCode() : 0);
                hash = 83 * hash + (type != null ? type.hashCode() : 0);
                return hash;
        }

        @Override
        public boolean equals(Object obj) {
                if (obj == null) {
                        return false;
                }
                // Subclass instances never equal a plain SZOBObj, and objects with the same name
                // and type but different payloads or times are equal.
                if (getClass() != obj.getClass()) {
                        return false;
                }
                final SZOBObj other = (SZOBObj) obj;
                if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
                        return false;
                }
                if ((this.type == null) ? (other.type != null) : !this.type.equals(other.type)) {
                        return false;
                }
                return true;
        }
        
}
