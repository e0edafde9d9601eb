/*
 * Tracks connected remote clients, routes object updates, alarms and SMS requests to them, and
 * keeps users and their rights in a SQL database. eventReceived dispatches by event type. Kind-9
 * objects go to setValue, which handles subscription lists, login and confirmation, user edits and
 * user listings. Alarms and updates go to send, which forwards each object to subscribed clients
 * as a GUI event or as an SMS. A "login" parks the client in tempK, and only a "potw" from the
 * same client number within a minute moves it into klients and objs. Those two maps share
 * client-number keys and change together. Apart from zmienUprObie, the methods that open a
 * connection first check that the distributor is a KlientBazy.
 */
package pl.garnetra.agent;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import pl.zensalia.lib.ByteOS;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBObjUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Alarm;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.SMS;
import pl.garnetra.system.event.SystemEvent;

/**klasa obsługująca użytkowników zdalnych.
 * Do obowiązków należy: - przechowywanie użytkowników w bazie - przyjmowanie zleceń do obsługi
 * użytkownika - obsługa żądania klienta zdalnego o pobieranie obiektu - wysyłanie zadanych obiektów
 * - przyjmowanie zmian ustawień - zapisywanie zmian ustawień w bazie
 */
public class KlientManager extends EventReceiver {

	/**
	 * Active clients keyed by nrkli. addKlient and the SMS path fill it and delKlient empties it.
	 * send returns at once when it is empty.
	 */
	private final Map<Integer, Klient> klients = new HashMap<Integer, Klient>(3);
	/**
	 * Subscription state per client, keyed by the same nrkli as klients. send iterates this map,
	 * so a client with no entry here receives nothing.
	 */
	private final Map<Integer, KlientObjs> objs = new HashMap<Integer, KlientObjs>(3);
	/**
	 * Clients that sent "login" and wait for "potw". Stale entries are pruned only while a "potw"
	 * scans the list.
	 */
	private final List<Klient> tempK = new ArrayList<Klient>(3);
	/**
	 * One parser reused by every setValue call. Each call points it at that call's event object
	 * before reading.
	 */
	private final SZOBObjUtil util = new SZOBObjUtil();
	/**
	 * Last constructed instance, returned by getInst. Each new constructor call overwrites it.
	 */
	private static KlientManager inst;
	/**
	 * The distributor cast to Obiekty. Construction fails with ClassCastException if the
	 * distributor is not one.
	 */
	private final Obiekty obiekty;
	/**
	 * Set only when the distributor is also a Serwer. While it is null, incoming SMS events (type
	 * 29) are ignored.
	 */
	private final Serwer serwer;

	/**
	 * One distributor object serves as event source, as Obiekty, optionally as Serwer, and later,
	 * through distributor, as KlientBazy.
	 */
	public KlientManager(EventDistributor dist) {
		super(dist, null);
		obiekty = (Obiekty) dist;
		if (dist instanceof Serwer)
			serwer = (Serwer) dist;
		else
			serwer = null;
		inst = this;
	}

