/*
 * Holds one signed byte, serialized as tag 0x12 followed by that byte; the numeric accessors widen
 * it without loss.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class ByteValue extends NumberValue implements SZOBInteger
{
	public byte v;
	public ByteValue(){
		this.id=0x12;
	}
	public ByteValue(byte b) {
		this.id=0x12;
		this.v = b;
	}
	/**
	 * Reads only the payload byte; the tag byte is not read here, unlike writeTo, which emits it.
	 */
	public static BaseObject readFrom(DataInput is) throws Exception{
		ByteValue v = new ByteValue(is.readByte());
		return v;
	}
	@Override
	public void writeTo(DataOutput os) throws Exception{
		os.write(id);
		os.writeByte(v);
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
		return v;
	}
	@Override
	public byte byteValue() {
		return v;
	}
}
