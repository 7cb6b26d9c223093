package nc;

import common.DataWrapper;
import common.E;
import common.Logger;
import common.MessageHead;
import common.POST;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.CRSocket;
import util.CommonMethod;
import util.DES;
import util.MD5;
import util.Receiver;
import util.XMLParser;

/**
 * 
 * 网络处理模块，包括 登陆， 接收， 发送请求（同步请求，传输号请求），保活包 <br>
 */
public class NC {

    /**
     * 表示响应得到
     */
    private static final int RESP_FETCHED = -2;

    /**
     * 表示响应未收到
     */
    private static final int RESP_WAITING = -1;
    
    /**
     * 表示响应已经取消
     */
    private static final int RESP_CANCELED = -3;
    /**
     * 表示出错
     */
    private static final int RESP_ERROR = -4;
    /**
     * 保活包传输号
     */
    public static final int TRAN_KEEPALIVE = 0;
    
    /**
     * Milliseconds requestWithResponse waits on a request entry before treating the response as
     * timed out.
     */
    public static final long NC_TIME_OUT = 30000;
    
    /**
     * 当前的链接
     */
    private CRSocket socket;
    
    /**
     * 是否固定的地址，该值为true时，redirect返回的ip会被忽略
     */
    private boolean fixAddr;
    
    /**
     * Native DES instance keyed with deskey; created only after a login negotiates CryptAlg 1
     * while the native library is available, and destroyed by close.
     */
    private DES mDes;
    
    /**
     * Thread that last entered recvNotify; close interrupts it so a sleeping receive loop wakes
     * and sees stopWork.
     */
    private Thread currentThread;
    
    /**
     * 是否停止登陆
     */
    private boolean stopLogin = false;
    
    /**
     * 登陆状态，登陆时为真
     */
    private boolean isLogining = false;
    
    /**
     * Set by close to end the recvNotify loop after its current doRun pass.
     */
    private boolean stopWork;
    
    public NC() {
        super();
        // Only the socket object is created here; it is opened and connected by create2 or
        // create3, and the selector is made later by initSelector.
        this.socket = new CRSocket();
        // Records whether native DES decoding can be used; it moves on to D_NATIVE_INITED only
        // once a login has produced deskey.
        mUseNativeDecode = DES.nativeAvailable() ? D_NATIVE_AVALABLE : 0;
    }

