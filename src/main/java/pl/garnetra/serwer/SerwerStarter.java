/*
 * Boots the server from the loaded configuration. It sets the default locale, picks a plain Serwer
 * or a SerwerSystemu, publishes it as Serwer.instance and binds Minutnik to it. The order of steps
 * matters: the internet test is set before init, "ha." schedule keys are parsed into
 * serwer.harmonogramy after init, and modules named in the configuration are created only where
 * init left no receiver of that class. Only then do the timer tasks start and the licence get
 * checked, and two start events are distributed last. Prefixed keys reach module attributes
 * through dodajParamery.
 */
package pl.garnetra.serwer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import pl.zensalia.licencja.Licencja;
import pl.garnetra.Atrybuty;
import pl.garnetra.HarmKalendarz;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Teksty;
import pl.garnetra.object.Harm;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.Minutnik;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.SystemEvent;
import pl.garnetra.system.modul.Alarmy;
import pl.garnetra.system.modul.BazaDanych;
import pl.garnetra.system.modul.BazaDerby;
import pl.garnetra.system.modul.Brama;
import pl.garnetra.system.modul.BramaREST;
import pl.garnetra.system.modul.Email;
import pl.garnetra.system.modul.PamiecLicznikow;
import pl.garnetra.system.modul.PlaySMS;
import pl.garnetra.system.modul.Raporty;
import pl.garnetra.system.modul.SerwerLicznikow;

/**
 * Uruchamia serwer, konfiguruje go, ladowane moduly, wczytuje dane cofniguracyjne.
 * 
 */
public class SerwerStarter {
  /**
   * Configuration from SZOBSystem.konf(), read by every loading step; ladujModulyZKonf removes
   * "sy.harm" from it.
   */
  Properties konf;
  ServerSocket serw;
  /**
   * Server being started; cleared once startup finishes.
   */
  Serwer serwer;
  
  public SerwerStarter() { }
  
  /**
   * Returns after only a log message when the configuration cannot be loaded; nothing else is
   * started.
   */
  public void run() throws Exception {
    konf = SZOBSystem.konf();
    if (konf==null) {
      log("Blad podczas ladowania konfiguracji z pliku \"serwer.conf\". Uruchomienie niepowiodlo sie.");
      return;
      }
    // The language keys are tried in the order jezyk, language, locale, and the first one present
    // sets the JVM default Locale before Teksty is created below.
    String p = konf.getProperty("jezyk");
    if (p == null) p = konf.getProperty("language");
    if (p == null) p = konf.getProperty("locale");
    if (p != null) Locale.setDefault(new Locale(p));

    Teksty t = new Teksty();
    log(t.tekst("powitanie"));
    
    // Only the exact value "0" selects the plain Serwer; an absent key or any other value gives
    // SerwerSystemu.
    if ("0".equals(konf.getProperty("SerwerSystemu")))
      serwer = new Serwer(konf);
    else serwer = new SerwerSystemu(konf);
    try {
      
      // Published as the static instance and handed to Minutnik before init runs.
      Serwer.instance = serwer;
      Minutnik.getInstance(serwer);
      
      //----- wczytywanie po kolei wszystkich komponentow konieczny dla serwera---<
      
      p = konf.getProperty("inettest");
      // Without an "inettest" key a placeholder test is used; otherwise a URL-based test is built
      // from the key's value.
      if (p==null) serwer.inetTest = InetTest.atrapa();
      else serwer.inetTest = InetTest.testPrzezURL(p, 1000, serwer);
      
      serwer.init();
      // Schedules are loaded after init and logged grouped by name; unnamed numbered entries sit
      // under the null key and print as "#>".
      ladujHarmonogramy();
      
      if (! serwer.harmonogramy.isEmpty()) {
        SZOBLogger.logln("Harmonogramy systemowe:");
        serwer.harmonogramy.entrySet().forEach(e -> {
          SZOBLogger.logln("#"+(e.getKey()==null ? "" : e.getKey())+">");
          e.getValue().forEach(h -> SZOBLogger.logln(h));
        });
      }
      // Modules from the configuration come after init, so a module already registered during init
      // keeps its place and the matching configuration block is skipped.
      ladujModulyZKonf();
      
      // Timer tasks are started only after every module has been loaded.
      Minutnik.getInstance().uruchomZadania();
      
      // A missing or expired licence is only logged and an expired one stays set; a licence whose
      // Nazwa is not "szob" is logged and discarded, leaving Serwer.lic null.
      Serwer.lic = Licencja.daj();
      if (Serwer.lic == null) log("[*] Brak licencji");
      if (Serwer.lic != null && !Serwer.lic.sprwadzWaznosc()) log("[*] Licencja nieaktualna");
      if (Serwer.lic != null && !"szob".equals(Serwer.lic.Nazwa)) {
        log("[*] Nieprawidłowa licencja ("+Serwer.lic.Nazwa+")");
        Serwer.lic = null;
      }
            
  	  // A started event goes out first, then a START_SYSTEMU system event from the system client
  	  // carrying text such as "Nazwa:<name>,Wersja:<version>".
  	  serwer.distribute(Event.systemStartedEvent());
      StringBuilder info = new StringBuilder();
      info.append("Nazwa:").append(serwer.getName()).append(',');
      info.append("Wersja:").append(SZOBSystem.wer());
      serwer.distribute(Event.systemEventEvent(Klient.getSystemKlient(), info.toString(), (byte) 0, null, 0, SystemEvent.START_SYSTEMU, 0));
	  
      // The field is cleared; the server stays reachable through Serwer.instance.
      serwer = null;
  	  } catch (Exception ex) {
      // Any exception during startup is logged with its stack trace, and then the server is shut
      // down through koniec.
      SZOBLogger.logln("[!!] Błąd krytyczny");
      SZOBLogger.logln(ex);
      SZOBLogger.drukujStos(ex);
      serwer.koniec();
  	  }
    
    }
  
