/*
 * Manual check of a BL04 device over TCP. It connects to the IP and port from the first two
 * arguments, or built-in defaults, and prints the counter title, state and memory size. It then
 * sorts the stored samples from a one-hour window and prints each one, while n counts every sample
 * read, valid or not.
 */
package pl.garnetra;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import pl.garnetra.lacze.TCPIP;
import pl.garnetra.profibus.pbs.BL04;
import pl.garnetra.profibus.pbs.BL04Probka;

public class Test {

	public static void main(String[] args) throws Exception 
	{
		TCPIP lacze = new TCPIP();
		Atrybuty konf = new Atrybuty();
		konf.ustaw("ip", args.length > 0 ? args[0] : "10.10.5.108");
		konf.ustaw("port", args.length > 1 ? args[1] : "50000");
		lacze.setConfig(konf);
		lacze.open();
		
		BL04 bl04 = new BL04();
		bl04.setLacze(lacze);
		
		bl04.Todp = 500;
		
		int n = 0;
		
		System.out.println("Licznik:"+bl04.tytul(500));
		
		System.out.println("stan:"+bl04.stan(500, (byte)0));
		
		InputStream is = bl04.pamiec();

		System.out.println("pamiec:"+is.available());
		
		Calendar c = Calendar.getInstance();
		
		// Calendar months count from zero, so 9 selects the tenth month; the window runs from
		// 17:00:00 to 18:00:01 on that day.
		c.set(2017,9,9,17,0,0);
		long t0 = c.getTimeInMillis();
		
		c.set(2017,9,9,18,0,1);
		long t1 = c.getTimeInMillis();
		
		List<BL04Probka> lista = BL04Probka.sortuj(is, t0, t1);
		
		Iterator<BL04Probka> it = lista.iterator();
		while(it.hasNext())
		{
			n++;
			BL04Probka p = it.next();
			if (p.prawidlowa())
			{				
				System.out.print("sort "+p.czas());
				
				// Types 0 to 4 are all printed as counter readings, 8 as an event, and any other
				// type as other.
				switch(p.typ())
				{
					case 0 :
						System.out.println(" stan:"+p.stanLicznika());
						break;
					case 1 :
						System.out.println(" stan:"+p.stanLicznika());
						break;
					case 2 :
						System.out.println(" stan:"+p.stanLicznika());
						break;
					case 3 :
						System.out.println(" stan:"+p.stanLicznika());
						break;
					case 4 :
						System.out.println(" stan:"+p.stanLicznika());
						break;
					case 8 :
						System.out.println(" zdarzenie");
						break;
					default :
						System.out.println(" inne");
				}
			}
			else System.out.println("<nieprawidlowa>");
		}
		System.out.println("n="+n);
		Thread.sleep(2000);
		lacze.close();	
		
	}
	
}
