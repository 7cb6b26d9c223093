package util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Receive buffer: receive_total reads everything the channel holds at the moment; the bytes
 * start at index 0 of data(), and buffer() is one ByteBuffer over them, the same one until
 * clear() drops it.
 */
public class Receiver {

	private byte[] data = new byte[512];

	private int rem;

	private ByteBuffer buffer;

	public void clear() {
		rem = 0;
		buffer = null;
	}

	/**
	 * @return a negative value at end of stream with nothing held, else 0 (also when nothing was
	 *         read)
	 */
	public int receive_total(SocketChannel channel) throws IOException {
		int n;
		while (true) {
			// Doubles when full, so read never gets a zero-length buffer, which would return 0 and
			// end the loop early.
			if (rem == data.length) {
				data = java.util.Arrays.copyOf(data, data.length * 2);
			}
			n = channel.read(ByteBuffer.wrap(data, rem, data.length - rem));
			if (n <= 0) {
				break;
			}
			rem += n;
		}
		// End of stream with bytes still held returns 0, so the caller handles those bytes first.
		return n < 0 && rem == 0 ? -1 : 0;
	}

	public int rem() {
		return rem;
	}

	public byte[] data() {
		return data;
	}

	public ByteBuffer buffer() {
		if (buffer == null) {
			buffer = ByteBuffer.wrap(data, 0, rem);
		}
		return buffer;
	}
}
