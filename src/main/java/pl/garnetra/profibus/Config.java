/*
 * Describes a station's I/O entries from one of two sources: an IO array, whose fields are
 * returned as they are, or raw configuration bytes decoded bit by bit. When the IO array is set,
 * every getter uses it in preference to the bytes. In the byte form, the entries are the trailing
 * bytes after any header blocks, one byte per entry.
 */
package pl.garnetra.profibus;

public class Config {

    private byte[] cfg;
    private IO[] io;

    public Config(byte[] cfg) {
        this.cfg = cfg;
    }

    public Config(IO[] io) {
        this.io = io;
    }

    public short getIOCount() {
        if (io != null) return (short) io.length;
        short i = 0;
        if (cfg == null) return 0;
        if (cfg.length == 0) return 0;
        // A byte with bits 4 and 5 both clear is a header. It is skipped together with 2 extra
        // bytes when its top bits are 11, or 1 extra byte when they are 01 or 10, plus as many
        // bytes as its low nibble unless that nibble is 0xF. Example: {0x41, a, b, 0x20} skips
        // 0x41 and two bytes, stops at index 3 and returns 4 - 3 = 1.
        while ((cfg[i++] & 0x30) == 0) {
            byte m = 0;
            if ((cfg[i - 1] & 0xC0) == 0xC0) m += 2;
            else if ((cfg[i - 1] & 0xC0) != 0) m++;
            if ((cfg[i - 1] & 0x0F) != 0x0F) m += cfg[i - 1] & 0x0F;
            i += m;
        }
        return (short) (cfg.length - (i - 1));
    }

    public byte getIOType(short i) {
        if (io != null) return io[i].Type;
        // Entry i is the byte at cfg.length - count + i. Bits 4 and 5 give the type, bit 6 the
        // format and the low nibble plus 1 the length.
        return (byte) ((cfg[cfg.length - getIOCount() + i] & 0x30) >>> 4);
    }

    public byte getIOFormat(short i) {
        if (io != null) return io[i].Format;
        return (byte) ((cfg[cfg.length - getIOCount() + i] & 0x40) >>> 6);
    }

    public byte getIOLength(short i) {
        if (io != null) return io[i].Length;
        return (byte) ((cfg[cfg.length - getIOCount() + i] & 0xF) + 1);
    }

    public byte getIOBytesLength(short i) {
        // Format 0 counts 1 byte per length unit and format 1 counts 2, e.g. format 1 with length
        // 4 gives 8 bytes.
        return (byte) ((getIOFormat(i) + 1) * getIOLength(i));
    }

    public byte getIOConsistency(short i) {
        if (io != null) return io[i].Consistency;
        if (((cfg[cfg.length - getIOCount() + i] & 0x80) >>> 7) == 0)
            return 0;
        else return 1;
    }

    public byte getIODataType(short i) {
        if (io != null) return io[i].DataType;
        return 0;
    }

    public void setCfg(byte cfg[]) {
        this.cfg = cfg;
    }

    public void setCfg(IO[] io) {
        this.io = io;
    }
}
