/*
 * Subclass of BL04 that adds nothing, so it behaves exactly like BL04.
 */
package pl.garnetra.baseobject;

public class BL04p extends BL04
{}
