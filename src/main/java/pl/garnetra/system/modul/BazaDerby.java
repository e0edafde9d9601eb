/*
 * Opens the embedded Derby database "bd", creating it if it does not exist, and adds any of
 * sixteen application tables that are not there yet. utworzBaze handles the connection: it uses
 * the inherited conn if one is already set, or loads the driver and connects. It then reads the
 * names of the existing user tables and passes them to the nested Inicjalizator. Inicjalizator
 * issues one CREATE TABLE for each missing name, in a fixed order. After that, utworzBaze closes
 * conn and sets it to null. Once every table exists, a further call creates nothing.
 */
package pl.garnetra.system.modul;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasa bazy Derby
 */
public class BazaDerby extends BazaDanych {

    /**
     * Utworzenie bazy danych SZOB
     */
    public void utworzBaze() throws SQLException, ClassNotFoundException {
        // An open connection already stored in the inherited conn is reused, but the end of this
        // method still closes it and clears the field, so the caller cannot keep using it
        // afterwards.
        if (conn == null) {
            // Loading the embedded driver class registers it with DriverManager, so the jdbc:derby
            // URL below can be resolved; if Derby is not on the classpath this throws
            // ClassNotFoundException before any connection is made.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            // The create=true attribute tells Derby to create the database named bd when it is
            // absent and to just open it otherwise; a relative name like this resolves against
            // derby.system.home or the working directory.
            conn = DriverManager.getConnection("jdbc:derby:bd;create=true");
        }

        //zapytanie o istniejące tabele
        String sql = "SELECT UCASE(TABLENAME) FROM SYS.SYSTABLES WHERE TABLETYPE='T'";

        // Only user tables are returned, because the query keeps rows with TABLETYPE 'T' and so
        // leaves out system tables and views; try-with-resources closes the statement, and closing
        // a JDBC statement also closes its result set.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The result set is not declared as a resource of its own, because it is closed
            // together with ps when the try block ends.
            ResultSet rs = ps.executeQuery();

            // The 9 is only an initial capacity, and the list grows as needed, so all sixteen
            // names (or more) can be held.
            List<String> tabele = new ArrayList<>(9);

            while (rs.next()) {
                // The query upper-cases each name with UCASE so that it matches the upper-case
                // literals that Inicjalizator passes to List.contains, which is case-sensitive; an
                // unquoted CREATE TABLE alarm is stored as ALARM, so on the next run it is found
                // and skipped.
                tabele.add(rs.getString(1));
            }

            //brak tabeli alarmowej - tworzenie brakujących tabel
            // Every table is checked on its own, so a table missing beside existing ones is still
            // created.
            Inicjalizator.uruchom(conn, tabele);
        }

