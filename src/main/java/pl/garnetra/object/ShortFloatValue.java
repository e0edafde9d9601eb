package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

/*
 * liczba float zapisana tam, gdzie szlaby liczba calkowita
 */
public class ShortFloatValue extends FloatValue {

	public ShortFloatValue(float f) {
		super(f);
		id = 0x13;
	}//ShortFloatValue()

	public static BaseObject readFrom(DataInput in) throws Exception {
		return new ShortFloatValue(in.readFloat());
	}//readFrom()

	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		out.writeFloat(v);
	}//writeTo()

}//class ShortFloatValue
