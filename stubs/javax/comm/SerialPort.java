// Stand-in for javax.comm.SerialPort: line settings; the constants take jSerialComm's values, so they pass straight on.
package javax.comm;

/**
 * Only line settings are here; javax.comm's SerialPort also has modem-line and event methods. The
 * stop-bit and flow-control constants differ numerically from javax.comm's, so only the names
 * carry over.
 */
public abstract class SerialPort extends CommPort {
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int STOPBITS_1_5 = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
	public static final int STOPBITS_2 = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
	public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
	public static final int PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
	public static final int PARITY_MARK = com.fazecast.jSerialComm.SerialPort.MARK_PARITY;
	public static final int PARITY_SPACE = com.fazecast.jSerialComm.SerialPort.SPACE_PARITY;
	public static final int FLOWCONTROL_NONE = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
	public static final int FLOWCONTROL_RTSCTS_IN = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
	public static final int FLOWCONTROL_RTSCTS_OUT = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
	public static final int FLOWCONTROL_XONXOFF_IN = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
	public static final int FLOWCONTROL_XONXOFF_OUT = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;

	protected SerialPort(String nazwa) {
		super(nazwa);
	}

	public abstract void setSerialPortParams(int baud, int bity, int stop, int parzystosc) throws UnsupportedCommOperationException;

	public abstract void setFlowControlMode(int tryb) throws UnsupportedCommOperationException;
}
