/*
 * Sends the alarm text by SMS. konfiguracja stores the recipients and optional text; call turns
 * the recipients into numbers and distributes one SMS event per number through the server.
 */
package pl.garnetra.system.modul.alarmy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;

class SMS extends WiadomoscTekstowa
{
	private Object tel;
	
	@Override
	public void konfiguracja(Params konfig) {
		Object p;
		p = konfig.get("tel");
		// The recipients setting is read from tel, then nr, then add; the first non-null one wins.
		if (p == null) p = konfig.get("nr");
		if (p == null) p = konfig.get("add");
		tel = p;
		p = konfig.get("tresc");
		if (p != null) tresc = p.toString();
	}
	
	@Override
	public Result call() throws Exception {
		final List<Object> nry = numeryTel(tel);
		final String trescSMS = tresc();
		if (nry.isEmpty() == false) {
			for (int i=0; i<nry.size();i++) {
				pl.garnetra.system.event.SMS sms =
					Event.wyslijSMSEvent(Klient.getSystemKlient(), nry.get(i).toString(),trescSMS);
				// przes³aæ wiadomoœæ do serwera
				Serwer.instance.distribute(sms);
			}
		}
		return OK;
	}
	
	private List<Object> numeryTel(Object odbiorca) {
		try {
			if (odbiorca instanceof BaseObjectV) {
				BaseObjectV boV = (BaseObjectV) odbiorca;
				List<Object> wynik = new ArrayList<Object>();
				wynik.addAll(boV.v);
				return wynik;
			}
			List<Object> wynik = new ArrayList<Object>();
			// Text is split on commas without trimming. A token is kept if it has 12 characters
			// starting with '+', or 9 characters, and parses as a positive long. E.g.
			// "+12345678901,123456789, 123456789" keeps two; the last fails because of its leading
			// space. Empty or non-numeric tokens throw and are skipped, and a null recipient gives
			// an empty list.
			final String s = odbiorca.toString();
			final String[] tab = s.split("\\,");
			for (int i=0;i<tab.length;i++) {
				final String t = tab[i];
				try {
					if ((t.charAt(0) == '+') && (t.length() == 12) && (Long.parseLong(t) > 0)) {
						wynik.add(t);
					} else if ((t.length() == 9) && (Long.parseLong(t) > 0)) {
						wynik.add(t);
					}
				} catch(Exception E) {}
			}
			return wynik;
		} catch(Exception E) {}
		return Collections.EMPTY_LIST;
	}
}
