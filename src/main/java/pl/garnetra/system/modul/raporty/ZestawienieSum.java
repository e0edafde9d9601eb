/*
 * Builds a per-object summary report. generate fixes a reporting window from the configuration and
 * computes one total per object with suma. It then hands the totals to rapPDF or rapCSV, which
 * list the objects ordered by total. The totals live in wart, index-aligned with objs, and their
 * grand total in razem. Vmin seeds the ordering and is then reused by the writers, so generate
 * must run before either writer. An object whose sum fails gets -1 and is shown as no data.
 * getForm describes the configuration the daily report reads.
 */
package pl.garnetra.system.modul.raporty;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBValue;

public class ZestawienieSum extends TabelaDanych
{
	/**
	 * ODW is the configuration key for descending order; zero is the Format value that selects the
	 * PDF output.
	 */
	protected static final String
		ODW = "odw",
		zero = "0";
	
	protected Date data;
	protected String temat = "Raport systemu SZOB";
	/**
	 * One total per entry of objs at the same index; -1 marks an object whose sum could not be
	 * computed.
	 */
	int[] wart;
	int razem = 0;
	/**
	 * Holds the smallest total (largest when odw) after generate; the ordering loops in rapCSV and
	 * rapPDF then overwrite it while they search for each next value.
	 */
	int Vmin = Integer.MAX_VALUE;
	protected boolean odw = false;
	public ZestawienieSum() 
	{
		name = "Zestawienie dzienne";
	}
	@Override
	public BaseObject generate(Uzytkownik uzy) 
	{
		this.uzy = uzy;
		this.wart = new int[objs.size()];
		try
		{
			// A negative Data is a day offset from today, so -1 means yesterday; a non-negative
			// one is an epoch time in milliseconds; a missing or unparsable value falls back to
			// now.
			long l = Long.parseLong(conf.wartTekst("Data"));
			if (l < 0)
			{
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, (int)l);
				data = c.getTime();
			}
			else
				data = new Date(l);
		}catch (Exception E) {this.data = new Date();}
		// odT and doT span the whole chosen day, from 00:00:00.000 to 23:59:59.999.
		Calendar cal = Calendar.getInstance();
		cal.setTime(data);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.odT = cal.getTimeInMillis();

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(cal.getTime());
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND, 59);
		cal1.set(Calendar.MILLISECOND, 999);
		this.doT = cal1.getTimeInMillis();

		// Vmin is seeded with the opposite extreme so the first total always replaces it.
		odw = ConfigUtil.getBoolConfParam(conf, ZestawienieSum.ODW, false);
		if (odw)
			Vmin = Integer.MIN_VALUE;
		else
			Vmin = Integer.MAX_VALUE;
		generujDane();
	
		for (int i = 0; i < objs.size(); i++)
		{
			try
			{
				// The sums use the minT..maxT window rather than odT/doT, and Dane[i] must line up
				// with objs index i once generujDane has run.
				wart[i] = suma(Dane[i], this.minT, this.maxT);
				razem += wart[i];
			}
			catch (Exception E)
			{
				// -1 sorts before every real total in ascending order and after them in descending
				// order; razem skips it because the exception comes before the addition.
				wart[i] = -1;
			}
			if (odw)
			{
				if (wart[i] > Vmin)
					Vmin = wart[i];
			}
			else
				if (wart[i] < Vmin)
					Vmin = wart[i];
		}
		// A Format value of "0", which is also the default, selects PDF; any other value selects
		// CSV.
		if (ZestawienieSum.zero.equals(conf.wartosc("Format", "0").toString()))
			return rapPDF();
		else
			return rapCSV();
	}

	/**
	 * Renders D-M-YYYY and/or H:M with no zero padding, so hour 9 and minute 5 give "9:5"; the
	 * month gets 1 added because Calendar.MONTH counts from 0.
	 */
	private String dateFormat(Calendar c, boolean czas, boolean data)
	{
		StringBuilder sb = new StringBuilder();
		if (data)
		{
			sb.append(c.get(Calendar.DATE)).append("-");
			sb.append(c.get(Calendar.MONTH)+1).append("-");
			sb.append(c.get(Calendar.YEAR));
		}
		if (data && czas)
			sb.append(" ");
		if (czas)
		{
			sb.append(c.get(Calendar.HOUR_OF_DAY)).append(":");
			sb.append(c.get(Calendar.MINUTE));
		}
		
		return sb.toString();
	}
