/*
 * Bridges the system event bus and a GSM modem: outgoing SMS events are sent through the modem,
 * and incoming SMS, cell broadcasts, status reports and USSD replies become events and are written
 * to database tables. polaczenie opens the modem link, either on a COM port or at host:port, under
 * blokadaModemu. When it fails, the LacznikModemu thread retries with growing pauses, and the
 * modem's action listener releases the port and requests reconnection. Messages that cannot be
 * sent are parked in the sms_na table, or in doWyslania when the database fails. wyslijOczekujace
 * replays them and reschedules itself every 10 minutes through a timer event handled in
 * eventReceived.
 */
package pl.garnetra.system.modul;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.regex.Pattern;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.modemgsm.SMSListener;
import pl.garnetra.object.Params;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.ModulSMS;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SMS;

/**
 * Obsługa SMS'ów
 */
public class ModemGSM extends Modul implements ModulSMS, SMSListener, KlientBazy, ActionListener {
	
	/** drkeślenia połączenia: opis, nr IP lub nazwa portu COM */
	private String pol = "203.0.113.10:555";
	/** limit czasu na odpowiedź */
	private int tlimit = 1000;
	/** limit wysłanych wiadomości */
	private int limit = 0;
	/** ilość prób */
	private int proby = 3;
	/** sms-y wysłane z potwierdzeniem */
	private boolean sr = false;
	/** Poprawne numery dla SMS-ow */
	private Pattern nry;
	/** Szybki kod */
	private String kod;
	/** Czas ostatnie wysńania szybkiego kodu */
	private Date ost_kod;
	
	/** łącznik bazy danych*/
	private LacznikBazy baza;
	/** SMS'y do wysłania, których nie udało się zapisać w bazie */
	private final java.util.ArrayList<SMS> doWyslania = new ArrayList<SMS>(3);
	/** modem */
	private pl.garnetra.modemgsm.ModemGSM modem;
	/** blokada pola modem */
	private final Object blokadaModemu = new Object();
	/** ostatni wyjątek na połączeniu */
	private Exception bladPol;
	/** łącznik otwierający połączenie */
	private LacznikModemu lacznik;

	/**
     * Utwórz obiekt systemowy.
     */
    public ModemGSM() {
    }
    
    /**
     * Utwórz obiekt z podanym połączeniem.
     * @param pol
     *            nazwa portu com
     */
	public ModemGSM(String pol) {
		// The value is used as given; only setConfig upper-cases it, so a lower-case com name
		// passed here does not select the serial branch in polaczenie.
		this.pol = pol;
	}

