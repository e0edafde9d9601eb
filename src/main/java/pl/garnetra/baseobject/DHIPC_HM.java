/*
 * Produces a heat-map picture for a camera. It fetches a snapshot and the heat-map grid over HTTP,
 * colours each grid cell by its value relative to h, stretches the grid over the whole photo with
 * bilinear interpolation, and stores the result as a JPEG FileObj value. HTTP status codes,
 * refused connections and timeouts become ExecutionExceptions carrying the base class messages.
 */
package pl.garnetra.baseobject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.FileObj;

/**
 * Mapa ciepła kamery Dahua nałożona na zdjęcie z kamery.
 * <br>Dane mapy: /cgi-bin/heatMap.cgi?action=get&amp;channel=k, tekst, jeden wiersz siatki w linii,
 * liczby rozdzielone przecinkami lub odstępami (przedrostek "klucz=" jest pomijany, linia z mniej
 * niż dwiema liczbami nie jest wierszem).
 */
public class DHIPC_HM extends DHIPC
{
	/** Wartość, przy której mapa ma pełny (czerwony) kolor. */
	protected int h = 270;

	public static Atrybuty getForm()
	{
		// The form extends the parent's form, drops "status" and adds "h" in the range 1 to
		// 1000000 with default 270.
		ConfigUtil form = new ConfigUtil(DHIPC.getForm());
		form.removeParametr("status");
		form.addIntParametr("h", 1, 1000000, 270); form.addParametrLabel("h", "Skala mapy");
		return form.getForm();
	}

	@Override
	public void setConfig(Atrybuty conf) throws Exception
	{
		super.setConfig(conf);
		h = ConfigUtil.getIntConfParam(conf, "h", 270);
		// Keeps the colour scale positive, so kolor's fraction stays between 0 and 1.
		if (h <= 0) h = 270;
	}

	/** Zapisuje bieżącą mapę jako plik JPEG (FileObj) w wartości obiektu. */
	@Override
	public void updateState() throws Exception
	{
		BufferedImage obraz = mapaCieplaNaObrazie();
		File plik = FileObj.newTempFile("mapa", ".jpg");
		if (plik == null || !ImageIO.write(obraz, "jpg", plik))
			throw new ExecutionException("Nie można zapisać mapy ciepła");
		setValue(new FileObj(plik));
	}

	public BufferedImage mapaCieplaNaObrazie() throws Exception
	{
		BufferedImage foto = ImageIO.read(new ByteArrayInputStream(
				pobierz("/cgi-bin/snapshot.cgi" + (kanal > 0 ? "?channel=" + kanal : ""))));
		if (foto == null) throw new ExecutionException(ZLA_ODPOWIEDZ);
		List<int[]> siatka = siatka(new String(pobierz("/cgi-bin/heatMap.cgi?action=get&channel=" + kanal), StandardCharsets.UTF_8));

		int szer = 0;
		// Rows may differ in length; the map width is the longest row, and missing cells stay
		// transparent because a new ARGB image starts as all zero.
		for (int[] w : siatka) szer = Math.max(szer, w.length);
		BufferedImage mapa = new BufferedImage(szer, siatka.size(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < siatka.size(); y++)
		{
			int[] w = siatka.get(y);
			for (int x = 0; x < w.length; x++)
				mapa.setRGB(x, y, kolor(w[x]));
		}
		// The result is opaque RGB; the map's per-pixel alpha only controls how strongly it blends
		// over the photo.
		BufferedImage wynik = new BufferedImage(foto.getWidth(), foto.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = wynik.createGraphics();
		g.drawImage(foto, 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Each cell is stretched to the photo size divided by the grid size; for example, a 4 by 3
		// grid on a 1920 by 1080 photo gives cells of 480 by 360.
		g.drawImage(mapa, 0, 0, foto.getWidth(), foto.getHeight(), null);
		g.dispose();
		return wynik;
	}

	/** 0 przezroczysty, dalej od niebieskiego do czerwonego przy h i powyżej. */
	private int kolor(int v)
	{
		if (v <= 0) return 0;
		// With h 270 and v 135, f is 0.5, alfa is 130 and the hue is 1/3 (green); v 270 or above
		// gives f 1, alfa 200 and hue 0 (red).
		float f = Math.min(1f, (float) v / h);
		int alfa = 60 + (int) (140 * f);
		// The alpha byte from HSBtoRGB is masked off and replaced by alfa.
		return (alfa << 24) | (Color.HSBtoRGB((1f - f) * 2f / 3f, 1f, 1f) & 0xFFFFFF);
	}

	private List<int[]> siatka(String odp) throws ExecutionException
	{
		List<int[]> wiersze = new ArrayList<>();
		for (String l : odp.split("\\r?\\n"))
		{
			l = l.trim();
			if (l.startsWith("Error"))
			{
				// An authority error maps to the wrong-credentials message; any other error line
				// becomes the exception text.
				if (l.contains("Invalid Authority")) throw new ExecutionException(ZLE_DANE);
				throw new ExecutionException(l);
			}
			// When there is no '=', indexOf returns -1 and the whole line is kept; "data=1,2,3"
			// becomes "1,2,3".
			l = l.substring(l.indexOf('=') + 1).trim();
			if (l.isEmpty()) continue;
			String[] t = l.split("[,;\\s]+");
			// A line with a single token is not a row, and one non-numeric token drops the whole
			// line in the catch below.
			if (t.length < 2) continue;
			try
			{
				int[] w = new int[t.length];
				for (int i = 0; i < t.length; i++) w[i] = Integer.parseInt(t[i]);
				wiersze.add(w);
			} catch (NumberFormatException e) { }
		}
		// Every kept row has at least two numbers, so the map image always has at least one row
		// and two columns.
		if (wiersze.isEmpty()) throw new ExecutionException(ZLA_ODPOWIEDZ);
		return wiersze;
	}

	/** Pobiera odpowiedź kamery; hasło podaje Autentykator (zarejestrowany w setConfig). */
	private byte[] pobierz(String sciezka) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(serwer + sciezka).openConnection();
		try
		{
			// A timeout of 0 or below leaves the connection's own defaults in place.
			if (timeout > 0) { conn.setConnectTimeout(timeout); conn.setReadTimeout(timeout); }
			int kod = conn.getResponseCode();
			// A 401 response is reported as wrong credentials, and any other non-200 status
			// includes its code.
			if (kod == HttpURLConnection.HTTP_UNAUTHORIZED) throw new ExecutionException(ZLE_DANE);
			if (kod != HttpURLConnection.HTTP_OK) throw new ExecutionException(ZLA_ODPOWIEDZ + " (HTTP " + kod + ")");
			try (InputStream is = conn.getInputStream())
			{
				return is.readAllBytes();
			}
		}
		catch (ConnectException ce) { throw new ExecutionException(POLACZENIE_ODRZUCONE); }
		catch (SocketTimeoutException ste) { throw new ExecutionException(BRAK_ODP); }
		finally { conn.disconnect(); }
	}
}