    /**
     * 登录到终端<br>
     *@param cui_addr 终端ip地址
     *@param cui_port 终端端口
     *@param pwdhash 用户密码的hash md5值
     * @return 登陆结果，返回0时，可以发送请求和接收通知
     */
    public int create2(String cui_addr, int cui_port, byte[] pwdhash, POST post) {
        // isLogining stays true for the whole exchange, and every exit below clears it and calls
        // notify under this object's monitor, because close waits on that monitor until isLogining
        // turns false; stopLogin is the flag close sets to ask this loop to give up.
        isLogining = true;
        stopLogin = false;
        int nRet;
        SocketAddress serAddr = new InetSocketAddress(cui_addr, cui_port);
        // The channel is opened in non-blocking mode, and leftover queued requests from an earlier
        // session are dropped so that the first item doLoginRun sends is the login POST.
        socket.open(false);
        requestResponseList.clear();
        if (socket.connect(serAddr) != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                nRet = E.eUNREACHABLE;
            }
            return nRet;
        }
        // Polls probe_connection until it returns 0 (connected), returns any other error, or
        // stopLogin is set; this is a busy loop with no sleep between probes.
        nRet = CRSocket.eNotYetConnected;
        do {
            if (nRet == 0 || stopLogin || nRet != CRSocket.eNotYetConnected) {
                break;
            }
            nRet = socket.probe_connection();
        } while (true);
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eUNREACHABLE;
            }
        }

        // The selector is registered for both read and write, so doLoginRun sees the key selected
        // as soon as the socket can accept data.
        if (!initSelector()) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return E.eSELECTOREXCP;
        }
        String postContent = post.PostContent();
        // The Content-Length header carries postContent.length(), the character count of the body,
        // while the whole request is turned into bytes with getBytes().
        byte[] postArr = ("POST [http://host:port]/CUIServer HTTP/1.0\r\n"
                + "Accept: */*\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Connection: Keep-Alive\r\n" + "Host: " + cui_addr + "\r\n"
                + "Content-Length: " + postContent.length() + "\r\n\r\n" + postContent)
                .getBytes();
        ByteBuffer send = ByteBuffer.allocate(postArr.length);
        send.put(postArr);
        send.flip();
        // Login requests go through the same queue as normal traffic, but carry only a
        // requestBuffer; doLoginRun polls and sends the head of the queue.
        RequestResponser rr = new RequestResponser();
        rr.requestBuffer = send;
        requestResponseList.offer(rr);
        // Pumps doLoginRun until the POST has left the queue (it is polled when sent) or an error
        // or a stop request occurs.
        while (!requestResponseList.isEmpty()) {
            nRet = doLoginRun();
            if (stopLogin || nRet != 0) {
                break;
            }
        }
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return nRet;
        }
        // Then pumps until at least one non-empty read has been queued in receivers; the first one
        // queued is taken as the whole reply.
        while (receivers.isEmpty()) {
            nRet = doLoginRun();
            if (stopLogin || nRet != 0) {
                break;
            }
        }
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return nRet;
        }
        Receiver recv = receivers.poll();
        // Four bytes are needed both for the "HTTP" test below and for the status int of a
        // non-redirect reply.
        if (recv.rem() < 4) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                nRet = E.eRECV;
            }
            return nRet;
        }
        log.info("rcvd len " + recv.rem() + "\n");
        boolean bRedirect = false;
        byte[] data = recv.data();
        // 以 "HTTP" 开头的是重定向响应
        if (data[0] == 0x48 && data[1] == 0x54 && data[2] == 0x54 && data[3] == 0x50) {
            bRedirect = true;
        }
        String strRes = new String(data, 0, recv.rem());
        if (bRedirect) {
            // A redirect reply needs a Content-Length header and an XML body; the XML is parsed
            // straight out of the received bytes starting at the "<?xml" offset.
            int content_length_index = strRes.indexOf("Content-Length:");
            int xml_position = strRes.indexOf("<?xml");
            if (content_length_index == -1 || xml_position == -1) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return E.eRedirect_NoContentLength;
            }
            int rn_index = strRes.indexOf("\r\n", content_length_index);
            // Skips exactly one character after the colon, so "Content-Length: 123\r\n" yields
            // "123"; with no space or extra spaces the parse fails and the catch below returns
            // eRedirect_ContentLengthError.
            String content_length = strRes.substring(content_length_index
                    + "Content-Length:".length() + 1, rn_index);
            try {
                int contLen = Integer.parseInt(content_length);
                RedirectAddress ra = new RedirectAddress();
                if (getRedirectAddr(data, xml_position, contLen, ra) != 0) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eRedirect_XML;
                }
                if (ra.errorCode != 0) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eRedirect_NoCUI;
                }
                // With setAddressFixed(true) only the redirected port is used, and the host stays
                // the one first dialled.
                String addr = fixAddr ? cui_addr : ra.param1;
                int port = ra.port;
                socket.close();
                // The redirect is followed by a fresh full login on a new socket; isLogining is
                // set again inside the call, and its result becomes this call's result.
                return create2(addr, port, pwdhash, post);
            } catch (NumberFormatException e) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return E.eRedirect_ContentLengthError;
            }
        } else {
            log.info("start authenticate");
            // The reply starts with a status int; a non-zero status is offset by E.ePLATFORMBASE,
            // so server status 3 is returned as ePLATFORMBASE + 3.
            nRet = CommonMethod.bytesToInt(data, 0, false);
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    nRet += E.ePLATFORMBASE;
                }
                return nRet;
            }
            byte[] hash;
            byte[] challenge_pwdhash;
            // Challenge response: the 32 bytes at data[4..35] followed by the 16-byte password
            // hash form a 48-byte block, and its MD5 digest is sent back as a raw 16-byte packet.
            challenge_pwdhash = new byte[48];
            System.arraycopy(data, 4, challenge_pwdhash, 0, 32);
            System.arraycopy(pwdhash, 0, challenge_pwdhash, 32, 16);
            hash = MD5.encrypt(challenge_pwdhash);
            send = ByteBuffer.allocate(16);
            send.put(hash);
            send.flip();
            // rr was polled from the queue when the POST was sent, so it can be reused to carry
            // the hash.
            rr.requestBuffer = send;
            requestResponseList.offer(rr);
            while (!requestResponseList.isEmpty()) {
                nRet = doLoginRun();
                if (stopLogin || nRet != 0) {
                    break;
                }
            }
            if (stopLogin) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    return E.eManualStopConnect;
                }
            }
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return nRet;
            }
            while (receivers.isEmpty()) {
                nRet = doLoginRun();
                if (stopLogin || nRet != 0) {
                    break;
                }
            }
            if (stopLogin) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    return E.eManualStopConnect;
                }
            }
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return nRet;
            }
            recv = receivers.poll();
            if (recv.rem() >= 4) {
                // Second status int; zero means the hash was accepted and the session parameters
                // follow.
                nRet = recv.buffer().getInt();
                if (nRet != 0) {
                    log.info("authenticate rst:" + nRet);
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                        nRet += E.ePLATFORMBASE;
                    }
                    return nRet;
                }
                // Must run before the key derivation and buildPack below, because it sets
                // CryptAlg, PlatformFlg and the keepalive intervals.
                if (!getCommonParam(recv.buffer())) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eGetCommonParam;
                }
                log.info("getCommonParam success");
                // The session DES key is the first 8 bytes of MD5(challenge-response hash, 16
                // bytes, followed by the password hash, 16 bytes); both sides hold these values,
                // so the key itself is never sent.
                if (CryptAlg == 1) {
                    byte[] hash_pwdhash = new byte[32];
                    System.arraycopy(hash, 0, hash_pwdhash, 0, 16);
                    System.arraycopy(pwdhash, 0, hash_pwdhash, 16, 16);
                    byte[] keyHash = MD5.encrypt(hash_pwdhash);
                    System.arraycopy(keyHash, 0, deskey, 0, 8);
                    if (mUseNativeDecode == D_NATIVE_AVALABLE) {
                        mDes = DES.getNativeInstance(deskey);
                        mUseNativeDecode = D_NATIVE_INITED;
                    }
                }
                // The keepalive packet is built once here, header only (packType 2, no body),
                // addressed to E.CUI on a platform connection or E.PU otherwise with a zero-filled
                // destination ID; doRun resends this same buffer.
                keepalive = buildPack(TRAN_KEEPALIVE, (byte) 2, (byte) 1,
                        (byte)(isPlatForm() ? E.CUI : E.PU), new byte[E.dstIDLen], null, true, CryptAlg == 1);
            } else {
                log.warning("rcvd len " + recv.rem() + "\n");
                nRet = E.eRECV;
            }
            // Reached on success and on a short second reply (eRECV); both paths release a waiting
            // close.
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
        }
        return nRet;
    }
    
    /**
     * 登录到终端<br>
     *@param cui_addr 终端ip地址
     *@param cui_port 终端端口
     *@param pwdhash 用户密码的hash md5值
     * @return 登陆结果，返回0时，可以发送请求和接收通知
     */
    public int create3(String cui_addr, int cui_port, byte[] pwdhash, POST post) {
        // create3 starts only from S_INITED, and the shown code assigns mStatus only S_CONNECTED
        // and S_GET_LOGING_RESP. A call that has moved it past S_INITED therefore makes later
        // calls on this instance throw here.
        if(mStatus != S_INITED) {
            throw new RuntimeException();
        }
        int nRet;
        // Runs until a connection is established or the thread is interrupted; an interrupt also
        // ends the loop, and execution then falls through to the full login below.
        while (mStatus != S_LOGINED && mStatus != S_GET_LOGING_RESP && !Thread.currentThread().isInterrupted()) {
            switch (mStatus) {
            case S_INITED: {
                SocketAddress serAddr = new InetSocketAddress(cui_addr, cui_port);
                socket.open(false);
                requestResponseList.clear();
                // A failed connect leaves mStatus at S_INITED and reaches the return below through
                // the switch's break.
                if (socket.connect(serAddr) != 0) {
                    nRet = E.eUNREACHABLE;
                    break;
                }
                mStatus = S_CONNECTED;
                continue;
            }
            case S_CONNECTED: {
                // probe_connection is polled on every pass while the connect is pending; only a
                // non-pending error leaves the loop with eUNREACHABLE.
                int result = socket.probe_connection();
                if (result == 0) {
                    mStatus = S_GET_LOGING_RESP;
                    continue;
                }
                if(result != CRSocket.eNotYetConnected) {
                    nRet = E.eUNREACHABLE;
                    break;
                }
                continue;
            }
            default:
                continue;
            }
            // Reached only through a break above, each of which has assigned nRet.
            return nRet;
        }
        // From here the steps match create2: the socket connected by the loop is closed and a new
        // connection is opened and probed before the POST and challenge exchange.
        isLogining = true;
        stopLogin = false;
        SocketAddress serAddr = new InetSocketAddress(cui_addr, cui_port);
        socket.close();
        socket.open(false);
        requestResponseList.clear();
        if (socket.connect(serAddr) != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                nRet = E.eUNREACHABLE;
            }
            return nRet;
        }
        nRet = CRSocket.eNotYetConnected;
        do {
            if (nRet == 0 || stopLogin || nRet != CRSocket.eNotYetConnected) {
                break;
            }
            nRet = socket.probe_connection();
        } while (true);
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eUNREACHABLE;
            }
        }

        if (!initSelector()) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return E.eSELECTOREXCP;
        }
        String postContent = post.PostContent();
        byte[] postArr = ("POST [http://host:port]/CUIServer HTTP/1.0\r\n"
                + "Accept: */*\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Connection: Keep-Alive\r\n"
                + "Host: " + cui_addr + "\r\n"
                + "Content-Length: " + postContent.length() + "\r\n\r\n"
                + postContent).getBytes();
        ByteBuffer send = ByteBuffer.allocate(postArr.length);
        send.put(postArr);
        send.flip();
        RequestResponser rr = new RequestResponser();
        rr.requestBuffer = send;
        requestResponseList.offer(rr);
        while (!requestResponseList.isEmpty()) {
            nRet = doLoginRun();
            if (stopLogin || nRet != 0) {
                break;
            }
        }
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return nRet;
        }
        while (receivers.isEmpty()) {
            nRet = doLoginRun();
            if (stopLogin || nRet != 0) {
                break;
            }
        }
        if (stopLogin) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                return E.eManualStopConnect;
            }
        }
        if (nRet != 0) {
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
            return nRet;
        }
        Receiver recv = receivers.poll();
        if (recv.rem() < 4) {
            isLogining = false;
            synchronized(this) {
                this.notify();
                nRet = E.eRECV;
            }
            return nRet;
        }
        log.info("rcvd len " + recv.rem() + "\n");
        boolean bRedirect = false;
        byte[] data = recv.data();
        // 以 "HTTP" 开头的是重定向响应
        if(data[0] == 0x48
                && data[1] == 0x54
                && data[2] == 0x54
                && data[3] == 0x50)
        {
            bRedirect = true;
        }
        String strRes = new String(data, 0, recv.rem());
        if (bRedirect) {
            int content_length_index = strRes.indexOf("Content-Length:");
            int xml_position = strRes.indexOf("<?xml");
            if (content_length_index == -1 || xml_position == -1) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return E.eRedirect_NoContentLength;
            }
            int rn_index = strRes.indexOf("\r\n", content_length_index);
            String content_length = strRes.substring(content_length_index
                    + "Content-Length:".length() + 1, rn_index);
            try {
                int contLen = Integer.parseInt(content_length);
                RedirectAddress ra = new RedirectAddress();
                if (getRedirectAddr(data, xml_position, contLen, ra) != 0) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eRedirect_XML;
                }
                if (ra.errorCode != 0) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eRedirect_NoCUI;
                }
                String addr = fixAddr ? cui_addr : ra.param1;
                int port = ra.port;
                socket.close();
                // A redirect continues through create2, so the state machine above is not run for
                // the redirected address.
                return create2(addr, port, pwdhash, post);
            } catch (NumberFormatException e) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return E.eRedirect_ContentLengthError;
            }
        } else {
            // 验证返回结果
            log.info("start authenticate");
            // The status, challenge, key derivation and keepalive steps below are the same as in
            // create2.
            nRet = CommonMethod.bytesToInt(data, 0, false);
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    nRet += E.ePLATFORMBASE;
                }
                return nRet;
            }
            byte[] hash;
            byte[] challenge_pwdhash;
            challenge_pwdhash = new byte[48];
            System.arraycopy(data, 4, challenge_pwdhash, 0, 32);
            System.arraycopy(pwdhash, 0, challenge_pwdhash, 32, 16);
            hash = MD5.encrypt(challenge_pwdhash);
            send = ByteBuffer.allocate(16);
            send.put(hash);
            send.flip();
            rr.requestBuffer = send;
            requestResponseList.offer(rr);
            while (!requestResponseList.isEmpty()) {
                nRet = doLoginRun();
                if (stopLogin || nRet != 0) {
                    break;
                }
            }
            if (stopLogin) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    return E.eManualStopConnect;
                }
            }
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return nRet;
            }
            while (receivers.isEmpty()) {
                nRet = doLoginRun();
                if (stopLogin || nRet != 0) {
                    break;
                }
            }
            if (stopLogin) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                    return E.eManualStopConnect;
                }
            }
            if (nRet != 0) {
                isLogining = false;
                synchronized(this) {
                    this.notify();
                }
                return nRet;
            }
            recv = receivers.poll();
            if (recv.rem() >= 4) {
                nRet = recv.buffer().getInt();
                if (nRet != 0) {
                    log.info("authenticate rst:" + nRet);
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                        nRet += E.ePLATFORMBASE;
                    }
                    return nRet;
                }
                if (!getCommonParam(recv.buffer())) {
                    isLogining = false;
                    synchronized(this) {
                        this.notify();
                    }
                    return E.eGetCommonParam;
                }
                log.info("getCommonParam success");
                if (CryptAlg == 1) {
                    byte[] hash_pwdhash = new byte[32];
                    System.arraycopy(hash, 0, hash_pwdhash, 0, 16);
                    System.arraycopy(pwdhash, 0, hash_pwdhash, 16, 16);
                    byte[] keyHash = MD5.encrypt(hash_pwdhash);
                    System.arraycopy(keyHash, 0, deskey, 0, 8);
                    if (mUseNativeDecode == D_NATIVE_AVALABLE) {
                        mDes = DES.getNativeInstance(deskey);
                        mUseNativeDecode = D_NATIVE_INITED;
                    }
                }
                keepalive = buildPack(TRAN_KEEPALIVE, (byte) 2, (byte) 1,
                        (byte)(isPlatForm() ? E.CUI : E.PU), new byte[E.dstIDLen], null, true, CryptAlg == 1);
            } else {
                log.warning("rcvd len " + recv.rem() + "\n");
                nRet = E.eRECV;
            }
            isLogining = false;
            synchronized(this) {
                this.notify();
            }
        }
        return nRet;
    }
    
    /**
     * Connect state used only by create3; a new instance starts at 0, which is S_INITED.
     */
    private byte mStatus;
    
    private static final byte S_INITED = 0;
    
    private static final byte S_CONNECTED = 1;
    
    private static final byte S_GET_LOGING_RESP = 2;
    
    private static final byte S_LOGINED = 100;
    
    /**
     * States of mUseNativeDecode: 0 means no native DES, D_NATIVE_AVALABLE means the library
     * exists but has no key yet, and D_NATIVE_INITED means mDes holds the session key.
     */
    private static final byte D_NATIVE_AVALABLE = 1;
    
    private static final byte D_NATIVE_INITED = 2;
    
    private byte mUseNativeDecode = 0;
    
    /**
     * Empty array used only as a lock, so that requestWithResponse and decryptBody never decrypt
     * at the same time, whether through the native instance or through the Java path.
     */
    private byte[] mDecDesFlg = new byte[0];

    /**
     * 
     * @param data 消息包
     * @param tranNO 事物号，若不带应答，传入0
     * @param dstIDType 目标标识类型
     * @param dstID 目标地址
     * @return 错误码
     */
    public int sendRequest(byte[] data, int tranNO, byte dstIDType, byte[] dstID) {
        // Response code 0 is not RESP_WAITING, so doRun hands any response with this transaction
        // number to the callback and drops the entry.
        return sendRequest(data, tranNO, dstIDType, dstID, 0);
    }

    // responseCode：等待响应的请求在入队之前就是 RESP_WAITING，收到的响应不会被当作不等待的
    private int sendRequest(byte[] data, int tranNO, byte dstIDType, byte[] dstID, int responseCode) {
        // Queueing needs an open socket; the packet is built, and encrypted if the session uses
        // DES, at this point, not when it is sent.
        if (socket.isOpen()) {
            int nRet = 0;
            // packType 1 with msgType 1 marks a request; doRun expects the reply as packageType 1,
            // messageType 2 with the same tranNO.
            ByteBuffer pack = buildPack(tranNO, (byte) 1, (byte) 1, dstIDType, dstID, data,
                    false, CryptAlg == 1);
            // The entry remains in requestResponseList after doSend transmits it (only
            // requestBuffer is cleared), which is how doRun later finds it by transaction number;
            // this method always returns 0 or throws.
            RequestResponser rr = new RequestResponser();
            rr.requestBuffer = pack;
            rr.tranNO = tranNO;
            rr.responseCode = responseCode;
            synchronized(requestResponseList) {
                requestResponseList.offer(rr);
            }
            return nRet;
        } else {
            throw new RuntimeException("nc通道已经关闭！");
        }
    }
    
    /**
     * 发送一条请求，阻塞等待来自服务的响应<br>
     * @param data 请求数据
     * @param tranNO 事物号
     * @param dstIDType 请求的目标
     * @param dstID 目标地址
     * @param response 响应数据
     * @return 错误码
     */
    public int requestWithResponse(byte[] data, int tranNO, byte dstIDType, byte[] dstID, DataWrapper response) {
        log.warning(Thread.currentThread().getName() + " come in requestWithResponse!");
        // The entry is queued already marked RESP_WAITING, so a response that arrives before the
        // wait below begins is stored for this caller and not passed to the callback.
        int nRet = sendRequest(data, tranNO, dstIDType, dstID, RESP_WAITING);
        RequestResponser rr = null;
        if (nRet == 0) {
            // Looks up the first queued entry with this transaction number; if an older entry with
            // the same number is still queued, that older entry is the one waited on.
            rr = findRequestResponser(tranNO);
            if(rr == null) {
                throw new RuntimeException(String.format("没有找到事物号为%d的请求包！", tranNO));
            }
            synchronized (rr) {
                try {
                    log.warning(Thread.currentThread().getName() + "before wait");
                    // Woken by doRun on a response, by cancelTransNO, or by close; otherwise gives
                    // up after NC_TIME_OUT ms, and the outcome is read from responseCode
                    // afterwards in every case.
                    rr.wait(NC_TIME_OUT);
                    log.warning(Thread.currentThread().getName() + "aft wait");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            switch (rr.responseCode) {
            case RESP_FETCHED :
                if (rr.responseBuffer != null) {
                    MessageHead head = new MessageHead(isPlatForm());
                    nRet = MessageHead.parse_head(rr.responseBuffer, head);
                    int len = rr.responseBuffer.remaining();
                    // Rounds the length up to whole 8-byte DES blocks, e.g. 37 remaining bytes
                    // give remainder 5, so the limit becomes 37 + 8 - 5 = 40.
                    int remainder = len % 8;
                    if (remainder != 0) {
                        len = len + 8 - remainder;
                        rr.responseBuffer.limit(len);
                    }
                    // Skips the fixed header, whose length depends on the platform flag from
                    // login, so that only the body is decrypted.
                    rr.responseBuffer.position(isPlatForm() ? E.MSG_HEAD_LEN_PLATFORM : E.MSG_HEAD_LEN_PEERUNIT);
                    // Only an encrypted response (crypt 1, messageType 2) is decrypted, in place
                    // in the response array.
                    if (head.crypt == 1 && head.messageType == 2) {
                        int pos = rr.responseBuffer.position();
                        int lim = rr.responseBuffer.limit();
                        int rem = rr.responseBuffer.remaining();
                        if (rem % 8 != 0) {
                            throw new RuntimeException(String.format("array length shound be 8n, but %d", rem));
                        }
                        long tmBegin = System.currentTimeMillis();
                        synchronized(mDecDesFlg) {
                            if(mUseNativeDecode == D_NATIVE_INITED) {
                                mDes.nativeDec(rr.responseBuffer.array(), pos, rem);
                            }
                            else {
                                ByteBuffer dec = ByteBuffer.allocate(8);
                                // Decrypts one 8-byte block at a time: the block is copied out,
                                // decrypted with deskey and written back at the same offset. The
                                // loop stops early if cancelTransNO changes responseCode partway
                                // through.
                                while (rem != 0 && rr.responseCode == RESP_FETCHED) {
                                    int p = rr.responseBuffer.position();
                                    rr.responseBuffer.limit(p + 8);
                                    dec.put(rr.responseBuffer);
                                    dec.flip();
                                    DES.decrypt8(dec, deskey);
                                    rr.responseBuffer.position(p);
                                    rr.responseBuffer.put(dec);
                                    dec.clear();
                                    rem -= 8;
                                }
                                if(rr.responseCode != RESP_FETCHED) {
                                    log.warning(String.format("response of %d already fetched, but canceled.", rr.tranNO));
                                }
                                // Restores the window from before the loop, so the position and
                                // padded limit stay the same for the copy below.
                                rr.responseBuffer.position(pos);
                                rr.responseBuffer.limit(lim);
                            }
                        }
                        log.info(String.format("des decode spend %d ms.", System.currentTimeMillis() - tmBegin));
                    }
                    // The caller gets the backing array from offset 0, so the data still starts
                    // with the message header, and its length is the padded limit.
                    rr.responseBuffer.position(0);
                    response.data = rr.responseBuffer.array();
                    response.offset = 0;
                    response.length = rr.responseBuffer.remaining();
                }
                removeRequestResponse(rr);
                break;
            // Still RESP_WAITING after the wait means no response arrived within NC_TIME_OUT;
            // removing the entry makes a late response be logged as having no matching request.
            case RESP_WAITING :
                removeRequestResponse(rr);
                nRet = E.ERROR_NC_TIME_OUT;
                break;
            case RESP_CANCELED:
                removeRequestResponse(rr);
                nRet = E.eManualStopReceive;
                break;
            // close has already removed entries it marks RESP_ERROR, so no removal is done here.
            case RESP_ERROR:
                nRet = -1699;
                break;
            default:
                break;
            }            
        }
        // Covers a cancel that came after the response was fetched, e.g. during decryption, so the
        // caller sees eManualStopReceive even though data may have been filled in.
        if (rr.responseCode == RESP_CANCELED) {
            nRet = E.eManualStopReceive;
        }
        return nRet;
    }
    
    /**
     * 终止一个请求
     * @param tranNO 事物号
     */
    public void cancelTransNO(int tranNO) {
        // Only the first queued entry with this number is cancelled; if none is found, a warning
        // is logged and nothing else happens.
        RequestResponser rr = findRequestResponser(tranNO);
        if(rr == null) {
            log.warning(String.format("没有找到事物号为%d的请求包！", tranNO));
        }
        else {
            rr.responseCode = RESP_CANCELED;
            // The native decoder is also told to cancel, in case requestWithResponse is decrypting
            // in native code at this moment.
            if(mUseNativeDecode == D_NATIVE_INITED) {
                mDes.nativeCancel();
            }
            // Wakes the thread blocked in requestWithResponse so it returns eManualStopReceive at
            // once.
            synchronized(rr) {
                rr.notify();
            }
        }
    }
    
    /**
     * 接收通知<br>
     * @return 接收结束的原因
     */
    public int recvNotify() {
        // Stored so that close can interrupt this thread; stopWork is cleared so a receive loop
        // started after a close runs again.
        currentThread = Thread.currentThread();
        stopWork = false;
        int nRet = 0;
        // One doRun pass every 100 ms until doRun reports an error or close sets stopWork; an
        // interrupt during the sleep is printed and the loop condition then decides.
        while (nRet == 0 && !stopWork) {
            nRet = doRun();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A loop that stopped with no error counts as a manual stop; any doRun error is returned
        // as -1699.
        return nRet == 0 ? E.eManualStopReceive : -1699;
    }
    
    /**
     * 将事件传送给业务逻辑
     * @param transfer
     */
    public void setCallback(NCCallback transfer) {
        this.mCallback = transfer;
    }
    
    /**
     * 
     * @return 是否已连接
     */
    public boolean isConnect() {
        // Connected only if the socket object exists, its channel is open and its connect has
        // completed.
        boolean connected = socket != null;
        if(connected) {
            connected = socket.isOpen();
            if(connected) {
                connected = socket.isConnected();
            }
        }
        return connected;
    }
    
    /**
     * 停止nc
     */
    public void close() {
        // stopWork is set before the interrupt below, so a recvNotify woken from its sleep sees it
        // and exits.
        stopWork = true;
        socket.close();
        // The native DES instance belongs to the session key, so it is destroyed, and the state
        // falls back to available-but-unkeyed for the next login.
        if(mUseNativeDecode == D_NATIVE_INITED) {
            mDes.nativeDestory();
            mUseNativeDecode = D_NATIVE_AVALABLE;
        }
        if(currentThread != null) {
            currentThread.interrupt();
        }
        // Every pending request is marked RESP_ERROR and woken, so no caller of
        // requestWithResponse waits out the full timeout after close.
        for (Iterator<RequestResponser> it = requestResponseList.iterator(); it.hasNext();) {
            RequestResponser rr = it.next();
            rr.responseCode = RESP_ERROR;
            synchronized(rr) {
                rr.notify();
            }
            it.remove();
        }
        // While create2 or create3 is running, stopLogin asks it to quit and this thread waits
        // until it clears isLogining; the loop re-checks the flag after each wake.
        if(isLogining) {
            stopLogin = true;
            synchronized(this) {
                while(isLogining) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        log.warning(e.getMessage());
                    }
                }
            }
        }
        // Zero timestamps make the next doRun start the receive timer fresh and queue a keepalive
        // on its first pass that has a selected key.
        mLastSendTime = 0;
        mLastRcvdTime = 0;
        try {
            // If close runs before any selector exists, sel is null and the resulting exception is
            // caught and logged here.
            synchronized(sel) {
                sel.close();
            }
        } catch(Exception e) {
            log.warning("" + e.getMessage());
        }
        log.info("nc closed");
    }

    /**
     * Priority is the byte read from the session parameters during login.
     */
    public String priority() {
        return "" + Priority;
    }

    public boolean isPlatForm() {
        // PlatformFlg comes from the session parameters, so this is only meaningful after login;
        // it selects the header length and the keepalive destination type.
        return PlatformFlg == 1;
    }

    /**
     * set if the address is fixed, if true, the ip addr returned by
     * redirection will be ignored.
     * 
     * @param fixAddr
     */
    public void setAddressFixed(boolean fixAddr) {
        this.fixAddr = fixAddr;
    }
    
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    private int doLoginRun() {
        // One non-blocking login pass under the selector lock: for each selected key it reads a
        // whole reply into receivers when readable, then sends the head of requestResponseList and
        // removes it from the queue.
        int nRet = 0;
        try {
            synchronized(sel) {
                if (sel.selectNow() > 0) {
                    Set<SelectionKey> selectedKeys = sel.selectedKeys();
                    Iterator<SelectionKey> it = selectedKeys.iterator();
                    while (it.hasNext()) {
                        SelectionKey keySelected = it.next();
                        // Selected keys must be removed by hand, or selectNow keeps reporting them
                        // on later passes.
                        it.remove();
                        if (isReadable(keySelected)) {
                            Receiver recv = new Receiver();
                            nRet = socket.recv_total(recv);
                            if(nRet == 0) {
                                // Empty reads are not queued, so create2's wait on receivers only
                                // ends on real data.
                                if(recv.rem() != 0) {
                                    receivers.offer(recv);
                                }
                            }
                            else {
                                nRet = E.eRECV;
                            }
                        }
                        // Sending is tied to any selected key, not only to writability; with
                        // OP_WRITE registered the key is normally selected whenever the socket can
                        // take data.
                        if(nRet == 0 && !requestResponseList.isEmpty()) {
                            //是否有发送项
                            ByteBuffer send = requestResponseList.poll().requestBuffer;
                            nRet = socket.send_total(send);
                            if(nRet != 0) {
                                nRet = E.eSEND;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            nRet = E.eIOEXCP;
        } catch(ClosedSelectorException e) {
            e.printStackTrace();
            nRet = E.eSELECTOREXCP;
        } catch(CancelledKeyException e) {
            e.printStackTrace();
            nRet = E.eSELECTOREXCP;
        }
        return nRet;
    }

    /**
     * One pass of the receive loop: read whole packets and route them, send at most one queued
     * request per writable key, queue keepalives when sending has been idle, and report a timeout
     * when the server has been silent for too long.
     */
    private int doRun() {
        int nRet = 0;
        // Starts the silence timer on the first pass after login or after close reset it.
        if(mLastRcvdTime == 0) {
            mLastRcvdTime = System.currentTimeMillis();
        }
        try {
            if (sel.selectNow() > 0) {
                Set<SelectionKey> selectedKeys = sel.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey keySelected = it.next();
                    it.remove();
                    if (isReadable(keySelected)) {
                        ByteBuffer recv = null;
                        // The first buffer holds 1024 bytes (512 doubled). When receive reports
                        // eShortRecvBuffer, the bytes read so far, i.e. the header, are copied
                        // into a buffer of double the capacity and reading resumes at the same
                        // position, e.g. a 1500-byte body goes 1024 -> 2048.
                        int cap = 512;
                        // 缓冲区不够大时加倍容量后继续接收
                        do {
                            ByteBuffer tem = null;
                            if(recv != null) {
                                recv.flip();
                                tem = ByteBuffer.allocate(recv.remaining());
                                tem.put(recv);
                                // clear() sets the copy's position to 0 and its limit to its
                                // capacity, so the put below appends the full header to the new
                                // buffer.
                                tem.clear();
                            }
                            cap *= 2;
                            recv = ByteBuffer.allocate(cap);
                            if(tem != null) {
                                recv.put(tem);
                            }
                            nRet = receive(recv);
                        } while (nRet == E.eShortRecvBuffer);
                        if (nRet != 0) {
                            return nRet;
                        }
                        // flip() turns the filled buffer into header plus body (or header alone
                        // for a keepalive) for parse_head and the handlers.
                        recv.flip();
                        MessageHead head = new MessageHead(isPlatForm());
                        nRet = MessageHead.parse_head(recv, head);
                        if (nRet != 0)
                            return nRet;
                        if (head.packageType == 1) {
                            if (head.messageType == 2) {
                                // A response is matched to the first queued entry with its
                                // transaction number; responses with no matching entry are only
                                // logged.
                                RequestResponser rr = findRequestResponser(head.tranNO);
                                if (rr == null) {
                                    log.warning(String.format("收到事物号为%d的响应，但是没找到它的请求！", head.tranNO));
                                } else if (rr.responseCode != RESP_WAITING) {
                                    // 不等待响应的请求（sendRequest）：正文解密后交给回调，然后删除
                                    removeRequestResponse(rr);
                                    // Decryption starts from the position parse_head left, so only
                                    // the body is decrypted before the callback receives the full
                                    // array from offset 0.
                                    if (head.crypt == 1) {
                                        decryptBody(recv, recv.position());
                                    }
                                    if (mCallback != null) {
                                        mCallback.onResponseFetched(recv.array(), 0, recv.limit(), head.tranNO);
                                    }
                                } else {
                                    // The buffer is handed over before the state changes and the
                                    // waiter is notified; requestWithResponse reads responseBuffer
                                    // only after it sees RESP_FETCHED.
                                    rr.responseBuffer = recv;
                                    rr.responseCode = RESP_FETCHED;
                                    synchronized(rr) {
                                        rr.notify(); 
                                    }
                                }
                            } else if (head.messageType == 3) {
                                // Events (messageType 3) are decrypted and delivered only when a
                                // callback is set and reports that it handles events; otherwise
                                // they are dropped.
                                if (mCallback != null && mCallback.isHandleEvent()) {
                                    if (head.crypt == 1) {
                                        decryptBody(recv, recv.position());
                                    }
                                    mCallback.onEventFetched(recv.array(), 0, recv.limit(), head.tranNO);
                                }
                            }
                        } else if (head.packageType == 2) {
                            // keepalive response
                        } else {
                            // Any package type other than 1 (data) or 2 (keepalive) throws, which
                            // ends recvNotify with an exception rather than an error code.
                            throw new RuntimeException(String.format("接收到了包类型为%d的包！", head.packageType));
                        }
                    }
                    // Writability counts only while at most SEND_BUFFER_LIST_LENGTH requests are
                    // queued.
                    if (isWritable(keySelected)) {
                        nRet = doSend();
                    }
                    // mAliveInterval is in seconds, e.g. 30 means a keepalive is queued once 30000
                    // ms pass without a completed send. The check runs once per selected key, so
                    // it only happens on passes where selectNow reports a key.
                    if(System.currentTimeMillis() - mLastSendTime > mAliveInterval * 1000) {
                        RequestResponser rr = new RequestResponser();
                        // The shared keepalive buffer was allocated at exactly the header length,
                        // so clear() exposes the whole packet again after a previous send drained
                        // it.
                        keepalive.clear();
                        rr.requestBuffer = keepalive;
                        rr.tranNO = TRAN_KEEPALIVE;
                        synchronized(requestResponseList) {
                            requestResponseList.offer(rr);
                        }
                    }
                    // mConnectTimeOutInterval is in seconds; receive updates mLastRcvdTime on
                    // every read, so the server's keepalive replies keep this from firing.
                    if(System.currentTimeMillis() - mLastRcvdTime > mConnectTimeOutInterval * 1000) {
                        log.warning("接收保活包超时！");
                        nRet = E.eRECV;
                    }
                }            
            }
        } catch (IOException e) {
            nRet = E.eIOEXCP;
        } catch(ClosedSelectorException e) {
            nRet = E.eSELECTOREXCP;
        } catch(CancelledKeyException e) {
            nRet = E.eSELECTOREXCP;
        }
        return nRet;
    }

    private ByteBuffer buildPack(int tranNO, byte packType, byte msgType,
            byte dstIDType, byte[] dstID, byte[] data, boolean ka, boolean encrypt) {
        // The header length depends on the platform flag, so packets built before getCommonParam
        // runs use a default header size.
        int headLen = isPlatForm() ? E.MSG_HEAD_LEN_PLATFORM : E.MSG_HEAD_LEN_PEERUNIT;
        int len = 0;
        ByteBuffer pack;
        if (!ka) {
            // Data packets get at least one extra byte and are padded up to a multiple of 8 for
            // DES, e.g. 20 data bytes -> 21 -> 24; 7 bytes -> 8. The padding bytes are the zeros
            // ByteBuffer.allocate fills in.
            len = data.length + 1;
            if (len % 8 != 0) {
                len = len + 8 - len % 8;
            }
            pack = ByteBuffer.allocate(headLen + len);
        } else {
            pack = ByteBuffer.allocate(headLen);
        }
        MessageHead head = new MessageHead(isPlatForm());
        // The body length written into the header is the padded length, or 0 for a keepalive.
        head.build_head(pack, encrypt, packType, msgType, tranNO, len, dstIDType, dstID);
        if (!ka) {
            pack.put(data);
            // clear() puts the position back to 0 with the limit at capacity, so the returned
            // buffer covers header, data and padding.
            pack.clear();
            if(encrypt) {
                // Encryption covers only the body, from the header end to the limit; the header is
                // sent in the clear so the receiver can read crypt and msgLen.
                pack.position(headLen);
                DES.encrypt(pack, deskey);
                pack.clear();
            }
        } else {
            // A keepalive is header only, so flip() limits the packet to the bytes build_head
            // wrote.
            pack.flip();
        }
        assert ka || (pack.remaining() - headLen) % 8 == 0;
        return pack;
    }
    
    private boolean initSelector() {
        boolean ret;
        try {
            try {
                // Sets a JVM-wide system property; a failure to set it is printed and setup
                // continues.
                System.setProperty("java.net.preferIPv6Addresses", "false");
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The channel must be non-blocking before it can be registered with a selector; both
            // read and write interest are requested.
            socket.setBlock(false);
            sel = Selector.open();
            int nRet = socket.register(null, sel, SelectionKey.OP_READ
                    | SelectionKey.OP_WRITE);
            if (nRet == 0) {
                ret = true;
            } else {
                // On a registration failure the new selector is closed, and create2 returns
                // eSELECTOREXCP.
                sel.close();
                ret = false;
                log.warning("selector regist error! code = " + nRet);
            }
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends the first queued entry that still has unsent data; entries already sent stay in the
     * queue with a null requestBuffer and are skipped.
     */
    private int doSend() {
        RequestResponser rr = null;
        int nRet = 0;
        synchronized(requestResponseList) {
            for (Iterator<RequestResponser> it = requestResponseList.iterator(); it.hasNext();) {
                RequestResponser temp = it.next();
                if (temp.requestBuffer != null) {
                    rr = temp;
                    break;
                }
            }
        }
        if (rr != null) {
            // Loops until every byte has gone out; on a non-blocking socket a send of 0 bytes just
            // repeats, so this can spin while the socket buffer is full.
            int rem = rr.requestBuffer.remaining();
            while (rem > 0) {
                int len = socket.send(rr.requestBuffer);
                if (len < 0) {
                    return E.eSEND;
                } else {
                    rem -= len;
                }
            } // end while
            mLastSendTime = System.currentTimeMillis();
            // Clearing requestBuffer marks the entry as sent while keeping it for response
            // matching; keepalives expect no matched response and are removed at once.
            rr.requestBuffer = null;
            if(rr.tranNO == TRAN_KEEPALIVE) {
                // 保活包传输完就 把 它删除；
                removeRequestResponse(rr);
            }
        }
        return nRet;
    }

    /**
     * Recursive reader keyed on how far the buffer is filled: at position 0 it reads the header,
     * at header length it parses the header and sets the limit to header plus body, and at any
     * other position it finishes once position equals limit. Example with header H and msgLen 100:
     * the calls go to positions 0, H and H+100, then it returns 0.
     */
    private int receive(ByteBuffer recv) {
        int pos = recv.position();
        int lim = recv.limit();
        int nRet;
        if (isPlatForm()) {
            switch (pos) {
            case 0:
                recv.limit(E.MSG_HEAD_LEN_PLATFORM);
                break;
            case E.MSG_HEAD_LEN_PLATFORM:
                // The header is parsed through a flipped view and position and limit are restored
                // afterwards, so reading can continue where it stopped.
                recv.flip();
                MessageHead head = new MessageHead(isPlatForm());
                nRet = MessageHead.parse_head(recv, head);// 解析包头
                recv.position(pos);
                recv.limit(lim);
                if (nRet != 0)
                    return nRet;
                if (!head.assertBasic())
                    return E.eMsgHead;
                // Keepalive packets have no body, so reading stops after the header.
                if (head.packageType == 2) {// 保活包
                    return 0;
                }
                int msgLen = head.msgLen;
                // 缓冲区容量不够，由调用方扩容后重新接收
                if(msgLen + E.MSG_HEAD_LEN_PLATFORM > recv.capacity()) {
                    // Returned with the header already in the buffer; doRun copies it into a
                    // larger buffer and calls again at the same position.
                    return E.eShortRecvBuffer;
                }
                recv.limit(msgLen + E.MSG_HEAD_LEN_PLATFORM);
                break;
            default:
                // A buffer filled up to its limit is a complete packet; otherwise reading
                // continues below.
                if (pos == lim)
                    return 0;
            }
        } else {
            // Same steps with the peer-unit header length.
            switch (pos) {
            case 0:
                recv.limit(E.MSG_HEAD_LEN_PEERUNIT);
                break;
            case E.MSG_HEAD_LEN_PEERUNIT:
                recv.flip();
                MessageHead head = new MessageHead(isPlatForm());
                nRet = MessageHead.parse_head(recv, head);// 解析包头
                recv.position(pos);
                recv.limit(lim);
                if (nRet != 0)
                    return nRet;
                if (!head.assertBasic())
                    return E.eMsgHead;
                if (head.packageType == 2) {// 保活包
                    return 0;
                }
                int msgLen = head.msgLen;
                log.info("MSG_HEAD_LEN: msgLen = " + msgLen);
                // 缓冲区容量不够，由调用方扩容后重新接收
                if(E.MSG_HEAD_LEN_PEERUNIT + msgLen > recv.capacity()) {
                    return E.eShortRecvBuffer;
                }
                recv.limit(msgLen + E.MSG_HEAD_LEN_PEERUNIT);
                break;
            default:
                if (pos == lim)
                    return 0;
            }
        }
        // Reads until the current target (header or full packet) is filled; every read, even an
        // empty one, resets the silence timer used by doRun.
        while (recv.remaining() > 0) {
            nRet = socket.recv(recv);
            mLastRcvdTime = System.currentTimeMillis();
            log.info("receive len:" + nRet);
            if (nRet < 0) {
                return E.eRECV;
            }
        }
        // Re-enters to move to the next stage now that position equals the limit set above.
        return receive(recv);
    }
    
    /**
     * @param keySelected
     * @return
     * @throws CancelledKeyException  避免读取到取消的链接。
     */
    private boolean isReadable(SelectionKey keySelected) throws CancelledKeyException {
        // Reading is paused while more than SEND_BUFFER_LIST_LENGTH requests are queued;
        // SelectionKey.isReadable throws CancelledKeyException for a cancelled key, which the
        // callers map to eSELECTOREXCP.
        boolean readable = keySelected.isReadable();
        if(readable) {
            if(requestResponseList.size() > SEND_BUFFER_LIST_LENGTH) {
                readable = false;
            }
        }
        return readable;
    }
    
    /**
     * 如果 buffer数量大于 100个 不写入
     * @param keySelected
     * @return
     * @throws CancelledKeyException  避免读取到取消的链接。
     */
    private boolean isWritable(SelectionKey keySelected) throws CancelledKeyException {
        // Same queue threshold as isReadable.
        boolean writable = keySelected.isWritable();
        
        if(requestResponseList.size() > SEND_BUFFER_LIST_LENGTH) {
            writable = false;
        }
        
        return writable;
    }
    
    /**
     * Reads a 4-byte length and then a fixed series of fields, each read only if the remaining
     * length allows: short keepalive seconds, short timeout seconds, platform flag, crypt
     * algorithm, priority, Rsy, int user index, and a 28-byte CUID (40 bytes in all).
     */
    private boolean getCommonParam(ByteBuffer rcvBuf) {
        boolean bRet = false;
        int pos = rcvBuf.position();
        int lim = rcvBuf.limit();
        if (rcvBuf.remaining() >= 4) {
            int paramLen = rcvBuf.getInt();
            if (rcvBuf.remaining() >= paramLen) {
                if (paramLen >= 2) {
                    mAliveInterval = rcvBuf.getShort();
                    paramLen -= 2;
                    if (paramLen >= 2) {
                        mConnectTimeOutInterval = rcvBuf.getShort();
                        paramLen -= 2;
                        if (paramLen >= 1) {
                            PlatformFlg = rcvBuf.get();
                            --paramLen;
                            if (paramLen >= 1) {
                                CryptAlg = rcvBuf.get();
                                --paramLen;
                                if (paramLen >= 1) {
                                    Priority = rcvBuf.get();
                                    --paramLen;
                                    if (paramLen >= 1) {
                                        Rsy = rcvBuf.get();
                                        --paramLen;
                                        if (paramLen >= 4) {
                                            UserIndex = rcvBuf.getInt();
                                            paramLen -= 4;
                                            if (paramLen >= 28) {
                                                byte[] cuid = new byte[28];
                                                rcvBuf.get(cuid);
                                                mCUID = CommonMethod.c2j(cuid);
                                                paramLen -= 28;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Succeeds only if the length ends exactly on a field boundary: paramLen 8 reads
                // the two shorts and four bytes and leaves 0 (true), while paramLen 10 leaves 2,
                // too few for the user index, and fails.
                if (paramLen == 0) {
                    bRet = true;
                }
            }
        }
        // Position and limit are put back whether parsing succeeded or not, so the caller's view
        // of the buffer is unchanged.
        rcvBuf.position(pos);
        rcvBuf.limit(lim);
        return bRet;
    }

    private int getRedirectAddr(byte[] array, int xml_position, int contLen,
            RedirectAddress ra) {
        int nRet = 0;
        // Parses contLen bytes starting at the "<?xml" offset, then looks for the first element
        // node named Redirect.
        NodeList nodes = XMLParser.ParseBuffer(array, xml_position, contLen);
        if (nodes != null) {
            int num = nodes.getLength();
            Node node = null;
            for (int i = 0; i < num; ++i) {
                node = nodes.item(i);
                short type = node.getNodeType();
                String name = node.getNodeName();
                if (name.equals("Redirect") && type == Node.ELEMENT_NODE) {
                    break;
                }
                node = null;
            }
            // With no Redirect element the method returns 0 and leaves ra at its defaults.
            if (node == null) {
                return nRet;
            }
            // A Redirect without an ErrorCode value, or with a non-numeric one, is rejected as
            // eRedirect_XML.
            String error = XMLParser.GetAttrVal_Chid(node, "ErrorCode");
            if (error != null) {
                try {
                    int err = Integer.parseInt(error);
                    // A non-zero ErrorCode is reported through ra.errorCode with success as the
                    // return value, and the Result text, if any, goes into param1; create2 turns
                    // this into eRedirect_NoCUI.
                    if (err != 0) {
                        /* Redirect returned an error. */
                        ra.errorCode = err;
                        Node nd = XMLParser.FindSubNode_1(node, "Result");
                        if (nd != null) {
                            String reason = XMLParser.getNodeVal(nd);
                            if (reason != null)
                                ra.param1 = reason;
                        }
                        return nRet;
                    }
                } catch (NumberFormatException e) {
                    nRet = E.eRedirect_XML;
                    return nRet;
                }
                String addr = XMLParser.GetAttrVal_Chid(node, "Addr");
                if (addr == null) {
                    nRet = E.eRedirect_XML;
                    return nRet;
                }
                // Addr must be "host:port", split at the first colon, e.g. "cui-host:9000" gives
                // param1 "cui-host" and port 9000.
                int index = addr.indexOf(":");
                if (index == -1) {
                    return E.eRedirect_XML;
                }
                try {
                    String Addr = addr.substring(0, index);
                    String port = addr.substring(index + 1);
                    ra.param1 = Addr;
                    try {
                        ra.port = Integer.parseInt(port);
                    } catch (Exception e) {
                        // A non-numeric port is reported through ra.errorCode, not through the
                        // return value, so create2 treats it as eRedirect_NoCUI.
                        ra.errorCode = E.eRedirect_ContentError;
                    }
                } catch (IndexOutOfBoundsException e) {
                    nRet = E.eRedirect_XML;
                }
                return nRet;
            } else {
                nRet = E.eRedirect_XML;
            }
        } else {
            nRet = E.eRedirect_XML;
        }
        return nRet;
    }
    
    /**
     * Linear scan under the list lock; returns the first entry with the given transaction number,
     * or null.
     */
    private RequestResponser findRequestResponser(int tranNO) {
        RequestResponser rr = null;
        synchronized(requestResponseList) {
            for (Iterator<RequestResponser> it = requestResponseList.iterator(); it.hasNext();) {
                RequestResponser temp = it.next();
                if (temp.tranNO == tranNO) {
                    rr = temp;
                    break;
                }
            } // end for iterator
        }
        return rr;
    }
    
    private void removeRequestResponse(RequestResponser rr) {
        synchronized(requestResponseList) {
            // Removal uses object identity, so only the given entry is removed, even if others
            // share its transaction number.
            boolean bRet = requestResponseList.remove(rr);
            log.info(String.format("rr(%d) is removed " + bRet, rr.tranNO));
        }
    }

    public String getCUID() {
        return mCUID;
    }
    
    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    class RedirectAddress {
        /**
         * Filled by getRedirectAddr: param1 holds the redirect host, or the Result text when
         * errorCode is non-zero.
         */
        String param1;
        int port;
        int errorCode = 0;
    }

    private class RequestResponser {
        /**
         * Outgoing bytes; null once doSend has transmitted them.
         */
        private ByteBuffer requestBuffer;
        /**
         * Set by doRun for waiting requests: the whole received packet, header included.
         */
        private ByteBuffer responseBuffer;
        private int tranNO = TRAN_KEEPALIVE; // 本次请求的传输号
        /**
         * RESP_WAITING for blocking callers; 0 for fire-and-forget requests; later RESP_FETCHED,
         * RESP_CANCELED or RESP_ERROR.
         */
        private int responseCode; // 响应状态
    }
    
    /////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////
    private final byte[] deskey = new byte[8];
    
    /**
     * Created by initSelector; doLoginRun and close lock on it, while doRun uses it without that
     * lock.
     */
    private Selector sel = null;
    /**
     * 保活间隔（秒）
     */
    private short mAliveInterval;

    /**
     * Seconds without received data before doRun reports eRECV.
     */
    private short mConnectTimeOutInterval;

    /**
     * 1 means a platform connection: platform header length and the E.CUI keepalive target.
     */
    private byte PlatformFlg;// 平台标志
    
    /**
     * 1 enables DES for request bodies and the key derivation at login.
     */
    private byte CryptAlg;// 加密算法

    private byte Priority;// 权限

    /**
     * Read from the session parameters; the shown code does not use it elsewhere.
     */
    private byte Rsy;

    private int UserIndex;
    
    /**
     * Parsed from the 28-byte field of the session parameters; null if the server sends fewer
     * fields.
     */
    private String mCUID;
    
    /**
     * Filled only by doLoginRun and read only during login.
     */
    private Queue<Receiver> receivers = new LinkedList<Receiver>();
    
    /**
     * Shared by the login code, the sending threads, the receive loop and close; used as send
     * queue and as pending-response table, and most accesses lock on the list itself.
     */
    private Queue<RequestResponser> requestResponseList = new LinkedList<RequestResponser>();
    
    private ByteBuffer keepalive;
    
    private final int RECV_BUFFER_LIST_LENGTH = 100;
    
    /**
     * Queue length above which doRun stops reading and writing for the pass.
     */
    private final int SEND_BUFFER_LIST_LENGTH = 100;
    
    /**
     * Time of the last completed doSend; drives keepalive timing.
     */
    private long mLastSendTime = 0;
    
    private long mLastRcvdTime = 0;
    
    private NCCallback mCallback;
    
    private Logger log = Logger.getLogger("NC");

    /** Decrypts the message body in place, from pos to the buffer's limit. */
    private void decryptBody(ByteBuffer recv, int pos) {
        // Holds mDecDesFlg like requestWithResponse. Decryption starts at the buffer's current
        // position and runs to its limit, so the body length must be a whole number of 8-byte
        // blocks. The Java path decrypts block by block in place and then restores position to pos
        // and the original limit; the native path decrypts the backing array from pos for the same
        // length.
        synchronized (mDecDesFlg) {
            int lim = recv.limit();
            int rem = recv.remaining();
            if (mUseNativeDecode != D_NATIVE_INITED) {
                ByteBuffer dec = ByteBuffer.allocate(8);
                while (rem != 0) {
                    int p = recv.position();
                    recv.limit(p + 8);
                    dec.put(recv);
                    dec.flip();
                    DES.decrypt8(dec, deskey);
                    recv.position(p);
                    recv.put(dec);
                    dec.clear();
                    rem -= 8;
                }
                recv.position(pos);
                recv.limit(lim);
            } else {
                mDes.nativeDec(recv.array(), pos, rem);
            }
        }
    }
}