	/**
	 * Dispatches on the command string read by util: lista, login, potw, klient and users. Any
	 * other string does nothing. Exceptions not handled inside a branch are printed and swallowed.
	 */
	public void setValue(final Event evt) {
		SZOBObj obj = evt.szobObj;
		Klient src = evt.source;
		try {
			util.setSZOBObj(obj);
			if (util.getString().equals("lista")) {
				// A client that has not been confirmed with "potw" has no objs entry, so its list
				// is ignored.
				KlientObjs k = objs.get(src.nrkli);
				if (k == null)
					return;
				// The list replaces the old subscription. Any "obiekty" string other than ".*"
				// leaves the client subscribed to nothing.
				k.removeAll();
				BaseObject bo = (BaseObject) obj.getValue("obiekty");
				if (bo instanceof StringObj) {
					if (".*".equals(String.valueOf(bo)))
						k.ustWszystkie(true);
				} else if (bo instanceof SZOBBuf) {
					ByteBuffer bb = ((SZOBBuf) bo).bufor;
					// Rewinding makes the int view start at byte 0 even if the buffer was read
					// before. For example, an 8-byte buffer yields two object numbers.
					bb.rewind();
					IntBuffer buf = bb.asIntBuffer();
					while (buf.hasRemaining())
						k.addObject(buf.get());
				} else if (bo instanceof BaseObjectV) {
					BaseObjectV boV = (BaseObjectV) bo;
					for (int i = 0; i < boV.size(); i++) {
						// Each vector element must be a StringObj name, which getObjId resolves to
						// an object number.
						String nazwaOb = ((StringObj) boV.elementAt(i)).str;
						k.addObject(obiekty.getObjId(nazwaOb));
					}
				}
			} else if (util.getString().equals("login")) {
				try {
					Klient tempk;
					// The anonymous instance is refused by throwing. The catch below turns that
					// into an error Result sent back to the client.
					if (src == Uzytkownik.getAnonimInstance()) {
						throw new UnsupportedOperationException("Do zrobienia");
					} else
						tempk = src;
					tempk.setInfo("user.name", util.getString("user.name"));
					tempk.setInfo("os.name", util.getString("os.name"));
					tempk.setInfo("java", util.getString("java"));
					tempk.setInfo("host", util.getString("host"));
					// klient czeka na potwierdzenie ("potw")
					tempK.add(tempk);
					try {
						// Waits 500 ms before replying. An interruption is ignored and the reply
						// still goes out.
						Thread.sleep(500);
					} catch (Exception e) {
					}
					// The reply is the client's own record, including the info just set.
					sendEvent(Event.sendToEvent(src.nrkli, tempk.toSZOBObj()));
				} catch (Exception E) {
					// wyślij, że błąd
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					sendEvent(Event.sendToEvent(src.nrkli, new Result(E)));
				}
			} else if (util.getString().equals("potw")) {
				// zgłoszenia starsze niż minuta są odrzucane
				Iterator<Klient> iter = tempK.iterator();
				Klient tempk;
				while (iter.hasNext()) {
					tempk = iter.next();
					// Entries whose loginTime is more than 60000 ms old are dropped. A login at t
					// followed by "potw" at t+61 s finds nothing and adds no client. The scan
					// stops at the first match, so stale entries after it stay until the next
					// "potw".
					if (tempk.loginTime < System.currentTimeMillis() - 60000) {
						iter.remove();
					} else if (tempk.nrkli == src.nrkli) {
						addKlient(tempk);
						iter.remove();
						break;
					}
				}
			} else if (util.getString().equals("klient")) {
				// dodanie, zmiana czy usunięcie użytkownika
				try {
					// The object number is the user number. Zero or less means a new user.
					int nruzy = obj.nrob;
					Uzytkownik stary = nruzy > 0 ? pobierz(nruzy) : null;
					// The caller's status must be at least the requested status and at least the
					// stored user's status. A caller with status 5 cannot create a user with
					// status 6 or edit one stored with status 7.
					if (src.status < util.getInt("status") || (stary != null && src.status < stary.status))
						throw new Exception("Brak wystarczających uprawnień do wykonania tej operacji");
					// The "#del" key deletes the user whatever the other fields hold.
					if (util.get("#del") != null) {
						usunUzy(nruzy);
						sendEvent(Event.systemEventEvent(src, null, (byte) 0, null, 0, SystemEvent.USUNIECIE_UZYTKOWNIA, nruzy));
					} else if (nruzy <= 0) {
						// dodajemy do bazy, aby pobrać prawdziwy nr
						dodajUzy(obj, null);
						// dodajUzy writes the assigned number into obj.nrob, so this event carries
						// the new user number, not the original 0.
						sendEvent(Event.systemEventEvent(src, null, (byte) 0, null, 0, SystemEvent.NOWY_UZYTKOWNIK, obj.nrob));
					} else {
						// zapisujemy do bazy
						dodajUzy(obj, stary);
						sendEvent(Event.systemEventEvent(src, null, (byte) 0, null, 0, SystemEvent.EDYCJA_UZYTKOWNIA, nruzy));
					}
					Result res = new Result();
					sendEvent(Event.sendToEvent(src.nrkli, res));
					// The result is stored on the event. The finally block wakes any thread
					// waiting on evt, whether the step succeeded or failed.
					evt.object = res;
				} catch (Exception E) {
					E.printStackTrace();
					Result res = new Result(E);
					sendEvent(Event.sendToEvent(src.nrkli, res));
					evt.object = res;
				} finally {
					synchronized (evt) {
						evt.notifyAll();
					}
				}
			} else if (util.getString().equals("users")) {
				// podaj listę użytkowników
				try {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					// The reply is a kind-9 "users" object holding a vector of every user record
					// the caller may see.
					SZOBObj szobObj = new SZOBObj("users", null);
					szobObj.setValue(pobierzWszystko(src));
					szobObj.rodzaj = 9;
					sendEvent(Event.sendToEvent(src.nrkli, szobObj));
				} catch (Exception E) {
					// wyślij, że błąd
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					sendEvent(Event.sendToEvent(src.nrkli, new Result(E)));
				}
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	public Klient getKlient(int nrkli) {
		return klients.get(nrkli);
	}

	/**
	 * Returns the first active client whose login name equals uzyName, cast to Uzytkownik, or
	 * null.
	 */
	public Uzytkownik getKlientFromUzy(final String uzyName) {
		return (Uzytkownik) klients.values().stream().filter(k -> k.name.equals(uzyName)).findFirst().orElse(null);
	}

	/**
	 * Same lookup by user number instead of login name.
	 */
	public Uzytkownik getKlientFromUzy(final int nruzy) {
		return (Uzytkownik) klients.values().stream().filter(k -> k.nruzy == nruzy).findFirst().orElse(null);
	}

	/**
	 * Objects with a non-zero rodzaj go to every GUI client. Kind 0 goes only to clients whose set
	 * contains nrob. SMS clients receive only objects in their set. contains consumes one-shot
	 * entries, so a one-shot object reaches a client on a single send.
	 */
	private void send(SZOBObj obj) {
		if (obj == null)
			return;
		if (klients.isEmpty())
			return;
		Set<Map.Entry<Integer, KlientObjs>> set = objs.entrySet();
		Iterator<Map.Entry<Integer, KlientObjs>> iter = set.iterator();
		Map.Entry<Integer, KlientObjs> ent;
		KlientObjs kObj;
		boolean wszyscy = false;
		if (obj.rodzaj != 0) {
			wszyscy = true;
		}
		while (iter.hasNext()) {
			ent = iter.next();
			kObj = ent.getValue();
			if (kObj.kanal == 0) {
				if (wszyscy || kObj.contains(obj.nrob))
					sendEvent(Event.sendToEvent(ent.getKey(), obj));
			} else {
				if (kObj.contains(obj.nrob)) {
					SMS smsWy = new SMS();
					smsWy.type = 30;
					smsWy.source = Klient.getSystemKlient();
					// The phone comes from klients under the same key as objs, so both maps must
					// hold the client.
					smsWy.add = getKlient(ent.getKey()).telefon;
					StringBuilder sb = new StringBuilder();
					// The SMS text is "name=value" on the first line, followed by attribute lines.
					sb.append(obj.name).append("=").append(obj.getValue()).append("\n");
					int r = obj.params().atrybuty().rozmiar();
					// Attributes are listed only when there are more than one, and null keys are
					// skipped. Keys a, null and b give two lines: "a:..." and "b:...".
					if (r > 1) {
						for (int i = 0; i < r; i++) {
							Object k = obj.params().atrybuty().klucz(i);
							if (k != null)
								sb.append(k).append(":").append(obj.params().atrybuty().wartosc(i)).append("\n");
						}
					}
					smsWy.text = sb.toString();
					sendEvent(smsWy);
					System.out.println("[.][KM]>SMS");
				}
			}
		}
	}

	@Override
	public void eventReceived(Event event) {
		// Type 6 reaches setValue only for kind-9 objects. Types 2, 8 and 11 are converted and
		// passed to send. Type 7 with kind 0 adds a one-shot subscription for the source client.
		// Type 23 disconnects the client held in event.object.
		switch (event.type) {
		case 6:
			if (9 == event.szobObj.rodzaj)
				setValue(event);
			break;
		case 2:
			send(((Alarm) event).toSZOBObj());
			break;
		case 8:
			send(event.szobObj);
			break;
		case 7:
			if (event.szobObj.rodzaj != 0)
				break;
			KlientObjs k = objs.get(event.source.nrkli);
			if (k != null)
				k.addOnceObject(event.szobObj.nrob);
			break;
		case 11:
			send(Event.toSZOBObj(event));
			break;
		case 23:
			delKlient(((Klient) event.object).nrkli);
			break;
		case 29:
			if (serwer == null)
				break;
			System.out.println("[.][KM]<SMS");
			try {
				SMS sms = (SMS) event;
				Klient u;
				// An unknown phone number is looked up in the database with a new SMSKlient as the
				// target. If found, that client is registered with the server and in both maps
				// with kanal 1, so send replies by SMS.
				u = znajdzKlientSMS(sms.add);
				if (u == null) {
					Uzytkownik uzyZTel = pobierzZTel(sms.add, new SMSKlient(sms.add));
					// A null result (no matching user or no KlientBazy) also fails this test, and
					// the SMS is dropped.
					if (uzyZTel instanceof Klient == false)
						break;
					u = (Klient) uzyZTel;
					serwer.dodajKlienta(u);
					KlientObjs kObjs = new KlientObjs();
					kObjs.kanal = 1;
					klients.put(u.nrkli, u);
					objs.put(u.nrkli, kObjs);
					System.out.println("[.][KM] Dodano klienta przez SMS. " + u);
				}
				// Among kind-1 objects, an exact name match discards earlier candidates and ends
				// the search. Otherwise every name containing the text is collected. Text "pomp"
				// with objects "pompa1" and "pompa2" produces the ambiguity reply listing both.
				List<KonfOb> ob = new ArrayList<>(3);
				List<KonfOb> lista = obiekty.wszystkie();
				for (KonfOb o : lista) {
					if (o.rodzaj != 1)
						continue;
					if (o.name.equals(sms.text)) {
						ob.clear();
						ob.add(o);
						break;
					} else if (o.name.contains(sms.text))
						ob.add(o);
				}
				// When no object matches, no reply is sent.
				if (ob.isEmpty())
					break;
				if (ob.size() > 1) {
					SMS smsWy = new SMS();
					smsWy.type = 30;
					smsWy.source = Klient.getSystemKlient();
					smsWy.add = sms.add;
					StringBuilder sb = new StringBuilder();
					sb.append("Nazwa \"").append(sms.text).append("\" jest niejednoznaczna.\n");
					for (int i = 0; i < ob.size(); i++) {
						sb.append(ob.get(i).name).append("\n");
					}
					smsWy.text = sb.toString();
					sendEvent(smsWy);
					System.out.println("[.][KM]>SMS");
					break;
				}

				KonfOb o = ob.get(0);
				KlientObjs kObj = objs.get(u.nrkli);
				if (kObj != null) {
					// The one-shot subscription is added before the update request, so the next
					// send of that object reaches the phone once and then is consumed.
					kObj.addOnceObject(o.nr);

					Event evt = Event.updateEvent(new SZOBObj(o.name, o.type), u);
					evt.szobObj.nrob = o.nr;
					evt.priorytet = 1;
					sendEvent(evt);
					System.out.println("[.][KM] Odpytanie przez SMS");
				}

			} catch (Exception E) {
				SZOBLogger.logln("[!][KM] " + E.getMessage());
			}
			break;
		case 33:
			// Only kind 1 and 11 objects get rights. While nr is still 0, the thread waits up to
			// 10 s on the event for another thread to notify it.
			KonfOb konfO = (KonfOb) event.object2;
			if (konfO.rodzaj != 1 && konfO.rodzaj != 11)
				break;
			try {
				synchronized (event) {
					if (konfO.nr == 0)
						event.wait(10000);
				}
				if (konfO.nr > 0 && event.source.sprawdzPrawoDoObiektu(konfO) == false) {
					// dodać prawo
					System.out.println("Dodje prawa do nowego obiektu nr" + konfO.nr);
					// The array grows by one and the new number goes last. For example, {3, 7}
					// plus 12 gives {3, 7, 12}. The type-1 rows in the database are then
					// rewritten.
					int[] t = event.source.uprObie;
					event.source.uprObie = new int[t.length + 1];
					System.arraycopy(t, 0, event.source.uprObie, 0, t.length);
					event.source.uprObie[event.source.uprObie.length - 1] = konfO.nr;
					zmienUprObie(event.source);
				}
			} catch (Exception e) {
				SZOBLogger.logln("[!][KM] " + e.getMessage());
			}
			break;
		}
	}

	/**
	 * Any previous entry with the same number is replaced, and the client starts with an empty
	 * subscription. Failures are logged, not thrown.
	 */
	private void addKlient(Klient k) {
		try {
			klients.put(k.nrkli, k);
			objs.put(k.nrkli, new KlientObjs());
			String t = null;
			Properties p = k.getInfo();
			if (p != null)
				t = p.toString();
			// The connect event carries the client's info properties as text, or null when it has
			// none.
			sendEvent(Event.systemEventEvent(k, t, (byte) 0, null, 0, SystemEvent.PODLACZONY, 0));
		} catch (Exception ex) {
			SZOBLogger.logln("[!] Błąd w addKlient:".concat(ex.toString()));
		}
	}

	/**
	 * Metoda szuka klienta SMS o podanym numerze telefonu. Jeżeli nie ma, zwraca null.
	 * 
	 * @param add PHONE NUMBER
	 * @return Klient
	 */
	private Klient znajdzKlientSMS(String add) {
		// Only SMSKlient instances are considered, and their add must equal the number exactly.
		return (Klient) klients.values().stream().filter(k -> {
			if (k instanceof SMSKlient) {
				SMSKlient smsKlient = (SMSKlient) k;
				if (smsKlient.add.equals(add))
					return true;
			}
			return false;
		}).findFirst().orElse(null);
	}

	/**
	 * Returns users whose status is not above the caller's. When the caller's grupa is 0, the term
	 * 0=? is true and all groups are listed. Otherwise only the caller's group is listed. A caller
	 * with status 5 and grupa 2 sees status 0–5 users of group 2.
	 */
	private BaseObjectV pobierzWszystko(final Klient kli) throws Exception {
		if (distributor instanceof KlientBazy == false)
			throw new Exception("Nie mogę pobrać. System nie korzysta z bazy danych użytkowników");
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		BaseObjectV boV = new BaseObjectV();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String q = "SELECT nruzy , imie , nazwisko , status , login , haslo , telefon , email , inne , grupa , typ "
					+ "FROM uzytkownik WHERE status <= ? AND (grupa = ? OR 0=?)";
			ps = conn.prepareStatement(q);
			ps.setInt(1, kli.status);
			ps.setInt(2, kli.grupa);
			ps.setInt(3, kli.grupa);
			rs = ps.executeQuery();
			Uzytkownik k;
			while (rs.next()) {
				k = pobierzZWyniku(rs, conn, true, null);
				boV.v.add(k.toSZOBObj());
			}
		} finally {
			// Errors while closing are ignored, so they cannot hide the result or the original
			// exception.
			try {
				ps.close();
				rs.close();
			} catch (Exception E) {
			}
		}
		return boV;
	}

	/**
	 * @return Użytkownik o podanym loginie i haśle.
	 * @throws Exception
	 */
	public Uzytkownik popierz(String name, String pass, boolean wszystko) throws Exception {
		if (distributor instanceof KlientBazy == false)
			throw new Exception("Nie mogę zalogować. System nie korzysta z bazy danych użytkowników");
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Login and haslo must match exactly, and only rows with typ below 6 qualify. The
			// first row is used. wszystko decides whether the inne blob is parsed.
			String q = "SELECT nruzy , imie , nazwisko , status , login , haslo , telefon , email , inne , grupa , typ "
					+ "FROM uzytkownik WHERE login = ? AND haslo = ? AND typ<6";
			ps = conn.prepareStatement(q);
			ps.setString(1, name);
			ps.setString(2, pass);
			rs = ps.executeQuery();
			Uzytkownik k;
			if (rs.next()) {
				k = pobierzZWyniku(rs, conn, wszystko, null);
				return k;
			} else
				throw new Exception("Nieprawidłowe dane logowania.");
		} finally {
			try {
				ps.close();
				rs.close();
			} catch (Exception E) {
			}
		}
	}

	public Uzytkownik popierz(String klucz) throws Exception {
		if (distributor instanceof KlientBazy == false)
			throw new Exception("Nie mogę zalogować. System nie korzysta z bazy danych użytkowników");
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The key is matched against haslo alone, and only rows with typ 6 qualify. No match
			// throws SecurityException. The inne blob is never loaded.
			String q = "SELECT nruzy , imie , nazwisko , status , login , haslo , telefon , email , inne , grupa , typ "
					+ "FROM uzytkownik WHERE haslo = ? AND typ=6";
			ps = conn.prepareStatement(q);
			ps.setString(1, klucz);
			rs = ps.executeQuery();
			Uzytkownik k;
			if (rs.next()) {
				k = pobierzZWyniku(rs, conn, false, null);
				return k;
			} else
				throw new SecurityException("Nieprawidłowe dane logowania.");
		} finally {
			try {
				ps.close();
				rs.close();
			} catch (Exception E) {
			}
		}
	}

