// Stand-in for a web-push service (the push endpoint a browser subscription names), for the WebPush alarm action.
// HTTP on 127.0.0.1: POST /push/<id> with an encrypted payload (headers Encryption: salt=..., Crypto-Key: dh=...,
// a body that is not plain text) answers 201 Created; for a subscription removed earlier it answers 410 Gone;
// a POST without encryption gets 400. DELETE /push/<id> removes a subscription (as a browser unsubscribing does);
// GET /stan tells how many pushes each subscription got and which are removed.
// Start: java -cp target/szob.jar pl.garnetra.atrapy.WebPushEndpoint PORT [removed_id,...]
package pl.garnetra.atrapy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebPushEndpoint implements AutoCloseable {
	private final HttpServer serwer;
	private final Map<String, Integer> odebrane = new TreeMap<>();
	private final Set<String> usuniete = new ConcurrentSkipListSet<>();

	public WebPushEndpoint(int port, String... usunieteId) throws IOException {
		for (String u : usunieteId) if (!u.isBlank()) usuniete.add(u.trim());
		serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serwer.createContext("/push/", this::push);
		serwer.createContext("/stan", w -> odpowiedz(w, 200, stan()));
		serwer.start();
	}

	public int port() {
		return serwer.getAddress().getPort();
	}

	public synchronized String stan() {
		return "odebrane=" + odebrane + " usuniete=" + usuniete;
	}

	private void push(HttpExchange w) throws IOException {
		String id = w.getRequestURI().getPath().substring("/push/".length());
		byte[] tresc = w.getRequestBody().readAllBytes();
		if ("DELETE".equals(w.getRequestMethod())) {
			usuniete.add(id);
			odpowiedz(w, 204, null);
			return;
		}
		int kod;
		String sol = w.getRequestHeaders().getFirst("Encryption"), dh = w.getRequestHeaders().getFirst("Crypto-Key");
		if (!"POST".equals(w.getRequestMethod())) kod = 405;
		else if (usuniete.contains(id)) kod = 410;
		else if (sol == null || !sol.contains("salt=") || dh == null || !dh.contains("dh=") || tresc.length == 0
				|| new String(tresc, StandardCharsets.ISO_8859_1).contains("message")) kod = 400;
		else {
			synchronized (this) {
				odebrane.merge(id, 1, Integer::sum);
			}
			kod = 201;
		}
		System.out.println("POST /push/" + id + " " + tresc.length + " B -> " + kod);
		odpowiedz(w, kod, null);
	}

	private static void odpowiedz(HttpExchange w, int kod, String tekst) throws IOException {
		byte[] b = tekst == null ? new byte[0] : tekst.getBytes(StandardCharsets.UTF_8);
		w.sendResponseHeaders(kod, b.length == 0 ? -1 : b.length);
		try (OutputStream os = w.getResponseBody()) {
			os.write(b);
		}
	}

	@Override
	public void close() {
		serwer.stop(0);
	}

	public static void main(String[] a) throws Exception {
		WebPushEndpoint e = new WebPushEndpoint(Integer.parseInt(a[0]), a.length > 1 ? a[1].split(",") : new String[0]);
		System.out.println("Web push endpoint http://127.0.0.1:" + e.port() + "/push/<id>");
	}
}
