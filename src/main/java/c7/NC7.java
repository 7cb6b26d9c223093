/*
 * Opens a client session over a CRSocket and then frames and reads messages on it. It sends an
 * HTTP-style POST carrying the login parameters. An HTTP reply is followed as a redirect to a new
 * address; any other reply starts a binary challenge-response login. A successful login stores the
 * server's keep-alive interval, timeout, platform flag and encryption flag, derives an 8-byte key
 * into bfDesKey, switches the socket to non-blocking and calls initCom. After that, outgoing data
 * is framed by NCAssist.buildPackage and queued on sendList, and incoming packages are read as a
 * 28-byte head plus body and handed to callback.
 */
package c7;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.logging.Logger;

import util.CRSocket;
import util.MD5;

public class NC7 extends CRChannel {

	/**
	 * Size of a package head; readPackageHead reads exactly this many bytes and the keep-alive
	 * buffer is allocated with it.
	 */
	public static final int MSG_HEAD_LEN = 28;
	
	private static final long serialVersionUID = 2977093619737351817L;
	
	/**
	 * Filled at login with the first 8 bytes of an MD5 digest; its backing array is what sendData
	 * passes to buildPackage and what getCryptKey returns.
	 */
	private ByteBuffer bfDesKey = ByteBuffer.allocate(8);
	/**
	 * Next transaction number for locally started messages; see sendData.
	 */
	private int tranNO;
	
	protected int nAliveInterval  = 0;           //unit:second for Keep Alive
	protected int nConnectTimeOutInterval = 0;
	protected byte bPlatformFlg = 0;
	protected byte bCryptAlg    = 0;             //0: no encryption    1: encrypted
	
	public NC7(){
		log = Logger.getLogger("nc");
	}
	
