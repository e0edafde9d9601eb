/*
 * Runs the agent process. The constructor reads Properties and creates the system link, the
 * optional local port server, the database, client manager, connector and the other modules in a
 * fixed order, each given this agent, then announces system start. Incoming messages and objects
 * become events broadcast to the listeners in el, which also answer lookups by name or type.
 * Object values go through ObjectManager and database access through BazaDanych, while outgoing
 * messages are routed by client number between the main system and the local AgentSerwer. The
 * agent also owns one 1-Wire device monitor thread per adapter and shuts everything down in
 * koniec.
 */
package pl.garnetra.agent;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.application.monitor.DeviceMonitor;
import com.dalsemi.onewire.application.monitor.DeviceMonitorEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Login;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.MessageListener;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventListener;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.BazaDanych;
import pl.garnetra.system.modul.Obliczenia;
import pl.garnetra.system.modul.Raporty;

public class Agent implements MessageListener,EventDistributor,KlientBazy,Konfiguracja,Wyjscie,Obiekty {

	public Properties konf;
	/**
	 * Every listener gets each event from distribute, synchronously and in registration order.
	 */
	public Vector<EventListener> el=new Vector<EventListener>(7);
	public int timeout=3000;
	public SZOBSystem serw;
	public ObjectManager objMan;
	public BazaDanych bd;
	public Lacznik lacznik;
	public String name;
	/**
	 * dm and dmThread are parallel vectors: the thread at index i runs the monitor at index i.
	 */
	public Vector<DeviceMonitor> dm;
	public Vector<Thread> dmThread;
	public AgentSerwer agentSerwer;
	public KlientManager klientManager;

	/**
	 * Any exception here is logged and swallowed, so the agent can come out with later modules
	 * missing. When bazazdalna is set, bd stays null.
	 */
	public Agent(Properties konf) throws Exception {
		this.konf=konf;
		try {
			name=konf.getProperty("user","agent");
			serw=new SZOBSystem(this);
			if (konf.getProperty("localport")!=null) {
				agentSerwer=new AgentSerwer(this);
			}
			String dbDriver=konf.getProperty("dbdriver");
			if (dbDriver!=null) {
				// Creating an instance forces the driver class to load and initialize before the
				// database module starts.
				Class.forName(dbDriver).newInstance();
			}
			if (konf.getProperty("bazazdalna")!=null) {
				new BazaZdalna(this);
			} else {
				bd=new BazaDanych(this);
				bd.setConfig(new Atrybuty(konf));
			}
			klientManager=new KlientManager(this);
			if (konf.getProperty("serwerip")!=null) {
				lacznik=new Lacznik(this);
			}
			new MessageResponder(this);
			new EventLogger(this);
			new Sender(this);
			objMan=new ObjectManager(this);

			if (konf.getProperty("obliczenia")!=null) {
				new Obliczenia(this);
			}
			new Minutnik(this);
			if ("1".equals(konf.getProperty("raporty"))) {
				new Raporty(this);
			}
			// The start event goes out only after a two-second pause, and only to the listeners
			// registered by then.
			Thread.sleep(2000);
			distribute(Event.systemStartedEvent());
		} catch (Exception e) {
			SZOBLogger.logln(e);
		}
	}

	@Override
	public void receiveMessage(Message M) {
		// Empty messages are dropped. The sender is resolved from fromKli through klientManager,
		// falling back to the anonymous user, and the message is broadcast as a type 4 event that
		// carries the Klient only when the sender is one.
		if (M.size() == 0) {
			return;
		}
		if ((M.uzy == null) && (klientManager != null)) {
			M.uzy = klientManager.getKlient(M.fromKli);
		}
		if (M.uzy == null) {
			M.uzy = Uzytkownik.getAnonimInstance();
		}
		distribute(new Event(M.uzy instanceof Klient ? (Klient) M.uzy : null, (byte) 4, M));
	}
        
