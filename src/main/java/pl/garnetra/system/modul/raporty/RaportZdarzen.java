/*
 * Builds an event report for a chosen time range as a PDF, CSV or XLS file and returns it as a
 * file object that is deleted after sending. generate reads the range, filters and output format
 * from the configuration, loads matching events from the first BazaDanych receiver of the event
 * distributor, and then hands the list to one of rapPDF, rapCSV or rapXLS. All three walk the list
 * forward or backward and skip events below the minimum level. They share the per-run settings
 * held in fields and the user-name cache used by opis. getForm describes the parameters that
 * generate reads back.
 */
package pl.garnetra.system.modul.raporty;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableHyperlink;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.KlientManager;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.BazaDanych;

/**
 * <p>Klasa do tworzenia raportów w formacie PDF,CSV,XLS</p> 
 * <p>Tytuł: SZOB</p> 
 */

public class RaportZdarzen extends Raport
{

	private static final String DO = "do";
	private static final String FORMAT = "format";
	private static final String KOLOR = "kolor";
	private static final String LEVEL = "level";
	private static final String OD = "od";
	private static final String ODW = "odw";
	private static final String POZIOM = "poziom";
	private static final String WZORZEC = "wzorzec";
	/**
	 * Range bounds set on each generate call; the PDF header prints them.
	 */
	private Date odD,doD;
	/**
	 * When false, every row uses the plain style in PDF and XLS.
	 */
	private boolean kolor = true; //kolorowanie ??, itp
	/**
	 * When true, rows are written from the last list element to the first.
	 */
	private boolean odw = false;
	/**
	 * Minimum event level; events with a lower level are skipped, and any value above 0 is also
	 * shown in the report headers.
	 */
	private int poziom;
	/**
	 * Optional text filter passed to the database query as "tresc"; when non-null it is also
	 * echoed in every report header.
	 */
	private String wzorzec;
	/**
	 * 0 selects PDF, 1 CSV and 2 XLS.
	 */
	private int format;
	
	
/**
 * Separators used to assemble CSV rows by hand: field separator, date and time separators, the gap
 * between date and time, and the CRLF line end.
 */
private static final String sre = ";";
	private static final String mys = "-";
	private static final String dkr = ":";
	private static final String ods = " ";
	private static final String ln = "\r\n";
	private String temat = "Raport systemu SZOB";
	/**
	 * Cache of resolved users keyed by user number, cleared at the start of each generate so
	 * lookups are shared only within one report.
	 */
	private final Map<Integer,Uzytkownik> pamiecUzy = new HashMap<>(10);

	public RaportZdarzen()
	{
		name = "Raport zdarzeń";
	}
	
