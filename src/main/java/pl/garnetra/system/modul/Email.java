/*
 * Sends e-mail over SMTP with javax.mail, with the session built from the module's configuration.
 * Mail can arrive two ways: as a type 25 Listel event, whose status field other threads can wait
 * on, or as a direct call to wyslijEmail. Both paths end in the synchronized wyslij, which builds
 * a multipart message, sends it, updates stan and writes a row to the database log. setConfig must
 * run before the first send because it creates sesja and the sender address.
 */
package pl.garnetra.system.modul;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Listel;
import pl.garnetra.system.event.Modul;

/**
 * Moduł wysyłający wiadomości e-mail przez SMTP (javax.mail).
 * Obsługuje zdarzenie 25 (Listel) i wywołania wyslijEmail z obiektów.
 */
public class Email extends Modul {
    /**
     * Configuration keys. Every one starts with "mail.", so setConfig also copies them, user and
     * password included, into the session properties.
     */
    private static final String HOST = "mail.smtp.host";
    private static final String PORT = "mail.smtp.port";
    private static final String AUTH = "mail.smtp.auth";
    private static final String UZY = "mail.smtp.auth.user";
    private static final String HASLO = "mail.smtp.auth.pass";
    private static final String OD = "mail.from";

    /**
     * Created in setConfig. Every message and every Transport.send uses this session, with its
     * auth and timeouts.
     */
    private Session sesja;
    private String od;
    /**
     * Set by each failed wyslij and cleared by each successful one. Callers of wyslijEmail read it
     * through getLastExc after a false result.
     */
    private Exception lastExc;
    /**
     * Count of successful sends since the module was created. It is published in stan as
     * "wysłano".
     */
    private int wyslano = 0;

