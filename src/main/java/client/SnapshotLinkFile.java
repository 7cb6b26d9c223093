package client;

import java.nio.ByteBuffer;

/**
 * Binary query for the pictures of a storage unit (SG), sent Base64-encoded as ReqData.
 * Layout, big-endian: int nCmdID, int nChannel (a bit per channel), int nStartTime,
 * int nEndTime, int nReason.
 */
public class SnapshotLinkFile {
	public int nCmdID;
	public int nChannel;
	public int nStartTime;
	public int nEndTime;
	public int nReason;

	public byte[] data() {
		// Five ints of 4 bytes make 20. ByteBuffer is big-endian unless told otherwise.
		ByteBuffer b = ByteBuffer.allocate(20);
		b.putInt(nCmdID).putInt(nChannel).putInt(nStartTime).putInt(nEndTime).putInt(nReason);
		return b.array();
	}
}
