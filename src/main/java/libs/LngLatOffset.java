/*
 * Loads the LngLatOffset native library and exposes its single static method, which works on a
 * float array.
 */
package libs;

public class LngLatOffset {
	static {
		System.loadLibrary("LngLatOffset");
	}

	public final static native void getOffset(float[] file);
}
