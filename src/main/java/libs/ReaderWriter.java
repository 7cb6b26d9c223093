/*
 * Native bindings to the Storager library for media files that hold a video stream and local and
 * remote audio streams. Reading starts with reader_create, whose int handle is passed to the
 * query, seek and read calls and finally to reader_close. Writing starts with writer_create, given
 * frame size, frame rate and audio settings; its handle feeds the pump calls and ends with
 * writer_close. Values cross between Java and native code through the int and byte arrays passed
 * in.
 */
package libs;

public class ReaderWriter {
	public static final int ERROR_NO_MORE_KEYFRM = (-102);
	public static final int ERROR_NO_THIS_STREAM = (-101);
	
	/**
	 * An inner class, so it is created through a ReaderWriter instance, as in rw.new StreamInfo().
	 */
	public class StreamInfo {
		public boolean videoExist;
		public boolean localAudioExist;
		public boolean remoteAudioExist;
		/**
		 * Every StreamInfo carries its own 100-byte private data array.
		 */
		public byte[] privateData = new byte [100];
		public int fileTimeInterval;
	}
	
	public native int reader_create(String filename, int timeInterval);
	public native void reader_close(int hReader);
	public native int queryStreamInfo(int hReader, StreamInfo info);
	public native void setPrivateData(int hReader, byte[] privateData);
	public native int setCurrentPos(int hReader, int timePoint);
	
	public native int readNextVideo (	int hReader,
    										int[] pType,
    										byte[] pData, int nOffset,
    										int[] pSize,
    										int[] params	);
	
	public native int readNextVideoKeyFrm (	int hReader,
												int[] pType,
												byte[] pData, int nOffset,
												int[] pSize	);
	
	public native int readNextLocalAudio (	int hReader,
    										int[] pType,
    										byte[] pData, int nOffset,
    										int[] pSize,
    										int[] params	);
	
	public native int readNextRemoteAudio (	int hReader,
    										int[] pType,
    										byte[] pData, int nOffset,
    										int[] pSize,
    										int[] params	);
	
	public native int readPrevVideoKeyFrm (	int hReader,
	  												int[] pType,
	  												byte[] pData, int nOffset,
	  												int[] pSize	);
	
	static {
		System.loadLibrary("Storager");
	}
	
	public native int writer_create(String filename,
			 int width, int height,
			 int fps,
			 int audioSampleRate,
			 int audioCapacity
			);
	
	public native int pumpLocalAudio(int hWriter, byte[] audioData, int offset, int length);
	public native int pumpRemoteAudio(int hWriter, byte[] audioData, int offset, int length);
	public native int pumpVideo(int hWriter, byte[] videoData, int offset, int length);
	public native void writer_close(int hWriter);
}
