/*
 * Chooses a native video decoder from a stored preference, then turns one compressed Frame into an
 * RGB565 Bitmap attached to that frame. createInstance reads an int preference: 1 gives
 * VideoDecoder, and any other value gives H264Decoder. decodeFrame copies the frame fields and the
 * caller's rgbBuffer into the parameter object of the matching decoder family and calls
 * decoder_decode. On success it copies the first width*height*2 bytes of the buffer into a new
 * Bitmap and stores it in aFrame.objEx. decoder_create must have succeeded before decoding, and
 * decoder_close releases the native side.
 */
package libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import c7.Frame;

import java.nio.ByteBuffer;

import junit.framework.Assert;

public abstract class CRVideoDecoder 
{
    /**
     * A missing preference reads as 0, so a fresh install gets H264Decoder.
     */
    public static final String KEY_FFMPEG_DECODE_STATUS = "key_ffmpeg_decode_status";
    public static final int DECODE_SUCCESS = 0;
    public static final int DECODE_ERROR_SUCCESS = DECODE_SUCCESS;      
    /**
     * This is +1 while the other failure codes are negative, so callers must test for failure by
     * comparing with DECODE_SUCCESS, not by sign.
     */
    public static final int DECODE_ERROR_CREATEBITMAP = 1;      
    public static final int DECODE_ERROR_COPYPIXEL = -2;      
    public static final int DECODE_ERROR_TOO_LARGE_FRAME = -3;      
    public static CRVideoDecoder createInstance(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);	
		int ffmpeg = settings.getInt(KEY_FFMPEG_DECODE_STATUS, 0);
		
		if(ffmpeg == 1) {
			return new VideoDecoder();
		} else {
			return new H264Decoder();
		}
	}
	/* parameter as below:
	 * -------------------------------------------
	 * | buffer | offset | length | keyFrm | RGB |
	 * |--------|--------|--------|--------|--------|
	 * | byte[] |  int   |  int   |  int   | byte[] |
	 * -------------------------------------------
	 */
	public abstract int decoder_create(Object param);
	public abstract int decoder_decode(Object param);
	public abstract void decoder_close();
	
	public int decodeFrame(Frame aFrame, byte[] rgbBuffer) {
		return decodeFrame(this, aFrame, rgbBuffer);
	}
	
	/**
	 * Splits on the concrete type: VideoDecoder gets its own parameter layout and reports the
	 * image size back, and every other decoder is handled as a CRVideoDecoder6 that is told the
	 * size up front.
	 */
	static protected int decodeFrame(CRVideoDecoder decoder, Frame aFrame, byte[] rgbBuffer) {
		int nRet = -1;
		
		if(decoder instanceof VideoDecoder) {
			VideoDecoder aDecoder = (VideoDecoder)decoder;
			VideoDecoder.DecodeParam param = aDecoder.new DecodeParam();
	        param.buffer = aFrame.data;
	        param.offset = aFrame.offset;
	        param.length = aFrame.length;
	        param.keyFrm = aFrame.keyFrmFlg;
	        param.imgRGB = rgbBuffer;
	        
	        nRet = aDecoder.decoder_decode(param);
	        if(nRet == DECODE_ERROR_SUCCESS) {
	        	Bitmap bmp = null;
	        	try
	        	{
	        		// Java code never sets imgWidth and imgHeight, so they come back from
	        		// decoder_decode; a size of zero or less makes createBitmap throw, bmp stays
	        		// null and the result becomes DECODE_ERROR_CREATEBITMAP.
	        		bmp = Bitmap.createBitmap(param.imgWidth, param.imgHeight, Bitmap.Config.RGB_565);
	        	}
	        	catch(IllegalArgumentException e)
	        	{
	        		e.printStackTrace();
	        	}
	        	
	        	if(bmp != null)
	        	{
	        		try
	        		{
		        		// RGB565 uses 2 bytes per pixel, so a 352x288 image needs 202752 bytes; a
		        		// shorter imgRGB makes wrap throw IndexOutOfBoundsException, which is
		        		// reported as DECODE_ERROR_COPYPIXEL and leaves objEx unchanged.
		        		ByteBuffer bfPixels = ByteBuffer.wrap(param.imgRGB, 0, param.imgWidth * param.imgHeight * 2);
		        		bmp.copyPixelsFromBuffer(bfPixels);
		        		aFrame.objEx = bmp;
	        		}
	        		catch(IndexOutOfBoundsException e)
	        		{
	        			e.printStackTrace();
	        			nRet = DECODE_ERROR_COPYPIXEL;
	        		}
	        	}
	        	else
	        	{
	        		nRet = DECODE_ERROR_CREATEBITMAP;
	        	}	        	
	        }        
		}
		else {
			CRVideoDecoder6 aDecoder6 = (CRVideoDecoder6)decoder;
			Assert.assertTrue(decoder instanceof CRVideoDecoder6);
			
			// The test is against the fixed 720x576 limits, not the size last opened, so every
			// frame wider or taller reopens the native decoder first; for example a 1280x720 frame
			// calls reCreate(1280, 720), and a failed reopen returns without decoding.
			if(aFrame.width > CRVideoDecoder6.MAX_WIDTH || aFrame.height > CRVideoDecoder6.MAX_HEIGHT) {
				int result = aDecoder6.reCreate(aFrame.width, aFrame.height);			
				if(result != DECODE_SUCCESS) {
					return DECODE_ERROR_TOO_LARGE_FRAME;
				}
			}
			
			CRVideoDecoder6.DecodeParam param = aDecoder6.new DecodeParam();
	        param.buffer = aFrame.data;
	        param.offset = aFrame.offset;
	        param.length = aFrame.length;
	        param.imgRGB = rgbBuffer;
	        param.out_offset = 0;
	        // The decoder may write anywhere in the whole caller buffer, starting at index 0.
	        param.out_length = rgbBuffer.length;
	        param.width = aFrame.width;
	        param.height = aFrame.height;
	        
	        nRet = aDecoder6.decoder_decode(param);	
	        if(nRet == DECODE_ERROR_SUCCESS) {	        	
	        	Bitmap bmp = null;
	        	try
	        	{
	        		// Here the Bitmap size comes from the frame's own width and height rather than
	        		// from the decoder.
	        		bmp = Bitmap.createBitmap(param.width, param.height, Bitmap.Config.RGB_565);
	        	}
	        	catch(IllegalArgumentException e)
	        	{
	        		e.printStackTrace();
	        	}
	        	
	        	if(bmp != null)
	        	{
	        		ByteBuffer bfPixels = ByteBuffer.wrap(param.imgRGB, 0, param.width * param.height * 2);
	        		bmp.copyPixelsFromBuffer(bfPixels);
	        		aFrame.objEx = bmp;
	        	}
	        	else
	        	{
	        		nRet = DECODE_ERROR_CREATEBITMAP;
	        	}	
	        }  
		}			
		
		return nRet;
	}
}
