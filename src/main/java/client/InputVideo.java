/*
 * Models a video input channel that belongs to a device and may also be placed in a logic group.
 * It carries a transcode profile and a transient logic-group parent. next and prev move to the
 * neighbouring input video that passes the online and enable filters, first inside the current
 * parent and then through other nodes of the parent's type reached by ClientNode.next or prev. The
 * one-element parents array carries the current parent across calls, so repeated calls walk
 * through the whole tree.
 */
package client;

/**
 * 视频编码，视频编码在服务器里面并不存在对应的ID，但它
 * 实在存在于对应的接入服务器里，只不过取名时，规范了以下，在逻辑中
 * 为整个平台使用
 *
 */
public class InputVideo extends ClientRes implements LogicGroupble{

	private static final long serialVersionUID = 1L;

	/**
	 * New instances start with baseline.
	 */
	public enum TranscodeProfile{
		baseline,
		high
	}

	/**
	  *  移动通信终端(QCIF): 	176×144
	  *  普清(CIF): 352×288
	  *  普清(D1): 720×576
	  *  高清(HD): 1280×720
	  *  实时通信(REALTIME): 1920×1080
	  */	
	public enum Resolution{
		VGA("VGA"),				// 640*480			4:3
		D1("D1"),				// 720*576			5:3
		CIF("CIF"),				// 352*288			11:9
		QVGA("QVGA"),			// 320*240			4:3
		D1_DEVIDE3("D1/3"),		// 240*194 			20:17
		QCIF("QCIF"),			// 176*144			11:9
		HD_RES("HD"),			// 1280*720			16:9
		REALTIME_RES("REALTIME"),		// 实时通信
		MOBILE_RES("MOBILE2G");	//移动通信 		176*144
		
		String value;
		private Resolution(String value){this.value = value;}		
		@Override
		public String toString() { return this.value;}
		/**
		 * The match is made on the label, not the constant name. "D1/3" gives D1_DEVIDE3, while
		 * "D1_DEVIDE3" or any unknown text gives null.
		 */
		public static Resolution fromString(String value){
		    for (Resolution res : Resolution.values()){
		        if(res.value.equals(value)) return res;
		    }
		    return null;
		}
	}
	
	/**
	 * Not serialized, so it is null after deserialization until setLogicGroupParent is called
	 * again; lg_father returns it.
	 */
	private transient LogicGroup logicGroupParent;	//逻辑分组亲
	
	private TranscodeProfile profile = TranscodeProfile.baseline;
	
	
	protected InputVideo(){
		this.resType = "IV";
	}
	
	public LogicGroup getLogicGroupParent() {
		return logicGroupParent;
	}
	public void setLogicGroupParent(LogicGroup logicGroupParent) {
		this.logicGroupParent = logicGroupParent;
	}

	/**
	 * 取视频编码器所对应PTZ兄弟节点
	 * 本来只需要设置一个名字,就可以实现对PTZ节点的访问
	 * 但服务器不允许那么乱的名字,所以只好取消PTZ到InputVideo的兄弟关联
	 */
	public PTZ getPtz(){
		// Returns null when no PTZ sibling is found.
		ClientNode node = getRelativeBrother("PTZ");
		if(node==null) node = null;
		else node = (PTZ)  node;
		return (PTZ) node;
	}
	
	/**
	 * parents[0] must be a PeerUnit or LogicGroup whose children contain this object, or a
	 * RuntimeException is thrown. For children [IV a, PTZ, IV b], next from a returns b if b
	 * passes the filters. Otherwise the search moves to later nodes.
	 */
	public InputVideo next(
			ClientNode[] parents,
			boolean enableOnly, 
			boolean onlineOnly) {
		int nIndex, nSize;
		ClientNode parent = parents[0]; 
		if ((parent instanceof PeerUnit) == false 
				&& (parent instanceof LogicGroup) == false) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}
		nIndex = parent.children.indexOf(this);
		if (nIndex == -1) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}
		nSize = parent.children.size();

		while (++nIndex != nSize) {
			ClientNode child = parent.children.get(nIndex);
			if (child instanceof InputVideo == false) {
				continue;
			}
			InputVideo theVideo = (InputVideo) child;
			if (onlineOnly == false || theVideo.online()) {
				if (enableOnly == false || theVideo.enable()) 
					return (InputVideo) child;
			}
		}
		ClientNode node = parent;
		while (true) {
			node = ClientNode.next(node);
			if (node == null) {
				break;
			}
			// Only nodes with the same resType as the starting parent are searched, so a walk that
			// starts among devices stays among devices.
			if (node.resType != parent.resType) {
				continue;
			}
			nSize = node.children.size();
			for (nIndex = -1; ++nIndex != nSize;) {
				ClientNode child = node.children.get(nIndex);
				if ((child instanceof InputVideo) == false) {
					continue;
				}
				InputVideo theVideo = (InputVideo) child;
				if (onlineOnly && theVideo.online() == false) {
					continue;
				}
				if (enableOnly && theVideo.enable() == false) {
					continue;
				}
				// parents[0] is updated only when the video comes from another node, so the caller
				// can pass the same array to the next call.
				parents[0] = node;
				return (InputVideo) child;
			}
		}
		// The end of the walk gives null; there is no wrap-around to the first video.
		return null;
	}

	/**
	 * Mirrors next: it scans backwards from this object, then goes through earlier nodes from
	 * their last child to their first.
	 */
	public InputVideo prev(
			ClientNode[] parents, 
			boolean enableOnly, 
			boolean onlineOnly) {
		int nIndex, nSize;
		ClientNode parent = parents[0]; 
		if ((parent instanceof PeerUnit) == false 
			&& (parent instanceof LogicGroup) == false) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}
		nIndex = parent.children.indexOf(this);
		if (nIndex == -1) {
			throw new RuntimeException(String.format("%s find no %s", parent, this));
		}
		nSize = parent.children.size();

		while (--nIndex != -1) {
			ClientNode child = parent.children.get(nIndex);
			if (child instanceof InputVideo == false) {
				continue;
			}
			InputVideo theVideo = (InputVideo) child;
			if (onlineOnly == false || theVideo.online()) {
				if (enableOnly == false || theVideo.enable()) 
					return (InputVideo) child;
			}
		}
		ClientNode node = parent;
		while (true) {
			node = ClientNode.prev(node);
			if (node == null) {
				break;
			}
			if (node.resType != parent.resType) {
				continue;
			}
			nSize = node.children.size();
			for (nIndex = nSize; --nIndex != -1;) {
				ClientNode child = node.children.get(nIndex);
				if ((child instanceof InputVideo) == false) {
					continue;
				}
				InputVideo theVideo = (InputVideo) child;
				if (onlineOnly && theVideo.online() == false) {
					continue;
				}
				if (enableOnly && theVideo.enable() == false) {
					continue;
				}
				parents[0] = node;
				return (InputVideo) child;
			}
		}
		return null;
	}
	
	
	@Override
	public String puid() {
		String s;
		// The device's puid takes precedence, and the stored field is used only when the father is
		// not a PeerUnit.
		if (father instanceof PeerUnit) {
			PeerUnit pu = (PeerUnit)father;
			s = pu.puid();
		} else {
			s = this.puid;
		}
		return s;
	}

	public TranscodeProfile getProfile() {
		return profile;
	}
	public void setProfile(TranscodeProfile profile) {
		this.profile = profile;
	}
	@Override
	public LogicGroupble lg_father() {
		return logicGroupParent;
	}
	
}
