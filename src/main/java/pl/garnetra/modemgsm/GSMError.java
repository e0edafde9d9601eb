package pl.garnetra.modemgsm;

/**
 * Błąd zgłoszony przez modem; "ERROR" ma kod -1.
 */
public class GSMError extends Exception
{
	private final int code;

	public GSMError(String msg, int code)
	{
		super(msg);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
