/*
 * Central hub for connected clients: it keeps a concurrent map of clients keyed by a sequential
 * number, tells clients about each other's arrival and departure, routes Message and BaseObject
 * traffic, and turns incoming SZOBObj values into events for the listener list. Users are checked
 * against the uzytkownik table (or the configured admin password), and agent presence is written
 * to the agenty table. A failed agenty write sets bladBazy, and the next connection passed to
 * newConn then resynchronises the whole table. distribute also stops, restarts or adds modules for
 * configuration events 32 and 33 and replies to the requesting client. The constructor only stores
 * the settings; init must run to create the database link, while the JDBC connection itself
 * arrives only through newConn.
 */
package pl.garnetra.serwer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import pl.zensalia.licencja.Licencja;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.KlientManager;
import pl.garnetra.agent.Konfiguracja;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.agent.Wyjscie;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Harm;
import pl.garnetra.object.Login;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.Null;
import pl.garnetra.object.Param;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventListener;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.modul.Brama;

/**
 * Acts as event distributor, database client, configuration source and output channel at once, so
 * modules and clients reach settings, the connection and each other through this one object.
 */
public class Serwer implements EventDistributor , KlientBazy , Konfiguracja , Wyjscie {
    /**
     * Shared text for rejected credentials, returned by login and raised by pobierzDaneUzy when no
     * row matches.
     */
    private static final String NIEPRAWIDŁOWE_DANE = "Nieprawidłowe dane autoryzacyjne.";
    /**
     * Keys are the nrkli values given out by dodajKlienta; type 6 clients are stored here too but
     * are never announced to others.
     */
    public Map<Integer,Klient> klients = new ConcurrentHashMap(); // klient z zamknietym laczem usuwa sie podczas przegladania mapy (sprawdzLacza, sendObject)
    /**
     * One Null instance reused as the probe that sprawdzLacza sends to every client.
     */
    private Null nullObj = new Null() ;
    /**
     * Settings passed to the constructor; setProperty writes the whole set back to serwer.conf.
     */
    protected Properties conf ;
    /**
     * Stays null until newConn is called; login and pobierzDaneUzy check for null, while the
     * agenty helpers rely on exceptions to set bladBazy.
     */
    private Connection conn ;
    /**
     * Listeners in registration order; distribute calls them in this order before doing its own
     * handling, and addEventListener keeps receiver names unique.
     */
    protected ArrayList<EventListener> el = new ArrayList<>(5) ;
    /**
     * Reflects only the latest agenty read or write, because every helper first clears it and sets
     * it only on an exception; newConn uses it to decide on a full resync.
     */
    private boolean bladBazy = false ;

    /**
     * Only ever incremented, so the first client is 1 (AgentSerwer.NRKLI + 1 on an agent's local
     * port) and numbers are not reused while the server runs. Message.toKli relies on them being
     * positive.
     */
    protected int nrKli = 0 ;
    public LacznikBazy baza ;
    public ObjectManager objMan ;
    /**
     * Password for the built-in account named "admin"; when set, that account never touches the
     * database.
     */
    public String admin ;
    public static Licencja lic ;
    /**
     * First Brama registered through addEventListener; later ones are added as listeners but do
     * not replace it.
     */
    public Brama brama ;
    public static Serwer instance ;
    public InetTest inetTest ;
    public final Map<String, List<Harm>> harmonogramy = new HashMap();
    
    /**
     * Only stores the settings; init must be called before the database link or ObjectManager
     * exist.
     */
    public Serwer(Properties conf) {
        this.conf = conf ;
    }

    /**
     * Each part is optional: the database link is built only when dburl is set, and the
     * ObjectManager with its server objects only when an ObjectManager key exists, whatever its
     * value.
     */
    public void init()
    {
        String drv = conf.getProperty("dbdriver");
        String url = conf.getProperty("dburl");
        String user = conf.getProperty("dbuser");
        String pass = conf.getProperty("dbpass");
        
        if(url != null) baza = LacznikBazy.lacznik(url, user, pass, drv, this);
        if(conf.getProperty("ObjectManager")!= null) 
        {
            objMan = new ObjectManager(this);
            new ObiektySerwera(this);
        }
    }
    
