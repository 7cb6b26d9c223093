package util;

/**
 * Base64 codec of the protocol's binary fields (ReqData, RspData, Remark).
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
		// trim drops outer blanks.
		return java.util.Base64.getMimeDecoder().decode(new String(data).trim());
	}
}
