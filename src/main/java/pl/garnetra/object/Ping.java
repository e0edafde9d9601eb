/*
 * Carries a short token that is answered by negating it in place: getOdp flips the sign, isOdp
 * detects a negative answer, and isOdpOK matches an answer to the original value.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class Ping extends BaseObject {

    public short v;

    public Ping(int v) {
        this.v = (short) v;
        id = 27;
    }

    public void losuj() {
        // Picks a value from 2 to 32758, always positive, so a negated copy reads as an answer.
        v = (short) (Math.random() * 32757 + 2);
    }

    public static BaseObject readFrom(DataInput is) throws Exception {
	Ping v = new Ping(is.readShort());
	return v;
    }

    @Override
    public void writeTo(DataOutput os) throws Exception {
        os.write(id);
        os.writeShort(v);
    }

    public Ping getOdp() {
        v = (short) (-v);
        return this;
    }

    public boolean isOdp() {
        return v < 0;
    }

    public boolean isOdpOK(Ping obj) {
        if (obj == null) {
            return false;
        }
        return v == -obj.v;
    }

    public String toString() {
        return "ping" + v;
    }

}
