/*
 * Holds a float serialized as tag 0x15 followed by its four IEEE 754 bytes.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class FloatValue extends NumberValue implements SZOBFloat
{
	public float v;
	public FloatValue(){
		id=0x15;
	}
	public FloatValue(float v){
		id=0x15;
		this.v = v;
	}
	@Override
	public Number numberValue() {
		return v;
	}
	@Override
	public float floatValue() {
		return v;
	}
	@Override
	public int intValue() {
		return (int)v;
	}

	/**
	 * Truncates to int, then keeps the low byte: 300.7f becomes 300, then 44.
	 */
	@Override
	public byte byteValue() {
		return (byte)(int)v;
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		out.write(id);
        out.writeFloat(v);
	}
	public static BaseObject readFrom(DataInput is) throws Exception {
		NumberValue v = new FloatValue(is.readFloat());		
		return v;
	}
}
