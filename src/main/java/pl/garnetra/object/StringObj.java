/*
 * Text wrapped as a BaseObject of type 0x14 and sent with BaseObject.writeString, so null survives
 * the trip. CharSequence calls go to str: length is 0 for null, while charAt and subSequence need
 * str non-null.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class StringObj extends BaseObject implements CharSequence {

	public String str;

	public StringObj() {
		id = 0x14;
	}//StringObj()

	public StringObj(Object o) {
		this();
		str = o == null ? null : o.toString();
	}//StringObj()

	public int length() {
		return str == null ? 0 : str.length();
	}

	public char charAt(int i) {
		return str.charAt(i);
	}

	public CharSequence subSequence(int a, int b) {
		return str.subSequence(a, b);
	}

	public String toString() {
		return str;
	}

	// rowny takze zwyklemu String o tym samym tekscie
	public boolean equals(Object o) {
		// A String argument is compared directly, so a StringObj equals a String of the same text;
		// hashCode matches String.hashCode for the same reason.
		if (o instanceof StringObj) o = ((StringObj) o).str;
		else if (!(o instanceof String)) return false;
		return str == null ? o == null : str.equals(o);
	}//equals()

	public int hashCode() {
		return str == null ? 0 : str.hashCode();
	}

	public static BaseObject readFrom(DataInput in) throws Exception {
		return new StringObj(readString(in));
	}//readFrom()

	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		writeString(out, str);
	}//writeTo()

}//class StringObj
