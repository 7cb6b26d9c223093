package util;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES in ECB mode with the 8-byte session key; every call works in place.
 * No native DES library exists, so nativeAvailable() is false and NC takes the Java path;
 * an instance from getNativeInstance() does the same work in Java.
 */
public class DES {

	private final byte[] key;

	private volatile boolean canceled;

	private DES(byte[] key) {
		// Cloned, so nativeDestory clears only this copy and the caller's key stays as it was.
		this.key = key.clone();
	}

	public static boolean nativeAvailable() {
		return false;
	}

	public static DES getNativeInstance(byte[] key) {
		return new DES(key);
	}

	/**
	 * Decrypts len bytes (a multiple of 8) of data from off, in place; stops when canceled.
	 */
	public void nativeDec(byte[] data, int off, int len) {
		// Reset at each call, so a cancel made before the call has no effect; volatile lets a
		// cancel from another thread be seen in the loop.
		canceled = false;
		Cipher c = cipher(Cipher.DECRYPT_MODE, key);
		try {
			// Block by block, so a cancel stops between blocks; a tail under 8 bytes is left as it
			// is.
			for (int i = 0; i + 8 <= len && !canceled; i += 8) {
				c.doFinal(data, off + i, 8, data, off + i);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void nativeCancel() {
		canceled = true;
	}

	public void nativeDestory() {
		// Only the copy made in the constructor is cleared.
		java.util.Arrays.fill(key, (byte) 0);
	}

	/**
	 * Decrypts the 8 bytes between position and limit in place; position and limit stay.
	 */
	public static void decrypt8(ByteBuffer blk8, byte[] key) {
		crypt(blk8, key, Cipher.DECRYPT_MODE);
	}

	/**
	 * Encrypts the bytes between position and limit (a multiple of 8) in place.
	 */
	public static void encrypt(ByteBuffer pack, byte[] key) {
		crypt(pack, key, Cipher.ENCRYPT_MODE);
	}

	private static void crypt(ByteBuffer buf, byte[] key, int mode) {
		Cipher c = cipher(mode, key);
		byte[] a = buf.array();
		// arrayOffset is added for buffers that are slices of a larger array.
		int off = buf.arrayOffset() + buf.position();
		try {
			// The position never moves, so every whole block from position to limit is done; a
			// tail under 8 bytes stays as it is.
			for (int i = 0; i + 8 <= buf.remaining(); i += 8) {
				c.doFinal(a, off + i, 8, a, off + i);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Cipher cipher(int mode, byte[] key) {
		try {
			// NoPadding needs whole 8-byte blocks, which both loops supply.
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			// Only the first 8 bytes of key are used.
			c.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return c;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
