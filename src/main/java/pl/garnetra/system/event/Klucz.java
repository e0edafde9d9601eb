/*
 * Key-read event of type 18 carrying a key kind and a 64-bit id, with helpers converting ids
 * between 8-byte arrays, longs and 16-digit hex strings.
 */
package pl.garnetra.system.event;



public class Klucz extends Event {

	public static final byte KLUCZ_IBUTTON = 0;
	public static final byte KLUCZ_UNIQUE = 1;

	public byte typ_klucza;
	public long id;

	public Klucz(byte typ_klucza, long id_) {
		this.typ_klucza = typ_klucza;
		this.id = id_;
		this.type = 18;
	}

	/**
	 * Reads id[0..7] big-endian, so id[0] becomes the top byte; needs at least 8 bytes.
	 */
	public static long toLong(byte[] id) {
		long m = 0;
		for (byte i = 0; i < 8; i++) {
			m = m | (0xff & (int) id[i]);
			if (i < 7) {
				m = m << 8;
			}

		}
		return m;
	}

	/**
	 * Little-endian counterpart of toLong: id[7] becomes the top byte; null or short input gives
	 * 0.
	 */
	public static long toLongR(byte[] id) {
		long m = 0;
		if (id == null || id.length < 8) {
			return m;
		}
		for (byte i = 7; i >= 0; i--) {
			m = m | (0xff & (int) id[i]);
			if (i > 0) {
				m = m << 8;
			}

		}
		return m;
	}

	public static byte[] toArray(long id) {
		byte[] m_ = new byte[8];
		long l = id;
		for (byte i = 7; i >= 0; i--) {
			m_[i] = (byte) (0xff & l);
			if (i > 0) {
				l = l >>> 8;
			}
		}
		return m_;
	}

	/**
	 * Other lengths give 0. For "FF00000000000001", the first 14 digits are parsed, shifted left 8
	 * and 0x01 added.
	 */
	public static long fromString(String id) {
		if (id.length() != 16)
			return 0;

		long l = 0;
		String s;
		char c = id.charAt(0);
		int i = Integer.parseInt(String.valueOf(c), 16);
		// values with the top bit set do not fit Long.parseLong, so parse them in two parts
		if (i >= 8) {
			s = id.substring(0, 14);
			l = Long.parseLong(s, 16);
			l = l << 8;
			s = id.substring(14);
			l = l + Integer.parseInt(s, 16);
		} else {
			l = Long.parseLong(id, 16);
		}
		return l;
	}

	public static String toString(long id) {
		StringBuilder sb = new StringBuilder("");
		int i;
		long l = id;
		String B = "";
		i = 0;
		// Each pass prepends the low byte as two hex digits, so 10 gives "000000000000000a".
		for (byte b = 0; b < 8; b++) {
			i = (int) (0xff & l);
				B = Integer.toHexString(i);
				sb.insert(0, B);
				if (B.length() == 1) {
					sb.insert(0, "0");
				}
				l = l >>> 8;
			
		}

		return sb.toString();
	}
}
