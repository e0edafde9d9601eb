package pl.garnetra.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Uruchamia jedno polecenie we własnym wątku. Przerwanie wątku niszczy proces.
 */
public class ProcessInvoker extends Thread {

	private final String cmd;
	private volatile int wynik = -1;

	public ProcessInvoker(String cmd) {
		this.cmd = cmd;
		setDaemon(true);
	}

	@Override
	public void run() {
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(podziel(cmd));
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			p = pb.start();
			wynik = p.waitFor();
		} catch (InterruptedException e) {
			p.destroyForcibly();
		} catch (Exception e) {
			wynik = -1;
		}
	}

	/** Kod wyjścia, albo -1 gdy proces nie skończył się lub nie wystartował. */
	public int result() {
		return wynik;
	}

	// dzieli na spacjach poza cudzysłowami, cudzysłowy są zdejmowane
	private static List<String> podziel(String s) {
		List<String> l = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean cudz = false, jest = false;
		for (char c : s.toCharArray()) {
			if (c == '"') {
				cudz = !cudz;
				jest = true;
			} else if (c == ' ' && !cudz) {
				if (jest) l.add(sb.toString());
				sb.setLength(0);
				jest = false;
			} else {
				sb.append(c);
				jest = true;
			}
		}
		if (jest) l.add(sb.toString());
		return l;
	}
}
