// Stand-in for the operator's USSD/SMS PushService (SOAP over HTTPS, namespace http://service.push.ussd.vsoft.pl/):
// getServiceTicket(konto, login, haslo) gives a ticket; sendMessage(ticket, tel, text, url, scenario, type) answers
// errorCode 0 and a psi, 1000 for a stale or unknown ticket, 5000 for a text over 160 characters. The HTTPS key is a
// self-signed one made at start with the JDK's keytool. Start: java -cp target/szob.jar pl.garnetra.atrapy.PushService
// PORT [konto login haslo] (default demo demo tajne); stdin "uniewaznij" makes all tickets stale.
package pl.garnetra.atrapy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs a loopback HTTPS server whose key pair keytool writes into a temporary PKCS12 file, which
 * is loaded and then deleted before serving. Each request body is parsed as namespaced XML, and
 * the last element child of Body names the operation. wykonaj runs that operation under the
 * instance lock, so the tickets in bilety, the wyslane log and the psi counter are shared across
 * requests. A ticket stays valid until uniewaznij clears all of them. sendMessage checks the
 * ticket, then the length, then the number, and the first failing check sets the code. Any
 * exception while parsing or running an operation becomes a Fault, and every reply has status 200.
 */
public class PushService implements AutoCloseable {
	private static final String NS = "http://service.push.ussd.vsoft.pl/";
	private final HttpsServer srv;
	private final String konto, login, haslo;
	private final Set<String> bilety = new HashSet<>();
	public final List<String> wyslane = new ArrayList<>();
	private int psi = 0;

	public PushService(int port, String konto, String login, String haslo) throws Exception {
		this.konto = konto;
		this.login = login;
		this.haslo = haslo;
		File ks = File.createTempFile("push", ".p12");
		ks.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "push", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "atrapa", "-keypass", "atrapa").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool");
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream f = new FileInputStream(ks)) {
			k.load(f, "atrapa".toCharArray());
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "atrapa".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		srv = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
		srv.createContext("/PushService", this::obsluz);
		srv.start();
	}

	public int port() {
		return srv.getAddress().getPort();
	}

	public synchronized void uniewaznij() {
		bilety.clear();
	}

	private static String arg(Element e, String n) {
		org.w3c.dom.NodeList l = e.getElementsByTagNameNS(NS, n);
		if (l.getLength() == 0) l = e.getElementsByTagName(n);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	private void obsluz(HttpExchange x) throws java.io.IOException {
		String odp;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().parse(x.getRequestBody());
			Element body = (Element) d.getElementsByTagNameNS("*", "Body").item(0);
			Element op = null;
			for (org.w3c.dom.Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) op = (Element) n;
			odp = wykonaj(op.getLocalName(), op);
		} catch (Exception e) {
			odp = "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + e + "</faultstring></S:Fault>";
		}
		byte[] b = ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + odp
				+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private synchronized String wykonaj(String op, Element e) {
		System.out.println("[push] " + op);
		if ("getServiceTicket".equals(op)) {
			if (!konto.equals(arg(e, "arg0")) || !login.equals(arg(e, "arg1")) || !haslo.equals(arg(e, "arg2")))
				return "<S:Fault><faultcode>S:Client</faultcode><faultstring>Nieprawidlowe dane logowania</faultstring></S:Fault>";
			String b = UUID.randomUUID().toString();
			bilety.add(b);
			return "<ns2:getServiceTicketResponse xmlns:ns2=\"" + NS + "\"><return>" + b + "</return></ns2:getServiceTicketResponse>";
		}
		if (!"sendMessage".equals(op)) return "<S:Fault><faultcode>S:Client</faultcode><faultstring>Nieznana operacja " + op + "</faultstring></S:Fault>";
		int kod = 0;
		String tekst = String.valueOf(arg(e, "arg2"));
		if (!bilety.contains(arg(e, "arg0"))) kod = 1000;
		else if (tekst.length() > 160) kod = 5000;
		else if (arg(e, "arg1") == null || !arg(e, "arg1").matches("(00|\\+)?[0-9]{3,20}")) kod = 99;
		String w = "<ns2:sendMessageResponse xmlns:ns2=\"" + NS + "\"><return><errorCode>" + kod + "</errorCode>";
		if (kod == 0) {
			wyslane.add(arg(e, "arg1") + ": " + tekst);
			System.out.println("[push] do " + arg(e, "arg1") + " (scenariusz " + arg(e, "arg4") + "): " + tekst);
			w += "<psi>PSI-" + (++psi) + "</psi>";
		}
		return w + "</return></ns2:sendMessageResponse>";
	}

	@Override
	public void close() {
		srv.stop(0);
	}

	public static void main(String[] a) throws Exception {
		PushService s = a.length >= 4 ? new PushService(Integer.parseInt(a[0]), a[1], a[2], a[3])
				: new PushService(a.length > 0 ? Integer.parseInt(a[0]) : 8443, "demo", "demo", "tajne");
		System.out.println("[push] https://127.0.0.1:" + s.port() + "/PushService/");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String l; (l = r.readLine()) != null;) if (l.trim().equals("uniewaznij")) s.uniewaznij();
		Thread.sleep(Long.MAX_VALUE);
	}
}
