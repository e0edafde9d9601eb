/*
 * Checks e-mail sending end to end. Each test starts a GreenMail SMTP server on a free local port,
 * runs the object under test in a separate ZaLicencja process whose serwer.conf points at that
 * port, and then inspects both the received mail and the rows in the email and email_na tables.
 * obiekt reads the process log until a WARTOSC or BLAD line appears; stop shuts down the SMTP
 * server and calls KlientTestowy.usun for A.
 */
package pl.garnetra.baseobject;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import pl.garnetra.KlientTestowy;
import pl.garnetra.Proces;

// Modul Email, WyslijEmail, raport wysylany poczta. Obiekty odrzucane bez licencji uruchamia ZaLicencja
// w serwerze (wlasny proces, baza testowa); SMTP to GreenMail na 127.0.0.1.
public class PocztaTest {
	static final int A = 88301;
	GreenMail smtp;

	@Before
	public void start() throws Exception {
		smtp = new GreenMail(new ServerSetup(Proces.wolnyPort(), "127.0.0.1", "smtp"));
		smtp.start();
	}

	@After
	public void stop() throws Exception {
		smtp.stop();
		KlientTestowy.usun(A);
	}

	// wiersz "WARTOSC: ..." albo "BLAD: ..." obiektu uruchomionego za kontrola licencji
	static String obiekt(int portSmtp, String... arg) throws Exception {
		Path kat = Files.createTempDirectory("szob");
		Files.write(kat.resolve("serwer.conf"), Proces.konf(Proces.wolnyPort(), "em.smtp=127.0.0.1", "em.smtp.port=" + portSmtp,
				"em.uzy=szob@localhost"));
		try (Proces p = new Proces(kat, "pl.garnetra.baseobject.ZaLicencja", arg)) {
			// The line must sit between two newlines, so a half-written last line is not matched.
			Pattern w = Pattern.compile("\n((WARTOSC|BLAD): .*)\n");
			Matcher m = w.matcher("");
			// Up to 300 polls of 100 ms, about 30 s; a new matcher is built on each fresh copy of
			// the log, and find(0) below restarts the search so that a timeout fails with the
			// whole log.
			for (int i = 0; i < 300 && !(m = w.matcher(p.log())).find(); i++) Thread.sleep(100);
			assertTrue(p.log(), m.find(0));
			return m.group(1);
		}
	}

	/**
	 * The first part that has a file name is taken as the attachment; null when there is none.
	 */
	static byte[] zalacznik(MimeMessage m) throws Exception {
		Multipart mp = (Multipart) m.getContent();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart b = mp.getBodyPart(i);
			if (b.getFileName() != null) return b.getInputStream().readAllBytes();
		}
		return null;
	}

	static String email(String temat) throws Exception {
		// Returns "status adresat count", where count is the number of email_na rows with the same
		// subject; null when no email row has that subject.
		try (Connection c = Proces.baza(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT e.status, e.adresat, (SELECT count(*) FROM email_na n WHERE n.temat=e.temat) FROM email e WHERE e.temat='" + temat + "'")) {
			return rs.next() ? rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3) : null;
		}
	}

	@Test
	public void raportDziennyPoczta() throws Exception {
		KlientTestowy.obiekty("LicznikDEMO", A);
		// t0 is the start of the hour 50 hours back (milliseconds rounded down to whole hours);
		// one archive value per hour follows up to now, growing by 7 each hour: 0, 7, 14 and so
		// on.
		long h = 3600000L, t0 = (System.currentTimeMillis() / h - 50) * h;
		List<long[]> o = new ArrayList<>();
		for (long t = t0; t < System.currentTimeMillis(); t += h) o.add(new long[] {t, (int) ((t - t0) / h * 7)});
		KlientTestowy.archiwum(A, o);
		String temat = "Dobowy " + System.nanoTime();
		// The nanoTime suffix keeps the subject unique, so email() finds only this run's row.
		assertEquals("WARTOSC: Wysłano plik Dobowy.pdf", obiekt(smtp.getSmtp().getPort(), "RaportDzienny", "ox0=L" + A, "Data=-1",
				"Format=0", "mail=kierownik@localhost", "temat=" + temat, "tresc=W zalaczniku", "prefix=Dobowy"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals(temat, m.getSubject());
		assertEquals("kierownik@localhost", m.getAllRecipients()[0].toString());
		assertTrue(new String(zalacznik(m), "ISO-8859-1").startsWith("%PDF"));
		// A delivered report is expected as status 3 with no email_na rows; the failed send in the
		// other test gives status 4 and one row.
		assertEquals("3 kierownik@localhost 0", email(temat));
	}

	@Test
	public void wyslijEmailIBladSerwera() throws Exception {
		Path plik = Files.createTempFile("zal", ".txt");
		Files.write(plik, "zawartosc zalacznika".getBytes());
		String temat = "Zestawienie " + System.nanoTime();
		assertEquals("WARTOSC: Wysłano wiadomość do jan@localhost,ewa@localhost", obiekt(smtp.getSmtp().getPort(), "WyslijEmail",
				"email=jan@localhost,ewa@localhost", "temat=" + temat + " %2$tY", "tresc=Dzien dobry", "plik=" + plik));
		// Two recipients, so two incoming messages are awaited.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertTrue(m.getSubject(), m.getSubject().matches(temat + " \\d{4}"));
		assertEquals("zawartosc zalacznika", new String(zalacznik(m)));
		// serwer SMTP nieosiagalny: blad z getLastExc, wiersze w email i email_na
		String temat2 = "Blad " + System.nanoTime();
		// Nothing listens on the fresh free port, so the SMTP connection fails; matching onnect
		// accepts both Connect and connect in the error text.
		String w = obiekt(Proces.wolnyPort(), "WyslijEmail", "email=jan@localhost", "temat=" + temat2, "tresc=x");
		assertTrue(w, w.startsWith("BLAD: ") && w.contains("onnect"));
		assertEquals("4 jan@localhost 1", email(temat2));
	}
}
