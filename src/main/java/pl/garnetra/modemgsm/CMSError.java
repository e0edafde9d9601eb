package pl.garnetra.modemgsm;

/** Odpowiedź "+CMS ERROR: n" (321 - pusta pozycja pamięci). */
public class CMSError extends GSMError
{
	public CMSError(int code)
	{
		super("+CMS ERROR: " + code, code);
	}
}
