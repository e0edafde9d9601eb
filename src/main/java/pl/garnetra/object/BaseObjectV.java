/*
 * A list of BaseObjects, sent as type 2: an int count followed by each element written in full
 * with its own type byte and read back through BaseObject.readFrom. Plain Java values added by
 * addElement or fromObjectVector are wrapped as StringObj.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/*
 * wektor obiektow: liczba + pelne obiekty
 */
public class BaseObjectV extends BaseObject {

	/**
	 * May hold null elements; writeVector sends them as type 0, which come back as Null objects,
	 * not null.
	 */
	public final Vector<BaseObject> v = new Vector<BaseObject>();

	public BaseObjectV() {
		id = 2;
	}//BaseObjectV()

	public BaseObjectV(Collection<? extends BaseObject> c) {
		this();
		// A null collection leaves the vector empty.
		if (c != null) v.addAll(c);
	}//BaseObjectV()

	public BaseObjectV(BaseObject single) {
		this();
		v.add(single);
	}//BaseObjectV()

	public static BaseObjectV fromObjectVector(Collection<?> c) {
		BaseObjectV r = new BaseObjectV();
		if (c != null)
			for (Object o : c) r.addElement(o);
		return r;
	}//fromObjectVector()

	public void addElement(Object o) {
		v.add(o instanceof BaseObject ? (BaseObject) o : new StringObj(o));
	}//addElement()

	public BaseObject elementAt(int i) {
		return v.get(i);
	}

	public int size() {
		return v.size();
	}

	public Iterator<BaseObject> iterator() {
		return v.iterator();
	}

	public boolean remove(Object o) {
		for (Iterator<BaseObject> it = v.iterator(); it.hasNext();) {
			BaseObject b = it.next();
			// Matches by equals, so a StringObj element also matches a String of the same text;
			// only the first match is removed.
			if (b == null ? o == null : b.equals(o)) {
				it.remove();
				return true;
			}
		}
		return false;
	}//remove()

	public void removeAllElements() {
		v.removeAllElements();
	}

	/**
	 * Appends to into without clearing it; a zero or negative count adds nothing, and elements of
	 * an unknown type arrive as null.
	 */
	public static void readVector(DataInput in, BaseObjectV into) throws Exception {
		int n = in.readInt();
		for (int i = 0; i < n; i++) into.v.add(BaseObject.readFrom(in));
	}//readVector()

	public void writeVector(DataOutput out) throws Exception {
		out.writeInt(v.size());
		for (BaseObject o : v) {
			if (o == null) out.writeByte(0);
			else o.writeTo(out);
		}
	}//writeVector()

	public static BaseObject readFrom(DataInput in) throws Exception {
		BaseObjectV r = new BaseObjectV();
		readVector(in, r);
		return r;
	}//readFrom()

	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		writeVector(out);
	}//writeTo()

	public String toString() {
		return v.toString();
	}

}//class BaseObjectV
