package pl.garnetra.modemgsm;

/**
 * Wiadomość SMS modemu (tryb tekstowy).
 */
public class SMS
{
	/** Pozycja w pamięci modemu, -1 gdy brak. */
	public int index = -1;
	/** Stan, np. "REC UNREAD". */
	public String stat;
	/** Numer telefonu. */
	public String add;
	/** Czas w postaci podanej przez modem. */
	public String timestamp;
	public String text;

	public SMS()
	{
	}

	public SMS(String add, String text)
	{
		this.add = add;
		this.text = text;
	}

	@Override
	public String toString()
	{
		return index + "," + stat + "," + add + "," + timestamp + ": " + text;
	}
}