//wersja CSV
	protected BaseObject rapCSV()
	{
		// The file is marked for deletion once sent; subclasses rename it after this returns.
		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend = true;
		wyObj.name = "ZestawienieDzienne.csv";
		Writer wy = null;
		try
		{
			wy = new FileWriter(wyObj.file);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(minT);
			// Od and Do are the same on every row, the minT..maxT data window.
			String strOd = dateFormat(c, true, true);
			c.setTimeInMillis(maxT);
			String strDo = dateFormat(c, true, true);
			
			wy.append("Nazwa;Suma;Od;Do");
			wy.append("\r\n");
			// Orders the rows by distinct value. Each pass writes every object whose total equals
			// V, in index order, then finds the next larger distinct total (next smaller when
			// odw). For wart {5,-1,5,2} in ascending order, the passes are V=-1 (index 1), V=2
			// (index 3) and V=5 (indices 0 and 2), which brings n to 4 and ends the loop.
			int n = 0;
			int V = Vmin;
			while (n < objs.size())
			{
				for (int i = 0; i < objs.size(); i++)
				{
					if (wart[i] == V)
					{
						wy.append(objs.get(i).name).append(";");
						if (wart[i] < 0)
							wy.append("b.d");
						else
							wy.append(String.valueOf(wart[i]));
						wy.append(";");
						wy.append(strOd).append(";");
						wy.append(strDo);
						
						wy.append("\r\n");
						n++;
					}
				}
	
				if(odw)
				{
					Vmin = Integer.MIN_VALUE;
					for (int i = 0; i < objs.size(); i++)
					{
						if (wart[i] < V && wart[i] > Vmin)
							Vmin = wart[i];
					}
				}
				else
				{
					Vmin = Integer.MAX_VALUE;
					for (int i = 0; i < objs.size(); i++)
					{
						if (wart[i] > V && wart[i] < Vmin)
							Vmin = wart[i];
					}
				}
				V = Vmin;
			}
			wy.flush();
			wy.close();
		}
		catch (Exception E)
		{
			// On a write failure it tries to append the error text to the same file; if that also
			// fails, for example with wy still null, it only attempts to close.
			try
			{
				wy.append("\r\n B\u0142\u0105d: " + E);
				wy.flush();
				wy.close();				
			}
			catch (Exception e)
			{
				try
				{
					if (wy != null)
						wy.close();
				}
				catch (Exception e1){}
			}
		}
		return wyObj;
	}	