	@Override
	public void eventReceived(Event ev) {
		// The base class handling runs first for every event; the switch below then acts on four
		// event types.
		super.eventReceived(ev);
		switch(ev.type) {
		// Type -1 events are internal and handled only when their module is this instance: level
		// 1, posted by actionPerformed, starts the retry thread; level 2, posted by the 10-minute
		// timer, replays pending messages.
		case -1:
			if(ev.module==this) {
				try {
					switch(ev.level) {
					//1-łączenie
					case 1: lacznik();
						break;
					//2-wysłanie oczekujachych z bazy
					case 2: wyslijOczekujace(true);
					}
				} catch (Exception E) {
					SZOBLogger.logln("[!][GSM] "+E.getMessage());
				}
			}			
			break;
		case 28:
			synchronized (blokadaModemu) {
				// The reset is done under the modem lock because wyslij increments Ndsms while
				// holding the same lock.
				Ndsms = 0; //zerowanie licznika wysłanych wiadomości
			}
			if(kod!=null) {
				Calendar c = Calendar.getInstance();
				//wysłanie szybkiego kodu pierwszego dnia miesiąca
				int m = c.get(Calendar.MONTH); //miesiąc bieżący
				// Only the month field is compared: with a code last sent in March, the first type
				// 28 event in April sends it again. ost_kod changes only after a successful USSD
				// call, so with no modem or a failure the code is tried again at the next type 28
				// event.
				if(ost_kod!=null) c.setTime(ost_kod); //miesiąc z ostatniego wysłania kodu
				if(ost_kod==null || m!=c.get(Calendar.MONTH)) {
					try {
						if(modem!=null) {
							modem.USSD(0, kod);
							ost_kod = new Date();
						}
					} catch (Exception E) {
						SZOBLogger.logln("[!][GSM] "+E.toString());
					}	
				}
			}
			break;
		case 30:
			// With a nonzero limit, a message arriving once Ndsms has reached it is neither sent
			// nor stored. For example, limit 50 lets the 50th send through and drops the 51st
			// until type 28 resets the counter.
			if(limit>0 && Ndsms>=limit) break; //przekroczono limit wysłanych wiadomości
			SMS sms = (SMS)ev;
			// Without a modem the message is parked through odloz, to be replayed later by
			// wyslijOczekujace.
			if(modem==null) { //modem nie jest połączony - zatrzymaj zlecenie
				odloz(sms); //zapisz w bazie
				break;
			} else {
				// Status 0 marks a message nobody has taken yet; switching it to 1 under the
				// event's monitor means only one handler sends a given SMS, and any other stops
				// here.
				synchronized(ev) { //zmień status
					if(sms.status!=0)
						break; //wiadomość juz wysyłana
					sms.status = 1;
				}
				SZOBLogger.logln(name+">]"+sms.add);
				// A positive termin_wazn already in the past means the message expired: it gets
				// status 5 and is written to sms_wy without sending. Zero or a negative value
				// means no expiry.
				if(sms.termin_wazn>0  && sms.termin_wazn<System.currentTimeMillis()) {
					synchronized(sms) { //zmień status
						sms.status = 5;
					}
					sms.wazn = sms.termin_wazn;
					bazaDanych(sms,false); //zapisz SMS w bazie
				} else {
					try {
						// wyslij returns the number reported by modem.SMS; it is kept in sms.nr
						// and written to the nr column.
						sms.nr = wyslij(sms.add, sms.text);
						synchronized(sms) {
							sms.status = 3;
							sms.blad = null;
						}
						//zapisz SMS w bazie danych
						bazaDanych(sms,false);
						SZOBLogger.logln(name+"]>"+sms.add);
					} catch (Exception E) { //nie wysłano SMS'a
						SZOBLogger.logln(name+">!"+sms.add);
						SZOBLogger.logln("[!][GSM] "+E.toString());
						synchronized(sms) {
							sms.status = 4;
							sms.blad = E;
						}
						// A failed message goes back to the pending store. An IOException
						// additionally forces a new connection attempt, while other errors keep
						// the current modem.
						odloz(sms);
						if(E instanceof IOException) try { //stracono połączenie - znowu otwórz
							polaczenie();
						} catch (Exception e) {
							SZOBLogger.logln("[!][GSM] "+e.getMessage());
						}
					}
				}
				// Threads waiting on the event object are woken after every outcome on the modem
				// path (sent, expired or failed); the no-modem and limit paths leave without
				// notifying.
				synchronized(ev) {
					ev.notifyAll();
				}
				break;					
			}
		case 31:
			try {
				int p = 0;
				// Up to three direct attempts are made. The first success returns at once, and
				// polaczenie itself replays pending messages; each failure releases the port
				// before the next try.
				while(p++<3) { //3 próby
					try { //utwórz połączenie
						polaczenie();
						return;
					} catch(Exception E) { //nie udało się nawiąć połączenia - zwolnij port
						zwolnijPol();
					}
				}
				//poranika - cykliczne próby nawiązania połączenia w oddzielnym wątku
				lacznik();
				wyslijOczekujace(true); //wyślij oczekujące z bazy SMS'y				
			} catch (Exception E) {
				SZOBLogger.logln("[!][GSM] "+E.getMessage());
			}						
		}		
	}
	
	/**
	 * Nawiązanie połączenia z bazą.
	 * @return obiekt połączenia
	 */
	private Connection polaczenieBD() {
		Connection conn = null;
		// The connector is resolved once: first from the distributor when it is a KlientBazy,
		// otherwise the system connector with this module registered as its client. Later calls
		// reuse it, and a null result means no database to the callers.
		if(baza==null) {
			if(distributor instanceof KlientBazy) {
				KlientBazy kb = (KlientBazy)distributor;
				baza = kb.getLacznik();
			}
			if(baza==null) {
				baza = LacznikBazy.systemowyLacznik(); //pozyskaj lacznik systemowy bazy
				baza.addKlient(this);
			}
			if(baza!=null) conn = baza.getConn();
		} else {
			conn = baza.getConn();
		}
		return conn;
	}

