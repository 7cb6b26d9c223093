/*
 * Leaf resource that sits under a PeerUnit. Its id, enable state and online state come from that
 * parent. It also carries the connection lifecycle: requestToken asks the CRClient singleton for a
 * token, setIpPortToken stores the target, and createChannel or createUploadChannel opens a DC.
 * punmpPackage and readWriteStream then move stream data through that DC, and closeDC resets the
 * status. Static helpers read fields of a frame buffer at fixed offsets, and isReadyToReconnect
 * spaces out connection attempts.
 */
package client;

import c7.DCAssist;
import c7.Frame;

import dc.DC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.logging.Logger;

import util.CommonMethod;

public abstract class ClientRes extends ClientNode
{
	private final static long serialVersionUID = 1L;

    transient FrameProccessCallback	fpu;
	/**
	 * 0 before any request, 1 after a token is granted, and 3 once a channel is created or
	 * readWriteStream succeeds; closeDC sets it back to 0.
	 */
	protected transient byte 		status = ClientNode.STT_BEFORE_REQUESTED;
	private transient RequestStreamParam	requestStreamParam = new RequestStreamParam();								//请求码流参数
	protected transient String 		addr;																		//目标设备IP地址
	protected transient int 		port;																		//目标设备端口
	protected transient String 		token;																		//申请Token的token值
	protected transient DC 			dc;																			//DC通道
	
	/**
	 * Set on each requestToken; 0 means no attempt has been made yet.
	 */
	protected transient long lastConnectTime = 0;
	
	private static final transient long RECONNECT_TIME_INTERVAL = 10000L;
	
	@Override
	public void cleanChildren()
	{
	}
	
	//返回父PU的PUID
	public String puid()
	{
		// Falls back to the text "NULL" when the parent is not a PeerUnit.
		String result;
		if (father instanceof PeerUnit)
		{
			PeerUnit pu = (PeerUnit)father;
			result = pu.puid();
		} else
		{
			result = "NULL";
		}
		return result;
	}

	@Override
	public String id()
	{
		// Example: resType "IV", puid "P1", resIdx "0" gives "IV(P1-0)".
		return generateId(puid(), resType, resIdx);
	}

	
	@Override
	public ClientNode findById(String rid) 
	{
		return null;
	}


	@Override
	public boolean enable()
	{
		// Needs a parent: it is true only when the parent is enabled and this node's own flag is
		// "1".
		return father.enable() && enable.equals("1");
	}

	@Override
	public boolean online()
	{
		// The node's own online field is ignored; the parent's state decides.
		return father.online();
	}

	
	/*==========================   public static    ========================== */
	public static String generateId(String puid, String resType, String resIdx)
	{
		return String.format("%s(%s)", resType, puid + "-" + resIdx);
	}
	
	//根据资源id获取puid
	public static String puidFromId(String id)
	{
		// Takes the text between the first '(' and the first ')' and splits it on '-'. Only
		// exactly two parts yield a puid, so "IV(P1-0)" gives "P1", while a puid or index
		// containing '-' gives null. The id must contain both parentheses or substring throws.
		String puid = null;
		int begin = id.indexOf('(');
		int end = id.indexOf(')');
		String puidResIdx = id.substring(begin + 1, end);
		String[] arr = puidResIdx.split("-");
		if (arr.length == 2)
		{
			puid = arr[0];
		}
		
		return puid;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// obj must be a ClientNode, and null gives false. Same-typed objects are then cast to
		// ClientRes and compared by id().
		ClientNode node = (ClientNode)obj;
		boolean result = false;
		if (node != null)
		{
			boolean bSameType = this.resType.equals(node.resType);
			if (bSameType)
			{
				result = this.id().equals(((ClientRes)obj).id());
			}
		}

		return result;
	}
	
	//GPS资源返回true
	public boolean isReconnect()
	{
		return (this instanceof GPS);
	}
	
