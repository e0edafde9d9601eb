package pl.garnetra.system.skryba;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;

/**
 * Odpowiada za zapisywanie stanu obiektu do bazy danych
 * @see SZOBValue
 */
public class Skryba {
	
	/**
	 * Reused by every call instead of allocated per write. These fields and the statements are per
	 * instance, so calls on one instance must not overlap.
	 */
	protected final Timestamp timestamp = new Timestamp(0);
	protected final Timestamp timestampE = new Timestamp(0);
	private static final String dodajQ = "INSERT INTO archiwum0(nrob,czas,zrodlo,typw,w,w2) VALUES (?,?,?,?,?,?)";
	private static final String edytujQ = "UPDATE archiwum0 SET zrodlo=?,typw=?,w=?,w2=? WHERE nrob=? AND czas=?";
	protected final PreparedStatement dodajPS;
	protected final PreparedStatement edytujPS;

	public Skryba(Connection conn) throws SQLException {
		this(conn,dodajQ,edytujQ);
	}
	
	protected Skryba(Connection conn,String zDodaj,String zEdytuj) throws SQLException {
		dodajPS = conn.prepareStatement(zDodaj);
		edytujPS = conn.prepareStatement(zEdytuj);
	}
	
	/**
	 * Edytuj istniejący stan obiektu
	 * @param obj stan
	 * @return zwracane jest to co podaje {@link PreparedStatement#executeUpdate()}
	 * @throws Exception
	 */
	public int edytuj(SZOBObj obj) throws Exception {
		// Indexes follow edytujQ: 1 to 4 are the SET columns and 5 to 6 are the key nrob and czas.
		timestampE.setTime(obj.time);
		edytujPS.setInt(5, obj.nrob);
		edytujPS.setTimestamp(6, timestampE);
		edytujPS.setByte(1, obj.zrodlo);
		edytujPS.setByte(2, obj.typw);
		edytujPS.setInt(3, obj.w);
		final Params params = obj.params();
		if(params==null) {
			// A missing params object is stored as SQL NULL in w2. odczytajWar turns that back
			// into clear().
			edytujPS.setNull(4, Types.VARBINARY);
		}else {
			InputStream is = params.getInputStream();
			// The length passed is whatever available() reports for the params stream, taken as
			// the whole payload.
			edytujPS.setBinaryStream(4, is, is.available());
		}
		return edytujPS.executeUpdate();
	}
	
	/**
	 * Zapisz nowy stan obiektu
	 * @param obj stan
	 * @throws Exception
	 */
	public void zapisz(SZOBObj obj) throws Exception {
		timestamp.setTime(obj.time);
		dodajPS.setInt(1, obj.nrob);
		dodajPS.setTimestamp(2, timestamp);
		dodajPS.setByte(3, obj.zrodlo);
		dodajPS.setByte(4, obj.typw);
		dodajPS.setInt(5, obj.w);
		final Params params = obj.params();
		if(params!=null) {
			InputStream is = params.getInputStream();
			dodajPS.setBinaryStream(6, is, is.available());
		}else {
			dodajPS.setNull(6, Types.VARBINARY);
		}
		dodajPS.executeUpdate();
	}
	
	/**
	 * Odczytywanie stanu z ResultSet
	 * @param rs ResultSet z kolumnami w kolejności: czas, w2, nrob, zrodlo, typw, w
	 * @return stan
	 * @throws Exception
	 */
	public SZOBObj odczytaj(ResultSet rs) throws Exception {
		// Columns are read by position, not name, so the query must keep the order czas, w2, nrob,
		// zrodlo, typw, w.
		SZOBObj obj = new SZOBObj();
		odczytajWar(rs,obj);
		obj.nrob = rs.getInt(3); //nrob
		return obj;
	}

	/**
	 * Fills and returns the object it was given. nrob is not set here, so callers with a plain
	 * SZOBValue skip that column.
	 */
	public SZOBValue odczytajWar(ResultSet rs,SZOBValue obj) throws Exception {
		// czas must not be NULL, since getTime is called on it directly.
		obj.time = rs.getTimestamp(1).getTime(); //czas
		{
			InputStream is = rs.getBinaryStream(2); //w2
			if(is!=null) {
				DataInputStream dis = new DataInputStream(is);
				obj.params((Params)BaseObject.readFrom(dis));
			}else
				obj.clear();
		}
		obj.w = rs.getInt(6); //w
		obj.typw = rs.getByte(5);//typw
		obj.zrodlo = rs.getByte(4); //zrodlo
		return obj;
	}
}
