/*
 * Implements the channel for a framed protocol. run() connects through realCreate(), which posts a
 * login form as HTTP and reads a one-byte reply; on success it switches the socket to non-blocking
 * and hands over to the base loop. readPackage() reads an 8-byte header, ignores keep-alives, then
 * reads the body. It collects packages in recvList from one flagged first to one flagged last, and
 * then passes the assembled frame to the callback. pumpPackage() queues outgoing packages and
 * counts the frames waiting in mFrameCount, refusing new frames above a limit; sendPackage()
 * decrements the count as frames leave.
 */
package c7;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import util.CRSocket;

public class DC7 extends CRChannel
{
    /**
     * Returned by pumpPackage() when the queue is full; as a negative limit argument it also
     * selects the default limit.
     */
    public static final int DC7_ERROR_SENDBUFFER_OVERFLOW = -1;
    private static final long serialVersionUID = 1L;
    /**
     * Packages of the frame currently being received, cleared whenever a new first package
     * arrives.
     */
    protected Queue<ByteBuffer> recvList = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * Number of queued packages whose byte 4 is 1, that is, first packages as splitPackage() marks
     * them, so it counts whole frames waiting to be sent. It is changed only under the channel's
     * monitor.
     */
    private int mFrameCount = 0;

    public DC7()
    {
        log = Logger.getLogger("dc");
        // Idle passes sleep 10 ms instead of the base class's 100 ms.
        SLEEP_TIME = 10;
    }

    public DC7(String logTag)
    {
        log = Logger.getLogger(logTag);
        SLEEP_TIME = 10;
    }

