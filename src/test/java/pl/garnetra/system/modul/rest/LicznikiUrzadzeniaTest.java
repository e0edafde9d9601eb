/*
 * Exercises the /counters REST services for a simulated BL04 meter and a simulated camera, both
 * registered by LicznikiZaLicencja in a separate server process. Setup starts the fake devices on
 * free ports, writes serwer.conf with the REST port into a temporary directory, and waits for the
 * startup line. Tests call the services through zapytaj and json; teardown stops everything and
 * deletes rows for object 9651.
 */
package pl.garnetra.system.modul.rest;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.garnetra.Proces;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.atrapy.KameraDahua;

// /counters/{id}/... z licznikiem BL04 (atrapa licznika) i kamera DHIPC_HM kanal 1 (atrapa kamery),
// oba wpisane za odmowa licencji przez LicznikiZaLicencja (serwer jak SerwerStarter w osobnym procesie).
public class LicznikiUrzadzeniaTest {

	static Proces srv;
	static String url;
	static int licznik;
	static KameraDahua kamera;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port, which start returns; the meter holds state 500 and three
		// history entries.
		licznik = AtrapaLicznika.start("port=0", "stacja=BL04:5:4660", "stan=500", "historia=3");
		kamera = new KameraDahua(0);
		int port = Proces.wolnyPort();
		url = "http://127.0.0.1:" + port + "/counters/";
		Path k = Files.createTempDirectory("szob");
		Files.write(k.resolve("serwer.conf"), Proces.konf(Proces.wolnyPort(), "name=T96", "re.port=" + port, "sy.harm=3:30"));
		// Object 9651 is the meter, reached through a link on its port, and 9653 is the camera's
		// channel 1.
		srv = new Proces(k, "pl.garnetra.system.modul.rest.LicznikiZaLicencja", "9651,BL04,port=" + licznik,
				"9653,DHIPC_HM,serwer=http://127.0.0.1:" + kamera.port() + ",nazwa=admin,haslo=admin,kanal=1");
		assertTrue(srv.log(), srv.czekajNa("Liczniki za licencja", 20000));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (srv != null) srv.close();
		AtrapaLicznika.dla(licznik).zatrzymaj();
		kamera.close();
		try (Connection c = Proces.baza(); Statement s = c.createStatement()) {
			s.execute("DELETE FROM archiwum0 WHERE nrob=9651");
			s.execute("DELETE FROM dziennik WHERE nrob=9651");
		}
	}

	/**
	 * A new HttpClient is made for each call, and a null body sends none.
	 */
	static HttpResponse<byte[]> zapytaj(String metoda, String sciezka, String tresc) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(url + sciezka))
				.method(metoda, tresc == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(tresc)).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofByteArray());
	}

	static JSONObject json(String sciezka) throws Exception {
		HttpResponse<byte[]> o = zapytaj("GET", sciezka, null);
		// For a status other than 200, the body becomes the failure message.
		assertEquals(new String(o.body(), "UTF-8"), 200, o.statusCode());
		return (JSONObject) new JSONParser().parse(new String(o.body(), "UTF-8"));
	}

	// info, pamiec, synchronizacja, konfiguracja urzadzenia i firmware przez PamiecLicznikow
	@Test
	public void uslugiLicznika() throws Exception {
		JSONObject info = json("9651/info");
		// json-simple returns whole numbers as Long, hence 500L.
		assertEquals(500L, info.get("state"));
		assertEquals(4660L, info.get("sn"));
		// Three memory entries match historia=3.
		assertEquals(3, ((JSONArray) json("9651/memory").get("memory")).size());
		assertEquals(500L, json("9651/synchronize").get("state"));
		JSONObject k = json("9651/deviceconfiguration");
		((JSONObject) k.get("deviceconfiguration")).put("timer", 9);
		// The configuration is read, its timer is changed to 9 and written back, then it is read
		// again.
		assertEquals(200, zapytaj("PUT", "9651/deviceconfiguration", k.toJSONString()).statusCode());
		assertEquals(9L, ((JSONObject) json("9651/deviceconfiguration").get("deviceconfiguration")).get("timer"));
		// An Intel HEX data record carrying bytes 01 02 03 04 at address 0, then the end-of-file
		// record; the meter's flash must then begin with those bytes.
		assertEquals(200, zapytaj("PUT", "9651/firmware", "{\"firmware\":\":0400000001020304F2\\n:00000001FF\\n\"}").statusCode());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(AtrapaLicznika.dla(licznik).stacja(5).flash, 4));
		// licznik, ktorego ObjectManager nie trzyma
		assertEquals(500, zapytaj("GET", "9650/info", null).statusCode());
	}

	// zdjecie i mapa ciepla kanalu kamery licznika (ruch tylko na kanale 1)
	@Test
	public void obrazKamery() throws Exception {
		kamera.wejscie(1, 200);
		HttpResponse<byte[]> zdj = zapytaj("GET", "9653/snapshot", null);
		assertEquals(200, zdj.statusCode());
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(zdj.body())).getWidth());
		HttpResponse<byte[]> mapa = zapytaj("GET", "9653/heatmap", null);
		assertEquals(200, mapa.statusCode());
		BufferedImage m = ImageIO.read(new ByteArrayInputStream(mapa.body()));
		int kolorowe = 0;
		// Samples every fourth pixel in both directions, e.g. 80 × 60 = 4800 samples for a 320 ×
		// 240 map.
		for (int y = 0; y < m.getHeight(); y += 4)
			for (int x = 0; x < m.getWidth(); x += 4) {
				int p = m.getRGB(x, y), r = p >> 16 & 0xFF, b = p & 0xFF;
				// A red-blue difference above 40 marks a coloured, not grey, sample.
				if (Math.abs(r - b) > 40) kolorowe++;
			}
		assertTrue("mapa bez ciepla: " + kolorowe, kolorowe > 100);
		// The heatmap is refused with 405 for the meter object.
		assertEquals(405, zapytaj("GET", "9651/heatmap", null).statusCode());
	}
}
