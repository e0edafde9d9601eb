/*
 * Represents a three-byte token frame with a fixed first byte and no function code or check sum,
 * so the FC and FCS getters return 0 and their setters do nothing.
 */
package pl.garnetra.profibus;

public class Token extends Ramka {

    public Token() {
        bytes = new byte[3];
        bytes[0] = -36;
        Nazwa = "Token";
    }

    /** Pakiet/ramka Token */
    public Token(byte[] bytes) throws Exception {
        if (bytes == null) {
            throw new Exception("Blad ramki: dane null.");
        }
        if (bytes.length != 3) {
            throw new Exception("Blad ramki Token: Zla dlugosc.");
        }
        if (bytes[0] != -36) {
            throw new Exception("Blad ramki Token: Zly poczatek.");
        }

        // The received array is kept by reference, and toBytes returns that same array, so callers
        // share it; this path leaves Nazwa unassigned.
        this.bytes = bytes;
    }

    @Override
    public byte[] toBytes() {
        return bytes;
    }

    @Override
    public byte getFC() {
        return 0;
    }

    @Override
    public byte getFCS() {
        return 0;
    }

    @Override
    public void setFC(byte FC) {
    }

    @Override
    public void setFCS(byte FCS) {
    }

    @Override
    public String toString() {
        StringBuilder S;
        if (Nazwa != null) {
            S = new StringBuilder(Nazwa);
        } else {
            S = new StringBuilder();
        }

        S.append("[ ");
        for (byte i = 0; i < 3; i++) {
            S.append(Integer.toHexString(bytes[i] & 0xff)).append(" ");
        }
        
        S.append("]");
        return S.toString();
    }
}
