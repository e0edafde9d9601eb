/*
 * Polls a Profibus slave for its input bytes over a serial link and turns one field of them into
 * the object's value. setConfig sets the address, timeout, byte index, hex mask, XOR and decoding
 * type. updateState sends the read-inputs request through a DataLayer and passes the reply to
 * zapiszStan, which decodes it according to typ.
 */
package pl.garnetra.baseobject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.lacze.LaczeSzeregowe;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.ProfibusDP;

/// Odczyt wejcia urządzenia Profisbus
/**
 * wymaga łącza szeregowego
 * <br>timeout
 * <br>addr - adres Profibus
 * <br>typ
 * <br>b - numer bajtu stany
 * <br>m - maska
 * <br>xor - wartość XOR nakładana na zamaskowany stan
 */
public class ProfibusWejscie extends SZOBBaseObject {
    private int timeout = 300;
    private byte addr = 4;
    private byte typ = 0;
    private int b = 0;
    private int m = 1;
    private int xor = 0;
    /**
     * Created on the first poll and rebound to the current link on each poll, so a changed link is
     * picked up.
     */
    private DataLayer dl;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        timeout = ConfigUtil.getIntConfParam(conf, "timeout", timeout);
        addr = (byte) ConfigUtil.getIntConfParam(conf, "addr", addr);
        b = ConfigUtil.getIntConfParam(conf, "b", b);
        try {
            // Mask and XOR are hex text; a missing or unparsable one falls back to 1 and 0, which
            // selects bit 0 unchanged.
            m = Integer.parseInt(conf.wartTekst("m"), 16);
        } catch (Exception E) {
            m = 1;
        }
        try {
            xor = Integer.parseInt(conf.wartTekst("xor"), 16);
        } catch (Exception E) {
            xor = 0;
        }
        typ = (byte) ConfigUtil.getIntConfParam(conf, "typ");
    }

    @Override
    public void updateState() throws Exception {
        if (lacze instanceof LaczeSzeregowe) {
            LaczeSzeregowe l = (LaczeSzeregowe) lacze;
            if (dl == null) {
                dl = new DataLayer(l);
            }
            dl.lacze = l;
            dl.setDa(addr);
            dl.setEXT((byte) 3);
            try {
                // Any failure here, including a reply too short for zapiszStan, becomes an
                // ExecutionException carrying the message or, if there is none, the exception
                // text.
                byte[] inp = dl.SRD(ProfibusDP.RD_Inp(), timeout);
                zapiszStan(inp);
            } catch (Exception E) {
                String s = E.getMessage();
                if (s == null) s = E.toString();
                throw new ExecutionException(s);
            }
        } else throw new ExecutionException("Obiekt wymaga łącza szeregowego");
    }

    /**
     * 0 - boolean
     * 1 - byte
     * 2 - short
     * 3 - int
     * 4 - float BE
     * 5 - float LE
     *
     * @param imp odczytane bajty wejść
     */
    private void zapiszStan(byte[] imp) {
        // Only types 0 and 1 use m and xor: with m 0C and xor 04, byte 0D gives 0C and then 08, so
        // type 0 stores 1 and type 1 stores 8. Type 1 casts to byte, so results above 7F turn
        // negative. Any typ outside 0 to 5 leaves the value unchanged.
        switch (typ) {
            case 0:
                if (((imp[b] & m) ^ xor) == 0) this.setValue(0);
                else this.setValue(1);
                break;
            case 1:
                this.setValue((byte) ((imp[b] & m) ^ xor));
                break;
            case 2:
                // Big-endian and unsigned: bytes 0x12 0x34 give 0x1234, which is 4660, with a
                // maximum of 65535.
                int i = imp[b] & 0xff;
                i <<= 8;
                i += imp[b + 1] & 0xff;
                this.setValue(i);
                break;
            case 3:
                // Big-endian, with the sign coming from int overflow: FF FF FF FF gives -1.
                i = imp[b] & 0xff;
                i <<= 8;
                i += imp[b + 1] & 0xff;
                i <<= 8;
                i += imp[b + 2] & 0xff;
                i <<= 8;
                i += imp[b + 3] & 0xff;
                this.setValue(i);
                break;
            case 4:
            {
                // If fewer than four bytes remain from b, readInt fails and NaN is stored instead
                // of throwing.
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(imp, b, 4))) {
                    this.setValue(Float.intBitsToFloat(in.readInt()));
                } catch (Exception E) {
                    this.setValue(Float.NaN);
                }
            }
            break;
            case 5:
            {
                // Bytes are read little-endian: 00 00 80 3F reverse to 3F800000, which is 1.0.
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(imp, b, 4))) {
                    this.setValue(Float.intBitsToFloat(Integer.reverseBytes(in.readInt())));
                } catch (Exception E) {
                    this.setValue(Float.NaN);
                }
            }
            break;
        }
    }

    @Override
    public void setState(SZOBValue obj) throws Exception {
    }

    @Override
    public void close() {
    }

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();

        form.addIntParametr("timeout", 100, 10000, 300);
        form.addParametrLabel("timeout", "Limit czasu [ms]");
        form.addIntParametr("addr", 1, 126, 4);
        form.addParametrLabel("addr", "Adres PB");
        form.addArrayParametr("typ", new String[]{"bit", "byte", "short", "int", "float BE", "float LE"});
        form.addIntParametr("b", 0, 124, 0);
        form.addParametrInfo("b", "Indeks bajtu stanu");
        form.addParametr("m", "01");
        form.addParametrLabel("m", "Maska [hex]");
        form.addParametr("xor", "00");
        form.addParametrLabel("xor", "XOR [hex]");
        return form.getForm();
    }
}
