/*
 * Embeds a SZOBHttpServer and serves as its value provider. When event 20 arrives, it creates the
 * server on the configured port, sets the root directory if given, and registers itself so that
 * dajWartosc can resolve names to the latest values of system objects. dajWartosc queries the
 * Serwer taken from the distributor at that moment, so it depends on event 20 having been handled.
 */
package pl.garnetra.system.modul;

import java.io.File;
import java.io.IOException;

import pl.zensalia.szob.httpserver.DostawcaWartosci;
import pl.zensalia.szob.httpserver.SZOBHttpServer;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;

public class HttpSerwer extends Modul implements DostawcaWartosci {

    private int port = 8000; // port domyślny
	private File kat;
	private SZOBHttpServer serw;
	private Serwer szobSerw;

	/**
	 * The port defaults to 8000, and an empty kat leaves the root directory unset.
	 */
	@Override
	public void setConfig(Atrybuty conf) {
		super.setConfig(conf);
		port = ConfigUtil.getIntConfParam(conf, "port", port);
		String s = conf.wartTekst("kat");
		if (s != null && s.length() > 0)
			kat = new File(s);
	}

	@Override
	public synchronized void eventOccurred(Event event) {
		if (event.type == 20) {
			try {
				serw = new SZOBHttpServer(port);
				if (kat != null)
					serw.ustKatalogGl(kat);
				serw.ustDostawceWartosci(this);
				szobSerw = (Serwer) distributor;
			} catch (IOException ex) {
				SZOBLogger.logln("[!!][HTTPSrv] Bład podczas uruchamiania:" + ex.getMessage());
				SZOBLogger.drukujStos(ex);
			}
		}
	}

	public static Atrybuty getForm() {
		ConfigUtil form = new ConfigUtil();
		form.addIntParametr("port", 0, Integer.MAX_VALUE, 8000);
		form.addParametr("kat");
		form.addParametrInfo("kat", "Katalog główny");
		return form.getForm();
	}

	@Override
	public synchronized void start() {
	}

	/**
	 * Splits a name at its last dot into object and parameter. For example, "pump.state.mode"
	 * looks up object "pump.state" and returns its parameter "mode", while a name without a dot
	 * returns the whole last value. A null name or an id of 0 or below gives null.
	 */
	public Object dajWartosc(String nazwa) {
		if(nazwa != null) {
			String prm = null;
			// próba rozbicia
			if(nazwa.contains(".")) {
				int indeks = nazwa.lastIndexOf('.');
				prm = nazwa.substring(indeks + 1);
				nazwa = nazwa.substring(0, indeks);
			}
			int nrob = szobSerw.objMan.getObjId(nazwa);
			if(nrob>0) {
				SZOBObj objWar = szobSerw.objMan.getLastValue(nrob, Uzytkownik.getSystemInstance());
				if(prm==null)
					return objWar.getValue();
				return objWar.getValue(prm);
			}
		}
		return null;
	}
}
