// Stand-in for javax.comm.NoSuchPortException: the named port does not exist.
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String msg) {
		super(msg);
	}
}
