/*
 * Starts a Java class as a separate JVM in a given directory, with the test classpath. A daemon
 * thread collects the process's merged output into a buffer, which log and czekajNa read. The
 * serwer helpers write serwer.conf into a new temporary directory, start the server and wait for a
 * startup text.
 */
package pl.garnetra;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Testy: program uruchomiony tak jak przez uzytkownika - osobny proces java w katalogu tymczasowym.
public class Proces implements AutoCloseable {

	/**
	 * Can be overridden with the szob.test.url system property.
	 */
	public static final String BAZA = System.getProperty("szob.test.url", "jdbc:postgresql://127.0.0.1:5432/szob_test");

	public final Path kat;
	private final Process p;
	/**
	 * StringBuffer because a reader thread appends while the test thread reads.
	 */
	private final StringBuffer log = new StringBuffer();

	public Proces(Path kat, String klasa, String... arg) throws Exception {
		this.kat = kat;
		// Prefers the Surefire test classpath, so the child sees test classes too.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp, klasa));
		cmd.addAll(Arrays.asList(arg));
		// Error output is merged into standard output, so log holds both.
		p = new ProcessBuilder(cmd).directory(kat.toFile()).redirectErrorStream(true).start();
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
				// Reads until the process closes its output. Read errors end the thread without a
				// report.
				for (String l; (l = r.readLine()) != null;) log.append(l).append('\n');
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// serwer w nowym katalogu z podanym serwer.conf; czeka na otwarcie bramy TCP
	public static Proces serwer(String... konf) throws Exception {
		return serwer(Arrays.asList(konf));
	}

	public static Proces serwer(List<String> konf) throws Exception {
		Path k = Files.createTempDirectory("szob");
		Files.write(k.resolve("serwer.conf"), konf);
		Proces s = new Proces(k, "pl.garnetra.serwer.SerwerStarter");
		// Treats the appearance of this text in the log, within 20 s, as the server being up.
		// Otherwise it fails and includes the log so far.
		if (!s.czekajNa("Brak licencji", 20000)) throw new IllegalStateException("Serwer nie wystartowal:\n" + s.log());
		return s;
	}

	// serwer.conf: brama na podanym porcie, baza testowa, dodatkowe klucze (pozniejszy klucz wygrywa)
	public static List<String> konf(int port, String... dodatkowe) {
		List<String> k = new ArrayList<String>(Arrays.asList("port=" + port, "dburl=" + BAZA, "dbdriver=org.postgresql.Driver",
				"dbuser=postgres", "dbpass=", "br.admin=admin"));
		k.addAll(Arrays.asList(dodatkowe));
		return k;
	}

	public static int wolnyPort() throws Exception {
		// The port is free only when checked, because the socket is closed before the port is
		// returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Connection baza() throws Exception {
		return DriverManager.getConnection(BAZA, "postgres", "");
	}

	public String log() {
		return log.toString();
	}

	public boolean czekajNa(String tekst, long ms) throws InterruptedException {
		long koniec = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < koniec) {
			// Polls every 50 ms. The last check after the loop also counts text that arrived right
			// at the deadline.
			if (log.indexOf(tekst) >= 0) return true;
			Thread.sleep(50);
		}
		return log.indexOf(tekst) >= 0;
	}

	public File plik(String nazwa) {
		return kat.resolve(nazwa).toFile();
	}

	@Override
	public void close() throws Exception {
		p.destroy();
		// Waits so the process has ended when close returns.
		p.waitFor();
	}
}
