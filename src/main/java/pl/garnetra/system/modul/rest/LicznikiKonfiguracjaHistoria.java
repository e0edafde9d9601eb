/*
 * Keeps a history of device configurations per object number nrob in the database table
 * m_historia_konfiguracji. Construction finds the first BazaDanych receiver, registers with its
 * connector, takes its connection, checks it with SELECT 1 and creates the table when a probe
 * query fails. newConn prepares the three statements that the other methods reuse. dodaj stores a
 * configuration serialised as text together with time, type, user and info; pobierzOstatni
 * rebuilds the newest entry, and pobierzWszystko returns every entry oldest first as SZOBObj
 * values.
 */
package pl.garnetra.system.modul.rest;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.profibus.pbs.BL04Konfiguracja;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.BazaDanych;

public class LicznikiKonfiguracjaHistoria implements KlientBazy
{

    /**
     * Prepared on the current connection by newConn and reused by every call; parameters are set
     * on these shared objects before each execute.
     */
    private PreparedStatement DODAJ_PS, OSTATNI_PS, WSZYSTKO_PS;

    private final JSONParser jsonParser = new JSONParser();
    
    private BazaDanych bd;

    /**
     * Połączenie z bazą danych.
     */
    private Connection conn;

    private static LicznikiKonfiguracjaHistoria instance;

    public LicznikiKonfiguracjaHistoria(EventDistributor distributor) throws Exception
    {
        bazadanych(distributor);
    }

    public static LicznikiKonfiguracjaHistoria instance(EventDistributor distributor)
            throws Exception
    {
        // Creates one shared instance on the first call; later calls ignore the distributor passed
        // in.
        if (instance == null)
            instance = new LicznikiKonfiguracjaHistoria(distributor);

        return instance;
    }
    
    private void bazadanych(EventDistributor distributor) throws Exception
    {
        List<EventReceiver> er = distributor.getReceiver(BazaDanych.class);
        
        // Only the first BazaDanych receiver is used; with none, bd stays null and construction
        // fails with the exception below.
        if (!er.isEmpty())
        {
            bd = (BazaDanych) er.get(0);
            bd.getLacznik().addKlient(this);
            newConn(bd.getConn());
        }

        if (bd == null)
            throw new Exception("Brak dostępu do obiektu bazy danych");

        // SELECT 1 fails straight away if the connection handed over cannot run queries.
        try (Statement st = conn.createStatement())
        {
            st.execute("SELECT 1");
        }
        SZOBLogger.logln("HistKonf: Połączenie z BD");

        utworzTabele();
    }

    private void utworzTabele() throws SQLException
    {
        // Sprawdzenie czy istnieje tabela dla liczników.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM m_historia_konfiguracji WHERE nrob=0"))
        {
            SZOBLogger.logln("HistKonf: Tabela istnieje");
        } catch (Exception e)
        {
            // Any exception from the probe, not only a missing table, leads here; if the table
            // does exist, the CREATE fails and its SQLException propagates.
            SZOBLogger.logln("HistKonf: Tworzenie tabeli");
            try (Statement st = conn.createStatement())
            {
            // The key (czas, nrob) allows one entry per object per timestamp; OIDS=FALSE is a
            // PostgreSQL table option.
            st
                    .execute(
                            "CREATE TABLE m_historia_konfiguracji\n"
                            + "(\n"
                            + "  czas timestamp with time zone NOT NULL,\n"
                            + "  nrob integer NOT NULL,\n"
                            + "  typ smallint DEFAULT 0,\n"
                            + "  uzy character varying(50),\n"
                            + "  konfig text,\n"
                            + "  info text DEFAULT NULL,\n"
                            + "  CONSTRAINT \"PK_historia_konfiguracji\" PRIMARY KEY (czas, nrob)\n"
                            + ")\n"
                            + "WITH (\n"
                            + "  OIDS=FALSE\n"
                            + ");");
            }
        }

    }

    protected BL04Konfiguracja pobierzOstatni(int nrob) throws SQLException
    {
        // Returns null both when the object has no entry and when utworz cannot rebuild the stored
        // configuration.
        OSTATNI_PS.setInt(1, nrob);

        try (ResultSet rs = OSTATNI_PS.executeQuery())
        {
            if (!rs.next())
                return null;

            return utworz(rs);
        }
    }

