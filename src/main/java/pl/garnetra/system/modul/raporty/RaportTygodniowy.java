/*
 * Builds a weekly report that splits one week, starting Monday, into per-day intervals and writes
 * each object's increase for each day, either as a PDF table with an optional chart or as a
 * semicolon-separated CSV file. generate resolves the report date from the configuration and sets
 * the inherited interval fields odT and doT to the first day. It then hands both calendars to
 * rapPDF or rapCSV. Both writers run the same loop: call generujDane, emit one row for the day in
 * cal1, then move both calendars forward by okres days and refresh odT and doT. Either writer
 * returns the FileObj it filled, even when generation failed.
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
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBValue;

public class RaportTygodniowy extends RaportDzienny {
    /**
     * One running value per object, indexed like objs; generate creates the array empty, and
     * rapPDF fills each entry on first use and passes it to przyrost for every day.
     */
    protected SZOBValue [] lastV;

    public RaportTygodniowy() {
        super();
        name = "Raport tygodniowy";
    }

    @Override
    public BaseObject generate(Uzytkownik uzy) {
        this.uzy = uzy;
        // okres is the step in days that both writers add to cal1 after each row, so each row
        // covers one day.
        okres = 1;
        try {
            // Data holds milliseconds since the epoch, but a negative number is read as a week
            // offset from now, e.g. -1 moves the current time back one week; an unparsable or
            // missing value falls back to now.
            long l = Long.parseLong(conf.wartTekst("Data"));
            if (l < 0L) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.WEEK_OF_YEAR, (int)l);
                data = c.getTime();
            }
            else {
                data = new Date(l);
            }
        }
        catch (Exception ex) {
            data = new Date();
        }
        tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        wykres = ConfigUtil.getBoolConfParam(conf, "wykres", true);
        lastV = new SZOBValue [objs.size()];
        // ustawianie daty od
        Calendar cal = Calendar.getInstance();
        // With Monday as first day of week, setting DAY_OF_WEEK to MONDAY moves the date to the
        // Monday of the same week, e.g. a Sunday goes back to the preceding Monday, and the time
        // fields are cleared to midnight.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(data);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        odT = cal.getTimeInMillis();
        // cal1 marks the last millisecond of that Monday, so the first interval odT..doT covers
        // Monday 00:00:00.000 to 23:59:59.999.
        Calendar cal1 = Calendar.getInstance();
        cal1.setFirstDayOfWeek(Calendar.MONDAY);
        cal1.setTime(cal.getTime());
        cal1.set(Calendar.HOUR_OF_DAY, 23);
        cal1.set(Calendar.MINUTE, 59);
        cal1.set(Calendar.SECOND, 59);
        cal1.set(Calendar.MILLISECOND, 999);
        doT = cal1.getTimeInMillis();
        
        // Format holds the index chosen from the array declared in getForm, so "0" means PDF and
        // anything else means CSV.
        if ("0".equals(conf.wartosc("Format", "0").toString())) {
            // PDF
            return rapPDF(cal, cal1);
        }
        else {
            // CSV
            return rapCSV(cal, cal1);
        }
    }

    /**
     * The parameter names declared here must match the keys that generate reads from conf.
     */
    public static Atrybuty getForm() {
        ConfigUtil cf = new ConfigUtil();
        cf.addDateParametr("Data", 0L, Long.MAX_VALUE, System.currentTimeMillis());
        cf.addArrayParametr("Format", new String[]{"PDF", "CSV"});
        cf.addBoolParametr("wykres", true);
        cf.addParametrInfo("wykres", "Rysowanie wykresu danych z tabeli na drugiej stronie raportu.");
        cf.addParametrLabel("wykres", "Wykres");
        return cf.getForm();
    }
    
    /**
     * Writes the header, a table with a two-column date cell and one column per object for each
     * day, summary rows from sredniaisuma, and optionally a chart drawn on the page content. Any
     * exception ends in a centred failure paragraph and closing of the document.
     */
    private BaseObject rapPDF(Calendar cal, Calendar cal1) {
        FileObj wyObj = FileObj.getInstance();
        wyObj.delAfterSend = true;
        wyObj.name = "RaportTygodniowy.pdf";
        
        Document doc = new Document();
        
        doc.setMargins(2.0f, 1.0f, 1.0f, 0.4f);
        
        PdfWriter pdfWri = null;
        BaseFont bFont = null;
        Font font = null;
        
        int rozmCz = getRozmCz(objs.size());
        
        // Value range for the chart axes: Vmax starts at 0, so the top never drops below zero, and
        // Vmin starts at the largest int, so the first value replaces it.
        int Vmax = 0, Vmin = Integer.MAX_VALUE;
        
        int rows = 0;
        
        byte dni = 0;
        
        try {
            pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file));
            
            pdfWri.setMargins(20.0f, 10.0f, 10.0f, 4.0f);
            
            Vector<String> etyk = new Vector<String>();
            // Per object, wart keeps only values that przyrost returned, for the summary rows,
            // while probki gets one entry per day, with 0 on failure, so each series has as many
            // points as etyk has labels.
            Vector<Integer> [] wart = new Vector [objs.size()];
            Vector<Integer> [] probki = new Vector [objs.size()];
            
            wlasciwosci(doc);
            
            doc.open();
            
            // The week number comes from cal, the Monday at midnight, counted with cal's
            // Monday-first week rule.
            naglowek(doc, false, cal.get(Calendar.WEEK_OF_YEAR)+" tydzień roku");

            // Thrown after the header is written, so the failure paragraph follows the header.
            if (objs.isEmpty())
                throw new Exception("Brak danych do wyswietlenia.");
            
            try {
                bFont = BaseFont.createFont("Helvetica", "Cp1257", true);
                font = new Font(bFont);
            }
            catch (Exception ex) {}
            
            // Data rows alternate between c1 and white; col starts at c1, so the first toggle in
            // the loop gives the first day a white row.
            Color col, c1, c2 = Color.WHITE, nagC;
            
            float [] hsb = Color.RGBtoHSB(242, 245, 252, null);
            c1 = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
            
            col = c1;
            
            hsb = Color.RGBtoHSB(255, 214, 222, null);
            nagC = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
            
            font.setSize(rozmCz);
            
            // Two columns for the spanned date cell plus one per object, matching the header row
            // built below.
            Table tab = new Table(objs.size() + 2);
            tab.setPadding(1.0f);
            
            Cell c = new Cell(new Phrase("Data", font));
            // krawędź górna i dolna
            c.setBorder(3);
            c.setBorderColor(Color.BLACK);
            c.setBackgroundColor(nagC);
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setColspan(2);
            tab.addCell(c);
            
            for (int i = 0; i < objs.size(); i++) {
                Phrase p = new Phrase(objs.get(i).name, font);
                c = new Cell(p);
                c.setBorder(3);
                c.setBorderColor(Color.BLACK);
                c.setBackgroundColor(nagC);
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                tab.addCell(c);
                
                wart[i] = new Vector<Integer>();
                probki[i] = new Vector<Integer>();
            }
            
            // Stops after seven days or at the first interval whose start is not in the past, so
            // the current week yields rows up to and including today.
            while (dni <= (7 - 1) && cal.getTimeInMillis() < System.currentTimeMillis()) {
                if (col == c1)
                    col = c2;
                else
                    col = c1;
                
                generujDane();
                
                // The label uses cal1, the end of the interval, which always falls on the day
                // being reported: dd-mm-yyyy plus the first three letters of the day name, e.g.
                // "Poniedziałek" becomes "Pon".
                String odS = String.format("%1$td-%1$tm-%1$tY", cal1);
                String doS = " ";
                
                switch (cal1.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        doS = "Niedziela"; break;
                    case Calendar.MONDAY:
                        doS = "Poniedzia\u0142ek"; break;
                    case Calendar.TUESDAY:
                        doS = "Wtorek"; break;
                    case Calendar.WEDNESDAY:
                        doS = "\u015Aroda"; break;
                    case Calendar.THURSDAY:
                        doS = "Czwartek"; break;
                    case Calendar.FRIDAY:
                        doS = "Pi\u0105tek"; break;
                    case Calendar.SATURDAY:
                        doS = "Sobota"; break;
                }
                Phrase p = new Phrase(odS + " " + doS.substring(0, 3), font);
                c = new Cell(p);
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setBackgroundColor(col);
                c.setBorderWidth(0.0f);
                c.setColspan(2);
                tab.addCell(c);
                
                // The full day name goes into etyk, the labels passed to osie and wykres.
                etyk.add(doS);

                // Iterates Dane but indexes arrays sized by objs.size(), so Dane must not have
                // more entries than objs.
                for (int j = 0; j < Dane.length; j++) {
                    int wartosc;
                    String str;
                    
                    try {
                        // The same lastV entry is reused on every day, so przyrost can carry state
                        // for object j from one interval to the next.
                        if (lastV[j] == null)
                            lastV[j] = new SZOBValue(0L, null);
                        
                        wartosc = przyrost(Dane[j], odT, doT, lastV[j], doppo, null);
                        str = String.valueOf(wartosc);

                        wart[j].add(wartosc);
                    }
                    catch (Exception ex) {
                        wartosc = 0;
                        str = ex.getMessage();
                    }
                    
                    probki[j].add(wartosc);

                    c = new Cell(new Phrase(String.valueOf(str), font));
                    c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    c.setBackgroundColor(col);
                    c.setBorderWidth(0.0f);
                    tab.addCell(c); 
                    
                    if (wartosc > Vmax)
                        Vmax = wartosc;
                    if (wartosc < Vmin)
                        Vmin = wartosc;
                }

                // przesuwanie zakresu czasu
                cal.setTime(cal1.getTime());
                // After the first day the interval runs from one day's last millisecond to the
                // next day's, e.g. Monday 23:59:59.999 to Tuesday 23:59:59.999.
                cal1.add(Calendar.DAY_OF_MONTH, okres);
                odT = cal.getTimeInMillis();
                doT = cal1.getTimeInMillis();
                
                dni++;
                rows++;
            }

            // Grey background for the summary rows that sredniaisuma appends from wart.
            hsb = Color.RGBtoHSB(224, 224, 224, null);
            col = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
            
            sredniaisuma(tab, wart, col, font);
            
            doc.add(tab);
            
            PdfContentByte cb = pdfWri.getDirectContent();
            
            if (rows > 10)
                doc.newPage();
            
            if (wykres) {
                // java.awt.Rectangle takes x, y, width and height, so the plot area is 455 by 300
                // starting at (25, 20), and the legend box starts at x 482 to its right.
                Rectangle pow = new Rectangle(25, 20, 455, 300);

                // Series colours for wykres and legenda, assigned in object order.
                Color [] kolory = new Color[]{Color.BLUE, Color.RED, Color.MAGENTA, Color.CYAN, Color.GREEN, Color.YELLOW, Color.PINK, Color.ORANGE};

                osie(etyk, Color.BLACK, pow, Vmin, Vmax, minT, maxT, okres*60*1000, cb, true);

                wykres(etyk, probki, kolory, pow, Vmin, Vmax, cb);

                legenda(new Rectangle(482, 200, 108, 100), kolory, cb);
            }
            
            doc.close();
            
            pdfWri.close();
        }
        catch (Exception ex) {
            // The add is wrapped on its own so that a second exception here still lets the
            // document and writer be closed.
            try {
                Paragraph p = new Paragraph("Wygenerowanie raportu nie powiodło się");
                p.setAlignment(Element.ALIGN_CENTER);
                doc.add(p);
            }
            catch (Exception e) {}
            
            if (doc != null)
                doc.close();
            
            if (pdfWri != null)
                pdfWri.close();
        }

        // The FileObj is returned in every case, whether or not its file holds a complete report.
        return wyObj;
    }

    /**
     * Writes the same daily rows as rapPDF to a semicolon-separated file with CRLF line ends:
     * date, day name, then one value per object. It calls the three-argument przyrost, so lastV is
     * not used, and it writes no summary or chart.
     */
    private BaseObject rapCSV(Calendar cal, Calendar cal1) {
        FileObj wyObj = FileObj.getInstance();
        wyObj.delAfterSend = true;
        wyObj.name = "RaportTygodniowy.csv";
        
        Writer wy = null;
        
        byte dni = 0;
        
        try {
            // FileWriter uses the platform default charset, which decides how the Polish day names
            // are encoded.
            wy = new FileWriter(wyObj.file);
            
            wy.append("Data;Dzień;");
            
            for (int i = 0; i < objs.size(); i++) {
                wy.append(objs.get(i).name);
                if (i < objs.size()-1)
                    wy.append(";");
            }
            wy.append("\r\n");
            
            while (dni <= 7 - 1 && cal.getTimeInMillis() < System.currentTimeMillis()) {
                generujDane();
                
                // The date comes from cal1 without zero padding, with Calendar's 0-based month
                // shifted by one, e.g. 5 March 2024 becomes 2024-3-5.
                wy.append(String.valueOf(cal1.get(Calendar.YEAR))).append("-");
                wy.append(String.valueOf(cal1.get(Calendar.MONTH) + 1)).append("-");
                wy.append(String.valueOf(cal1.get(Calendar.DAY_OF_MONTH))).append(";");

                switch (cal1.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        wy.append("Niedziela"); break;
                    case Calendar.MONDAY:
                        wy.append("Poniedziałek"); break;
                    case Calendar.TUESDAY:
                        wy.append("Wtorek"); break;
                    case Calendar.WEDNESDAY:
                        wy.append("Środa"); break;
                    case Calendar.THURSDAY:
                        wy.append("Czwartek"); break;
                    case Calendar.FRIDAY:
                        wy.append("Piątek"); break;
                    case Calendar.SATURDAY:
                        wy.append("Sobota"); break;
                }
                wy.append(";");

                for (int i = 0; i < Dane.length; i++) {
                    String str;

                    try {
                        str = String.valueOf(przyrost(Dane[i], odT, doT));
                    }
                    catch (Exception ex) {
                        // A failed increase puts the exception message in the cell, so the row
                        // keeps its column count.
                        str = ex.getMessage();
                    }

                    wy.append(String.valueOf(str));

                    if (i < Dane.length-1)
                        wy.append(";");
                }
                wy.append("\r\n");
                
                // przesuwanie zakresu czasu
                cal.setTime(cal1.getTime());
                cal1.add(Calendar.DAY_OF_MONTH, okres);
                odT = cal.getTimeInMillis();
                doT = cal1.getTimeInMillis();
                
                dni++;
            }
            
            try {
                wy.flush();
                wy.close();
            } catch (Exception ex) {}
        }
        catch (Exception ex) {
            try {
                // The error text is appended after the rows already written, so the file keeps its
                // partial content; if the writer was never created, this throws and the exception
                // is ignored.
                wy.append("\r\n Błąd: " + ex);
                wy.flush();
                wy.close();
            } catch (Exception e) {}
        }

        return wyObj;
    }
}