    /**
     * Port is limited to 1..65535 with a default of 25, and auth defaults to false.
     */
    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addParametr(HOST, "127.0.0.1");
        form.addIntParametr(PORT, 1, 65535, 25);
        form.addBoolParametr(AUTH, false);
        form.addParametr(UZY);
        form.addPassword(HASLO);
        form.addParametr(OD);
        form.addParametrInfo(OD, "Adres nadawcy. Domyślnie użytkownik SMTP");
        return form.getForm();
    }

    @Override
    public void setConfig(Atrybuty conf) {
        // A null configuration is treated as empty, so every default applies.
        if (conf == null) conf = new Atrybuty();
        super.setConfig(conf);
        // wszystkie klucze mail.* trafiają do sesji
        Properties p = new Properties();
        // Copies only keys that start with "mail." and have a non-null value. For example,
        // "mail.smtp.starttls.enable" passes through, while "od" does not.
        for (int i = 0; i < conf.rozmiar(); i++) {
            Object k = conf.klucz(i);
            if (k != null && k.toString().startsWith("mail.") && conf.wartosc(i) != null)
                p.setProperty(k.toString(), conf.wartosc(i).toString());
        }
        // bez limitu czasu wysyłanie z obiektu mogłoby wisieć bez końca
        p.putIfAbsent("mail.smtp.connectiontimeout", "30000");
        // Values are in milliseconds. putIfAbsent keeps any timeout already set in the
        // configuration.
        p.putIfAbsent("mail.smtp.timeout", "60000");
        final boolean auth = ConfigUtil.getBoolConfParam(conf, AUTH, false);
        // Overwrites the copied text with the parsed boolean, so the session always sees "true" or
        // "false".
        p.setProperty(AUTH, String.valueOf(auth));
        final String uzy = conf.wartTekst(UZY);
        final String haslo = conf.wartTekst(HASLO);
        // Sender fallback order is mail.from, then "od", then the SMTP user. If all are null, no
        // From header is set.
        od = conf.wartTekst(OD);
        if (od == null) od = conf.wartTekst("od");
        if (od == null) od = uzy;
        // The authenticator captures this call's user and password, so a later setConfig takes
        // effect by building a new session.
        if (auth) {
            sesja = Session.getInstance(p, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(uzy, haslo);
                }
            });
        } else {
            sesja = Session.getInstance(p);
        }
    }

    @Override
    public void eventReceived(Event ev) {
        super.eventReceived(ev);
        // Only Listel events of type 25 are handled here. Every other event stops after the base
        // handling.
        if (ev.type != 25 || !(ev instanceof Listel)) return;
        Listel l = (Listel) ev;
        // Claims the event under its own monitor. Only the thread that finds status 0 sends; it
        // marks the event as in progress (1).
        synchronized (ev) {
            if (l.status != 0) return; //już obsługiwana
            l.status = 1;
        }
        byte st;
        Exception blad = null;
        // A termin_wazn of zero or less means no deadline. An expired message gets status 5
        // without calling wyslij, so it is neither sent nor written to the log.
        if (l.termin_wazn > 0 && l.termin_wazn < System.currentTimeMillis()) {
            st = 5; //po terminie
        } else {
            try {
                wyslij(l.add, l.text, l.temat, null, l.source);
                st = 3;
            } catch (Exception E) {
                blad = E;
                st = 4;
            }
        }
        // Publishes 3 (sent), 4 (error) or 5 (expired) under the same monitor. notifyAll wakes any
        // thread waiting on the event.
        synchronized (ev) {
            l.status = st;
            l.blad = blad;
            ev.notifyAll();
        }
    }

    /**
     * Wysyła wiadomość; adresy rozdzielone ',' lub ';'.
     * @return true gdy wysłano, inaczej błąd w getLastExc()
     */
    public boolean wyslijEmail(String adresat, String tresc, String temat, File[] zal, Klient src) {
        // The exception is already stored in lastExc and logged by wyslij, so it is dropped here.
        try {
            wyslij(adresat, tresc, temat, zal, src);
            return true;
        } catch (Exception E) {
            return false;
        }
    }

    public Exception getLastExc() {
        return lastExc;
    }

    /**
     * Synchronized so sends run one at a time and wyslano, lastExc and stan change together. data
     * is taken once and used for the sent date and both log timestamps.
     */
    private synchronized void wyslij(String adresat, String tresc, String temat, File[] zal, Klient src) throws Exception {
        long data = System.currentTimeMillis();
        try {
            // A blank recipient goes through the catch below, so it is logged, written to the
            // database and rethrown like any send error.
            if (adresat == null || adresat.isBlank()) throw new Exception("Brak adresata wiadomości");
            MimeMessage m = new MimeMessage(sesja);
            if (od != null) m.setFrom(new InternetAddress(od));
            // Semicolons become commas, so "a@x;b@y" parses as two recipients.
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(adresat.replace(';', ','), false));
            m.setSubject(temat, "UTF-8");
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart tekst = new MimeBodyPart();
            // The text is always the first part. Attachments follow in array order, and null
            // entries are skipped.
            tekst.setText(tresc == null ? "" : tresc, "UTF-8");
            mp.addBodyPart(tekst);
            if (zal != null) for (File f : zal) {
                if (f == null) continue;
                MimeBodyPart cz = new MimeBodyPart();
                cz.attachFile(f);
                mp.addBodyPart(cz);
            }
            m.setContent(mp);
            m.setSentDate(new Date(data));
            Transport.send(m);
            wyslano++;
            lastExc = null;
            stan.set("wysłano", Integer.valueOf(wyslano));
            stan.set("ostatni", adresat);
            // A successful send removes the previous error from the visible state.
            stan.remove("błąd");
            SZOBLogger.logln("[.][EM] " + adresat + ": " + temat);
            zapiszWBazie(adresat, temat, tresc, src, null, data);
        } catch (Exception E) {
            // Records the failure, then rethrows it so eventReceived can set status 4 and
            // wyslijEmail can return false.
            lastExc = E;
            stan.set("błąd", String.valueOf(E.getMessage()));
            SZOBLogger.logln("[!][EM] " + adresat + ": " + E);
            zapiszWBazie(adresat, temat, tresc, src, E, data);
            throw E;
        }
    }

    // dziennik wysyłek: email, a nieudane także email_na
    private void zapiszWBazie(String adresat, String temat, String tresc, Klient src, Exception blad, long data) {
        LacznikBazy lb = LacznikBazy.systemowyLacznik();
        Connection conn = lb == null ? null : lb.getConn();
        // With no system connector or connection, the log entry is skipped without an error.
        if (conn == null) return;
        // Sends without a client are logged under user number 0.
        int nruzy = src == null ? 0 : src.nruzy;
        // Both tables get the address cut to 40 characters. For example, a 55-character list is
        // stored as its first 40 characters.
        String adr = adresat == null || adresat.length() <= 40 ? adresat : adresat.substring(0, 40);
        String bladS = blad == null ? null : String.valueOf(blad.getMessage());
        try {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO email(nruzy, temat, adresat, status, blad, data, data_wy) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, nruzy);
                ps.setString(2, temat);
                ps.setString(3, adr);
                // Uses the same codes as Listel: 3 for sent and 4 for error. data_wy below is
                // filled only on success.
                ps.setInt(4, blad == null ? 3 : 4);
                ps.setString(5, bladS);
                ps.setTimestamp(6, new Timestamp(data));
                if (blad == null) ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                else ps.setNull(7, Types.TIMESTAMP);
                ps.executeUpdate();
            }
            // Failed sends are also stored in email_na, together with the full message text.
            if (blad != null) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO email_na(nruzy, temat, tresc, adresat, status, blad, data) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setInt(1, nruzy);
                    ps.setString(2, temat);
                    ps.setString(3, tresc);
                    ps.setString(4, adr);
                    ps.setInt(5, 4);
                    ps.setString(6, bladS);
                    ps.setTimestamp(7, new Timestamp(data));
                    ps.executeUpdate();
                }
            }
        } catch (Exception E) {
            // Database errors are only logged, so a successful send is never reported as failed
            // because of the log.
            SZOBLogger.logln("[!][EM] Zapis w bazie: " + E.getMessage());
        }
    }
}
