/*
 * Keeps an in-memory list of the rows of table grupa whose status is below 2, and writes groups
 * back to that table. grupy() loads the list from the system database connection on first use and
 * returns the same list afterwards. grupa() searches that list by nrgr, and dodajLubZapisz inserts
 * or updates one row and then brings the list in line with it. The static methods that touch the
 * cache are synchronized on the class. ustaw and pobierzGrupe map fields to and from columns by
 * position, so both must follow the column order of the SQL statements. p4 is stored as the binary
 * form of a Params object.
 */
package pl.garnetra;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import pl.garnetra.agent.LacznikBazy;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Params;
import pl.garnetra.system.modul.rest.RestException;

public class Grupa {

    /**
     * Null until the first grupy() call; it holds the rows pobierzGrupy returned, later edited in
     * place by dodajLubZapisz.
     */
    private static List<Grupa> GRUPY;
    public int nrgr;
    public String nazwa;
    public String nazwa_ws;
    public String opis;
    public short typ;
    public short status;
    public int grupa;
    public int lp;
    public int p1;
    public int p2;
    public String p3;
    public Params p4;

    public static synchronized List<Grupa> grupy() throws Exception {
        if (GRUPY == null) {
            GRUPY = pobierzGrupy();
        }
        return GRUPY;
    }

    public static synchronized Grupa grupa(int nrgr) throws Exception {
        return (Grupa) grupy().stream().filter(g -> g.nrgr == nrgr).findAny().orElse(null);
    }


    public static synchronized void dodajLubZapisz(Grupa gr) throws Exception {
        if (gr.nazwa == null) {
            throw new RestException(400, "Grupa musi mieć nazwę");
        }
        String z;
        List<Grupa> grupy = grupy();
        // nrgr 0 marks a new group; any other value names the row to update.
        if (gr.nrgr == 0) {
            Grupa g0 = grupy.stream().filter(g -> g.typ == gr.typ && g.status == gr.status && gr.nazwa.equals(g.nazwa)).findAny().orElse(null);
            if (g0 != null) {
                throw new RestException(409, "Grupa o tej nazwie już istnieje");
            }
            z = "INSERT INTO grupa(nazwa,nazwa_ws,opis,typ,status,grupa,lp,p1,p2,p3,p4) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        } else {
            // A name clash counts only within the same typ and status and only with a different
            // row, so saving a group under its own name passes.
            Grupa g0 = grupy.stream().filter(g -> g.typ == gr.typ && g.status == gr.status && gr.nazwa.equals(g.nazwa)).findAny().orElse(null);
            if (g0 != null && g0.nrgr != gr.nrgr) {
                throw new RestException(409, "Grupa o tej nazwie już istnieje");
            }
            z = "UPDATE grupa SET nazwa=?,nazwa_ws=?,opis=?,typ=?,status=?,grupa=?,lp=?,p1=?,p2=?,p3=?,p4=? WHERE nrgr=?";
        }

        PreparedStatement ps;
        boolean autoKlucze = true;
        // If the driver refuses RETURN_GENERATED_KEYS, the plain statement is used and the new key
        // is later read as MAX(nrgr).
        try { //próbuj pobrać auto klucze
            ps = LacznikBazy.systemowyLacznik().getConn().prepareStatement(z, Statement.RETURN_GENERATED_KEYS);
        } catch (Exception E) {
            ps = LacznikBazy.systemowyLacznik().getConn().prepareStatement(z);
            autoKlucze = false;
        }
        Statement st = null;
        try {
            ustaw(ps, gr);

            ps.executeUpdate();
            if (gr.nrgr == 0) { //nowa
                ResultSet gk;
                if (autoKlucze) {
                    gk = ps.getGeneratedKeys();
                } else {
                    st = LacznikBazy.systemowyLacznik().getConn().createStatement();
                    gk = st.executeQuery("SELECT MAX(nrgr) FROM grupa");
                }
                gk.next();
                gr.nrgr = gk.getInt(1);
                gk.close();
            } else {
                // GRUPY is non-null here because grupy() was called above; the old copy is dropped
                // before the saved one is added.
                GRUPY.removeIf(g -> g.nrgr == gr.nrgr);
            }
            // Mirrors the load query's status<2 filter, so a group saved with status 2 or more
            // leaves the cache.
            if (gr.status < 2) {
                GRUPY.add(gr);
            }
        } finally {
            // The nested finally closes ps even if closing st throws.
            try {
                if (st != null) {
                    st.close();
                }
            } finally {
                ps.close();
            }
        }
    }

    public static List<Grupa> pobierzGrupy() throws Exception {
        LacznikBazy baza = LacznikBazy.systemowyLacznik();
        try (Statement st = baza.getConn().createStatement();
                ResultSet rs = st.executeQuery("SELECT nrgr,nazwa,nazwa_ws,opis,typ,status,grupa,lp,p1,p2,p3,p4 FROM grupa WHERE status<2")) {
            List<Grupa> lista = new ArrayList<>();
            while (rs.next()) {
                lista.add(pobierzGrupe(rs));
            }
            return lista;
        }
    }

    private static void ustaw(PreparedStatement ps, Grupa gr) throws Exception {
        ps.setString(1, gr.nazwa);
        ps.setString(2, gr.nazwa_ws);
        ps.setString(3, gr.opis);
        ps.setShort(4, gr.typ);
        ps.setShort(5, gr.status);
        ps.setInt(6, gr.grupa);
        ps.setInt(7, gr.lp);
        ps.setInt(8, gr.p1);
        ps.setInt(9, gr.p2);
        ps.setString(10, gr.p3);
        if (gr.p4 != null) {
            InputStream is = gr.p4.getInputStream();
            ps.setBinaryStream(11, is, is.available());
        } else {
            ps.setNull(11, Types.VARBINARY);
        }
        // Placeholder 12 exists only in the UPDATE statement.
        if (gr.nrgr != 0) {
            ps.setInt(12, gr.nrgr);
        }
    }

    private static Grupa pobierzGrupe(ResultSet rs) throws SQLException, Exception {
        Grupa gr = new Grupa();
        gr.nrgr = rs.getInt(1);
        gr.nazwa = rs.getString(2);
        gr.nazwa_ws = rs.getString(3);
        gr.opis = rs.getString(4);
        gr.typ = rs.getShort(5);
        gr.status = rs.getShort(6);
        gr.grupa = rs.getInt(7);
        gr.lp = rs.getInt(8);
        gr.p1 = rs.getInt(9);
        gr.p2 = rs.getInt(10);
        gr.p3 = rs.getString(11);
        InputStream is = rs.getBinaryStream(12);
        // wasNull catches a SQL NULL in the p4 column; a stored object that is not Params leaves
        // p4 null.
        if (is != null && !rs.wasNull()) {
            DataInputStream dis = new DataInputStream(is);
            Object o = BaseObject.readFrom(dis);
            if (o instanceof Params) {
                gr.p4 = (Params) o;
            }
        }
        return gr;
    }

}
