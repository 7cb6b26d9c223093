/*
 * Decoder picked by CRVideoDecoder.createInstance when the preference is 1, backed by the cr_vdec
 * and mc native libraries. Unlike the CRVideoDecoder6 decoders it takes no size when created;
 * decode reports the image width and height back through DecodeParam. Native global state is set
 * up and torn down together with the handle.
 */
package libs;

import junit.framework.Assert;

public class VideoDecoder extends CRVideoDecoder 
{
    public VideoDecoder()
    {
    }

    @Override
    public int decoder_create(Object param)
    {
    	Assert.assertEquals(0, handle);
    	
    	// Global state is set up before the handle is created, and torn down in decoder_close
    	// after the handle closes, or here when no handle is created.
    	gloable_init();
    	handle = create();
    	if(handle == 0)
    		gloable_terminate();
        return handle== 0 ? -1 : 0;
    }

    @Override
    public int decoder_decode(Object param)
    {
    	DecodeParam aParam = (DecodeParam)param;	       
        int[] options = new int[1];
        // The option flag asks for an image to be produced on this call.
        options[0] = DECODER_OPT_IMAGE;
        return decode(handle, options, aParam);
    }
    
    @Override
    public void decoder_close()
    {
    	// Closing without a live handle fails the assertion, so this must be called once after
    	// each successful decoder_create.
    	Assert.assertTrue(handle != 0);
        close(handle);
        handle = 0;
        gloable_terminate();
    }

    public class DecodeParam
    {
    	public byte[] buffer;
    	public int offset;
        public int length;
        public                      int keyFrm;
        
        /**
         * RGB565 is the default, which matches the 2 bytes per pixel that decodeFrame copies into
         * the Bitmap.
         */
        public int                      imgFmt=DECODER_OUT_FMT_RGB565;
        public int                      imgHeight;
        public int                      imgWidth;
        public byte[]                   imgRGB;
                
        public String                   algName;
    }

    private int handle;
	private final static int DECODER_OUT_FMT_RGB565   = 1;
    private final static int DECODER_OPT_IMAGE  = 0x00000002;
    private native void gloable_init();
    private native void gloable_terminate();
    private native int create();
    private native int decode(int handle, int[] options, DecodeParam param);
    private native void close(int handle);
    
    static
    {
    	System.loadLibrary("cr_vdec");
    	System.loadLibrary("mc");
    }
}
