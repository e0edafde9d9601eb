/*
 * Queues outgoing SMS messages in a PostgreSQL database, sends them through a shared GSM modem and
 * records incoming messages and delivery reports in the same database. A request passes through
 * dodajDoWysylki, which checks the user's login and account balance and inserts a row into wyslij,
 * and then through sprawdzNowe, which sends each row with stan=0 using wyslijSms. On success
 * wyslijSms moves the row to wyslane and takes one point from the user's account. A daemon thread
 * also runs sprawdzNowe when the database connection, set up by newConn with LISTEN wyslijsms,
 * reports notifications. Modem callbacks write received SMS and CBM messages into odebrane and
 * status reports into wyslane.
 */
package pl.garnetra.baseobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.agent.LacznikBazy1;
import pl.garnetra.modemgsm.ModemGSM;
import pl.garnetra.modemgsm.SMS;
import pl.garnetra.modemgsm.SMSListener;
import pl.garnetra.object.SZOBValue;

public class SMSSrv extends SZOBBaseObject implements Runnable , SMSListener , KlientBazy {

    public static boolean isStaticReq() {
        return true;
    }

    private ModemGSM modem;
    /**
     * Stays null until newConn has run LISTEN on a connection, so the listener thread only polls
     * for notifications after that.
     */
    private PGConnection pgconn;
    private LacznikBazy bd;
    /**
     * Started at the end of setConfig and woken only by its own timed waits or by the interrupt
     * from close.
     */
    private final Thread watek = new Thread(this);
    /**
     * Set as the last step of setConfig, so the static wyslijSMS rejects calls until a
     * configuration has fully succeeded.
     */
    private static SMSSrv instance;

    public void setConfig(Atrybuty conf) throws Exception {
        // The modem is shared per port through getInstance, and registering this object as a
        // listener routes received SMS, CBM and status reports to the callbacks below.
        modem = ModemGSM.getInstance(conf.wartosc("port", modem).toString(), 2000);
        modem.addSMSListener(this);
        String url = conf.wartosc("dburl", "jdbc:postgresql://localhost:5432/smssrv").toString();
        String user = conf.wartosc("dbuser", "postgres").toString();
        String pass = conf.wartosc("dbpass", "postgres").toString();
        String driver = conf.wartosc("dbdriver", "org.postgresql.Driver").toString();
        // Loads the configured JDBC driver class by name before LacznikBazy1 opens a connection
        // with the URL and credentials read above.
        Class.forName(driver).newInstance();
        bd = new LacznikBazy1(url, user, pass, this);
        watek.setDaemon(true);
        watek.setName("SMSSrv.listener");
        watek.start();
        // Publishing the instance only after the thread has started means a failure earlier in
        // setConfig leaves the static entry point disabled.
        instance = this;
    }

    /**
     * Copies modem status, signal strength and identification strings into the object's named
     * values each time it is called.
     */
    public void updateState() throws Exception {
        setValue("stat", modem.getStat());
        setValue("zasieg", modem.zasieg());
        setValue("producent", modem.getManufacturer());
        setValue("model", modem.getModelIdent());
        setValue("IMEI", modem.getSerialNumber());
        setValue("soft", modem.getSoftVer());
    }

    /**
     * Acts only when the value carries a "numer" field; the main value becomes the message text,
     * and "nazwa" and "haslo" authenticate the sender.
     */
    public void setState(SZOBValue prm) throws Exception {
        if (prm.getValue("numer") != null) {
            String numer = prm.getValue("numer").toString();
            String nazwa = prm.getValue("nazwa").toString();
            String haslo = prm.getValue("haslo").toString();
            String tresc = String.valueOf(prm.getValue());
            try {
                dodajDoWysylki(numer, tresc, nazwa, haslo);
                // Sends at once instead of waiting for a notification, so the new row and any
                // other rows with stan=0 go out on this call.
                sprawdzNowe();
            } catch (ExecutionException eex) {
                SZOBLogger.logln("B\u0142\u0105d" + ':' + eex.getMessage());
                throw eex;
            } catch (Exception err) {
                SZOBLogger.logln("B\u0142\u0105d" + ':' + err.getMessage());
                throw new ExecutionException(err.getMessage());
            }
        }
    }

