/*
 * Collects one semicolon-separated CSV row per synchronized object into a temporary UTF-8 file,
 * and can later append those rows to a size-rotated log file under log/syn. Rows are added through
 * dopisz, which writes the header before the first row. The writer must be finished with zamknij
 * before dopiszDoDziennika copies the file, because the copy reads the temporary file from disk
 * and skips its first line as a header. usun closes the writer and discards the temporary file,
 * and dajPlik hands the file to callers.
 */
package pl.garnetra.system.modul;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.LongValue;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;

class RaportSynchronizacji {

	private final File plik;
	private final PrintWriter wr;
	private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Counts dopisz calls; only the call that sees zero writes the header, so the header appears
	 * once however many rows follow.
	 */
	private int nagl = 0;

	public RaportSynchronizacji() throws IOException {
		plik = FileObj.newTempFile("syn", ".csv");
		if (plik == null) {
			throw new IOException("Nie można utworzyć pliku tymczasowego");
		}
		wr = new PrintWriter(plik, StandardCharsets.UTF_8.name());
	}

	public void dopisz(final KonfOb obj, final Params p) {
		try {
			if (nagl++ == 0) {
				dopiszNadlowek(wr);
			}
			// The timestamp is the "czas" parameter read as epoch milliseconds when it is a
			// LongValue; any other value, or none, falls back to the current time.
			final Object czas = p.get("czas");
			final Date czasD;
			if (czas instanceof LongValue) {
				czasD = new Date(((LongValue) czas).v);
			} else {
				czasD = new Date();
			}
			wr.write(df.format(czasD));
			wr.write(';');
			wr.print(obj.nr);
			wr.write(';');
			wr.print(formatuj(obj.name));
			wr.write(';');
			// A Result value goes into the blad column and is followed by 13 separators, the same
			// count the detailed branch writes after blad, so both kinds of row fill the 16 header
			// columns.
			if (p.get() instanceof Result) {
				wr.print(formatuj(p.get()));
				wr.write(";;;;;;;;;;;;;");
			} else {
				BaseObject bo = p.get("blad");
				if (bo != null) {
					wr.print(formatuj(bo));
				}
				wr.write(';');
				wr.print(p.get("stan"));
				wr.write(';');
				bo = p.get("syn_hrm");
				// A missing syn_hrm or syn_czas is written as 0, while the other missing values
				// are printed by PrintWriter as the text null.
				if (bo == null) {
					wr.print("0");
				} else {
					wr.print(bo);
				}
				wr.write(';');
				wr.print(p.get("czas_blad"));
				wr.write(';');
				bo = p.get("syn_czas");
				if (bo == null) {
					wr.print("0");
				} else {
					wr.print(bo);
				}
				wr.write(';');
				wr.print(p.get("p_t"));
				wr.write(';');
				wr.print(p.get("syn_d"));
				wr.write(';');
				wr.print(p.get("pr_n"));
				wr.write(';');
				wr.print(p.get("pr_d"));
				wr.write(';');
				wr.print(p.get("pr_s"));
				wr.write(';');
				wr.print(p.get("zd_n"));
				wr.write(';');
				wr.print(p.get("zd_d"));
				wr.write(';');
				wr.print(p.get("typ_syn"));
				wr.write(';');
			}
			wr.println();
		} catch (Exception E) {
			SZOBLogger.drukujStos(E);
		}
	}

	/**
	 * Replaces characters that would break the row: CR, LF and tab become spaces, and so do commas
	 * and semicolons, so "a;b\nc" becomes "a b c". Null input, or a null toString, returns null,
	 * which print writes as null.
	 */
	private String formatuj(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		if (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\t') >= 0) {
			s = s.replaceAll("\\r|\\n|\\t", " ");
		}
		if (s.indexOf(',') >= 0) {
			s = s.replace(',', ' ');
		}
		if (s.indexOf(';') >= 0) {
			s = s.replace(';', ' ');
		}
		return s;

	}

	public void zamknij() {
		wr.flush();
		wr.close();
	}