	/**
	 * Metoda pomocnicza. Wypełnia obiekt Uzytkownik wartościami z ResultSet. Dopisuje do podanego
	 * lub tworzy nowego.
	 * 
	 * @param rs
	 * @param dopiszDo Jeżeli ma być wygenerowany nowy obiekt, to null.
	 * @return Uzytkownik wypełniony wartościami.
	 * @throws Exception
	 */
	public static Uzytkownik pobierzZWyniku(final ResultSet rs, final Connection conn, boolean wszystko, final Uzytkownik dopiszDo)
			throws Exception {
		PreparedStatement ps = null;
		ResultSet rsupr = null;
		Uzytkownik k;
		if (dopiszDo != null)
			k = dopiszDo;
		else
			k = new Uzytkownik();
		// The column indexes follow the SELECT order shared by every query in this class (nruzy …
		// typ). Reordering a query's columns breaks this mapping.
		k.nruzy = rs.getInt(1);
		k.imie = rs.getString(2);
		k.nazwisko = rs.getString(3);
		k.status = rs.getInt(4);
		k.name = rs.getString(5);
		k.pass = rs.getString(6);
		k.telefon = rs.getString(7);
		k.email = rs.getString(8);
		// nazwaWys is "imie nazwisko", whichever part is present, or the login when both are null.
		// imie "A" and nazwisko "B" give "A B".
		StringBuilder sb = new StringBuilder();
		if (k.imie != null) {
			sb.append(k.imie);
			if (k.nazwisko != null)
				sb.append(" ");
		}
		if (k.nazwisko != null)
			sb.append(k.nazwisko);
		if (sb.length() == 0)
			sb.append(k.name);
		k.nazwaWys = sb.toString();
		// When wszystko is true, innePar is replaced only if the blob reads as a Param. Otherwise
		// a reused dopiszDo keeps its old value.
		if (wszystko) {
			InputStream is = rs.getBinaryStream(9);
			if (is != null) {
				BaseObject bo = BaseObject.readFrom(new DataInputStream(is));
				if (bo instanceof Param) {
					Param inne = (Param) bo;
					k.innePar = inne.atrybuty();
				}
			}
		}
		k.grupa = rs.getInt(10);
		// typ is read as a short and narrowed to byte.
		k.type = (byte) rs.getShort(11);
		try {
			String q = "SELECT typupr , idupr FROM prawa WHERE nruzy = ?";
			ps = conn.prepareStatement(q);
			ps.setInt(1, k.nruzy);
			rsupr = ps.executeQuery();
			// The lists are cleared first, so a reused dopiszDo object does not keep rights from
			// before.
			k.uprSchem.clear();
			k.uprRap.clear();
			k.uprInne.clear();
			// Type-1 ids are parsed as ints, and non-numeric ones are skipped. They become a
			// sorted array, or null when there are none. Ids "12", "3" and "x" give {3, 12}.
			ByteOS uprOS = new ByteOS(10 * 8);
			while (rsupr.next()) {
				int i;
				switch (rsupr.getInt(1)) {
				case 1: // obiekty
					try {
						i = Integer.parseInt(rsupr.getString(2));
						uprOS.writeInt(i);
					} catch (Exception e) {
					}
					break;
				case 2: // schematy
					k.uprSchem.add(rsupr.getString(2));
					break;
				case 3: // raporty
					k.uprRap.add(rsupr.getString(2));
					break;
				case 255: // inne
					k.uprInne.add(rsupr.getString(2));
					break;
				}
			}
			IntBuffer ibuf = uprOS.getByteBuffer().asIntBuffer();
			if (ibuf.remaining() > 0) {
				k.uprObie = new int[ibuf.remaining()];
				ibuf.get(k.uprObie);
				Arrays.sort(k.uprObie);
			} else
				k.uprObie = null;
		} finally {
			try {
				ps.close();
				rsupr.close();
			} catch (Exception E) {
			}
		}
		return k;
	}

