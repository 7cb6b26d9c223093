package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Byte order, text and file helpers. Where a method takes a boolean byte order, true means
 * little-endian and false big-endian (network order).
 */
public class CommonMethod {

	public static int bytesToInt(byte[] b, int off, boolean littleEndian) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			// With littleEndian, b[off+3] is taken first and so becomes the high byte.
			int k = littleEndian ? 3 - i : i;
			// Masking with 0xFF keeps a negative byte from filling the high bits: 00 00 01 80
			// big-endian gives 384.
			v = (v << 8) | (b[off + k] & 0xFF);
		}
		return v;
	}

	public static short bytesToShort(byte[] b, int off, boolean littleEndian) {
		int hi = b[off + (littleEndian ? 1 : 0)] & 0xFF;
		int lo = b[off + (littleEndian ? 0 : 1)] & 0xFF;
		// The cast keeps 16 bits: bytes FF FF give -1.
		return (short) (hi << 8 | lo);
	}

	public static byte[] IntToBytes(int v, boolean littleEndian) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Byte i holds bits 8i to 8i+7; big-endian puts the low byte last, so 1 gives 00 00 00
			// 01.
			b[littleEndian ? i : 3 - i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	public static byte[] ShortToLeBytes(short v, boolean littleEndian) {
		byte[] b = new byte[2];
		b[littleEndian ? 0 : 1] = (byte) v;
		b[littleEndian ? 1 : 0] = (byte) (v >> 8);
		return b;
	}

	/**
	 * @return the bytes as lower-case hex text
	 */
	public static String byteArrayToString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// x & 0xFF keeps the sign out: -1 gives "ff".
			sb.append(String.format("%02x", x & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the C string at the start of b: the bytes up to the first NUL, as UTF-8
	 */
	public static String c2j(byte[] b) {
		int n = 0;
		// With no NUL the whole array is taken.
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return new String(b, 0, n, java.nio.charset.StandardCharsets.UTF_8);
	}

	public static int parseInt(String s, int def) {
		try {
			// Null, blank or non-numeric text all give def; trim lets " 42 " parse as 42.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double parseDouble(String s, int def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * @return 0 when the directory exists afterwards, -1 otherwise
	 */
	public static int createDirectorys(String path) {
		File dir = new File(path);
		// isDirectory is checked first, since mkdirs gives false for a directory that already
		// exists.
		return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
	}

	public static boolean createFile(File file) {
		try {
			// A file that already exists counts as success and is not emptied.
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static String getMIMEType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type != null ? type : "*/*";
	}

	/**
	 * Writes msg and a line end to the file; where the file can't be written (no such folder)
	 * the message is dropped.
	 */
	public static void save2File(String msg, String path, boolean append) {
		// With append false the file is emptied first.
		try (OutputStream out = new FileOutputStream(path, append)) {
			out.write((msg + "\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// no storage: the log line is dropped
		}
	}
}