	/**
	 * State machine over status: 0 base setup, 1 opens a non-blocking socket, 2 starts the
	 * connect, 3 polls until connected, 4 sends the POST in blocking mode, 5 reads the reply and
	 * logs in. Each failure closes the socket and leaves through break OUT with its code. If the
	 * thread is interrupted between states, the loop ends and whatever result held at that point
	 * is returned.
	 */
	public int create2(LoginInfo info){
		int result = 0;
		
		byte status  = 0;
		
		OUT:
		while (!Thread.interrupted()) {
			switch(status){		
				case 0:
					// A nonzero code from the base setup ends the attempt before any socket is
					// created.
					result = super.create(info);
					if(result != 0){
						break OUT;
					}
					status = 1;
					break;
				case 1:
					socket = new CRSocket();
					socket.open();
					socket.setBlock(false);
					status = 2;
					break;
				case 2:
					SocketAddress serAddr;
					try {
						// Building the address can throw for a bad host or port; that case closes
						// the socket and returns 4116.
						serAddr = new InetSocketAddress(info.addr, info.port);
					} catch (Exception e) {
						e.printStackTrace();
						socket.close();
						socket = null;
						result = 4116;
						break OUT; 
					}
					result = socket.connect(serAddr);
					if(result != 0){
						socket.close();
						socket = null;
						result = 4096;
						break OUT;
					}
					status = 3;
					break;
				case 3:
					// wait while the non-blocking connect is still in progress
					result = CRSocket.eNotYetConnected;
					while (result != 0 &&
						   !Thread.currentThread().isInterrupted() &&
						   CRSocket.eNotYetConnected == result) {
						result = socket.probe_connection();
					}
					
					if (result != 0) {
						socket.close();
						socket = null;
						result = 4096;
						break OUT;
					}
					status = 4;
					break;
				case 4:
					// Blocking mode for the handshake, so send and recv below wait; it is set back
					// to non-blocking only after login succeeds.
					socket.setBlock(true);
					String postContent = info.param.toString();
					String post = "POST [http://host:port]/PUIServer HTTP/1.0\r\n"
							+ "Accept: */*\r\n"
							+ "Content-Type: application/x-www-form-urlencoded\r\n"
							+ "Connection: Keep-Alive\r\n"
							+ "Host: " + info.addr + "\r\n"
							+ "Content-Length: " + postContent.length()
							+ "\r\n\r\n" + postContent;
					result = socket.send(post);
					
					if (result < 0) {
						socket.close();
						socket = null;
						result = 4097;
						break OUT;
					}
					status = 5;
					break;
				case 5:
					ByteBuffer rcvBuf = ByteBuffer.allocate(1024);
					int len;
					do{
						// Repeats until a single recv call returns at least 4 bytes, enough to
						// test for "HTTP"; a negative return ends with 4097.
						len = socket.recv(rcvBuf);
						if (len < 0) {
							socket.close();
							socket = null;
							result = 4097;
							break OUT;
						}				
					}while(len < 4 && !Thread.currentThread().isInterrupted());
					
					rcvBuf.flip();
					boolean isRedirect;
					// A reply starting with the bytes "HTTP" is treated as a redirect; anything
					// else is the binary challenge.
					if (  (rcvBuf.get(0) == 'H')
							&& (rcvBuf.get(1) == 'T')
							&& (rcvBuf.get(2) == 'T')
							&& (rcvBuf.get(3) == 'P')) {
						isRedirect = true;
					} else {
						isRedirect = false;
					}
					String strRes = new String(rcvBuf.array(), 0, len);
					if (isRedirect) {  // the result is redirection
						socket.close();
						socket = null;
						HTTPReader hRead = new HTTPReader();
						// When Parse returns 0 and mErrorCode is 0, the port is always replaced
						// and the address is replaced unless info.isFixAddr is set. create2 is
						// then called again on the same info, so each redirect adds one level of
						// recursion.
						result = hRead.Parse(strRes);
						if (result == 0) {
							if (hRead.mErrorCode != 0) {
								log.info("Redirect ErrorCode = " + hRead.mErrorCode);
								result = 4113; 
								break OUT;
							} else {
								info.addr = info.isFixAddr ? info.addr : hRead.mAddr;
								info.port = hRead.mPort;
								log.info("Addr = " + info.addr + ", Port = " + info.port);
								result = create2(info);
								break OUT;
							}
						} else {
							log.info("ErrorCode = " + result);
							result = 4113; 
							break OUT;
						}
					} else {
						log.info("start authenticate");
						assert (len == 56 || len == 40);
						// The binary reply is read big-endian, ByteBuffer's default order: an int
						// marker that must equal 0x07000000, an int status that must be 0, then 32
						// challenge bytes ending at offset 40. A nonzero status is returned with
						// 4097 added to it.
						result = rcvBuf.getInt();
						if (result != 0x07000000) {
							socket.close();
							socket = null;
							result = 4112;
							break OUT;
						}
						result = rcvBuf.getInt();
						if (result != 0) {
							socket.close();
							socket = null;
							result += 4097;
							break OUT;
						}
						// The answer is 32 bytes: the 16-byte MD5 of challenge plus password hash,
						// followed by the 16-byte MD5 of challenge plus producer password.
						ByteBuffer pwdHashs = ByteBuffer.allocate(32);
						
						// answer the 32-byte challenge with MD5 hashes of challenge + password
						byte[] challenge_pwdhash = new byte[48];
						rcvBuf.limit(40);
						byte[] challenge = new byte[32];
						rcvBuf.get(challenge);
						System.arraycopy(challenge, 0, challenge_pwdhash, 0, 32);
						System.arraycopy(info.binPswHash, 0, challenge_pwdhash, 32, 16);
						
						// The challenge fills bytes 0 to 31 and the producer password is copied
						// after it; any unused tail stays zero and is hashed too. For example, a
						// 10-byte password leaves bytes 42 to 95 zero. A password longer than 64
						// bytes makes arraycopy throw.
						byte[] challenge_producerPwd = new byte[96];
						System.arraycopy(challenge, 0, challenge_producerPwd, 0, 32);
						byte[] producerPwd = info.param.getProducerPwd();
						System.arraycopy(producerPwd, 0, challenge_producerPwd, 32, producerPwd.length);

						byte[] pu_psw_hash_ = MD5.encrypt(challenge_pwdhash);
						byte[] producer_psw_hash_ = MD5.encrypt(challenge_producerPwd);
						
						pwdHashs.put(pu_psw_hash_);
						pwdHashs.put(producer_psw_hash_);
						pwdHashs.flip();
						
						result = socket.send(pwdHashs);
						// Only a full 32-byte send counts; any other count ends with 4097.
						if (result == 32) {
							
							// session key: first 8 bytes of MD5(pu hash + password hash)
							byte[] puHash_pwdhash = new byte[32];
							System.arraycopy(pu_psw_hash_, 0, puHash_pwdhash, 0, 16);
							System.arraycopy(info.binPswHash, 0, puHash_pwdhash, 16, 16);
							
							byte[] keyHash = MD5.encrypt(puHash_pwdhash);
							
						    // The key is taken from a digest that mixes the first answer hash with
						    // the password hash, so both sides can derive it without sending it.
						    this.bfDesKey.put(keyHash, 0, 8);
						    
							rcvBuf.clear();
							// Keep-alive timing, checked in ready2Keepalive, starts from this
							// moment.
							nLastSendTime = new Date().getTime();
							if(socket.recv(rcvBuf) > 0){
								rcvBuf.flip();
								// The login result is an int status (nonzero is returned plus
								// 4097), then an int parameter length. The length decides how many
								// of these are read in order: short keep-alive seconds, short
								// timeout, byte platform flag, byte crypt flag. For example,
								// length 5 reads both shorts and the platform flag and leaves
								// bCryptAlg unchanged.
								result = rcvBuf.getInt();
								System.out.println("authenticate result:" + result);
								if(result != 0){
									socket.close();
									socket = null;
									result += 4097;
									break OUT;
								}
								//authenticate success
								int nParamLen = rcvBuf.getInt();
								if(nParamLen >= 2){
									this.nAliveInterval = rcvBuf.getShort();
									log.info("nAliveInterval = " +  nAliveInterval);
									nParamLen -= 2;
								}
								if(nParamLen >= 2){
									this.nConnectTimeOutInterval = rcvBuf.getShort();
									log.info("nConnectTimeOutInterval= " +  nConnectTimeOutInterval);
									nParamLen -= 2;
								}
								if(nParamLen >= 1){
									this.bPlatformFlg = rcvBuf.get();
									log.info("bPlatformFlg= " +  bPlatformFlg);
									nParamLen -= 1;
								}
								if(nParamLen >= 1){
									this.bCryptAlg = rcvBuf.get();
									log.info("bCryptAlg= " + bCryptAlg);
									nParamLen -= 1;
								}
								
								// The keep-alive buffer is built only now because its crypt flag
								// depends on the bCryptAlg just read.
								socket.setBlock(false);
								
								keepAliveBuffer = ByteBuffer.allocate(MSG_HEAD_LEN);
								initKeepAliveBuffer(keepAliveBuffer);
								
								if(!this.initCom()){
									result = 4097;
									break OUT;
								}
							} else {
								socket.close();
								socket = null;
								result = 4097;
								break OUT;
							}
						} else {
							socket.close();
							socket = null;
							result = 4097;
							break OUT;
						}
					}
					// Reaching here means login succeeded, so result still holds the 0 status read
					// above.
					break OUT;
			}
		}
		
		return result;
	}
	
	
	@Override
	public int create(LoginInfo info){
		super.create(info);

		socket = new CRSocket();
		socket.open();

		int nRet = 4116;
		int val ;
		SocketAddress serAddr;

		try {
			serAddr = new InetSocketAddress(info.addr, info.port);
		} catch (Exception e) {
			return nRet;
		}
		val = socket.connect(serAddr);
		if(val == 0){
			String postContent = info.param.toString();
			String post = "POST [http://host:port]/PUIServer HTTP/1.0\r\n"
					+ "Accept: */*\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\n"
					+ "Connection: Keep-Alive\r\n"
					+ "Host: " + info.addr + "\r\n"
					+ "Content-Length: " + postContent.length()
					+ "\r\n\r\n" + postContent;
			int len = socket.send(post);
			log.info("send len " + len + "\n");
			ByteBuffer rcvBuf = ByteBuffer.allocate(1024);
			// Without an interrupt check, this keeps calling recv while it returns 0 to 3 bytes.
			do{
				len = socket.recv(rcvBuf);
				if(len < 0){
					log.warning("rcvd len " + len + "\n");
					socket.close();
					socket = null;
					return 4097;
				}				
			}while(len < 4);
			
			log.info("rcvd len " + len + "\n");
			
			rcvBuf.flip();
			boolean isRedirect;
			if (  (rcvBuf.get(0) == 'H')
				&& (rcvBuf.get(1) == 'T')
				&& (rcvBuf.get(2) == 'T')
				&& (rcvBuf.get(3) == 'P')) {
				isRedirect = true;
			} else {
				isRedirect = false;
			}
			String strRes = new String(rcvBuf.array(), 0, len);
			if(isRedirect) {  // the result is redirection
				socket.close();
				socket = null;
				HTTPReader hRead = new HTTPReader();
				nRet = hRead.Parse(strRes);
				if (nRet == 0) {
					if (hRead.mErrorCode != 0) {
						log.info("Redirect ErrorCode = " + hRead.mErrorCode);
						return 4113;
					} else {
						info.addr = info.isFixAddr ? info.addr : hRead.mAddr;
						info.port = hRead.mPort;
						log.info("Addr = " + info.addr + ", Port = " + info.port);
						// A redirect recurses with the updated info, as in create2.
						return create(info);
					}
				} else {
					log.info("ErrorCode = " + nRet);
					return 4113;
				}
			}
			
			log.info("start authenticate");
			assert(len == 56 || len == 40);
			nRet = rcvBuf.getInt();
			if(nRet != 0x07000000){
				socket.close();
				socket = null;
				return 4112;
			}
			nRet = rcvBuf.getInt();
			if(nRet != 0){
				socket.close();
				socket = null;
				nRet += 4097;
				return nRet;
			}
			ByteBuffer pwdHashs = ByteBuffer.allocate(32);
			
			// answer the 32-byte challenge with MD5 hashes of challenge + password
			byte[] challenge_pwdhash = new byte[48];
			rcvBuf.limit(40);
			byte[] challenge = new byte[32];
			rcvBuf.get(challenge);
			System.arraycopy(challenge, 0, challenge_pwdhash, 0, 32);
			System.arraycopy(info.binPswHash, 0, challenge_pwdhash, 32, 16);
			
			byte[] challenge_producerPwd = new byte[96];
			System.arraycopy(challenge, 0, challenge_producerPwd, 0, 32);
			byte[] producerPwd = info.param.getProducerPwd();
			System.arraycopy(producerPwd, 0, challenge_producerPwd, 32, producerPwd.length);

			byte[] pu_psw_hash_ = MD5.encrypt(challenge_pwdhash);
			byte[] producer_psw_hash_ = MD5.encrypt(challenge_producerPwd);
			
			pwdHashs.put(pu_psw_hash_);
			pwdHashs.put(producer_psw_hash_);
			pwdHashs.flip();
			
			nRet = socket.send(pwdHashs);
			if(nRet == 32){
				
				// session key: first 8 bytes of MD5(pu hash + password hash)
				byte[] puHash_pwdhash = new byte[32];
				System.arraycopy(pu_psw_hash_, 0, puHash_pwdhash, 0, 16);
				System.arraycopy(info.binPswHash, 0, puHash_pwdhash, 16, 16);
				
				byte[] keyHash = MD5.encrypt(puHash_pwdhash);
				
			    bfDesKey.put(keyHash, 0, 8);
			    
				rcvBuf.clear();
				nLastSendTime = new Date().getTime();
				if(socket.recv(rcvBuf) > 0){
					rcvBuf.flip();
					nRet = rcvBuf.getInt();
					System.out.println("authenticate result:" + nRet);
					if(nRet != 0){
						socket.close();
						socket = null;
						nRet += 4097;
						return nRet;
					}
					//authenticate success
					int nParamLen = rcvBuf.getInt();
					if(nParamLen >= 2){
						this.nAliveInterval = rcvBuf.getShort();
						log.info("nAliveInterval = " +  nAliveInterval);
						nParamLen -= 2;
					}
					if(nParamLen >= 2){
						this.nConnectTimeOutInterval = rcvBuf.getShort();
						log.info("nConnectTimeOutInterval= " +  nConnectTimeOutInterval);
						nParamLen -= 2;
					}
					if(nParamLen >= 1){
						this.bPlatformFlg = rcvBuf.get();
						log.info("bPlatformFlg= " +  bPlatformFlg);
						nParamLen -= 1;
					}
					if(nParamLen >= 1){
						this.bCryptAlg = rcvBuf.get();
						log.info("bCryptAlg= " + bCryptAlg);
						nParamLen -= 1;
					}
		
					socket.setBlock(false);
					
					keepAliveBuffer = ByteBuffer.allocate(MSG_HEAD_LEN);
					initKeepAliveBuffer(keepAliveBuffer);
					
					if(!this.initCom()){
						nRet = 4097;
					}
				}else{
					socket.close();
					socket = null;
					nRet = 4097;
				}
			}else{
				socket.close();
				socket = null;
				nRet = 4097;
			}
		}else{
			// Any nonzero connect code is logged and mapped to 4096.
			log.warning("NCS7 connect unseccessful, code = " + val);
			socket.close();
			socket = null;
			nRet = 4096;
		}
		return nRet;	
	}
	
