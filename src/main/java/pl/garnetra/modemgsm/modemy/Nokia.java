package pl.garnetra.modemgsm.modemy;

import pl.garnetra.modemgsm.ModemGSM;

/**
 * Modem Nokia (AT+CGMI zawiera "NOKIA"); obsługa jak w ModemGSM.
 */
public class Nokia extends ModemGSM
{
	public Nokia()
	{
		super();
	}
}