	@Override
	public void koniec() {
		// Each resource is closed in its own try, so a failure or a missing module, such as no
		// lacznik, does not stop the remaining steps.
		try {
			dmKoniec();
			try {
				serw.koniec();
			} catch (Exception e) {
			}
			try {
				lacznik.interrupt();
			} catch (Exception e) {
			}
			try {
				objMan.close();
			} catch (Exception e) {
			}
			try {
				bd.close();
			} catch (Exception e) {
			}
                        if (agentSerwer !=null) {
                            agentSerwer.koniec();
                        }
		} catch (Exception E) {
			SZOBLogger.logln("Agent.koniec:"+E.toString());

		}

	}

	@Override
	public void restart() {
		AgentStarter.restart();
	}

	@Override
	public void receiveObject(BaseObject S) {
		if (S instanceof Login) {
			;
		} else if (S instanceof Logout) {
			if (klientManager != null) {
				Klient k = klientManager.getKlient(((Logout) S).nrkli);
				if (k != null) {
					distribute(Event.klientLogoutEvent(k));
				}
			}
		} else {
                    SZOBLogger.logln(S);
		}
	}

	/**
	 * Keeps one DeviceMonitor per adapter, matched by equals. The first listener for an adapter
	 * creates that monitor and starts it on its own thread, and later listeners join the existing
	 * monitor.
	 */
	public void addDeviceMonitorEventListener(DSPortAdapter adapter,DeviceMonitorEventListener el) {
		DeviceMonitor m=null;
		if (dm==null) {
			dm=new Vector<DeviceMonitor>();
			dmThread=new Vector<Thread>();
		}
		int i;
		for (i=0;i < dm.size();i++) {
			m=dm.elementAt(i);
			if (m.getAdapter().equals(adapter)) {
				break;
			}
			m=null;
		}
		if (m == null) {
			SZOBLogger.logln("Nowy monitor na "+adapter.getAdapterName());
			m=new DeviceMonitor(adapter);
			m.setMaxErrorCount(1);
			m.setMaxStateCount(1);
			Thread t=new Thread(m);
			t.start();
			dm.addElement(m);
			dmThread.addElement(t);
		}
		m.addDeviceMonitorEventListener(el);
	}

	/**
	 * Pause and resume act on every monitor whose adapter equals the given one, and do nothing
	 * before any monitor exists.
	 */
	public void pauseDeviceMonitor(DSPortAdapter adapter) {
		if (dm==null) {
			return;
		}
		for (int i=0;i < dm.size();i++) {
			DeviceMonitor m=dm.elementAt(i);
			if (m.getAdapter().equals(adapter)) {
				m.pauseMonitor(true);
			}
		}
	}

	public void resumeDeviceMonitor(DSPortAdapter adapter) {
		if (dm==null) {
			return;
		}
		for (int i=0;i < dm.size();i++) {
			DeviceMonitor m=dm.elementAt(i);
			if (m.getAdapter().equals(adapter)) {
				m.resumeMonitor(true);
			}
		}
	}

	/**
	 * Kills each monitor and interrupts its thread, then clears both vectors. If no monitor was
	 * ever created, dm is null and the resulting exception is swallowed.
	 */
	private void dmKoniec() {
		try {
			for (int i=0;i < dm.size();i++) {
				DeviceMonitor m=dm.elementAt(i);
				m.killMonitor();
				dmThread.elementAt(i).interrupt();
			}
			dm.removeAllElements();
			for (int i=0;i < dmThread.size();i++) {
				dmThread.elementAt(i).interrupt();
			}
			dmThread.removeAllElements();
		} catch (Exception e) {
		}
	}

	@Override
	public void distribute(Event ev) {
		// Listeners run on the caller's thread, and one that throws stops delivery to those after
		// it.
		Enumeration<EventListener> elem=el.elements();
		while (elem.hasMoreElements()) {
			elem.nextElement().eventOccurred(ev);
		}
	}

	@Override
	public void addEventListener(EventListener l) {
		el.addElement(l);
	}

	@Override
	public void removeEventListener(EventListener l) {
		el.removeElement(l);
	}

