/*
 * Runs one PamiecLicznikow request against a simulated meter outside the license check and prints
 * its result. It builds a server with an object manager on a PostgreSQL database and loads
 * BazaDanych as module 102. A TCPIP link and a BL04 object go straight into the object manager's
 * maps, then PamiecLicznikow is loaded as module 104 and receives a type 7 event from the system
 * client.
 */
package pl.garnetra.system.modul;

import java.util.Properties;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.lacze.TCPIP;
import pl.garnetra.object.Harm;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.event.Event;

// Synchronizacja pamieci licznika za odmowa licencji: serwer z ObjectManagerem, BazaDanych i PamiecLicznikow jak w SerwerStarter,
// obiekt BL04 wpisany tak, jak ObjectManager go trzyma (ObjConfig, lacza), potem zadanie "synch".
// Argumenty: port atrapy licznika, url bazy, nrob[, klucz zadania: synch (domyslnie), info, pamięć, konfiguracja].
public class SynchronizacjaLicznika {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		p.setProperty("name", "SYN5");
		p.setProperty("ObjectManager", "1");
		// args[1] is the database URL, used by both the server and the BazaDanych module.
		p.setProperty("dburl", args[1]);
		p.setProperty("dbdriver", "org.postgresql.Driver");
		p.setProperty("dbuser", "postgres");
		p.setProperty("dbpass", "");
		SerwerSystemu s = new SerwerSystemu(p);
		// The static instance and the timer are set up before init, and the modules are loaded
		// only after init.
		Serwer.instance = s;
		Minutnik.getInstance(s);
		s.init();
		BazaDanych bd = new BazaDanych();
		KonfOb kb = new KonfOb("BazaDanych", "pl.garnetra.system.modul.BazaDanych");
		kb.konf = new Atrybuty();
		kb.nr = 102;
		kb.konf.ustaw("url", args[1]);
		kb.konf.ustaw("dbdriver", "org.postgresql.Driver");
		kb.konf.ustaw("user", "postgres");
		kb.konf.ustaw("pass", "");
		bd.laduj(s, kb);

		int nrob = Integer.parseInt(args[2]);
		TCPIP l = new TCPIP();
		Atrybuty lk = new Atrybuty();
		lk.ustaw("ip", "127.0.0.1");
		lk.ustaw("port", args[0]);
		l.setConfig(lk);
		// The link takes number nrob+1, and the object points to it through lacze.
		l.nrlac = nrob + 1;
		s.objMan.lacza.put(l.nrlac, l);
		KonfOb o = new KonfOb("L" + nrob + " licznik", "BL04");
		o.nr = nrob;
		o.rodzaj = 1;
		o.lacze = l.nrlac;
		o.konf = new Atrybuty();
		o.konf.ustaw("timeout", "2");
		o.harm.add(new Harm("?,?,0,0"));
		s.objMan.ObjConfig.put(nrob, o);

		PamiecLicznikow pm = new PamiecLicznikow();
		KonfOb kp = new KonfOb("Synchronizacja", "pl.garnetra.system.modul.PamiecLicznikow");
		kp.konf = new Atrybuty();
		kp.nr = 104;
		kp.konf.ustaw("limit", "2");
		kp.konf.ustaw("tylkonowe", "0");
		pm.laduj(s, kp);

		SZOBObj z = new SZOBObj();
		// The command key from args[3], or synch by default, is set to 1 together with the object
		// number.
		z.setValue(args.length > 3 ? args[3] : "synch", 1);
		z.setValue("nrob", nrob);
		Event e = new Event();
		e.type = 7;
		e.szobObj = z;
		e.source = Klient.getSystemKlient();
		Params w = pm.getValue(e);
		System.out.println("WYNIK " + w);
		// Ends the process explicitly while the server's threads are still running.
		System.exit(0);
	}
}
