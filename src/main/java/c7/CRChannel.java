/*
 * Runs a selector-driven read/write loop over a socket. run() claims the channel for the calling
 * thread and calls doReadWrite() repeatedly. It sleeps when nothing was sent; on an error it
 * reports through the callback and then waits on the channel's monitor. doReadWrite() selects on
 * the selector that initCom() registered and lets the subclass read packages through
 * readPackage(). It also queues the keep-alive buffer when ready2Keepalive() allows, and sends one
 * queued buffer per writable key through sendPackage(). close() interrupts and joins the owning
 * thread, then drops queued buffers and closes the socket and selector. initCom() must have
 * succeeded before run() reaches doReadWrite(), because sel is used there without a null check.
 */
package c7;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import util.CRSocket;

public abstract class CRChannel implements Runnable, Serializable
{
    /**
     * Default frame limit that DC7.pumpPackage uses when it is given a negative limit.
     */
    protected static final int SENDBUFFER_SIZE = 5;

    private static final long serialVersionUID = 1L;

    /**
     * A concurrent queue, so buffers can be offered from any thread while the loop thread polls
     * them.
     */
    protected Queue<ByteBuffer> sendList = new ConcurrentLinkedQueue<ByteBuffer>();
    protected Logger log;
    /**
     * Time in milliseconds of the last send, including keep-alives; ready2Keepalive() measures
     * from it.
     */
    protected long nLastSendTime;

    protected CRSocket socket = null;
    private Selector sel;
    protected ChannelCallback callback;
    /**
     * Owning loop thread, or null when no loop has claimed the channel; run() and close() read and
     * set it under the channel's monitor.
     */
    protected Thread mCurrentThread;
    /**
     * Built once by the subclass and re-queued after clear(). DC7 allocates 8 bytes and writes 2,
     * and clear() resets the limit to the capacity, so all 8 bytes are sent, the last 6 as zeros.
     */
    protected ByteBuffer keepAliveBuffer;
    /**
     * Milliseconds the loop sleeps after an idle pass; DC7 sets it to 10.
     */
    public long SLEEP_TIME = 100;
    /**
     * Milliseconds DC7.run() waits before trying to connect again.
     */
    public long RECONNECT_TIME_INTERVAL = 10000;

    protected LoginInfo mLoginInfo;
    
    /**
     * Only stores the login data and always returns 0; DC7 connects later from run() through
     * realCreate().
     */
    public int create(LoginInfo loginInfo)
    {
        mLoginInfo = loginInfo;
        return 0;
    }