    public int create(LoginInfo loginInfo)
    {
        return super.create(loginInfo);
    }
    /**
     * Closes any previous socket, opens and connects a fresh one and sends the login form; returns 0
     * on success or an error code, and leaves socket null when the connection or the login fails.
     */
    public int realCreate()
    {
        // Returned as-is when InetSocketAddress rejects the address or port.
        int nRet = 4116;
        // A new connection starts with no frames counted as queued.
        mFrameCount = 0;

        if (socket != null)
            socket.close();
        socket = new CRSocket();
        socket.open();

        SocketAddress serAddr = null;
        try
        {
            serAddr = new InetSocketAddress(mLoginInfo.addr,mLoginInfo.port);
        }
        catch (IllegalArgumentException e)
        {
            return nRet;
        }

        int connectRet = socket.connect(serAddr);

        if (connectRet != 0)
        {
            log.warning("connect unseccessful, code = " + connectRet);

            socket.close();
            socket = null;
            nRet = 4096;
        }
        else
        {
            // Only non-null fields are sent, joined with "&"; a token "a" and channel id "b" give
            // "Token=a&ChID=b".
            StringBuffer sb = new StringBuffer();
            
            if(mLoginInfo.token !=null)
            {
                sb.append("Token=");
                sb.append(mLoginInfo.token);
            }
           
            if(mLoginInfo.chID !=null)
            {
                if(sb.length()!=0)
                    sb.append("&");
                sb.append("ChID=");
                sb.append(mLoginInfo.chID);
            }
            
            if(mLoginInfo.chData !=null)
            {
                if(sb.length()!=0)
                    sb.append("&");
                sb.append("ChData=");
                sb.append(mLoginInfo.chData);
            }
            
            String content = sb.toString();
            String POST = "POST /DispatchServer.cgi HTTP/1.0\r\n" + 
                          "Content-Type: application/x-www-form-urlencoded\r\n" + 
                          "Content-Length: " + content.length() + 
                          "\r\nConnection: Keep-Alive\r\n" + "\r\n" + content;
            log.info("POST /DispatchServer.cgi, Content-Length: " + content.length());
            // The buffer is sized from the string's length, filled with its bytes and flipped so
            // the send starts at position 0.
            ByteBuffer sendBuf = ByteBuffer.allocate(POST.length());
            sendBuf.put(POST.getBytes());
            sendBuf.flip();

            // The send result is only logged; a failed login shows up in the reply read below.
            int len = socket.send(sendBuf);

            ByteBuffer rcvBuf = ByteBuffer.allocate(1);
            log.info("before recv, send length : " + len);

            len = socket.recv(rcvBuf);

            if (len < 0)
            {
                log.warning("rcvd len " + len + "\n");
                socket.close();
                socket = null;
                nRet = 4097;
            }
            else
            {
                log.info("rcvd len " + len + "\n");

                // The reply's status is one byte, read alone so that the frames after it stay
                // in the socket; an unknown value is returned unchanged as the error code.
                int replyCode = rcvBuf.get(0);
                nRet = replyCode;

                // receive reply
                switch(replyCode)
                {
                    case 0x00:
                    {
                        nRet = 0;
                        log.info("create Data channel successful..");
                        // The socket is switched to non-blocking before initCom() registers it
                        // with the selector, and the keep-alive buffer is prepared before the loop
                        // can queue it.
                        socket.setBlock(false);
                        keepAliveBuffer = ByteBuffer.allocate(DCAssist.MSG_HEAD_LEN);
                        this.initKeepAliveBuffer(keepAliveBuffer);
                        
                        if (!initCom())
                        {
                            nRet = 4097;
                        }
                        break;
                    }
                    case 0x1:
                    {
                        nRet = 4117;
                        break;
                    }
                    case 0x2:
                    {
                        nRet = 4118;
                        break;
                    }
                    case 0x3:
                    {
                        nRet = 4097;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every non-zero result closes the socket, including reply codes outside 0 to 3
                // that were passed through unchanged.
                if (nRet != 0)
                {
                    socket.close();
                    socket = null;
                }
            }
        }

        return nRet;
    }

    /**
     * Reconnect loop: each pass connects, reports the result through createError(), then on
     * success hands off to the base read/write loop; a failed connection is retried only when
     * createError() answers FRAMES_OVERFLOW_WAIT, else the loop ends.
     */
    @Override
    public void run()
    {

        // Same claim as CRChannel.run(): a placeholder owner left by close() stops the loop before
        // it connects.
        synchronized (this)
        {
            if (mCurrentThread != null)
            {
                mCurrentThread = null;
                return;
            }
            mCurrentThread = Thread.currentThread();
        }
        while (!mCurrentThread.isInterrupted())
        {
            int nRet = realCreate();
            
            // An interrupt during the blocking connect ends the loop without reporting the result.
            if(mCurrentThread.isInterrupted())
                break;

            boolean needReconect = false;
            // Without a callback, needReconect stays false, so a failed connection ends the loop.
            if(callback!=null)
            {
                if(callback.createError(this, nRet)==ChannelCallback.FRAMES_OVERFLOW_WAIT)
                    needReconect = true;
                else
                    needReconect = false;
            }
            
            if (nRet == 0)
            {
                // The owner is cleared so the claim check in super.run() succeeds and claims this
                // same thread. If that loop ends without an interrupt, this loop connects again.
                mCurrentThread = null;
                super.run();
            }
            else if(needReconect)
            {
                try
                {
                    Thread.sleep(RECONNECT_TIME_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    // The flag is set again so the while condition ends the loop instead of
                    // retrying.
                    mCurrentThread.interrupt();
                    e.printStackTrace();
                }
            }
            else
            {
                break;
            }
        }
    }

    @Override
    public void close()
    {
        // The base close stops and joins the loop before the counter is reset, so no send can
        // decrement it afterwards.
        super.close();

        synchronized (this)
        {
            mFrameCount = 0;
        }
    }

    @Override
    protected void initKeepAliveBuffer(ByteBuffer buffer)
    {
        // Byte 0 is the version and byte 1 the keep-alive type; the remaining six bytes stay zero,
        // so the body length reads as 0 and no first-package flag is set.
        buffer.put(DCAssist.MSG_VERSION);
        buffer.put((byte)DCAssist.MSG_TYPE_KEEP_ALIVE);
        buffer.flip();
    }

    @Override
    protected boolean ready2Keepalive()
    {
        // With an interval of 3 seconds, true once more than 3000 ms have passed since the last
        // send.
        return (System.currentTimeMillis() - nLastSendTime) > (DCAssist.KEEP_ALIVE_INTERVAL*1000);
    }

    @Override
    protected int readPackage()
    {
        int nRet;
        // Each call reads one package: an 8-byte header, then the body whose length that header
        // gives.
        ByteBuffer buffer = ByteBuffer.allocate(DCAssist.MSG_HEAD_LEN);

        nRet = this.readPackageHead(buffer);

        if (nRet == 0)
        {
            // A header with the wrong version or a negative length leaves nRet at 0, so the
            // package is dropped without error.
            if (DCAssist.parsePackHeader(buffer))
            {
                if(DCAssist.getMsgType(buffer)==DCAssist.MSG_TYPE_KEEP_ALIVE)
                {
                    //不处理
                    nRet = 0;
                }
                else
                {
                    // flip() sets the limit to the 8 bytes just read and the position to 0, so the
                    // header can be copied whole into the larger buffer.
                    ByteBuffer msgHead = buffer.flip();
                    int msgLen = DCAssist.getMsgBodyLen(buffer);
                    boolean firstPackage = DCAssist.isFirstPackage(buffer);

                    // The first package must carry at least VIDEO_HEAD - MSG_HEAD_LEN = 8 body
                    // bytes, because assemblePackage() skips that many; a shorter one fails with
                    // 8194.
                    if (firstPackage
                            && msgLen < FrameCallback.VIDEO_HEAD - DCAssist.MSG_HEAD_LEN)
                    {
                        return 8194;
                    }

                    // The header is kept at the start of the stored package, so isLastPackage()
                    // and assemblePackage() can read its flags later.
                    buffer = ByteBuffer.allocate(msgLen + DCAssist.MSG_HEAD_LEN);
                    buffer.put(msgHead);

                    nRet = this.readPackageBody(buffer);

                    if (nRet == 0)
                    {
                        if (firstPackage)
                        {
                            // A new first package discards any packages left from an incomplete
                            // frame.
                            recvList.clear();
                        }

                        recvList.offer(buffer.flip());

                        // Only the last package triggers assembly, and assemblePackage() empties
                        // recvList.
                        if (callback != null && DCAssist.isLastPackage(buffer))
                        {
                            callback.onPakageFetched(this, DCAssist
                                    .assemblePackage(recvList));
                        }

                        // 2 reports that a data package was stored; keep-alives return 0.
                        nRet = 2;
                    }
                }
            }
        }

        return nRet;
    }

    protected int readPackageBody(ByteBuffer buffer)
    {
        int nRet = 0;

        // Loops until the buffer is full; a recv returning 0 on the non-blocking socket just
        // repeats, and only a negative result fails with 8194.
        while (buffer.hasRemaining())
        {
            int nRcv = socket.recv(buffer);

            if (nRcv < 0)
            {
                nRet = 8194;
                break;
            }
        }

        return nRet;
    }

    protected int readPackageHead(ByteBuffer buffer)
    {
        int nRet = 0;
        // clear() and the limit make the recv fill exactly the 8 header bytes.
        buffer.clear();
        buffer.limit(DCAssist.MSG_HEAD_LEN);

        while (buffer.hasRemaining())
        {
            int nRcv = socket.recv(buffer);

            if (nRcv < 0)
            {
                nRet = 8194;
                break;
            }
        }

        return nRet;
    }

    protected int sendPackage()
    {
        int nRet = 0;
        ByteBuffer buffer = sendList.poll();

        nRet = socket.send(buffer);


        // Byte 4 is the first-package flag, so the count drops by one as each frame's first
        // package leaves, matching the increment in pumpPackage(); keep-alives have 0 there.
        if (buffer.get(4) == 1)
        {
            synchronized (this)
            {
                mFrameCount--;
            }
        }
        
        nLastSendTime = System.currentTimeMillis();
        nRet = (nRet < 0) ? 8193 : 0;

        return nRet;
    }

    public int pumpPackage(ByteBuffer buffer, boolean ignorePackageOverflow, int topSendBufCount)
    {
        int nRet = 0;

        // On success, returns the queue size before this buffer is added.
        nRet = sendList.size();

        if (!ignorePackageOverflow)
        {
            // A negative limit selects SENDBUFFER_SIZE.
            if(topSendBufCount<0)
                topSendBufCount = SENDBUFFER_SIZE;

            // The check runs before counting, so with a limit of 5 a frame is still accepted at
            // count 5, raising it to 6, and refused from count 6 onwards.
            if (mFrameCount > topSendBufCount)
            {
                nRet = DC7_ERROR_SENDBUFFER_OVERFLOW;
                return nRet;
            }
        }

       // Only first packages count, so a frame split into several packages counts once.
       if( buffer.get(4) == 1){
            synchronized (this)
            {
                mFrameCount++;
            }
        }

        sendList.offer(buffer);

        return nRet;
    }
}
