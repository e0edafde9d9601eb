/*
 * Produces a one-day alarm report as an Excel sheet for the report's objects. generate resolves
 * the day from the data setting and fixes a window from 7:00:00 to 23:59:59. tabela then reads
 * each object's archived values and records, per object and per 15-minute slot, whether an alarm
 * was active. rapXLS turns that grid into a colour-coded sheet with per-object totals and a
 * legend. The grid, the window and the observed extremes are fields shared by these steps, so
 * tabela must run before rapXLS.
 */
package pl.garnetra.system.modul.raporty;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Uzytkownik;
import pl.garnetra.baseobject.SZOBBaseObject;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.BazaDanych;

/**
 * Tworzy raport dobowy dla alarmów ze wszystkich obiektów
 *
 */
public class RaportAlarmow extends Raport
{

    /**
     * Day being reported; generate sets it, and rapXLS uses it in the file and sheet names.
     */
    private Date data;
    /**
     * Slot length: 15 * 60 * 1000 = 900,000 ms.
     */
    private final int okres = 15*60*1000;
    /**
     * Tmin, Tmax, Imin and Imax are reset and then widened by tabela on every generate call.
     */
    private long Tmin = Long.MAX_VALUE;
    private long Tmax = Long.MIN_VALUE;
    /**
     * Window bounds set by generate: 7:00:00 and 23:59:59 of the reported day.
     */
    private long T0,T1;
    private int Imin = Integer.MAX_VALUE;
    private int Imax = Integer.MIN_VALUE;

    /**
     * One row per object and one byte per slot: -1 no sample, 0 no alarm, 1 connection error, 2
     * sensor alarm; adding 1 gives the column index into fm.
     */
    private byte[][] Tab;

    public RaportAlarmow()
    {
        name = "Raport alarmów";
    }

    @Override
    public BaseObject generate(Uzytkownik uzy)
    {
        try
        {
            Calendar c = Calendar.getInstance();
            // A negative value is an offset in days from now, e.g. -3 means three days back; any
            // other value is read as an epoch time in milliseconds. A missing or non-numeric
            // setting falls back to yesterday.
            long l = Long.parseLong(conf.wartTekst("data"));
            if(l < 0)
                c.add(Calendar.DAY_OF_MONTH, (int)l);
            else
                c.setTimeInMillis(l);
            data = c.getTime();
        } catch (Exception E)
        {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -1);
            data = cal.getTime();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(data);
        // Only hour, minute and second are set, so the window stays on the calendar day of data.
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        T0 = c.getTimeInMillis();

        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        T1 = c.getTimeInMillis();

        try
        {
            // A failure in either step, including a missing BazaDanych module, is returned as a
            // Result that wraps the exception instead of a file.
            tabela();
            FileObj objWy = rapXLS();
            return objWy;
        } catch (Exception E)
        {
            E.printStackTrace();
            return new Result(E);
        }
    }