	@Override
	public BaseObject generate(Uzytkownik uzy)
	{
		List<SystemEvent> lista = null; 
		FileObj wyObj = null;
		// Clears the cache so users resolved for an earlier report are not reused.
		pamiecUzy.clear();
		try{
			try{
				Calendar c = Calendar.getInstance();
				// A negative value counts days back from now, for example -7 gives now minus seven
				// days. Otherwise the value is taken as epoch milliseconds. A missing or
				// unparsable value lands in the catch and gives 24 hours ago.
				long l = Long.parseLong(conf.wartTekst(OD));
				if (l<0) c.add(Calendar.DAY_OF_MONTH,(int)l);
				else c.setTimeInMillis(l);
				odD = c.getTime();
			}catch(Exception E)
			{
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH,-1);
				odD = cal.getTime();
			}
		
			try{
				Calendar c = Calendar.getInstance();
				// Same rule as for the start; a missing or unparsable value gives the current
				// time.
				long l = Long.parseLong(conf.wartTekst(DO));
				if (l<0) c.add(Calendar.DAY_OF_MONTH,(int)l);
				else c.setTimeInMillis(l);
				doD = c.getTime();
			}catch(Exception E)
			{doD = Calendar.getInstance().getTime();}
			
			kolor = ConfigUtil.getBoolConfParam(conf,KOLOR,kolor);
			odw = ConfigUtil.getBoolConfParam(conf,ODW,odw);
			poziom = ConfigUtil.getIntConfParam(conf,POZIOM,poziom);
			
			wzorzec = conf.wartTekst(WZORZEC);
			
			String s = conf.wartTekst(FORMAT);
			// Falls back to the capitalised key when "format" is absent; a missing or non-numeric
			// value ends in format 0, PDF.
			if (s==null) s = conf.wartTekst("Format");
			format = 0;
			try{
				format = Integer.parseInt(s);
			}catch(Exception E){format = 0;}
			
			try {
				// Requires system to be an EventDistributor with at least one BazaDanych receiver.
				// Any failure here is only logged and leaves lista null, so no report body is
				// written, yet a file object is still returned.
				EventDistributor ed = (EventDistributor) system;
				BazaDanych bd = (BazaDanych) ed.getReceiver(BazaDanych.class).get(0);
				SZOBObjReq req = new SZOBObjReq(null,"Event");
				req.from = odD.getTime();
				req.to = doD.getTime();
				// Narrows the query to events whose "tresc" field matches the pattern.
				if (wzorzec!=null) req.value.set("tresc", new StringObj(wzorzec));
				lista = bd.pobierzWpisy(req);
			} catch(Exception E) {SZOBLogger.logln("RaportZdarzen pobieranie danych:"+E);}
			
			
			wyObj = FileObj.getInstance();
			// Marks the file to be deleted once it has been sent.
			wyObj.delAfterSend = true;
			try {
				if (lista!=null)
				{
					if (format==0)
					{
						wyObj.name = "RaportZdarzen.pdf";
						rapPDF(wyObj,lista,uzy);
					}
					else if (format==1)
					{
						wyObj.name = "RaportZdarzen.csv";
						rapCSV(wyObj,lista);
					}
					else if (format==2)
					{
						wyObj.name = "RaportZdarzen.xls";
						rapXLS(wyObj,lista,uzy);
					}
				}
			} catch (Exception E) {SZOBLogger.logln("RaportZdarzen generowanie:"+E);}
		}catch(Exception ex){SZOBLogger.logln("RaportZdarzen:"+ex);}
		
