// Stand-in for javax.comm.UnsupportedCommOperationException: the port refused a setting.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String msg) {
		super(msg);
	}
}
