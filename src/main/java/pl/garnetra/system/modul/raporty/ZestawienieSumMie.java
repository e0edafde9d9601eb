/*
 * Monthly variant of the summary report: generate picks a calendar month and fetches each object's
 * readings separately over that month. It sums them with suma, reuses the inherited PDF/CSV
 * writers, then renames the output file. Instead of calling generujDane, it fills wart, razem and
 * Vmin itself and widens minT and maxT to the times of the fetched readings. getForm offers a
 * month list instead of a date.
 */
package pl.garnetra.system.modul.raporty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBValue;

public class ZestawienieSumMie extends ZestawienieSum
{
	
	public ZestawienieSumMie() 
	{
		name = "Zestawienie miesi\u0119czne";
	}
	@Override
	public BaseObject generate(Uzytkownik uzy) 
	{
		this.uzy = uzy;
		this.wart = new int[objs.size()];
		int mies = 0;
		try
		{
			// mies is a month index from 0 to 11; a negative value counts months back from now, so
			// -1 is the previous month; failure falls back to the current month.
			mies = Integer.parseInt(conf.wartTekst("mies"));
			if (mies < 0)
			{
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, mies);
				mies = c.get(Calendar.MONTH);
			}
		}catch(Exception E) {mies = Calendar.getInstance().get(Calendar.MONTH);}
		try
		{
			data = new Date(Long.parseLong(conf.wartTekst("Data")));
		}catch (Exception E) {data = new Date();}
		Calendar cal = Calendar.getInstance();
		// A month later than the current one is taken from the previous year, so choosing month 10
		// while the current month is 2 reports last year's month 10.
		if (mies > cal.get(Calendar.MONTH))
			cal.add(Calendar.YEAR, -1);
		cal.set(Calendar.MONTH, mies);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		this.odT = cal.getTimeInMillis();

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(cal.getTime());
		// getActualMaximum gives the month's real last day (28 to 31); the clamp below ends the
		// current month at the present moment.
		cal1.set(Calendar.DAY_OF_MONTH, cal1.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND, 59);
		cal1.set(Calendar.MILLISECOND, 999);
		this.doT = cal1.getTimeInMillis();

		if (this.doT > System.currentTimeMillis())
			this.doT = System.currentTimeMillis();
		
		odw = ConfigUtil.getBoolConfParam(conf, ZestawienieSum.ODW, false);
		if (odw)
			Vmin = Integer.MIN_VALUE;
		else
			Vmin = Integer.MAX_VALUE;
		// dane pobierane osobno dla kazdego obiektu
		for (int i = 0; i < objs.size(); i++)
		{
			try
			{
				// A null result is treated as an empty list, which makes suma throw, so the object
				// gets -1.
				ArrayList<SZOBValue> dane = pobierzDane(this.odT, this.doT, objs.get(i).nr);
				if (dane == null)
					dane = new ArrayList<SZOBValue>();
				for (int d = 0; d < dane.size(); d++)
				{
					SZOBValue sV = dane.get(d);
					if (sV.time < minT)
						minT = sV.time;
					if (sV.time > maxT)
						maxT = sV.time;
				}
				wart[i] = suma(dane, odT, doT);
				razem += wart[i];
				dane = null;
				try
				{
					// Pauses 300 ms after each successful object; a failed object skips the pause.
					Thread.sleep(300);
				}catch (Exception e) {}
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
				f.name = "ZestawienieMiesieczne.pdf";
			}
		}
		else
		{
			r = rapCSV();
			if (r instanceof FileObj)
			{
				FileObj f = (FileObj) r;
				f.name = "ZestawienieMiesieczne.csv";
			}
		}
		return r;
	}
	
	public static Atrybuty getForm()
	{
		ConfigUtil cf = new ConfigUtil();
		
		cf.addArrayParametr("mies", RaportMiesieczny.miesiace);
		cf.addParametrLabel("mies", "Miesi\u0105c");
		cf.addArrayParametr("Format", new String[] {"PDF", "CSV"});
		cf.addBoolParametr(ZestawienieSum.ODW, false);
		cf.addParametrLabel(ZestawienieSum.ODW, "Malej\u0105co");
		cf.addParametrInfo(ZestawienieSum.ODW, "Malej\u0105ce sortowanie obiekt\u00f3w wg. wartosci");
		return cf.getForm();
	}
	
}