		return wyObj;
	}

	public static Atrybuty getForm() {
		ConfigUtil cf = new ConfigUtil();
		
		cf.addSeparator("Zakres raportu:");
		// Start-date parameter built from three millisecond values: 403 days before now, one hour
		// after now, and one day before now, which matches generate's fallback start.
		cf.addDateParametr(OD,
				System.currentTimeMillis()-1000l*60*60*24*403, 
				System.currentTimeMillis()+1000l*60*60, 
				System.currentTimeMillis()-1000l*60*60*24);
		// End-date parameter with the same first two bounds; its last value is the current time,
		// matching generate's fallback end.
		cf.addDateParametr(DO,
				System.currentTimeMillis()-1000l*60*60*24*403, 
				System.currentTimeMillis()+1000l*60*60, 
				System.currentTimeMillis());
		cf.addSeparator(null);

		
		cf.addBoolParametr(KOLOR,false);
		cf.addParametrLabel(KOLOR,"Koloruj");
		cf.addParametrInfo(KOLOR,"Kolorowanie zdarzeń wg. poziomu ważności (tylko PDF i XLS)");
		
		cf.addIntParametr(POZIOM,0,10);
		cf.addParametrInfo(POZIOM,"Minimalny poziom zdarzenia");
		
		cf.addParametr(WZORZEC);

		cf.addBoolParametr(ODW,false);
		cf.addParametrLabel(ODW,"Odwrotna kolejność");
		cf.addParametrInfo(ODW,"Zdarzenia w tabeli uszeregowane są od najmłodszego");
		
		// The position in this array gives the numeric format that generate reads: 0 PDF, 1 CSV, 2
		// XLS.
		cf.addArrayParametr(FORMAT,new String[]{"PDF","CSV","XLS - Excel"});
		return cf.getForm();
	}
	
	
	private void rapCSV(FileObj wyObj,List<SystemEvent> lista) throws IOException
	{
		// Written in windows-1250 so Polish characters keep a single-byte encoding.
		OutputStreamWriter wy = new OutputStreamWriter(new FileOutputStream(wyObj.file),"windows-1250");
		Calendar cal = Calendar.getInstance();
		//nagłówek
		wy.append("Data").append(sre).append("Opis zdarzenia").append(sre).append("Poziom").append(sre); //nagłówek
		// The filter notes become extra cells on the header row only, after the three column
		// titles.
		if (poziom>0) wy.append("Poziom zdarzeń: "+poziom).append(sre);
		if (wzorzec!=null) wy.append("Zdarzenia zawierające: \""+wzorzec+"\"").append(sre);
		wy.append(ln);
		//dane
		int N = lista.size();
		int n=0,i,k;
		// n counts the steps while i walks the list: with odw and N=3, i goes 2, 1, 0; without it,
		// 0, 1, 2.
		if (odw) {i=N-1;k=-1;} else {i=0;k=1;}
		for (;n<N;i+=k,n++)
		{
			SystemEvent o = lista.get(i);
			if (o.level<poziom) continue;
			cal.setTimeInMillis(o.time);
			wy.append(String.valueOf(cal.get(Calendar.YEAR))).append(mys);
			// Calendar months start at 0, hence the +1. Fields are not zero-padded, so the fifth
			// day of the third month prints as -3-5 and 9:07:02 prints as 9:7:2.
			wy.append(String.valueOf(cal.get(Calendar.MONTH)+1)).append(mys);
			wy.append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append(ods);
			wy.append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).append(dkr);
			wy.append(String.valueOf(cal.get(Calendar.MINUTE))).append(dkr);
			wy.append(String.valueOf(cal.get(Calendar.SECOND)));
			wy.append(sre);
			// The description is written unescaped, so a separator inside it splits the CSV cell.
			wy.write(opis(o));
			wy.append(sre).append(String.valueOf(o.level)).append(sre);
			wy.append(ln);
		}
		wy.flush();
		wy.close();
	}
	
	
	private void rapXLS(FileObj wyObj,List<SystemEvent> lista,Uzytkownik uzy) throws Exception
	{
		WritableWorkbook zeszyt = Workbook.createWorkbook(wyObj.file);
		WritableSheet arkusz = zeszyt.createSheet("Raport",0);
		
		//Nagłówek
		WritableFont nagFont =
			      new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD);
		WritableCellFormat nagFormat = new WritableCellFormat(nagFont);
		//kolumna "Opis"
		WritableFont zwykFont =
		      new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
		    		  UnderlineStyle.NO_UNDERLINE,Colour.AUTOMATIC);
		WritableFont poz1Font =
			      new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
			    		  UnderlineStyle.NO_UNDERLINE,Colour.DARK_YELLOW);
		WritableFont poz2Font =
			      new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
			    		  UnderlineStyle.NO_UNDERLINE,Colour.RED);
		WritableFont poz3Font =
			      new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
			    		  UnderlineStyle.NO_UNDERLINE,Colour.DARK_RED);
		WritableFont poz4Font =
			      new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
			    		  UnderlineStyle.NO_UNDERLINE,Colour.DARK_PURPLE);
		// Index is the event level: 0 is plain, 1 to 4 use growing warning colours, and higher
		// levels are clamped to index 4 below.
		WritableCellFormat[] opisFormat = new WritableCellFormat[5];
		opisFormat[0] = new WritableCellFormat(zwykFont);
		opisFormat[1] = new WritableCellFormat(poz1Font);
		opisFormat[2] = new WritableCellFormat(poz2Font);
		opisFormat[3] = new WritableCellFormat(poz3Font);
		opisFormat[4] = new WritableCellFormat(poz4Font);
		//kolumna "Data"
		DateFormat dFormat = new DateFormat("yyyy-MM-dd HH:mm:ss");
		WritableCellFormat[] dataFormat = new WritableCellFormat[5];
		dataFormat[0] = new WritableCellFormat(zwykFont,dFormat);
		dataFormat[1] = new WritableCellFormat(poz1Font,dFormat);
		dataFormat[2] = new WritableCellFormat(poz2Font,dFormat);
		dataFormat[3] = new WritableCellFormat(poz3Font,dFormat);
		dataFormat[4] = new WritableCellFormat(poz4Font,dFormat);
		//kolumna "Poziom"
		WritableCellFormat[] numFormat = new WritableCellFormat[5];
		numFormat[0] = new WritableCellFormat(zwykFont,NumberFormats.INTEGER);
		numFormat[1] = new WritableCellFormat(poz1Font,NumberFormats.INTEGER);
		numFormat[2] = new WritableCellFormat(poz2Font,NumberFormats.INTEGER);
		numFormat[3] = new WritableCellFormat(poz3Font,NumberFormats.INTEGER);
		numFormat[4] = new WritableCellFormat(poz4Font,NumberFormats.INTEGER);
		//
		Calendar cal = Calendar.getInstance();
		//nagłówek
		Label kom = new Label(0,0,"Data",nagFormat);
		arkusz.addCell(kom);
		kom = new Label(1,0,"Opis zdarzenia",nagFormat);
		arkusz.addCell(kom);
		kom = new Label(2,0,"Poziom",nagFormat);
		arkusz.addCell(kom);
		{
		  // Filter notes go beside the column titles on row 0, in columns 3 and 4.
		  if (poziom>0) 
		  {
			  kom = new Label(3,0,"Poziom zdarzeń:"+poziom,opisFormat[0]);
			  arkusz.addCell(kom);
		  }
		  if (wzorzec!=null) 
		  {
			  kom = new Label(4,0,"Zdarzenia zawierające:\""+wzorzec+"\"",opisFormat[0]);
			  arkusz.addCell(kom);
		  }
		}
		//dane
		int N = lista.size();
		// wiersz is the next sheet row; it starts at 1 below the header and grows only for events
		// that pass the level filter.
		int n=0,i,k,wiersz=1;
		if (odw) {i=N-1;k=-1;} else {i=0;k=1;}
		for (;n<N;i+=k,n++)
		{
			SystemEvent o = lista.get(i);
			if (o.level<poziom) continue;
			cal.setTimeInMillis(o.time);
			WritableCellFormat wcf;
			// Picks the style by level, clamping levels of 5 and above to the last style, for
			// example level 7 uses index 4; with kolor off, index 0 is forced.
			if (o.level>=dataFormat.length)
				wcf = dataFormat[dataFormat.length-1];
			else
				wcf = dataFormat[o.level];
			if (!kolor) wcf = dataFormat[0];
			DateTime komData = new DateTime(0,wiersz,cal.getTime(),wcf);
			arkusz.addCell(komData);
			if (o.level>=opisFormat.length)
				wcf = opisFormat[opisFormat.length-1];
			else
				wcf = opisFormat[o.level];
			if (!kolor) wcf = opisFormat[0];
			Label opis = new Label(1,wiersz,opis(o),wcf);
			arkusz.addCell(opis);
			if (o.level>=numFormat.length)
				wcf = numFormat[numFormat.length-1];
			else
				wcf = numFormat[o.level];
			if (!kolor) wcf = numFormat[0];
			jxl.write.Number poz = new jxl.write.Number(2,wiersz++,o.level,wcf);
			arkusz.addCell(poz);
			
			//w arkuszu xls jest limit 65.536 wierszy
			if (wiersz>=65534)
			{
				opis = new Label(1,wiersz,"!!! Nie umieszczono wszystkich wpisów !!!. Za dużo wpisów.",
						opisFormat[opisFormat.length-1]);
				arkusz.addCell(opis);
				break;
			}
			
		}
		// Autosizes the three data columns of both sheets using one shared view.
		CellView cv = new CellView();
		cv.setAutosize(true);
		arkusz.setColumnView(0, cv);
		arkusz.setColumnView(1, cv);
		arkusz.setColumnView(2, cv);
		
		wiersz = 0;
		{
			// Second sheet listing the report parameters as label/value pairs, one per row; wiersz
			// advances only when a row is written, so rows stay contiguous.
			WritableSheet arkusz2 = zeszyt.createSheet("Informacje", 1);
			if (poziom>0) 
			{
		         arkusz2.addCell(new Label(0,wiersz,"Poziom zdarzeń",nagFormat));
		         arkusz2.addCell(new jxl.write.Number(1,wiersz++,poziom,numFormat[0]));
			}
			if (wzorzec!=null) 
			{
		         arkusz2.addCell(new Label(0,wiersz,"Zdarzenia zawierające",nagFormat));
		         arkusz2.addCell(new Label(1,wiersz++,wzorzec,opisFormat[0]));
			}
			arkusz2.addCell(new Label(0,wiersz,"Data",nagFormat));
	         arkusz2.addCell(new DateTime(1,wiersz++,new java.util.Date(),dataFormat[0]));
	         if (uzy!=null)
	         {
			     arkusz2.addCell(new Label(0,wiersz,"Wygenerował",nagFormat));
			     arkusz2.addCell(new Label(1,wiersz++,uzy.nazwaWys,opisFormat[0]));
	         }
	         // The system name is written together with the operating-system user running the
	         // process.
	         if (system instanceof EventDistributor)
	         {
			     arkusz2.addCell(new Label(0,wiersz,"Nazwa systemu",nagFormat));
			     arkusz2.addCell(new Label(1,wiersz++,((EventDistributor)system).getName()+
			    		 ", "+System.getProperty("user.name"),opisFormat[0]));
	         }
		     arkusz2.addCell(new Label(0,wiersz,"Twórca",nagFormat));
		     arkusz2.addCell(new Label(1,wiersz,"System SZOB",opisFormat[0]));
		     // The hyperlink goes in column 2 of the same row as the creator label.
		     arkusz2.addHyperlink(new WritableHyperlink(2,wiersz++,
		    		 new java.net.URL("http://www.producent.example")));
		     arkusz2.setColumnView(0, cv);
		     arkusz2.setColumnView(1, cv);
		     arkusz2.setColumnView(2, cv);
		     
		}
		
		// Nothing reaches the file until write; close then releases it.
		zeszyt.write();
		zeszyt.close();
	}
	
	
	/**
	 * Generowanie raportu w formacie PDF
	 * 
	 * @param wyObj przygotowane dane do wyslania
	 * @param lista lista zdarzeń z bazy danych
	 * @param uzy kto generuje raport
	 */
	private void rapPDF(FileObj wyObj,List<SystemEvent> lista,Uzytkownik uzy)
	{
		Document doc = new Document();
		PdfWriter pdfWri;
		BaseFont bFont;
		Font font,fontNag;
		Calendar cal = null;
		try
		{
			cal = Calendar.getInstance();
			pdfWri = PdfWriter.getInstance(doc, new FileOutputStream(wyObj.file));
			// Sets the page margins before the document is opened.
			pdfWri.setMargins(30, 30, 10, 10);
			// Metadata must be added before open to be stored in the file.
			wlasciwosci(doc);
			doc.open();

			naglowek(doc,false,null,uzy);
			
			// An empty list ends here with a logged exception. The finally block closes the
			// document, so the file keeps only the header.
			if (lista.isEmpty()) throw new Exception("Brak danych do wyswietlenia.");
			
			bFont = null;
			font = null;
			fontNag = null;
			try{
			//rozważyć inny font !!!
			bFont = BaseFont.createFont("Helvetica", "Cp1257", true);
			font = new Font(bFont);
			fontNag = new Font(bFont);
			final int rozmCz = 8; 
			fontNag.setSize(rozmCz);
			fontNag.setStyle(Font.ITALIC);
			font.setStyle(Font.NORMAL);
			font.setSize(rozmCz-1);
			}catch(Exception e){}

			//kolory wierszy wg. poziomu zdarzenia
			float hsb[] = Color.RGBtoHSB(0xFF, 0xFF, 80, null);
			Color c1 = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
			hsb = Color.RGBtoHSB(0xFF, 80, 80, null);
			Color c2 = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
			Color col = Color.WHITE;
			hsb = Color.RGBtoHSB(230, 230, 230, null); //szary na nagłówek
			Color nagC = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
			
			// Three columns with relative widths 1 : 6 : 0.6, so the description takes most of the
			// row.
			Table tab = new Table(3);
			tab.setPadding(1);
			tab.setWidths(new float[]{1,6,0.6f});
			tab.setWidth(105);
			tab.setBorderWidth(1.5f);
			
			Cell c;
			c = new Cell(new Phrase("Data",fontNag));
			c.setBorderWidth(0.5f); c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);c.setHorizontalAlignment(Element.ALIGN_CENTER);
			tab.addCell(c);
			c = new Cell(new Phrase("Opis zdarzenia",fontNag));
			c.setBorderWidth(0.5f); c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);c.setHorizontalAlignment(Element.ALIGN_CENTER);
			tab.addCell(c);
			c = new Cell(new Phrase("Poziom",fontNag));
			c.setBorderWidth(0.5f); c.setBorderColor(Color.BLACK);
			c.setBackgroundColor(nagC);c.setHorizontalAlignment(Element.ALIGN_CENTER);
			tab.addCell(c);
			
			int N = lista.size();
			int n=0,i,k;
			if (odw) {i=N-1;k=-1;} else {i=0;k=1;}
			for (;n<N;i+=k,n++)
			{
				SystemEvent o = lista.get(i);
				if (o.level<poziom) continue;
				col = Color.WHITE;
				if (kolor)
				{
					if (o.level>1) col = c2; 
					else if (o.level>0) col = c1;
				}
				cal.setTimeInMillis(o.time);
				
				// Zero-padded timestamp, unlike the CSV form, for example 09:07:02.
				c = new Cell(new Phrase(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",cal),font));
				c.setHorizontalAlignment(Element.ALIGN_CENTER);c.setBackgroundColor(col);
				c.setBorderWidth(0.5f);
				tab.addCell(c);
				c = new Cell(new Phrase(opis(o),font));
				c.setHorizontalAlignment(Element.ALIGN_LEFT);c.setBackgroundColor(col);
				c.setBorderWidth(0.5f);
				tab.addCell(c);
				c = new Cell(new Phrase(String.valueOf(o.level),font));
				c.setHorizontalAlignment(Element.ALIGN_CENTER);c.setBackgroundColor(col);
				c.setBorderWidth(0.5f);
				tab.addCell(c);
			}
			
			hsb = Color.RGBtoHSB(224, 224, 224, null);
			col = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
			
			// The whole table is added at once after all rows are built.
			doc.add(tab);
			doc.close();
			pdfWri.close();
		}catch(Exception E){SZOBLogger.logln("RaportZdarzen:"+E);}
		finally {if (doc.isOpen()) doc.close();}
	}
	

	/**
	 * Sets the PDF author, title (the report name), creation date, creator and subject (temat).
	 */
	protected void wlasciwosci(Document doc)
	{
		doc.addAuthor("Jan Kowalski, jan.kowalski@producent.example");
		doc.addTitle(name);
		doc.addCreationDate();
		doc.addCreator("System SZOB. www.producent.example");
		doc.addSubject(temat);
	}

	/**
	 * Nagłówek raportu - PDF
	 * @param suma nieużywany
	 * @param dla nieużywany
	 * @throws DocumentException
	 */
	protected void naglowek(Document doc,boolean suma,String dla,Uzytkownik uzy) throws DocumentException
	{
		BaseFont bFont;
		Font font = null;
		try{
		bFont = BaseFont.createFont("Helvetica", "Cp1257", true);
		font = new Font(bFont,14);
		}catch(Exception e){}
		// Without a font the header is skipped entirely and the table starts at the top of the
		// page.
		if (font==null) return;
	
		//data na boku
		font.setSize(8);
		Calendar now = Calendar.getInstance();
		Paragraph p = new Paragraph(
		"dnia, "+String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",now), 
		font);
		p.setAlignment(Paragraph.ALIGN_RIGHT);
		doc.add(p);
		
		//nazwa
		font.setSize(14);
		p = new Paragraph(name, font);
		p.setAlignment(Paragraph.ALIGN_CENTER); 
		p.setSpacingBefore(0.3f); p.setSpacingAfter(0.3f);
		doc.add(p);

		//zakres
		font.setSize(9);
		// Prints the range as start - end, using the same odD and doD that bounded the query, so
		// generate must set them first.
		p = new Paragraph(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS - "
		+"%2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS",odD,doD), font);
		p.setAlignment(Paragraph.ALIGN_CENTER); 
		p.setSpacingBefore(0.3f); p.setSpacingAfter(0.3f);
		doc.add(p);

		if (poziom>0)
		{
		 p = new Paragraph("Poziom zdarzeń: "+poziom, font);
		 p.setAlignment(Paragraph.ALIGN_CENTER); 
		 p.setSpacingBefore(0.3f); p.setSpacingAfter(0.3f);
		 doc.add(p);
		}

		if (wzorzec!=null)
		{
		 p = new Paragraph("Zdarzenia zawierające: \""+wzorzec+'"', font);
		 p.setAlignment(Paragraph.ALIGN_CENTER); 
		 p.setSpacingBefore(0.3f); p.setSpacingAfter(0.3f);
		 doc.add(p);
		}
		
		if (uzy!=null)
		{
			font.setSize(9);
			p = new Paragraph("Wygenerował: "+uzy.nazwaWys, font);
			p.setAlignment(Paragraph.ALIGN_CENTER); 
			p.setSpacingBefore(0.3f); p.setSpacingAfter(0.3f);
			doc.add(p);
		}
		
	}


	/**
	 * Produces text of the form "<user>(<client number>)-<event type description>".
	 */
	private String opis(SystemEvent zda)
	{
		StringBuilder sb = new StringBuilder();
		try{
			Uzytkownik uzy;
			// Looks in the cache first. A null result is stored too, but get then returns null
			// again, so that user is looked up anew next time.
			uzy = pamiecUzy.get(zda.source.nruzy);
			if (uzy==null)
			{
				switch(zda.source.nruzy)
				{
				// -2 maps to the system user and -1 to the administrator; any other number is
				// fetched through KlientManager.
				case -2: uzy = Uzytkownik.getSystemInstance(); break;
				case -1: uzy = Uzytkownik.getAdminInstance(null); break;
				default: uzy = KlientManager.getInst().pobierz(zda.source.nruzy);
				}
				pamiecUzy.put(zda.source.nruzy, uzy);
			}
			sb.append(uzy.toString());
		}catch(Exception E){E.printStackTrace(); sb.append("uzy:").append(zda.source.nruzy);}
		sb.append('(').append(zda.source.nrkli).append(')');
		sb.append('-');
		sb.append(SystemEvent.opis(zda.typZd));
		
		return sb.toString();
	}
	
}