	/**
	 *返回同resIdx的指定类型兄弟节点
	 */
	public ClientRes getRelativeBrother(String resType) 
	{
		// Returns the first sibling of the given type with the same resIdx; that can be this node
		// itself. Returns null without a parent.
		ClientNode father = father(); 
		ClientRes brother = null;
    	if( father != null )
    	{
	    	ArrayList<ClientNode> children = father.children();
	    	Iterator<ClientNode> it = children.iterator();
	    	while( it.hasNext() )
	    	{
	    		ClientNode child = it.next();
	    		if( child.resType.equals(resType) && child.resIdx.equals(this.resIdx))
        		{						
        			brother = (ClientRes) child;
        			break;
        		}
	    	}
    	}
    	else Logger.getLogger("ClientNode").info("no father !");
    	
    	return brother;
	}	
	
	
	//获取码流控制参数
	public RequestStreamParam getRequestStreamParam()
	{
		return requestStreamParam;
	}

	public String getAddr() {
		return addr;
	}

	public int getPort()
	{
		return port;
	}
	
	public String getToken()
	{
		return token;
	}
	
	// 申请Token
	public int requestToken()
	{
		// The time is recorded before the call, so a failed attempt also delays the next one.
		lastConnectTime = System.currentTimeMillis();
		CRClient client = CRClient.singleton();
		int nRet = client.requestToken(this);
		if( nRet == 0 )
		{
			status = 1;
		}
		return nRet;
	}
	
	/**
	 *查找祖先结点的CSU兄弟设备下的存储单元
	 *@return 存储单元节点列表
	 */
	public ArrayList<ClientNode> getStorageCells() 
	{
		// Climbs from the parent to the root. At each level it collects the CSU-model PeerUnit
		// siblings of that ancestor and takes their SC-typed children, matched by reference. Every
		// child of such a unit must be a ClientRes.
		ClientNode father = father(); 
		
		ArrayList<ClientNode> scs = new ArrayList<ClientNode>();
		
		while(father != null)
		{
			ArrayList<PeerUnit> pua = father.getBrothers("CSU",false);
			Iterator<PeerUnit> itSu = pua.iterator();
			while(itSu.hasNext())
			{
				PeerUnit su = itSu.next();
				Iterator<ClientNode> it = su.children().iterator();
				while(it.hasNext())
				{
					ClientRes res = (ClientRes)it.next();
					if ( res.resType == ClientNode.SC)
					{
						scs.add((StorageCell)res);
					}
				}
			}
			father = father.father();
		}
		
		return scs;
	}

	/**
	 * Inner class, so each instance belongs to a ClientRes. The values below are the defaults for
	 * a stream request.
	 */
	public class RequestStreamParam
	{
		public String streamType = "TRANSCODE";						//请求的码流类型
		public boolean p2pMode = false;												//是否P2P方式
		public String encodeAlg = "H264";												//请求的编码格式
		public InputVideo.Resolution resolution = InputVideo.Resolution.CIF;									//请求的分辨率
		public int bps = 256;														//请求的比特率
		public int fps = 8;															//请求的帧率
	}
	
	/*
	 * get stataus
	 */
	public byte getStatus()
	{
		return status;
	}
	
	/*
	 * is channel active
	 */
	public boolean isChannelActive()
	{
		return status == 3;
	}
		
	// create connect,recv frames and loop it
	public int createChannel(FrameProccessCallback fpu)
	{
		// Each call makes a new DC and drops the reference to the previous one.
		dc = new DC(this);
		int nRet = dc.createChannel(fpu);
		if( nRet == 0 )
		{
			status = 3;
		}
		return nRet;
	}
		
	// create connect and loop it
	public int createUploadChannel()
	{
		dc = new DC(this);
		int nRet = dc.createChannel(null);
		if( nRet == 0 )
		{
			status = 3;
		}
		return nRet;
	}
	
	
	public static int getStreamType(ByteBuffer framedata)
	{
		// Absolute read at index 4, ignoring the buffer's position. A buffer too short gives -1.
		int streamType = -1;
		try {
			streamType = framedata.get(4);
		} catch (Exception e) {
			streamType = -1;
		}
	    return streamType;
	}
	/**
	 * 获取帧时间
	 * @param framedata
	 * @return
	 */
	public static long getTimeStamp(ByteBuffer framedata) {
	    return getTimeStamp(framedata.array());
	}
	public static long getTimeStamp(byte[] framedata) {
		long timeStamp = 0;
		try {
			// The value is read from offset 12 of the array; any failure gives 0. The ByteBuffer
			// overload uses array(), so that buffer needs a backing array.
			timeStamp = CommonMethod.bytesToInt(framedata, 12, true);
		} catch (Exception e) {
			timeStamp = 0;
		}
	    return timeStamp;
	}
	
