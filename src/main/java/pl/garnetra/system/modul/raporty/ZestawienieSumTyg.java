/*
 * Weekly variant of the summary report: generate resolves a Monday-to-Sunday week from Data, then
 * sums with suma and writes like the daily report. It fills wart, razem and Vmin from the data
 * loaded by generujDane and renames the output file with a weekly name.
 */
package pl.garnetra.system.modul.raporty;

import java.util.Calendar;
import java.util.Date;

import pl.garnetra.ConfigUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;

public class ZestawienieSumTyg extends ZestawienieSum
{

	public ZestawienieSumTyg() 
	{
		name = "Zestawienie tygodniowe";
	}
	@Override
	public BaseObject generate(Uzytkownik uzy) 
	{
		this.uzy = uzy;
		this.wart = new int[objs.size()];
		try
		{
			// A negative Data counts weeks back from now, so -1 means last week; a non-negative
			// one is an epoch time in milliseconds; a parse failure falls back to now.
			long l = Long.parseLong(conf.wartTekst("Data"));
			if (l < 0)
			{
				Calendar c = Calendar.getInstance();
				c.add(Calendar.WEEK_OF_YEAR, (int)l);
				data = c.getTime();
			}
			else
				data = new Date(l);
		}catch (Exception E) {this.data = new Date();}
		Calendar cal = Calendar.getInstance();
		// With Monday as the first day, setting DAY_OF_WEEK stays within that week, so odT is
		// Monday 00:00 and doT is the following Sunday 23:59:59.999.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(data);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.odT = cal.getTimeInMillis();

		Calendar cal1 = Calendar.getInstance();
		cal1.setFirstDayOfWeek(Calendar.MONDAY);
		cal1.setTime(cal.getTime());
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND, 59);
		cal1.set(Calendar.MILLISECOND, 999);
		this.doT = cal1.getTimeInMillis();

		// For the current week, doT is clamped to the present moment.
		if (this.doT > System.currentTimeMillis())
			this.doT = System.currentTimeMillis();
		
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
				// As in the daily report, the sums use minT..maxT rather than odT/doT.
				wart[i] = suma(Dane[i], this.minT, this.maxT);
				razem += wart[i];
			}
			catch (Exception E)
			{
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
		BaseObject r;
		if (ZestawienieSum.zero.equals(conf.wartosc("Format", "0").toString()))
		{
			r = rapPDF();
			if (r instanceof FileObj)
			{
				FileObj f = (FileObj) r;
				f.name = "ZestawienieTygodniowe.pdf";
			}
		}
		else
		{
			r = rapCSV();
			if (r instanceof FileObj)
			{
				FileObj f = (FileObj) r;
				f.name = "ZestawienieTygodniowe.csv";
			}
		}
		return r;
	}
}
