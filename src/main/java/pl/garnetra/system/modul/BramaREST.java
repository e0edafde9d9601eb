/*
 * Exposes the system over HTTP using the JDK HttpServer. When event 31 arrives, it binds the
 * configured port and registers REST handlers under /info, /login, /objects and further paths,
 * plus an optional static website. Some paths are added only when a setting allows them or a
 * related module is present. The module also keeps API client state for requests: a pool of
 * admin-level RestKlientApi objects lent by wolnyKlientApi and returned by zwolnijKlientApi, and
 * Uzytkownik sessions keyed by string that expire after 20 minutes idle. Event 27 sweeps expired
 * sessions; pool and session changes are synchronized on klienciApi.
 */
package pl.garnetra.system.modul;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.zensalia.szob.httpserver.SZOBHttpServer;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.KlientManager;
import pl.garnetra.object.Params;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.RestKlient;
import pl.garnetra.serwer.RestKlientApi;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.modul.rest.Archiwum;
import pl.garnetra.system.modul.rest.Dziennik;
import pl.garnetra.system.modul.rest.Info;
import pl.garnetra.system.modul.rest.Klienci;
import pl.garnetra.system.modul.rest.Konfiguracja;
import pl.garnetra.system.modul.rest.Liczniki;
import pl.garnetra.system.modul.rest.Login;
import pl.garnetra.system.modul.rest.Moduly;
import pl.garnetra.system.modul.rest.Obiekty;
import pl.garnetra.system.modul.rest.Witryna;

/**
 * Brama REST
 * 
 * @see RestKlient
 */
public class BramaREST extends Modul implements HttpHandler {

	private int port = 8080; // port domyślny
	private final int tlimit = 25000;
	private final long UZY_T_LIMIT = 1200000L; // 20 minut
	private HttpServer srv;
	/**
	 * Active sessions by key. Each entry's loginTime is refreshed on use, and entries idle longer
	 * than UZY_T_LIMIT are dropped.
	 */
	private final Map<String, Uzytkownik> uzytkownicyRestP = new HashMap<>(5);
	/**
	 * Clients currently lent out by wolnyKlientApi, while klienciApiP holds the free ones. This
	 * list is also the lock guarding both lists and the session map.
	 */
	public final List<RestKlient> klienciApi = new ArrayList<>(10);
	public final List<RestKlient> klienciApiP = new ArrayList<>(10);
	public long zapytania;
	
	/**
	 * Read from the klucz setting when the server starts and given to each new pooled API client.
	 */
	public String kluczApi;
	/**
	 * Value of the cors setting, or null when unset or empty.
	 */
	public String corsHeader;

	/**
	 * Context path of the optional website, always starting with '/', or null. witrynaKat is the
	 * directory served under it.
	 */
	private String witryna;
	private File witrynaKat;

	public SerwerSystemu SS;
	public ExecutorService wykonawca;

	public BramaREST() {
		super(new byte[] { 7, 6, 31, 8, 27 });
	}