    public void close()
    {
        // Cleared first so the loop reports no further errors once closing has begun.
        callback = null;
        boolean threadRun = false;

        // If no thread owns the channel, a thread that never starts is marked as owner, so a later
        // run() sees a non-null owner, clears it and returns at once instead of starting, and a
        // second close() finds nothing alive to wait for.
        synchronized (this)
        {
            if (mCurrentThread == null)
            {
                mCurrentThread = new Thread();
            }
            else
            {
                threadRun = true;
            }
        }

        if (threadRun)
        {
            // The interrupt ends the loop at its next isInterrupted() check, or through the
            // InterruptedException thrown by its sleep or wait.
            mCurrentThread.interrupt();

            try
            {
                // Waits for the loop to exit, so the socket and selector below are closed only
                // after the loop thread has stopped.
                mCurrentThread.join();
            }
            catch (InterruptedException e)
            {
                mCurrentThread.interrupt();
                e.printStackTrace();
            }

            mCurrentThread = null;
        }

        // Queued buffers that were never sent are dropped.
        sendList.clear();

        if (socket != null)
        {
            log.info("before close ");
            socket.close();
        }

        if (sel != null)
        {
            try
            {
                sel.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void run()
    {

        // A channel runs one loop at a time: a non-null owner here is close()'s placeholder, which
        // is cleared and the call returns.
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
            // A result of 0 means idle, 2 means something was sent, and any other value is an
            // error code from doReadWrite().
            int nRet = this.doReadWrite();

            if (nRet == 0)
            {
                try
                {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException e)
                {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again here to make the while condition end the loop.
                    mCurrentThread.interrupt();
                    e.printStackTrace();
                }
            }
            else if (nRet != 2)
            {
                if (callback != null)
                {
                    callback.onErrorFetched(this, nRet);

                    synchronized (this)
                    {
                        try
                        {
                            // Parks the loop after reporting an error until notify() is called on
                            // this channel or the thread is interrupted. An interrupt ends the
                            // loop; a plain wake-up resumes reading and writing.
                            this.wait(); 
                        }
                        catch (InterruptedException e)
                        {
                            mCurrentThread.interrupt();
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                else
                {
                    // With no callback there is nobody to report to, so any error ends the loop.
                    break;
                }
            }
        }
    }

    // Returns 0 when idle, 2 when data was written, otherwise an error code.
    public int doReadWrite()
    {
        // Stays 2 only if at least one buffer was sent. A pass that only reads returns 0, so the
        // caller still sleeps after it.
        int nRet = 2;
        boolean bSleep = true;

        try
        {
            // Waits up to 10 ms for ready keys.
            if (sel.select(10) > 0)
            {
                Set<SelectionKey> selectedKeys = sel.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();

                while (!mCurrentThread.isInterrupted() && it.hasNext())
                {
                    SelectionKey keySelected = it.next();
                    boolean readable = false;
                    boolean writable = false;
                    // Removed at once so the same key is not handled again after the next select.
                    it.remove();

                    try
                    {
                        readable = keySelected.isReadable();
                        writable = keySelected.isWritable();
                    }
                    catch (CancelledKeyException e)
                    {
                        // A cancelled key leaves both flags false, so the key is skipped.
                        e.printStackTrace();
                    }

                    if (readable)
                    {
                        int nRead = readPackage();

                        // readPackage() returns 0 or 2 on success; any other result becomes 8194
                        // and ends this pass.
                        if (nRead != 0 && nRead != 2)
                        { 
                            return 8194;
                        }
                    }
                    
                    // Checked for every selected key, so the keep-alive is queued behind any data
                    // already waiting.
                    if(ready2Keepalive())
                    {
                        keepAliveBuffer.clear();
                        sendList.offer(keepAliveBuffer);
                    }
                    
                    // At most one buffer is sent per writable key in a pass, and the first failed
                    // send returns 8193.
                    if (writable && !sendList.isEmpty())
                    {
                        bSleep = false;

                        if (sendPackage() != 0)
                        {
                            return 8193;
                        }
                    }
                }
            }

            if (bSleep)
                nRet = 0;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Failures of select itself, including a selector closed by close(), are reported as
            // 8192.
            nRet = 8192;
        }
        catch (ClosedSelectorException e)
        {
            e.printStackTrace();
            nRet = 8192;
        }

        return nRet;
    }

    public CRChannel setCallback(ChannelCallback callback)
    {
        this.callback = callback;
        return this;
    }
    
    protected abstract boolean ready2Keepalive();
    
    protected abstract void initKeepAliveBuffer(ByteBuffer buffer);

    /**
     * Opens a fresh selector and registers the socket for read and write interest; returns true
     * only when CRSocket.register returns 0.
     */
    protected boolean initCom()
    {
        boolean ret = false;
        try
        {
            try
            {
                // Sets a JVM-wide system property, so it also affects other networking in the same
                // process.
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // On reconnect the previous selector is closed before a new one replaces it.
            if (sel != null)
            {
                sel.close();
                sel = null;
            }

            sel = Selector.open();

            int nRet = socket.register(sel, SelectionKey.OP_READ
                    | SelectionKey.OP_WRITE);

            if (nRet == 0)
                ret = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Callers check that sendList is not empty before calling; the time is recorded even when the
     * send fails, and a negative send result becomes 8193.
     */
    protected int sendPackage()
    {
        int nRet = 0;
        ByteBuffer buffer = sendList.poll();

        nRet = socket.send(buffer);
        nLastSendTime = System.currentTimeMillis();
        nRet = (nRet < 0) ? 8193 : 0;

        return nRet;
    }

    protected abstract int readPackage();

    public boolean isActive()
    {
        // False both before a loop starts and after it ends; close()'s placeholder thread is never
        // started, so it also reads as inactive.
        return mCurrentThread != null && mCurrentThread.isAlive();
    }

    public LoginInfo getLoginInfo()
    {
        return mLoginInfo;
    }
}