    protected void dodaj(BL04Konfiguracja konf, int nrob, String uzy, String info, byte typ) throws SQLException, IOException
    {
        // The time comes from the local clock in milliseconds; two entries for the same nrob in
        // the same millisecond break the primary key and surface as an SQLException.
        DODAJ_PS.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        DODAJ_PS.setInt(2, nrob);
        DODAJ_PS.setInt(3, typ);
        DODAJ_PS.setString(4, uzy);

        try (StringWriter sw = new StringWriter())
        {
            // konfig is stored as the text that Liczniki.drukujKonfiguracjeUrzadzeniaObiekt writes
            // for the configuration.
            Liczniki.drukujKonfiguracjeUrzadzeniaObiekt(konf, sw);

            DODAJ_PS.setString(5, sw.toString());
        }

        DODAJ_PS.setString(6, info);

        DODAJ_PS.executeUpdate();
    }

    protected BaseObjectV pobierzWszystko(int nrob)
            throws SQLException
    {
        WSZYSTKO_PS.setInt(1, nrob);
        
        // Rows are read oldest first; an object with no history gives an empty list rather than
        // null.
        BaseObjectV lista = new BaseObjectV();

        try (ResultSet rs = WSZYSTKO_PS.executeQuery())
        {
            while (rs.next())
            {
                SZOBObj obj = new SZOBObj();
                // Columns map to fields as czas to time, nrob to nrob and typ to typw, while uzy,
                // konfig and info become named values.
                obj.time = rs.getTimestamp(1).getTime();
                obj.nrob = rs.getInt(2);
                obj.typw = rs.getByte(3);
                
                obj.setValue("uzy", rs.getString(4));
                obj.setValue("konfig", rs.getString(5));
                obj.setValue("info", rs.getString(6));
                
                lista.v.add(obj);
            }
        }

        return lista;
    }

    @Override
    public void newConn(Connection conn)
    {
        try
        {
            // Each old statement is closed before its replacement is prepared; conn is updated
            // only after all three succeed, and a failure is only logged, leaving conn as it was.
            if (DODAJ_PS != null)
                DODAJ_PS.close();

            this.DODAJ_PS = conn.prepareStatement(
                    "INSERT INTO m_historia_konfiguracji(czas,nrob,typ,uzy,konfig,info) VALUES (?,?,?,?,?,?)");

            if (OSTATNI_PS != null)
                OSTATNI_PS.close();

            this.OSTATNI_PS = conn.prepareStatement(
                    "SELECT czas,nrob,typ,uzy,konfig,info FROM m_historia_konfiguracji WHERE nrob=? ORDER BY czas DESC LIMIT 1");

            if (WSZYSTKO_PS != null)
                WSZYSTKO_PS.close();

            this.WSZYSTKO_PS = conn.prepareStatement(
                    "SELECT czas,nrob,typ,uzy,konfig,info FROM m_historia_konfiguracji WHERE nrob=? ORDER BY czas ASC");

            this.conn = conn;

        } catch (Exception e)
        {
            SZOBLogger.logln("HistKonf: Błąd przygotowania zapytań: " + e);
        }
    }

    @Override
    public Connection getConn()
    {
        return conn;
    }

    @Override
    public LacznikBazy getLacznik()
    {
        // bd is set before the constructor can finish, because a null bd makes bazadanych throw,
        // so this works on any constructed instance.
        return bd.getLacznik();
    }

    private BL04Konfiguracja utworz(ResultSet rs)
    {
        try
        {
            // Reads column 5 as a stream and expects a JSON object whose deviceconfiguration
            // member is rebuilt by Liczniki.konfiguracjaUrzadzenia; any exception, such as
            // malformed JSON, yields null.
            JSONObject json = (JSONObject) jsonParser.parse(rs.getCharacterStream(5));

            return Liczniki.konfiguracjaUrzadzenia ((JSONObject)json.get("deviceconfiguration"));
        } catch (Exception e)
        {
            return null;
        }
    }    
}