	@Override
	public void removeEventListeners() {
		el.removeAllElements();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void newConn(Connection conn) {
	}

	@Override
	public Connection getConn() {
		return bd.getConn();
	}

	@Override
	public String getProperty(String key,String def) {
		return konf.getProperty(key,def);
	}

	@Override
	public String getProperty(String key) {
		return konf.getProperty(key);
	}

	@Override
	public void sendMessage(Message msg) throws Exception {
		// Messages are routed by target client number. A target of 0 or less goes to both servers,
		// one above NRKLI goes only to the local port server, and 1 to NRKLI goes only to the main
		// system. For example, 5 reaches serw only, while NRKLI+5 reaches only agentSerwer.
		if (agentSerwer!=null && (msg.toKli<=0 || msg.toKli>AgentSerwer.NRKLI)) {
			agentSerwer.receiveMessage(msg);
		}
		if (msg.toKli<=AgentSerwer.NRKLI) {
			serw.sendMessage(msg);
		}
	}

	@Override
	public void sendObject(BaseObject obj) throws Exception {
		serw.sendObject(obj);
	}

	@Override
	public boolean podlaczony() {
		if (lacznik==null) {
			return false;
		}
		return lacznik.podlaczony();
	}

	@Override
	public BaseObject odbierz(int timeout) throws IOException {
		return serw.lacze.odbierz(timeout);
	}

	@Override
	public void setProperty(String key,String val) {
		// Saves the whole configuration to agent.conf in the working directory after every change.
		// A failed write is only logged, and the in-memory value stays set.
		konf.setProperty(key, val);
		FileOutputStream fos=null;
		try {
			File f=new File("agent.conf");
			fos=new FileOutputStream(f);
			konf.store(fos, null);
		} catch (Exception e) {
			SZOBLogger.logln(e);
		}
		try {
			fos.close();
		} catch (Exception e) {
		}
	}

	@Override
	public SZOBObj getLastValue(int nrob,Klient uzy) {
		return objMan.getLastValue(nrob, uzy);
	}

	@Override
	public SZOBObj getValue(int nrob,Klient source) {
		// Builds a request for the object number and lets ObjectManager fill it for the given
		// source.
		SZOBObj obj=new SZOBObj();
		obj.nrob=nrob;
		objMan.getValue(obj, source);
		return obj;
	}

	@Override
	public void setValue(SZOBObj obj,Klient source) {
		objMan.setValue(obj, source);
	}

	@Override
	public void get(SZOBObj obj,boolean set,Klient source) {
		// ObjectManager first prepares the object, and get then uses that result together with the
		// original request.
		objMan.get(objMan.przygotuj(obj), obj, set, source);
	}

	@Override
	public void distributeTo(Event ev,String name) {
		// Delivers only to EventReceivers whose name matches; plain listeners are skipped.
		Enumeration<EventListener> elem=el.elements();
		while (elem.hasMoreElements()) {
			EventListener l=elem.nextElement();
			if (l instanceof EventReceiver) {
				EventReceiver er=(EventReceiver) l;
				if (er.getName().equals(name)) {
					er.eventOccurred(ev);
				}
			}
		}
	}

	@Override
	public EventReceiver getReceiver(String name) {
		// Returns the first matching receiver in registration order, or null.
		Enumeration<EventListener> elem=el.elements();
		while (elem.hasMoreElements()) {
			EventListener l=elem.nextElement();
			if (l instanceof EventReceiver) {
				EventReceiver er=(EventReceiver) l;
				if (er.getName().equals(name)) {
					return er;
				}
			}
		}
		return null;
	}

	@Override
	public List<KonfOb> wszystkie() {
		// Returns a new list, so changing it does not affect ObjConfig.
		return objMan.ObjConfig.values().stream().collect(Collectors.toList());
	}

	@Override
	public KonfOb getKonfOb(int nrob) {
		return objMan.ObjConfig.get(nrob);
	}

	@Override
	public LacznikBazy getLacznik() {
		return bd.getLacznik();
	}

	@Override
	public List<EventReceiver> getReceiver(Class typ) {
		Enumeration<EventListener> elem = el.elements();
		// Collects every receiver that is an instance of typ, in registration order.
		List<EventReceiver> lista=new ArrayList<EventReceiver>(2);
		while (elem.hasMoreElements()) {
			EventListener l = elem.nextElement();
			if (l instanceof EventReceiver) {
				EventReceiver er = (EventReceiver) l;
				if (typ.isInstance(er)) {
					lista.add(er);
				}
			}
		}
		return lista;
	}

	@Override
	public int getObjId(String name) {
		return objMan.getObjId(name);
	}
}