	public static boolean isKeyFrm(ByteBuffer framedata) 
	{
		boolean bIsKey = true;
		try {
			// Byte 16 equal to 1 marks a key frame; a buffer too short gives false.
			int frmType = framedata.get(16);
			bIsKey = frmType==1 ? true : false;
		} catch (Exception e) {
			bIsKey = false;
		}
		return bIsKey;
	}

	/**
	 * 发送一帧到设备
	 * @param data 一帧数据
	 * @param dataOffset 数据起始位置
	 * @param dataLength 数据长度
	 * @param ts 本帧时间戳
	 * @param type 帧类型
	 * @param tCount 帧计数
	 * @param frame 未使用
	 * @return pumpFrm的返回值
	 */
	public int punmpPackage(byte[] data ,int dataOffset,int dataLength,long ts,byte type,int tCount,Frame frame)
	{
		// A zero length sends an empty buffer; otherwise the frame is built with tCount.
		// splitPackage must return exactly one package or this throws. dc must already exist from
		// createChannel or createUploadChannel.
		Frame aFrame = new Frame(data,dataOffset,dataLength);
		aFrame.timeStamp = ts;
		aFrame.type = type;
		
		ByteBuffer frm = null;
		if(dataLength==0)
			frm = ByteBuffer.allocate(0);
		else
		{
			frm = DCAssist.buildFrame(aFrame,tCount);
		}
		
		Queue<ByteBuffer> frames = DCAssist.splitPackage(frm, (byte) 1);
		if( frames.size() != 1 )
		{
			throw new RuntimeException("frame size = " + frames.size());
		}
		
		return dc.pumpFrm(frames.poll());
	}
	public int punmpPackage(byte[] data ,int dataOffset,int dataLength,long ts,byte type,int tCount)
	{
		// Same steps as the overload above, without the Frame argument.
		Frame aFrame = new Frame(data,dataOffset,dataLength);
		aFrame.timeStamp = ts;
		aFrame.type = type;
		
		ByteBuffer frm = null;
		if(dataLength==0)
			frm = ByteBuffer.allocate(0);
		else
		{
			frm = DCAssist.buildFrame(aFrame,tCount);
		}
		
		Queue<ByteBuffer> frames = DCAssist.splitPackage(frm, (byte) 1);
		if( frames.size() != 1 )
		{
			throw new RuntimeException("frame size = " + frames.size());
		}
		
		return dc.pumpFrm(frames.poll());
	}
	
	/**
	 * 读写码流数据
	 * @return int: 0=成功
	 */
	public int readWriteStream()
	{
		int nRet = dc.doRun();
		if( nRet == 0 )
		{
			status = 3;
		}
		return nRet;	
	}
	
	public void closeDC()
	{
		// Only status 3 closes dc. Every path ends with status 0.
		switch( status )
		{
		case 0:
		case 1:
			status = 0;
			break;
		case 3:
			dc.close();
			break;
		default:
			break;
		}
		status = 0;
	}

	public void setFpu(FrameProccessCallback fpu) 
	{
		this.fpu = fpu;
	}

	public void setReqestStreamParam(RequestStreamParam rsp)
	{
		requestStreamParam = rsp;
	}

	public void setIpPortToken(String addr,int port,String token)
	{
		this.addr = addr;
		this.port = port;
		this.token = token;
	}
	
	public boolean isReadyToReconnect()
	{
		// Example: lastConnectTime 1000 and now 9000 gives 8000 < 10000, so the result is false.
		return (lastConnectTime == 0 ? true : (System.currentTimeMillis() - lastConnectTime) >= RECONNECT_TIME_INTERVAL); 
	}
  
}
