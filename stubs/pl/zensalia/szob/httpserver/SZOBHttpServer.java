// Stand-in for the SZOB web server: serves a folder over com.sun.net.httpserver, filling ${name} in HTML pages.
package pl.zensalia.szob.httpserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SZOBHttpServer implements HttpHandler {
	private static final Pattern ZNACZNIK = Pattern.compile("\\$\\{([^}]*)\\}");

	private File katalog = new File("www"); // document root until ustKatalogGl
	private DostawcaWartosci dostawca;

	/** Own server on the port, context "/". */
	public SZOBHttpServer(int port) throws IOException {
		HttpServer srv = HttpServer.create(new InetSocketAddress(port), 0);
		srv.createContext("/", this);
		srv.start();
	}

	/** Handler only; the caller registers it on its server. */
	public SZOBHttpServer(HttpServer srv, File katalog) {
		if (katalog != null) this.katalog = katalog;
	}

	public void ustKatalogGl(File katalog) {
		this.katalog = katalog;
	}

	public void ustDostawceWartosci(DostawcaWartosci d) {
		dostawca = d;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String metoda = ex.getRequestMethod();
			if (!"GET".equals(metoda) && !"HEAD".equals(metoda)) {
				wyslij(ex, 405, "text/plain", "Niedozwolona metoda".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String sciezka = ex.getRequestURI().getPath();
			File gl = katalog.getCanonicalFile();
			File f = new File(gl, sciezka == null ? "" : sciezka).getCanonicalFile();
			if (!f.toPath().startsWith(gl.toPath())) {
				wyslij(ex, 403, "text/plain", "Brak dostępu".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (f.isDirectory()) f = new File(f, "index.html");
			if (!f.isFile()) {
				wyslij(ex, 404, "text/plain", "Nie znaleziono".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String nazwa = f.getName().toLowerCase();
			String typ = URLConnection.getFileNameMap().getContentTypeFor(nazwa);
			byte[] dane = Files.readAllBytes(f.toPath());
			if (dostawca != null && (nazwa.endsWith(".html") || nazwa.endsWith(".htm")))
				dane = wypelnij(new String(dane, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			wyslij(ex, 200, typ == null ? "application/octet-stream" : typ, dane);
		} finally {
			ex.close();
		}
	}

	private String wypelnij(String tekst) {
		Matcher m = ZNACZNIK.matcher(tekst);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object w;
			try {
				w = dostawca.dajWartosc(m.group(1));
			} catch (RuntimeException e) {
				w = null;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(w)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static void wyslij(HttpExchange ex, int kod, String typ, byte[] dane) throws IOException {
		if (typ.startsWith("text/")) typ += "; charset=UTF-8";
		ex.getResponseHeaders().set("Content-Type", typ);
		boolean glowa = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(kod, glowa ? -1 : dane.length == 0 ? -1 : dane.length);
		if (!glowa && dane.length > 0) {
			try (OutputStream wy = ex.getResponseBody()) {
				wy.write(dane);
			}
		}
	}
}