	/**
	 * Zapisanie wiadomości w bazie danych:
	 * edycja: true - edytuj istniejący SMS, false - zapisz jako nowy
	 * @param sms
	 * @param edycja
	 */
	private void bazaDanych(SMS sms, boolean edycja) {
		try {
			Connection conn = polaczenieBD();
			// With no connection the record is skipped; edycja true does nothing beyond obtaining
			// the connection.
			if(conn==null) return;
			if(edycja) {
				//TODO aktualizacja SMS'a w bazie
				return;
			}
			String z;
			PreparedStatement ps;
			// Type 29 rows go to sms_we, with data_org taken from the Params attached by
			// smsDelivered; type 30 rows go to sms_wy; any other type is not stored.
			if(sms.type==29) {
				z = "INSERT INTO sms_we(adr, tekst, data, typ, modul, data_org, nr, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
				ps = conn.prepareStatement(z);
				ps.setString(1, sms.add);
				ps.setString(2, sms.text);
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.setString(4, sms.typ);
				ps.setString(5, name);
				String data_org = null;
				if(sms.object instanceof Params) {
					Params prm = (Params)sms.object;
					data_org = prm.atrybuty().wartTekst("data_org");
				}
				ps.setString(6, data_org);
				ps.setInt(7, sms.nr);
				ps.setInt(8, sms.status);
				ps.executeUpdate();
				ps.close();
			} else if(sms.type==30) {
				z = "INSERT INTO sms_wy(adr, tekst, data, data_wy, typ, modul, nruzy, status, blad, zrodlo, nr)" +
						" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
				ps = conn.prepareStatement(z);
				ps.setString(1, sms.add);
				if(sms.text!=null) {
					ps.setString(2, sms.text);
				} else {
					ps.setNull(2, 0);
				}
				ps.setTimestamp(3, new Timestamp(sms.time));
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.setString(5, sms.typ);
				ps.setString(6, name);
				// sms.source must be set for type 30 records: setValue takes it from the request
				// event and wyslijOczekujace builds it with Klient.atrapa.
				ps.setInt(7, sms.source.nruzy);
				ps.setInt(8, sms.status);
				if(sms.blad==null) {
					ps.setNull(9, 0);
				} else {
					// String.valueOf turns a null exception message into the text "null" instead
					// of failing the insert.
					ps.setString(9, String.valueOf(sms.blad.getMessage()));
				}
				if(sms.module!=null) {
					ps.setString(10, sms.module.getName());
				} else {
					ps.setNull(10, 0);
				}
				ps.setInt(11, sms.nr);
				ps.executeUpdate();
				ps.close();
			} else
				return;
		} catch (Exception E) {
			// Errors are logged and swallowed, so a failed database write never changes the send
			// outcome seen by callers.
			E.printStackTrace();
			SZOBLogger.logln("[!][GSM] "+E.getMessage());
		}
	}
	
	/**
	 * Odłóż SMS'a do wysłania.
	 * 
	 * @param sms SMS do wysłania
	 */
	private void odloz(SMS sms) {
		// Messages are parked in sms_na under this module's name. When there is no connection, or
		// the insert throws, the SMS is kept in doWyslania, which exists only in this object's
		// memory.
		SZOBLogger.logln(name+"O<"+sms.add);
		Connection conn = polaczenieBD();
		if(conn!=null) { //zapisz SMS'a w bazie
			try {
				String z;
				PreparedStatement ps;
				z = "INSERT INTO sms_na(adr, tekst, data, data_wz, typ, modul, nruzy, zrodlo)" +
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
				ps = conn.prepareStatement(z);
				ps.setString(1, sms.add);
				if(sms.text!=null) {
					ps.setString(2, sms.text);
				} else {
					ps.setNull(2, 0);
				}
				ps.setTimestamp(3, new Timestamp(sms.time));
				// termin_wazn is stored even when it is zero; it is read back as 0, so a message
				// without expiry still counts as non-expiring after replay.
				ps.setTimestamp(4, new Timestamp(sms.termin_wazn));
				ps.setString(5, sms.typ);
				ps.setString(6, name);
				ps.setInt(7, sms.source.nruzy);
				if(sms.module!=null) {
					ps.setString(8, sms.module.getName());
				} else {
					ps.setNull(8, 0);
				}
				ps.executeUpdate();
				ps.close();
			} catch (Exception E) {
				doWyslania.add(sms);
				SZOBLogger.logln("[!][GSM] "+"Dodawanie do sk. nadawczej: "+E.getMessage());
			}
		} else {
			doWyslania.add(sms);
		}
	}

