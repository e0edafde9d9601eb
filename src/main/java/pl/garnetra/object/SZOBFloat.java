/*
 * Marks objects with a float value; Params writes them as bare JSON numbers.
 */
package pl.garnetra.object;

public interface SZOBFloat {
    public float floatValue();
}
