/*
 * Binds CRVideoDecoder6 to the h264Decoder native library. Create opens a handle sized to the
 * maximum frame and stores it in mHandle, decode passes that handle, both buffers and six ints,
 * and close releases the handle and zeroes it.
 */
package libs;

import junit.framework.Assert;

public class H264Decoder extends CRVideoDecoder6 {
	private native int open(int MaxWidth, int MaxHeight);
	private native int decode(int hDecoder,
			byte[] metaData, byte[] outData,
			int[] iparam);
	private native void close(int hDecoder);
	/**
	 * Reused on every decode of this instance; the slots hold, in order, input offset, input
	 * length, output offset, output length, width and height.
	 */
	private final int[] paramReuse = new int[6];

	static {
		System.loadLibrary("h264Decoder");
	}

	@Override
	public int decoder_create(Object param) {

		Assert.assertEquals(0, mHandle);
		
		CreateParam cp = (CreateParam)param;
		// A null parameter opens the decoder at the default 720x576 maximum.
		if(cp == null) {
			cp = new CreateParam();
		}
		
		mHandle = open(cp.mMaxWidth, cp.mMaxHeight);
		// A zero handle means the open failed, reported as -1.
		return (mHandle == 0)? -1 : 0;
	}

	@Override
	public int decoder_decode(Object param) 
	{			
		DecodeParam aParam = (DecodeParam)param;	
		
		paramReuse[0] = aParam.offset;
		paramReuse[1] = aParam.length;
		paramReuse[2] = aParam.out_offset;
		paramReuse[3] = aParam.out_length;
		paramReuse[4] = aParam.width;	
		paramReuse[5] = aParam.height;
		
		return decode(mHandle, aParam.buffer, aParam.imgRGB, paramReuse);
	}

	@Override
	public void decoder_close() {
		if (mHandle != 0) {
			close(mHandle);
			mHandle = 0;
		}
	}
}
