/*
 * Wraps a boolean whose tag byte carries the value, 0x21 for true and 0x20 for false, so writeTo
 * emits no payload.
 */
package pl.garnetra.object;

import java.io.DataOutput;

public class BooleanValue extends BaseObject implements Comparable<Boolean>
{
	private final Boolean v;
	public BooleanValue(boolean v){
		this.v = v;
		if(v)this.id = 0x21;
				else this.id = 0x20;
	}
	@Override
	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);		
	}
	@Override
	public int compareTo(Boolean t) {
		return v.compareTo(t);
	}
	public boolean booleanValue(){
		return v;
	}
	@Override
	public String toString(){
		return v?"1":"0";
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof BooleanValue)
			return v.equals(((BooleanValue)o).v);
		return v.equals(o);//TODO: do sprawdzenia
	}
	@Override
	public int hashCode(){
		return v.hashCode();
	}
	/**
	 * True for a true BooleanValue, a NumberValue with a nonzero byteValue, or the string "1";
	 * FloatValue 256.0 truncates to byte 0 and gives false.
	 */
	public static boolean getBoolean(Object o) {
		if(o instanceof BooleanValue)
			return ((BooleanValue)o).v;
		if(o instanceof NumberValue)
			return ((NumberValue)o).byteValue()!=0;
		return "1".equals(o);//null -> false
	}
}