        // The connection is closed whether or not Inicjalizator created anything. Setting conn to
        // null makes the next call open a fresh connection instead of using a closed one.
        conn.clearWarnings();
        conn.close();
        conn = null;
    }

    /**
     * Tworzenie używanych tabel w razie potrzeby
     */
    private static class Inicjalizator {

        /**
         * Returns nothing and throws nothing: each table whose upper-case name is absent from
         * tabele gets its own CREATE TABLE, and a null or empty list means every table is
         * attempted. For example, with a list of ALARM and OBIEKT, fourteen tables are created.
         */
        public static void uruchom(Connection conn, List<String> tabele) {
            String sql;

            // A single try covers all sixteen creations, so the first failing statement skips
            // every table after it in this call. For example, if ARCHIWUM0 fails, nothing from
            // ARCHIWUMM to SUMY is attempted. Those tables are still missing, so the next call
            // retries them.
            try {
                //tabela alarmowa
                if (!tabele.contains("ALARM")) {
                    // Derby assigns nral itself because it is generated always as identity, so
                    // inserts must leave that column out. Only czas among the timestamps is
                    // required, and the smallint status fields default to 0.
                    sql = "CREATE TABLE alarm ("
                            + "nral int PRIMARY KEY generated always as identity,"
                            + "rodzaj smallint DEFAULT 0 NOT NULL,"
                            + "typ smallint DEFAULT 0 NOT NULL,"
                            + "poziom smallint DEFAULT 0 NOT NULL,"
                            + "czas timestamp NOT NULL,"
                            + "odczyt timestamp,"
                            + "waznosc timestamp,"
                            + "zmiana timestamp,"
                            + "tresc LONG VARCHAR DEFAULT NULL,"
                            + "zrodlo LONG VARCHAR DEFAULT NULL,"
                            + "komentarz LONG VARCHAR DEFAULT NULL,"
                            + "nrob int DEFAULT 0,"
                            + "grob int DEFAULT 0,"
                            + "nrmo int DEFAULT 0,"
                            + "nruzy int DEFAULT 0,"
                            + "status smallint DEFAULT 0 NOT NULL,"
                            + "statuspow smallint DEFAULT 0 NOT NULL,"
                            + "flagi smallint DEFAULT 0 NOT NULL,"
                            + "flagiuzy smallint DEFAULT 0 NOT NULL,"
                            + "w LONG VARCHAR FOR BIT DATA DEFAULT NULL"
                            + ")";

                    // JDBC connections start in auto-commit mode, so each CREATE is committed as
                    // soon as it runs. Tables made before a later failure therefore stay in place
                    // even though the connection is closed without an explicit commit.
                    try (PreparedStatement ps1 = conn.prepareStatement(sql)) {
                        ps1.executeUpdate();
                        // The statement is printed only after executeUpdate returns, so the
                        // console lists the tables that were actually created in this run.
                        System.out.println(sql);
                    }
                }

                //tabela archiwum0
                if (!tabele.contains("ARCHIWUM0")) {
                    // The composite primary key (nrob, czas) allows at most one row per nrob per
                    // timestamp, so a second insert with the same pair is rejected.
                    sql = "CREATE TABLE archiwum0 ("
                            + "nrob int NOT NULL,"
                            + "czas timestamp NOT NULL,"
                            + "zrodlo smallint DEFAULT 0 NOT NULL,"
                            + "typw smallint DEFAULT 0 NOT NULL,"
                            + "w int,"
                            + "w2 LONG VARCHAR FOR BIT DATA DEFAULT NULL,"
                            + "PRIMARY KEY (nrob,czas)"
                            + ")";

                    try (PreparedStatement ps2 = conn.prepareStatement(sql)) {
                        ps2.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela archiwumm
                if (!tabele.contains("ARCHIWUMM")) {
                    // The key here has a third part, p, so several rows may share nrmo and czas as
                    // long as their p values differ, for example p 0 and p 1 at the same moment.
                    sql = "CREATE TABLE archiwumm ("
                            + "nrmo int NOT NULL,"
                            + "czas timestamp NOT NULL,"
                            + "p smallint DEFAULT 0 NOT NULL,"
                            + "typw smallint DEFAULT 0 NOT NULL,"
                            + "w int,"
                            + "w2 LONG VARCHAR FOR BIT DATA DEFAULT NULL,"
                            + "PRIMARY KEY (nrmo,czas,p)"
                            + ")";

                    try (PreparedStatement ps3 = conn.prepareStatement(sql)) {
                        ps3.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela EmailWY
                if (!tabele.contains("EMAIL")) {
                    // nrema is an identity primary key that Derby fills in. adresat holds at most
                    // 40 characters, and Derby rejects a longer string on insert rather than
                    // silently shortening it.
                    sql = "CREATE TABLE email ("
                            + "nruzy integer,"
                            + "temat LONG VARCHAR,"
                            + "adresat VARCHAR(40),"
                            + "status integer,"
                            + "blad LONG VARCHAR,"
                            + "data timestamp,"
                            + "nrema int PRIMARY KEY generated always as identity NOT NULL,"
                            + "data_wy timestamp"
                            + ")";

                    try (PreparedStatement email = conn.prepareStatement(sql)) {
                        email.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela EmailNA
                if (!tabele.contains("EMAIL_NA")) {
                    // This table has the same layout as email, except that it adds a tresc column
                    // and records data_wz where email has data_wy.
                    sql = "CREATE TABLE email_na ("
                            + "nruzy integer,"
                            + "temat LONG VARCHAR,"
                            + "tresc LONG VARCHAR,"
                            + "adresat VARCHAR(40),"
                            + "status integer,"
                            + "blad LONG VARCHAR,"
                            + "data timestamp,"
                            + "nrema int PRIMARY KEY generated always as identity NOT NULL,"
                            + "data_wz timestamp"
                            + ")";

                    try (PreparedStatement na = conn.prepareStatement(sql)) {
                        na.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela dziennik
                if (!tabele.contains("DZIENNIK")) {
                    // The table has no primary key, so identical rows can be stored more than
                    // once. nrkli and nruzy have no default and must be supplied on every insert.
                    sql = "CREATE TABLE dziennik ("
                            + "czas timestamp NOT NULL,"
                            + "typ smallint DEFAULT 0 NOT NULL,"
                            + "poziom smallint DEFAULT 0,"
                            + "status smallint DEFAULT 0,"
                            + "flagi smallint DEFAULT 0,"
                            + "nrkli int NOT NULL,"
                            + "nruzy int NOT NULL,"
                            + "nrob int DEFAULT 0 NOT NULL,"
                            + "tresc LONG VARCHAR,"
                            + "p1 int,"
                            + "p2 int,"
                            + "p3 LONG VARCHAR FOR BIT DATA"
                            + ")";

                    try (PreparedStatement dziennik = conn.prepareStatement(sql)) {
                        dziennik.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Obiekt
                if (!tabele.contains("OBIEKT")) {
                    // nrob is required, but it has no primary key or unique constraint, so the
                    // database accepts several rows with the same nrob. st defaults to false and
                    // kol defaults to true when an insert leaves them out.
                    sql = "CREATE TABLE obiekt ("
                            + "nrob int NOT NULL,"
                            + "kod VARCHAR(20),"
                            + "nazwa VARCHAR(255),"
                            + "typ VARCHAR(20),"
                            + "konf LONG VARCHAR FOR BIT DATA,"
                            + "st BOOLEAN DEFAULT false,"
                            + "kol BOOLEAN DEFAULT true,"
                            + "rodzaj smallint DEFAULT 0 NOT NULL,"
                            + "status smallint DEFAULT 0 NOT NULL,"
                            + "grupa int DEFAULT 0,"
                            + "archiwum int DEFAULT 0 NOT NULL,"
                            + "agent VARCHAR(50),"
                            + "utw timestamp,"
                            + "zm timestamp,"
                            + "us timestamp,"
                            + "p1 VARCHAR(255) DEFAULT NULL,"
                            + "p2 VARCHAR(255) DEFAULT NULL,"
                            + "p3 VARCHAR(255) DEFAULT NULL,"
                            + "p4 VARCHAR(255) DEFAULT NULL,"
                            + "p5 VARCHAR(255) DEFAULT NULL,"
                            + "p6 VARCHAR(255) DEFAULT NULL,"
                            + "w1 int,"
                            + "w2 int,"
                            + "w3 int,"
                            + "lacze int,"
                            + "harm LONG VARCHAR FOR BIT DATA,"
                            + "obiekty LONG VARCHAR FOR BIT DATA,"
                            + "okres bigint DEFAULT 0"
                            + ")";

                    try (PreparedStatement obiekt = conn.prepareStatement(sql)) {
                        obiekt.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Prawa
                if (!tabele.contains("PRAWA")) {
                    // There are no keys, so the same typupr, idupr and nruzy combination can be
                    // inserted repeatedly; only typupr and nruzy are required.
                    sql = "CREATE TABLE prawa ("
                            + "typupr smallint NOT NULL,"
                            + "idupr VARCHAR(40),"
                            + "nruzy int NOT NULL"
                            + ")";

                    try (PreparedStatement prawa = conn.prepareStatement(sql)) {
                        prawa.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Uzytkownik
                if (!tabele.contains("UZYTKOWNIK")) {
                    // nruzy is the primary key but is not generated, so whoever inserts must
                    // supply a unique value. typ defaults to 3, and the email column allows only
                    // 20 characters.
                    sql = "CREATE TABLE uzytkownik ("
                            + "login VARCHAR(50),"
                            + "haslo VARCHAR(50),"
                            + "nazwisko VARCHAR(50),"
                            + "telefon VARCHAR(20),"
                            + "email VARCHAR(20),"
                            + "status integer,"
                            + "grupa integer DEFAULT 0,"
                            + "typ smallint DEFAULT 3,"
                            + "imie VARCHAR(50),"
                            + "badlog timestamp,"
                            + "lastlog timestamp,"
                            + "nruzy integer PRIMARY KEY NOT NULL,"
                            + "inne LONG VARCHAR FOR BIT DATA"
                            + ")";

                    try (PreparedStatement uzytkownik = conn.prepareStatement(sql)) {
                        uzytkownik.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Grupa
                if (!tabele.contains("GRUPA")) {
                    // The UNIQUE constraint on (typ, status, nazwa) allows the same name under a
                    // different typ or status. For example, name A with typ 0 status 0 and name A
                    // with typ 1 status 0 can both exist, but a second A with typ 0 status 0 is
                    // refused.
                    sql = "CREATE TABLE grupa ("
                            + "nrgr integer PRIMARY KEY generated always as identity,"
                            + "nazwa VARCHAR(50) NOT NULL,"
                            + "opis VARCHAR(50) DEFAULT NULL,"
                            + "typ smallint DEFAULT 0 NOT NULL,"
                            + "status smallint DEFAULT 0 NOT NULL,"
                            + "grupa integer DEFAULT 0,"
                            + "lp smallint DEFAULT 0,"
                            + "p1 integer DEFAULT 0,"
                            + "p2 integer DEFAULT 0,"
                            + "p3 LONG VARCHAR DEFAULT NULL,"
                            + "p4 LONG VARCHAR FOR BIT DATA DEFAULT NULL,"
                            + "nazwa_ws LONG VARCHAR DEFAULT NULL,"
                            + "obiekty LONG VARCHAR FOR BIT DATA DEFAULT NULL,"
                            + "CONSTRAINT UN_nazwa UNIQUE (typ, status, nazwa)"
                            + ")";

                    try (PreparedStatement grupa = conn.prepareStatement(sql)) {
                        grupa.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela zalogowani
                if (!tabele.contains("ZALOGOWANI")) {
                    // The table has no keys and every column is nullable, so duplicate or partial
                    // rows are accepted.
                    sql = "CREATE TABLE zalogowani ("
                            + "id VARCHAR(40),"
                            + "nruzy integer,"
                            + "login VARCHAR(50),"
                            + "haslo VARCHAR(50),"
                            + "status integer,"
                            + "time timestamp,"
                            + "nrkli int"
                            + ")";

                    try (PreparedStatement zalogowani = conn.prepareStatement(sql)) {
                        zalogowani.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Agenty
                if (!tabele.contains("AGENTY")) {
                    // All four columns are nullable and there is no key, so a name can appear in
                    // any number of rows.
                    sql = "CREATE TABLE agenty ("
                            + "nazwa LONG VARCHAR,"
                            + "lacze LONG VARCHAR,"
                            + "obecny boolean,"
                            + "data timestamp"
                            + ")";

                    try (PreparedStatement agenty = conn.prepareStatement(sql)) {
                        agenty.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela SMS_NA
                if (!tabele.contains("SMS_NA")) {
                    // The table has no key; adr is limited to 20 characters, typ to 10, and modul
                    // and zrodlo to 20 each.
                    sql = "CREATE TABLE sms_na ("
                            + "adr VARCHAR(20),"
                            + "tekst LONG VARCHAR,"
                            + "data timestamp,"
                            + "data_wz timestamp,"
                            + "typ VARCHAR(10),"
                            + "modul VARCHAR(20),"
                            + "nruzy int,"
                            + "zrodlo VARCHAR(20)"
                            + ")";

                    try (PreparedStatement sms_na = conn.prepareStatement(sql)) {
                        sms_na.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela SMS_WE
                if (!tabele.contains("SMS_WE")) {
                    // id is a plain int rather than a key or identity, so its value comes from the
                    // inserter and may repeat; data_org is stored as text of up to 20 characters,
                    // not as a timestamp.
                    sql = "CREATE TABLE sms_we ("
                            + "id int,"
                            + "adr VARCHAR(20),"
                            + "tekst LONG VARCHAR,"
                            + "data timestamp ,"
                            + "typ VARCHAR(10),"
                            + "modul VARCHAR(20),"
                            + "data_org VARCHAR(20),"
                            + "nr int,"
                            + "status smallint"
                            + ")";

                    try (PreparedStatement sms_we = conn.prepareStatement(sql)) {
                        sms_we.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela SMS_WY
                if (!tabele.contains("SMS_WY")) {
                    // blad and zrodlo default to NULL, so a row can be inserted without them and
                    // filled in later.
                    sql = "CREATE TABLE sms_wy ("
                            + "id int,"
                            + "adr VARCHAR(20),"
                            + "tekst LONG VARCHAR,"
                            + "data timestamp ,"
                            + "data_wy timestamp ,"
                            + "typ VARCHAR(10),"
                            + "modul VARCHAR(20),"
                            + "nruzy int,"
                            + "status smallint,"
                            + "blad VARCHAR(50) DEFAULT NULL,"
                            + "nr int,"
                            + "zrodlo VARCHAR(20) DEFAULT NULL"
                            + ")";

                    try (PreparedStatement sms_wy = conn.prepareStatement(sql)) {
                        sms_wy.executeUpdate();
                        System.out.println(sql);
                    }
                }

                //tabela Sumy
                if (!tabele.contains("SUMY")) {
                    // The primary key (typ, obj, czas) puts typ first. An insert that omits typ
                    // gets 0, and that default becomes part of the key, so two such inserts for
                    // the same obj and czas collide.
                    sql = "CREATE TABLE sumy ("
                            + "obj integer NOT NULL,"
                            + "czas timestamp NOT NULL,"
                            + "typ smallint DEFAULT 0 NOT NULL,"
                            + "suma integer NOT NULL,"
                            + "status smallint,"
                            + "PRIMARY KEY (typ,obj,czas)"
                            + ")";

                    try (PreparedStatement sumy = conn.prepareStatement(sql)) {
                        sumy.executeUpdate();
                        System.out.println(sql);
                    }
                }
            } catch (Exception ex) {
                // The stack trace is printed and the method returns normally, so utworzBaze never
                // learns that creation failed and goes on to close the connection as usual.
                ex.printStackTrace();
            }
        }
    }
}
