/*
 * Binds CRVideoDecoder6 to the Mpeg4Decoder native library. open takes no size, so the maximum
 * size given to decoder_create or reCreate is not passed on, and decoder_close releases the handle
 * and zeroes it.
 */
package libs;

import junit.framework.Assert;

public class Mpeg4Decoder extends CRVideoDecoder6 {
	public native int open();
	public native int decode(byte[] metaData, int offset, int length, byte[] outData,
			int[] keyframe);
	public native int close(int hDecoder);

	static {
		System.loadLibrary("Mpeg4Decoder");
	}

	@Override
	public int decoder_create(Object param) {

		Assert.assertEquals(0, mHandle);
		
		mHandle = open();
		return (mHandle == 0)? -1 : 0;
	}

	@Override
	public int decoder_decode(Object param) 
	{
			
		DecodeParam aParam = (DecodeParam)param;			
		// No handle is passed, and the output offset, output length, width and height in
		// DecodeParam are not read here.
		return decode(aParam.buffer, aParam.offset, aParam.length, aParam.imgRGB, null);
	}

	@Override
	public void decoder_close() {
		if (mHandle != 0) {
			close(mHandle);
			mHandle = 0;
		}
	}
}