	/**
	 * Wyślij SMS'y zapisane w bazie danych do moduru.
	 * @param zaplanuj zaplanuj cykliczne sprawdzanie bazy danych, co 10min
	 */
	private void wyslijOczekujace(boolean zaplanuj) {
		try {
			// The memory list is copied and cleared before dispatch, because eventReceived may
			// call odloz and add the same messages back to doWyslania.
			ArrayList<SMS> pamiec = new ArrayList<SMS>(doWyslania);
			doWyslania.clear();
			for(SMS sms: pamiec) {
				SZOBLogger.logln(name+"O>."+sms.add);
				// Status is reset to 0 because case 30 ignores messages with any other status.
				sms.status = 0;
				eventReceived(sms);
			}
			Connection conn = polaczenieBD();
			if(conn!=null) {
				java.util.ArrayList<SMS> smsy = new ArrayList<SMS>(10);
				//pobierz sms utworzone przez modul
				String z = "SELECT adr, tekst, data, data_wz, typ, modul, nruzy, zrodlo FROM sms_na WHERE modul = ? ORDER BY data ASC";
				PreparedStatement ps = conn.prepareStatement(z);
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					SMS sms = new SMS();
					sms.type = 30;
					sms.add = rs.getString(1);
					sms.text = rs.getString(2);
					sms.time = rs.getTimestamp(3).getTime();
					sms.termin_wazn = rs.getTimestamp(4).getTime();
					sms.typ = rs.getString(5);
					sms.module = this;
					sms.source = Klient.atrapa(rs.getInt(7), 0); 
					// The source module is looked up by the name stored in the zrodlo column
					// through the distributor.
					sms.module = distributor.getReceiver(rs.getString(8));
					sms.status = 0;
					smsy.add(sms);
				}
				rs.close();
				ps.close();
				if(!smsy.isEmpty()) {
					// All of this module's rows are deleted before dispatch; each message that
					// fails again is reinserted by odloz, so the table ends up holding only those
					// still pending.
					z = "DELETE FROM sms_na WHERE modul = ?";
					ps = conn.prepareStatement(z);
					ps.setString(1, name);
					ps.executeUpdate();
					ps.close();
					for(SMS sms: smsy) {
						SZOBLogger.logln(name+"O>"+sms.add);
						eventReceived(sms);
					}
				}
			}
		} catch (Exception E) {
			SZOBLogger.logln("[!][GSM] "+"Wysyłanie oczekujących:" +E.getMessage());
		}
		// The timer posts a type -1 level 2 event after 600000 ms. Its handler calls this method
		// with true again, so each run schedules the next.
		if(zaplanuj) {
			//zaplanuj cykliczne sprawdzenia
			TimerTask zad = new TimerTask() {
				@Override
				public void run() {
					Event ev = new Event((byte) -1);
					ev.module = ModemGSM.this;
					ev.level = 2;
					ev.module.eventOccurred(ev);
				}
			};
			Minutnik.getInstance().schedule(zad, 10*60000L);
		}
	}

	/**
	 * Ustaw parametry modułu.
	 * 
	 * @param conf
	 *            konfiguracja
	 */
	@Override public void setConfig(Atrybuty conf) {
	    super.setConfig(conf);
	    // A missing pol leaves null, and polaczenie then refuses to connect; upper-casing lets a
	    // value such as com3 select the serial branch.
	    pol = conf.wartTekst("pol");
		if(pol!=null) pol = pol.toUpperCase();
		tlimit = ConfigUtil.getIntConfParam(conf,"tlimit",tlimit);
		limit = ConfigUtil.getIntConfParam(conf,"limit",limit);
		proby = ConfigUtil.getIntConfParam(conf,"proby",proby);
		kod = conf.wartTekst("kod");
		// An empty quick code is treated as none, so type 28 events then skip the USSD.
		if(kod!=null && kod.length()==0) kod = null;
		sr = ConfigUtil.getBoolConfParam(conf,"sr",sr);
		String s = conf.wartTekst("nry");
		// The list becomes a regex: commas turn into alternatives and plus signs are escaped, so
		// "+48111,+48222" becomes "\+48111|\+48222". sprawdzNr needs a whole-string match. An
		// invalid pattern is replaced by (?!), which matches nothing, so every incoming SMS is
		// then rejected.
		if(s!=null && s.length()>0) try {
			s = s.replace(',', '|');
			s = s.replace("+","\\+");
			nry = Pattern.compile(s);
		} catch (Exception E) {
			nry = Pattern.compile("(?!)");
			E.printStackTrace();
		}
	}
	
	/**
	 * Otwórz połączenie do modemu
	 * @throws Exception
	 */
	private void polaczenie() throws Exception {
		// Runs under blokadaModemu so no send or release can use the modem while it is replaced;
		// any previous modem is released first, and errors from that release are ignored.
		synchronized (blokadaModemu) {
			//zamnknij stare połączenie
			if(modem!=null) {
				try {
					modem.zwolnij();
				} catch (Exception e) {}
			}
			if(pol==null)
				throw new IllegalArgumentException("Podaj sposób połaczenia");
			try { //nawiąż połączenie 
				// Names starting with COM open a serial port. Anything else is read as host or
				// host:port, with port 555 when there is no colon; for example, host:5001 gives
				// port 5001. A parse failure becomes a generic configuration exception.
				if(pol.startsWith("COM")) { //przez port COM
					modem = pl.garnetra.modemgsm.ModemGSM.getInstance(pol, tlimit);
				} else { //przez adres IPv4
					SocketAddress sa = null;
					try {
						String ip = null;
						int port = -1;
						if(pol.contains(":")) {
							String[] t = pol.split("\\:");
							ip = t[0];
							port = Integer.parseInt(t[1]);
						} else { 
							ip = pol;
							port = 555;
						}					
						sa = new InetSocketAddress(ip, port);
					} catch (Exception E) {
						throw new Exception("Nie prawidłowe ustawienie połaczenia");
					}
					modem = pl.garnetra.modemgsm.ModemGSM.getInstance(sa, tlimit);
				}
				// These queries fill the modem fields read by ustawStan and prove the link works;
				// listeners are attached only after they succeed. Any exception records bladPol,
				// releases the port and is rethrown.
				modem.getManufacturer();
				modem.getSerialNumber();
				modem.getStat();
				modem.zasieg();
				modem.addSMSListener(this);
				modem.setActionListener(this);
				bladPol = null;
				SZOBLogger.logln("[.][GSM] "+"Połaczono z "+modem.urzadzenie+" na "+pol);
				// Pending messages are replayed while the lock is held; the nested wyslij calls
				// can take the same lock because Java monitors are reentrant.
				wyslijOczekujace(false); //wyślij oczekujące z bazy SMS'y	
			} catch (Exception E) {
				SZOBLogger.logln("[!][GSM] Bład połączenia: " +E.getMessage());
				bladPol = E;
				zwolnijPol();
				throw E;
			}
		}
	}

	/**
	 * At most one retry thread runs at a time: the thread clears this field when it finishes,
	 * which allows a new one later.
	 */
	private void lacznik() {
		if(lacznik==null) {
			lacznik = new LacznikModemu();
			lacznik.start();
		}
	}

	/**
	 * Release errors are ignored, and modem always ends up null, which the rest of the class reads
	 * as disconnected.
	 */
	private void zwolnijPol() {
		synchronized (blokadaModemu) {
			if(modem!=null) try {
				modem.zwolnij();
			} catch (Exception e) {}
			modem = null;
		}
	}

	/**
	 * Sprawdzanie czy nr jest na liście autoryzowanych.
	 * @param adr nr do sprawdlenia
	 * @return true - jest poprawmy, false - nie jest dopuszczony
	 */
	private boolean sprawdzNr(String adr) {
		// With no pattern configured every number is accepted; with a pattern, a null address or
		// any matching error rejects the number.
		if(nry!=null) try {
			if(adr==null) return false;
			return nry.matcher(adr).matches();
		} catch (Exception E) {
			SZOBLogger.logln("[!][GSM] "+":" +E.getMessage());
			return false;
		}
		else return true;
	}
	
	/**Ilość wysłanych wiadomości od utworzenia modułu.*/
	private int Nsms = 0;
	/**Ilość wysłanych wiadomości w bieżącym dniu.*/
	private int Ndsms = 0;
	
	/**Formularz konfiguracyjny modułu.
	 * @return formularz */
	public static Atrybuty getForm() {
		// Defaults mirror the field initialisers: tlimit must be non-negative, limit 0 means no
		// daily limit, and proby is bounded to 1..10.
		ConfigUtil form = new ConfigUtil();
		form.addParametr("pol", "203.0.113.10:555");
		form.addParametrLabel("pol", "Połączenie");
		form.addParametrInfo("pol","Podaj port COM lub adres IP");
		form.addIntParametr("tlimit", 0, Integer.MAX_VALUE, 1000);
		form.addParametrLabel("tlimit", "Limit odp.[ms]");
		form.addParametrInfo("tlimit","Limit czasu na odpowiedź modemu w ms");
		form.addIntParametr("limit", 0, Integer.MAX_VALUE,0);
		form.addParametrInfo("limit", "Limit dzienny wysłanych wiadomośći. 0 - brak limitu");
		form.addIntParametr("proby", 1, 10, 3);
		form.addParametrLabel("proby","Próby");
		form.addParametrInfo("proby", "Ilość prób wysłania SMS w przypadku niepowodzenia");
		form.addParametr("kod");
		form.addParametrLabel("kod","Szybki kod");
		form.addParametrInfo("kod", "Szybki kod wysyłany pierwszego każdego miesiąca");
		form.addParametr("nry");
		form.addParametrLabel("nry","Nr dopuszczony");
		form.addParametrInfo("nry", "Numery telefonów z których SMSy będą przekazywane do systemu." +
				"Rozdzielane przecinkami lub \"|\", wyrarzenie regularne Puste: brak ograniczeń");
		form.addBoolParametr("sr", false);
		form.addParametrLabel("sr", "Raport doręczenia");
		form.addParametrInfo("sr","SMS'y wysyłane z raportem doręczenia");
		return form.getForm();
	}
	
	/**
	 * Wysłanie SMS'a.
	 * 
	 * @param odbiorca adresata
	 * @param tersc treść wiadomości
	 * @return true - SMS wysłany, false - nie wysłano
	 */
	@Override
	public boolean wyslijSMS(String odbiorca, String tersc) {
		// Holds the modem lock across connect and send. Unlike wyslij, it neither updates the
		// counters nor converts the text, and it reports failure as false instead of throwing. An
		// IOException triggers one reconnect attempt before returning false.
		synchronized (blokadaModemu) {
			try {
				if (modem == null) polaczenie();
			} catch (Exception E) {
				E.printStackTrace();
				return false;
			}
			try {
				modem.SMS(odbiorca, tersc);
				return true;
			} catch (IOException E) {
				try {
					polaczenie(); //spróbuj nawiązać połączenie
				} catch (Exception e) {}
				E.printStackTrace();
				return false;
			} catch (Exception E) {
				E.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * @param odbiorca adresata
	 * @param tersc treść wiadomości
	 * 
	 * @throws Exception gdy nie udało się wysłać wiadomości
	 * @return nr wiadomości
	 */
	public int wyslij(String odbiorca, String tersc) throws Exception {
		// Connects on demand, then sends the text after passing it through bezOgonkow. Both
		// counters rise only after modem.SMS returns, so a send that throws is not counted.
		synchronized (blokadaModemu) {
			if (modem == null) polaczenie();
			int nr = modem.SMS(odbiorca, pl.garnetra.modemgsm.ModemGSM.bezOgonkow(tersc));
			Ndsms++; //zwiększ licznik dziennego wysłania
			Nsms++; //zwiększ licznik wysłania
			return nr;
		}
	}

	public static void main(String[] args) {
		// Sends 100 numbered messages through wyslijSMS, using the connection and recipient from
		// the arguments or the built-in defaults.
		ModemGSM m = new ModemGSM(args.length > 0 ? args[0] : "10.10.1.36:5001");
		for(int i=0;i<100;i++) {
			m.wyslijSMS(args.length > 1 ? args[1] : "+48100200300", ""+(i+1)+". W zwiazku z niechcianym kontaktem prosze pilnie sie odczepic");
		}
	}

	@Override
	protected void ustawStan(Params p) {
		// The params are rebuilt from scratch on each call. With a modem they show its link data;
		// otherwise they hold the last connection error or a no-connection result. The sent
		// counters are added in both cases.
		p.clear();
		if(modem!=null) {
			p.set("stan", new Result());
			p.set("sygnal",new StringObj(Integer.valueOf(modem.sygnal)));
			p.set("status",new StringObj(String.valueOf(modem.status)));
			p.set("urzadzenie",new StringObj(modem.urzadzenie));
			p.set("ns",new StringObj(modem.ns));
		} else {
			if(bladPol!=null) p.set("stan", new Result(bladPol));
			else p.set("stan", new Result("Brak połączenia"));
		}
		p.set("wyslano",new StringObj(Integer.valueOf(Nsms)));
		p.set("wyslano_dzis",new StringObj(Integer.valueOf(Ndsms)));
	}

	@Override
	public Params getValue(Event e) {
		try {
			// These queries refresh the modem data before the status is built. An IOException
			// means the link is lost, so actionPerformed releases the port and posts the reconnect
			// event, and bladPol keeps the error for later status reads.
			if(modem!=null) {
				modem.getManufacturer();
				modem.getSerialNumber();
				modem.getStat();
				modem.zasieg();
			}
			ustawStan(stan);
		} catch (IOException ioE) {
			actionPerformed(null); //wywołaj erkacja zwalniającego port
			ustawStan(stan);
			bladPol = ioE;
		} catch (Exception E) {
			ustawStan(stan);
			stan.set("blad", new Result(E));
		}
		return stan;
	}

	@Override
	public void setValue(Event e) throws Exception {
		SZOBObj zlec = e.szobObj;
		// Requests without an object are ignored. Without a modem, the request is answered with
		// the last connection error or a no-connection result, and nothing is stored.
		if(zlec==null) return;
		if(modem==null) { //nie otwarto połączenia
			if(bladPol!=null) potwierdzZlecenie(e,new Result(bladPol));
			else potwierdzZlecenie(e,new Result("Brak połączenia"));
		} else {
			SMS sms = new SMS();
			sms.module = this;
			sms.source = e.source;			
			sms.type = 30;
			try {
				if(zlec.getValue("sms") != null) {
					String[] t = null;
					try { //dzielenie argumentsw
						String s = zlec.getValue("sms").toString();
						// The sms value is split at the first comma only, so "123,Hi, all" sends
						// "Hi, all" to 123. A value without a comma throws when the second part is
						// read, and the request is confirmed as an error with status 4.
						t = s.split("\\,",2);
					} catch (Exception E) {
						throw new IllegalArgumentException("Nieprawidłowy argument");
					}						
					postepZlecenia(e, new StringObj("Wysyłanie SMS ..."));
					sms.add = t[0];
					sms.text = t[1];
					sms.nr = wyslij(t[0], t[1]);
					sms.status = 3;
					//zapisz SMS w bazie danych
					bazaDanych(sms,false);
					potwierdzZlecenie(e,null);
				} else if(zlec.getValue("ussd")!=null) {
					sms.typ = "USSD";
					sms.text = zlec.getValue("ussd").toString();					
					postepZlecenia(e, new StringObj("Wysyłanie USSD ..."));
					// USSD requests use mode 1 here, while the monthly quick code uses 0; the
					// record is stored as type 30 with typ USSD and no address.
					modem.USSD(1, sms.text);
					sms.status = 3;
					//zapisz SMS w bazie danych
					bazaDanych(sms,false);
					potwierdzZlecenie(e,null);
				}
			} catch (Exception E) {
				// An IOException also records bladPol and triggers release and reconnection. Every
				// failure is written to sms_wy with its exception and confirmed to the requester
				// with it.
				if(E instanceof IOException) {
					bladPol = E; //błąd połączenia
					actionPerformed(null); //wywołaj erkacja zwalniającego port
				}
				sms.status = 4;
				sms.blad = E;
				//zapisz SMS w bazie danych
				bazaDanych(sms,false);
				potwierdzZlecenie(e, new Result(E));
			}
		}
	}
	
	@Override
	public void close() {
		super.close();
		try {
			// Interrupting wakes the retry thread from its wait and ends it through
			// InterruptedException; when no thread exists, the resulting exception is ignored.
			lacznik.interrupt();
		} catch (Exception e) {
		}
	}

	@Override
	public void smsDelivered(pl.garnetra.modemgsm.SMS sms) {
		// An incoming SMS becomes an event only when sprawdzNr accepts the sender. Every received
		// message, accepted or rejected, still appears in the odebrane status and is passed to
		// bazaDanych, with the modem's timestamp as data_org.
		SMS smsEv = new SMS();
		smsEv.add = sms.add;
		smsEv.text = sms.text;
		smsEv.source = Klient.getSystemKlient();
		smsEv.time = System.currentTimeMillis();
		Params prm = new Params();
		prm.set("data_org", new StringObj(sms.timestamp));
		smsEv.object = prm;
		if(sprawdzNr(sms.add)) {
			sendEvent(smsEv);
		} else {
			SZOBLogger.logln("[*][GSM] "+"SMS "+sms.add+" odrzucony");
		}
		ustawStan(stan);	
		Params p;
		// odebrane is reused when present, so the latest text and sender overwrite earlier ones
		// before the status is pushed with wyslijStan.
		if(stan.get("odebrane") instanceof Params) {
			p = (Params)stan.get("odebrane");
		} else {
			p = new Params();
			stan.set("odebrane",p);
		}
		p.set("sms.tekst", new StringObj(sms.text));
		p.set("sms.add", new StringObj(sms.add));
		super.wyslijStan(stan, 0);
		bazaDanych(smsEv,false);
		SZOBLogger.logln("[.][GSM] "+"SMS >]");
	}

	@Override
	public void cbmDelivered(pl.garnetra.modemgsm.ModemGSM.CBM cbm) {
		// Cell broadcasts are forwarded without the number check, and the message id serves as the
		// address.
		SMS smsEv = new SMS();
		smsEv.typ = "CBM";
		smsEv.add = cbm.mid;
		smsEv.text = cbm.text;
		smsEv.source = Klient.getSystemKlient();
		smsEv.time = System.currentTimeMillis();
		sendEvent(smsEv);
		bazaDanych(smsEv,false);
	}

	@Override
	public void srDelivered(pl.garnetra.modemgsm.ModemGSM.SR sr) {
		// The report's status code and reference fill status and nr, the same nr field that wyslij
		// fills when a message is sent.
		SMS smsEv = new SMS();
		smsEv.typ = "SR";
		smsEv.add = sr.ra;
		smsEv.text = null;
		smsEv.source = Klient.getSystemKlient();
		smsEv.time = System.currentTimeMillis();
		smsEv.status = sr.st;
		smsEv.nr = sr.mr;
		ustawStan(stan);	
		Params p;
		if(stan.get("odebrane") instanceof Params) {
			p = (Params)stan.get("odebrane");
		} else {
			p = new Params();
			stan.set("odebrane",p);
		}
		p.set("sr",new StringObj(sr));
		super.wyslijStan(stan, 0);
		sendEvent(smsEv);
		bazaDanych(smsEv,false);
	}

	@Override
	public void ussdDelivered(pl.garnetra.modemgsm.ModemGSM.USSD ussd) {
		// The address is the text form of ussd.m; the reply is forwarded without the number check
		// and also shown in odebrane.
		SMS smsEv = new SMS();
		smsEv.typ = "USSD";
		smsEv.add = String.valueOf(ussd.m);
		smsEv.text = ussd.str;
		smsEv.source = Klient.getSystemKlient();
		smsEv.time = System.currentTimeMillis();
		ustawStan(stan);	
		Params p;
		if(stan.get("odebrane") instanceof Params) {
			p = (Params)stan.get("odebrane");
		} else {
			p = new Params();
			stan.set("odebrane",p);
		}
		p.set("ussd",new StringObj(ussd.str));
		super.wyslijStan(stan, 0);
		sendEvent(smsEv);
		bazaDanych(smsEv,false);
	}

	@Override
	public void newConn(Connection conn) {
	}

	@Override
	public Connection getConn() {
		// Returns null until polaczenieBD has resolved a connector.
		if(baza!=null) return baza.getConn();
		return null;
	}

	@Override
	public LacznikBazy getLacznik() {
		return baza;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Called by the modem as its action listener, and by getValue and setValue on IO errors.
		// The port is released at once; reconnection is left to the event thread through a type -1
		// level 1 event with priority 99, which starts the retry thread.
		zwolnijPol();
		Event ev = new Event((byte) -1);
		ev.priorytet = 99;
		ev.module = this;
		ev.level = 1;
		eventOccurred(ev);
	}
	
	/**
	 * Łącznik połączenia z modemem.
	 */
	class LacznikModemu extends Thread {
		public LacznikModemu() {
			setName("Łącznik-Modemu");
			setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			try {
				// Waits start at 500 ms and double after each failed attempt while below 600000:
				// 500, 1000, ... 512000, then 1024000 ms, which stays fixed. wait on this thread
				// serves only as an interruptible pause.
				int t = 500;
				while(true) {
					try { //utwórz połączenie
						polaczenie();
						break;
					} catch(Exception E) { //nie udało się nawiąć połączenia - zwolnij port - zatrzymaj na tmo
						zwolnijPol();
						synchronized (this) {
							wait(t);
						}
						if(t<600000) t *=2;
					}
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				// Clearing the field in finally, after success or interruption, lets lacznik()
				// start a fresh thread later.
				lacznik = null;
			}
		}
	}
}
