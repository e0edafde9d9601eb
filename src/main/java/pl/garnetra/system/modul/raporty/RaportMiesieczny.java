/*
 * Builds a monthly report, either as a PDF table with an optional chart or as a CSV file, covering
 * one calendar month split into daily or weekly periods. generate reads the month, period, format
 * and chart settings from the configuration. It computes the first period's bounds into the
 * inherited fields odT and doT, then hands the start and end calendars to rapPDF or rapCSV. Both
 * writers walk the periods the same way: they call the inherited generujDane and przyrost for each
 * period and move odT and doT forward after each row. getForm describes the same settings as a
 * form whose option indices match the values generate expects.
 */
package pl.garnetra.system.modul.raporty;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Vector;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBValue;

public class RaportMiesieczny extends RaportTygodniowy {

	/**
	 * Indexed like Calendar.MONTH, so index 0 is January. getForm offers these names, and the
	 * chosen index comes back as the value of MIES.
	 */
	public static final String[] miesiace = { "Stycze\u0144","Luty","Marzec",
		"Kwiecie\u0144","Maj","Czerwiec","Lipiec","Sierpie\u0144","Wrzesie\u0144",
		"Pa\u017adziernik","Listopad","Grudzie\u0144" };

	/**
	 * Value "0", the first form option (PDF), selects rapPDF; any other value selects rapCSV.
	 */
	private static final String FORMAT = "Format";
	/**
	 * Miesiąc z definicji bierzącego raportu. Wartość ujemna oznacza miesiąc
	 * liczony względem bieżącego, np. -1 to poprzedni miesiąc.
	 */
	public static final String MIES = "mies";
	/**
	 * Okres dla którego generowany jest raport. Wartości: 0 – tydzień, 1 –
	 * dzień.
	 */
	private static final String OKRES = "Okres";

	/**
	 * Czy rysować wykres
	 */
	private static final String WYKRES = "wykres";
	private final int NkolMax = 10;
	
	public RaportMiesieczny() {
		name = "Raport miesi\u0119czny";
	}

	@Override
	public BaseObject generate(Uzytkownik uzy) {
		// okres holds the number of days added to a period's start to reach its end: 6 for a week,
		// 0 for a single day.
		this.uzy = uzy;

		okres = 6;
		int mies=0;
	
		try {
			// A missing or non-numeric value falls back to the current month in the catch below.
			mies = Integer.parseInt(conf.wartTekst(MIES));
			if(mies<0) {
				//Ujemna wartość oznacza względny numer miesiąca
				Calendar c = Calendar.getInstance();
				// Example: in March with mies = -1, the calendar lands in February, so mies
				// becomes 1. In January the same value gives 11, which is December.
				c.add(Calendar.MONTH, mies);	//mies jest ujemne, więc i tak się odejmie...
				mies = c.get(Calendar.MONTH);
			}
		} catch(Exception E) {
			mies = Calendar.getInstance().get(Calendar.MONTH);
		}
		try {
			//Jeśli 0 to tydzień, w przeciwnym razie dzień
			okres = Integer.parseInt(conf.wartTekst(OKRES));
			// Form option 0 is "tydzień", so 0 becomes a six-day span (one week) and any other
			// number becomes a single day.
			if(okres==0) {
				okres=6;
			} else {
				okres=0;
			}
		}catch(Exception E) {
			okres=6;
		}
		wykres = ConfigUtil.getBoolConfParam(conf, WYKRES, true);
		// Holds one running value per configured object; rapPDF passes these to przyrost and
		// creates each one when it is first needed.
		lastV = new SZOBValue[ objs.size() ];

		Calendar cal = Calendar.getInstance();
		// A month later than the current one has not happened yet this year, so the report takes
		// that month of last year. For example, in March, choosing November (10) gives November of
		// the previous year.
		if(mies > cal.get(Calendar.MONTH)) {
			//Bierzący miesiąc jest mniejszy - uwaga! Miesiąc o numerze zero to styczeń
			cal.add(Calendar.YEAR, -1);
		}
		cal.set(Calendar.MONTH, mies);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// For weekly periods the start moves to a Monday, so the first week may begin in the
		// previous month. This is why the loops in rapCSV and rapPDF also accept month mies-1.
		if(okres==6 && cal.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// odT is the first period's start at midnight. doT, set below, is okres days later at
		// 23:59:59.999, so a week runs Monday 00:00 to Sunday 23:59:59.999 and a day covers the
		// whole day.
		odT = cal.getTimeInMillis();

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(cal.getTime());
		cal1.add(Calendar.DAY_OF_MONTH, okres);
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND,59);
		cal1.set(Calendar.MILLISECOND, 999);
		doT = cal1.getTimeInMillis();

		if("0".equals(conf.wartosc(FORMAT,"0").toString())) {
			return rapPDF(cal,cal1,mies);
		}

		return rapCSV(cal,cal1,mies);
	}

