package pl.garnetra.modemgsm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wątek czytający modem: dzieli strumień na linie (CR/LF, puste pomija), znak zachęty "> "
 * podaje jako osobną linię. Każda linia trafia do kolejki dla read() i do LineListenera.
 */
public class ModemReader extends Thread
{
	private final InputStream is;
	private final LinkedBlockingQueue<String> linie = new LinkedBlockingQueue<>();
	private volatile LineListener ll;
	private volatile ActionListener al;
	private volatile boolean zamkniety = false;

	public ModemReader(InputStream is, LineListener l)
	{
		super("ModemReader");
		this.is = is;
		this.ll = l;
		setDaemon(true);
		start();
	}

	@Override
	public void run()
	{
		ByteArrayOutputStream bufor = new ByteArrayOutputStream(128);
		try
		{
			int c;
			while (!zamkniety && (c = is.read()) >= 0)
			{
				if (c == '\r' || c == '\n')
				{
					linia(bufor);
					continue;
				}
				bufor.write(c);
				// Znak zachęty nie ma końca linii; kończy go brak dalszych danych.
				if (c == ' ' && bufor.size() == 2 && bufor.toByteArray()[0] == '>' && is.available() == 0)
					linia(bufor);
			}
		}
		catch (IOException e) { }
		linia(bufor);
		// Koniec strumienia (nie przez close) zgłaszany jest słuchaczowi, żeby zwolnił port.
		ActionListener a = al;
		if (!zamkniety && a != null)
			a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "koniec"));
	}

	private void linia(ByteArrayOutputStream bufor)
	{
		if (bufor.size() == 0) return;
		String s = new String(bufor.toByteArray(), StandardCharsets.UTF_8);
		bufor.reset();
		linie.add(s);
		LineListener l = ll;
		if (l != null)
			try { l.newLine(s); } catch (Exception e) { }
	}

	/** Najstarsza linia albo null, gdy nic nie przyszło w ms milisekund. */
	public String read(int ms) throws InterruptedException
	{
		if (ms <= 0) return linie.poll();
		return linie.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Odrzuca linie czekające i te, które przyjdą w ciągu ms milisekund. */
	public void czysc(int ms)
	{
		if (ms > 0)
			try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		linie.clear();
	}

	public void setLineListener(LineListener l)
	{
		ll = l;
	}

	public void setActionListener(ActionListener l)
	{
		al = l;
	}

	public void close()
	{
		zamkniety = true;
		interrupt();
		try { is.close(); } catch (IOException e) { }
	}
}
