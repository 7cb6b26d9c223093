/*
 * Models a domain in the client's resource tree, plus the single root node that holds the tree
 * requested from the platform. getInstance builds the root, and initChildDomain hangs each dotted
 * road under it, creating missing ancestors first. The get* fetch methods ask the CRClient
 * singleton to fill in child domains, devices, device resources or logic groups, and record a
 * status byte so a successful fetch is not repeated, while a failed one stays retryable. findById
 * splits an id at its first '(' and searches this node and its subdomains by resource type. The
 * child-domain fetch status is static, so all domain nodes share it.
 */
package client;

import common.E;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *域资源
 *
 */
public class DomainNode extends ClientNode implements Serializable, LogicGroupble{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Created on the first getInstance call and returned by every later call; skeleton() builds
	 * separate nodes that never become the root.
	 */
	private static DomainNode _root=null;	//唯一一个树的根
	//每个组织节点,都可以请求查询它的子节点逻辑域信息

	/**
	 * 此节点,总是有三种状态,一种是未请求,一种是已请求,一种是请求失败
	 * static型,所有域节点共同使用,表示逻辑域查询的状态
	 */
	private static byte domainNodesFetched = STT_BEFORE_REQUESTED;
	
	/**
	 * True only for the root built by the private constructor unless setThisDomain changes it. It
	 * decides whether getPeerUnits keeps existing PeerUnit objects, whether getPeerUnitsResources
	 * adds unmatched devices, and whether findById looks at LOGICGROUP children.
	 */
	private boolean thisDomain = false;  //本层结构,因请求整个树的结构而添加域用的节点,都由此浏览器来管理

	/* 设置逻辑组织下层资源的读取类型--->随时间自动或手动更新（修改此？设置多种下层资源请求状态?）
	 * 以自增方式实现下层资源的读取，即：多次调用add之类的方法
	 * 此,会使得已处于"下层资源"列表中的项资源得以更新
	 * 新增的多余的项在界面上显示，一般不做删除处理
	 * 删除子资源时，也要做状态的设计。
	 * 更新子资源用来更新资源的详细数据，所以，这里要记住，每次请求对应项，需要请求的还是不一样的
	 */
	private byte childPeerUnitFetched = STT_BEFORE_REQUESTED;	//逻辑域下面视音频接入服务器是否取得，这里指的是接入服务器编号
	/**
	 * Set to STT_FETCHED only by a successful getLogicGroup, and reset by cleanChildren.
	 */
	private byte childLogicGroupsFetched = STT_BEFORE_REQUESTED;//逻辑分组是否取得

	// 这里如何只简单的区分，3种状态：
	private byte peerUnitsResFetched = STT_BEFORE_REQUESTED;	//是否请求过接入服务器下的子资源

	/**
	 * The name is the text before the first dot and desc keeps the whole road: "a.b.c" gives name
	 * "a" and desc "a.b.c", while "a" gives both as "a". thisDomain stays false.
	 */
	protected DomainNode(String desc){
		this.resType = "DOMAIN";
		this.desc = desc;
		int index = desc.indexOf(".");
		if(index==-1) {
			this.name = desc;
		} else {
			this.name = desc.substring(0,index);
		}
		
		System.out.println("name : " + name +", desc : "+ desc);
		
	}
	
	/**
	 * With desc empty, id() of the root yields "DOMAIN()".
	 */
	private DomainNode(){	//私有函,只由getInstance构建
		this.desc="";
		this.name="";
		this.resType = "DOMAIN";
		this.thisDomain = true;
	}
	
