/*
 * A Harm that also ORs 4 into typ and carries a name. When the name is set, writeTo emits marker
 * byte 20 and the name instead of the inherited encoding.
 */
package pl.garnetra.serwer;

import java.io.DataOutput;

import pl.garnetra.object.Harm;

public class HarmSystemowy extends Harm {

    public final String nazwa;

    public HarmSystemowy(String tekst, String nazwa) {
        super(tekst);
        typ |= 4;
        this.nazwa = nazwa;
    }

    public HarmSystemowy(String nazwa) {
        typ |= 4;
        this.nazwa = nazwa;
    }

    public HarmSystemowy() {
        this(null);
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
        if (nazwa == null) {
            super.writeTo(out);
        } else {
            out.writeByte(20);
            writeString(out, nazwa);
        }
    }

}
