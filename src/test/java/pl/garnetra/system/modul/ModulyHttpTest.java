/*
 * Starts a server with REST on a chosen port, adds a BramaSOAP and an HttpSerwer module through
 * POST /objects, and checks that the SOAP gateway returns the sent body element. The server is
 * then started again from the same directory kat, which outlives the first process, so that the
 * saved HttpSerwer module serves files from strona.
 */
package pl.garnetra.system.modul;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import pl.garnetra.Proces;

// HttpSerwer i BramaSOAP: moduly z konf/, dodane przez REST (POST /objects, kind 3).
public class ModulyHttpTest {

	/**
	 * The JSON is built by string concatenation, so nazwa and konf must not contain quotes; konf
	 * is the inner part of the config object, and only the status code is returned.
	 */
	static int dodajModul(int rest, String nazwa, String typ, String konf) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rest + "/objects"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"kind\":3,\"name\":\"" + nazwa + "\",\"type\":\"pl.garnetra.system.modul." + typ
						+ "\",\"config\":{" + konf + "}}")).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	public void soapIHttpSerwer() throws Exception {
		// All three ports are chosen before the server starts and written into its configuration
		// or the module configs.
		int rest = Proces.wolnyPort(), soap = Proces.wolnyPort(), http = Proces.wolnyPort();
		Proces srv = Proces.serwer(Proces.konf(Proces.wolnyPort(), "name=T78", "re.port=" + rest));
		java.nio.file.Path kat = srv.kat;
		try {
			assertTrue(srv.czekajNa("Usługa REST port", 20000));
			assertEquals(200, dodajModul(rest, "Soap78", "BramaSOAP", "\"port\":\"" + soap + "\""));
			assertEquals(200, dodajModul(rest, "Http78", "HttpSerwer", "\"port\":\"" + http + "\",\"kat\":\"strona\""));
			String koperta = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP-ENV:Header/><SOAP-ENV:Body><m:ping xmlns:m=\"urn:t78\">echo 78</m:ping></SOAP-ENV:Body></SOAP-ENV:Envelope>";
			try (Socket s = new Socket("127.0.0.1", soap)) {
				s.setSoTimeout(10000);
				OutputStream os = s.getOutputStream();
				os.write(koperta.getBytes(StandardCharsets.UTF_8));
				// shutdownOutput ends the request so the gateway can answer, and readAllBytes
				// reads until the gateway closes the connection.
				s.shutdownOutput();
				InputStream is = s.getInputStream();
				// The body element comes back unchanged.
				assertTrue(new String(is.readAllBytes(), StandardCharsets.UTF_8).contains("<m:ping xmlns:m=\"urn:t78\">echo 78</m:ping>"));
			}
		} finally {
			srv.close();
		}
		// HttpSerwer startuje na zdarzeniu 20 - po ponownym uruchomieniu serwera
		Files.createDirectories(kat.resolve("strona"));
		// The template names a variable that nothing sets, which renders as null.
		Files.writeString(kat.resolve("strona/a.html"), "<b>${brak78}</b>");
		try (Proces srv2 = new Proces(kat, "pl.garnetra.serwer.SerwerStarter")) {
			assertTrue(srv2.log(), srv2.czekajNa("Brak licencji", 20000));
			// port HttpSerwera otwiera sie dopiero na zdarzeniu 20, po tym wpisie
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", http)) {
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/a.html")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());
			assertEquals("<b>null</b>", r.body());
			// A file missing from strona gives 404.
			assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + "/b.html")).build(),
					HttpResponse.BodyHandlers.ofString()).statusCode());
		}
	}
}
