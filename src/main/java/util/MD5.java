package util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hash of a byte array; encrypt returns the raw 16-byte digest.
 */
public class MD5 {

	public static byte[] encrypt(byte[] src) {
		try {
			return MessageDigest.getInstance("MD5").digest(src);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new RuntimeException(e);
		}
	}
}
