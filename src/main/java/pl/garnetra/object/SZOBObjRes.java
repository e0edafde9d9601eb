/*
 * Extends the request record with a list of SZOBValue entries and uses its own layout: tag byte,
 * name, type, from, to and nrob, then an int count and each entry's own encoding. The inherited
 * Params value is neither written nor read.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

public class SZOBObjRes extends SZOBObjReq {	
	public ArrayList<SZOBValue> values;
        
        public SZOBObjRes() {
            super();
            id = 15;
            values = new ArrayList<SZOBValue>(50);
        }
        
        /**
         * The given list is kept by reference, so later changes to it show in this object.
         */
        public SZOBObjRes(ArrayList<SZOBValue> lista) {
            super();
            id = 15;
            values = lista;
        }
        
        public static BaseObject readFrom(DataInput is) throws Exception {
            SZOBObjRes r = new SZOBObjRes();
            r.name = readString(is);
            r.type = readString(is);
            r.from = is.readLong();
            r.to = is.readLong();
            r.nrob = is.readInt();
            
            int len = is.readInt();
		// A negative count, a null entry or an entry that is not a SZOBValue stops reading with a
		// DataFormatException.
		if(len<0) {
			throw new DataFormatException("SZOBObjRes: Ujemna dlugosc wektora");
		}
		r.values.clear();
		if(len>0) {
			for(int i=0; i<len; i++) {
				BaseObject obj = BaseObject.readFrom(is);
				if(obj==null) {
					throw new DataFormatException("SZOBObjRes: Obiekt null.");
				}
				if(!(obj instanceof SZOBValue)) {
					throw new DataFormatException("SZOBObjRes: Nieprawidlowy typ obiektu w wektorze."+obj.toString());
				}

				r.values.add((SZOBValue) obj);
			}
		}
            
            return r;
        }
        
        
        @Override
	public void writeTo(DataOutput out) throws Exception {
            out.writeByte(id);
            writeString(out, name);
            writeString(out, type);
            out.writeLong(from);
            out.writeLong(to);         
            out.writeInt(nrob);
            // The count comes first, so readFrom knows how many entries follow; values must not be
            // null here.
            out.writeInt(values.size());
            for(int i=0; i<values.size(); i++) {
                SZOBValue obj = values.get(i);
                obj.writeTo(out);
            }
        }
        
        
        
}
