package dc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import c7.DC7;
import c7.DCAssist;
import c7.LoginInfo;
import client.ClientRes;
import client.FrameProccessCallback;

/**
 * The client's data channel for one resource: DC7 logs it in with the resource's token at
 * /DispatchServer.cgi, keeps it alive and sends; the thread that fetches the stream calls
 * doRun() for each pass. A frame is handed on whole, its head at index 0 of the buffer's array;
 * an empty package (first and last at once) is the end mark of a stored stream.
 */
public class DC extends DC7
{
    private static final long serialVersionUID = 1L;

    private final ClientRes res;
    private FrameProccessCallback fpu;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public DC(ClientRes res)
    {
        super("dc");
        this.res = res;
    }

    /**
     * Connects to the resource's address and port and logs in with its token.
     * @param fpu receives the frames; null for a channel that only sends
     * @return 0, or the error of the login
     */
    public int createChannel(FrameProccessCallback fpu)
    {
        this.fpu = fpu;
        LoginInfo info = new LoginInfo();
        info.addr = res.getAddr();
        info.port = res.getPort();
        info.token = res.getToken();
        create(info);
        return realCreate();
    }

    /**
     * One pass: reads at most one package, then sends a keepalive or a queued package; the
     * fetching thread owns the channel only during the pass.
     * @return 0, or the error of the channel
     */
    public synchronized int doRun()
    {
        // Recorded so close() can find the thread that owns the channel; cleared in finally even
        // when the pass throws.
        mCurrentThread = Thread.currentThread();
        try
        {
            int nRet = doReadWrite();
            // A return of 2, which readPackage gives for a package read whole, is reported as 0.
            return nRet == 2 ? 0 : nRet;
        }
        finally
        {
            mCurrentThread = null;
        }
    }

    /**
     * Queues one package to send.
     * @return as DC7.pumpPackage
     */
    public int pumpFrm(ByteBuffer pack)
    {
        return pumpPackage(pack, false, -1);
    }

    public boolean isSendListEmpty()
    {
        return sendList.isEmpty();
    }

    @Override
    public synchronized void close()
    {
        // Waits for the fetching thread's current pass (doRun holds the same lock); between
        // passes no thread owns the channel, so super.close() has none to stop
        super.close();
    }

    @Override
    protected int readPackage()
    {
        ByteBuffer head = ByteBuffer.allocate(DCAssist.MSG_HEAD_LEN);
        int nRet = readPackageHead(head);
        if (nRet != 0 || !DCAssist.parsePackHeader(head)
                || DCAssist.getMsgType(head) == DCAssist.MSG_TYPE_KEEP_ALIVE)
        {
            // A head that fails to parse and a keepalive both return 0 here, with nothing added to
            // the frame.
            return nRet;
        }
        int len = DCAssist.getMsgBodyLen(head);
        // The body buffer is sized by the length in each package's head.
        ByteBuffer body = ByteBuffer.allocate(len);
        nRet = readPackageBody(body);
        if (nRet != 0)
        {
            return nRet;
        }
        if (DCAssist.isFirstPackage(head))
        {
            // A first package drops any parts of an earlier frame whose last package never came.
            frame.reset();
        }
        // Parts are added in arrival order; one frame runs from its first package to its last.
        frame.write(body.array(), 0, len);
        // With fpu null the parts are still gathered; the next first package clears them.
        if (DCAssist.isLastPackage(head) && fpu != null)
        {
            // Empty only when first and last came as one empty package: the end mark.
            if (frame.size() == 0)
            {
                fpu.onEndflagFetched(res);
            }
            else
            {
                // A copy is handed on, so the next frame's reset does not touch it; the frame's
                // head is at index 0 of the copy.
                fpu.onFrameDataFetched(res, ByteBuffer.wrap(frame.toByteArray()));
            }
        }
        return 2;
    }
}