	/**
	 * The report string from NCAssist is sent as message type 4 under a new transaction number.
	 */
	public void sendRpt(PUParam param) {
		String rpt = NCAssist.createRptString(param);
		log.info(rpt);
		sendData(rpt.getBytes(), 4, -1);
	}
	
	public void sendRequest(byte[] data) {
		// Requests use message type 1 and get a new transaction number.
		sendData(data, 1, -1);
	}

	public void sendResponse(int tran_id, byte[] data) {
		// Responses use message type 2 and reuse the peer's transaction id.
		sendData(data, 2, tran_id);
	}

	/**
	 * Frames one message and queues it on sendList; nothing is written to the socket here.
	 */
	private void sendData(byte[] data, int msgType, int tran_id) {
		int tran;
		
		// -1 means allocate a new transaction number, starting at 10
		if (tran_id == -1){
			// tranNO starts at 0, so the first number is 10, then 11, 12 and so on. After
			// Integer.MAX_VALUE is used, tranNO wraps negative and the next number is 10 again.
			tran = tranNO >= 10 ? tranNO : 10;
			tranNO = tran + 1;
		}else{
			tran = tran_id;
		}
		
		// Whether a message is encrypted follows the flag the server sent at login; the key array
		// is passed either way.
		boolean isCrypt = this.bCryptAlg == 1;
		ByteBuffer message = NCAssist.buildPackage(tran, msgType, isCrypt, data, bfDesKey.array());
		sendList.offer(message);
	}

