/*
 * Writes object states to the archive table like Skryba, with an extra stan column. Both methods
 * bind the same values as the base class, then look up the object's configuration by nrob. For
 * types starting with "BL", stan holds the state's integer value, or -1 when the value is not
 * numeric; for other types it is SQL NULL.
 */
package pl.garnetra.system.skryba;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import pl.garnetra.KonfOb;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Serwer;

public class Skryba3 extends Skryba {

	/**
	 * The seventh placeholder is stan, after the six columns of the base insert.
	 */
	private static final String dodajQ = "INSERT INTO archiwum0(nrob,czas,zrodlo,typw,w,w2,stan) VALUES (?,?,?,?,?,?,?)";
	private static final String edytujQ = "UPDATE archiwum0 SET zrodlo=?,typw=?,w=?,w2=?,stan=? WHERE nrob=? AND czas=?";

	public Skryba3(Connection conn) throws SQLException {
		super(conn, dodajQ, edytujQ);
	}

	@Override
	public void zapisz(SZOBObj obj) throws Exception {
		timestamp.setTime(obj.time);
		dodajPS.setInt(1, obj.nrob);
		dodajPS.setTimestamp(2, timestamp);
		dodajPS.setByte(3, obj.zrodlo);
		dodajPS.setByte(4, obj.typw);
		dodajPS.setInt(5, obj.w);
		final Params params = obj.params();
		if (params != null) {
			InputStream is = params.getInputStream();
			dodajPS.setBinaryStream(6, is, is.available());
		} else {
			dodajPS.setNull(6, Types.VARBINARY);
		}
		// The lookup reads the shared server configuration, so the object's number must be present
		// there when a state is saved.
		final KonfOb konfOb = Serwer.instance.objMan.ObjConfig.get(obj.nrob);
		if (konfOb.type.startsWith("BL")) {
			if (obj.isNumberValue())
				dodajPS.setInt(7, obj.getIntValue());
			else
				dodajPS.setInt(7, -1);
		} else {
			dodajPS.setNull(7, Types.NULL);
		}
		dodajPS.executeUpdate();
	}

	@Override
	public int edytuj(SZOBObj obj) throws Exception {
		timestampE.setTime(obj.time);
		edytujPS.setInt(8, obj.nrob);
		edytujPS.setTimestamp(9, timestampE);
		edytujPS.setByte(1, obj.zrodlo);
		edytujPS.setByte(2, obj.typw);
		edytujPS.setInt(3, obj.w);
		final Params params = obj.params();
		if (params == null) {
			edytujPS.setNull(4, Types.VARBINARY);
		} else {
			InputStream is = params.getInputStream();
			edytujPS.setBinaryStream(4, is, is.available());
		}
		final KonfOb konfOb = Serwer.instance.objMan.ObjConfig.get(obj.nrob);
		if (konfOb.type.startsWith("BL")) {
			if (obj.isNumberValue()) {
				edytujPS.setInt(5, obj.getIntValue());
			} else {
				edytujPS.setInt(5, -1);
			}
		} else {
			edytujPS.setNull(5, Types.NULL);
		}
		return edytujPS.executeUpdate();
	}

}
