package c7;

import java.nio.ByteBuffer;

/**
 * A built frame and whether the channel took it: status 1 means it was refused because the
 * send queue was full.
 */
public class BufferWithStatus
{
    private final byte status;
    private final ByteBuffer buffer;

    public BufferWithStatus(byte status, ByteBuffer buffer)
    {
        this.status = status;
        this.buffer = buffer;
    }

    public BufferWithStatus(ByteBuffer buffer)
    {
        // Built without a send attempt, so the status is 0: taken, not refused.
        this((byte) 0, buffer);
    }
}
