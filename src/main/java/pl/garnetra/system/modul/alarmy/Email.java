/*
 * Alarm notification action that e-mails the alarm text through the first registered Email module.
 * konfiguracja reads the recipients, text and subject before call, and call turns the module's
 * boolean result into a Result.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.List;
import java.util.stream.Collectors;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.EventReceiver;

/**
 * Powiadomienie e-mail przez pierwszy moduł Email. Tworzone z nazwy "Email" w regule.
 */
class Email extends WiadomoscTekstowa
{
	/**
	 * Comma-separated recipients. wyslij in the module also accepts ";".
	 */
	private String adresy;
	private String temat = "Alarm SZOB";

	@Override
	public void konfiguracja(Params konfig) {
		// adresy: lista albo tekst rozdzielony przecinkami
		BaseObject p = konfig.get("email");
		if (p == null) p = konfig.get("adres");
		if (p instanceof BaseObjectV) {
			// A list such as [a@x, b@y] becomes "a@x,b@y".
			adresy = ((BaseObjectV) p).v.stream().map(String::valueOf).collect(Collectors.joining(","));
		} else if (p != null) {
			adresy = p.toString();
		}
		p = konfig.get("tresc");
		if (p != null) tresc = p.toString();
		p = konfig.get("temat");
		if (p != null) temat = p.toString();
	}

	@Override
	public Result call() throws Exception {
		// bez adresatów nic nie wysyła, jak SMS
		if (adresy == null || adresy.isBlank()) return OK;
		List<EventReceiver> er = Serwer.instance.getReceiver(pl.garnetra.system.modul.Email.class);
		// With no Email module running, the action returns an error Result instead of throwing.
		if (er.isEmpty()) return new Result("Wymagany jest moduł Email");
		pl.garnetra.system.modul.Email mod = (pl.garnetra.system.modul.Email) er.get(0);
		if (mod.wyslijEmail(adresy, tresc(), temat, null, Klient.getSystemKlient())) return OK;
		Exception e = mod.getLastExc();
		// Prefers the module's last exception, and falls back to a plain text error.
		return e != null ? new Result(e) : new Result("Nie wysłano wiadomości do " + adresy);
	}
}