//wersja PDF
	protected BaseObject rapPDF()
	{
		FileObj wyObj = FileObj.getInstance();
		wyObj.delAfterSend = true;
		wyObj.name = "ZestawienieDzienne.pdf";
		Document doc = new Document();
		PdfWriter pdfWri = null;
		BaseFont bFont = null;
		Font font = null;
		try
		{
			pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file));
			pdfWri.setMargins(30, 30, 10, 10);
			wlasciwosci(doc);
			doc.open();
			// The subtitle depends on the report name. Weekly shows the odT..doT dates and doT's
			// week number with Monday as the first day. Monthly shows the month name indexed by
			// the 0-based Calendar.MONTH. Any other name shows odT's date.
			if (name.equals("Zestawienie tygodniowe"))
			{
				StringBuilder sb = new StringBuilder();
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTimeInMillis(odT);
				sb.append(dateFormat(cal, false, true)).append(" - ");
				cal.setTimeInMillis(doT);
				sb.append(dateFormat(cal, false, true)).append(". ");
				sb.append(cal.get(Calendar.WEEK_OF_YEAR)).append(" tydzie\u0144 roku");
				naglowek(doc, false, sb.toString());
			}
			else if(name.equals("Zestawienie miesi\u0119czne"))
			{
				StringBuilder sb = new StringBuilder();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(odT);
				sb.append(RaportMiesieczny.miesiace[cal.get(Calendar.MONTH)]).append(" ");
				sb.append(cal.get(Calendar.YEAR));
				naglowek(doc, false, sb.toString());
			} 
			else
				{
					StringBuilder sb = new StringBuilder();
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(odT);
					sb.append(dateFormat(cal, false, true));
					naglowek(doc, false, sb.toString());
				}
	
			// An empty objs jumps to the catch block, which adds a failure paragraph to the
			// already opened document.
			if (objs.isEmpty())
				throw new Exception("Brak danych do wyswietlenia.");		
	
			try
			{
				bFont = BaseFont.createFont("Helvetica","Cp1257",BaseFont.EMBEDDED);
				font = new Font(bFont);
			}
			catch (Exception e){}

			// c1 and c2 are the alternating row backgrounds and nagC is the header background.
			float[] hsb = null;
			hsb = Color.RGBtoHSB(242, 245, 252, hsb);
			Color c1 = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			Color c2 = Color.WHITE;
			Color col = c1;
			hsb = Color.RGBtoHSB(255, 214, 222, hsb);
			Color nagC = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
			font.setSize(12);
			
			Table tab = new Table(3);
			// Relative widths: Lp. 10%, name 70%, total 20%.
			tab.setWidths(new float[] {0.1F,0.7F, 0.2F});
			tab.setPadding(1);
			
			Phrase p = new Phrase("Lp.", font);
			Cell c = new Cell(p);
			c.setBorder(Cell.TOP | Cell.BOTTOM);
			c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);
			c.setHorizontalAlignment(Cell.ALIGN_CENTER);
			tab.addCell(c);
			
			p = new Phrase("Nazwa", font);
			c = new Cell(p);
			c.setBorder(Cell.TOP | Cell.BOTTOM);
			c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);
			c.setHorizontalAlignment(Cell.ALIGN_CENTER);
			tab.addCell(c);
			
			p = new Phrase("Suma", font);
			c = new Cell(p);
			c.setBorder(Cell.TOP | Cell.BOTTOM);
			c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);
			c.setHorizontalAlignment(Cell.ALIGN_CENTER);
			tab.addCell(c);
			
			int n = 0;
			int V = Vmin;
			while (n < objs.size())
			{
				for (int i = 0; i < objs.size(); i++)
				{
					if (wart[i] == V)
					{
						// col is toggled before each row, so the first data row is white and rows
						// then alternate with c1.
						if (col == c1)
							col = c2;
						else
							col = c1;
						// Lp. is the position in the sorted order (n+1), not the index in objs.
						p = new Phrase(String.valueOf(n+1), font);
						c = new Cell(p);
						c.setHorizontalAlignment(Cell.ALIGN_CENTER);
						c.setBackgroundColor(col);
						c.setBorderWidth(0);
						tab.addCell(c);
						
						p = new Phrase(objs.get(i).name, font);
						c = new Cell(p);
						c.setHorizontalAlignment(Cell.ALIGN_LEFT);
						c.setBackgroundColor(col);
						c.setBorderWidth(0);
						tab.addCell(c);
						
						if (wart[i] < 0)
							p = new Phrase("b.d.", font);
						else
							p = new Phrase(String.valueOf(wart[i]), font);
						c = new Cell(p);
						c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
						c.setBackgroundColor(col);
						c.setBorderWidth(0);
						tab.addCell(c);
						n++;
					}
				}
	
				if(odw)
				{
					Vmin = Integer.MIN_VALUE;
					for (int i = 0; i < objs.size(); i++)
					{
						if (wart[i] < V && wart[i] > Vmin)
							Vmin = wart[i];
					}
				}
				else
				{
					Vmin = Integer.MAX_VALUE;
					for (int i = 0; i < objs.size(); i++)
					{
						if (wart[i] > V && wart[i] < Vmin)
							Vmin = wart[i];
					}
				}
				V = Vmin;
			}

			hsb = Color.RGBtoHSB(224, 224, 224, hsb);
			col = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);

			// The footer puts "SUMA" across the first two columns and razem in the third, with a
			// thicker top border.
			c = new Cell("SUMA");
			c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			c.setBackgroundColor(col);
			c.setBorderWidthTop(2);
			c.setColspan(2);
			tab.addCell(c);

			c = new Cell(String.valueOf(razem));
			c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			c.setBackgroundColor(col);
			c.setBorderWidthTop(2);
			tab.addCell(c);		
			
			doc.add(tab);
	
			doc.close();
			pdfWri.close();
		}
		catch (Exception E)
		{
			// On any failure it adds a message paragraph and closes both objects; the returned
			// file may hold a partial PDF.
			try
			{
				Paragraph p = new Paragraph("Wygenerowanie raportu nie powiod\u0142o si\u0119",font);
				p.setAlignment(Paragraph.ALIGN_CENTER);
				doc.add(p);
			}
			catch (Exception e){}
			if (doc != null)
				doc.close();
			if (pdfWri != null)
				pdfWri.close();
		}
		return wyObj;
	}
	
	/**
	 * Writes the title block: temat, the generation time, the report name, then dla (or data when
	 * dla is null), optionally per-object sums, and the generating user. If the font cannot be
	 * created, it returns without writing anything.
	 */
	protected void naglowek(Document doc, boolean suma, String dla) throws DocumentException
	{
		Font font = null;
		try
		{
			BaseFont bFont = BaseFont.createFont("Helvetica","Cp1257",BaseFont.EMBEDDED);
			font = new Font(bFont, 14);
		}
		catch (Exception e){}
		if (font == null)
			return;
		// One Font object is resized before each paragraph rather than creating a new font per
		// size.
		font.setSize(9);
		Paragraph p = new Paragraph(temat, font);
		p.setAlignment(Paragraph.ALIGN_CENTER);
		p.setSpacingBefore((float)0.4);
		p.setSpacingAfter((float)0.4);
		doc.add(p);		
		
		font.setSize(8);
		Calendar now = Calendar.getInstance();
		// The time is now, with the day unpadded and the month, hour, minute and second padded to
		// two digits.
		p = new Paragraph("dnia, " + String.format("%1$te-%1$tm-%1$tY %1$tH:%1$tM:%1$tS", now),font);
		p.setAlignment(Paragraph.ALIGN_RIGHT);
		doc.add(p);		

		font.setSize(20);
		p = new Paragraph(name,font);
		p.setAlignment(Paragraph.ALIGN_CENTER);
		p.setSpacingBefore((float)0.4);
		p.setSpacingAfter((float)0.4);
		doc.add(p);		

		font.setSize(12);
		if (dla == null)
		{
			now.setTime(data);
			p = new Paragraph(String.format("%1$te-%1$tm-%1$tY", now),font);
		}
		else
			p = new Paragraph(dla, font);
		p.setAlignment(Paragraph.ALIGN_CENTER);
		p.setSpacingBefore((float)0.4);
		p.setSpacingAfter((float)0.4);
		doc.add(p);

		
		if (suma)
		{
			font.setSize(24);
			p = new Paragraph("Suma przejsc: ");
			p.setAlignment(Paragraph.ALIGN_CENTER);
			p.setFont(font);
			p.setSpacingBefore((float)0.4);
			p.setSpacingAfter((float)0.4);
			doc.add(p);
			// Each object's total over minT..maxT, or the exception text such as "b.d." when suma
			// fails; it loops over Dane.length and reads objs at the same index.
			for (int i = 0; i < Dane.length; i++)
			{
				font.setSize(12);
				StringBuilder sb = new StringBuilder();
				sb.append(objs.get(i).name).append(": ");
				try
				{
					sb.append(suma(Dane[i], minT, maxT));
				}
				catch (Exception E) {sb.append(E.getMessage());}
				p = new Paragraph(sb.toString());
				p.setAlignment(Paragraph.ALIGN_CENTER);
				p.setFont(font);
				p.setSpacingBefore(0);
				p.setSpacingAfter(0);
				doc.add(p);
			}
		}
		if (uzy != null)
		{
			font.setSize(16);
			p = new Paragraph("Wygenerowa\u0142: " + uzy.nazwaWys,font);
			p.setAlignment(Paragraph.ALIGN_CENTER);
			p.setSpacingBefore((float)0.4);
			p.setSpacingAfter((float)0.4);
			doc.add(p);
		}
	}

	protected void wlasciwosci(Document doc)
	{
		doc.addAuthor("Jan Kowalski, j.kowalski@producent.example");
		doc.addTitle(name);
		doc.addCreationDate();
		doc.addCreator("System SZOB. www.producent.example");
		doc.addSubject(temat);
	}
	
	/**
	 * Accumulates a counter. Readings before Tod are skipped, and it throws "b.d." when there is
	 * none at or after Tod or the first such reading is at or after Tdo. Each non-negative step
	 * between consecutive readings is added; a drop adds nothing, and the next step is measured
	 * from the lower value. Readings 100, 105, 3, 10 give 0+5+0+7=12. The first reading past Tdo
	 * is still counted before the loop stops.
	 */
	protected int suma(ArrayList<SZOBValue> dane, long Tod, long Tdo) throws Exception
	{
		int s = 0;
		int iV0 = 0;
		int iV1 = 0;
		int n = 0;
		Iterator<SZOBValue> iter = dane.iterator();
		SZOBValue sV = null;

		while (iter.hasNext())
		{
			sV = iter.next();
			if (sV.time >= Tod)
				break;
		}
		if (sV == null || sV.time >= Tdo)
			throw new Exception("b.d.");
		try
		{
			while (iter.hasNext())
			{
				// iV0 takes the previous reading; on the first counted reading (n==0) both are
				// equal, so it adds 0 and only starts n.
				iV0 = iV1;
				try
				{
					// The first pass reuses the reading found by the skip loop; later passes fetch
					// the next one.
					if (sV == null)
						sV = iter.next();
					iV1 = sV.getIntValue();
					if (n == 0)
						iV0 = iV1;
				}
				catch(Exception E)
				{
					// An unreadable value ends the loop if it is past Tdo and is skipped
					// otherwise; iV1 keeps the last good value, so the next step is measured from
					// it.
					if (sV != null && sV.time > Tdo)
						break;
					sV = null;
					continue;
				}
				if (iV1 >= iV0)
				{
					s += iV1 - iV0;
					n++;
				}
				if (sV.time > Tdo)
					break;
				sV = null;
			}
		}
		catch (Exception E)
		{
			SZOBLogger.logln("ZestawienieSum.suma: " + E);
			throw new Exception("Nieprawidlowe dane");
		}
		// n stays 0 when no reading was counted, for example when the first in-range reading is
		// the last in the list, since the loop needs a further element.
		if (n == 0)
			throw new Exception("b. d.");
		return s;
	}
	
	/**
	 * Offers Data as a date bounded 0..Long.MAX_VALUE that defaults to now, the PDF/CSV Format
	 * choice, and the descending-order flag.
	 */
	public static Atrybuty getForm()
	{
		ConfigUtil cf = new ConfigUtil();
		
		cf.addDateParametr("Data", 0, Long.MAX_VALUE, System.currentTimeMillis());
		cf.addArrayParametr("Format", new String[] {"PDF", "CSV"});
		cf.addBoolParametr(ZestawienieSum.ODW, false);
		cf.addParametrLabel(ZestawienieSum.ODW, "Malej\u0105co");
		cf.addParametrInfo(ZestawienieSum.ODW, "Malej\u0105ce sortowanie obiekt\u00f3w wg. wartosci");
		return cf.getForm();
	}

}
