/*
 * Holds one frame as a slice of a byte array, data from offset for length bytes, together with its
 * type, key-frame flag and timestamp; DCAssist.buildFrame() copies exactly that slice. The
 * five-argument constructor stamps the current time, and the six-argument one then replaces it.
 * objEx is transient, so it is left out when a frame is serialized.
 */
package c7;

import java.io.Serializable;

public class Frame implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final byte FRAME_TYPE_VIDEO = 1;
    public static final byte FRAME_TYPE_AUDIO = 2;
    public static final byte FRAME_TYPE_DATA = 3;
    public static final byte FRAME_TYPE_GPS = 4;
    public static final byte FRAME_TYPE_OA = 5;
    public static final byte FRAME_TYPE_IA = 6;
    public byte[] data;
    public int offset;
    public int length;
    public byte keyFrmFlg;
    public byte type;
    public byte alg;
    public long timeStamp;
    public int width;
    public int height;
    public transient Object objEx;

    public Frame()
    {
    }

    public Frame(byte type, byte[] data, int offset, int length,
            byte keyFrmFlg, long timeStamp)
    {
        this(type, data, offset, length, keyFrmFlg);
        this.timeStamp = timeStamp;
    }

    public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg)
    {
        this(data, offset, length);
        this.type = type;
        this.keyFrmFlg = keyFrmFlg;
        timeStamp = System.currentTimeMillis();
    }

    public Frame(byte[] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public boolean isKeyFrame()
    {
        // Only the value 1 counts as a key frame, the same byte that splitPackage() copies into
        // every package header.
        return keyFrmFlg == 1;
    }

    @Override
    public String toString()
    {
        String format = "Frame [offset=%s, length=%s, keyFrmFlg=%s, type=%s]";

        return String.format(
                format,
                offset,
                length,
                keyFrmFlg,
                type);
    }
}
