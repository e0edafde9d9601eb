package pl.garnetra.modemgsm;

/** Odpowiedź "+CME ERROR: n". */
public class CMEError extends GSMError
{
	public CMEError(int code)
	{
		super("+CME ERROR: " + code, code);
	}
}
