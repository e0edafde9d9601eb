/*
 * Carries a client number with tag 11, which the private static id supplies to writeTo; readFrom
 * reads only the number, so the caller consumes the tag first.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class Logout extends BaseObject {
	public int nrkli;

	private static final byte id = 11;

	public Logout() {
	}
	
	public Logout( int nrkli ) {
		this.nrkli = nrkli;
	}

	public static BaseObject readFrom(DataInput is) throws Exception {
		Logout l = new Logout();
		l.nrkli = is.readInt();
		return l;
	}//readFrom()

	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		os.writeInt(nrkli);
	}//writeTo()

	public String toString() {
		return new StringBuilder().append(this.nrkli).toString();
	}//toString()
}//class Logout