	public static Atrybuty getForm() {
		ConfigUtil cf = new ConfigUtil();
		cf.addArrayParametr(RaportMiesieczny.MIES, miesiace);
		cf.addParametrLabel(RaportMiesieczny.MIES, "Miesi\u0105c");
		cf.addArrayParametr(RaportMiesieczny.OKRES, new String[] { "tydzie\u0144", "dzie\u0144" });
		cf.addArrayParametr(RaportMiesieczny.FORMAT, new String[] { "PDF", "CSV" });
		cf.addBoolParametr(RaportMiesieczny.WYKRES, true);
		cf.addParametrInfo(RaportMiesieczny.WYKRES, "Rysowanie wykresu danych z tabeli na drugiej stronie raportu.");
		cf.addParametrLabel(RaportMiesieczny.WYKRES, "Wykres");
		return cf.getForm();
	}

	/**
	 * Writes semicolon-separated rows with CRLF line ends, one row per period. cal and cal1 are
	 * advanced in place, so the caller's calendars end up past the reported month.
	 */
	private BaseObject rapCSV(	Calendar cal,
								Calendar cal1,
								int mies) {

		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend=true;
		wyObj.name="RaportMiesieczny.csv";
		Writer wy=null;
		try {
			int S = objs.size();
			wy = new FileWriter( wyObj.file );
			//Wypisz nagłówek
			if(okres==0) {
				wy.append("Data;");
			}else {
				wy.append("Od;Do;");
			}
			for(int i=0;i<S;i++) {
				wy.append( objs.get(i).name);
				if(i<S-1) {
					wy.append(";");
				}
			}
			wy.append("\r\n");

			// Stops once the period start leaves the month or reaches the current time, so a
			// report for the current month ends at today. Month mies-1 is allowed for a first week
			// starting early, with December standing in for it when mies is 0.
			while( (cal.get(Calendar.MONTH)==mies
					|| cal.get(Calendar.MONTH)==mies-1
					|| (cal.get(Calendar.MONTH)==Calendar.DECEMBER && mies==0))
					&& cal.getTimeInMillis()<System.currentTimeMillis() ) {

				// Called once per period before Dane is read, in the same order as in rapPDF.
				generujDane();

				if(okres==0) {
					// For daily periods cal1 falls on the same day as cal, so its date labels the
					// row.
					wy.append( String.valueOf(cal1.get(Calendar.YEAR)) ).append("-");
					wy.append( String.valueOf(cal1.get(Calendar.MONTH)+1) ).append("-");
					wy.append( String.valueOf( cal1.get(Calendar.DAY_OF_MONTH) )).append(";");
				}else {
					wy.append( String.valueOf(cal.get(Calendar.YEAR)) ).append("-");
					wy.append( String.valueOf(cal.get(Calendar.MONTH)+1) ).append("-");
					wy.append( String.valueOf( cal.get(Calendar.DAY_OF_MONTH) )).append(";");
					wy.append( String.valueOf(cal1.get(Calendar.YEAR)) ).append("-");
					wy.append( String.valueOf(cal1.get(Calendar.MONTH)+1) ).append("-");
					wy.append( String.valueOf( cal1.get(Calendar.DAY_OF_MONTH) )).append(";");
				}
				for (int i = 0; i < Dane.length; i++) {
					String str;
					try {
						// A failing object gets its exception message in its cell instead of a
						// number, and the rest of the row is still written.
						str = String.valueOf(przyrost(
								Dane[i],
								odT,
								doT));
					} catch (Exception E) {
						str = E.getMessage();
					}
					wy.append(String.valueOf(str));
					if(i<Dane.length-1) {
						wy.append(";");
					}
				}
				wy.append("\r\n");

				// Both ends move by the same step, so cal1 keeps its 23:59:59.999 time and the
				// period length stays fixed. odT and doT are then refreshed for the next przyrost
				// call.
				if(okres==0) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal1.add(Calendar.DAY_OF_MONTH, 1);
				} else {
					cal.add(Calendar.WEEK_OF_YEAR, 1);
					cal1.add(Calendar.WEEK_OF_YEAR, 1);
				}
				odT = cal.getTimeInMillis();
				doT = cal1.getTimeInMillis();
			}
			try {
				wy.flush();
				wy.close();
			} catch(Exception oe) {}
		} catch(Exception E) {
			//Wypisz wyjątek na zakończenie
			try {
				wy.append("\r\n B\u0142\u0105d: "+E.getMessage());
				wy.flush();
				wy.close();
			} catch(Exception oe) {}
		}
		return wyObj;
	}

	/**
	 * Fills a table with two date columns plus one column per object, using alternating row
	 * colours, then adds summary rows and optionally a chart.
	 */
	private BaseObject rapPDF(	Calendar cal,
			Calendar cal1,
			int mies) {
		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend=true;
		wyObj.name="RaportMiesieczny.pdf";

		Document doc = new Document();
		PdfWriter pdfWri = null;
		int rozmCz = getRozmCz(objs.size());
		BaseFont bFont=null;
		Font font=null;
		// Vmin and Vmax collect the smallest and largest cell values, including the zeros recorded
		// for failures, and bound the chart's value axis.
		int Vmax = 0, Vmin=Integer.MAX_VALUE;
		int rows = 0;

		try {
			pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file) );
			pdfWri.setMargins(20, 10, 10, 4);
			Vector<String> etyk = new Vector<String>();
			@SuppressWarnings("unchecked")
			Vector<Integer>[] wart = new Vector[objs.size()],
					  		  probki = new Vector[objs.size()];
			wlasciwosci(doc);
			doc.open();
			String dla = "";
			// Uses the same names as miesiace. The year printed next to the month comes from the
			// first period's start.
			switch(mies) {
			case 0: dla = "Stycze\u0144";break;
			case 1: dla = "Luty";break;
			case 2: dla = "Marzec";break;
			case 3: dla = "Kwiecie\u0144";break;
			case 4: dla = "Maj";break;
			case 5: dla = "Czerwiec";break;
			case 6: dla = "Lipiec";break;
			case 7: dla = "Sierpie\u0144";break;
			case 8: dla = "Wrzesie\u0144";break;
			case 9: dla = "Pa\u017adziernik";break;
			case 10: dla = "Listopad";break;
			case 11: dla = "Grudzie\u0144";break;
			}
			StringBuilder sb = new StringBuilder(dla);
			sb.append(" ");
			sb.append( cal.get(Calendar.YEAR) );
			naglowek(doc, false, sb.toString());

			// With no objects, the exception goes to the catch below, which writes a failure
			// paragraph into the already opened document.
			if(objs.isEmpty()) {
				throw new Exception("Brak danych do wyswietlenia.");
			}
			//Wstępna czcionka
			try {
				bFont = BaseFont.createFont("Helvetica", "Cp1257", true);
				font = new Font(bFont);
			} catch (Exception e) {}

			float[] hsb = Color.RGBtoHSB(242, 245, 252, null);
			Color c1 = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			Color c2 = Color.WHITE;
			// Rows alternate by comparing col to c1 by reference, so the first data row gets c2,
			// which is white.
			Color col = c1;
			hsb = Color.RGBtoHSB(255, 214, 222, null);
			Color nagC = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			font.setSize(rozmCz);
			Table tab = new Table(objs.size()+2);
			tab.setWidth(97);
			tab.setPadding(1);

			Cell c=null;
			// Daily reports merge both date columns into one two-column "Data" cell, so the header
			// still fills objs.size()+2 columns.
			if(okres==0) {
				c = new Cell(new Phrase("Data", font));
				c.setBorder(com.lowagie.text.Rectangle.BOTTOM | com.lowagie.text.Rectangle.TOP);
				c.setBorderColor(Color.BLACK);
				c.setBackgroundColor(nagC);
				c.setHorizontalAlignment(Element.ALIGN_CENTER);
				c.setColspan(2);
				tab.addCell(c);
			}else {
				c = new Cell(new Phrase("Od", font));
				c.setBorder(com.lowagie.text.Rectangle.BOTTOM | com.lowagie.text.Rectangle.TOP);
				c.setBorderColor(Color.BLACK);
				c.setBackgroundColor(nagC);
				c.setHorizontalAlignment(Element.ALIGN_CENTER);
				tab.addCell(c);

				c = new Cell(new Phrase("Do", font));
				c.setBorder(com.lowagie.text.Rectangle.BOTTOM | com.lowagie.text.Rectangle.TOP);
				c.setBorderColor(Color.BLACK);
				c.setBackgroundColor(nagC);
				c.setHorizontalAlignment(Element.ALIGN_CENTER);
				tab.addCell(c);
			}
			for(int i=0;i<objs.size();i++) {
				String n = objs.get(i).name;
				Phrase p = new Phrase(n, font);
				c = new Cell(p);

				c.setBorder(com.lowagie.text.Rectangle.BOTTOM | com.lowagie.text.Rectangle.TOP);
				c.setBorderColor(Color.BLACK);
				c.setBackgroundColor(nagC);
				c.setHorizontalAlignment(Element.ALIGN_CENTER);
				tab.addCell(c);
				wart[i] = new Vector<Integer>();
				probki[i] = new Vector<Integer>();
			}

			while( (cal.get(Calendar.MONTH)==mies
					|| cal.get(Calendar.MONTH)==mies-1
					|| (cal.get(Calendar.MONTH)==Calendar.DECEMBER && mies==0))
					&& cal.getTimeInMillis()<System.currentTimeMillis() ) {
				if(col==c1) {
					col=c2;
				}else {
					col=c1;
				}
				generujDane();
				if(okres==0) {
					// Daily labels show the date and the short weekday name. Weekly rows show both
					// dates, and the chart label uses the end date.
					String odS = String.format("%1$td-%1$tm-%1$tY %1$ta", cal1);
					c = new Cell(new Phrase(odS, font));
					c.setHorizontalAlignment(Element.ALIGN_CENTER);
					c.setBackgroundColor(col);
					c.setBorderWidth(0);
					c.setColspan(2);
					tab.addCell(c);
					etyk.add(odS);
				} else {
					String odS = String.format("%1$td-%1$tm-%1$tY", cal);
					String doS = String.format("%1$td-%1$tm-%1$tY", cal1);
					c = new Cell(new Phrase(odS, font));
					c.setHorizontalAlignment(Element.ALIGN_CENTER);
					c.setBackgroundColor(col);
					c.setBorderWidth(0);
					tab.addCell(c);

					c = new Cell(new Phrase(doS, font));
					c.setHorizontalAlignment(Element.ALIGN_CENTER);
					c.setBackgroundColor(col);
					c.setBorderWidth(0);
					tab.addCell(c);
					etyk.add(doS);
				}

				for(int j=0;j<Dane.length;j++) {
					String str;
					int S;
					try{
						// lastV[j] starts at 0 with no time and is passed back into przyrost for
						// every period of this object.
						if(lastV[j]==null) {
							lastV[j] = new SZOBValue(0L, null);
						}
						S = przyrost(	Dane[j],
								odT,
								doT,
								lastV[j],
								doppo,
								null);
						str = String.valueOf(S);
						wart[j].add(S);
					}catch(Exception E) {
						S=0;
						str = E.getMessage();
					}
					probki[j].add(S);
					c = new Cell(String.valueOf(str));
					c.setHorizontalAlignment(Element.ALIGN_RIGHT);
					c.setBackgroundColor(col);
					c.setBorderWidth(0);
					tab.addCell(c);
					if(S>Vmax)Vmax=S;
					if(S<Vmin)Vmin=S;
				}
				if(okres==0) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal1.add(Calendar.DAY_OF_MONTH, 1);
				} else {
					cal.add(Calendar.WEEK_OF_YEAR, 1);
					cal1.add(Calendar.WEEK_OF_YEAR, 1);
				}
				odT = cal.getTimeInMillis();
				doT = cal1.getTimeInMillis();
				rows++;
			}
			// Summary rows added by sredniaisuma get a grey background.
			hsb = Color.RGBtoHSB(224, 224, 224, null);
			col = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			sredniaisuma(tab,wart,col,font);
			doc.add(tab);
			//Dane gotowe
			PdfContentByte cb = pdfWri.getDirectContent();

			// More than nine rows push the chart onto a new page.
			if(rows>9) {
				doc.newPage();
			}
			if(wykres) {
				//Wykres
				Rectangle pow = new Rectangle(25, 20, 455, 300);
				Color[] kolory = new Color[]{
						Color.BLUE,Color.RED,Color.MAGENTA,
						Color.CYAN,Color.GREEN,Color.YELLOW,
						Color.PINK,Color.ORANGE};

				// The two calls differ only in the last argument, which is true for daily periods.
				if(okres==0) {
					osie(
							etyk,
							Color.BLACK,
							pow,
							Vmin,
							Vmax,
							minT,
							maxT,
							okres*60*1000,
							cb,
							true);
				} else {
					osie(
							etyk,
							Color.BLACK,
							pow,
							Vmin,
							Vmax,
							minT,
							maxT,
							okres*60*1000,
							cb,
							false);
				}
				wykres(
						etyk,
						probki,
						kolory,
						pow,
						Vmin,
						Vmax,
						cb);

				// The legend box starts at (482, 200) and is 108 by 100, to the right of the plot
				// area.
				legenda(
						new Rectangle(
								482,
								200,
								108,
								100),
						kolory,
						cb);
			}
			// The document is closed before the writer.
			doc.close();
			pdfWri.close();
		}catch(Exception E) {
			//Czy jeszcze można coś napisać?
			try{
				// If the document still accepts content, a centred failure message is added. The
				// file object is returned in every case.
				Paragraph p = new Paragraph("Wygenerowanie raportu nie powiod\u0142o si\u0119",
						font );
				p.setAlignment(Element.ALIGN_CENTER);
				doc.add(p);
			}catch(Exception oe) {}
			if(doc!=null)doc.close();
			if(pdfWri!=null)pdfWri.close();
			E.printStackTrace();
		}
		return wyObj;
	}
}