	/**
	 * 专门构造不下任何子资源的域对象，一个域对象，存在两种可能：
	 * 第一种，父域使用此域，这个域则称作完整的域
	 * 第二种，子域使用此域，那么这个域只是一个骨架，它不包含下层资源项
	 * @return
	 */
	static public DomainNode skeleton() {
		DomainNode domain = new DomainNode();
		domain.thisDomain = false;	//此域，一定为子域，
		//凡是在定义类型时，下了 thisDomain = true, 的
		//都是为了实现逻辑分组而下的，特别注意
		return domain;
	}
	
	
	/**
	 * 返回了平台资源树的根节点，它与驻在在计算机里面的终端没有什么关系
	 */
	public static DomainNode getInstance() {
		if(_root == null) _root = new DomainNode();
		return _root;
	}
	
	/**
	 * 此值由请求域树的方法所返回
	 * @return 返回本域节点，下的逻辑域，请求状态
	 */
	public byte getChildDomainFetchStatus(){
		// Reads the static field, so every DomainNode returns the same value.
		return domainNodesFetched;
	}
	
	public void setChildDomanFetch(byte status){
		// Writes the shared static field, which changes the status seen through every DomainNode.
		domainNodesFetched = status;
	}
	
	/**
	 * 此值由请求视音频接入服务器的方法所返回
	 * @return 返回本域节点，下的视音频编码器，请求状态
	 */
	public byte getPeerUnitFetchStatus(){
		return childPeerUnitFetched;
	}
	
	public void setChildPeerUnitFetch(byte status){
		childPeerUnitFetched = status;
	}
	
	public void setPeerUnitsResFetched(byte status) {
		this.peerUnitsResFetched = status;
	}
	
	public byte getPeerUnitsResFetchStatus(){
		return peerUnitsResFetched;
	}
	
	
	/**
	 * 此值由请求逻辑分组的方法所返回
	 * @return 返回本域节点，下的逻辑组的请求状态
	 */
	public byte getChildLogicGroupsFetchStatus(){
		return childLogicGroupsFetched;
	}
	
	public boolean isThisDomain(){
		return thisDomain;
	}
	
	public void setThisDomain(boolean thisDomain){
		this.thisDomain = thisDomain;
	}
	
	public String getDomainRoad(){
		return desc;
	}
	
	/**
	 * 只在根域树根中有用, 往里面添加从平台请求下来的树
	 */
	public DomainNode initChildDomain(String domainRoad) {
		// The first dot separates this road's own label from its parent's road.
		int index = domainRoad.indexOf(".");
		// A road already in the tree is reused, with all that hangs under it.
		DomainNode dn = (DomainNode) findById(String.format("%s(%s)", DOMAIN, domainRoad));
		if(dn != null) return dn;
		//如何还能分解，证明有下辈子域，这个域，如果没有，则创建那个域骨架
		if(index!=-1){ 
			// For "a.b.c" the parent road is "b.c", and for "b.c" it is "c", which has no dot and
			// so becomes a child of the node this was first called on.
			String fatherDomainRoad = domainRoad.substring(index + 1);
			// Recursion finds or builds the ancestors first. For "a.b.c", the node of "b.c" is there
			// before the node of "a.b.c" is hung under it, so each node keeps its full road in desc.
			DomainNode father = initChildDomain(fatherDomainRoad); 
			dn = new DomainNode(domainRoad);
			father.setChild(dn);
		}else{
			// A road with no dot left becomes a direct child of this node.
			dn = new DomainNode(domainRoad);
			setChild(dn);
		}
		return dn;
	}
	
	/**
	 * domainNodesFetched is static, so this reset applies to every domain node.
	 * peerUnitsResFetched is left as it was.
	 */
	public void cleanChildren(){
		this.domainNodesFetched = STT_BEFORE_REQUESTED;
		this.childPeerUnitFetched = STT_BEFORE_REQUESTED;
		this.childLogicGroupsFetched = STT_BEFORE_REQUESTED;
		children.clear();
	}
	
