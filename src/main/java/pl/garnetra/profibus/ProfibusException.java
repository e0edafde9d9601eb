/*
 * Exception thrown by DataLayer.SRD for refusal codes in a reply's function code.
 */
package pl.garnetra.profibus;

public class ProfibusException extends Exception {
    public ProfibusException(String message) {
        super(message);
    }

}
