/*
 * Writes counter readings into one database table through a KlientBazy connection. The constructor
 * builds a parameterised INSERT and SELECT for the given table name once, and dodaj(SZOBObj) fills
 * the INSERT's shop, time and state columns from an object and runs it. Insert failures are logged
 * instead of thrown. The list form of pobierz reuses a single request object, setting its name for
 * each entry and collecting one result per name.
 */
package pl.garnetra.system.modul;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.event.Event;

/**
 Obiekt obsługujący pojedynczą tabele w bazie danych
 */
class Tabela implements Archiwum
{

    /**
     * Table name exactly as passed to the constructor; nazwa() returns it unchanged.
     */
    private String nazwa;
    private KlientBazy baza;
    //komenda do wstawiania danych
    private String dodajQ;
    private String pobierzQ;

    /**
     *
     * Tworzy obiekt obsługujący daną tabele
     * @param tabela nazwa tabeli
     * @param baza klient bazy danych
     */
    public Tabela(String tabela, KlientBazy baza)
    {
        nazwa = tabela;
        // The table name is appended as text because JDBC placeholders bind values only; the three
        // question marks stay parameters 1 = sklep, 2 = czas, 3 = stan.
        StringBuilder sb = new StringBuilder("INSERT INTO ");
        sb.append(tabela);
        sb.append("( sklep , czas , stan ) VALUES (? , ?, ?)");
        dodajQ = sb.toString();

        sb = new StringBuilder("SELECT sklep , czas , stan FROM ");
        sb.append(tabela);
        sb.append(" WHERE sklep = ? AND czas >= ? AND czas <= ?");
        pobierzQ = sb.toString();

        this.baza = baza;
    }

    public void dodaj(Event evt)
    {
    }

    @Override
    public void dodaj(SZOBObj obj)
    {
        PreparedStatement ps = null;
        try
        {
            ps = baza.getConn().prepareStatement(dodajQ);

            // Time is set for every object, whatever its type.
            Timestamp timestamp = new Timestamp(obj.time);
            ps.setTimestamp(2, timestamp);

            // For types matching PamiecLicznikow.typ, sklep is the name up to the first space
            // (name "S12 kasa" gives "S12") and stan is the integer value, or -1 when the value is
            // not a number. A name without a space makes indexOf return -1, so subSequence throws
            // and the catch below only logs it.
            if (PamiecLicznikow.typ.matcher(obj.type).matches())
            {
                ps.setString(1, obj.name.subSequence(0, obj.name.indexOf(" ")).toString());
                if (obj.isNumberValue())
                {
                    ps.setInt(3, obj.getIntValue());
                }
                else
                {
                    ps.setInt(3, -1);
                }
            }
            else
            {
                // Other types keep only the time; shop and state go in as SQL NULL.
                ps.setNull(1, Types.NULL);
                ps.setNull(3, Types.NULL);
            }

            ps.executeUpdate();
        }
        catch (Exception E)
        {
            // Errors end here, so the caller cannot tell whether the row was written.
            SZOBLogger.logln("[!][p] Dodawanie do archiwum:" + E);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    // Only the statement is closed; the connection from baza.getConn() is left as
                    // it is, and close errors are ignored.
                    ps.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public int usun(SZOBObj obj) throws Exception
    {
        return 0;
    }

    public int edytuj(SZOBObj obj) throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SZOBObj pobierz(int objId, long time, int d) throws Exception
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String name = "";

        throw new UnsupportedOperationException("Uaktualnić do nowej wersji");
    }

    public SZOBObjRes[] pobierz(ArrayList<String> okiekty, SZOBObjReq req) throws Exception
    {
        // The caller's req is changed: after the loop its name holds the last entry. Results keep
        // list order, and an empty list gives an empty array.
        SZOBObjRes[] res = new SZOBObjRes[okiekty.size()];
        for (int i = 0; i < okiekty.size(); i++)
        {
            req.name=okiekty.get(i);
            res[i] =pobierz(req);
        }
        return res;
    }

    public SZOBObjRes pobierz(SZOBObjReq req) throws Exception
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String nazwa()
    {
        return nazwa;
    }
}
