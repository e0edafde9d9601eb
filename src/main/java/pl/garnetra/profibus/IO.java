/*
 * Holder for one I/O entry's name, size, type, format, consistency and values, read by Config.
 */
package pl.garnetra.profibus;

public class IO {
    public String Name;
    public byte Length;
    public byte Type;
    public byte Format;
    public byte DataType;
    public byte Status;
    public byte Consistency;
    public Number[] Value;

    public IO(String name) {
        this.Name = name;
    }
}
