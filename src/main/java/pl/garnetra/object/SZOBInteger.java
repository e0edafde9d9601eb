/*
 * Marks objects with int and byte views; Params writes them as bare JSON numbers.
 */
package pl.garnetra.object;

public interface SZOBInteger {
    public int intValue();
    public byte byteValue();
}
