/*
 * Checked exception with only a message; DataLayer.SRD throws it for replies it cannot use.
 */
package pl.garnetra.profibus;

public class CommException extends Exception {
    public CommException(String msg) {
        super(msg);
    }

}
