/*
 * Encodes objects for a binary stream as one type byte followed by type-specific data. readFrom
 * consumes that byte and hands the rest to the matching subclass's static readFrom, while writeTo
 * implementations start by writing the byte it switches on. The static helpers write strings, byte
 * arrays and int arrays behind an int length where a negative length means null. A separate writer
 * produces JSON strings and key:value pairs. toByteArray and getInputStream serialize through
 * writeTo into memory.
 */
package pl.garnetra.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import pl.garnetra.Uzytkownik;

/*
 * obiekt przesylany miedzy klientem a serwerem: bajt typu (id) + dane
 */
public abstract class BaseObject {

	protected byte id;

	public BaseObject() {
	}//BaseObject()

	public abstract void writeTo(DataOutput out) throws Exception;

	/**
	 * Reads the id byte and hands the rest to the class of that id; an unknown id gives null.
	 */
	public static BaseObject readFrom(DataInput in) throws Exception {
		// The type byte is consumed here, so each subclass readFrom starts at the data after it.
		byte typ = in.readByte();
		switch (typ) {
			// Type 0 reads no further bytes; writers such as BaseObjectV.writeVector and
			// SZOBValue.writeTo emit a lone 0 where an object is null.
			case 0: return new Null();
			case 1: return Message.readFrom(in);
			case 2: return BaseObjectV.readFrom(in);
			case 5: return FileObj.readFrom(in);
			case 6: return SZOBObj.readFrom(in);
			case 7: return SZOBValue.readFrom(in);
			case 8: return Login.readFrom(in);
			case 9: return IntValue.readFrom(in);
			case 10: return SZOBObjReq.readFrom(in);
			case 11: return Logout.readFrom(in);
			case 12: return Result.readFrom(in);
			case 15: return SZOBObjRes.readFrom(in);
			case 16: return Param.readFrom(in);
			case 0x12: return ByteValue.readFrom(in);
			case 0x13: return ShortFloatValue.readFrom(in);
			case 0x14: return StringObj.readFrom(in);
			case 0x15: return FloatValue.readFrom(in);
			case 23: return Params.readFrom(in);
			case 24: return LongValue.readFrom(in);
			case 26: return Uzytkownik.readFrom(in);
			case 27: return Ping.readFrom(in);
			case 29: return SZOBBuf.readFrom(in);
			case 30: return Harm.readFrom(in);
			// Both boolean types carry their value in the type byte itself and no data follows:
			// 0x21 gives true, 0x20 false.
			case 0x20:
			case 0x21: return new BooleanValue(typ == 0x21);
			// Nothing further is read for an unrecognised type byte.
			default: return null;
		}
	}//readFrom()

	// tekst: dlugosc w bajtach (-1 = null) + UTF-8
	public static String readString(DataInput in) throws IOException {
		// The length counts UTF-8 bytes, not characters.
		int n = in.readInt();
		// Any negative length, not only -1, gives null; a length of 0 gives a string with no
		// characters.
		if (n < 0) return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}//readString()

	public static void writeString(DataOutput out, Object s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		// Any non-null object is written in its String.valueOf form, so readString returns text,
		// not the object; e.g. "zó" is 3 bytes (1 + 2), written as length 3 then the bytes.
		byte[] b = String.valueOf(s).getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}//writeString()

	/**
	 * JSON string: quoted and escaped; null is written as null.
	 */
	public static void writeString(Writer w, Object s) throws IOException {
		if (s == null) {
			w.write("null");
			return;
		}
		String t = String.valueOf(s);
		w.write('"');
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
				case '"': w.write("\\\""); break;
				case '\\': w.write("\\\\"); break;
				case '\b': w.write("\\b"); break;
				case '\f': w.write("\\f"); break;
				case '\n': w.write("\\n"); break;
				case '\r': w.write("\\r"); break;
				case '\t': w.write("\\t"); break;
				// JSON allows the escaped slash, so the output still parses as the same string.
				case '/': w.write("\\/"); break;
				default:
					if (c < 0x20) w.write(String.format("\\u%04x", (int) c));
					else w.write(c);
			}
		}
		w.write('"');
	}//writeString()

	/**
	 * Writes only "key":value, without braces or commas, so the caller joins entries; a null key
	 * comes out as the bare word null.
	 */
	public static void writeToJSON(Writer w, String key, Object v) throws IOException {
		writeString(w, key);
		w.write(':');
		// NumberValue wrappers and Java numbers are written unquoted as JSON numbers; any other
		// value, BaseObjects included, is quoted through its String.valueOf text.
		if (v instanceof NumberValue) {
			w.write(String.valueOf(((NumberValue) v).numberValue()));
		} else if (v instanceof Number) {
			w.write(String.valueOf(v));
		} else {
			writeString(w, v);
		}
	}//writeToJSON()

	public static byte[] readByteArray(DataInput in) throws IOException {
		int n = in.readInt();
		// Same length convention as readString: negative gives null, 0 gives an empty array.
		if (n < 0) return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}//readByteArray()

	public static void writeByteArray(DataOutput o, byte[] b) throws IOException {
		if (b == null) {
			o.writeInt(-1);
			return;
		}
		o.writeInt(b.length);
		o.write(b);
	}//writeByteArray()

	/**
	 * Wire form is an int count followed by 4 bytes per element, e.g. {1, 2} takes 12 bytes.
	 */
	public static int[] readAsBuffer(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		int[] t = new int[n];
		for (int i = 0; i < n; i++) t[i] = in.readInt();
		return t;
	}//readAsBuffer()

	public static void writeAsBuffer(DataOutput o, int[] t) throws IOException {
		if (t == null) {
			o.writeInt(-1);
			return;
		}
		o.writeInt(t.length);
		for (int i : t) o.writeInt(i);
	}//writeAsBuffer()

	public byte[] toByteArray() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// The output starts with the type byte from writeTo, so readFrom over these bytes gives
		// back an object of the same kind.
		writeTo(dos);
		dos.flush();
		return bos.toByteArray();
	}//toByteArray()

	public InputStream getInputStream() throws Exception {
		// Each call serializes the object again, so later changes to it show up in the next
		// stream.
		return new ByteArrayInputStream(toByteArray());
	}//getInputStream()

}//class BaseObject
