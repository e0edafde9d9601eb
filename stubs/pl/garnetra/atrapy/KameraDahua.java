// Stand-in for a Dahua IP camera's HTTP CGI (HTTP Basic auth): videoStatServer.cgi?action=getSummary (people
// counted per channel), snapshot.cgi (a JPEG drawn now) and heatMap.cgi?action=get (grid of the entries' positions);
// and the web login /RPC2_Login (global.login, encryption "Default": challenge, then the two-round MD5 password).
// Start: java -cp target/szob.jar pl.garnetra.atrapy.KameraDahua PORT [user:pass[:-] ...]  (":-" = no rights;
// default admin:admin and gosc:gosc:-); stdin "wejscie CHANNEL N" counts N people entering.
package pl.garnetra.atrapy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves, on loopback only, the HTTP endpoints a Dahua camera offers for people counting, heat
 * map, snapshot and RPC2 login. The counts, heat map and picture are computed from counters that
 * only wejscie changes, not measured from video.
 */
public class KameraDahua implements AutoCloseable {
	public static final int KANALY = 2, W = 8, H = 6;
	private final HttpServer srv;
	private final Map<String, String> hasla = new HashMap<>();
	private final Map<String, Boolean> prawa = new HashMap<>();
	private final int[] weszli = new int[KANALY], wyszli = new int[KANALY];
	private final int[][][] mapa = new int[KANALY][H][W];
	private final Map<String, String> losowe = new HashMap<>(); // session -> random of its challenge
	private final java.security.SecureRandom los = new java.security.SecureRandom();
	private static final String REALM = "Login to ATRAPA";

	public KameraDahua(int port, String... uzy) throws Exception {
		for (String u : uzy.length > 0 ? uzy : new String[] { "admin:admin", "gosc:gosc:-" }) {
			String[] t = u.split(":");
			hasla.put(t[0], t[1]);
			prawa.put(t[0], t.length < 3);
		}
		srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		srv.createContext("/cgi-bin/", this::obsluz);
		srv.createContext("/RPC2_Login", this::loguj);
		srv.start();
	}

	public int port() {
		return srv.getAddress().getPort();
	}

	/** n people enter on channel k; each leaves heat on a grid cell chosen from the running count. */
	public synchronized void wejscie(int k, int n) {
		for (int i = 0; i < n; i++) {
			int c = weszli[k]++;
			// Heat lands on cells in a fixed pattern from the running count: entry 0 goes to row
			// 0, column 0, and entry 1 to row 1, column 3. Every third entry also counts one exit.
			mapa[k][(c * 7) % H][(c * 3) % W] += 30;
			if (c % 3 == 2) wyszli[k]++;
		}
	}