	/**
	 * 取所有存储单元
	 * modelType == "CSU"
	 * @return
	 */
	public ArrayList<PeerUnit> getStorageUnits(){
		ArrayList<PeerUnit> sua  = new ArrayList<PeerUnit>();
		// Only direct children are scanned; devices under subdomains are not collected.
		for(Iterator<ClientNode> it = children.iterator(); it.hasNext();){
			ClientNode pu = it.next();
			if(pu.modelType=="CSU") sua.add((PeerUnit)pu);
		}
		return sua;
	}
	
	/**
	 * 读取子域,成功后 domainNodesFetched 状态为 STT_FETCHED
	 * 如果失败以上, 状态不变
	 * @return 0 为成功
	 */
	public int getDomainNodes() {
		int nRet = 0;
		// Once fetched, the call returns 0 without contacting the client.
		if(domainNodesFetched == STT_FETCHED) {
		} else {
			CRClient client = CRClient.singleton();
			if(client.isPlatform() == false) {
				// E.eUN_SUPPORT_OPERATION is returned when the client is not a platform. The status
				// stays unchanged, so a later call retries.
				nRet = E.eUN_SUPPORT_OPERATION;
			} else {
				// The client is handed this node, and only a 0 result marks the child domains as
				// fetched.
				nRet = client.getDomainNodes(this);
				if(nRet == 0) {
					domainNodesFetched = STT_FETCHED;
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Sent as the offset and count of one getPeerUnits request; no further pages are requested
	 * here.
	 */
	public final static int GET_PEERUNIT_OFFSET = 0;	//读取全部设备
	private final static int GET_PEERUNIT_COUNT = 2000;	//读取全部设备
	
	/**
	 * 读取设备,成功后 childPeerUnitFetched 状态为 STT_FETCHED
	 * 如果失败以上, 状态不变
	 * @return
	 */
	public int getPeerUnits() {
		int nRet = 0;
		if(childPeerUnitFetched == STT_FETCHED) {
		} else {
			CRClient client = CRClient.singleton();
			if(client.isPlatform() == false) {
				nRet = E.eUN_SUPPORT_OPERATION;
			} else {
				List<ClientNode> pus = null;
				// On the root-managed node, PeerUnit children are taken out before the request,
				// which leaves only the freshly returned devices in children.
				if(thisDomain) {
					pus = new ArrayList<ClientNode>();
					Iterator<ClientNode> it = children.iterator();
					while(it.hasNext()) {
						ClientNode cn = it.next();
						if(cn instanceof PeerUnit) {
							it.remove();
							PeerUnit pu = (PeerUnit)cn;
							pus.add(pu);
						}
					}
				}
				
				nRet = client.getPeerUnits(this, GET_PEERUNIT_OFFSET, GET_PEERUNIT_COUNT);
				if(nRet == 0) {
					childPeerUnitFetched = STT_FETCHED;
					// Each old device whose puid matches a fresh one has copyBasic called on it
					// with the fresh one, then takes the fresh one's slot, so existing references
					// to the old object stay valid. Old devices with no match stay out of
					// children.
					if(pus != null) {
						Iterator<ClientNode> it = pus.iterator();
						while(it.hasNext()) {
							PeerUnit peerUnit = (PeerUnit) it.next();
							for(int i=0;i<children.size();i++) {
								ClientNode cn = children.get(i);
								if(cn instanceof PeerUnit) {
									PeerUnit pu = (PeerUnit)cn;
									if(pu.puid().equals(peerUnit.puid()) ) {
										peerUnit.copyBasic(pu);
										children.set(i, peerUnit);
										peerUnit.setParent(this);
										// Drops the matched old device from the list and stops the
										// inner scan, so each old device replaces at most one
										// child.
										it.remove();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return nRet;
	}
	
	/**
	 * 从指定的后端里面读取所有设备，成功后 childPeerUnitFetched 状态为 STT_FETCHED
	 * 如果失败以上, 状态不变
	 * @return
	 */
	public int getAllPeerUnits() {
		// Fetches devices for this domain, then for each direct subdomain only, not deeper ones.
		// The first nonzero result is returned at once and the remaining subdomains are skipped.
		int result = getPeerUnits();
		if (result==0) {
			Iterator<ClientNode> it = children().iterator();
			while (it.hasNext()) {
				ClientNode cn = it.next();
				if (cn instanceof DomainNode) {
					DomainNode dn = (DomainNode) cn;
					result = dn.getPeerUnits();
					if (result != 0) {
						return result;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 只读取本阶段的资源
	 * @return
	 */
	public int getPeerUnitsResources( ) {
		CRClient client = CRClient.singleton();
		// No status is checked or set here; peerUnitsResFetched is left unchanged.
		return client.getPeerUnitsRes(this);
	}
	
	/**
	 * 读取指定设备的子资源,并合并到本域下对应的设备中
	 * @param params
	 * @return 0 为成功
	 */
	public int getPeerUnitsResources(List<Serializable> params) {
		// params mixes Strings and PeerUnit objects and is changed in place. On success, every
		// String is removed. Each PeerUnit whose puid matches a direct child has its resources
		// moved into that child and is removed. What remains are devices with no matching child,
		// which the root-managed node also adds as children.
		int nRet = CRClient.singleton().getPeerUnitsRes(params);
		if(nRet == 0) {
			Iterator<Serializable> iterator = params.iterator();
			while(iterator.hasNext()) {
				boolean bFind = false;
				Serializable obj = iterator.next();
				if(obj instanceof String) {
					iterator.remove();
					continue;
				}
				PeerUnit peerunit = (PeerUnit) obj;
				for(Iterator<ClientNode> it = children().iterator(); it.hasNext();) {
					ClientNode cn = it.next();
					if(!(cn instanceof PeerUnit)) continue;
					PeerUnit pu = (PeerUnit) cn;
					if(pu.puid().equals(peerunit.puid())) {
						bFind = true;
						// The child's old resources are cleared before the returned ones are
						// attached, so the device ends up with exactly the fetched set.
						pu.cleanChildren();
						for(ClientNode child : peerunit.children()) pu.addChild(child);
						iterator.remove();
						break;
					}
				}
				if(!bFind && isThisDomain()) addChild(peerunit);
			}
		}
		return nRet;
	}
	
	/**
	 * 查询逻辑分组,成功后 childLogicGroupsFetched 状态为 STT_FETCHED
	 * 
	 * @return
	 */
	public int getLogicGroup() {
		int nRet = 0;
		// Unlike the device and domain fetches, this does not check isPlatform.
		if(childLogicGroupsFetched == STT_FETCHED) {
		} else {
			CRClient client = CRClient.singleton();
			nRet = client.queryLogicGroups(this);
			if(nRet == 0) {
				childLogicGroupsFetched = STT_FETCHED;
			}
		}
		return nRet;	
	}
	
	public ArrayList<ClientNode> getEncoder(){
		ArrayList<ClientNode> encoders = new ArrayList<ClientNode>();
		Iterator<ClientNode> it = children().iterator();
		while(it.hasNext()){
			ClientNode cn = it.next();
			// Subdomain nodes are returned alongside ENC and WENC devices, so the caller gets both
			// the encoders and the domains to descend into.
			if(cn.type() == "SELF"){
				if(cn.modelType == "ENC"|| cn.modelType == "WENC") encoders.add(cn);				
			}else if(cn.type() =="DOMAIN"){
				encoders.add(cn);
			}
		}
		return encoders;
	}
	
	@Override
	public String id(){	return String.format("%s(%s)", resType, getDomainRoad());	}
	@Override
	public ClientNode findById(String id) {
		int index = id.indexOf('(');				//找第一个左括号
		String resType = id.substring(0, index);	//截资源类型串
		ClientNode node = null;
		
		if(resType.equals("DOMAIN") ){
			List<ClientNode> subNodes = getChildren("DOMAIN");
			for(Iterator<ClientNode> it= subNodes.iterator();it.hasNext();){
				DomainNode domain = (DomainNode)it.next();
				if(domain.id().equals(id) ) return domain;
			}
			
			for(Iterator<ClientNode> it= subNodes.iterator();it.hasNext();){
				DomainNode domain = (DomainNode)it.next();
				DomainNode theDomain = (DomainNode) domain.findById(id) ;
				if (theDomain!=null) return theDomain;
			}			
		}else if(resType.equals("SELF")) {
			List<ClientNode> subNodes = getChildren("SELF");
			for(Iterator<ClientNode> it= subNodes.iterator();it.hasNext();){
				PeerUnit peerUnit = (PeerUnit)it.next();
				if(peerUnit.id().equals(id) ) return peerUnit;
			}			
			
			for(Iterator<ClientNode> it= getChildren("DOMAIN").iterator();it.hasNext();){
				DomainNode domain = (DomainNode)it.next();
				PeerUnit thePu = (PeerUnit) domain.findById(id) ;
				if (thePu!=null) return thePu;
			}
		}else if(resType.equals("LOGICGROUP") ) {
			int _index = id.indexOf('_');
			boolean isLogicGroupNode = false;
			if(_index!=-1) isLogicGroupNode = true;
			
			// An id without '_' is looked up only among this node's own LOGICGROUP children, and
			// only on the root-managed node; there is no recursion into subdomains.
			if(isLogicGroupNode==false) {
				if(isThisDomain()) {
					List<ClientNode> subNodes = getChildren("LOGICGROUP");
					for(Iterator<ClientNode> it= subNodes.iterator();it.hasNext();){
						node = it.next();
						if(node.id().equals(id) ) return node;
					}
				}
			}else {
				// The number between '(' and the first '_' names the parent group. For
				// "LOGICGROUP(12_3)" it is 12. A non-numeric part makes Integer.valueOf throw
				// NumberFormatException.
				String logicGroupId = LogicGroup.generateId(false, Integer.valueOf(id.substring(index+1,_index)), -1);
				LogicGroup logicGroup= (LogicGroup) findById(logicGroupId);
				if(logicGroup!=null) {
					node = logicGroup.findById(id);
					return node;
				}
			}
		} else {
			String puid = ClientRes.puidFromId(id);	//取设备puid
			String peerUnitId = PeerUnit.generateId(puid);
			PeerUnit peerUnit = (PeerUnit) findById(peerUnitId);
			if(peerUnit != null) {
				return peerUnit.findById(id);
			}
		}
		return null;
	}
	
	public List<ClientNode> getInputVideos(
			boolean onlineOnly, 
			boolean enableOnly) {
		return getInputVideos(this, onlineOnly, enableOnly);
	}
	
	/**
	 * 取域下面所有视频编码,根据在线和所用条件进行过滤
	 * @param domain
	 * @param onlineOnly
	 * @param enableOnly
	 * @return
	 */
	static public List<ClientNode> getInputVideos(
			DomainNode domain, 
			boolean onlineOnly, 
			boolean enableOnly) {
		List<ClientNode> ivs = new ArrayList<ClientNode>();
		// Only devices directly under the given domain are scanned. An input video is kept only if
		// it passes every filter that is switched on.
		Iterator<ClientNode> itPu = domain.getChildren("SELF").iterator();
		while(itPu.hasNext()){
			PeerUnit pu = (PeerUnit) itPu.next();
			Iterator<ClientNode> itIv = pu.getChildren("IV").iterator();
			while(itIv.hasNext()){
				InputVideo iv = (InputVideo) itIv.next();
				boolean add = true;
				if(add &&enableOnly)  add = iv.enable();
				if(add &&onlineOnly)  add = iv.online();
				if(add) ivs.add(iv);
			}
		}
		return ivs;
	}

	@Override
	public LogicGroupble lg_father() {
		return (LogicGroupble) father();
	}
	
	

}