    /**
     * Throws when no licence is loaded or it has expired; the limit checks below build on this.
     */
    public static void sprwadzWaznoscLicencji() throws Exception{
        if(lic == null) throw new Exception("Brak licencji");
        if(!lic.sprwadzWaznosc()) throw new Exception("Licencja nieaktualna");

    }
    
    /**
     * Parametry[0] is the object limit, -1 meaning unlimited; with a limit of 50, n = 50 passes
     * and n = 51 throws.
     */
    public static void sprwadzLicObiekty(int n) throws Exception{
        sprwadzWaznoscLicencji();
        if(lic.Parametry[0] != -1
        && lic.Parametry[0] < n) throw new Exception("Obraniczenie licencji. Maksymalna liczba obiektów: "+lic.Parametry[0]);

    }
    
        
    /**
     * Same rule as the object limit, applied to Parametry[1] for the number of users.
     */
    public static void sprwadzLicUzytkownicy(int n) throws Exception{
        sprwadzWaznoscLicencji();
        if(lic.Parametry[1] != -1
        && lic.Parametry[1] < n) throw new Exception("Obraniczenie licencji. Maksymalna liczba użytkowników: "+lic.Parametry[1]);

    }

    /**
     * Unlike the other checks, a missing licence lets any client count through, and validity is
     * not checked; only Parametry[2] is compared.
     */
    public static void sprwadzLicKlienci(int n) throws Exception{
        if(lic == null) return;
        if(lic.Parametry[2] != -1
        && lic.Parametry[2] < n) throw new Exception("Obraniczenie licencji. Maksymalna liczba klientów: "+lic.Parametry[2]);

    }


    /**
     * Logout notice and logout event go out only when the client was still in the map and is not
     * type 6, so a second removal sends nothing; the agenty update runs for any non-type-6 client,
     * although baza acts only on type 0.
     */
    public synchronized void usunKlienta(Klient k) {
        try{
            if(klients.remove(k.nrkli) != null &&
               k.type != 6) { // klient zarejestrowany
                Logout logo = k.getLogout();
                sendObject(logo) ;
                distribute(Event.klientLogoutEvent(k));
                SZOBLogger.logln("[.] Odłączony: "+k);
                SZOBLogger.logln(klients);

            }
            if(k.type != 6) {
                baza(k, false) ;
            }
        }
        catch(Exception E)
        {
          SZOBLogger.logln("Problem przy usuwaniu klienta:"+E.toString());
        }
    }


    /**
     * Fills uzy from the matching uzytkownik row through KlientManager.pobierzZWyniku; failures,
     * including a missing row or connection, are only logged and leave uzy as it was.
     */
    public void pobierzDaneUzy(Uzytkownik uzy)
    {
        if(admin != null && "admin".equals(uzy.name)
        && admin.equals(uzy.pass))
        { // uzy jest adminem
                
            // The admin check compares the plain password with the admin setting and skips the
            // database entirely.
            Uzytkownik.getAdminInstance(uzy);
            return;
        }
        
        try {
            if(conn == null)throw new Exception("Brak połączenia z bazą danych");

            PreparedStatement ps=null ;
            ResultSet rs=null ;

            try {
                String q = "SELECT nruzy,imie,nazwisko,status,login,haslo,telefon,email,inne,grupa,typ FROM uzytkownik " +
                           "WHERE login = ? AND haslo = ? and typ=?" ;
                ps = conn.prepareStatement(q) ;
                ps.setString(1,uzy.name) ;
                ps.setString(2,uzy.pass) ;
                ps.setShort(3,(short)uzy.type) ;
                rs = ps.executeQuery();
                // A missing row is turned into an exception so that the inner catch logs it like
                // any other lookup failure.
                if(!rs.next())throw new Exception(NIEPRAWIDŁOWE_DANE) ;
                KlientManager.pobierzZWyniku(rs,conn,true,uzy);
            }
            catch(Exception E)
            {
                E.printStackTrace();
                SZOBLogger.logln("Pobieranie danych uzytkownika "+E) ;
            }
            finally
            {
                try{ps.close() ;rs.close();}catch(Exception ExCE){}
            }
        }
        catch(Exception E)
        {
            E.printStackTrace();
            SZOBLogger.logln("Pobieranie danych uzytkownika"+E) ;
        }
    }

