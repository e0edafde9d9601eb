/*
 * Archives object states with three extra columns: a shop code (sklep), the calendar date of the
 * state (data) and its integer value (stan). The common columns are bound as in Skryba. The extra
 * ones are filled from the object's configuration for types starting with "BL" (and, when
 * inserting, also "DHIPC"), and set to SQL NULL for other types.
 */
package pl.garnetra.system.skryba;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

import pl.garnetra.KonfOb;
import pl.garnetra.object.Params;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Serwer;

public class SkrybaMIG extends Skryba {

	private static final String dodajQ = "INSERT INTO archiwum0(nrob,czas,zrodlo,typw,w,w2,sklep,data,stan) VALUES (?,?,?,?,?,?,?,?,?)";
	private static final String edytujQ = "UPDATE archiwum0 SET zrodlo=?,typw=?,w=?,w2=?,sklep=?,data=?,stan=? WHERE nrob=? AND czas=?";
	/**
	 * Static, so one Date object is reused by every instance for both insert and update.
	 */
	private static final java.sql.Date data = new java.sql.Date(0);
	private static final Time czas = new Time(0);
	
	public SkrybaMIG(Connection conn) throws SQLException {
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
		if(params!=null) {
			InputStream is = params.getInputStream();
			dodajPS.setBinaryStream(6, is, is.available());
		}else {
			dodajPS.setNull(6, Types.VARBINARY);
		}
		KonfOb konfOb = Serwer.instance.objMan.ObjConfig.get(obj.nrob);
		if(konfOb.type.startsWith("BL") || konfOb.type.startsWith("DHIPC")){
			// The shop code is kod when kod has at most 8 characters. Otherwise it is the first
			// word of the name if that word is 1 to 8 characters long, and that word is also
			// stored back into the configuration's kod so later saves use it directly. Failing
			// both, it is the name cut to 8 characters. Example: kod null and name "S12 Centrum"
			// give "S12"; name "Supermarket" gives "Supermar".
			if(konfOb.kod!=null && konfOb.kod.length()<9)
			    dodajPS.setString(7, konfOb.kod);//kod sklepu
			else{
				int i = konfOb.name.indexOf(" ");
				if (i > 0 && i < 9){
					konfOb.kod = konfOb.name.substring(0,i);
					dodajPS.setString(7, konfOb.kod);//name sklepu
				}else{
					if(konfOb.name.length()<9)
					  dodajPS.setString(7, konfOb.name);
					else dodajPS.setString(7, konfOb.name.substring(0, 8));
				}
			}
			data.setTime(obj.time);
      		dodajPS.setDate(8, data);//data
			if (obj.isNumberValue()){
				dodajPS.setInt(9, obj.getIntValue());
			}else 
				dodajPS.setInt(9, -1);
		}else{
			dodajPS.setNull(7, Types.NULL);
			dodajPS.setNull(8, Types.NULL);
			dodajPS.setNull(9, Types.NULL);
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
		if(params==null) {
			edytujPS.setNull(4, Types.VARBINARY);
		}else {
			InputStream is = params.getInputStream();
			edytujPS.setBinaryStream(4, is, is.available());
		}
		KonfOb konfOb = Serwer.instance.objMan.ObjConfig.get(obj.nrob);
		// Unlike insertion, updates fill the extra columns only for "BL" types. The shop code
		// falls back to the whole first word of the name, with no length limit and without storing
		// it, or to NULL when the name has no space after its first character.
		if(konfOb.type.startsWith("BL")){
			if(konfOb.kod!=null && konfOb.kod.length()<9)
				edytujPS.setString(5, konfOb.kod);//kod sklepu
			else{
				int i = konfOb.name.indexOf(" ");
				if (i>0){
					edytujPS.setString(5, konfOb.name.subSequence(0, i).toString());//name sklepu
				}else
					edytujPS.setNull(5, Types.NULL);
			}
			data.setTime(obj.time);
			edytujPS.setDate(6, data);
			if (obj.isNumberValue()){
				edytujPS.setInt(7, obj.getIntValue());
			}else 
				edytujPS.setInt(7, -1);
		}else{
			edytujPS.setNull(5, Types.NULL);
			edytujPS.setNull(6, Types.NULL);
			edytujPS.setNull(7, Types.NULL);
		}
		return edytujPS.executeUpdate();
	}

}