	public byte[] getCryptKey(){
		return bfDesKey.array();
	}
	
	@Override
	protected void initKeepAliveBuffer(ByteBuffer buffer) {
		int tranID = 0;
		boolean isCrypt = bCryptAlg == 1;
		ByteBuffer temp = NCAssist.buildPackage(tranID, 
				-1, isCrypt, null, null);
		buffer.clear();
		buffer.put(temp);
		buffer.flip();
	}

	@Override
	protected boolean ready2Keepalive() {
		// With nAliveInterval 30, this is true once more than 30000 ms have passed since
		// nLastSendTime. If the server sent no interval, it stays 0 and any elapsed millisecond
		// qualifies.
		return System.currentTimeMillis() - nLastSendTime > nAliveInterval * 1000;
	}

	@Override
	protected int readPackage() {
		ByteBuffer buffer = ByteBuffer.allocate(MSG_HEAD_LEN);
		int nRet = this.readPackageHead(buffer);
		if(nRet == 0){
			nRet = this.readPackageBody(buffer);
		}
		return nRet;
	}
	
	private int readPackageBody(ByteBuffer head){
		int ret = 12289;
		if(NCAssist.isLegal(head)){
			if(NCAssist.isKeepAlive(head)){
				log.info("rcvd a KeepAlive package. ");
				ret = 0;
			}else{
				//to do if message length is too large, maybe throw OutOfMemoryError.
				int msgLen = NCAssist.getMsgLength(head);
				int nRet;
				log.info("msgLen : " + msgLen);
				if(msgLen >= 0){		
					// The buffer holds head plus body so the callback sees the whole package.
					// head.flip switches the filled head to reading so it is copied from position
					// 0.
					ByteBuffer buffer =ByteBuffer.allocate(msgLen + MSG_HEAD_LEN);
					head.flip();
					buffer.put(head);
					do{
						// Repeats until the buffer is full, recv returns a negative value, or the
						// thread is interrupted; only a full buffer is delivered.
						nRet = socket.recv(buffer);
					}while(nRet >= 0 && buffer.hasRemaining() && !Thread.currentThread().isInterrupted());
					if(nRet < 0 || buffer.hasRemaining()){
						ret = 8194;
					}else{
						if(callback != null){
							buffer.flip();
							callback.onPakageFetched(this, buffer);
						}
						ret = 0;
					}
				}
			}
		}
		return ret;
	}
	
	private int readPackageHead(ByteBuffer buffer){
		// Limiting the buffer to the head size keeps recv from reading past the head into the
		// body.
		buffer.clear();		
		buffer.limit(MSG_HEAD_LEN);
		int nRcv;
		do{
			nRcv = socket.recv(buffer);
		}while(nRcv >= 0 && buffer.hasRemaining() && !Thread.currentThread().isInterrupted());
		return nRcv < 0 || buffer.hasRemaining() ? 8194 : 0;
	}
	
	@Override
	public void close(){
		// clear resets the key buffer's position so the next login writes the key from index 0
		// again.
		super.close();
		bfDesKey.clear();
	}
	
}
