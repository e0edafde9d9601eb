/*
 * Routes HTTP requests to a wrapped handler after stripping a fixed path prefix from the request
 * URI. For each exchange, Witryna wraps the original in a MojExchange and passes that wrapper to
 * the inner handler. MojExchange forwards every call to the original exchange except
 * getRequestURI. That method rebuilds the URI without the prefix, so the inner handler sees paths
 * relative to it while headers, bodies and the response still go through the original exchange.
 */
package pl.garnetra.system.modul.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class Witryna implements HttpHandler {

	private final HttpHandler handler;
	private final String zasob;

	public Witryna(HttpHandler h, String s) {
		handler = h;
		zasob = s;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// A fresh wrapper is made for each request, so no state is carried between exchanges.
		handler.handle(new MojExchange(exchange, zasob));
	}

	/**
	 * Opakowanie wymiany HTTP, które usuwa prefiks zasobu ze ścieżki żądania.
	 */
	class MojExchange extends HttpExchange {

		private final HttpExchange rodzic;
		private final String zasob;

		public MojExchange(HttpExchange h, String s) {
			rodzic = h;
			zasob = s;
		}

		@Override
		public Headers getRequestHeaders() {
			return rodzic.getRequestHeaders();
		}

		@Override
		public Headers getResponseHeaders() {
			return rodzic.getResponseHeaders();
		}

		@Override
		public URI getRequestURI() {
			// The rewrite is redone on every call and prints the decoded path each time; with
			// prefix "/api", "/api" becomes "/" and "/api/items" becomes "/items".
			URI uri = rodzic.getRequestURI();
			String path = uri.getPath();
			System.out.println("Witryna URI:"+path);
			try {
				if (path.equals(zasob)) {
					// The rebuilt URI keeps scheme, user info, host, port, raw query string and
					// fragment; only the path changes.
					return zmienSciezke(uri, "/");
				}
				if (path.startsWith(zasob)) {
					return zmienSciezke(uri, path.substring(zasob.length()));
				}
			} catch (Exception e) { e.printStackTrace(); }
			// Reached when the path does not start with the prefix or the rebuild throws; the
			// original URI is then returned unchanged.
			return rodzic.getRequestURI();
		}

		private URI zmienSciezke(URI uri, String sciezka) throws URISyntaxException {
			// Query and fragment are passed as null here and appended afterwards in raw form, so
			// percent-encoded characters in them are not encoded a second time by the URI
			// constructor.
			String s = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), sciezka, null, null).toString();
			if (uri.getRawQuery() != null) s += "?" + uri.getRawQuery();
			if (uri.getRawFragment() != null) s += "#" + uri.getRawFragment();
			return new URI(s);
		}

		@Override
		public String getRequestMethod() {
			return rodzic.getRequestMethod();
		}

		@Override
		public HttpContext getHttpContext() {
			return rodzic.getHttpContext();
		}

		@Override
		public void close() {
			rodzic.close();
		}

		@Override
		public InputStream getRequestBody() {
			return rodzic.getRequestBody();
		}

		@Override
		public OutputStream getResponseBody() {
			return rodzic.getResponseBody();
		}

		@Override
		public void sendResponseHeaders(int code, long length) throws IOException {
			rodzic.sendResponseHeaders(code, length);
		}

		@Override
		public InetSocketAddress getRemoteAddress() {
			return rodzic.getRemoteAddress();
		}

		@Override
		public int getResponseCode() {
			return rodzic.getResponseCode();
		}

		@Override
		public InetSocketAddress getLocalAddress() {
			return rodzic.getLocalAddress();
		}

		@Override
		public String getProtocol() {
			return rodzic.getProtocol();
		}

		@Override
		public Object getAttribute(String name) {
			return rodzic.getAttribute(name);
		}

		@Override
		public void setAttribute(String name, Object value) {
			rodzic.setAttribute(name, value);
		}

		@Override
		public void setStreams(InputStream in, OutputStream out) {
			rodzic.setStreams(in, out);
		}

		@Override
		public HttpPrincipal getPrincipal() {
			return rodzic.getPrincipal();
		}

	}
}
