/*
 * Builds and parses the packages the channel exchanges. The 8-byte header holds the version in
 * byte 0, the type in byte 1, the body length as a big-endian short in bytes 2 and 3, the first
 * flag in byte 4, the last flag in byte 5 and the key-frame flag in byte 6. buildFrame() wraps a
 * frame in a channel header and a storage header, and splitPackage() cuts the result into packages
 * of at most MAX_PACKAGE_LEN bytes. The pump methods then queue those packages on a DC7.
 * assemblePackage() joins the bodies of a received frame.
 */
package c7;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import util.CommonMethod;

public class DCAssist
{
    public static final long KEEP_ALIVE_INTERVAL = 3;
    public static final int  MAX_PACKAGE_LEN = 1400;
    public static final int MSG_HEAD_LEN = 8;
    /**
     * 1400 - 8 = 1392 body bytes per package.
     */
    public static final int MAX_MSG_LEN = MAX_PACKAGE_LEN-MSG_HEAD_LEN;
    public static final byte MSG_VERSION = 0x03;
    public static final int MSG_TYPE_KEEP_ALIVE = 1;

    public static final int CHANNEL_HEAD_LENGTH = 8;
    public static final int STORAGE_HEAD_LENGTH = 12;
    public static final byte CHANNEL_BYTE_1 = 0;
    public static final byte CHANNEL_BYTE_2 = -1;
    
    public static boolean parsePackHeader(ByteBuffer head)
    {
        // The length is a signed short, so a stored value of 32768 or more reads as negative and
        // fails this check.
        return (head!=null && head.get(0)==MSG_VERSION && getMsgBodyLen(head)>=0);
    }
    
    public static int getMsgType(ByteBuffer head)
    {
        return head.get(1);
    }
    
    public static int getMsgBodyLen(ByteBuffer head)
    {
        // An absolute read, unaffected by the buffer's position; ByteBuffer's default order is
        // big-endian, matching putShort in splitPackage().
        return head.getShort(2);
    }
    
    public static boolean isFirstPackage(ByteBuffer head)
    {
        return head.get(4) == 1;
    }
    
    public static boolean isLastPackage(ByteBuffer head)
    {
        return head.get(5) == 1;
    }
    
    /**
     * The packages must have their positions at 0 with the header in place, as readPackage()
     * stores them; the queue is empty afterwards.
     */
    public static ByteBuffer assemblePackage(Queue<ByteBuffer> recvList)
    {
        int length = 0;
        
        for (ByteBuffer buffer : recvList)
        {
            // Capacity is the sum of the body lengths, but the first package skips 8 more bytes,
            // so the result is 8 bytes shorter; the final flip() sets the limit to the bytes
            // actually copied.
            length += getMsgBodyLen(buffer);
        }
        
        ByteBuffer buffer = ByteBuffer.allocate(length);
        
        while(!recvList.isEmpty())
        {
            ByteBuffer tmp = recvList.poll();
            int packHeadLen = DCAssist.MSG_HEAD_LEN;
            
            // For the first package, 16 - 8 = 8 extra bytes after the header are skipped.
            if(isFirstPackage(tmp))
                packHeadLen += (FrameCallback.VIDEO_HEAD-DCAssist.MSG_HEAD_LEN);
            
            // A package shorter than its header span is skipped and contributes nothing.
            if (tmp.limit() < packHeadLen)
            {
                System.out.println("DCAssist: " + tmp.array());
                continue;
            }

            tmp.position(packHeadLen);
            buffer.put(tmp);
        }
        
        return buffer.flip();
    }
    
    /**
     * Every package gets the key-frame flag passed in; the result always holds at least one
     * package.
     */
    public static Queue<ByteBuffer> splitPackage(ByteBuffer buffer, byte keyFrmFlg)
    {
        Queue<ByteBuffer> list = new LinkedList<ByteBuffer>();
        ByteBuffer packageBuffer;
        boolean firstPack = true;
        int remain = buffer.remaining();
        boolean isEmptyBuffer = false;

        // An empty frame still yields one header-only package, flagged both first and last.
        if (remain == 0)
        {
            isEmptyBuffer = true; // The entire buffer is a empty.
        }

        while ((remain = buffer.remaining()) > 0
                || isEmptyBuffer)
        {
            isEmptyBuffer = false;
            // For example, 3000 bytes become bodies of 1392, 1392 and 216; only the first is
            // flagged first, and only the third is flagged last, since 216 ≤ 1392.
            int packLen = remain + MSG_HEAD_LEN;

            // 计算package大小
            if (remain > MAX_MSG_LEN)
            {
                packLen = MAX_PACKAGE_LEN;
            }

            // 包装package
            packageBuffer = ByteBuffer.allocate(packLen);
            packageBuffer.put(MSG_VERSION); // byte 1
            packageBuffer.put((byte) 0); // byte 2
            packageBuffer.putShort((short) (packLen - MSG_HEAD_LEN)); // byte 3
                                                                      // & byte
                                                                      // 4
            packageBuffer.put((byte) (firstPack ? 1 : 0)); // byte 5
            firstPack = false;
            packageBuffer.put((byte) (remain <= MAX_MSG_LEN ? 1 : 0));// byte 6
            packageBuffer.put(keyFrmFlg);// byte 7
            packageBuffer.put((byte) 0); // byte 8
            // 临时调整buffer的limit，使之可以获取正确的buffer对象
            int limit = buffer.limit();
            buffer.limit(buffer.position() + packLen - MSG_HEAD_LEN);
            packageBuffer.put(buffer);
            buffer.limit(limit);
            // Each package is flipped so it is ready to send from position 0.
            packageBuffer.flip();

            list.offer(packageBuffer);
        }

        return list;
    }