	/**
	 * Failures while closing or deleting are ignored, so this can be called after zamknij or on a
	 * partly written file.
	 */
	public void usun() {
		try {
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
		try {
			plik.delete();
		} catch (Exception e) {
		}
	}

	private void dopiszNadlowek(final PrintWriter pwr) {
		pwr.append("czas").append(';');
		pwr.append("nrob").append(';');
		pwr.append("nazwa").append(';');
		pwr.append("blad").append(';');
		pwr.append("stan").append(';');
		pwr.append("syn_hrm").append(';');
		pwr.append("czas_blad").append(';');
		pwr.append("syn_czas").append(';');
		pwr.append("p_t").append(';');
		pwr.append("syn_d").append(';');
		pwr.append("pr_n").append(';');
		pwr.append("pr_d").append(';');
		pwr.append("pr_s").append(';');
		pwr.append("zd_n").append(';');
		pwr.append("zd_d").append(';');
		pwr.append("typ_syn").append(';');
		pwr.println();
	}

	/**
	 * Appends the collected rows to log/syn/synchronizacja.csv, creating the directory and, when
	 * absent, the file with a header. A log larger than 2 MiB (2 * 1024 * 1024 bytes) is first
	 * rotated away by przeniesPlik, so a fresh file with a new header is started. Errors are
	 * logged and never propagate to the caller.
	 */
	public void dopiszDoDziennika() {
		try {
			Path pth = Paths.get("log", "syn");
			Files.createDirectories(pth);
			pth = pth.resolve("synchronizacja.csv");
			if (Files.exists(pth) && Files.size(pth) > (long) 2 * 1024 * 1024) {
				przeniesPlik(pth);
			}
			if (!Files.exists(pth)) {
				Files.createFile(pth);
				try (final PrintWriter pwr = new PrintWriter(pth.toFile(), StandardCharsets.UTF_8.name())) {
					dopiszNadlowek(pwr);
				}
			}
			przepiszDoPliku(pth);
		} catch (Exception E) {
			SZOBLogger.drukujStos(E);
		}
	}

	/**
	 * Renames the log to synchronizacjaN.csv. N starts at the whole minutes elapsed since a
	 * reference instant, built from the current calendar with its year, month and time-of-day
	 * fields overwritten, and goes up until the name is free. If the directory then holds more
	 * than 10 regular files, the entry with the oldest modification time is deleted; an entry
	 * whose time can't be read counts as 0 and is chosen first.
	 */
	private void przeniesPlik(final Path zrodlo) throws IOException {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 2017);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long z = (System.currentTimeMillis() - c.getTimeInMillis()) / 60_000;
		final Path kat = zrodlo.getParent();
		Path cel = null;
		while (cel == null || Files.exists(cel)) {
			cel = kat.resolve(new StringBuilder().append("synchronizacja").append(z++).append(".csv").toString());
		}
		Files.move(zrodlo, cel);
		final long ile;
		try (final Stream<Path> lista = Files.list(kat)) {
			ile = lista.filter(p -> Files.isRegularFile(p)).count();
		}
		if (ile > 10) {
			final Path stary;
			try (final Stream<Path> lista = Files.list(kat)) {
				stary = lista.min(Comparator.comparingLong(t -> {
					try {
						return Files.getLastModifiedTime(t).toMillis();
					} catch (Exception E) {
						return 0;
					}
				})).orElse(null);
			}
			if (stary != null) {
				Files.deleteIfExists(stary);
			}
		}
	}

	private void przepiszDoPliku(final Path cel) throws FileNotFoundException, IOException {
		try (final BufferedReader br = Files.newBufferedReader(plik.toPath(), StandardCharsets.UTF_8)) {
			try (final BufferedWriter bw = Files.newBufferedWriter(cel, StandardCharsets.UTF_8,
					StandardOpenOption.APPEND)) {
				// The first line read is the temporary file's header; it is dropped because the
				// target already starts with its own header.
				String l = br.readLine();
				while ((l = br.readLine()) != null) {
					bw.write(l);
					bw.newLine();
				}
				bw.flush();
			}
		}
	}

	public File dajPlik() {
		return plik;
	}
}
