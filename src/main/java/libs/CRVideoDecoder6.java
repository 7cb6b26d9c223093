/*
 * Base class for the native decoders that are told a maximum frame size when created, with 720x576
 * as the default, and that keep their native handle in mHandle. reCreate closes the current
 * decoder and creates a new one for a larger size, so it relies on decoder_close setting mHandle
 * back to 0 before decoder_create runs.
 */
package libs;

public abstract class CRVideoDecoder6 extends CRVideoDecoder
{
	public static final int MAX_WIDTH = 720;
	public static final int MAX_HEIGHT = 576;
	
    /* parameter as below:     
     * ----------------------
     * | MaxWidth | MaxHeight |
     * |----------|-----------|
     * |   int    |   int     |
     * ----------------------
     */
	public class CreateParam {
		public int mMaxWidth = MAX_WIDTH;
		public int mMaxHeight = MAX_HEIGHT;
	}
	
	public class DecodeParam {
		public byte[] buffer;
		public int offset;
        public int length;        
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
	}
	
    public int reCreate(int nMaxWidth, int nMaxHeight) {
		decoder_close();
		CreateParam cp = new CreateParam();
        cp.mMaxWidth = nMaxWidth;
        cp.mMaxHeight = nMaxHeight;
        return decoder_create(cp);
	}
	
	protected int mHandle ;
}
