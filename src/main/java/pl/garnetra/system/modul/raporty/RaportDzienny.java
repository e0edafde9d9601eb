/*
 * Builds a one-day report of counter increments per location, split into intervals of okres
 * minutes, either as a PDF table with an optional bar chart or as a semicolon-separated CSV file,
 * returned as a file object marked for deletion after sending. generate reads the settings, fixes
 * odT/doT to the chosen day, calls generujDane and then relies on objs, Dane, minT and maxT before
 * rounding the time range and choosing the output. Each table cell comes from przyrost, which adds
 * up non-decreasing steps between consecutive counter readings. srednia and suma are averaging and
 * summing variants of the same scan. sumy applies przyrost to consecutive calendar periods over
 * one shared iterator, carrying the last reading forward. rapPDF fills probki and brakDanych, and
 * sredniaisuma reads them afterwards, so that call order matters.
 */
package pl.garnetra.system.modul.raporty;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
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
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;

public class RaportDzienny extends TabelaDanych {
  /**
   * Config key for the output type: the value "0" (the first option, PDF, in getForm) selects
   * rapPDF, and any other value selects rapCSV.
   */
  private static final String FORMAT = "Format";
  /**
   * Interval length in minutes; generate overrides it from config, and rapPDF converts it to
   * milliseconds for the axis step.
   */
  protected int okres = 60;// okres sumowania w minutach
  private static final String WYKRES = "wykres";
  // parametry
  protected Date data;

  protected String temat = "Raport systemu SZOB";
  protected DateFormat tf;
  /**
   * Set by rapPDF when any interval could not be computed; it adds the footnote explaining the
   * asterisk on totals.
   */
  protected boolean brakDanych = false;
  protected boolean wykres = true;
  /**
   * Passed to przyrost: when true, the baseline is the last reading before the interval start and
   * scanning stops at the first reading at or after its end.
   */
  protected boolean doppo = false;
  /**
   * Per-location interval values in rapPDF, with 0 for failed intervals, so each list has one
   * entry per table row; sredniaisuma compares its size with the list of successful values.
   */
  protected Vector[] probki;

  public RaportDzienny() {
    name = "Raport dzienny";
  }

