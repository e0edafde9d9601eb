package pl.garnetra.object;

import java.io.DataOutput;

/*
 * zwykly obiekt Javy przenoszony w Params wewnatrz procesu; nie idzie przez lacze
 */
public class BaseObjectWrapper extends BaseObject {

	public final Object obj;

	public BaseObjectWrapper(Object o) {
		obj = o;
	}//BaseObjectWrapper()

	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(0); // zapisany jako Null
	}//writeTo()

	public String toString() {
		return String.valueOf(obj);
	}

}//class BaseObjectWrapper
