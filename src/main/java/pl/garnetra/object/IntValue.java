/*
 * Wraps one int with tag 9; writeTo emits the low byte of the tag then four bytes of value, and
 * readFrom reads only the value, so the tag must be consumed first.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class IntValue extends NumberValue implements SZOBInteger {

	public int v;

	public IntValue() {
		id = 9;
	}//IntValue()
	
	public IntValue(int v) {
		this.v = v;
		id = 9;
	}//IntValue()
	
	public static BaseObject readFrom(DataInput is) throws Exception {
		IntValue v = new IntValue(is.readInt());
		return v;
	}//readFrom()
	
	public void writeTo(DataOutput os) throws Exception {
		os.write(id);
		os.writeInt(v);
	}//writeTo()

	public String toString() {
		return String.valueOf(v);
	}//toString()

	public Number numberValue() {
		return v;
	}
	
	public float floatValue() {
		return v;
	}
	public int intValue(){
		return v;
	}//intValue()
	
	/**
	 * Keeps the low eight bits: 300 becomes 44.
	 */
	public byte byteValue(){
		return (byte)v;		
	}//byteValue()
	
}//class IntValue
