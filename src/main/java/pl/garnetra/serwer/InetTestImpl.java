/*
 * Checks Internet access by connecting to one URL, with limit milliseconds as both connect and
 * read timeout. While access is believed present, jestDostęp probes at most once per 30 seconds.
 * On a failed probe it sends alarm events, starts a Minutnik task that probes every 15 seconds,
 * and clears jest. When that task succeeds, it sets jest, sends a recovery event and cancels
 * itself; t0 and jest are guarded by the instance monitor.
 */
package pl.garnetra.serwer;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.TimerTask;

import pl.garnetra.SZOBLogger;
import pl.garnetra.Teksty;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.SystemEvent;

class InetTestImpl extends InetTest
{
	private final static String TEKST_BLEDU;
	private final static String POWROT_INT;

	static
	{
		Teksty t = new Teksty();
		TEKST_BLEDU = t.tekst("inettest.blad");
		POWROT_INT = t.tekst("inettest.powrot");
	}
	
	private final URL url;
	private final EventDistributor ed;
	private final int limit;
	private long t0;
	private boolean jest;
	
	public InetTestImpl(String url, int limit, EventDistributor ed) throws MalformedURLException
	{
		jest = true;
		this.url = new URL(url);
		this.ed = ed;
		this.limit = limit;
	}
	
	public synchronized boolean sprawdz() {
		try {
			final URLConnection yc = url.openConnection();
			yc.setConnectTimeout(limit);
			yc.setReadTimeout(limit);

			// Opening and closing the stream is the whole probe, and any exception, including a
			// timeout, counts as no access.
			try (InputStream is = yc.getInputStream()) { }
			return true;
		} catch (Exception e) { /* ignoruj */ };
		return false;
	}
	
	public synchronized boolean jestDostęp() {
		long t = System.currentTimeMillis();
		// While jest is false, no probe runs here and false is returned until the monitor task
		// restores it. t0 starts at 0, so the first call always probes.
		if (jest && t0 < t - 30000) {
			t0 = t;
			if (!sprawdz()) {
				wyslijAlarm();
				monitoruj();
				jest = false;
			}
		}
		return jest;
	}
	
	private void wyslijAlarm()
	{
		if (ed != null) {
			final String wiad = MessageFormat.format(TEKST_BLEDU, url);
			Event zda = Event.systemErrorEvent(wiad, null, null, 2, (byte)1);
			SZOBLogger.logln("[!] " + zda.text);
			System.out.println();
			ed.distribute(zda);
			Event se = Event.systemEventEvent(Klient.getSystemKlient(), wiad, (byte)0, null, 0, SystemEvent.INNE, 3);
			ed.distribute(se);
		}
	}
	
	private void monitoruj()
	{
		Minutnik.getInstance().schedule(new TimerTask() {
				public void run() { 
					synchronized(InetTestImpl.this) {
						t0 = System.currentTimeMillis();
						if (sprawdz()) {
							jest = true;
							koniecAlarmu();
							cancel();
						}
					}
				} }, 15000, 15000);
	}

	private void koniecAlarmu()
	{
		if (ed != null) {
			Event se = Event.systemEventEvent(Klient.getSystemKlient(), POWROT_INT, (byte)0, null, 0,
					SystemEvent.INNE, 2);
			ed.distribute(se);
		}
		SZOBLogger.logln("[ ] " + POWROT_INT);
	}
		
}