    /**
     * Synchronized with usunKlienta so numbering and the Login exchange never interleave with a
     * removal.
     */
    public synchronized void dodajKlienta(Klient k) {
        k.nrkli = ++ nrKli ;
        if(k.type != 6)
        {
            // The Login exchange runs before the put below, so the new client receives Login
            // objects only for the others and not for itself; a failure with one peer is logged
            // and the loop continues.
            klients.forEach((nr, kli) -> {
                    try {
                        kli.sendObject(new Login(k)) ;
                        k.sendObject(new Login(kli)) ;
                    }
                    catch(Exception e)
                    {
                      SZOBLogger.logln("Problem przy dodawaniu klienta:" + e.toString());
                    }
            }) ;
        }
        klients.put(k.nrkli,k) ;
        // User data is loaded after the client is in the map, so the login event listeners see a
        // registered client with its account details filled in.
        if(k.type != 6) {
            pobierzDaneUzy(k) ;
            distribute(Event.klientLoginEvent(k)) ;
            baza(k, true);
        }
    }

    public boolean obecny(String nazwa)
    {
        // Only type 0 clients count, so a non-agent client with the same name does not make an
        // agent look present.
        return klients.values().stream().anyMatch(k -> (k.type == 0 && k.name.equals(nazwa)));
    }

    /**
     * Reports whether any agenty row has this name; a database error returns false and sets
     * bladBazy, so baza then tries an insert.
     */
    private boolean jestWpis(Klient k) {
        PreparedStatement ps=null ;
        ResultSet rs=null ;
        bladBazy = false;
        int i;
        try {
            String Q = "SELECT * FROM agenty WHERE nazwa = ?" ;
            ps = conn.prepareStatement(Q) ;
            ps.setString(1,k.name) ;
            rs = ps.executeQuery();
            i = 0 ;
            while(rs.next())
              i++ ;

           ps.close();
           rs.close();

           if(i <= 0) {
                 return false;
            } else {
              return true;
            }
        }catch(Exception E) {
            bladBazy = true;
            try{ps.close() ;rs.close();}catch(Exception ExCE){}
            return false;
        }
    }

    /**
     * Inserts a presence row with the client's info properties as text (null when there are none)
     * and the database's current time.
     */
    private void dodajWpis(Klient k, boolean obec) {
        PreparedStatement ps=null ;
        ResultSet rs=null ;
        bladBazy = false;
        try {
        String Q = "INSERT INTO agenty( nazwa , lacze , data , obecny)" +
                    " VALUES ( ? , ? , NOW() , ?)" ;
        ps = conn.prepareStatement(Q) ;
        ps.setString(1,k.name) ;
        Properties info ;
        ps.setString(2, (info = k.getInfo()) == null ? null : info.toString()) ;
        ps.setBoolean(3, obec) ;
        ps.executeUpdate();
        ps.close() ;
        }
        catch(Exception E)
        {
          bladBazy = true;
        }
        try{ps.close() ;rs.close();}catch(Exception ExCE){}
    }

    /**
     * Updates connection info, timestamp and presence flag on every row with the client's name.
     */
    private void ustawWpis(Klient k, boolean obec) {
        PreparedStatement ps=null ;
        ResultSet rs=null ;
        bladBazy = false;
        try {
        String Q = "UPDATE agenty SET lacze = ? , data = NOW() , obecny = ? " +
                    "WHERE nazwa = ?" ;
        ps = conn.prepareStatement(Q) ;
        Properties info ; ps.setString(1,(info = k.getInfo()) == null ? null : info.toString()) ;
        ps.setBoolean(2,obec) ;
        ps.setString(3,k.name) ;
        ps.executeUpdate();
        ps.close() ;
        }
        catch(Exception E)
        {
          bladBazy = true;
        }
        try{ps.close() ;rs.close();}catch(Exception ExCE){}
    }
    