	/**
	 * Metoda pobiera użytkownika po numerze telefonu. Używana dla pobrania z wiadomości SMS
	 * 
	 * @param tel - numer telefonu w zapisie uniwersalnym
	 * @param dopiszDo - jeżeli istnieje wcześniej utworzony obiekt
	 * @return wypełniony obiekt Użytkownika z uprawnieniami do obiektów
	 * @throws Exception
	 */
	private Uzytkownik pobierzZTel(String tel, Uzytkownik dopiszDo) throws Exception {
		if (distributor instanceof KlientBazy == false)
			return null;
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// telefon is compared with LIKE against the given number, and only users with status
			// above 0 qualify. The first row is filled into dopiszDo. No KlientBazy yields null
			// rather than an exception.
			String q = "SELECT nruzy , imie , nazwisko , status , login , haslo , telefon , email , inne , grupa , typ "
					+ "FROM uzytkownik WHERE status > 0 AND telefon LIKE ?";
			ps = conn.prepareStatement(q);
			ps.setString(1, tel);
			rs = ps.executeQuery();
			if (rs.next()) {
				Uzytkownik k = pobierzZWyniku(rs, conn, true, dopiszDo);
				return k;
			} else
				return null;
		} finally {
			try {
				ps.close();
				rs.close();
			} catch (Exception E) {
			}
		}
	}

	public Uzytkownik pobierz(int nruzy) throws Exception {
		if (distributor instanceof KlientBazy == false)
			return null;
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Returns null when there is no KlientBazy or no row, and throws when there is no
			// connection. The inne blob is always loaded.
			String q = "SELECT nruzy , imie , nazwisko , status , login , haslo , telefon , email , inne , grupa , typ "
					+ "FROM uzytkownik WHERE nruzy=?";
			ps = conn.prepareStatement(q);
			ps.setInt(1, nruzy);
			rs = ps.executeQuery();
			if (rs.next()) {
				Uzytkownik k = pobierzZWyniku(rs, conn, true, null);
				return k;
			} else
				return null;
		} finally {
			try {
				ps.close();
				rs.close();
			} catch (Exception E) {
			}
		}
	}

	/**
	 * Both map entries are removed. The removed client's rights and extra parameters are cleared
	 * before the disconnect event. An unknown number sends nothing.
	 */
	private void delKlient(int nrkli) {
		KlientObjs k = objs.remove(nrkli);
		if (k != null)
			k.removeAll();
		Klient u = klients.remove(nrkli);
		if (u != null) {
			u.innePar.wyczysc();
			u.uprObie = null;
			u.uprSchem.clear();
			u.uprRap.clear();
			u.uprInne.clear();
			sendEvent(Event.systemEventEvent(u, null, (byte) 0, null, 0, SystemEvent.ODLACZONY, 0));
		}
	}

	private void usunUzy(int nruzy) throws Exception {
		if (distributor instanceof KlientBazy == false)
			throw new Exception("Nie mogę edytować użytkownika. System nie korzysta z bazy danych użytkowników");
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		try {
			// The user row is deleted first, then every rights row for that number.
			String q = "DELETE FROM uzytkownik WHERE nruzy = ?";
			ps = conn.prepareStatement(q);
			ps.setInt(1, nruzy);
			ps.executeUpdate();
			ps.close();

			q = "DELETE FROM prawa WHERE nruzy = ?";
			ps = conn.prepareStatement(q);
			ps.setInt(1, nruzy);
			ps.executeUpdate();
		} finally {
			try {
				ps.close();
			} catch (Exception E) {
			}
		}
	}

	private void dodajUzy(SZOBObj uzy, Uzytkownik stary) throws Exception {
		if (distributor instanceof KlientBazy == false)
			throw new Exception("Nie mogę edytować użytkownika. System nie korzysta z bazy danych użytkowników");
		int nruzy = uzy.nrob;
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		PreparedStatement ps = null;
		try {
			String q;
			// jeśli nruzy nie jest nowy, to zapisz do istniejącego. w
			// innym wypadku
			// dodaj do bazy, aby pobrać prawdziwy nr
			String login = uzy.name;
			Object hasloObj = uzy.getValue("haslo");
			String haslo = String.valueOf(hasloObj);
			// A positive number updates the existing row. When no password was sent, the stored
			// one from stary is kept.
			if (nruzy > 0) {
				if (hasloObj == null && stary != null)
					haslo = stary.pass;
				q = "UPDATE uzytkownik SET imie=? , nazwisko=? , status=? , login=? , haslo=? , telefon=? , email=? , inne=? , typ=? , grupa=? WHERE nruzy=?";
			} else {
				Serwer.sprwadzWaznoscLicencji();
				// A limit is checked when Parametry[1] is not -1: the count of active users plus
				// the one being added.
				if (Serwer.lic.Parametry[1] != -1) {
					try (Statement st = conn.createStatement();
							ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM uzytkownik WHERE status>0")) {
						rs.next();
						Serwer.sprwadzLicUzytkownicy(rs.getInt(1) + 1);
					}
				}
				q = "SELECT MAX(nruzy) FROM uzytkownik";
				ps = conn.prepareStatement(q);
				ResultSet rs = ps.executeQuery();
				// The new number is MAX+1. A maximum of 41 gives 42. An empty table returns SQL
				// NULL, which getInt reads as 0, so the first user gets 1.
				if (rs.next())
					nruzy = rs.getInt(1) + 1;
				else {
					ps.close();
					throw new Exception("Nie dodano do bazy");
				}
				ps.close();
				q = "INSERT INTO uzytkownik (imie , nazwisko , status , login , haslo , telefon , email , inne , typ , grupa , nruzy) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			}
			// UPDATE ends with WHERE nruzy=? and INSERT lists nruzy last, so this single binding
			// of 11 parameters serves both statements.
			ps = conn.prepareStatement(q);
			BaseObject bo = (BaseObject) uzy.getValue("imie");
			if (bo != null)
				ps.setString(1, bo.toString());
			else
				ps.setNull(1, Types.VARCHAR);
			bo = (BaseObject) uzy.getValue("nazwisko");
			if (bo != null)
				ps.setString(2, bo.toString());
			else
				ps.setNull(2, Types.VARCHAR);
			bo = (BaseObject) uzy.getValue("status");
			// Missing values default to status 0, typ 3 and grupa 0. typ and grupa are narrowed to
			// byte before storing, so 300 would be stored as 44.
			if (bo instanceof IntValue)
				ps.setInt(3, ((IntValue) bo).intValue());
			else
				ps.setInt(3, 0);
			ps.setString(4, login);
			ps.setString(5, haslo);
			bo = (BaseObject) uzy.getValue("telefon");
			if (bo != null)
				ps.setString(6, bo.toString());
			else
				ps.setNull(6, Types.VARCHAR);
			bo = (BaseObject) uzy.getValue("email");
			if (bo != null) {
				ps.setString(7, bo.toString());
			} else
				ps.setNull(7, Types.VARCHAR);
			bo = (BaseObject) uzy.getValue("inne");
			if (bo instanceof Param) {
				Param inne = (Param) bo;
				ps.setBinaryStream(8, inne.getInputStream());
			} else
				ps.setNull(8, Types.VARBINARY);
			bo = (BaseObject) uzy.getValue("typ");
			if (bo instanceof NumberValue)
				ps.setShort(9, ((NumberValue) bo).byteValue());
			else
				ps.setShort(9, (short) 3);
			bo = (BaseObject) uzy.getValue("grupa");
			if (bo instanceof NumberValue)
				ps.setShort(10, ((NumberValue) bo).byteValue());
			else
				ps.setShort(10, (short) 0);
			ps.setInt(11, nruzy);
			ps.executeUpdate();
			ps.close();
			// The number is written back so the caller sees the assigned value of a new user.
			uzy.nrob = nruzy;

			// All rights are replaced. Keys uprobie (packed ints, type 1), uprschem (2), uprrap
			// (3) and uprinne (255) are re-inserted, and a missing key leaves that type empty.
			q = "DELETE FROM prawa WHERE nruzy = ?";
			ps = conn.prepareStatement(q);
			ps.setInt(1, nruzy);
			ps.executeUpdate();
			ps.close();
			BaseObject uprObj = (BaseObject) uzy.getValue("uprobie");
			if (uprObj instanceof SZOBBuf) {
				SZOBBuf buf = (SZOBBuf) uprObj;
				buf.bufor.rewind();
				dodajUpr(nruzy, buf.bufor.asIntBuffer(), 1, conn);
			}
			uprObj = (BaseObject) uzy.getValue("uprschem");
			if (uprObj instanceof BaseObjectV)
				dodajUpr(nruzy, (BaseObjectV) uprObj, 2, conn);
			uprObj = (BaseObject) uzy.getValue("uprrap");
			if (uprObj instanceof BaseObjectV)
				dodajUpr(nruzy, (BaseObjectV) uprObj, 3, conn);
			uprObj = (BaseObject) uzy.getValue("uprinne");
			if (uprObj instanceof BaseObjectV)
				dodajUpr(nruzy, (BaseObjectV) uprObj, 255, conn);
		} finally {
			try {
				ps.close();
			} catch (Exception E) {
			}
		}
	}

	/**
	 * Inserts one row per element, with its text as idupr, and closes each statement before the
	 * next.
	 */
	private void dodajUpr(int nruzy, BaseObjectV boV, int typupr, Connection conn) throws Exception {
		PreparedStatement ps = null;
		Iterator<BaseObject> it = boV.v.iterator();
		BaseObject next;
		while (it.hasNext()) {
			next = it.next();
			String str = next.toString();

			String q = "INSERT INTO prawa ( idupr , typupr , nruzy ) VALUES ( ? , ? , ? )";
			ps = conn.prepareStatement(q);
			try {
				ps.setString(1, str);
				ps.setInt(2, typupr);
				ps.setInt(3, nruzy);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/**
	 * Consumes the buffer from its position to its limit. Numbers are stored as decimal text,
	 * which pobierzZWyniku parses back.
	 */
	private void dodajUpr(int nruzy, IntBuffer ibuf, int typupr, Connection conn) throws Exception {
		while (ibuf.remaining() > 0) {
			String str = String.valueOf(ibuf.get());
			String q = "INSERT INTO prawa ( idupr , typupr , nruzy ) VALUES ( ? , ? , ? )";
			PreparedStatement ps = conn.prepareStatement(q);
			try {
				ps.setString(1, str);
				ps.setInt(2, typupr);
				ps.setInt(3, nruzy);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/**
	 * Rewrites only the type-1 rows from uprObie. If fromIntArray returns null, no rows are added.
	 * The distributor is cast without a check, so a non-KlientBazy distributor throws
	 * ClassCastException.
	 */
	private void zmienUprObie(Uzytkownik uzy) throws SQLException, Exception {
		KlientBazy baza = (KlientBazy) distributor;
		Connection conn = baza.getConn();
		if (conn == null)
			throw new Exception("Brak połączenia z bazą danych");
		String q = "DELETE FROM prawa WHERE typupr=1 AND nruzy = ?";
		try (PreparedStatement ps = conn.prepareStatement(q)) {
			ps.setInt(1, uzy.nruzy);
			ps.executeUpdate();
		}
		SZOBBuf buf = SZOBBuf.fromIntArray(uzy.uprObie);
		if (buf != null) {
			dodajUpr(uzy.nruzy, buf.bufor.asIntBuffer(), 1, conn);
		}
	}

	public static KlientManager getInst() {
		return inst;
	}

	/**
	 * Subscription state of one client: a permanent set, an "all objects" flag, a one-shot set,
	 * and the channel that send uses.
	 */
	class KlientObjs {
		private boolean wszystkie = false;
		private final Set<Integer> objs = new HashSet<Integer>(10);
		private final Set<Integer> onceObjs = new HashSet<Integer>(5);
		public int kanal = 0; // 0=GUI, 1=SMS

		public void addObject(int nrob) {
			objs.add(nrob);
		}

		public void addOnceObject(int nrob) {
			// For a kind-11 object, each member number packed in its obiekty buffer also becomes a
			// one-shot entry, as does the object itself.
			KonfOb konf = obiekty.getKonfOb(nrob);
			if (konf != null && konf.rodzaj == 11) {
				try {
					if (konf.obiekty != null) {
						konf.obiekty.rewind();
						IntBuffer buf = konf.obiekty.asIntBuffer();
						while (buf.hasRemaining())
							onceObjs.add(buf.get());
					}
				} catch (Exception E) {
					E.printStackTrace();
				}
			}
			onceObjs.add(nrob);
		}

		public void removeAll() {
			objs.clear();
			onceObjs.clear();
			wszystkie = false;
		}

		/**
		 * Returns true when nrob is permanent or "all" is set, and removes any one-shot entry in
		 * both cases. Otherwise it returns and consumes the one-shot entry: with one-shot {5},
		 * contains(5) is true once and then false.
		 */
		public boolean contains(int nrob) {
			if (!objs.contains(nrob) && !wszystkie) {
				return onceObjs.remove(nrob);
			} else
				onceObjs.remove(nrob);
			return true;
		}

		public void ustWszystkie(boolean t) {
			wszystkie = t;
		}
	}

}