	private void obsluz(HttpExchange x) throws java.io.IOException {
		String uzy = null;
		String a = x.getRequestHeaders().getFirst("Authorization");
		if (a != null && a.startsWith("Basic ")) {
			String[] t = new String(Base64.getDecoder().decode(a.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (t.length == 2 && t[1].equals(hasla.get(t[0]))) uzy = t[0];
		}
		if (uzy == null) {
			x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Login to ATRAPA\"");
			odpowiedz(x, 401, "text/plain", "Error\r\nUnauthorized\r\n".getBytes());
			return;
		}
		String zap = x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery();
		Map<String, String> p = new HashMap<>();
		for (String s : zap.split("&")) if (s.contains("=")) p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		int k;
		try {
			k = Integer.parseInt(p.getOrDefault("channel", "0"));
			if (k >= KANALY) throw new NumberFormatException();
		} catch (NumberFormatException e) {
			odpowiedz(x, 400, "text/plain", "Error\r\nBad Request!\r\n".getBytes());
			return;
		}
		String sc = x.getRequestURI().getPath();
		System.out.println("[kamera] " + uzy + " " + sc + "?" + zap);
		if (!prawa.get(uzy)) {
			odpowiedz(x, 200, "text/plain", "ErrorID=2,Detail=Invalid Authority!\r\n".getBytes());
			return;
		}
		StringBuilder sb = new StringBuilder();
		synchronized (this) {
			if (sc.endsWith("/videoStatServer.cgi") && "getSummary".equals(p.get("action"))) {
				sb.append("summary.Channel=").append(k).append("\r\n");
				sb.append("summary.RuleName=NumberStat\r\n");
				// Today and Total report the same counter, because nothing here starts Today over
				// each day.
				sb.append("summary.VideoStatSummary.EnteredSubtotal.Today=").append(weszli[k]).append("\r\n");
				sb.append("summary.VideoStatSummary.EnteredSubtotal.Total=").append(weszli[k]).append("\r\n");
				sb.append("summary.VideoStatSummary.ExitedSubtotal.Today=").append(wyszli[k]).append("\r\n");
				sb.append("summary.VideoStatSummary.ExitedSubtotal.Total=").append(wyszli[k]).append("\r\n");
			} else if (sc.endsWith("/heatMap.cgi") && "get".equals(p.get("action"))) {
				for (int y = 0; y < H; y++) {
					sb.append("heatMap.row[").append(y).append("]=");
					for (int i = 0; i < W; i++) sb.append(i > 0 ? "," : "").append(mapa[k][y][i]);
					sb.append("\r\n");
				}
			} else if (sc.endsWith("/snapshot.cgi")) {
				// Gives a generated 320x240 dark grey JPEG with the channel, time and entry count
				// written on it, not a camera picture. Request parameters other than channel are
				// ignored.
				BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.DARK_GRAY);
				g.fillRect(0, 0, 320, 240);
				g.setColor(Color.WHITE);
				g.drawString("kanal " + k + " " + new java.util.Date() + " weszlo " + weszli[k], 5, 20);
				g.dispose();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", b);
				odpowiedz(x, 200, "image/jpeg", b.toByteArray());
				return;
			} else {
				odpowiedz(x, 400, "text/plain", "Error\r\nBad Request!\r\n".getBytes());
				return;
			}
		}
		odpowiedz(x, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * RPC2 global.login: without a known session it opens one and answers the challenge (random, realm); with one it
	 * accepts the password MD5(user:random:MD5(user:realm:password)) of a known user and drops the session otherwise.
	 */
	private synchronized void loguj(HttpExchange x) throws java.io.IOException {
		String z = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String uzy = pole(z, "userName"), haslo = pole(z, "password"), id = pole(z, "id"), ses = pole(z, "session");
		String odp;
		if (ses == null || !losowe.containsKey(ses)) {
			// Challenges in losowe have no timeout, and only a wrong password removes one. After a
			// successful login, the same session and hash succeed again.
			ses = String.valueOf(1 + los.nextInt(Integer.MAX_VALUE - 1));
			String r = String.valueOf(los.nextInt(1000000000));
			losowe.put(ses, r);
			odp = "{\"error\":{\"code\":268632079,\"message\":\"Component error: login challenge!\"},\"id\":" + id
					+ ",\"params\":{\"encryption\":\"Default\",\"random\":\"" + r + "\",\"realm\":\"" + REALM
					+ "\"},\"result\":false,\"session\":" + ses + "}";
			System.out.println("[kamera] RPC2_Login " + uzy + ": wyzwanie, sesja " + ses);
		} else {
			String h = hasla.get(uzy);
			boolean ok = h != null && haslo != null
					&& md5(uzy + ":" + losowe.get(ses) + ":" + md5(uzy + ":" + REALM + ":" + h)).equalsIgnoreCase(haslo);
			if (!ok) losowe.remove(ses);
			odp = ok ? "{\"id\":" + id + ",\"params\":null,\"result\":true,\"session\":" + ses + "}"
					: "{\"error\":{\"code\":268632085,\"message\":\"Component error: User or password not valid!\"},\"id\":"
							+ id + ",\"params\":null,\"result\":false,\"session\":" + ses + "}";
			System.out.println("[kamera] RPC2_Login " + uzy + ": sesja " + ses + (ok ? " zalogowana" : " zle haslo"));
		}
		odpowiedz(x, 200, "application/json", odp.getBytes(StandardCharsets.UTF_8));
	}

	/** Value of "klucz" in a flat JSON text (quoted or bare), null when absent. */
	private static String pole(String s, String klucz) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + klucz + "\"\\s*:\\s*(\"([^\"]*)\"|([^,}\\s]+))").matcher(s);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	private static String md5(String s) {
		return pl.garnetra.MD5.koduj(s).toUpperCase();
	}

	private static void odpowiedz(HttpExchange x, int kod, String typ, byte[] b) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", typ);
		x.sendResponseHeaders(kod, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	@Override
	public void close() {
		srv.stop(0);
	}

	public static void main(String[] a) throws Exception {
		KameraDahua k = new KameraDahua(a.length > 0 ? Integer.parseInt(a[0]) : 8080, java.util.Arrays.copyOfRange(a, Math.min(1, a.length), a.length));
		System.out.println("[kamera] http://127.0.0.1:" + k.port() + "/cgi-bin/");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String l; (l = r.readLine()) != null;) {
			String[] t = l.trim().split(" ");
			if (t[0].equals("wejscie") && t.length == 3) k.wejscie(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
