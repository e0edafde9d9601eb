package pl.garnetra.modemgsm;

/**
 * Odbiorca kolejnych linii odczytanych z modemu.
 */
public interface LineListener
{
	void newLine(String line);
}
