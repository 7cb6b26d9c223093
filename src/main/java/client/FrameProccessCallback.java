package client;

import java.nio.ByteBuffer;

/**
 * Receives what a data channel fetches for a resource: whole frames (frame head at index 0 of
 * the buffer's array), the end mark of a stored stream, and errors.
 */
public interface FrameProccessCallback {
	public static final int ERROR_SUCCESS = 0;

	/**
	 * Read the frame from index 0 of the array, not from the buffer's position.
	 */
	int onFrameDataFetched(ClientRes res, ByteBuffer frame);

	boolean onEndflagFetched(ClientRes res);

	void seeError(ClientRes res, int errCode);
}
