package common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The login form posted to /CUIServer.
 */
public class POST {
	public String UserID;
	public String EPID;
	public String ClientType;
	public String SoftwareVer;
	public String HardwareVer;
	public String Random;
	public String CryptAuthKey;

	/**
	 * @return the fields as an x-www-form-urlencoded body; a null field is sent empty
	 */
	public String PostContent() {
		// The field order is fixed. Each value is UTF-8 percent-encoded, so an & or = inside a
		// value can't split the form.
		return "UserID=" + enc(UserID) + "&EPID=" + enc(EPID) + "&ClientType=" + enc(ClientType) + "&SoftwareVer="
				+ enc(SoftwareVer) + "&HardwareVer=" + enc(HardwareVer) + "&Random=" + enc(Random) + "&CryptAuthKey="
				+ enc(CryptAuthKey);
	}

	private static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is never reached.
			throw new RuntimeException(e);
		}
	}
}