	@Override
	public void eventReceived(Event ev) { // z Modul
		super.eventReceived(ev);
		try {
			switch (ev.type) {
			case 27:
				sprawdzKlientowApi();
				break;
			// Retries until the server starts, blocking this event call. Each failure stops any
			// half-built server and its thread pool before a 5 second pause, so the next attempt
			// can bind the port again. An interrupted sleep ends the retries through the outer
			// catch.
			case 31:
				while (true) {
				try {
					SS = (SerwerSystemu) distributor;
					kluczApi = conf.wartTekst("klucz");
					wykonawca = Executors.newCachedThreadPool();
					srv = HttpServer.create(new InetSocketAddress(port), 0);
					srv.createContext("/info", new Info(SS, this, "info"));
					srv.createContext("/login", new Login(SS, this, "login"));
					srv.createContext("/objects", new Obiekty(SS, this, "objects"));
					// /counters is registered unless liczniki is "0". /reports also needs a
					// Raporty receiver in the system. /clients and /alarms need a SerwerLicznikow
					// or Alarmy receiver, and the first Alarmy found is given to its handler.
					if(!"0".equals(conf.wartTekst("liczniki")))
						srv.createContext("/counters", new Liczniki(SS, this, "counters"));
					srv.createContext("/modules", new Moduly(SS, this, "modules"));
					if(!"0".equals(conf.wartTekst("raporty")))
						if(!SS.getReceiver(Raporty.class).isEmpty())
							srv.createContext("/reports", new pl.garnetra.system.modul.rest.Raporty(SS, this, "reports"));
					srv.createContext("/log", new Dziennik(SS, this, "log"));
					srv.createContext("/archive", new Archiwum(SS, this, "archive"));
					srv.createContext("/server", new Konfiguracja(SS, this, "server"));
					if(!SS.getReceiver(SerwerLicznikow.class).isEmpty())
						srv.createContext("/clients", new Klienci(SS, this, "clients"));
					List<EventReceiver> lista = SS.getReceiver(Alarmy.class);
					if(!lista.isEmpty())
						srv.createContext("/alarms", new pl.garnetra.system.modul.rest.Alarmy(SS, this, "alarms",(Alarmy)lista.get(0)));
					// The website handler serves files from witrynaKat through a SZOBHttpServer
					// attached to the same HttpServer.
					if(witryna!=null) {
						SZOBHttpServer ws = new SZOBHttpServer(srv, witrynaKat);
						srv.createContext(witryna, new Witryna(ws, witryna));
					}
					// Requests run on a cached thread pool, which adds threads as concurrent
					// requests grow.
					srv.setExecutor(wykonawca);
					srv.start();
					SZOBLogger.logln("Usługa REST port:" + port);
					break;
				} catch (Exception ex) {
					SZOBLogger.logln("[!][REST] " + ex.getMessage());
					if (srv != null) {
						HttpServer s = srv;
						srv = null;
						s.stop(0);
					}
					if (wykonawca != null) {
						wykonawca.shutdownNow();
						wykonawca = null;
					}
					Thread.sleep(5000); // czeka 5 sekund
				}
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			SZOBLogger.logln("[!][REST] " + ex.getMessage());
		}
	}

	/**
	 * Empty cors and w.zasob values count as unset. Example: w.zasob "www" with w.kat empty gives
	 * witryna "/www" served from directory "www"; the same w.zasob with w.kat "site" serves "/www"
	 * from "site".
	 */
	@Override
	public void setConfig(Atrybuty conf) {
		super.setConfig(conf);
		port = ConfigUtil.getIntConfParam(conf, "port", port);
		corsHeader = conf.wartTekst("cors");
		if (corsHeader != null && corsHeader.length() == 0)
			corsHeader = null;
		witryna = conf.wartTekst("w.zasob");
		if (witryna != null && witryna.length() == 0)
			witryna = null;
		if (witryna != null) {
			if (witryna.charAt(0) != '/')
				witryna = "/".concat(witryna);
			try {
				String kat = conf.wartTekst("w.kat");
				witrynaKat = (kat == null || kat.length() == 0) ? new File(witryna.substring(1)) : new File(kat);
			} catch (Exception ex) {
				witrynaKat = new File(witryna.substring(1));
			}
		}
	}

	/**
	 * Fields: a port from 1 to Integer.MAX_VALUE (default 8080), the API key, the CORS header, and
	 * the website path and directory.
	 */
	public static Atrybuty getForm() {
		ConfigUtil form = new ConfigUtil();
		form.addIntParametr("port", 1, Integer.MAX_VALUE, 8080);
		form.addPassword("klucz");
		form.addParametr("cors");
		form.addSeparator("Witryna");
		form.addParametr("w.zasob");
		form.addParametrLabel("w.zasob", "Zasób");
		form.addParametrInfo("w.zasob", "nazwa zasobu traktowanago jak witryna www");
		form.addParametr("w.kat");
		form.addParametrLabel("w.kat", "Katalog");
		form.addParametrInfo("w.kat", "katalog z witryną www. Jesli pusty taki sam jak nazwa zasobu");
		return form.getForm();
	}

	public void handle(HttpExchange ex) throws IOException {
	}

	/**
	 * Takes the last free client from klienciApiP, creating one first when the pool is empty. A
	 * new client is named admin, gets SS's admin hash and the system client's permissions, and has
	 * status 255.
	 */
	public RestKlient wolnyKlientApi() {
		RestKlient klient;
		synchronized (klienciApi) {
			if (klienciApiP.isEmpty()) {
				Klient sys = Klient.getSystemKlient();
				RestKlientApi klientApi = new RestKlientApi(0, kluczApi);
				klientApi.name = "admin";
				klientApi.pass = SS.admin;
				klientApi.uprObie = sys.uprObie;
				klientApi.uprInne = sys.uprInne;
				klientApi.uprRap = sys.uprRap;
				klientApi.uprSchem = sys.uprSchem;
				klientApi.status = 255;
				klienciApiP.add(klientApi);
			}
			klient = klienciApiP.remove(klienciApiP.size() - 1);
			klient.wiadomosci.clear(); // odpowiedzi spóźnione z poprzedniego zapytania
			klienciApi.add(klient);
		}
		return klient;
	}

	/**
	 * The client goes back to the free pool only if it was in use, so a second release cannot add
	 * it twice. It is removed from SS either way.
	 */
	public void zwolnijKlientApi(RestKlientApi klient) {
		synchronized (klienciApi) {
			if (klienciApi.remove(klient))
				klienciApiP.add(klient);
			SS.usunKlienta(klient);
		}
	}

	/**
	 * Sessions use a sliding 20 minute window. A key last used at minute 0 and asked for at minute
	 * 19 is refreshed to 19. At minute 21 it is dropped and resolved again through KlientManager.
	 * Each call returns a new RestKlientApi, but only a fresh lookup distributes the creation
	 * event carrying the caller's IP.
	 */
	public RestKlient uzytkownikRest(String klucz, HttpExchange ex) throws Exception {
		synchronized (klienciApi) {
			long t0 = System.currentTimeMillis();
			Uzytkownik uRest;
			uRest = uzytkownicyRestP.get(klucz);
			if (uRest != null) {
				if (uRest.loginTime > (t0 - UZY_T_LIMIT)) {
					uRest.loginTime = t0;
					return new RestKlientApi(uRest);
				} else
					uzytkownicyRestP.remove(klucz);
			}
			uRest = KlientManager.getInst().popierz(klucz);
			uRest.loginTime = t0;
			uzytkownicyRestP.put(klucz, uRest);
			RestKlient restKlient = new RestKlientApi(uRest);
			//zdarzenie utworzenia klienta
			distributor.distribute(Event.systemEventEvent(restKlient, "{ip=" + ex.getRemoteAddress().getHostString()
					+ "}", (byte) 0, null, 0, (byte) 4, 0));
			return restKlient;
		}
	}

	/**
	 * Puts the request counter into the module state.
	 */
	protected void ustawStan(Params p) {
		p.set("zapytania", new StringObj(zapytania));
	}

	/**
	 * stop(5) lets exchanges in progress run for up to 5 seconds before the thread pool is shut
	 * down.
	 */
	public void close() {
		try {
			if (srv != null)
				srv.stop(5);
			if (wykonawca != null)
				wykonawca.shutdownNow();
		} catch (Exception ex) {
		}
		super.close();
	}

	/**
	 * Drops sessions idle longer than UZY_T_LIMIT. For each one it sends a system event for
	 * Klient.atrapa with the user's number, using code 5 where creation used 4.
	 */
	private void sprawdzKlientowApi() {
		if (uzytkownicyRestP.isEmpty())
			return;
		synchronized (klienciApi) {
			long t0 = System.currentTimeMillis() - UZY_T_LIMIT;
			Uzytkownik u;
			for (Iterator<Map.Entry<String, Uzytkownik>> it = uzytkownicyRestP.entrySet().iterator(); it.hasNext();) {
				u = it.next().getValue();
				if (u.loginTime < t0) {
					it.remove();
					sendEvent(Event.systemEventEvent(Klient.atrapa(u.nruzy, 0), null, (byte) 0, null, 0,
							(byte) 5, 0));
				}
			}
		}
	}
}
