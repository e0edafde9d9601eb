/*
 * Reports an outcome as a type code plus message, an int nrob and a long czas, serialized in that
 * order after the tag byte. The Exception field is not written, so a received Result carries only
 * type and message. exceptionIfNeeded turns any non-OK Result into a thrown exception.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

public class Result extends BaseObject {
	public byte type;
	public String message;
	public int nrob;
	public long czas;
        public Exception exc;

    public static final byte RESULT_OK = 0;
    public static final byte RESULT_ERROR = 1;
    public static final byte RESULT_WARNING = 2;
    public static final byte RESULT_ERROR1 = 3;
    public static final byte RESULT_ERROR2 = 4;
    public static final byte RESULT_ERROR3 = 5;

    public Result() {
        type = RESULT_OK;
        id = 12;
    }

    public Result(String error) {
        message = error;
        id = 12;
        type = RESULT_ERROR;
    }

    public Result(long zn) {
        this();
        // A successful result that carries a number as its message text.
        message = String.valueOf(zn);
    }

    public Result(Exception ex) {
        exc = ex;
        String err = ex.getMessage();
        // An exception without a message falls back to toString, which includes the class name.
        if (err == null) {
            err = ex.toString();
        }
        message = err;
        type = RESULT_ERROR;
        id = 12;
    }

	public static BaseObject readFrom(DataInput is) throws Exception {
		Result r = new Result();
		r.type = is.readByte();
		r.message = readString(is);
		r.nrob = is.readInt();
		r.czas = is.readLong();
		return r;
	}

	@Override
	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		os.writeByte(type);
		writeString(os, message);
		os.writeInt(nrob);
		os.writeLong(czas);
	}

	public String toString() {
		if (type == RESULT_OK) return "OK";
		if (message != null) return message;
		return "ERROR";
	}
        
        public static Result exceptionIfNeeded(Result res) throws Exception {
            if(res!=null) {
                // A stored exception is rethrown as is; otherwise any non-zero type, warnings
                // included, raises a plain Exception with the message. A null Result passes
                // through unchanged.
                if(res.exc!=null)
                    throw res.exc;
                if(res.type!=0)
                    throw new Exception(res.message);
            }
            return res;
        }
        
        
        public static boolean isOKResult(Object res) {
            if(res instanceof Result) {
                Result result = (Result)res;
                return result.type==0;
            }
            return false;
        }

	
}
