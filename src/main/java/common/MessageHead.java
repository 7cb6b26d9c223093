package common;

import java.nio.ByteBuffer;

/**
 * Head of a control message: 80 bytes on a platform connection, 28 on a direct one (E's
 * MSG_HEAD_LEN_PLATFORM / MSG_HEAD_LEN_PEERUNIT). Both start alike; numbers are big-endian:
 * <pre>
 * 0      version (1)
 * 1      packageType: 1 message, 2 keepalive
 * 2      messageType: 1 request, 2 response, 3 event
 * 3      crypt: 1 when the body is DES-encrypted
 * 4-7    tranNO
 * 8-11   msgLen, the body length after the head
 * 12     head length (80 or 28)
 * 13     dstIDType
 * 14-27  0
 * 28-75  dstID, NUL-padded (platform head only)
 * 76-79  0
 * </pre>
 * parse_head reads from index 0 of the buffer, whatever its position, and leaves the position
 * at the end of the head.
 */
public class MessageHead {
	private static final byte VERSION = 1;

	private final int headLen;
	private byte version;
	public byte crypt;
	public byte packageType;
	public byte messageType;
	public int tranNO;
	public int msgLen;

	public MessageHead(boolean isPlatform) {
		headLen = isPlatform ? E.MSG_HEAD_LEN_PLATFORM : E.MSG_HEAD_LEN_PEERUNIT;
	}

	/**
	 * @return 0, or -1000 when the buffer is shorter than the head
	 */
	public static int parse_head(ByteBuffer buf, MessageHead head) {
		// Only limit is checked, not remaining, because the head is read from index 0 whatever the
		// position.
		if (buf.limit() < head.headLen) {
			return E.eMsgHead;
		}
		// Absolute gets ignore the position, so the head must start at index 0 of the buffer.
		head.version = buf.get(0);
		head.packageType = buf.get(1);
		head.messageType = buf.get(2);
		head.crypt = buf.get(3);
		head.tranNO = buf.getInt(4);
		head.msgLen = buf.getInt(8);
		// Leaves the position at the body start so the caller can read the body next.
		buf.position(head.headLen);
		return 0;
	}

	/**
	 * @return the body length written in the head of the packet at data[off]
	 */
	public static int getMsgLen(byte[] data, int off, int len) {
		// Reads bytes 8 to 11 past off, big-endian: 00 00 00 10 gives 16. off must be the start of
		// the head.
		return util.CommonMethod.bytesToInt(data, off + 8, false);
	}

	/**
	 * Writes the head at index 0 and leaves the position at its end.
	 */
	public void build_head(ByteBuffer buf, boolean encrypt, byte packType, byte msgType, int tranNO, int msgLen,
			byte dstIDType, byte[] dstID) {
		// Position 0 and limit at capacity, so the head is written from index 0 over any earlier
		// packet.
		buf.clear();
		buf.put(VERSION).put(packType).put(msgType).put((byte) (encrypt ? 1 : 0));
		buf.putInt(tranNO).putInt(msgLen);
		buf.put((byte) headLen).put(dstIDType);
		if (headLen == E.MSG_HEAD_LEN_PLATFORM && dstID != null) {
			// dstID starts at byte 28 and is cut to E.dstIDLen bytes.
			buf.position(28);
			buf.put(dstID, 0, Math.min(dstID.length, E.dstIDLen));
		}
		// The body is written from headLen on.
		buf.position(headLen);
	}

	/**
	 * @return whether the parsed values can be those of a head
	 */
	public boolean assertBasic() {
		// Only package types 1 and 2 pass. msgLen must be a multiple of 8 for the 8-byte DES
		// blocks: 24 passes, 20 fails.
		return version == VERSION && (packageType == 1 || packageType == 2) && messageType >= 1 && messageType <= 4 && msgLen >= 0
				&& msgLen % 8 == 0;
	}
}