    /**
     * Only type 0 clients (agents) are recorded; insert or update is chosen by jestWpis.
     */
    private void baza(Klient k,boolean obecny)
    {
        if(k.type == 0)
        {
            try {
                if(! jestWpis(k)) dodajWpis(k,obecny) ;
                else ustawWpis(k, obecny);
            
            }
            catch(Exception E)
            {
                SZOBLogger.logln("Dodawanie wpisu o obecnosci agenta do bazy: \n"+E);
            }
        }
    }
    
    /**
     * Resynchronises agenty after a database failure: every client in the map is written as
     * present, then every other name is marked absent in one UPDATE.
     */
    private void bazaUaktualnij()
    {
        StringBuilder in = new StringBuilder("IN ( ");
        List<String> nazwy = new ArrayList<>();
        for(Iterator<Klient> it = klients.values().iterator(); it.hasNext();)
        {
            try {
                Klient k = it.next();
                in.append("?") ;
                nazwy.add(k.name);
                // Builds one placeholder per client; with clients A and B the clause becomes "IN (
                // ? , ? )", bound in the same order from nazwy.
                if(it.hasNext()) in.append(" , ") ;
                else in.append(" ");
                if(jestWpis(k)) ustawWpis(k,true) ;
                else dodajWpis(k,true) ;
            }
            catch(Exception e) {
            }
        }
        in.append(")") ;
        // With no clients the WHERE is left out, so every row in agenty is set to not present.
        String gdzie = nazwy.isEmpty() ? "" : "WHERE nazwa NOT " + in.toString();
        try (PreparedStatement ps = conn.prepareStatement("UPDATE agenty SET obecny=FALSE "+
                                                         gdzie)) {
            for(int i = 0 ; i < nazwy.size() ; i++) ps.setString(i + 1, nazwy.get(i)) ;
            ps.executeUpdate() ;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Checks a session key: rows older than one hour are purged first, using SQL Server date
     * syntax when the product name says so and interval syntax otherwise; then login.name is
     * looked up as the key id. Returns the user number, or -1 on a miss or any error.
     */
    protected int zalogowany(Login login)
    {
        int nruzy = -1 ;
        PreparedStatement ps=null ;
        ResultSet rs=null ;

        try {
            String q = null ;
            if(conn.getMetaData().getDatabaseProductName().contains("Microsoft SQL Server"))
            {
                q = "DELETE FROM zalogowani WHERE DATEADD (hour , 1, time ) < (GETDATE())" ;
            }
            else
            {
                q = "DELETE FROM zalogowani WHERE time < (NOW() - interval '1 hours')" ;
            }

            ps = conn.prepareStatement(q) ;
            ps.executeUpdate() ;
            ps.close() ;

            q = "SELECT nruzy FROM zalogowani WHERE id=?" ;
            ps = conn.prepareStatement(q) ;
            ps.setString(1,login.name) ;
            rs = ps.executeQuery();
            if(rs.next())
            {
                nruzy = rs.getInt(1) ;
            }
            else
            {
                nruzy = -1 ;
            }

        }
        catch(Exception E)
        {
                   SZOBLogger.logln(E) ;
                   nruzy = -1 ;
        }
        finally
        {
            try{ps.close() ;rs.close();}catch(Exception ExCE){}
        }
        
        return nruzy ;
    }
        
    /**
     * On a match, overwrites login.name and login.pass with the stored login and password of user
     * nruzy, replacing the session key held in name.
     */
    protected boolean getUzyLogin(int nruzy,Login login) throws SQLException
    {
        boolean znaleziono = false ;
        PreparedStatement ps=null ;
        ResultSet rs=null ;

        try {
            String q ;
            q = "SELECT login , haslo FROM uzytkownik WHERE nruzy=?" ;
            ps = conn.prepareStatement(q) ;
            ps.setLong(1,nruzy) ;
            rs = ps.executeQuery();
            if(rs.next())
            {
                login.name = rs.getString(1) ;
                login.pass = rs.getString(2) ;
                znaleziono = true ;
            }
        }
        finally
        {
            try{
                ps.close() ;rs.close();
            }catch(Exception ExCE){}
        }
        return znaleziono ;    
    }

    /**
     * Returns the user number only for an active account (status above 0); an inactive account
     * throws "Konto nieaktywne", and no match returns -1.
     */
    protected int getNruzy(Login login) throws Exception
    {
        PreparedStatement ps=null ;
        ResultSet rs=null ;
        

        try {
            String q ;
            q = "SELECT uzytkownik.nruzy, uzytkownik.status FROM uzytkownik WHERE "+
                "uzytkownik.login=? AND uzytkownik.haslo=? AND uzytkownik.typ=?" ;
            ps = conn.prepareStatement(q) ;
            ps.setString(1, login.name) ;
            ps.setString(2, login.pass) ;
            ps.setShort(3, (short)login.type) ;
            rs = ps.executeQuery();
            if(rs.next())
            {
              if(rs.getInt(2) > 0) return rs.getInt(1);
              throw new Exception("Konto nieaktywne");
            }
            return -1;
        }
        finally
        {
            try{
                ps.close() ;rs.close();
            }catch(Exception ExCE){}
        }    
    }
    

    
    /**
     * The inne column holds a serialized BaseObject; only when it reads back as a Param is its
     * "agent" attribute taken, and anything else ends in the "no such user" exception.
     */
    public String getUzyAgent(String login) throws Exception
    {
        String aN = null ;
        PreparedStatement ps=null ;
        ResultSet rs=null ;
        
        try {
            ps = conn.prepareStatement("SELECT inne FROM uzytkownik WHERE login=?") ;
            ps.setString(1,login);
            rs = ps.executeQuery();
            if(rs.next())
            {
                InputStream is = rs.getBinaryStream(1);
                if(is != null)
                {
                    BaseObject bo = BaseObject.readFrom(new DataInputStream(is));
                    if(bo instanceof Param)
                    {
                        Param inne = (Param)bo;
                        aN = inne.atrybuty().wartTekst("agent");
                    }
                }
            }
            if(aN == null)throw new Exception("Nie ma takiego użytkownika");
        }
        finally
        {
            try{
                ps.close() ;
                rs.close();
            }catch(Exception ExCE){}
        }

        return aN;
    }
    
    
    /**
     * Result type 0 means accepted and type 1 means rejected, with the reason in message; the
     * check holds the server lock, so logins are handled one at a time.
     */
    public synchronized Result login(Login login)
    {
        if(admin != null && "admin".equals(login.name))
        {
            if(admin.equals(login.pass)) return new Result();
            return new Result(new Exception(NIEPRAWIDŁOWE_DANE));
        }
    
        if(conn == null) return new Result("Brak połączenia z bazą danych użytkowników");
        
        // logowanie kluczem sesji
        if(login.type == 1 ||
           (login.type == 3 && login.pass == null))
        {
            Result res = new Result() ;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                int nruzy = -1;
                try{
                    nruzy = zalogowany(login) ;

                    if(nruzy > 0)
                    {
                        boolean uzyLogin = getUzyLogin(nruzy,login);
                        if(uzyLogin)
                        {
                            res.type = 0;
                        }
                        else
                        {
                            res.type = 1;
                            res.message = "Nie ma takiego użytkownika.";
                        }
                    }
                    else
                    {
                        res.type = 1 ;
                        res.message = "Nieprawidlowy klucz sesji." ;
                    }
                }
                catch(Exception ex)
                {
                    res.type = 1 ;
                    res.message = ex.getMessage() ;
                    // Exceptions without a message fall back to toString so the client always gets
                    // some reason text.
                    if(res.message == null) res.message = ex.toString();
                    res.message = "Inny błąd:"+res.message ;
                }

            }
            finally
            {
                try{
                    ps.close() ;rs.close();
                }catch(Exception ExCE){}
            }
            return res;
        }

        Result res = new Result() ;
        PreparedStatement ps=null ;
        ResultSet rs=null ;

        try {
            // getNruzy throws for an inactive account and returns -1 for wrong credentials; both
            // end as type 1, with either "Konto nieaktywne" or the shared bad-credentials text.
            int nruzy = getNruzy(login) ;
            if(nruzy < 0) throw new Exception(NIEPRAWIDŁOWE_DANE) ;
        }
        catch(Exception E)
        {
            res.type = 1 ;
            res.message = E.getMessage() ;
            if(res.message == null) res.message = E.toString() ;
            try{System.out.println("DRV:"+conn.getMetaData().getDriverName());}catch(Exception e){};
            E.printStackTrace();
        }
        finally
        {
            try{ps.close() ;rs.close();}catch(Exception ExCE){}
        }
        return res ;
    }
    
    /**
     * Routing: positive toKli goes to that one client, negative toKli is dropped, and toKli 0 goes
     * to everyone when toUzyN is null or otherwise to every client with that name.
     */
    @Override
    public synchronized void sendMessage(Message m) {
        if(m.toKli != 0)
        {
            if(m.toKli > 0)
            { // someone
                Klient k = klients.get(m.toKli) ;
                if(k != null) k.sendMessage(m);
                else SZOBLogger.logln("[!][SRV] Niema takiego klienta #"+m.toKli);
            }
        }
        else if(m.toUzyN == null) // to all
        {
            klients.forEach((nr, kli) -> kli.sendMessage(m));
        }
        else
        {
            klients.values().stream().filter(k -> k.name.equals(m.toUzyN)).forEach((k) -> k.sendMessage(m));
        }
    }
    
    /**
     * Sends the Null probe to every client and ignores errors, so failed sends surface only
     * through the client's own link handling.
     */
    public synchronized void sprawdzLacza() {
        Iterator it = klients.values().iterator();
        while(it.hasNext())
           try{
                ((Klient)it.next()) .sendObject(nullObj);
           }catch(Exception E){}
    }
    
    @Override
    public synchronized void sendObject(BaseObject obj) {
        klients.forEach((nr, kli) -> {
                try{
                    kli.sendObject(obj);
                }catch(Exception E){}
            });
    }
    
    /**
     * A SZOBObj without a value is raised as an update event and one with a value as a set event;
     * any other object type is ignored.
     */
    public synchronized void receiveObject(Klient klient,BaseObject obj) {
        if(obj instanceof SZOBObj)
        {
            SZOBObj szobobj = (SZOBObj)obj;

            if(szobobj.getValue() == null) {
                distribute(Event.updateEvent(szobobj,klient)) ;
            } else {
                distribute(Event.setEvent(szobobj,klient)) ;
            }
        }
    }

    @Override
    public synchronized void distribute(Event event) {
        for(int i = 0 ; i < el.size() ; i++)
          el.get(i).eventOccurred(event) ;

        switch(event.type)
        {
            case 12:
            case 13:
                StringBuilder sb = new StringBuilder();
                if(event.type == 12)
                    sb.append("[*] ");
                else
                    sb.append("[!] ");
                sb.append(event.text);
                if(event.object2 != null){
                    sb.append(' ').append(event.object2);
                }
                if(event.szobObj != null){
                    sb.append(' ').append(event.szobObj);
                }
                SZOBLogger.logln(sb) ;
                break ;

            // Stop or restart of a module: the running receiver with that name is closed and
            // unregistered, then the module is deleted; status 2 also removes its stored data, any
            // other status saves and reloads it. The pauses give the closed module time to release
            // its resources.
            case 32:{
                KonfOb konfOb = (KonfOb)event.object2 ;
                if(konfOb.rodzaj != 3) break;
                EventReceiver eR = null ;
                 eR = getReceiver(konfOb.name) ;
                if(eR instanceof Modul) {
                    Modul m = (Modul)eR ;
                    try
                    {
                      m.close();
                    }
                    catch(Exception e) {}
                    removeEventListener(m);
                }
                try
                {
                    Thread.sleep(300);
                }
                catch(Exception e) {}
                BaseObject bo;
                try{
                    Modul.usunModul(konfOb.name) ;
                    
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch(Exception e) {}
                    if(konfOb.status == 2) { // zatrzymaj
                       Modul.usunDaneModulu(konfOb.name) ;
                       
                       removeEventListener(eR);
                       bo = new Result(konfOb.okres);
                    }
                    else { // uruchom
                        Modul.zapiszModul(konfOb) ;

                        Modul mod = Modul.dajModul(konfOb.type) ;
                        if(mod != null) {
                          mod.laduj(this,konfOb) ;
                          // The log shows the simple class name: for type "a.b.Mod", lastIndexOf
                          // finds the last dot, so "Mod" is printed.
                          SZOBLogger.logln("Moduł #"+mod.nrmo+"\t"+konfOb.name+"\t"+konfOb.type.substring( konfOb.type.lastIndexOf(".") + 1)+"\t"+"(konf/)");
                          bo = new Result(konfOb.okres);
                        }
                        else {
                          bo = new Result("Nieprawidłowa definicja modułu");
                        }

                        try
                        {
                            Thread.sleep(200);
                        }
                        catch(Exception e) {}
                    }
                }
                catch(Exception E)
                {
                  E.printStackTrace() ;
                  bo = new Result(E) ;
                }
                // The reply goes out as a new event through distribute itself, so listeners route
                // the Result back to the client that sent the configuration.
                distribute(Event.sendToEvent(event.source.nrkli,bo)) ;
                break ;
            }

            // Adds or replaces a module without closing a running receiver first; a KonfOb
            // numbered 0 is given a new module number before it is saved.
            case 33:{
                KonfOb konfOb = (KonfOb)event.object2 ;
                if(konfOb.rodzaj != 3) break;

                BaseObject bo;
                try{
                    Modul.usunModul(konfOb.name) ;
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch(Exception e) {}
                    if(konfOb.nr == 0){
                         konfOb.nr = Modul.nowyNrMo();
                    }

                    Modul.zapiszModul(konfOb) ;

                    Modul mod = Modul.dajModul(konfOb.type);
                    if(mod != null) {
                      mod.laduj(this,konfOb) ;
                      SZOBLogger.logln("Moduł #"+mod.nrmo+"\t"+konfOb.name+"\t"+konfOb.type.substring( konfOb.type.lastIndexOf(".") + 1)+"\t"+"(konf/)");
                      bo = new Result(konfOb.okres);
                    }
                    else {
                      bo = new Result("Nieprawidłowa definicja modułu");
                    }
                    
                    try{
                      Thread.sleep(200);
                    }
                    catch(Exception e){}
                }
                catch(Exception E){
                    E.printStackTrace();
                    bo = new Result(E) ;
                }
                distribute(Event.sendToEvent(event.source.nrkli,bo)) ;
                break ;
            }
        }

    }

    /**
     * A named receiver replaces every earlier receiver with the same name, so getReceiver and
     * distributeTo find a single match; the new listener always goes to the end of the list.
     */
    @Override
    public void addEventListener(EventListener nowy) {
        if(nowy instanceof EventReceiver)
        {
            EventReceiver eR = (EventReceiver)nowy;
            if(eR.getName() != null)
            {
               Iterator<EventListener> iter = el.iterator();
               while(iter.hasNext())
               {
                  EventListener e = iter.next();
                  if(e instanceof EventReceiver)
                  {
                    EventReceiver eRi = (EventReceiver)e;
                    if(eRi.getName() != null && eRi.getName().equals( eR.getName()))
                    {
                        iter.remove();
                    }
                  }
               }
            }
        }
        if(nowy instanceof Brama && brama == null) brama = (Brama) nowy;
        el.add(nowy);
    }

    @Override
    public void removeEventListener(EventListener l) {
        // Removes only the first occurrence, using the listener's equals.
        el.remove(l);
    }
    
    @Override
    public void removeEventListeners() {
        el.clear() ;
    }

    @Override
    public String getName() {
        return SZOBSystem.nazwa();
    }

    /**
     * If the last agenty operation failed, the new connection is used at once to rebuild presence
     * for every current client.
     */
    @Override
    public void newConn(Connection conn) {
        this.conn = conn ;
        if(bladBazy) {
            bazaUaktualnij();
        }
    }
    
    @Override
    public Connection getConn(){
        return conn ;
    }
    
    /**
     * Returns the value of the first key that is set; for keys {"a","b"} with only b set, b's
     * value is returned, and null when none is set.
     */
    public String getProperty(String[] keys) {
        int N = keys.length ;
        for(int i = 0 ; i < N ; i++)
        {
            String w = conf.getProperty(keys[i]) ;
            if(w != null) return w ;
        }
        return null ;
    }
    
    @Override
    public String getProperty(String key, String defaultValue) {
        return conf.getProperty(key,defaultValue) ;
    }
    
    @Override
    public String getProperty(String key)
    {
        return conf.getProperty(key) ;
    }
    
    /**
     * This server is always reported as connected, and odbierz never yields an object.
     */
    @Override
    public boolean podlaczony() { return true ; }
    
    @Override
    public BaseObject odbierz(int timeout) throws IOException
    {
        return null ;
    }

    /**
     * Writes the whole settings set to serwer.conf in the working directory; write errors are
     * ignored, so the value may change only in memory.
     */
    @Override
    public void setProperty(String key, String val) {
        conf.setProperty(key, val);
        FileWriter wy = null ;
        try{
            File plikKonf = new File("serwer.conf") ;
            wy = new FileWriter(plikKonf) ;

            conf.store(wy,null) ;
        }
        catch(Exception e)
        {
        }
        try{
            wy.close();
        } catch(Exception ex){}
    }

    @Override
    public void distributeTo(Event ev, String name) {
        ListIterator<EventListener> elem = el.listIterator();
        while(elem.hasNext()) {
            EventListener l = elem.next();
            if(l instanceof EventReceiver) {
                EventReceiver er = (EventReceiver)l;
                if(er.getName().equals(name)) er.eventOccurred(ev);
            }
        }
    }

    @Override
    public EventReceiver getReceiver(String name) {
        Iterator<EventListener> elem = el.iterator();
        while(elem.hasNext()) {
            EventListener l = elem.next();
            if(l instanceof EventReceiver) {
                EventReceiver er = (EventReceiver)l;
                if(er.getName().equals(name)) return er;
            }
        }
        return null;
    }

    @Override
    public void koniec() {
        Iterator<EventListener> iter = el.iterator();
        while(iter.hasNext()) {
            EventListener elis = iter.next();
            if(elis instanceof EventReceiver) {
                try {
                    ((EventReceiver)elis).close() ;
                }
                catch(Exception e)
                {
                }
            }
        }
    }
    
    @Override
    public void restart() {
      try
      {
        String nazwa_so = System.getProperty("os.name");
        if (nazwa_so == null || !nazwa_so.contains("indows")) {
          String n = System.getProperty("nazwa");
          if(n != null){
            SZOBLogger.logln("[*] Restartuje "+n);
            Runtime.getRuntime().exec( "invoke-rc.d "+n+" start" );
          }
        }
      }
      catch(Exception E)
      {
        E.printStackTrace();
      }
    }
    
    @Override
    public LacznikBazy getLacznik(){
        return baza ; 
    }
    
    /**
     * Collects every receiver that is an instance of typ, in registration order; plain listeners
     * are never included.
     */
    @Override
    public List<EventReceiver> getReceiver(Class typ) {
        Iterator<EventListener> elem = el.iterator();
        List<EventReceiver> lista = new ArrayList<>(2);
        while(elem.hasNext()) {
            EventListener l = elem.next();
            if(l instanceof EventReceiver) {
                EventReceiver er = (EventReceiver)l;
                if(typ.isInstance(er) ) lista.add(er);
            }
        }
        return lista;
    }

}