    private FileObj rapXLS() throws Exception
    {
        FileObj wyObj = FileObj.getInstance();
        DateFormat df = SZOBSystem.formatDaty();
        String strData = df.format(data);
        // Marks the file for deletion after sending; the file name is the formatted date with its
        // dots replaced by underscores.
        wyObj.delAfterSend = true;
        wyObj.name = "Alarmy" + strData.replace('.', '_') + ".xls";
        WritableWorkbook zeszyt = Workbook.createWorkbook(wyObj.file);
        WritableSheet arkusz = zeszyt.createSheet("Alarmy " + strData, 0);
        WritableFont zwykFont   = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,UnderlineStyle.NO_UNDERLINE, Colour.AUTOMATIC);
        WritableCellFormat zwykly = new WritableCellFormat(zwykFont);
        WritableCellFormat pGodz = new WritableCellFormat(zwykFont);
        pGodz.setBorder(Border.LEFT, BorderLineStyle.MEDIUM, Colour.BLACK);
        Label kom;
        // Rows 0 and 1 hold headers, object i goes to row i + 2, and column 0 holds the names.
        int N = objs.size();
        kom = new Label(0, 0, "Nazwa", zwykly);
        arkusz.addCell(kom);
        for(int i = 0; i < N; i++)
        {
            String o = objs.get(i).name;
            kom = new Label(0, i+2, o, zwykly);
            arkusz.addCell(kom);
        }
        CellView cv = new CellView();
        cv.setAutosize(true);
        arkusz.setColumnView(0, cv);
        EventDistributor ed = (EventDistributor)system;
        List<EventReceiver> lista = ed.getReceiver(BazaDanych.class);
        if(lista.isEmpty())
            throw new Exception("Brak modułu \"BazaDanych\"");
        // fm[row][state]: row 0 adds a medium left border that marks a full hour, row 1 has none;
        // state = Tab value + 1 gives white (no sample), green, yellow or red.
        WritableCellFormat fm[][] = new WritableCellFormat[2][4];
        fm[1][0] = new WritableCellFormat();
        fm[1][0].setBackground(Colour.WHITE);
        fm[0][0] = new WritableCellFormat();
        fm[0][0].setBackground(Colour.WHITE);
        fm[0][0].setBorder(Border.LEFT, BorderLineStyle.MEDIUM, Colour.BLACK);
        fm[1][1] = new WritableCellFormat();
        fm[1][1].setBackground(Colour.GREEN);
        fm[1][1].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][1] = new WritableCellFormat();
        fm[0][1].setBackground(Colour.GREEN);
        fm[0][1].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][1].setBorder(Border.LEFT, BorderLineStyle.MEDIUM, Colour.BLACK);
        fm[1][2] = new WritableCellFormat();
        fm[1][2].setBackground(Colour.YELLOW2);
        fm[1][2].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][2] = new WritableCellFormat();
        fm[0][2].setBackground(Colour.YELLOW2);
        fm[0][2].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][2].setBorder(Border.LEFT, BorderLineStyle.MEDIUM, Colour.BLACK);
        fm[1][3] = new WritableCellFormat();
        fm[1][3].setBackground(Colour.RED);
        fm[1][3].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][3] = new WritableCellFormat();
        fm[0][3].setBackground(Colour.RED);
        fm[0][3].setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        fm[0][3].setBorder(Border.LEFT, BorderLineStyle.MEDIUM, Colour.BLACK);
        int kol = 1;
        // Columns start at slot Imin, which begins at T0 + okres * (Imin + 1) because tabela
        // counts slots from 7:15. The 1L keeps this in long arithmetic. When no samples were
        // found, Imin is Integer.MAX_VALUE and Tmax is Long.MIN_VALUE, so the loop never runs and
        // no slot columns are written.
        int indeks = Imin;
        int min = 1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(T0 + okres * (Imin + 1L));
        while(c.getTimeInMillis() <= Tmax)
        {
            min = c.get(Calendar.MINUTE);
            // min also selects the fm row. It stays 0 on a full hour, so the 8:00 slot gets the
            // hour label and a thick left border, and it becomes 1 for 8:15, 8:30 and 8:45.
            if(min == 0)
            {
                kom = new Label(kol, 0, c.get(Calendar.HOUR_OF_DAY) + ":00", pGodz);
                arkusz.addCell(kom);
                kom = new Label(kol, 1, "", pGodz);
                arkusz.addCell(kom);
            }
            else
                min = 1;
            for(int i = 0; i < N; i++)
            {
                kom = new Label(kol, i+2,  "", fm[min][Tab[i][indeks] + 1]);
                arkusz.addCell(kom);
            }
            cv = arkusz.getColumnView(kol);
            cv.setAutosize(false);
            // Slot columns get a fixed narrow width instead of autosize.
            cv.setSize(700);
            arkusz.setColumnView(kol, cv);
            c.add(Calendar.MILLISECOND, okres);
            kol++;
            indeks++;
        }
        // Totals sit one empty column after the last slot.
        arkusz.addCell(new Label(kol+1, 0, "Łącznie", zwykly));
        arkusz.addCell(new Label(kol+1, 1, "połączenie", zwykly));
        arkusz.addCell(new Label(kol+2, 1, "czujniki", zwykly));
        int[] n = new int[2];
        int[] s = new int[2];
        for(int i = 0; i < N; i++)
        {
            n[0] = 0;
            n[1] = 0;
            // Counts cover the whole row, not just the columns shown; each count is a number of
            // 15-minute slots.
            for(int j = 0; j < Tab[i].length; j++)
            {
                if(Tab[i][j] == 1)
                    n[0]++;
                else
                    if(Tab[i][j] == 2)
                        n[1]++;
            }
            s[0] += n[0];
            s[1] += n[1];
            // Nonzero counts are shaded yellow or red, and zeros white.
            if(n[0] > 0)
                arkusz.addCell(new jxl.write.Number(kol+1, i+2,  n[0], fm[1][2]));
            else
                arkusz.addCell(new jxl.write.Number(kol+1, i+2,  0, fm[1][0]));
            if(n[1] > 0)
                arkusz.addCell(new jxl.write.Number(kol+2, i+2,  n[1], fm[1][3]));
            else
                arkusz.addCell(new jxl.write.Number(kol+2, i+2,  0, fm[1][0]));
        }
        arkusz.addCell(new jxl.write.Number(kol+1, N+2,  s[0], fm[1][0]));
        arkusz.addCell(new jxl.write.Number(kol+2, N+2,  s[1], fm[1][0]));
        arkusz.addCell(new Label(kol-1, N+2,  "Suma", zwykly));
        kom = new Label(1, N+3,  "Legenda:", zwykly);
        arkusz.addCell(kom);
        kom = new Label(1, N+5,  "", fm[1][1]);         // brak alarmu zielony
        arkusz.addCell(kom);
        kom = new Label(1, N+6,  "", fm[1][2]);         // błąd połączenia żółty
        arkusz.addCell(kom);
        kom = new Label(1, N+7,  "", fm[1][3]);         // zasłonięcie czujników czerwony
        arkusz.addCell(kom);
        kom = new Label(3, N+5,  "Brak alarmu", zwykly);
        arkusz.addCell(kom);
        kom = new Label(3, N+6,  "Błąd połaczenia", zwykly);
        arkusz.addCell(kom);
        kom = new Label(3, N+7,  "Zasłonięcie/odłaczenie czujników", zwykly);
        arkusz.addCell(kom);

        // write() must come before close() for the workbook to reach wyObj.file.
        zeszyt.write();
        zeszyt.close();
        return wyObj;
    }

    private void tabela() throws Exception
    {
        EventDistributor ed = (EventDistributor)system;
        List<EventReceiver> lista = ed.getReceiver(BazaDanych.class);
        if(lista.isEmpty())
            throw new Exception("Brak modułu \"BazaDanych\"");
        BazaDanych bd = (BazaDanych)lista.get(0);
        SZOBObjReq req = new SZOBObjReq();
        int N = objs.size();
        SZOBObj obj = new SZOBObj();
        // Slot count: (T1 - T0) / okres = 61,199,000 / 900,000 = 67 whole slots, plus 1 gives 68.
        // Because ind counts from 7:15, a sample at 23:59:59 lands in slot 66, so every index
        // fits.
        Tab = new byte[N][(int)((T1-T0)/okres)+1];
        // Extremes are reset on each call, so a reused instance does not carry over earlier
        // ranges.
        Tmin = Long.MAX_VALUE;
        Tmax = Long.MIN_VALUE;
        Imin = Integer.MAX_VALUE;
        Imax = Integer.MIN_VALUE;
        req.from = T0 + okres;  // bierzemy zmiany po cz. od godz. 7:15 bo 7:00 nie potrzebny
        Date req_from = new Date(req.from);
        req_from.getTime();
        req.to = T1;
        for(int i = 0; i < N; i++)
        {
            Arrays.fill(Tab[i], (byte)-1);
            req.name = objs.get(i).name;
            req.nrob = objs.get(i).nr;
            SZOBObjRes res = bd.pobierz(req);
            obj.name = res.name;
            obj.type = res.type;
            // obj is reused for every object, so clear() drops the previous object's state.
            obj.clear();
            for(SZOBValue v: res.values)
            {
                // The first sample only seeds obj and is never written to Tab; each later sample
                // is applied on top of the previous state before its alarms are read.
                if(obj.isEmpty())
                {
                    obj.set(v);
                    continue;
                }
                obj.set(v);
                obj.time = v.time;
                List<Alarm> aly = SZOBBaseObject.pobierzAlarmy(obj);
                // Slot from the offset to 7:15, e.g. a sample at 8:05 gives 50 minutes / 15 = slot
                // 3. When several samples fall in one slot, the last one written wins.
                int ind = (int)((v.time - req.from)/okres);
                if(ind >= 0)
                {
                    // Only the first alarm in the list sets the level.
                    if(aly != null && !aly.isEmpty())
                        Tab[i][ind] = poziom(aly.get(0)) ;
                    else
                        Tab[i][ind] = 0;
                    if(v.time < Tmin)
                        Tmin = v.time;
                    if(v.time > Tmax)
                        Tmax = v.time;
                    if(ind < Imin)
                        Imin = ind;
                    if(ind > Imax)
                        Imax = ind;
                }
            }
        }
    }

    private byte poziom(Alarm al)
    {
        // Alarm types from 100 up become level 1 (connection error, yellow), and lower types level
        // 2 (sensor, red).
        if(al.typAlarmu >= 100)
            return 1;
        else
            return 2;
    }

    /**
     * Zwraca listę wymaganych parametrów by wygenerować raport.
     * @return Atrybuty dla formularza lub null jeśli dodatkowe dane nie są wymagane.
     */
    public static Atrybuty getForm()
    {
        ConfigUtil cf = new ConfigUtil();
        // Date choice runs from 403 days back to one hour ahead and defaults to this time
        // yesterday. The L suffix makes 403 * 86400 * 1000 a long, because the result,
        // 34,819,200,000, would exceed the int limit of 2,147,483,647.
        cf.addDateParametr("data", System.currentTimeMillis() - 403 * 86400 * 1000L, System.currentTimeMillis() + 3600 * 1000L, System.currentTimeMillis() - 86400 * 1000L);
        return cf.getForm();
    }

    @Override
    public String getFiltrObj()
    {
        // Types accepted by wybierzObiekty; each alternative must match the whole type, and .
        // stands for any one character.
        return "LicznikDEMO|BL01v2|BL0.|BL0.p|Wyrazenie|Wagozasilacz";
    }


}
