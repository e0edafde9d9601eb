// Stand-in for javax.comm.PortInUseException: the port could not be taken (owned, busy or unreachable).
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String msg) {
		super(msg);
	}
}
