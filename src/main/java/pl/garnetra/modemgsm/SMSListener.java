package pl.garnetra.modemgsm;

/**
 * Odbiorca niezamówionych raportów modemu: +CMT, +CBM, +CDS, +CUSD.
 */
public interface SMSListener
{
	void smsDelivered(SMS sms);

	void cbmDelivered(ModemGSM.CBM cbm);

	void srDelivered(ModemGSM.SR sr);

	void ussdDelivered(ModemGSM.USSD ussd);
}