  @Override
  public BaseObject generate(Uzytkownik uzy) {
    this.uzy = uzy;
    okres = ConfigUtil.getIntConfParam(conf, "okres", okres);
    try {
      // "Data" is read as a long: a negative value is a day offset from today (-1 gives yesterday
      // at the current time), a non-negative value is epoch milliseconds, and any parse failure
      // falls back to now.
      long l = Long.parseLong(conf.wartTekst("Data"));
      if (l < 0) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, (int) l);
        data = c.getTime();
      } else
        data = new Date(l);
    } catch (Exception ex) {
      data = new Date();
    }
    wykres = ConfigUtil.getBoolConfParam(conf, WYKRES, true);
    // Module-level "dopp" is read first and the report's own setting overrides it when present.
    doppo = ConfigUtil.getBoolConfParam(modul.getConfig(), "dopp", false);
    doppo = ConfigUtil.getBoolConfParam(conf, "dopp", doppo);

    tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    Calendar cal = Calendar.getInstance();
    cal.setTime(data);
    // odT is midnight at the start of the chosen day and doT is 23:59:59.999 of the same day; both
    // must be set before generujDane.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    odT = cal.getTimeInMillis();
    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(cal.getTime());
    cal1.set(Calendar.HOUR_OF_DAY, 23);
    cal1.set(Calendar.MINUTE, 59);
    cal1.set(Calendar.SECOND, 59);
    cal1.set(Calendar.MILLISECOND, 999);
    doT = cal1.getTimeInMillis();

    generujDane();

    // Rounds maxT to a half-hour boundary: a minute above 30 moves to the next full hour (17:42
    // becomes 18:00), otherwise it goes to :30 of the same hour (17:10 and 17:30 both become
    // 17:30).
    cal.setTimeInMillis(maxT);
    if (cal.get(Calendar.MINUTE) > 30) {
      cal.add(Calendar.HOUR_OF_DAY, 1);
      cal.set(Calendar.MINUTE, 0);
    } else {
      cal.set(Calendar.MINUTE, 30);
    }
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    maxT = cal.getTimeInMillis();

    // The first interval starts at minT truncated to the full hour, and cal1 is its end okres
    // minutes later; minT itself is left unchanged for the whole-range totals.
    cal.setTimeInMillis(minT);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    cal1.setTime(cal.getTime());
    cal1.add(Calendar.MINUTE, okres);

    if ("0".equals(conf.wartosc(FORMAT, "0")))
      return rapPDF(cal, cal1);
    else
      return rapCSV(cal, cal1);
  }

  /**
   * Writes a header row (Od, Do, Okres and one column per location) followed by one row per
   * interval. Dates are written without zero padding, so 07:00:00 appears as 7:0:0. A failed
   * interval cell holds the exception message instead of a number.
   */
  private BaseObject rapCSV(Calendar cal, Calendar cal1) {
    FileObj wyObj = FileObj.getInstance();
    wyObj.delAfterSend = true;
    wyObj.name = "RaportDzienny.csv";

    Writer wy = null;
    try {
      String okresStr = String.valueOf(okres);
      wy = new FileWriter(wyObj.file);
      wy.append("Od;Do;");
      wy.append("Okres [min];");
      for (int i = 0; i < objs.size(); i++) {
        wy.append(objs.get(i).name);
        if (i < objs.size() - 1)
          wy.append(";");
      }
      wy.append("\r\n");
      // Only whole intervals ending at or before maxT are written: a start of 06:00, okres 60 and
      // maxT 18:00 give 12 rows, the last being 17:00–18:00.
      while (cal1.getTimeInMillis() <= maxT) {
        wy.append(String.valueOf(cal.get(Calendar.YEAR))).append("-");
        wy.append(String.valueOf(cal.get(Calendar.MONTH) + 1)).append("-");
        wy.append(String.valueOf(cal.get(Calendar.DATE))).append(" ");
        wy.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).append(":");
        wy.append(String.valueOf(cal.get(Calendar.MINUTE))).append(":");
        wy.append(String.valueOf(cal.get(Calendar.SECOND))).append(";");
        wy.append(String.valueOf(cal1.get(Calendar.YEAR))).append("-");
        wy.append(String.valueOf(cal1.get(Calendar.MONTH) + 1)).append("-");
        wy.append(String.valueOf(cal1.get(Calendar.DATE))).append(" ");
        wy.append(String.valueOf(cal1.get(Calendar.HOUR_OF_DAY))).append(":");
        wy.append(String.valueOf(cal1.get(Calendar.MINUTE))).append(":");
        wy.append(String.valueOf(cal1.get(Calendar.SECOND))).append(";");
        wy.append(okresStr).append(";");
        for (int j = 0; j < Dane.length; j++) {
          String s;
          try {
            // Relies on Dane having one entry per objs element, in the same order as the header
            // columns.
            s = String.valueOf(przyrost(Dane[j], cal.getTimeInMillis(), cal1.getTimeInMillis()));
          } catch (Exception ex) {
            s = ex.getMessage();
          }
          wy.append(String.valueOf(s));
          if (j < Dane.length - 1)
            wy.append(";");
        }
        wy.append("\r\n");

        // The next interval starts exactly where this one ended, so intervals never overlap or
        // leave gaps.
        cal.setTime(cal1.getTime());
        cal1.add(Calendar.MINUTE, okres);

      }
      wy.flush();
      wy.close();
    } catch (Exception ex) {
      // On a write failure the error text is appended to the partial file, and the file object is
      // still returned.
      try {
        wy.append("\r\n Błąd: " + ex);
        wy.flush();
        wy.close();
      } catch (Exception e) {
      }
    }
    return wyObj;
  }

  private BaseObject rapPDF(Calendar cal, Calendar cal1) {
    FileObj wyObj = FileObj.getInstance();
    wyObj.delAfterSend = true;
    wyObj.name = "RaportDzienny.pdf";
    Document doc = new Document();
    PdfWriter pdfWri = null;
    BaseFont bFont = null;
    Font font = null;
    // The font size shrinks as the number of location columns grows; see getRozmCz.
    int rozmCz = getRozmCz(objs.size());
    int Vmax = 0;
    // Vmin and Vmax cover every cell, including the 0 placeholders of failed intervals, and later
    // scale the chart axis.
    int Vmin = Integer.MAX_VALUE;
    int i, j;
    int rows = 0;
    try {
      pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file));
      pdfWri.setMargins(20, 10, 10, 4);
      // etyk collects the end time of each interval as X-axis labels, and wart collects only the
      // successful values per location.
      Vector<String> etyk = new Vector<String>();
      Vector[] wart = new Vector[objs.size()];
      probki = new Vector[objs.size()];
      // Metadata and landscape page size are set before doc.open, because they must be in place
      // before the first page exists.
      wlasciwosci(doc);
      doc.open();
      naglowek(doc, false, null);
      // With no locations, the jump to the catch block produces a document holding only the
      // failure message.
      if (objs.isEmpty())
        throw new Exception("Brak danych do wyswietlenia.");
      try {
        bFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1257, true);
        font = new Font(bFont);
      } catch (Exception e) {
      }
      // Data rows alternate between the light tint c1 and white, and nagC is the header
      // background.
      float hsb[] = Color.RGBtoHSB(0xf2, 0xf5, 0xfc, null);
      Color c1 = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
      Color c2 = Color.WHITE;
      Color col = c1;
      hsb = Color.RGBtoHSB(0xff, 0xd6, 0xde, null);
      Color nagC = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);

      font.setSize(rozmCz);
      // Two time columns plus one column per location.
      Table tab = new Table(objs.size() + 2);
      tab.setWidth(97);
      tab.setPadding(1);
      Cell c = new Cell(new Phrase("Od", font));
      c.setBorder(com.lowagie.text.Rectangle.TOP | com.lowagie.text.Rectangle.BOTTOM);
      c.setBorderColor(Color.BLACK);
      c.setBackgroundColor(nagC);
      c.setHorizontalAlignment(Element.ALIGN_CENTER);
      tab.addCell(c);
      c = new Cell(new Phrase("Do", font));
      c.setBorder(com.lowagie.text.Rectangle.TOP | com.lowagie.text.Rectangle.BOTTOM);
      c.setBorderColor(Color.BLACK);
      c.setBackgroundColor(nagC);
      c.setHorizontalAlignment(Element.ALIGN_CENTER);
      tab.addCell(c);
      for (i = 0; i < objs.size(); i++) {
        Phrase ph = new Phrase(objs.get(i).name, font);
        c = new Cell(ph);
        c.setBorder(com.lowagie.text.Rectangle.TOP | com.lowagie.text.Rectangle.BOTTOM);
        c.setBorderColor(Color.BLACK);
        c.setBackgroundColor(nagC);
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        tab.addCell(c);
        wart[i] = new Vector<Integer>();
        probki[i] = new Vector<Integer>();
      }
      // One table row per interval, using the same bounds rule as rapCSV; row background colours
      // toggle at each pass.
      while (cal1.getTimeInMillis() <= maxT) {
        if (col == c1)
          col = c2;
        else
          col = c1;
        String odS = String.format("%1$tH:%1$tM", cal);
        c = new Cell(new Phrase(odS, font));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBackgroundColor(col);
        c.setBorderWidth(0);
        tab.addCell(c);
        String doS = String.format("%1$tH:%1$tM", cal1);
        c = new Cell(new Phrase(doS, font));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBackgroundColor(col);
        c.setBorderWidth(0);
        tab.addCell(c);
        etyk.add(doS);

        // wart and probki are indexed by the position in Dane, assuming Dane matches objs in
        // length and order.
        for (j = 0; j < Dane.length; j++) {
          int S;
          String str;
          try {
            S = przyrost(Dane[j], cal.getTimeInMillis(), cal1.getTimeInMillis());
            str = String.valueOf(S);
            wart[j].add(S);
          } catch (Exception ex) {
            // A failed interval shows its message (for example "b.d."), counts as 0 in probki and
            // the chart, is left out of wart and the average, and turns on the footnote.
            S = 0;
            str = ex.getMessage();
            brakDanych = true;
          }
          probki[j].add(S);

          c = new Cell(new Phrase(String.valueOf(str), font));
          c.setHorizontalAlignment(Element.ALIGN_RIGHT);
          c.setBackgroundColor(col);
          c.setBorderWidth(0);
          tab.addCell(c);
          if (S > Vmax) {
            Vmax = S;
          }
          if (S < Vmin)
            Vmin = S;
        }
        cal.setTime(cal1.getTime());
        cal1.add(Calendar.MINUTE, okres);
        rows++;
      }
      hsb = Color.RGBtoHSB(0xe0, 0xe0, 0xe0, null);
      col = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
      // Adds the RAZEM and ŚREDNIO rows in a grey background.
      sredniaisuma(tab, wart, col, font);
      doc.add(tab);
      if (brakDanych) {
        font.setSize(5);
        Paragraph pr = new Paragraph(
            "* wartość dla całego zakresu raportu. Z powodu braku danych dla niektórych przedziałów może różnić się od sumy wartości ze wszystkich przedziałów.",
            font);
        pr.setAlignment(Paragraph.ALIGN_CENTER);
        pr.setSpacingBefore((float) 0.1);
        pr.setSpacingAfter((float) 0.1);
        doc.add(pr);
      }
      PdfContentByte cb = pdfWri.getDirectContent();
      // Over 12 rows, the chart goes to a new page, because it is drawn at fixed absolute
      // positions that would otherwise overlap the table.
      if (rows > 12)
        doc.newPage();
      if (wykres) {
        // The chart area is a java.awt.Rectangle at x 25, y 20, 455 wide and 300 tall, in PDF
        // points from the bottom-left corner.
        Rectangle pow = new Rectangle(25, 20, 455, 300);
        Color kolory[] = { Color.BLUE, Color.RED, Color.MAGENTA, Color.CYAN, Color.GREEN, Color.YELLOW, Color.PINK,
            Color.ORANGE, Color.DARK_GRAY, Color.BLUE.brighter(), Color.RED.brighter(), Color.LIGHT_GRAY };
        // The time step is okres in milliseconds, for example 60 minutes gives 3,600,000.
        osie(etyk, Color.BLACK, pow, Vmin, Vmax, minT, maxT, okres * 60 * 1000, cb, false);
        wykres(etyk, probki, kolory, pow, Vmin, Vmax, cb);
        // The legend sits to the right of the chart area; locations beyond the 12 colours reuse
        // the first colour.
        legenda(new Rectangle(482, 200, 108, 100), kolory, cb);
      }
      doc.close();
      pdfWri.close();
    } catch (Exception ex) {
      // On any failure, a message paragraph is attempted, and then the document and writer are
      // closed if they were created.
      try {
        Paragraph p = new Paragraph("Wygenerowanie raportu nie powiodło się", font);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        doc.add(p);
      } catch (Exception e) {
      }
      if (doc != null)
        doc.close();
      if (pdfWri != null)
        pdfWri.close();
    }
    return wyObj;
  }

  /**
   * Appends two summary rows under the table, each with a label spanning the two time columns. In
   * a RaportTygodniowy the total is the sum of the successful interval values. Otherwise przyrost
   * is recomputed over minT..maxT; that can differ from the interval sum, so an asterisk is added
   * when any interval failed (wart shorter than probki).
   */
  protected void sredniaisuma(Table tab, Vector<Integer>[] wart, Color col, Font font) throws Exception {
    int S = 0;
    int j;
    Cell c = new Cell(new Phrase("RAZEM", font));
    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
    c.setBackgroundColor(col);
    c.setColspan(2);
    c.setBorderWidthTop(2);
    tab.addCell(c);
    if (Dane != null) {
      for (j = 0; j < Dane.length; j++) {
        S = 0;
        String str;
        if (this instanceof RaportTygodniowy) {
          for (int i = 0; i < wart[j].size(); i++) {
            Integer w = wart[j].elementAt(i);
            S += w;
          }
          str = String.valueOf(S);
        } else {
          try {
            S = przyrost(Dane[j], minT, maxT);
            str = String.valueOf(S);
          } catch (Exception ex) {
            str = "- - -";
          }
          if (wart[j].size() != probki[j].size())
            str += "*";
        }
        c = new Cell(new Phrase(str, font));
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c.setBackgroundColor(col);
        c.setBorderWidthTop(2);
        tab.addCell(c);
      }
    }
    c = new Cell(new Phrase("ŚREDNIO", font));
    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
    c.setBackgroundColor(col);
    c.setColspan(2);
    c.setBorderWidth(0);
    tab.addCell(c);
    if (Dane != null) {
      for (j = 0; j < Dane.length; j++) {
        S = 0;
        for (int i = 0; i < wart[j].size(); i++) {
          Integer w = wart[j].elementAt(i);
          S += w;
        }
        // The average divides the sum of successful values by their count, for example 10, 20 and
        // 30 print as "     20.00" (width 10). With no successful interval, the float division is
        // 0/0 and gives NaN.
        c = new Cell(new Phrase(String.format("%10.2f", (float) S / (float) wart[j].size()), font));
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c.setBackgroundColor(col);
        c.setBorderWidth(0);
        tab.addCell(c);
      }
    }
  }

  /**
   * Writes a "Lokalizacje:" label and then all location names joined by ", "; it does nothing if
   * the font cannot be created.
   */
  protected void nazwyL(Document doc) throws DocumentException {
    String objN;
    BaseFont bFont;
    Font font = null;
    Paragraph p;
    int i;
    StringBuilder sb;
    try {
      bFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1257, true);
      font = new Font(bFont);
    } catch (Exception e) {
    }
    if (font == null)
      return;
    font.setSize(11);
    p = new Paragraph("Lokalizacje:", font);
    p.setAlignment(Paragraph.ALIGN_LEFT);
    doc.add(p);
    font.setSize(12);
    sb = new StringBuilder();
    for (i = 0; i < objs.size(); i++) {
      objN = objs.get(i).name;
      if (i > 0)
        sb.append(", ");
      sb.append(objN);
    }
    p = new Paragraph(sb.toString(), font);
    p.setAlignment(Paragraph.ALIGN_CENTER);
    doc.add(p);
  }

  /**
   * Writes the title, the generation timestamp, the report name, and either the report day or the
   * text in dla. When suma is set, it also writes each location's increment over minT..maxT (or
   * the error message), and last the generating user's display name. One Font object is resized
   * before each paragraph.
   */
  protected void naglowek(Document doc, boolean suma, String dla) throws DocumentException {
    BaseFont bFont;
    Font font = null;
    Paragraph p;
    try {
      bFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1257, true);
      font = new Font(bFont, 14);
    } catch (Exception e) {
    }
    if (font == null)
      return;
    font.setSize(9);
    p = new Paragraph(temat, font);
    p.setAlignment(Paragraph.ALIGN_CENTER);
    p.setSpacingBefore((float) 0.4);
    p.setSpacingAfter((float) 0.4);
    doc.add(p);
    font.setSize(8);
    Calendar now = Calendar.getInstance();
    p = new Paragraph("dnia, " + String.format("%1$te-%1$tm-%1$tY %1$tH:%1$tM:%1$tS", now), font);
    p.setAlignment(Paragraph.ALIGN_RIGHT);
    doc.add(p);
    font.setSize(20);
    p = new Paragraph(name, font);
    p.setAlignment(Paragraph.ALIGN_CENTER);
    p.setSpacingBefore((float) 0.4);
    p.setSpacingAfter((float) 0.4);
    doc.add(p);
    font.setSize(12);
    if (dla == null) {
      // Reuses the calendar to format the report day rather than the current time.
      now.setTime(data);
      p = new Paragraph(String.format("%1$te-%1$tm-%1$tY", now), font);
    } else {
      p = new Paragraph(dla, font);
    }
    p.setAlignment(Paragraph.ALIGN_CENTER);
    p.setSpacingBefore((float) 0.4);
    p.setSpacingAfter((float) 0.4);
    doc.add(p);
    if (suma) {
      font.setSize(18);
      p = new Paragraph("Suma przejść: ", font);
      p.setAlignment(Paragraph.ALIGN_CENTER);
      p.setSpacingBefore((float) 0.4);
      p.setSpacingAfter((float) 0.4);
      doc.add(p);
      for (int i = 0; i < Dane.length; i++) {
        font.setSize(12);
        StringBuilder sb = new StringBuilder();
        sb.append(objs.get(i).name).append(": ");
        try {
          sb.append(przyrost(Dane[i], minT, maxT));
        } catch (Exception ex) {
          sb.append(ex.getMessage());
        }
        p = new Paragraph(sb.toString(), font);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        doc.add(p);
      }
    }
    if (uzy != null) {
      font.setSize(12);
      p = new Paragraph("Wygenerował: " + uzy.nazwaWys, font);
      p.setAlignment(Paragraph.ALIGN_CENTER);
      p.setSpacingBefore((float) 0.4);
      p.setSpacingAfter((float) 0.4);
      doc.add(p);
    }
  }

  /**
   * Sets PDF metadata and margins; with more than 4 locations the page is A4 landscape to fit the
   * wider table.
   */
  protected void wlasciwosci(Document doc) {
    doc.addAuthor("Jan Nowak, j.nowak@firma.example");
    doc.addTitle(name);
    doc.addCreationDate();
    doc.addCreator("System SZOB. www.firma.example");
    doc.addSubject(temat);
    doc.setMargins(10, 10, 10, 10);
    if (objs.size() > 4)
      doc.setPageSize(PageSize.A4.rotate());
  }

  /**
   * Instance form: no carried reading, the raw reading value, and the report's doppo setting.
   */
  protected int przyrost(ArrayList<SZOBValue> dane, long Tod, long Tdo) throws Exception {
    return przyrost(dane, Tod, Tdo, null, doppo, null);
  }

  protected static int przyrost(ArrayList<SZOBValue> dane, long Tod, long Tdo, SZOBValue last, boolean doppo,
      String param) throws Exception {
    return przyrost(dane.listIterator(), Tod, Tdo, last, doppo, param);
  }

  protected static float srednia(ArrayList<SZOBValue> dane, long Tod, long Tdo, SZOBValue last, String param)
      throws Exception {
    return srednia(dane.listIterator(), Tod, Tdo, last, param);
  }

  protected static float suma(ArrayList<SZOBValue> dane, long Tod, long Tdo, String param) throws Exception {
    return suma(dane.listIterator(), Tod, Tdo, param);
  }

  /**
   * Returns the total rise of a counter between Tod and Tdo. A non-empty last is used as the
   * baseline without scanning; otherwise the baseline is found from iter by the doppo rule.
   * Readings are then visited in order and each increase over the previous reading is added.
   * Example readings 100, 105, 3, 8 give 5, skip the drop, then 5: s=10, n=3.
   */
  private static int przyrost(ListIterator<SZOBValue> iter, long Tod, long Tdo, SZOBValue last, boolean doppo, String param)
      throws Exception {
    int s = 0, iV0, iV1 = 0;
    int n = 0;
    SZOBValue sVt;
    SZOBValue sV = null;
    if (last == null)
      last = new SZOBValue(0, null);
    if (last.getValue() != null)
      sV = last;
    if (sV == null) {
      // doppo: the baseline is the last reading before Tod, or the first one at or after Tod when
      // none precedes it. In the first case the iterator steps back, so the loop reads that
      // reading again.
      if (doppo) {
        sVt = null;
        while (iter.hasNext()) {
          sVt = iter.next();
          if (sVt.time >= Tod) {
            if (sV == null)
              sV = sVt;
            else
              iter.previous();
            break;
          }
          sV = sVt;
        }
      } else {
        // Without doppo, the baseline is the first reading at or after Tod.
        do {
          if (!iter.hasNext()) {
            sVt = null;
            break;
          }
          sVt = iter.next();
        } while (sVt.time < Tod);
        sV = sVt;
      }
    }
    if (sV == null)
      throw new Exception("b.d.");
    // A baseline at or after Tdo means the interval has no data; stepping back leaves that reading
    // for the next call on the same iterator, as in sumy.
    if (sV.time >= Tdo) {
      if (iter.hasPrevious())
        iter.previous();
      throw new Exception("b.d.");
    }
    try {
      while (iter.hasNext()) {
        iV0 = iV1;
        try {
          // The first pass uses the baseline already held in sV; later passes take the next
          // reading.
          if (sV == null)
            sV = iter.next();
          if (sV.time >= Tdo) {
            if (doppo)
              break;
            // Without doppo, readings up to 5 minutes (300000 ms) past Tdo still count. With Tdo
            // 10:00, a 10:03 reading is counted and ends the interval, while a 10:07 reading is
            // pushed back for the next interval and not counted.
            if (sV.time >= Tdo + 300000) {
              if (iter.hasPrevious())
                iter.previous();
              break;
            }
          }
          if (param == null) {
            iV1 = sV.getIntValue();
          } else {
            iV1 = ((NumberValue) sV.getValue(param)).intValue();
          }
          // The baseline pass sets iV0 equal to iV1, so it adds 0 but raises n to 1.
          if (n == 0)
            iV0 = iV1;
        } catch (Exception ex) {
          // A reading whose value cannot be read is skipped if at or before Tdo; otherwise the
          // scan stops.
          if (sV == null || sV.time <= Tdo) {
            sV = null;
            continue;
          }
          break;
        }
        // A drop is not added, but the lower value becomes the base for the next step, because iV0
        // takes iV1 at the top of the loop.
        if (iV1 >= iV0) { // eliminacja zakloconych odczytow licznika
          s += (iV1 - iV0);
          n++;
        }
        // last is updated with every counted reading, so a caller passing the same object starts
        // the next period from it.
        last.params(sV.params());
        last.time = sV.time;
        last.w = sV.w;
        last.typw = sV.typw;
        if (sV.time > Tdo)
          break;
        sV = null;
      }
    } catch (Exception ex) {
      SZOBLogger.logln("RaportDzienny.suma: " + ex);
      throw new Exception("Nieprawidlowe dane");
    }
    // Fewer than two counted readings leave no measurable rise, so the interval is reported as
    // missing data.
    if (n <= 1)
      throw new Exception("b. d.");
    return s;
  }

  /**
   * Returns the mean of readings from a baseline chosen as in doppo mode up to, but not including,
   * Tdo; a reading before Tod used as baseline is part of the mean. For example, 2.0, 4.0 and 6.0
   * give 4.0. With param, the named value is truncated by intValue. At least two readings are
   * required.
   */
  private static float srednia(ListIterator<SZOBValue> iter, long Tod, long Tdo, SZOBValue last, String param)
      throws Exception {
    float s = 0f;
    float iV = 0f;
    int n = 0;
    SZOBValue sVt;
    SZOBValue sV = null;
    if (last == null)
      last = new SZOBValue(0, null);
    if (last.getValue() != null)
      sV = last;
    if (sV == null) {
      sVt = null;
      while (iter.hasNext()) {
        sVt = iter.next();
        if (sVt.time >= Tod) {
          if (sV == null)
            sV = sVt;
          else
            iter.previous();
          break;
        }
        sV = sVt;
      }
    }
    if (sV == null)
      throw new Exception("b.d.");
    if (sV.time >= Tdo) {
      if (iter.hasPrevious())
        iter.previous();
      throw new Exception("b.d.");
    }
    try {
      while (iter.hasNext()) {
        try {
          if (sV == null)
            sV = iter.next();
          if (sV.time >= Tdo) {
            break;
          }
          if (param == null) {
            iV = sV.getNumberValue().floatValue();
          } else {
            iV = ((NumberValue) sV.getValue(param)).intValue();
          }
        } catch (Exception ex) {
          if (sV == null || sV.time <= Tdo) {
            sV = null;
            continue;
          }
          break;
        }
        s += iV;
        n++;
        last.params(sV.params());
        last.time = sV.time;
        last.w = sV.w;
        last.typw = sV.typw;
        if (sV.time > Tdo)
          break;
        sV = null;
      }
    } catch (Exception ex) {
      SZOBLogger.logln("RaportDzienny.srednia: " + ex);
      throw new Exception("Nieprawidlowe dane");
    }
    if (n <= 1)
      throw new Exception("b. d.");
    return s / n;
  }

  /**
   * Returns the sum of the reading values with times from Tod to Tdo, both ends included. With Tod
   * 10:00, Tdo 11:00 and readings 09:50=1, 10:00=2, 10:30=3, 11:00=4, 11:10=5, the result is
   * 2+3+4=9. Unreadable values are skipped, and no summed reading raises "b. d.".
   */
  private static float suma(ListIterator<SZOBValue> iter, long Tod, long Tdo, String param) throws Exception {
    float s = 0f;
    float iV;
    int n = 0;
    SZOBValue sVt;
    SZOBValue sV = null;
    sVt = null;
    while (iter.hasNext()) {
      sVt = iter.next();
      if (sVt.time >= Tod) {
        sV = sVt;
        break;
      }
    }
    if (sV == null)
      throw new Exception("b.d.");
    // Steps back so the loop reads the first in-range reading again and includes it.
    if (iter.hasPrevious())
      iter.previous();
    if (sV.time > Tdo)
      throw new Exception("b.d.");
    try {
      while (iter.hasNext()) {
        try {
          sV = iter.next();
          if (sV.time > Tdo)
            break;
          if (param == null)
            iV = sV.getNumberValue().floatValue();
          else
            iV = ((NumberValue) sV.getValue(param)).intValue();
        } catch (Exception ex) {
          if (sV.time > Tdo)
            break;
          continue;
        }
        s += iV;
        n++;
      }
    } catch (Exception ex) {
      SZOBLogger.logln("RaportDzienny.suma: " + ex);
      throw new Exception("Nieprawidlowe dane");
    }
    if (n == 0)
      throw new Exception("b. d.");
    return s;
  }

  /**
   * Splits dane.from..dane.to into consecutive periods, each one unit of the Calendar field given
   * in okres, and maps each period start to its przyrost, or to null when it fails. A period is
   * included only if its end is before dane.to: from 00:00 to 03:00 by hour gives keys 00:00 and
   * 01:00. All periods share one iterator and the carried reading val, which is cleared after a
   * failure so the next period finds its own baseline.
   */
  public static Map<Long, Integer> sumy(SZOBObjRes dane, int okres, String param) throws Exception {
    Calendar kal = Calendar.getInstance();
    SZOBValue val = new SZOBValue(0, null);
    long t0;
    kal.setTimeInMillis(dane.from);
    t0 = dane.from;
    kal.add(okres, 1);
    // The initial map capacity is the range divided by the length of the first period, with 10 s
    // of slack.
    Map<Long, Integer> sumy = new HashMap<Long, Integer>((int) ((dane.to + 10000 - dane.from) / (kal.getTimeInMillis() - dane.from)));
    ListIterator<SZOBValue> wart = dane.values.listIterator();
    while (kal.getTimeInMillis() < dane.to) {
      try {
        sumy.put(t0, przyrost(wart, t0, kal.getTimeInMillis(), val, false, param));
      } catch (Exception ex) {
        sumy.put(t0, null);
        val.clear();
      }
      t0 = kal.getTimeInMillis();
      kal.add(okres, 1);
    }
    return sumy;
  }

  /**
   * Draws a white box anchored to the top of rec, whose height is (locations + 1) × 7 + 2 points
   * (30 for 3 locations). It holds a coloured swatch and name for each location, plus a grey entry
   * for the average line drawn by wykres.
   */
  protected void legenda(Rectangle rec, Color kolory[], PdfContentByte cb) throws Exception {
    int i;
    BaseFont bFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1257, true);
    cb.setFontAndSize(bFont, 7);
    int h = (objs.size() + 1) * 7 + 2;
    cb.newPath();
    cb.setLineDash(1f, 0f, 0f);
    cb.setColorFill(Color.WHITE);
    cb.setColorStroke(Color.BLUE);
    cb.rectangle(rec.x, rec.y + rec.height - h, rec.width, h);
    cb.eoFillStroke();
    for (i = 0; i < objs.size(); i++) {
      if (i > kolory.length - 1)
        cb.setColorFill(kolory[0]);
      else
        cb.setColorFill(kolory[i]);
      cb.rectangle(rec.x + 2, rec.y + rec.height - (i + 1) * 7, 7, 2);
      cb.eoFill();
      cb.beginText();
      cb.moveText(rec.x + 10, rec.y + rec.height - (i + 1) * 7);
      cb.showText(objs.get(i).name);
      cb.endText();
    }
    cb.setColorFill(Color.GRAY);
    cb.rectangle(rec.x + 2, rec.y + rec.height - (objs.size() + 1) * 7, 7, 2);
    cb.eoFill();
    cb.setColorFill(Color.GRAY);
    cb.beginText();
    cb.moveText(rec.x + 10, rec.y + rec.height - (objs.size() + 1) * 7);
    cb.showText("Średnia");
    cb.endText();
    cb.closePath();
  }

  /**
   * Draws a bar chart with one group of bars per interval and one bar per location, each
   * white-filled with the location's colour as outline; heights are scaled against max from p.y. A
   * grey dashed line marks the mean over all bars. Any drawing error is logged and the chart is
   * left incomplete.
   */
  protected void wykres(Vector<String> eytk, Vector<Integer>[] wart, Color[] col, Rectangle p, int min, int max,
      PdfContentByte cb) throws Exception {
    int s;
    int suma = 0;
    int i;
    try {
      // The group slot is the area width per interval minus 4, capped at 80; the bar width is the
      // slot per location, capped at 8; the group width is then recomputed with 2 points between
      // bars. For width 455, 12 intervals and 3 locations: 37.9−4=33.9, bar 8, group 30.
      float prob = p.width / wart[0].size();
      prob -= 4;
      if (prob > 80)
        prob = 80;
      float slup = prob / wart.length;
      if (slup > 8)
        slup = 8;
      prob = (slup + 2) * wart.length;
      if (wart.length > 6)
        cb.setLineWidth(1);
      else
        cb.setLineWidth(2);
      for (s = 0; s < wart.length; s++) {
        cb.setColorFill(Color.WHITE);
        if (s > col.length - 1)
          cb.setColorStroke(col[0]);
        else
          cb.setColorStroke(col[s]);
        for (i = 0; i < wart[s].size(); i++) {
          suma += wart[s].elementAt(i);
          cb.newPath();
          cb.rectangle(p.x + p.width / wart[0].size() * i + p.width / wart[0].size() / 2 - prob / 2 + (float) prob / wart.length * s,
              p.y, slup, p.height * ((float) wart[s].elementAt(i) / max));
          cb.eoFillStroke();
          cb.rectangle(p.x + p.width / wart[0].size() * i + p.width / wart[0].size() / 2 - prob / 2 + (float) prob / wart.length * s,
              p.y, slup, p.height * ((float) wart[s].elementAt(i) / max));
          cb.fillStroke();
          cb.closePath();
        }
      }
      float sr = ((float) suma / (wart.length * wart[0].size()));
      cb.newPath();
      cb.setColorStroke(Color.GRAY);
      cb.setLineDash(slup, 0);
      cb.setLineWidth(1);
      cb.moveTo(p.x, p.y + p.height * (sr / max));
      cb.lineTo(p.x + p.width, p.y + p.height * (sr / max));
      cb.fillStroke();
      cb.closePath();
    } catch (Exception Ex) {
      SZOBLogger.logln("Generowanie wykresu:" + Ex);
    }
  }

  /**
   * Draws the Y axis with labelled ticks and light grid lines, and the X axis with interval
   * labels. When etykS is set, labels are centred in their slot; otherwise each label sits at the
   * slot's right edge with a short tick. Text is shifted left by 2 points per character as rough
   * centring.
   */
  protected void osie(Vector<String> eytk, Color col, Rectangle p, int min, int max, long t0, long t1, long dt, PdfContentByte cb,
      boolean etykS) throws Exception {
    float y0, zl = 5, go = 1.5f, gz = 1.5f, glp = 0.5f, f; // dlugosc kreski oraz grubosci linii osi, kresek i linii pomocniczych
    float dY;
    // The step is (max−min)/10 in integer division, moved to a round value inside the listed
    // ranges and kept as is outside them. For example, 0..480 gives 48, then 50, with ticks at 50,
    // 100, ..., 450.
    dY = (max - min) / 10;
    if (dY > 73 && dY <= 130)
      dY = 100;
    else if (dY > 65 && dY <= 72)
      dY = 70;
    else if (dY > 32 && dY <= 55)
      dY = 50;
    else if (dY > 22 && dY <= 31)
      dY = 30;
    else if (dY > 14 && dY <= 21)
      dY = 20;
    else if (dY > 7 && dY <= 13)
      dY = 10;
    else if (dY > 3 && dY <= 7)
      dY = 5;
    else if (dY <= 1)
      dY = 1;
    f = min + dY;
    BaseFont bFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1257, true);
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(2);
    cb.setColorStroke(col);
    cb.setLineWidth(go);
    cb.moveTo(p.x, p.y);
    cb.lineTo(p.x, p.y + p.height);
    cb.fillStroke();
    // oś X
    cb.moveTo(p.x, p.y);
    cb.lineTo(p.x + p.width, p.y);
    cb.fillStroke();
    for (; f <= max; f += dY) {
      y0 = p.y + p.height * ((f - min) / (max - min));
      cb.setColorStroke(col);
      cb.setLineWidth(gz);
      cb.moveTo(p.x, y0);
      cb.lineTo(p.x + zl, y0);
      cb.fillStroke();
      cb.setFontAndSize(bFont, 7);
      cb.beginText();
      cb.moveText(p.x - 20, y0 - 2.f);
      cb.showText(nf.format(f));
      cb.endText();
      // linia pomocnicza
      cb.setColorStroke(col.brighter());
      cb.setLineWidth(glp);
      cb.moveTo(p.x, y0);
      cb.lineTo(p.x + p.width, y0);
      cb.fillStroke();
    }
    cb.setColorStroke(col);
    cb.setLineWidth(1f);
    int i;
    for (i = 0; i < eytk.size(); i++) {
      // With more than 10 labels only every (size/10)-th is shown, for example every 2nd of 24.
      if (eytk.size() <= 10 || i % (eytk.size() / 10) == 0) {
        if (etykS) {
          cb.setFontAndSize(bFont, 7);
          cb.beginText();
          cb.moveText(p.x + (p.width / eytk.size()) * (i + 1) - p.width / eytk.size() / 2 - 2 * eytk.elementAt(i).length(),
              p.y - 10);
          cb.showText(eytk.elementAt(i));
          cb.endText();
        } else {
          cb.setFontAndSize(bFont, 7);
          cb.beginText();
          cb.moveText(p.x + (p.width / eytk.size()) * (i + 1) - 2 * eytk.elementAt(i).length(), p.y - 10);
          cb.showText(eytk.elementAt(i));
          cb.endText();
          cb.setColorStroke(Color.BLACK);
          cb.setLineWidth(1f);
          cb.moveTo(p.x + (p.width / eytk.size()) * (i + 1), p.y + 5);
          cb.lineTo(p.x + (p.width / eytk.size()) * (i + 1), p.y);
          cb.fillStroke();
        }
      }
    }
  }

  /**
   * Maps the number of location columns to a font size, for example 12 locations give 7 and up to
   * 5 give 12.
   */
  protected int getRozmCz(int n) {
    if (n > 50)
      return 3;
    if (n > 40)
      return 4;
    if (n > 18)
      return 5;
    if (n > 10)
      return 7;
    if (n > 5)
      return 10;
    return 12;
  }

  /**
   * Defines the settings form: the report date (default now), okres from 10 to 240 minutes
   * (default 60), the PDF/CSV choice and the chart flag.
   */
  public static Atrybuty getForm() {
    ConfigUtil cf = new ConfigUtil();
    cf.addDateParametr("Data", 0, Long.MAX_VALUE, System.currentTimeMillis());
    cf.addIntParametr("okres", 10, 240, 60);
    cf.addParametrLabel("okres", "Okres[min]");
    cf.addArrayParametr(FORMAT, new String[] { "PDF", "CSV" });
    cf.addBoolParametr(WYKRES, true);
    cf.addParametrInfo(WYKRES, "Rysowanie wykresu danych z tabeli na drugiej stronie raportu.");
    cf.addParametrLabel(WYKRES, "Wykres");
    return cf.getForm();
  }
}