    /**
     * Releases the modem and interrupts the listener thread so its wait throws and the loop ends,
     * then closes the database connection and ignores any failure.
     */
    public void close() {
        if (modem != null) {
            modem.zwolnij();
        }
        watek.interrupt();
        try {
            bd.getConn().clearWarnings();
        } catch (Exception e) {
        } // oczyscic powinienem
        try {
            bd.getConn().close();
        } catch (Exception e) {
        } // zamknac wypada
    }

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addParametr("port");
        form.addParametr("dbdriver");
        form.addParametr("dbuser");
        form.addParametr("dbpass");
        form.addParametr("dburl");
        return form.getForm();
    }

    /**
     * Waits 5 seconds before the first poll, then checks for notifications every 500 ms and scans
     * the queue when any have arrived; an exception ends the loop.
     */
    public void run() {
        try {
            PGNotification[] notifications = null;
            synchronized (watek) {
                watek.wait(5000);
            }
            for (;;) {
                if (pgconn != null) {
                    notifications = pgconn.getNotifications();
                }
                if (notifications != null) {
                    // A notification's payload is not read; its arrival alone triggers a full scan
                    // of rows with stan=0.
                    sprawdzNowe();
                }
                synchronized (watek) {
                    watek.wait(500);
                }
            }
        } catch (Exception E) {
            if (!Thread.interrupted()) {
                E.printStackTrace();
            }
        }
    } //run

    /**
     * Resolves the user id from name and password, which throws on a bad login, and then requires
     * a positive balance before adding a row with stan 0 to wyslij.
     */
    private void dodajDoWysylki(final String numer, final String tresc, final String nazwa, final String haslo) throws Exception {
        final long nruzy = getNruzy(nazwa, haslo);
        final int stan = stanKonta(nruzy);
        // stanKonta returns 0 when the lookup fails, so a missing user is also refused here with
        // the no-points message.
        if (stan <= 0) {
            throw new ExecutionException("Brak punktow na koncie");
        }
        PreparedStatement ps = null;
        ps = bd.getConn().prepareStatement("INSERT INTO wyslij( tel , tresc , nazwauzy , nruzy) VALUES (? , ? , ? , ?)");
        try {
            ps.setString(1, numer);
            ps.setString(2, tresc);
            // The nazwauzy column receives this object's source, not the login name passed in.
            ps.setString(3, String.valueOf(this.getSource()));
            ps.setLong(4, nruzy);
            ps.execute();
        } finally {
            ps.close();
        }
    }

    /**
     * Synchronized so the listener thread and direct callers do not scan the queue at the same
     * time; each sent row is moved out of wyslij before the lock is released.
     */
    private final synchronized void sprawdzNowe() {
        Statement st = null;
        ResultSet rs = null;
        try {
            st = bd.getConn().createStatement();
            rs = st.executeQuery("SELECT nrsms , nruzy , tel , tresc FROM wyslij WHERE stan=0");
            while (rs.next()) {
                // Errors are handled per row inside wyslijSms, so one failed message does not stop
                // the loop over the rest.
                wyslijSms(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4));
            }
        } catch (Exception e) {
            SZOBLogger.logln("sprawdzNowe:" + e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * With an error text the row in wyslij gets the new state and the message; without one only
     * the state is updated, and in the wyslane table.
     */
    private void ustawStan(final long nrsms, final int stan, final String blad) {
        PreparedStatement ps = null;
        try {
            if (blad != null) {
                ps = bd.getConn().prepareStatement("UPDATE wyslij SET stan=? , blad=? WHERE nrsms=?");
                ps.setInt(1, stan);
                ps.setString(2, blad);
                ps.setLong(3, nrsms);
                ps.executeUpdate();
            } else {
                ps = bd.getConn().prepareStatement("UPDATE wyslane SET stan=? WHERE nrsms=?");
                ps.setInt(1, stan);
                ps.setLong(2, nrsms);
                ps.executeUpdate();
            }
        } catch (Exception E) {
            SZOBLogger.logln("ustawStan:" + E.toString());
        }
        try {
            ps.close();
        } catch (java.sql.SQLException e) {
        }
    }

    /**
     * The sign of saldo selects the statement: negative subtracts its absolute value, positive
     * adds it, zero sets the balance to 0. Every branch also stamps aktywnosc with NOW().
     */
    private void ustawStanKonta(final long nruzy, int saldo) {
        PreparedStatement ps = null;
        try {
            if (saldo < 0) {
                ps = bd.getConn().prepareStatement("UPDATE uzytkownicy SET konto = konto - ? , aktywnosc=NOW() WHERE nruzy=?");
                // The statement already subtracts, so the parameter must be positive; for example
                // saldo -1 becomes 1 and gives konto = konto - 1.
                saldo = java.lang.Math.abs(saldo);
            } else if (saldo > 0) {
                ps = bd.getConn().prepareStatement("UPDATE uzytkownicy SET konto = konto + ? , aktywnosc=NOW() WHERE nruzy=?");
            } else if (saldo == 0) {
                ps = bd.getConn().prepareStatement("UPDATE uzytkownicy SET konto=? , aktywnosc=NOW() WHERE nruzy=?");
            }
            ps.setInt(1, saldo);
            ps.setLong(2, nruzy);
            ps.execute();
        } catch (Exception E) {
            SZOBLogger.logln("ustawStanKonta:\n" + E.toString());
        }
        try {
            ps.close();
        } catch (java.sql.SQLException e) {
        }
    }

    /**
     * Returns the user's konto value, or 0 when the user does not exist or the query fails; the
     * failure is only logged.
     */
    private int stanKonta(final long nruzy) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int s = 0;
        try {
            ps = bd.getConn().prepareStatement("SELECT konto FROM uzytkownicy WHERE nruzy=?");
            ps.setLong(1, nruzy);
            rs = ps.executeQuery();
            if (rs.next()) {
                s = rs.getInt(1);
            } else {
                throw new Exception("Nie ma takiego urzytkownika " + nruzy);
            }
        } catch (Exception E) {
            SZOBLogger.logln("stanKonta:\n" + E.toString());
        }
        try {
            if (rs != null) {
                rs.close();
            }
            ps.close();
        } catch (java.sql.SQLException e) {
        }
        return s;
    }

    /**
     * Unlike stanKonta, failures here are rethrown after logging, so a wrong name or password
     * stops dodajDoWysylki before it inserts anything.
     */
    private long getNruzy(final String nazwa, final String haslo) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        long nruzy = 0;
        try {
            ps = bd.getConn().prepareStatement("SELECT nruzy FROM uzytkownicy WHERE nazwa=? AND haslo=?");
            ps.setString(1, nazwa);
            ps.setString(2, haslo);
            rs = ps.executeQuery();
            if (rs.next()) {
                nruzy = rs.getLong(1);
            } else {
                throw new ExecutionException("Nieprawid\u0142owa nazwa lub has\u0142o");
            }
        } catch (Exception E) {
            SZOBLogger.logln("getNruzy:\n" + E.toString());
            throw E;
        } finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                ps.close();
            } catch (java.sql.SQLException e) {
            }
        }
        return nruzy;
    }

    /**
     * A negative message reference from the modem counts as a failure just like an exception: the
     * row gets stan -1 and the error text, so later stan=0 scans skip it.
     */
    private void wyslijSms(final long nrsms, final long nruzy, final String tel, final String tresc) {
        PreparedStatement ps = null;
        int mr = -1;
        try {
            mr = modem.SMS(tel, tresc);
            if (mr >= 0) {
                // OK
            } else {
                throw new Exception("Nieprawidlowy index wyslanej wiadomosci");
            }
        } catch (Exception ex) {
            // Some exceptions carry no message, so toString provides the text that is stored in
            // the blad column.
            String blad = ex.getMessage();
            if (blad == null) {
                blad = ex.toString();
            }
            ustawStan(nrsms, -1, blad);
            SZOBLogger.logln("wyslijSMS:" + ex.toString());
            return;
        }
        //DOBRZE UTOWRZONE SMSY
        try {
            // The row is deleted from wyslij before it is copied into wyslane with stan 1 and the
            // modem's reference mr, which srDelivered later uses to find it.
            ps = bd.getConn().prepareStatement("DELETE FROM wyslij WHERE nrsms=?");
            ps.setLong(1, nrsms);
            ps.execute();
            ps.close();
            ps = bd.getConn().prepareStatement("INSERT INTO wyslane(nrsms , nruzy , tel , tresc , stan , mr) VALUES (? , ? , ? , ? , ? , ?)");
            ps.setLong(1, nrsms);
            ps.setLong(2, nruzy);
            ps.setString(3, tel);
            ps.setString(4, tresc);
            ps.setInt(5, 1);
            ps.setInt(6, mr);
            ps.execute();
            // Charges one point per sent message, through the negative-saldo branch of
            // ustawStanKonta.
            ustawStanKonta(nruzy, -1);
        } catch (Exception E) {
            SZOBLogger.logln("wyslijSMS,aktualizacja bazy:" + E.toString());
        }
        //na koniec zamkniecie zapytania
        try {
            ps.close();
        } catch (java.sql.SQLException e) {
        }
    }

    /**
     * Stores the sender address and text of every received SMS in odebrane; a database failure is
     * only logged.
     */
    public void smsDelivered(SMS sms) {
        try {
            PreparedStatement ps = null;
            ps = bd.getConn().prepareStatement("INSERT INTO odebrane( tel , tresc) VALUES (? , ?)");
            ps.setString(1, sms.add);
            ps.setString(2, sms.text);
            ps.execute();
            ps.close();
        } catch (Exception err) {
            SZOBLogger.logln("Odbieanie smsa: " + err.getMessage());
        }
    }

    /**
     * Cell broadcast messages go into the same table, with the serial number in the phone column.
     */
    public void cbmDelivered(ModemGSM.CBM cbm) {
        try {
            PreparedStatement ps = null;
            ps = bd.getConn().prepareStatement("INSERT INTO odebrane( tel , tresc) VALUES (? , ?)");
            ps.setString(1, cbm.sn);
            ps.setString(2, cbm.text);
            ps.execute();
            ps.close();
        } catch (Exception err) {
            SZOBLogger.logln("Odbieanie cbma: " + err.getMessage());
        }
    }

    /**
     * Updates the state of a single matching wyslane row and stamps the time, then logs the raw
     * report.
     */
    public void srDelivered(ModemGSM.SR sr) {
        int stan = sr.st;
        // Report states 0 to 4 are shifted by 2 so they do not overlap the 1 written at send time;
        // for example st 0 is stored as 2, while 5 or more and negative values are stored
        // unchanged.
        if (stan >= 0 && stan < 5) {
            stan += 2;
        }
        try {
            PreparedStatement ps = null;
            // Matches the recipient either as reported or with "+48" in front, together with the
            // message reference; the ctid subquery with LIMIT 1 limits the update to one row when
            // several match.
            ps = bd.getConn().prepareStatement("UPDATE wyslane SET stan=? , chwila = NOW() WHERE ctid = (SELECT ctid FROM wyslane WHERE ( tel = ? OR tel = ?) AND mr = ? LIMIT 1)");
            ps.setInt(1, stan);
            ps.setString(2, sr.ra);
            ps.setString(3, "+48".concat(sr.ra));
            ps.setInt(4, sr.mr);
            ps.execute();
            ps.close();
        } catch (Exception err) {
            SZOBLogger.logln("Odbieanie sr: " + err.getMessage());
        }
        StringBuilder sb = new StringBuilder("Raport SMS.");
        sb.append("tel:").append(sr.ra).append("\n mr:").append(sr.mr);
        sb.append("stan:").append(sr.st);
        SZOBLogger.logln(sb);
    }

    /**
     * Runs LISTEN wyslijsms on the given connection and only then stores it as pgconn; if LISTEN
     * fails, pgconn keeps its previous value.
     */
    public void newConn(final Connection conn) {
        try {
            final Statement st = conn.createStatement();
            st.execute("LISTEN wyslijsms");
            st.close();
            pgconn = (PGConnection) conn;
        } catch (Exception e) {
            SZOBLogger.logln("newConn:" + e.toString());
        }

    }

    public Connection getConn() {
        return bd.getConn();
    }

    /**
     * Static entry point for other objects: it queues the SMS under the given login and starts a
     * scan on the configured instance, with the same checks as setState.
     */
    public static void wyslijSMS(final SMS sms , final String nazwa , final String haslo) throws Exception{
        if (instance == null){
            throw new Exception("Obiekt SMSSrv nie jest skonfigurowany - nie mo\u017cna go u\u017cywa\u0107");
        }
        instance.dodajDoWysylki(sms.add, sms.text, nazwa, haslo);
        instance.sprawdzNowe();
    }

    public LacznikBazy getLacznik(){
        return bd;
    }

    public void ussdDelivered(ModemGSM.USSD ussd) {
        
    }
}
