/*
 * One sample of a value: a timestamp, a Params map holding the main value under the root key plus
 * named extras, and three raw fields zrodlo, typw and w. Setters create the map on first use
 * through prm(), while getters return null or empty when it is absent. Numbers are stored as
 * NumberValue wrappers and unwrapped again by getValue. On the wire it is type 7, the long time,
 * the Params object or a lone 0 byte, two bytes and an int.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

/*
 * pojedyncza probka wartosci: czas, parametry (wartosc glowna pod kluczem null) i trzy pola surowe
 */
public class SZOBValue extends BaseObject {

	public long time;
	public Params value;
	public byte zrodlo;
	public byte typw;
	public int w;

	public SZOBValue() {
		id = 7;
	}//SZOBValue()

	public SZOBValue(long time, Params value) {
		this();
		this.time = time;
		this.value = value;
	}//SZOBValue()

	private Params prm() {
		// Created lazily so that a sample read without params stays null until something is
		// stored.
		if (value == null) value = new Params();
		return value;
	}

	private BaseObject korzen() {
		return value == null ? null : value.get();
	}

	public Object getValue() {
		BaseObject o = korzen();
		// A numeric root comes back as its Number; any other root comes back as the stored
		// BaseObject, and null when there are no params.
		if (o instanceof NumberValue) return ((NumberValue) o).numberValue();
		return o;
	}//getValue()

	public BaseObject getValue(String key) {
		return value == null ? null : value.get(key);
	}

	public void setValue(Object root) {
		// Null removes the root entry rather than storing null; Numbers go through
		// NumberValue.valueOf, and other non-BaseObject values are stored as StringObj of their
		// text.
		if (root == null) remove(Params.root);
		else if (root instanceof BaseObject) prm().set((BaseObject) root);
		else if (root instanceof Number) prm().set(NumberValue.valueOf((Number) root));
		else prm().set(new StringObj(root));
	}//setValue()

	public void setValue(int i) {
		prm().set(new IntValue(i));
	}

	public void setValue(long l) {
		prm().set(new LongValue(l));
	}

	public void setValue(float f) {
		prm().set(new FloatValue(f));
	}

	public void setValue(byte b) {
		prm().set(new ByteValue(b));
	}

	public void setValue(String key, Object o) {
		// As with the root, a null value removes the key instead of being stored.
		if (o == null) remove(key);
		else prm().set(key, o);
	}//setValue()

	public void setValue(String key, int i) {
		prm().set(key, new IntValue(i));
	}

	public void setValue(String key, byte b) {
		prm().set(key, new ByteValue(b));
	}

	public void setValue(String key, long l) {
		prm().set(key, new LongValue(l));
	}

	public BaseObject remove(String key) {
		return value == null ? null : value.remove(key);
	}

	public Params params() {
		return value;
	}

	public void params(Params p) {
		value = p;
	}

	public Params getParams() {
		return value;
	}

	public void setParams(Params p) {
		value = p;
	}

	public void clear() {
		if (value != null) value.clear();
	}

	public boolean isEmpty() {
		return value == null || value.size() == 0;
	}

	public boolean isNumberValue() {
		return korzen() instanceof NumberValue;
	}

	public NumberValue getNumberValue() {
		BaseObject o = korzen();
		return o instanceof NumberValue ? (NumberValue) o : null;
	}

	private NumberValue liczba() {
		NumberValue n = getNumberValue();
		// getIntValue and getFloatValue rely on this: a missing or non-numeric root raises
		// NumberFormatException naming the root value.
		if (n == null) throw new NumberFormatException("Wartość nie jest liczbą: " + korzen());
		return n;
	}

	public int getIntValue() {
		return liczba().intValue();
	}

	public float getFloatValue() {
		return liczba().floatValue();
	}

	// kopiuje wartosc, zrodlo, typw i w; bez czasu
	public void set(SZOBValue other) {
		// The params are cloned, so later changes to other's map do not reach this sample.
		value = other.value == null ? null : other.value.clone();
		zrodlo = other.zrodlo;
		typw = other.typw;
		w = other.w;
	}//set()

	public static BaseObject readFrom(DataInput is) throws Exception {
		SZOBValue r = new SZOBValue();
		r.time = is.readLong();
		// The nested object carries its own type byte; anything that is not Params, such as the 0
		// written for missing params, leaves value null.
		BaseObject o = BaseObject.readFrom(is);
		if (o instanceof Params) r.value = (Params) o;
		r.zrodlo = is.readByte();
		r.typw = is.readByte();
		r.w = is.readInt();
		return r;
	}//readFrom()

	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		os.writeLong(time);
		// A lone 0 type byte stands for missing params, matched by the Params check in readFrom.
		if (value == null) os.writeByte(0);
		else value.writeTo(os);
		// write(int) emits the low 8 bits, the single byte that readByte takes back.
		os.write(zrodlo);
		os.write(typw);
		os.writeInt(w);
	}//writeTo()

	public String toString() {
		return value == null ? "" : value.toString();
	}

}//class SZOBValue
