/*
 * Runs both serial link classes against the fake AT modem through a socat pseudoterminal, with a
 * short AT exchange each. Opening a port path that does not exist must fail.
 */
package pl.garnetra.lacze;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import pl.garnetra.Atrybuty;
import pl.garnetra.atrapy.ModemAT;

// lacza LaczeCOM i LaczeCOM_S przez pseudoterminal (socat) do atrapy modemu AT.
public class LaczaSzeregoweTest {

	/**
	 * Sends the command with a CR and gathers replies until OK, ERROR or 3 s have passed. On
	 * timeout it returns whatever arrived, so the asserts fail rather than hang.
	 */
	static String rozmowa(LaczeWeWy l, String pol) throws Exception {
		l.wyslij((pol + "\r").getBytes(StandardCharsets.US_ASCII));
		StringBuilder sb = new StringBuilder();
		long k = System.currentTimeMillis() + 3000;
		while (!sb.toString().contains("OK\r\n") && !sb.toString().contains("ERROR") && System.currentTimeMillis() < k) {
			// Each poll waits at most 200 ms, so the deadline is checked often.
			byte[] b = l.odbierz(200);
			if (b != null) sb.append(new String(b, StandardCharsets.US_ASCII));
		}
		return sb.toString();
	}

	@Test
	public void bajtyPrzezPseudoterminal() throws Exception {
		String pty = Files.createTempDirectory("pty").resolve("modem").toString();
		try (ModemAT m = new ModemAT(0)) {
			Process socat = m.szeregowy(pty);
			try {
				for (LaczeWeWy l : new LaczeWeWy[] { new LaczeCOM(), new LaczeCOM_S() }) {
					Atrybuty a = new Atrybuty();
					a.ustaw("port", pty);
					a.ustaw("bps", "115200");
					l.setConfig(a);
					l.open();
					try {
						// Turns echo off; the reply is not checked, but later replies no longer
						// carry the echoed command.
						rozmowa(l, "ATE0");
						assertTrue(rozmowa(l, "AT+CGMI").contains("Garnetra"));
						// The fake modem has no message at index 9, so the read must end in ERROR.
						assertTrue(rozmowa(l, "AT+CMGR=9").contains("ERROR"));
					} finally {
						l.close();
					}
				}
				LaczeCOM brak = new LaczeCOM();
				Atrybuty a = new Atrybuty();
				// A path next to the pty that no process created, so open must throw.
				a.ustaw("port", pty + "-brak");
				brak.setConfig(a);
				try {
					brak.open();
					fail();
				} catch (Exception e) {
				}
			} finally {
				socat.destroy();
			}
		}
	}
}