  /**
   * Each block creates one module with zrodlo=1 and a KonfOb with a fixed number from 101 to 109,
   * and registers it through laduj. A block runs only when no receiver of that class exists and
   * its trigger key is set. The log line prints the number, the name and the simple class name,
   * e.g. "Moduł #102 BazaDanych BazaDerby (serwer.conf)".
   */
  private void ladujModulyZKonf() throws Exception {

    //-----Utworz/laduj modul bazy danych / archiwa wg. serwer.conf-----<
    List<EventReceiver> r = serwer.getReceiver(Archiwum.class);  
    // A database module is created only when no Archiwum receiver exists; each array lists
    // alternative key names for one setting.
    if (r.isEmpty()) {
      String[] dburl = {"bd.url", "dburl"};
      String[] dbdrv = {"bd.driver", "dbdriver"};
      String[] dbuser = {"bd.uzy", "dbuser", "bd.user"};
      String[] dbpass = {"bd.haslo", "dbpass", "bd.pass"};

      // Only this exact embedded Derby URL selects BazaDerby, which creates the database before
      // laduj; its driver is fixed to the embedded Derby driver whatever the driver keys say.
      if ("jdbc:derby:bd;create=true".equals(serwer.getProperty(dburl))) {
        BazaDerby srvM;
        srvM = new BazaDerby();           srvM.zrodlo=1;
        
        KonfOb confB = new KonfOb("BazaDanych", "pl.garnetra.system.modul.BazaDerby");
        confB.konf = new Atrybuty();  confB.nr=102;
        confB.konf.ustaw("url", "jdbc:derby:bd;create=true");
        confB.konf.ustaw("dbdriver", "org.apache.derby.jdbc.EmbeddedDriver");
        confB.konf.ustaw("user", serwer.getProperty(dbuser));
        confB.konf.ustaw("pass", serwer.getProperty(dbpass));
        // The whole server configuration is added to the module attributes as well.
        confB.konf.wstaw(konf);
        
        srvM.utworzBaze();
        
        srvM.laduj(serwer, confB);
        SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
        }
      else
     
      if (serwer.getProperty(dburl) != null) {
        // Any other database URL uses the generic BazaDanych; "bd."-prefixed keys are also copied
        // under their stripped names, so "bd.url" also lands as "url".
        BazaDanych bdM;  bdM = new BazaDanych();  bdM.zrodlo=1;
        
        KonfOb confB = new KonfOb("BazaDanych", "pl.garnetra.system.modul.BazaDanych");
        confB.konf = new Atrybuty();  confB.nr=102;
        confB.konf.ustaw("url", serwer.getProperty(dburl));
        confB.konf.ustaw("dbdriver", serwer.getProperty(dbdrv));
        confB.konf.ustaw("user", serwer.getProperty(dbuser));
        confB.konf.ustaw("pass", serwer.getProperty(dbpass));
        dodajParamery(konf, confB.konf, "bd.");
        confB.konf.wstaw(konf);
        
        bdM.laduj(serwer, confB);
        SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
        }

      }

    
    //-----Uruchom brame SZOB wg. serwer.conf-----<
    if (serwer.getReceiver(Brama.class).isEmpty() 
      && (konf.getProperty("br.port") != null || konf.getProperty("port") != null)) {
      // The gateway is built when no Brama receiver exists and either "br.port" or "port" is set.
      Brama srvM;
      srvM = new Brama();               srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("Brama", "pl.garnetra.system.modul.Brama");
      confB.konf = new Atrybuty();  confB.nr=101;
      confB.konf.ustaw("nazwa", String.valueOf(konf.getProperty("name")));
      confB.konf.ustaw("port", String.valueOf(konf.getProperty("port")));
      dodajParamery(serwer.conf, confB.konf, "br.");
      srvM.laduj(serwer, confB);
      // The gateway is also kept in serwer.brama, besides being registered as a module.
      serwer.brama = srvM;
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }

    //-----generuj serwer liczników-----<
    if (konf.getProperty("sl.port") != null && serwer.getReceiver(SerwerLicznikow.class).isEmpty()) {
      SerwerLicznikow srvM;
      srvM = new SerwerLicznikow();     srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("SerwerLicznikow", "pl.garnetra.system.modul.SerwerLicznikow");
      confB.konf = new Atrybuty();  confB.nr=103;
      // "sl.tlimit" becomes "timeout"; dodajParamery then adds every "sl." key stripped, so
      // "sl.port" becomes "port".
      confB.konf.ustaw("timeout", konf.getProperty("sl.tlimit"));
      dodajParamery(konf, confB.konf, "sl.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    //-----generuj synchronizacje-----<
    if (konf.getProperty("sy.harm") != null && serwer.getReceiver(PamiecLicznikow.class).isEmpty()) {
      PamiecLicznikow srvM;
      srvM = new PamiecLicznikow();         srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("Synchronizacja", "pl.garnetra.system.modul.PamiecLicznikow");
      confB.konf = new Atrybuty();  confB.nr=104;
      // "sy.harm" is converted by harm(), e.g. "6:30" becomes "?,6,30,?", and the key is removed
      // before dodajParamery so that the raw value cannot overwrite "harm".
      confB.konf.ustaw("harm", harm(konf.getProperty("sy.harm")));
      konf.remove("sy.harm");
      dodajParamery(konf, confB.konf, "sy.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    //-----generuj email-----<
    if (konf.getProperty("em.smtp") != null && serwer.getReceiver(Email.class).isEmpty()) {
      Email srvM;
      srvM = new Email();         srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("Email", "pl.garnetra.system.modul.Email");
      confB.konf = new Atrybuty();  confB.nr=105;
      // "em." keys are mapped to mail.smtp.* names; dodajParamery afterwards also copies them
      // under stripped names, e.g. "em.smtp" as "smtp".
      confB.konf.ustaw("mail.smtp.auth", konf.getProperty("em.smtp.auth"));
      confB.konf.ustaw("mail.smtp.auth.user", konf.getProperty("em.uzy"));
      confB.konf.ustaw("mail.smtp.auth.pass", konf.getProperty("em.haslo"));
      confB.konf.ustaw("mail.smtp.host", konf.getProperty("em.smtp"));
      confB.konf.ustaw("mail.smtp.port", konf.getProperty("em.smtp.port"));
      dodajParamery(konf, confB.konf, "em.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    //-----generuj REST-----<
    if (konf.getProperty("re.port") != null && serwer.getReceiver(BramaREST.class).isEmpty()) {
      BramaREST srvM;
      srvM = new BramaREST();         srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("REST", "pl.garnetra.system.modul.BramaREST");
      confB.konf = new Atrybuty();  confB.nr=106;
      dodajParamery(konf, confB.konf, "re.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    //-----generuj raporty-----<
    if (!"0".equals(konf.getProperty("ra"))
    && serwer.getReceiver(Raporty.class).isEmpty()) {
      Raporty srvM;
      srvM = new Raporty();         srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("Raporty", "pl.garnetra.system.modul.Raporty");
      confB.konf = new Atrybuty();  confB.nr=107;
      dodajParamery(konf, confB.konf, "ra.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    //-----generuj alarmy-----<
    if (serwer.getReceiver(Alarmy.class).isEmpty()
    && (konf.getProperty("al")     != null 
    ||  konf.getProperty("al.email") != null 
    ||  konf.getProperty("al.tel") != null 
    ||  konf.getProperty("al.r0.ob") != null 
    ||  konf.getProperty("al.r1.ob") != null)) {
      Alarmy srvM;
      srvM = new Alarmy();              srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("Alarmy", "pl.garnetra.system.modul.Alarmy");
      confB.konf = new Atrybuty();  confB.nr=108;
      dodajParamery(konf, confB.konf, "al.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
        
    //-----generuj PlaySMS-----<
    if (serwer.getReceiver(PlaySMS.class).isEmpty()
    && konf.getProperty("sm.wsurl") != null) {
      PlaySMS srvM;
      srvM = new PlaySMS();              srvM.zrodlo=1;
      
      KonfOb confB = new KonfOb("PlaySMS", "pl.garnetra.system.modul.PlaySMS");
      confB.konf = new Atrybuty();  confB.nr=109;
      dodajParamery(konf, confB.konf, "sm.");
      srvM.laduj(serwer, confB);
      SZOBLogger.logln("Moduł #"+confB.nr+"\t"+confB.name+"\t"+confB.type.substring(confB.type.lastIndexOf(".")+1)+"\t(serwer.conf)");
      }
    
    
    }
  
  /**
   * The character after "ha." decides the kind of entry. A letter gives a named schedule named by
   * the text up to the last dot, e.g. "ha.noc.1" and "ha.noc" both give "noc". A digit gives an
   * unnamed entry such as "ha.1", and any other character is ignored. A failing entry, including
   * the bare key "ha.", is logged and the loop goes on.
   */
  private void ladujHarmonogramy() {
    serwer.conf.entrySet().stream().filter(e -> e.getKey().toString().startsWith("ha."))
      .forEach(e -> {
        String k = e.getKey().toString();
        try {
          if (Character.isLetter(k.charAt(3))) {
            String nazwa;
            if (k.lastIndexOf('.') > 3) nazwa = k.substring(3, k.lastIndexOf('.'));
            else nazwa = k.substring(3);
            dodajDoListyHarmonogramow(nazwa, parsujWpisHarm(e.getValue().toString()));
            } 
          else if (Character.isDigit(k.charAt(3))) {
            dodajDoListyHarmonogramow(null, parsujWpisHarm(e.getValue().toString()));
            }
        } catch (Exception E) {
          SZOBLogger.logln("[!] Nieprawidłowy harmonogram systemowy dla klucza \""+k+"\"");
        }
        
        });
    }
  /**
   * A value starting with "#brak" is split on commas after its first 6 characters, and each item
   * becomes a HarmSystemowy with bit 2 set in typ. Any other value is passed whole to the
   * HarmSystemowy constructor.
   */
  private Harm[] parsujWpisHarm(String s) {
    if (s.startsWith("#brak")) {
      String[] t = s.substring(6).split("\\,");
      int L = t.length;
      Harm[] harmy = new Harm[L];
      for (int i=0; i<L;i++) {
        // An item is trimmed only when its first character is not a letter or digit, e.g. " X"
        // after ", ".
        if (!Character.isLetterOrDigit((t[i].charAt(0)))) t[i] = t[i].trim();
        Harm h = new HarmSystemowy();
        h.typ |= 2;
        // A negative pobierzDT result means the item is read as a date range; otherwise it is a
        // single day value stored in dtyg.
        int dt = HarmKalendarz.pobierzDT(t[i]);
        if (dt<0) {
          Date[] d = Harm.czytajDaty(t[i]);
          h.data0 = d[0];
          h.data1 = d[1];
          } else {
          // The range runs from the epoch to the largest Date, so only dtyg limits it.
          h.data0 = new Date(0);
          h.data1 = new Date(Long.MAX_VALUE);
          h.dtyg = new byte[] { (byte) dt };
          }
        harmy[i] = h;
        }
      return harmy;
      } else {
      return new Harm[] { new HarmSystemowy(s, null) };
      }
    }
  /**
   * Appends to the existing list for the name, or creates one sized at twice the array; unnamed
   * schedules arrive with a null name.
   */
  private void dodajDoListyHarmonogramow(String nazwa, Harm[] harmy) {
    List<Harm> l;
    if (serwer.harmonogramy.containsKey(nazwa)) l = serwer.harmonogramy.get(nazwa);
    else {
      l = new ArrayList<>(harmy.length*2);
      serwer.harmonogramy.put(nazwa, l);
      }
    int L = harmy.length;
    for (int i=0; i<L; i++)
      l.add(harmy[i]);
    }
  
  /**
   * Turns "g:m" into "?,g,m,?", e.g. "6:30" gives "?,6,30,?" and "6:30:00" gives the same;
   * non-numeric parts give null, and text without a colon is returned unchanged.
   */
  private String harm(String harm) {
    if (harm.contains(":")) {
      try {
        String[] T = harm.split("\\:");
        int g = Integer.parseInt(T[0]);
        int m = Integer.parseInt(T[1]);
        return "?,"+g+","+m+",?";
        } catch(Exception E) {
          return null;
        }
      } else return harm;
    }
  /**
   * Copies every key starting with the prefix into the attributes with the prefix stripped, e.g.
   * "sl.port" to "port"; the value is passed on as the original object.
   */
  private void dodajParamery(Properties pobierz, Atrybuty dodaj, String prefiks) {
    pobierz.forEach((k,w) -> {
      if (k.toString().startsWith(prefiks)) {
        String klucz = k.toString().substring(prefiks.length());
        dodaj.ustaw(klucz, w);
        }
      });
    }
    
  //--------------------------------------------------------------------<  
  public static void restart() {
    
    }
  /**
   * Command-line arguments are not used.
   */
  public static void main(String[] args) throws Exception {
  	SerwerStarter SS = new SerwerStarter();
    SS.run();
    }
  
  public static void log(Object O) {
    SZOBLogger.logln(O);
    }
}
