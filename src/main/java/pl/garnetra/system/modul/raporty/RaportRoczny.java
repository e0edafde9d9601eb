/*
 * Builds a yearly report of per-month consumption for each monitored object and returns it as a
 * PDF or CSV file. generate resolves the year from configuration, sets the inherited odT/doT
 * window to each month in turn and calls rap. rap pulls archived readings through dane and sums
 * the positive increments between consecutive readings into a 12-column table. When the comparison
 * option is on, the previous year is computed the same way, and rapPDF or rapCSV renders both
 * tables with a monthly percentage change. dane reads odT and doT as shared state, so they must be
 * set before each call.
 */
package pl.garnetra.system.modul.raporty;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.modul.BazaDanych;

public class RaportRoczny extends RaportTygodniowy {

	@Override
	public BaseObject generate(Uzytkownik uzy) {
		this.uzy = uzy;
		int rok = 0;
		try {
			// A negative value is taken as an offset from the current year, so -1 gives last year;
			// an unparsable value falls back to the current year.
			rok = Integer.parseInt(conf.wartTekst(ROK));
			if (rok < 0) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.YEAR, rok);
				rok = c.get(Calendar.YEAR);
			}
		} catch (Exception E) {
			rok = Calendar.getInstance().get(Calendar.YEAR);
		}

		por = ConfigUtil.getBoolConfParam(conf, POR, por);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, rok);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// odT and doT bound the first month of the year; rap moves them forward after each month.
		odT = cal.getTimeInMillis();
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(cal.getTime());
		cal1.add(Calendar.MONTH, 1);
		doT = cal1.getTimeInMillis();
		int[][] rap_1 = null;
		int[][] rap = rap(cal, cal1, rok);
		// rap leaves cal moved past the year, so it is rebuilt for January of the previous year
		// before the second pass.
		if (por) {
			cal.set(Calendar.YEAR, rok - 1);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			odT = cal.getTimeInMillis();
			cal1.setTime(cal.getTime());
			cal1.add(Calendar.MONTH, 1);
			doT = cal1.getTimeInMillis();
			rap_1 = rap(cal, cal1, rok - 1);
		}

		// Format is stored as the index in the PDF/CSV choice list, with "0" meaning PDF.
		if ("0".equals(conf.wartosc(FORMAT, "0").toString())) {
			return rapPDF(rap, rap_1, rok);
		} else {
			return rapCSV(rap, rap_1, rok);
		}
	}

	public static Atrybuty getForm() {
		ConfigUtil cf = new ConfigUtil();
		// The form accepts years from 2000 up; generate additionally handles negative offsets.
		cf.addIntParametr(ROK, 2000, Integer.MAX_VALUE, Calendar.getInstance().get(Calendar.YEAR));
		cf.addParametrLabel(ROK, "Rok");
		cf.addArrayParametr(FORMAT, new String[] { "PDF", "CSV" });
		cf.addBoolParametr(POR, true);
		cf.addParametrLabel(POR, "Przyrost");
		cf.addParametrInfo(POR, "Oblicza procentowy wzrost w porównaniu z rokiem poprzednim. "
				+ "Znacznie wydłuża czas generowania raportu");
		return cf.getForm();
	}

	private int[][] rap(Calendar cal, Calendar cal1, int rok) {
		// A value of -1 marks a month without a result, including months the loop below never
		// reaches because they have not started.
		int[][] wynik = new int[objs.size()][];
		for (int i = 0; i < objs.size(); i++) {
			wynik[i] = new int[12];
			Arrays.fill(wynik[i], -1);
		}
		int[] ostW = new int[objs.size()];
		Arrays.fill(ostW, -2);
		int kol = 0;
		int d = 0;
		// Stops at the end of the year or at the first month that starts in the future.
		while (cal.get(Calendar.YEAR) == rok && cal.getTimeInMillis() < System.currentTimeMillis()) {
			@SuppressWarnings("unchecked")
			ArrayList<Integer>[] dane = dane();
			for (int i = 0; i < objs.size(); i++) {
				try {
					// S starts at -1 so that a month with no positive increase stays -1 and is
					// shown blank; otherwise S+1 is the sum. For readings 10, 15, 12, 20 the
					// increments are 5 and 8, with the drop to 12 skipped, so S = 12 and the
					// result is 13. Stored values are therefore -1 or at least 1, which keeps the
					// percentage divisors nonzero.
					int S = -1;
					ostW[i] = -1;
					for (int w = 0; w < dane[i].size(); w++) {
						d = dane[i].get(w);
						// Negative readings are ignored and do not replace the previous reading.
						if (d >= 0) {
							if (ostW[i] >= 0) {
								int s = d - ostW[i];
								if (s > 0) {
									S += s;
								}
							}
							ostW[i] = d;
						}
					}
					if (S == -1) {
						wynik[i][kol] = -1;
					} else {
						wynik[i][kol] = S + 1;
					}
				} catch (Exception E) {
					wynik[i][kol] = -1;
				}
			}
			// cal and cal1 move together, keeping a one-month window that dane reads through odT
			// and doT.
			cal.add(Calendar.MONTH, 1);
			cal1.add(Calendar.MONTH, 1);
			odT = cal.getTimeInMillis();
			doT = cal1.getTimeInMillis();
			kol++;
		}
		return wynik;
	}

	private BaseObject rapCSV(int[][] rap, int[][] rap_1, int rok) {
		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend = true;
		wyObj.name = "RaportMiesieczny.csv";
		PrintWriter wy = null;
		try {
			// The encoding falls back from Windows-1250 to ISO-8859-2 and then to the platform
			// default.
			Charset znaki = null;
			if (znaki == null) {
				try {
				znaki = Charset.forName("Windows-1250");
				} catch (Exception e) {}
			}
			if (znaki == null) {
				try {
				znaki = Charset.forName("ISO-8859-2");
				} catch (Exception e) {}
			}
			if (znaki == null) {
				try {
				znaki = Charset.defaultCharset();
				} catch (Exception e) {}
			}
			wy = new PrintWriter(new OutputStreamWriter(new FileOutputStream(wyObj.file), znaki));
			wy.append("Nazwa").append(";");
			for (int i = 0; i < miece.length; i++) {
				wy.append(miece[i]).append(";");
				// With comparison on, each month gets a second column for the change.
				if (por) {
					wy.append("zmiana [%]").append(";");
				}
			}
			wy.append("\r\n");
			for (int i = 0; i < objs.size(); i++) {
				wy.append(objs.get(i).name);
				wy.append(";");
				for (int m = 0; m < 12; m++) {
					String s;
					if (rap[i][m] == -1) {
						s = "";
					} else {
						s = String.valueOf(rap[i][m]);
					}
					wy.append(s).append(";");
					if (por) {
						if (rap_1[i] == null || rap_1[i][m] == -1 || rap[i][m] == -1) {
							s = "";
						} else {
							// This is an integer percentage truncated toward zero: 150 against 100
							// gives 50, and 50 against 100 gives -50.
							s = String.valueOf(((rap[i][m] - rap_1[i][m]) * 100) / rap_1[i][m]);
						}
						wy.append(s).append(";");
					}
				}
				wy.append("\r\n");
			}
			try {
				wy.flush();
				wy.close();
			} catch (Exception e) {}
		} catch (Exception E) {
			// On failure the error message is appended after whatever was already written.
			try {
				wy.append("\r\n Błąd: " + E.getMessage());
				wy.flush();
				wy.close();
			} catch (Exception e) {}
		}
		return wyObj;
	}

	private BaseObject rapPDF(int[][] rap, int[][] rap_1, int rok) {
		final FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend = true;
		wyObj.name = "RaportRoczny.pdf";
		Document doc = new Document();
		PdfWriter pdfWri = null;
		BaseFont bFont = null;
		Font font = null;

		int Vmax = 0;
		int Vmin = Integer.MAX_VALUE;
		int rows = 0;
		int cols = 0;
		try {
			pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file));
			pdfWri.setMargins(20, 10, 10, 4);
			int[] ostW = new int[objs.size()];
			Arrays.fill(ostW, -2);
			wlasciwosci(doc);
			doc.setPageSize(PageSize.A4.rotate());
			doc.open();

			StringBuilder sb = new StringBuilder("Rok");
			sb.append(" ");
			sb.append(rok);
			naglowek(doc, false, sb.toString());

			if (objs.isEmpty()) {
				throw new Exception("Brak danych do wyswietlenia.");
			}

			try {
				bFont = BaseFont.createFont("Helvetica", "Cp1257", BaseFont.EMBEDDED);
				font = new Font(bFont);
			} catch (Exception e) {}
			float hsb[] = Color.RGBtoHSB(242, 245, 252, null);
			Color c1 = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			Color c2 = Color.WHITE;
			// col is flipped before each row, so the first data row is white and the rows then
			// alternate.
			Color col = c1;
			hsb = Color.RGBtoHSB(255, 214, 222, null);
			Color nagC = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			font.setSize(9);

			// The table has 14 columns: the name spans two, then there is one column per month.
			PdfPTable tab = new PdfPTable(14);
			tab.setSpacingBefore(10);
			tab.setSpacingAfter(10);
			tab.setWidthPercentage(100);
			final Color czarny = Color.BLACK;
			PdfPCell c = null;
			c = new PdfPCell(new Phrase("Nazwa", font));
			c.setBorderWidth(2);
			c.setBorderColor(czarny);
			c.setBackgroundColor(nagC);
			c.setHorizontalAlignment(Element.ALIGN_CENTER);
			c.setPadding(7);
			c.setColspan(2);
			tab.addCell(c);
			for (int i = 0; i < miece.length; i++) {
				c = new PdfPCell(new Phrase(miece[i], font));
				c.setBorderWidth(2);
				c.setPadding(7);
				c.setBorderColor(czarny);
				c.setBackgroundColor(nagC);
				c.setHorizontalAlignment(Element.ALIGN_CENTER);
				c.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tab.addCell(c);
			}

			for (int i = 0; i < objs.size(); i++) {
				if (col == c1) {
					col = c2;
				} else {
					col = c1;
				}
				String n = objs.get(i).name;
				// Names over 18 characters are cut to 16 plus "...", so a 20-character name
				// becomes 19 characters.
				if (n.length() > 18) {
					n = n.substring(0, 16).concat("...");
				}
				c = new PdfPCell(new Phrase(n, font));
				c.setNoWrap(true);
				c.setBorderWidth(2);
				c.setBorderColor(czarny);
				c.setBackgroundColor(col);
				c.setHorizontalAlignment(Element.ALIGN_LEFT);
				c.setColspan(2);
				c.setPadding(5);
				tab.addCell(c);

				for (int m = 0; m < 12; m++) {
					String s;
					if (rap[i][m] == -1) {
						s = "";
					} else {
						s = String.valueOf(rap[i][m]);
					}
					// The change is appended to the value, e.g. "150(50%)", only when both years
					// have a result for that month.
					if (por && rap_1 != null && rap_1[i] != null && rap_1[i][m] >= 0 && rap[i][m] >= 0) {
						s += "(" + String.valueOf(((rap[i][m] - rap_1[i][m]) * 100) / rap_1[i][m]) + "%)";
					}
					c = new PdfPCell(new Phrase(s, font));
					c.setPadding(5);
					if (por) {
						c.setPaddingRight(1);
					}
					c.setNoWrap(true);
					c.setBorderWidth(1);
					c.setBorderColor(czarny);
					c.setBackgroundColor(col);
					c.setHorizontalAlignment(Element.ALIGN_RIGHT);
					tab.addCell(c);
				}
				tab.completeRow();
			}
			doc.add(tab);

			doc.close();
			pdfWri.close();
		} catch (Exception E) {
			// The error paragraph is added if the document allows it, then the document and writer
			// are closed so the file is finished; wyObj is returned either way.
			try {
				Paragraph p = new Paragraph("Wygenerowanie raportu nie powiodło się", font);
				p.setAlignment(Element.ALIGN_CENTER);
				doc.add(p);
			} catch (Exception e) {}
			if (doc != null) {
				doc.close();
			}
			if (pdfWri != null) {
				pdfWri.close();
			}
			E.printStackTrace();
		}
		return wyObj;
	}


	/**
	 * Returns one list of integer readings per object, in time order, for the window from odT to
	 * doT inclusive at both ends. The database module is the first BazaDanych receiver in the
	 * system event distributor. One prepared statement is reused, rebinding the object number and
	 * window for each object. Rows whose value cannot be decoded are skipped. On a query failure
	 * the error is logged, and the entries not yet filled stay null.
	 */
	private ArrayList<Integer>[] dane() {
		if (objs == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] dane_we = new ArrayList[objs.size()];

		Connection conn;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			EventDistributor ed = (EventDistributor) system;
			final BazaDanych bd = (BazaDanych) ed.getReceiver(BazaDanych.class).get(0);
			conn = bd.getConn();
			ps = conn.prepareStatement("SELECT archiwum0.czas,archiwum0.w2,archiwum0.nrob,archiwum0.zrodlo,archiwum0.typw,archiwum0.w "
					+ "FROM archiwum0 WHERE archiwum0.nrob = ? AND archiwum0.czas>=? AND archiwum0.czas<=? ORDER BY archiwum0.czas ASC;");
			for (int i = 0; i < objs.size(); i++) {
				dane_we[i] = new ArrayList<Integer>(1800);
				ps.setInt(1, objs.get(i).nr);
				ps.setTimestamp(2, new Timestamp(odT));
				ps.setTimestamp(3, new Timestamp(doT));
				rs = ps.executeQuery();

				SZOBValue sV = new SZOBValue();
				while (rs.next()) {
					try {
						// sV is reused across rows, so params(null) resets it before each decode.
						sV.params(null);
						bd.skryba.odczytajWar(rs, sV);
						dane_we[i].add(sV.getIntValue());
					} catch (Exception E) {}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			SZOBLogger.logln("RaportRoczny.generujDane: " + ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e2) {}
		}
		return dane_we;
	}

	/**
	 * Twelve month labels, used as column headers in both outputs and matching the twelve result
	 * columns.
	 */
	private final String[] miece = new String[] { "STY", "LUT", "MAR", "KWI", "MAJ", "CZE", "LIP", "SIE", "WRZ",
			"PAŹ", "LIS", "GRU" };
	private static final String FORMAT = "Format";
	private static final String POR = "por";
	private static final String ROK = "rok";
	/**
	 * Default for the comparison option when the configuration does not set it.
	 */
	private boolean por = true;

	public RaportRoczny() {
		name = "Raport roczny";
	}
}
