/*
 * Sends two events through an SMSAlarm wired to the fake AT modem over a socat pseudoterminal.
 * With onevent 0, only the type 2 event reaches the modem, as one SMS to the configured number
 * that ends with the event text. After onevent is switched to 1, a type 11 event also produces an
 * SMS.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

import pl.garnetra.atrapy.ModemAT;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;

// alarm (zdarzenie 2) jako SMS przez modem na porcie szeregowym (pseudoterminal socat -> atrapa AT).
public class SMSAlarmTest {

	/**
	 * Builds an event of the given type whose source is the system client, as SMSAlarm receives
	 * it.
	 */
	static Event zdarzenie(int typ, String tekst) {
		Event e = new Event((byte) typ);
		e.source = Klient.getSystemKlient();
		e.text = tekst;
		return e;
	}

	@Test
	public void alarmWychodziSMSem() throws Exception {
		String pty = Files.createTempDirectory("pty").resolve("modem").toString();
		try (ModemAT m = new ModemAT(0)) {
			// The socat process links the pty path to the fake modem and must be destroyed in the
			// finally block.
			Process socat = m.szeregowy(pty);
			SMSAlarm a = new SMSAlarm();
			try {
				a.setConfig(UrzadzeniaTest.konf("number", "+48500100631", "port", pty, "onevent", "0", "disconnect", "0"));
				a.eventReceived(zdarzenie(11, "zdarzenie bez SMS"));
				a.eventReceived(zdarzenie(2, "Przekroczenie progu L6"));
				assertEquals(1, m.wyslane.size());
				assertEquals("+48500100631", m.wyslane.get(0).nr);
				assertTrue(m.wyslane.get(0).tekst, m.wyslane.get(0).tekst.endsWith(": Przekroczenie progu L6"));
				// Only onevent is passed here, yet the next assert still expects a second SMS to
				// go out through the same modem.
				a.setConfig(UrzadzeniaTest.konf("onevent", "1"));
				a.eventReceived(zdarzenie(11, "zdarzenie z SMS"));
				assertEquals(2, m.wyslane.size());
			} finally {
				a.close();
				socat.destroy();
			}
		}
	}
}