    public static BufferWithStatus pumpFrame2DC(Frame frame, int frameNo,
            DC7 dc, int topSendBufCount)
    {
        ByteBuffer buffer = buildFrame(frame, frameNo);
        int status = 0;

        // 预处理buffer，分package
        Queue<ByteBuffer> list = splitPackage(buffer, frame.keyFrmFlg);
        Iterator<ByteBuffer> it = list.iterator();
        // Always overwritten, because splitPackage() returns at least one package.
        int nRet = DC7.DC7_ERROR_SENDBUFFER_OVERFLOW;
        boolean firstPack = true;

        while (it.hasNext())
        {
            ByteBuffer data = it.next();

            // Only the first package is checked against the limit; the rest are queued regardless,
            // so an accepted frame is always queued whole.
            if (!firstPack)
            {
                dc.pumpPackage(data, true, DC7.DC7_ERROR_SENDBUFFER_OVERFLOW);
            }
            else
            {
                firstPack = false;
                nRet = dc.pumpPackage(data, false, topSendBufCount);

                if (nRet == DC7.DC7_ERROR_SENDBUFFER_OVERFLOW)
                {
                    // A refused first package leaves nothing of the frame queued.
                    break;
                }
            }
        }

        if (nRet == DC7.DC7_ERROR_SENDBUFFER_OVERFLOW)
        {
            // Status 1 tells the caller the frame was refused because the queue was full.
            status = 1;
        }

        // The built frame buffer is rewound and returned with the status.
        buffer.clear();
        return new BufferWithStatus((byte) status, buffer);
    }
    
    /**
     * Queues every package with the limit ignored; frames still raise the count, so later limited
     * pumps see them.
     */
    public static BufferWithStatus forcePumpFrame2DC(Frame frame, int frameNo,
            DC7 dc)
    {
        ByteBuffer buffer = buildFrame(frame, frameNo);

        // 预处理buffer，分package
        Queue<ByteBuffer> list = splitPackage(buffer, frame.keyFrmFlg);
        Iterator<ByteBuffer> it = list.iterator();
        
        while (it.hasNext())
        {
            ByteBuffer data = it.next();
            dc.pumpPackage(data, true, DC7.DC7_ERROR_SENDBUFFER_OVERFLOW);
        }
        
        buffer.clear();
        return new BufferWithStatus(buffer);
    }
    
    /**
     * Layout is an 8-byte channel header, then a 12-byte storage header, then the frame's data
     * slice, so 100 data bytes give a 120-byte buffer.
     */
    public static ByteBuffer buildFrame(Frame frame, int frameNo)
    {
        ByteBuffer buffer = ByteBuffer.allocate(frame.length
                + CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH);
        buildChannelHeader(buffer, frame.type, frameNo);
        buildStorageHeader(buffer, frame.timeStamp, frame.keyFrmFlg);
        buffer.put(frame.data, frame.offset, frame.length);
        // clear() rewinds so that splitPackage() reads the whole frame from position 0.
        buffer.clear();
        return buffer;
    }

    private static void buildStorageHeader(ByteBuffer buffer, long tmstamp,
            byte keyFrmFlg)
    {
        // Current time in whole seconds, then the frame timestamp cast to int, which keeps its low
        // 32 bits; with the flag, a zero byte and a zero short, this fills 12 bytes.
        buffer.put(CommonMethod
                .IntToBytes((int) (System.currentTimeMillis() / 1000), true));
        buffer.put(CommonMethod.IntToBytes((int) tmstamp, true));
        buffer.put(keyFrmFlg);
        buffer.put((byte) 0);
        buffer.putShort((short) 0);
    }

    private static void buildChannelHeader(ByteBuffer buffer, byte frameType,
            int frameNo)
    {
        // Writing starts at position 0, ahead of the storage header.
        buffer.clear();
        buffer.put(DCAssist.CHANNEL_BYTE_1);
        buffer.put(DCAssist.CHANNEL_BYTE_2);
        // The frame number is cast to short, keeping its low 16 bits.
        buffer.put(CommonMethod.ShortToLeBytes((short) frameNo, true));
        buffer.put(frameType);
        buffer.put((byte) 0);
        buffer.putShort((short) 0);
    }
}
