package pl.garnetra.system;

/** Moduł wysyłający SMS (ModemGSM, USSD, PlaySMS). */
public interface ModulSMS {

	/** @return true gdy wiadomość została przyjęta do wysłania */
	boolean wyslijSMS(String odbiorca, String tresc);
}
