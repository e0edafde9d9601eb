/*
 * Exception thrown by DataLayer.SRD when no usable reply frame arrives.
 */
package pl.garnetra.profibus;

public class NoAnsException extends Exception {
    public NoAnsException(String message) {
        super(message);
    }
}
