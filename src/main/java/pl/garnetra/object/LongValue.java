/*
 * Wraps one long with tag 24, written as the tag's low byte plus eight bytes; readFrom reads the
 * value only.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.DateFormat;
import java.util.Date;

public class LongValue extends NumberValue {
	public long v;
	
	public LongValue(long v) {
		id = 24;
		this.v = v;
	}//LongValue()
		
	public static BaseObject readFrom(DataInput is) throws Exception {
		LongValue v = new LongValue(is.readLong());
		return v;
	}//readFrom()
	
	public void writeTo(DataOutput os) throws Exception {
		os.write(id);
		os.writeLong(v);
	}//writeTo()

	public String toString() {
		// Treats the value as epoch milliseconds and formats a short date and time in the default
		// locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return df.format(new Date(v));
	}//toString()

	public Number numberValue() {
		return v;
	}

	public float floatValue() {
		return v;
	}

	public int intValue(){
		return (int)v;
	}//intValue()
	
	public byte byteValue(){
		return (byte)v;		
	}//byteValue()
	
}//class LongValue
