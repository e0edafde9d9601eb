// Stand-in for a playSMS server's web service (index.php?app=ws): op=pv with u (user) and h (token) queues an SMS
// and answers {"data":[{"status":"OK","error":"0","smslog_id":N,"to":..}]}; a wrong user/token answers error 100,
// a missing or bad "to" error 501, another op error 102. Start: java -cp target/szob.jar pl.garnetra.atrapy.PlaySMSSrv
// PORT [user token] (default admin 0123abcd); URL http://127.0.0.1:PORT/playsms/index.php
package pl.garnetra.atrapy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves one loopback HTTP context whose handler splits the raw query into a map (a repeated key
 * keeps its last value), checks credentials, operation and number under the instance lock, and
 * appends each accepted message to kolejka, whose new size becomes the smslog_id. Every reply,
 * errors included, is sent with status 200.
 */
public class PlaySMSSrv implements AutoCloseable {
	private final HttpServer srv;
	private final String uzy, token;
	public final List<String> kolejka = new ArrayList<>();

	public PlaySMSSrv(int port, String uzy, String token) throws Exception {
		this.uzy = uzy;
		this.token = token;
		srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		srv.createContext("/playsms/index.php", this::obsluz);
		srv.start();
	}

	public int port() {
		return srv.getAddress().getPort();
	}

	private void obsluz(HttpExchange x) throws java.io.IOException {
		Map<String, String> p = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		if (q != null) for (String s : q.split("&")) {
			int i = s.indexOf('=');
			if (i > 0) p.put(s.substring(0, i), URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		String odp;
		synchronized (this) {
			if (!"ws".equals(p.get("app")) || !uzy.equals(p.get("u")) || !token.equals(p.get("h")))
				odp = "{\"status\":\"ERR\",\"error\":\"100\",\"error_string\":\"authentication failed\"}";
			else if (!"pv".equals(p.get("op")))
				odp = "{\"status\":\"ERR\",\"error\":\"102\",\"error_string\":\"unknown operation\"}";
			else if (p.get("to") == null || !p.get("to").matches("\\+?[0-9]{3,20}"))
				odp = "{\"status\":\"ERR\",\"error\":\"501\",\"error_string\":\"destination number or message is empty\"}";
			else {
				kolejka.add(p.get("to") + ": " + p.get("msg"));
				System.out.println("[playsms] do " + p.get("to") + ": " + p.get("msg"));
				odp = "{\"data\":[{\"status\":\"OK\",\"error\":\"0\",\"smslog_id\":\"" + kolejka.size() + "\",\"to\":\"" + p.get("to")
						+ "\"}],\"error_string\":null}";
			}
		}
		byte[] b = odp.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@Override
	public void close() {
		srv.stop(0);
	}

	public static void main(String[] a) throws Exception {
		PlaySMSSrv s = new PlaySMSSrv(a.length > 0 ? Integer.parseInt(a[0]) : 8081, a.length > 2 ? a[1] : "admin", a.length > 2 ? a[2] : "0123abcd");
		System.out.println("[playsms] http://127.0.0.1:" + s.port() + "/playsms/index.php");
		Thread.sleep(Long.MAX_VALUE);
	}
}
