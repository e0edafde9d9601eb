package pl.garnetra;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/*
 * skrot MD5 tekstu jako 32 male cyfry szesnastkowe (postac hasla)
 */
public class MD5 {

	public static String koduj(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}//koduj()

}//class MD5
