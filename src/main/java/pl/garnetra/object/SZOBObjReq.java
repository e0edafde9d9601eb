/*
 * Holds a name, a type, a from..to range in milliseconds, a Params value and nrob, serialized
 * after the tag byte as name, type, from, to, the Params (or a 0 byte) and nrob.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.DateFormat;
import java.util.Date;

public class SZOBObjReq extends BaseObject {
	public int nrob;
        public String name;
        public String type;
        public long from = 0;
        public long to = 0;
        public Params value = new Params();
        
        public SZOBObjReq() {
            id = 10;
        }
        
        public SZOBObjReq(String name, String type) {
            this();
            this.name = name;
            this.type = type;
        }
        
        public static BaseObject readFrom(DataInput is) throws Exception {
            SZOBObjReq r = new SZOBObjReq();
            r.name = readString(is);
            r.type = readString(is);
            r.from = is.readLong();
            r.to = is.readLong();
            // The nested object must be a Params or null; any other type makes the cast throw
            // ClassCastException.
            r.value = (Params) BaseObject.readFrom(is);
            r.nrob = is.readInt();
            return r;
        }

        public void writeTo(DataOutput out) throws Exception {
            out.writeByte(id);
            writeString(out, name);
            writeString(out, type);
            out.writeLong(from);
            out.writeLong(to);
            if(value==null)
                out.writeByte(0);
            else
                value.writeTo(out);
            out.writeInt(nrob);
        }
        
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Both bounds are shown as short date-times in the default locale and time zone, so 0
            // prints as the epoch in local time.
            sb.append(name).append(":").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(from)));
            sb.append("..").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(to)));
            if(value!=null && value.size()>0) {
                sb.append(value);
            }
            return String.valueOf(sb);
        }
        
}
