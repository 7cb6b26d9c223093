package common;

/**
 * Holds a received packet: data[offset, offset+length).
 */
public class DataWrapper {
	/**
	 * data may be longer than the packet; only length bytes from offset belong to it.
	 */
	public byte[] data;
	public int offset;
	public int length;
}
