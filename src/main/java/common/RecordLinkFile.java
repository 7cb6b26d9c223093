package common;

import java.nio.ByteBuffer;

/**
 * Binary query for the record files of a storage unit (SG), sent Base64-encoded as ReqData.
 * Layout, big-endian: int nCmdID, byte byChannel, 3 bytes 0, int nStartTime, int nEndTime,
 * int nReason.
 */
public class RecordLinkFile {
	public int nCmdID;
	public byte byChannel;
	public int nStartTime;
	public int nEndTime;
	public int nReason;

	public byte[] data() {
		ByteBuffer b = ByteBuffer.allocate(20);
		// position(8) skips the three bytes after byChannel, which allocate left 0. 20 = 4 + 1 + 3
		// + 4 + 4 + 4.
		b.putInt(nCmdID).put(byChannel).position(8);
		b.putInt(nStartTime).putInt(nEndTime).putInt(nReason);
		return b.array();
	}
}
