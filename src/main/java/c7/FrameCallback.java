/*
 * Constants and a frame-listener interface; readPackage() and assemblePackage() use VIDEO_HEAD -
 * MSG_HEAD_LEN as the bytes skipped in a first package.
 */
package c7;

public interface FrameCallback
{
    public static final int FRAME_TYPE_IV = 1;
    public static final int FRAME_TYPE_IA = 2;
    public static final int FRAME_TYPE_OA = 2;
    public static final int CHANNEL_HEAD_LENGTH = 8;
    public static final int STORAGE_HEAD_LENGTH = 12; 
    public static final int VIDEO_HEAD = 16;   
    
    int onFrameFetched(Object sender, int nType, long lTimeStamp, byte[] pData, int nOffset, int nLen);
    void onErrorFetched(Object sender, int nErr);
}
