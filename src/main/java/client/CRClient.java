/*
 * Runs a single client session against a video platform or a single peer unit. Each operation,
 * such as browsing domains, units, logic groups and resources, querying and playing stored files,
 * getting stream tokens, PTZ control, SQL and online users, becomes an XML request built with
 * XMLParser. That request is sent through the NC connection either blocking (requestWithResponse,
 * parsed at once by a matching on... method) or non-blocking (sendRequest, with a handler id and
 * target object stored under the transaction number for onResponseFetched to dispatch later).
 * login must come first because it creates the connection, recvNotify then runs the notification
 * loop, and logout closes the connection and waits for that loop to end. isPlatform() chooses
 * between platform and peer-unit message forms and sets the reply head length used by getMsgNode.
 */
package client;

import common.DataWrapper;
import common.E;
import common.Logger;
import common.MessageHead;
import common.POST;
import common.RecordLinkFile;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nc.NC;
import nc.NCCallback;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.Base64;
import util.CommonMethod;
import util.MD5;
import util.XMLParser;

/**
 * Serves as the callback for its own connection: login registers this object, so NC hands
 * non-blocking replies to onResponseFetched, pushed events to onEventFetched, and asks
 * isHandleEvent whether events are wanted at all.
 */
public class CRClient implements NCCallback {
	private static final long serialVersionUID = -7944484950878431634L;
	/**
	 * Transaction number given to NC with each request and incremented right after use. It starts
	 * at 10 and logout resets it to 10, so after a request sent as 15 it holds 16;
	 * cancelLastestRequest depends on this.
	 */
	private int					tran				= 10;
	/**
	 * Handler id (an E.On... constant) keyed by the transaction number of a non-blocking request.
	 * onResponseFetched removes the entry when the reply arrives. The map is synchronized because
	 * request methods write it while the NC callback removes from it.
	 */
	private Map<Integer, Integer>	tran2Method			= Collections.synchronizedMap(new HashMap<Integer, Integer>());
	/**
	 * Target object for the same transaction number (the node, resource or file a reply updates),
	 * filled alongside tran2Method. onResponseFetched removes the entry when it dispatches a
	 * reply.
	 */
	private Map<Integer, Object>	tran2object			= Collections.synchronizedMap(new HashMap<Integer, Object>());
	private Logger					log					= Logger.getLogger("CRClient");
	/**
	 * Created lazily by singleton(); a fresh instance has no connection until login.
	 */
	private static CRClient		instance			= null;
	private String					address;
	private int						port;
	private String					epid;
	/**
	 * Stored from the login user name and compared with equals in sameOf.
	 */
	private Object					username;
	/**
	 * Replaced with a new NC by every login and set to null by logout; the request methods,
	 * getPriority, isPlatform and getCUID all dereference it, so they work only after a login.
	 */
	NC							nc;
	/**
	 * When true, token replies keep the login address instead of the IP the server sends back (see
	 * onTokenFetched and onRequestTokenResp). It is also passed to NC through setAddressFixed.
	 */
	private boolean					bFixedAddr			= false;
	/**
	 * Set from the result of create2 and cleared by logout; sameOf reports a match only while it
	 * is true.
	 */
	private boolean					logined				= false;
	/**
	 * Client type sent by the short login overload.
	 */
	private static final String		AMCU				= "aMCU";
	/**
	 * Only written by setId and read by id().
	 */
	private int						id;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static final CRClient singleton() {
		if (CRClient.instance == null) {
			CRClient.instance = new CRClient();
		}
		return CRClient.instance;
	}

	/**
	 * Same as the full login, with the client type fixed to AMCU.
	 */
	public int login(String addr, int port, String usrName, String epid, String pwd, String dvcId, boolean bFixedAddr, String sftWareVer, String hardWareVer) {
		return login(addr, port, usrName, epid, pwd, dvcId, bFixedAddr, sftWareVer, hardWareVer, AMCU);
	}
	
	/**
	 * Lets the caller choose the client type. Here clientType comes before the two version
	 * strings, while the full login takes it last.
	 */
	public int loginByThirdParty(String addr, int port, String usrName, String epid, String pwd, String dvcId,
			boolean bFixedAddr, String clientType, String sftWareVer, String hardWareVer) {
		return login(addr, port, usrName, epid, pwd, dvcId, bFixedAddr, sftWareVer, hardWareVer, clientType);
	}

	/**
	 * Saves the address, port, user and EPID for sameOf and for the EPID in later headers. It
	 * fills a POST with identity, client type and versions, derives the random value and auth key,
	 * then builds a new NC and lets create2 connect. The return value is create2's code, and 0
	 * marks the session as logged in.
	 */
	public int login(String addr, int port, String usrName, String epid, String pwd, String dvcId, boolean bFixedAddr,
			String sftWareVer, String hardWareVer, String clientType) {
		this.address = addr;
		this.port = port;
		this.username = usrName;
		POST post = new POST();
		post.UserID = usrName;
		post.EPID = epid;
		this.epid = epid;
		post.ClientType = clientType;
		// A null version string leaves that POST field at its default.
		if (sftWareVer != null)
			post.SoftwareVer = sftWareVer;
		if (hardWareVer != null)
			post.HardwareVer = hardWareVer;
		// A fresh 16-byte random seed is MD5-hashed and turned into the Random string. The auth
		// key is then the MD5 of the device id followed by that string, so it changes on every
		// login even for the same device.
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		byte[] src = MD5.encrypt(seed);
		post.Random = CommonMethod.byteArrayToString(src);
		String temp = dvcId + post.Random;
		post.CryptAuthKey = CommonMethod.byteArrayToString(MD5.encrypt(temp.getBytes()));
		this.bFixedAddr = bFixedAddr;
		// The callback and the fixed-address flag are set on the new NC before create2, so the
		// connection has both from the start.
		this.nc = new NC();
		this.nc.setCallback(this);
		this.nc.setAddressFixed(bFixedAddr);
		// create2 receives the MD5 digest of the password bytes, not the text; a null pwd throws
		// NullPointerException here.
		int nRet = this.nc.create2(addr, port, MD5.encrypt(pwd.getBytes()), post);
		this.logined = (nRet == 0);
		return nRet;
	}

	/**
	 * Closes and drops the connection and clears the domain tree. It then blocks until any running
	 * recvNotify has returned, and only then resets the login flag and the transaction counter.
	 */
	public void logout() {
		if (this.nc != null) {
			this.nc.close();
			this.nc = null;
		}
		DomainNode.getInstance().cleanChildren();
		// Waits on this object's monitor. recvNotify clears m_bReceiveNotifyRunning and then calls
		// notify under the same monitor, so the loop re-checks the flag and exits. An interrupt is
		// only printed, and waiting continues.
		synchronized (this) {
			while (m_bReceiveNotifyRunning) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// tran goes back to 10, so numbers used in this session are reused in the next one.
		this.logined = false;
		this.tran = 10;
	}

	/**
	 * Sets the running flag, then stays inside nc.recvNotify for as long as that call runs. On
	 * return it clears the flag and wakes a logout that may be waiting. It needs a prior login,
	 * since nc is dereferenced.
	 */
	public int recvNotify() {
		m_bReceiveNotifyRunning = true;
		int nRet = this.nc.recvNotify();
		log.info("recvNotify out");
		m_bReceiveNotifyRunning = false;
		// notify is called under the monitor logout waits on, and the flag is already false by
		// then, so the waiting loop ends.
		synchronized (this) {
			notify();
		}
		return nRet;
	}

	/**
	 * Every request increments tran right after using it, so tran - 1 is the number of the latest
	 * request. For example, after a request sent as 15, tran is 16 and 15 is cancelled.
	 */
	public void cancelLastestRequest() {
		this.nc.cancelTransNO(this.tran - 1);
	}

	/**
	 * Clears father, then asks the CUI for the domain road list with CTL_CUI_QueryDomainRoad. On
	 * success, onDomainNodesFetched fills father's name, description and child domains.
	 */
	public int getDomainNodes(DomainNode father) {
		father.cleanChildren();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		parser.add_tag_parent(node, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryDomainRoad");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		// CUI requests carry a blank destination id of E.dstIDLen bytes. The response is parsed
		// only when the call returns 0.
		int nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onDomainNodesFetched(father, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * Works only on a peer-unit connection: on a platform it returns E.eUN_SUPPORT_OPERATION and
	 * sends nothing. Otherwise it reads the unit's own CFG_COMMONRES_Desc into skeleton, then a
	 * blocking getPuid fills the puid if the description did not supply one.
	 */
	public int getPeerUnit(PeerUnit skeleton) {
		int nRet;
		if (isPlatform()) {
			nRet = E.eUN_SUPPORT_OPERATION;
		} else {
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
			// Prio comes from the connection and EPID from the last login, as in every
			// CUCommonMsgReq header built here.
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET", "Prio", nc.priority(), "EPID", this.getEpid());
			parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "OptID", "CFG_COMMONRES_Desc", "Idx", "0");
			String tem = parser.toString();
			log.info(tem);
			byte[] request = parser.toString().getBytes();
			DataWrapper response = new DataWrapper();
			nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
			if (nRet == 0) {
				nRet = onPeerUnitsFetched(skeleton, response.data, response.offset, response.length);
			}
			// The puid step runs only after the description step succeeded.
			if (nRet == 0) {
				nRet = getPuid(skeleton,true);
			}
		}
		return nRet;
	}

	/**
	 * Returns 0 at once when pu already has a puid. The text "null" counts as missing, because
	 * onPeerUnitsFetched stores "" + null when a reply lacks an id. Blocking mode parses the reply
	 * here. Non-blocking mode registers the tran so onResponseFetched hands the reply to
	 * onPuidFetched later.
	 */
	private int getPuid(PeerUnit pu, boolean block) {
		int nRet = 0;
		if (pu.puid == null || pu.puid.equals("null")) {
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node node = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
			Node cmd = parser.add_tag_parent(node, "Cmd", "Prio", this.nc.priority(), "Type", "GET", "EPID",
					this.epid);
			parser.add_tag_parent(cmd, "DstRes", "Type", "SELF", "Idx", "0", "OptID", "CFG_ST_PUID");
			String tem = parser.toString();
			log.info(tem);
			byte[] request = parser.toString().getBytes();
			// Both maps are filled under this.tran before sendRequest consumes and increments it,
			// so the entry already exists when the reply comes back.
			if (!block) {
				this.tran2Method.put(this.tran, E.OnPuidFetched);
				this.tran2object.put(this.tran, pu);
				nRet = this.nc.sendRequest(request, this.tran++, (byte) E.PU, new byte[E.dstIDLen]);
			} else {
				// The blocking path addresses the CUI, while the non-blocking path above addresses
				// E.PU.
				DataWrapper response = new DataWrapper();
				nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
				if (nRet == 0) {
					nRet = onPuidFetched(pu, response.data, response.offset, response.length);
				}
			}
		}
		return nRet;
	}

	/**
	 * Puts one GET DstRes per ConfigInfo into a single message to unit pu, addressed by its puid
	 * bytes. Each returned DstRes is matched to the ConfigInfo whose id equals
	 * ClientRes.generateId(puid, Type, Idx), and that DstRes's Param node becomes mConfigValue.
	 * ConfigInfo entries without a matching DstRes keep their previous value.
	 */
	public int getConfigInfo(List<ConfigInfo> cis, PeerUnit pu) {
		// An empty list sends nothing and reports success.
		if(cis.isEmpty()) return 0;
		int nRet;
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag("Msg", "Name", "CUCommonMsgReq", "DomainRoad", pu.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET", "Prio", this.getPriority(), "EPID", this.getEpid());
		for (int i = 0; i < cis.size(); i++) {
			ConfigInfo ci = cis.get(i);
			parser.add_tag_parent(Cmd, "DstRes", "Type", ci.mResType, "Idx", ci.mResIdx, "OptID", ci.mOptID);
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		// The message goes to the unit itself: destination type E.PU, with the puid bytes as id.
		nRet = this.nc.requestWithResponse(request, this.tran++, (byte) E.PU, pu.puid().getBytes(), response);
		if (nRet == 0) {
			Node msg = this.getMsgNode(response.data, response.offset, response.length);
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			String nuErrorCode = XMLParser.GetAttrVal(cmd, "NUErrorCode");
			nRet = Integer.parseInt(nuErrorCode);
			// A nonzero NUErrorCode is returned before any DstRes is read, so no ConfigInfo
			// changes.
			if(nRet != 0) {
				return nRet;
			}
			Vector<Node> dsts = new Vector<Node>();
			XMLParser.FindSubNodes_1(cmd, "DstRes", dsts);
			Iterator<Node> it = dsts.iterator();
			while (it.hasNext()) {
				Node dstRes = it.next();
				String resType = XMLParser.GetAttrVal(dstRes, "Type");
				String resIdx = XMLParser.GetAttrVal(dstRes, "Idx");
				// generateId builds the same kind of key ConfigInfo.id() is compared with, so a
				// DstRes matches by puid, type and index together.
				String id = ClientRes.generateId(pu.puid(), resType, resIdx);
				Iterator<ConfigInfo> cit = cis.iterator();
				while (cit.hasNext()) {
					ConfigInfo ci = cit.next();
					if (ci.id().equals(id)) {
						Node param = XMLParser.FindSubNode_1(dstRes, "Param");
						ci.mConfigValue = param;
					}
				}
			}
		}
				
		return nRet;
	}
	/**
	 * Refreshes tempNode's SELF children. On a platform it pages through the domain's PUID sets
	 * with Offset and Count (for example, offset 50 and count 50 ask for the second page of 50),
	 * and tempNode must be a DomainNode. Otherwise it asks the connected unit for its own
	 * description, and tempNode must be a PeerUnit, because onPeerUnitsFetched casts it that way.
	 */
	public int getPeerUnits(ClientNode tempNode, int offset, int count) {
		// Only SELF children are removed, so children of other types survive the refresh.
		tempNode.removeChildren("SELF");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		if (isPlatform()) {

			Node Msg = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryPUIDSets");
			String domainroad = tempNode.getDomainRoad();
			parser.add_tag_parent(Cmd, "PUIDSets", "DomainRoad", domainroad, "Offset", offset + "", "Count", count + "");

		} else {
			Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET", "Prio", nc.priority(), "EPID", this.getEpid());
			parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "OptID", "CFG_COMMONRES_Desc", "Idx", "0");
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onPeerUnitsFetched(tempNode, response.data, response.offset, response.length);
			if (nRet == 0) {
				// Sorting happens only after a fully successful parse.
				Collections.sort(tempNode.children());
			}
		}
		return nRet;
	}
	
	/**
	 * Platform only: a peer-unit connection throws RuntimeException before sending. The reply's
	 * message node travels in a one-element array so parseCommonResponse can check it for
	 * CTL_ST_GetBindedCUID. On success, the Value attribute of nodes[0] is appended to cuid.
	 */
	public int getBindedCUID(PeerUnit pu, StringBuffer cuid) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		if(!isPlatform())
			throw new RuntimeException();
		formatCommonRequestHeader(parser, "CTL_ST_GetBindedCUID", pu);
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, (byte) E.PU, pu.puid().getBytes(), response);
		if(nRet == 0) {
			Node msg = this.getMsgNode(response.data, response.offset, response.length);
			if(msg == null) {
				nRet = E.eParseXML;
			} else {
				Node[] nodes = new Node[1];
				nodes[0] = msg;
				nRet = ClientAssist.parseCommonResponse(nodes, "CTL_ST_GetBindedCUID", "SELF", 0);
				if(nRet == 0) {
					cuid.append(XMLParser.GetAttrVal(nodes[0], "Value"));
				}
			}
		}
		return nRet;
	}

	/**
	 * Drops the domain's LOGICGROUP children, then refills them from CTL_CUI_QueryLogicGroupInfo
	 * through onLogicGroupsFetched.
	 */
	public int queryLogicGroups(DomainNode domain) {
		domain.removeChildren("LOGICGROUP");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		parser.add_tag_parent(node, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupInfo");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onLogicGroupsFetched(domain, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * Queries the nodes under one node of the group, i.e. fetchAll false.
	 */
	public int queryLogicGroupNodes(LogicGroup root, int offset, int count) {
		return queryLogicGroupNodes(root, offset, count, false);
	}

	/**
	 * With fetchAll false, the request names a single node (Index plus NodeIndex). With true it
	 * leaves out NodeIndex, so it covers the group as a whole. Offset and Count page the result in
	 * either case. Old LOGICGROUP children of root are removed first.
	 */
	public int queryLogicGroupNodes(LogicGroup root, int offset, int count, boolean fetchAll) {
		root.removeChildren("LOGICGROUP");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupNode");
		if (fetchAll == false) {
			parser.add_tag_parent(cmd, "LogicGroup", "Index", root.index + "", "NodeIndex", root.node_index + "",
					"Offset", offset + "", "Count", count + "");
		} else {
			parser.add_tag_parent(cmd, "LogicGroup", "Index", root.index + "", "Offset", offset + "", "Count",
					count + "");
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onLogicGroupNodesFetched(root, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Requires root to be a node inside a logic group and throws RuntimeException otherwise. The
	 * request always carries root's NodeIndex.
	 */
	public int queryLogicGroupRes(LogicGroup root, int offset, int count) {
		if (!root.isLogicGroupNode()) {
			throw new RuntimeException("root should only be node!");
		}
		// Only IV children are removed before the refill; child nodes of other types stay.
		root.removeChildren("IV");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupResource");
		parser.add_tag_parent(cmd, "LogicGroup", "Index", root.index + "", "NodeIndex", root.node_index + "", "Offset",
				offset + "", "Count", count + "");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onLogicGroupResesFetched(root, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * Requires the opposite of the three-argument overload: root must be a whole group, not a
	 * node. fetchAll true leaves out NodeIndex.
	 */
	public int queryLogicGroupRes(LogicGroup root, int offset, int count, boolean fetchAll) {
		if (root.isLogicGroupNode()) {
			throw new RuntimeException("this object should only be logicgroup, not node!");
		}
		root.removeChildren("IV");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupResource");
		if (fetchAll == false) {
			parser.add_tag_parent(cmd, "LogicGroup", "Index", root.index + "", "NodeIndex", root.node_index + "",
					"Offset", offset + "", "Count", count + "");
		} else {
			parser.add_tag_parent(cmd, "LogicGroup", "Index", root.index + "", "Offset", offset + "", "Count",
					count + "");
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onLogicGroupResesFetched(root, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Clears father and fetches its resources. On a platform it uses CTL_CUI_QueryPUIDRes naming
	 * father's puid; otherwise it reads the connected unit's CFG_ST_ResDescSets. Both go to the
	 * CUI, and onPeerUnitResFetched inserts each returned resource.
	 */
	public int getPeerUnitRes(PeerUnit father) {
		father.cleanChildren();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		if (isPlatform()) {
			Node Msg = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryPUIDRes");
			parser.add_tag_parent_val(Cmd, "PUID", father.puid);
		} else {
			Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET", "Prio", nc.priority(), "EPID", this.getEpid());
			parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "OptID", "CFG_ST_ResDescSets", "Idx", "0");
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onPeerUnitResFetched(father, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Non-blocking. It asks storage cell sc which dates hold recordings of res
	 * (CTL_SC_QueryIVDate, paged by offset and count). It registers E.OnStorageDateFetched with sc
	 * for the transaction and returns sendRequest's code without waiting for the reply.
	 */
	public int queryStorageDate(ClientRes res, StorageCell sc, String streamType, int offset, int count) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		// The domain road is the description of res's grandparent node, so res must sit two levels
		// below a node whose desc holds it.
		Node node = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", res.father().father().desc);
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node dstRes = parser.add_tag_parent(cmd, "DstRes", "Type", "SC", "Idx", sc.resIdx, "OptID",
				"CTL_SC_QueryIVDate");
		parser.add_tag_parent(dstRes, "Param", "Offset", offset + "", "Cnt", count + "", "StreamType", streamType);
		Node objSets = parser.add_tag_parent(node, "ObjSets");
		parser.add_tag_parent(objSets, "Res", "ObjType", "151", "ObjID", res.puid(), "Type", "IV", "Idx", res.resIdx,
				"CmdType", "CTL", "OptID", "CTL_SC_QueryIVDate", "EPID", getEpid());

		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();

		// The handler id and object are stored under the current tran before sendRequest uses and
		// increments it.
		tran2Method.put(tran, E.OnStorageDateFetched);
		tran2object.put(tran, sc);
		return nc.sendRequest(request, tran++, (byte) E.PU, sc.puid().getBytes());
	}

	/**
	 * dst decides the protocol. A StorageCell gets an XML CTL_SC_QueryFiles with stream types,
	 * time range and paging, naming src in ObjSets. A Storager gets CTL_SG_TransparenceCom
	 * carrying a Base64 binary request for recordings (STORAGE) or snapshots (PICTURE), without
	 * offset or count. Any other dst returns E.ERROR_INVALID_PARAM with nothing sent.
	 */
	public int queryStorageFilesByCondition(ClientRes src, StorageRes dst, List<String> streamTypes, long bgnTime, long endTime, int offset, int count) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", dst.getDomainRoad());
		Node cmd = parser.add_tag_parent(msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		// True here means the destination is a StorageCell; it is unrelated to the connection mode
		// from isPlatform().
		boolean isPlatform = dst instanceof StorageCell;
		Node dstRes = parser.add_tag_parent(cmd, "DstRes", "Type", dst.type(), "Idx", dst.resIdx, "OptID",
				isPlatform ? "CTL_SC_QueryFiles" : "CTL_SG_TransparenceCom");

		if (isPlatform) {
			StorageCell sc = (StorageCell) dst;
			// Previous results are cleared before sending, so a failed query leaves the cell's
			// file list empty.
			sc.cleanStorageFiles();
			String streamType = ClientAssist.streamTypes2String(streamTypes);
			parser.add_tag_parent(dstRes, "Param", "Offset", offset + "", "Cnt", count + "", "StreamType", streamType,
					"BeginTime", bgnTime + "", "EndTime", endTime + "", "LogicMode", "OR");
			Node objSets = parser.add_tag_parent(msg, "ObjSets");
			parser.add_tag_parent(objSets, "Res", "ObjType", "151", "ObjID", src.puid(), "Type", src.type(), "Idx",
					src.resIdx, "CmdType", "CTL", "OptID", "CTL_SC_QueryFiles", "EPID", this.getEpid());
		} else {
			// Only a Storager can take the binary path.
			if (!(dst instanceof Storager)) {
				return E.ERROR_INVALID_PARAM;
			}
			Storager st = (Storager) dst;
			st.cleanStorageFiles();
			String streamType = ClientAssist.streamTypes2String(streamTypes);
			// The joined stream type must be exactly STORAGE or PICTURE. Any other value returns
			// E.ERROR_INVALID_PARAM after the Storager's file list has already been cleared.
			if (streamType.equals("STORAGE")) {
				RecordLinkFile temp = new RecordLinkFile();
				temp.nCmdID = E.CMDID_QUERY_CEFS_RECORD;
				// The channel is src's index parsed as an int (0 if it cannot be parsed) and cut
				// to a byte. The long times are cast to int, keeping only their low 32 bits.
				temp.byChannel = (byte) CommonMethod.parseInt(src.resIdx, 0);
				temp.nStartTime = (int) bgnTime;
				temp.nEndTime = (int) endTime;
				temp.nReason = 0x1F;
				parser.add_tag_parent(dstRes, "Param", "ReqData", new String(Base64.encode(temp.data())));
			} else if (streamType.equals("PICTURE")) {
				SnapshotLinkFile temp = new SnapshotLinkFile();
				temp.nCmdID = E.CMDID_QUERY_CEFS_PICTURE;
				byte resIndex = (byte) CommonMethod.parseInt(src.resIdx, 0);
				// Snapshot queries give the channel as a bit mask: index 2 gives 1 << 2 = 4.
				temp.nChannel = 1 << resIndex;
				temp.nStartTime = (int) bgnTime;
				temp.nEndTime = (int) endTime;
				temp.nReason = 0x1F;
				parser.add_tag_parent(dstRes, "Param", "ReqData", new String(Base64.encode(temp.data())));
			} else {
				return E.ERROR_INVALID_PARAM;
			}
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		// Both storage kinds are addressed as E.PU by dst's puid.
		int nRet = this.nc.requestWithResponse(request, this.tran++, (byte) E.PU, dst.puid().getBytes(), response);
		if (nRet == 0) {
			nRet = onStorageFilesFetched(src, dst, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * Checks NUErrorCode, then branches on the DstRes OptID. XML File entries under Param/Res are
	 * added through ClientAssist.insertFile. A TransparenceCom reply has its RspData
	 * Base64-decoded, and if the embedded command id is one of the two CEFS queries with error
	 * code 0, it is inserted with insertCEFSFile. A missing Cmd or an unknown OptID returns 0 with
	 * nothing inserted.
	 */
	private int onStorageFilesFetched(ClientRes src, StorageRes dst, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (null != msg) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (null != dstRes) {
						String optID = XMLParser.GetAttrVal(dstRes, "OptID");
						if (null != optID) {
							if (optID.equals("CTL_SC_QueryFiles")) {
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (null != error && error.equals("0")) {
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (null != param) {
										Node res = XMLParser.FindSubNode_1(param, "Res");
										if (null != res) {
											Vector<Node> files = new Vector<Node>();
											// Files are inserted in document order.
											int num = XMLParser.FindSubNodes_1(res, "File", files);
											for (int index = 0; index < num; index++) {
												Node file = files.get(index);
												ClientAssist.insertFile(src, dst, file);
											}
										}
									} else {
										nRet = E.eResponse;
									}
								} else {
									nRet = Integer.parseInt(error);
								}
							} else if (optID.equals("CTL_SG_TransparenceCom")) {
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (null != error && error.equals("0")) {
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (null != param) {
										String respData = XMLParser.GetAttrVal(param, "RspData");
										if (respData != null) {
											// The answer is binary, so ClientAssist reads its
											// command id and error code from the decoded bytes
											// rather than from XML attributes.
											byte[] resp = Base64.decode(respData.toCharArray());
											int nCmdId = ClientAssist.getCmdId(resp);
											if ((nCmdId == E.CMDID_QUERY_CEFS_RECORD || nCmdId == E.CMDID_QUERY_CEFS_PICTURE)) {
												int nErrorCode = ClientAssist.getErrorCode(resp);
												if (nErrorCode == 0) {
													ClientAssist.insertCEFSFile(src, dst, nCmdId, resp);
												} else {
													nRet = nErrorCode;
												}
											} else {
												nRet = -1699;
											}
										} else {
											nRet = E.eResponse;
										}
									} else {
										nRet = E.eResponse;
									}
								} else {
									nRet = Integer.parseInt(error);
								}
							}
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Platform only; a peer-unit connection gets E.eForkPeerUnitsRes. param must hold puid Strings
	 * on entry. One CTL_CUI_QueryPUIDRes lists them all, and onPeerUnitsResFetched replaces each
	 * answered String in the list with a built PeerUnit. An empty list returns 0 without a
	 * request.
	 */
	public int getPeerUnitsRes(List<Serializable> param) {
		int nRet = 0;
		if (param.isEmpty())
			return nRet;
		if (isPlatform()) {
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node Msg = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryPUIDRes");
			Iterator<Serializable> it = param.iterator();
			while (it.hasNext()) {
				// Every element must be a String at this point, or the cast throws
				// ClassCastException.
				String puid = (String) it.next();
				parser.add_tag_parent_val(Cmd, "PUID", puid);
			}
			String tem = parser.toString();
			log.info(tem);
			byte[] request = parser.toString().getBytes();
			DataWrapper response = new DataWrapper();
			nRet = nc.requestWithResponse(request, tran++, E.CUI, new byte[E.dstIDLen], response);
			if (nRet == 0) {
				nRet = onPeerUnitsResFetched(param, response.data, response.offset, response.length);
			}
		} else {
			nRet = E.eForkPeerUnitsRes;
		}
		return nRet;
	}

	/**
	 * Collects the puids of the domain's SELF children whose resources are not yet STT_FETCHED,
	 * and asks for all of them in one request. A domain with no children, or with none still
	 * pending, returns 0 without sending.
	 */
	public int getPeerUnitsRes(DomainNode domain) {
		int nRet = 0;
		Iterator<ClientNode> it = domain.children().iterator();
		if (!it.hasNext()) {
			return nRet;
		}
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag1("Msg", "Name", "CUCustomMsgReq");
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryPUIDRes");
		// Stays false unless at least one PUID was added, which keeps an empty request from being
		// sent.
		boolean need2get = false;
		while (it.hasNext()) {
			ClientNode clientNode = it.next();
			if (clientNode.type() == "SELF") {
				PeerUnit peerUnit = (PeerUnit) clientNode;
				if (peerUnit.getChildrenFetchedStatus() != ClientNode.STT_FETCHED) {
					need2get = true;
					parser.add_tag_parent_val(Cmd, "PUID", peerUnit.puid());
				}
			}
		}
		if (!need2get) {
			return 0;
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		nRet = nc.requestWithResponse(request, tran++, E.CUI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onPeerUnitsResFetched_domainNode(domain, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Parses the priority string and node.resIdx as ints, so non-numeric values throw
	 * NumberFormatException. ClientAssist then builds the header from the node's domain road, type
	 * and index.
	 */
	private Node formatCommonRequestHeader(XMLParser parser,  String optID, ClientNode node) {
        String sprio = getPriority();
        int nPrio = Integer.parseInt(sprio);
        int resIdx = Integer.parseInt(node.resIdx);
        return ClientAssist.formatCommonRequestHeader(parser, node.getDomainRoad(), nPrio, this.getEpid(), optID,node.resType, resIdx) ;
	}

	/**
	 * Asks E.Dispatcher_Scheduler for tokenNum tokens through CTL_SCHEDULER_RequestTokenSets,
	 * naming storager in ObjSets. onTokenFetched stores the address, port and token on storager.
	 * requestToken(ClientRes) calls this with 1 for resource classes it does not handle itself.
	 */
	public int getToken(ClientRes storager, int tokenNum) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", storager.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "Idx", "0", "OptID",
				"CTL_SCHEDULER_RequestTokenSets");
		parser.add_tag_parent(dstRes, "Param", "TokenNum", tokenNum + "");
		Node objSets = parser.add_tag_parent(Msg, "ObjSets");
		parser.add_tag_parent(objSets, "Res", "ObjType", "151", "ObjID", storager.puid(), "Type", storager.resType,
				"Idx", storager.resIdx, "CmdType", "CTL", "OptID", "CTL_SCHEDULER_RequestTokenSets");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, E.Dispatcher_Scheduler, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			nRet = onTokenFetched(storager, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * Reads the first Token under Param: its text is the token and Port is its port, or -1 if Port
	 * is missing or not a number. The IP attribute is the address, unless bFixedAddr keeps the
	 * login address. A Param without Token returns 0 and leaves the resource unchanged.
	 */
	private int onTokenFetched(ClientRes res, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmdNode;
			Node nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
			if (nodeTmp != null) {
				cmdNode = nodeTmp;
				String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
					if (null != nodeTmp) {
						String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
						if (null != errorCode && errorCode.equals("0")) {
							String optID = XMLParser.GetAttrVal(nodeTmp, "OptID");
							if (optID.equals("CTL_SCHEDULER_RequestTokenSets")) {
								Node param = XMLParser.FindSubNode_1(nodeTmp, "Param");
								if (param != null) {
									Node tkn = XMLParser.FindSubNode_1(param, "Token");
									if (tkn != null) {
										String s;
										// With a fixed address, the login address is used whatever
										// IP the reply carries.
										if (this.bFixedAddr)
											s = address;
										else
											s = XMLParser.GetAttrVal(tkn, "IP");
										int port = CommonMethod.parseInt(XMLParser.GetAttrVal(tkn, "Port"), -1);
										String token = XMLParser.getNodeVal(tkn);
										res.setIpPortToken(s, port, token);
									}
								} else {
									nRet = E.eParseXML;
								}
							} else {
								log.warning("optID should be " + (isPlatform() ? "CTL_SCHEDULER_StartStream" : "CTL_COMMONRES_StartStream_PullMode") + ", :" + optID);
								nRet = E.eResponse;
							}
						} else {
							nRet = Integer.parseInt(errorCode);
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Starts playback of a stored file. An SC gets CTL_SC_VODFile with the full path, receiver
	 * address, port, token, speed, direction and start offset. An SG chooses pull or push mode
	 * from p2pMode and starts at file.beginTime + startTime (for example 1000 + 30 = 1030); only
	 * push mode includes the receiver address and token. Other storage types return -1699 without
	 * sending.
	 */
	public int vodFile(StorageRes storager, StoredFileInfo file, String addr, int port, String token, int speed, int direction, int startTime, ArrayList<String> params) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", storager.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		// The path sent is file.path and file.name joined with nothing between, so path must end
		// with its own separator.
		if (storager.type().equals("SC")) {
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", storager.type(), "Idx", storager.resIdx, "OptID",
					"CTL_SC_VODFile");
			parser.add_tag_parent(dstRes, "Param", "Name", file.path + file.name, "IP", addr, "Port", port + "",
					"Token", token, "Speed", speed + "", "Direction", direction + "", "StartTime", startTime + "");
		} else if (storager.type().equals("SG")) {
			ClientRes.RequestStreamParam param = storager.getRequestStreamParam();
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", storager.type(), "Idx", storager.resIdx, "OptID",
					param.p2pMode ? "CTL_SG_CEFSVODFile_PullMode" : "CTL_SG_CEFSVODFile_PushMode");
			// In pull mode the reply supplies the address to pull from (see
			// onVodFileResponseFetched), so the request carries none.
			if (param.p2pMode) {
				parser.add_tag_parent(dstRes, "Param", "Speed", speed + "", "Direction", direction + "", "BeginTime",
						(Integer.parseInt(file.beginTime) + startTime) + "", "EndTime", file.endTime, "ResIdx",
						file.objResIdx);
			} else {
				parser.add_tag_parent(dstRes, "Param", "IP", addr, "Port", port + "", "Token", token, "Speed",
						speed + "", "Direction", direction + "", "BeginTime",
						(Integer.parseInt(file.beginTime) + startTime) + "", "EndTime", file.endTime, "ResIdx",
						file.objResIdx);
			}
		} else {
			return -1699;
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, (byte) E.PU, storager.puid().getBytes(), response);
		if (nRet == 0) {
			nRet = onVodFileResponseFetched(storager, response.data, response.offset, response.length, params);
		}

		return nRet;
	}

	/**
	 * Requires the reply's DstRes Type to equal res.resType, otherwise the result is E.eResponse.
	 * In pull mode, IP, Port and Token from Param are stored on res. In push mode, Length,
	 * VideoFlag and AudioFlag are appended to params in that order.
	 */
	private int onVodFileResponseFetched(StorageRes res, byte[] data, int offset, int length, ArrayList<String> params) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node nodeTmp;
			Node cmdNode;
			nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
			if (nodeTmp != null) {
				cmdNode = nodeTmp;
				String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
					if (null != nodeTmp) {
						String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
						if (null != errorCode && errorCode.equals("0")) {
							String type = XMLParser.GetAttrVal(nodeTmp, "Type");
							if (null != type && type.equals(res.resType)) {
								Node param = XMLParser.FindSubNode_1(nodeTmp, "Param");
								if (param != null) {
									// The mode is read again from res at reply time, so it must
									// not change between request and reply.
									ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
									if (rsp.p2pMode) {
										String ip = XMLParser.GetAttrVal(param, "IP");
										String port = XMLParser.GetAttrVal(param, "Port");
										String token = XMLParser.GetAttrVal(param, "Token");
										res.setIpPortToken(ip, Integer.parseInt(port), token);
									} else {
										String len = XMLParser.GetAttrVal(param, "Length");
										String vdoFlg = XMLParser.GetAttrVal(param, "VideoFlag");
										String adoFlg = XMLParser.GetAttrVal(param, "AudioFlag");
										// The two flags are added only together with Length, so
										// params grows by three entries or not at all.
										if (len != null) {
											params.add(len);
											params.add(vdoFlg);
											params.add(adoFlg);
										}
									}
								} else {
									nRet = E.eParseXML;
								}
							} else {
								nRet = E.eResponse;
							}
						} else {
							nRet = Integer.parseInt(errorCode);
						}
					} else {
						nRet = E.eResponse;
					}

				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Only a StorageCell is handled: for any other StorageRes nothing is sent and E.eParseXML is
	 * returned. The request tells the cell to upload the file's time range to addr and port, and
	 * uses the token as both Token and Session.
	 */
	public int uploadFile(StorageRes storageRes, StoredFileInfo file, String addr, int port, String token) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", storageRes.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		// The result starts as a parse error and stays so unless a send happens and the reply is
		// fully checked.
		int nRet = E.eParseXML;
		String type = storageRes.type();
		if (storageRes instanceof StorageCell) {
			Node nodeTmp = parser.add_tag_parent(Cmd, "DstRes", "Type", type, "Idx", storageRes.resIdx,
					"OptID", "CTL_SC_UploadFile");
			parser.add_tag_parent(nodeTmp, "Param", "IP", addr, "Port", port + "", "Token", token, "Reason", "Upload",
					"Type", file.type, "Session", token, "BeginTime", file.beginTime, "EndTime", file.endTime);
			Node objSets = parser.add_tag_parent(Msg, "ObjSets");
			parser.add_tag_parent(objSets, "Res", "ObjType", "151", "ObjID", file.objPuid, "Type", file.objResType,
					"Idx", file.objResIdx);
			String tem = parser.toString();
			log.info(tem);
			byte[] request = parser.toString().getBytes();
			DataWrapper response = new DataWrapper();
			nRet = nc.requestWithResponse(request, tran++, (byte) E.PU, storageRes.puid().getBytes(), response);
			if (nRet == 0) {
				// After a successful send the result is set back to E.eParseXML, and only the full
				// success chain (NUErrorCode 0, DstRes with OptID CTL_SC_UploadFile, ErrorCode 0)
				// turns it into 0. Codes that cannot be parsed also fall back to E.eParseXML.
				nRet = E.eParseXML;
				Node cmdNode;
				Node msg = this.getMsgNode(response.data, response.offset, response.length);
				if (msg != null) {

					nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
					if (null != nodeTmp) {
						cmdNode = nodeTmp;

						String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
						if (nu_error != null && nu_error.equals("0")) {
							nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
							if (null == nodeTmp) {
								nRet = E.eParseXML;
							} else {
								String optID = XMLParser.GetAttrVal(nodeTmp, "OptID");
								if (!"CTL_SC_UploadFile".equals(optID)) {
									nRet = E.eParseXML;
								} else {
									String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
									if (null != errorCode && errorCode.equals("0"))
										nRet = 0;
									else {
										nRet = CommonMethod.parseInt(errorCode, E.eParseXML);
									}
								}
							}
						} else {
							nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
						}
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * An SC gets CTL_SC_DownLoadFile for a byte range (Offset, Length) of the file, sent to addr
	 * and port with the token. An SG downloads the snapshot taken at file.beginTime, in pull or
	 * push mode by p2pMode, with the receiver given only in push mode. Other types return -1699.
	 */
	public int downLoadFile(StorageRes res, StoredFileInfo file, String addr, int port, String token, int offset, int length) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", res.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		String type = res.type();
		if (type.equals("SC")) {
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", type, "Idx", res.resIdx, "OptID",
					"CTL_SC_DownLoadFile");
			parser.add_tag_parent(dstRes, "Param", "Name", file.path + file.name, "IP", addr, "Port", port + "",
					"Token", token, "Offset", offset + "", "Length", length + "");
		} else if (type.equals("SG")) {
			ClientRes.RequestStreamParam param = res.getRequestStreamParam();
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", type, "Idx", res.resIdx, "OptID",
					param.p2pMode ? "CTL_SG_CEFSDownLoadSnapshot_PullMode" : "CTL_SG_CEFSDownLoadSnapshot_PushMode");
			// NoInSecond is always 0 here, so the first snapshot of that second is requested.
			if (param.p2pMode) {
				parser.add_tag_parent(dstRes, "Param", "Time", file.beginTime, "NoInSecond", "0", "ResIdx",
						file.objResIdx);
			} else {
				parser.add_tag_parent(dstRes, "Param", "Time", file.beginTime, "NoInSecond", "0", "ResIdx",
						file.objResIdx, "IP", addr, "Port", port + "", "Token", token);
			}
		} else {
			return -1699;
		}

		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, (byte) E.PU, res.puid().getBytes(), response);
		if (nRet == 0) {
			nRet = onDownloadFileResponseFetched(res, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Beyond the error codes, the reply only matters in pull mode, where IP, Port and Token are
	 * stored on res. Port is read with Integer.parseInt, so it must be numeric.
	 */
	private int onDownloadFileResponseFetched(ClientRes res, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node nodeTmp;
			Node cmdNode;
			nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
			if (nodeTmp != null) {
				cmdNode = nodeTmp;
				String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
					if (null != nodeTmp) {
						String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
						if (null != errorCode && errorCode.equals("0")) {
							Node param = XMLParser.FindSubNode_1(nodeTmp, "Param");
							if (param != null) {
								ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
								if (rsp.p2pMode) {
									String ip = XMLParser.GetAttrVal(param, "IP");
									String port = XMLParser.GetAttrVal(param, "Port");
									String token = XMLParser.GetAttrVal(param, "Token");
									res.setIpPortToken(ip, Integer.parseInt(port), token);
								}
							} else {
								nRet = E.eParseXML;
							}
						} else {
							nRet = Integer.parseInt(errorCode);
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Asks storage cell sc to delete one file, identified by its name and path in a File element.
	 */
	public int deleteFile(StorageCell sc, StoredFileInfo file) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", sc.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", sc.resType, "Idx", sc.resIdx, "OptID",
				"CTL_SC_DelFile");
		Node param = parser.add_tag_parent(dstRes, "Param");
		parser.add_tag_parent(param, "File", "Name", file.name, "Path", file.path);
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = nc.requestWithResponse(request, tran++, (byte) E.PU, sc.puid().getBytes(), response);
		if (nRet == 0) {
			nRet = onDeleteFileResponseFetched(file, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Success requires NUErrorCode 0, ErrorCode 0 and OptID CTL_SC_DelFile; any other OptID gives
	 * E.eResponse.
	 */
	private int onDeleteFileResponseFetched(StoredFileInfo file, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node nodeTmp;
			Node cmdNode;
			nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
			if (nodeTmp != null) {
				cmdNode = nodeTmp;
				String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
					if (null != nodeTmp) {
						String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
						if (null != errorCode && errorCode.equals("0")) {
							String optID = XMLParser.GetAttrVal(nodeTmp, "OptID");
							if (optID.equals("CTL_SC_DelFile")) {
								nRet = 0;
							} else {
								log.warning("optID should be CTL_SC_DownLoadFile, :" + optID);
								nRet = E.eResponse;
							}
						} else {
							nRet = Integer.parseInt(errorCode);
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Gets a stream token for input audio, GPS or output audio, and throws for InputVideo, which
	 * has its own method. On a platform the scheduler starts the stream with the resource named in
	 * ObjSets. Otherwise the unit is asked with CTL_COMMONRES_StartStream_PullMode, and puMode
	 * redirects the request to the unit. The reply goes to onRequestTokenResp.
	 */
	public int requestToken(ClientRes res, String streamType, String streamTranMode, String Resolution, int bitRate, int frmRate, String szAlg) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", res.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node DstRes;
		boolean puMode = false;
		if (res instanceof InputVideo) {
			throw new RuntimeException("use requestIVToken");
		} else if (res instanceof InputAudio) {
			ClientRes.RequestStreamParam param = res.getRequestStreamParam();
			// Input audio in p2pMode goes to the unit even on a platform.
			if (isPlatform() && !param.p2pMode) {
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "Idx", res.resIdx, "OptID",
						"CTL_SCHEDULER_StartStream");
				parser.add_tag_parent(DstRes, "Param", "StreamType", streamType, "StreamTranMode", streamTranMode);
				Node ObjSets = parser.add_tag_parent(Msg, "ObjSets");
				parser.add_tag_parent(ObjSets, "Res", "ObjType", "151", "ObjID", res.puid(), "Type", res.type(), "Idx",
						res.resIdx);
			} else {
				puMode = true;
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "IA", "Idx", res.resIdx, "OptID",
						"CTL_COMMONRES_StartStream_PullMode");
				parser.add_tag_parent(DstRes, "Param", "StreamType", streamType);
			}

		} else if (res instanceof GPS) {
			if (isPlatform()) {
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "Idx", res.resIdx, "OptID",
						"CTL_SCHEDULER_StartStream");
				parser.add_tag_parent(DstRes, "Param", "StreamType", streamType, "StreamTranMode", streamTranMode);
				Node ObjSets = parser.add_tag_parent(Msg, "ObjSets");
				parser.add_tag_parent(ObjSets, "Res", "ObjType", "151", "ObjID", res.puid(), "Type", res.type(), "Idx",
						res.resIdx);
			} else {
				puMode = true;
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", res.resType, "Idx", res.resIdx, "OptID",
						"CTL_COMMONRES_StartStream_PullMode");
				parser.add_tag_parent(DstRes, "Param", "StreamType", streamType);
			}
		} else if (res instanceof OutputAudio) {
			OutputAudio oa = (OutputAudio) res;
			// Output audio uses CTL_SCHEDULER_StartCall when its rendMode is Call and
			// CTL_SCHEDULER_StartTalk otherwise.
			if (isPlatform()) {
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "Idx", res.resIdx, "OptID",
						oa.rendMode == OutputAudio.OARendMode.Call ? "CTL_SCHEDULER_StartCall"
								: "CTL_SCHEDULER_StartTalk");
				Node ObjSets = parser.add_tag_parent(Msg, "ObjSets");
				parser.add_tag_parent(ObjSets, "Res", "ObjType", "151", "ObjID", res.puid(), "Type", res.type(), "Idx",
						res.resIdx);
			}
		}

		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		byte dst = E.Dispatcher_Scheduler;
		byte[] dstId = new byte[E.dstIDLen];
		// Scheduler messages go to E.Dispatcher_Scheduler with a blank id; unit messages go to
		// E.PU with the puid bytes as id.
		if (puMode) {
			dst = (byte) E.PU;
			dstId = res.puid().getBytes();
		}
		int nRet = nc.requestWithResponse(request, tran++, dst, dstId, response);
		if (nRet == 0) {
			nRet = onRequestTokenResp(res, response.data, response.offset, response.length);
		}

		return nRet;
	}

	/**
	 * Reads the CFG_OA_Decoder setting of oa and appends Param's Value to decoder. A reply without
	 * Cmd returns 0 and leaves decoder unchanged.
	 */
	public int getDecoder(OutputAudio oa, StringBuffer decoder) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag("Msg", "Name", "CUCommonMsgReq", "DomainRoad", oa.getDomainRoad());
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "GET", "Prio", this.getPriority(), "EPID",
				this.getEpid());
		parser.add_tag_parent(cmd, "DstRes", "Type", oa.resType, "Idx", oa.resIdx, "OptID", "CFG_OA_Decoder");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = tem.getBytes();
		DataWrapper response = new DataWrapper();
		int nRet = this.nc.requestWithResponse(request, this.tran++, (byte) E.PU, oa.puid().getBytes(), response);
		if (nRet == 0) {
			Node msg = this.getMsgNode(response.data, response.offset, response.length);
			if (msg == null) {
				nRet = E.eParseXML;
			} else {
				cmd = XMLParser.FindSubNode_1(msg, "Cmd");
				if (null != cmd) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if ("0".equals(nu_error)) {
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if (null == dstRes) {
							nRet = E.eParseXML;
						} else {
							// A DstRes without ErrorCode counts as success.
							String errorCode = XMLParser.getAttrVal(dstRes, "ErrorCode", "0");
							if ("0".equals(errorCode)) {
								Node param = XMLParser.FindSubNode_1(dstRes, "Param");
								if (null == param) {
									nRet = E.eParseXML;
								} else {
									// A Param without Value appends an empty string.
									String value = XMLParser.getAttrVal(param, "Value", "");
									decoder.append(value);
								}
							} else {
								nRet = CommonMethod.parseInt(errorCode, E.eParseXML);
							}

						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Sends the PTZ command named by optId without waiting. The four StartTurn directions get a
	 * Param with Degree 0; other commands get no Param. The tran is registered as E.OnPtzResponse,
	 * whose reply onResponseFetched only discards.
	 */
	public int ptzTurn(PTZ ptz, String optId) {
		int nRet;
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", ptz.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "PTZ", "Idx", ptz.resIdx, "OptID", optId);
		if (optId.equals("CTL_PTZ_StartTurnDown") || optId.equals("CTL_PTZ_StartTurnUp")
				|| optId.equals("CTL_PTZ_StartTurnLeft") || optId.equals("CTL_PTZ_StartTurnRight")) {
			parser.add_tag_parent(dstRes, "Param", "Degree", "0");
		}
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		// The handler is registered before sending so the callback finds it.
		this.tran2Method.put(this.tran, E.OnPtzResponse);
		this.tran2object.put(this.tran, ptz);
		nRet = this.nc.sendRequest(request, this.tran++, (byte) E.PU, ptz.puid().getBytes());
		return nRet;
	}

	/**
	 * Sends strSQL as the text of an ExecSQLReq to E.CUSTOM_DBI and waits for the answer. With
	 * ErrorCode 0, the SQLResult node is stored in rltOut[0], or null if the reply has none.
	 * rltOut must have at least one element.
	 */
	public int executeBusSQL(String strSQL, Node[] rltOut) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		int nRet;
		Node Msg = parser.addTag("Msg", "Name", "ExecSQLReq");
		parser.add_tag_parent_val(Msg, "SQL", strSQL);
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		nRet = this.nc.requestWithResponse(request, this.tran++, E.CUSTOM_DBI, new byte[E.dstIDLen], response);
		if (nRet == 0) {
			Node msg = this.getMsgNode(response.data, response.offset, response.length);
			if (msg == null) {
				nRet = E.eResponse;
			} else {
				Node resultNode = XMLParser.FindSubNode_1(msg, "Result");
				if (resultNode == null) {
					nRet = E.eResponse;
				} else {
					String errorCode = XMLParser.GetAttrVal(resultNode, "ErrorCode");
					// A nonzero code is returned when it is numeric, otherwise E.eResponse. A
					// missing Msg or Result also gives E.eResponse.
					if (!"0".equals(errorCode)) {
						nRet = E.eResponse;
						try {
							nRet = Integer.parseInt(errorCode);
						} catch (Exception ignore) {
						}
					} else {
						rltOut[0] = XMLParser.FindSubNode_1(msg, "SQLResult");
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Moves the PTZ to preset number nPos, without waiting, under the same handler id as ptzTurn.
	 */
	public int ptzMove(PTZ ptz, int nPos) {
		int nRet;
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", ptz.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "PTZ", "Idx", ptz.resIdx, "OptID",
				"CTL_PTZ_MoveToPresetPos");
		parser.add_tag_parent(dstRes, "Param", "PresetPos", nPos + "");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		this.tran2Method.put(this.tran, E.OnPtzResponse);
		this.tran2object.put(this.tran, ptz);
		nRet = this.nc.sendRequest(request, this.tran++, (byte) E.PU, ptz.puid().getBytes());
		return nRet;
	}

	/**
	 * Stores the current PTZ position as preset pos with name posName. With isBlock false the
	 * request is sent without registering a handler, so its reply reaches onResponseFetched with
	 * no handler id. In blocking mode the reply is checked in full.
	 */
	public int setPresetPos(PTZ ptz, String posName, int pos, boolean isBlock) {
		int nRet;
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag("Msg", "Name", "CUCommonMsgReq", "DomainRoad", ptz.getDomainRoad());
		Node cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid());
		Node dstRes = parser.add_tag_parent(cmd, "DstRes", "Type", ptz.type(), "Idx", ptz.resIdx, "OptID",
				"CTL_PTZ_SetPresetPos");
		parser.add_tag_parent(dstRes, "Param", "Name", posName, "PresetPos", pos + "");
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		// Nothing is entered in tran2Method or tran2object here.
		if (!isBlock) {
			nRet = nc.sendRequest(request, this.tran++, (byte) E.PU, ptz.puid().getBytes());
		} else {
			DataWrapper response = new DataWrapper();
			nRet = nc.requestWithResponse(request, this.tran++, (byte) E.PU, ptz.puid().getBytes(), response);
			if (nRet == 0) {
				nRet = E.eParseXML;
				Node cmdNode;
				Node msg = this.getMsgNode(response.data, response.offset, response.length);
				if (msg != null) {
					Node nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
					if (null != nodeTmp) {
						cmdNode = nodeTmp;

						String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
						if (nu_error != null && nu_error.equals("0")) {
							nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
							if (null == nodeTmp) {
								nRet = E.eParseXML;
							} else {
								String optID = XMLParser.GetAttrVal(nodeTmp, "OptID");
								// A reply for another operation is treated as a protocol breach
								// and thrown, not returned as a code.
								if (!"CTL_PTZ_SetPresetPos".equals(optID)) {
									throw new RuntimeException(
											String.format("%s (%s) should be %s", "OptID", optID, "CTL_PTZ_SetPresetPos"));
								}
								String errorCode = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
								if (null != errorCode && errorCode.equals("0"))
									nRet = 0;
								else {
									nRet = CommonMethod.parseInt(errorCode, E.eParseXML);
								}
							}
						} else {
							nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
						}
					}
				}
			}
		}

		return nRet;
	}

	private String getEpid() {
		return epid;
	}

	/**
	 * The priority string comes from the connection, so it is only available after login.
	 */
	public String getPriority() {
		return nc.priority();
	}

	/**
	 * Asks nc whether the connection is to a platform. Many methods choose their message form on
	 * this, and getMsgNode chooses the head length.
	 */
	public boolean isPlatform() {
		return nc.isPlatForm();
	}

	/**
	 * True only while logged in and when address, port, user and EPID all equal those of the last
	 * login, so a caller can tell whether this session already matches.
	 */
	public boolean sameOf(String address, int port, String username, String epid2) {
		return this.logined && address.equals(this.address) && port == this.port
				&& username.equals(this.username) && epid.equals(epid2);
	}

	/**
	 * NC calls this for replies to non-blocking requests. It removes the handler id registered
	 * under tran, logs the XML body, and runs the matching on... parser with the object removed
	 * from tran2object. The parsers' return codes are dropped here, so a result shows only as
	 * changes to the target object.
	 */
	@Override
	public void onResponseFetched(byte[] data, int offset, int length, int tran) {

		Integer methodID = this.tran2Method.remove(tran);
		// The body length comes from the message head, and the body starts nHeadLen bytes after
		// offset; this text is only logged.
		int len = MessageHead.getMsgLen(data, offset, length);
		int nHeadLen;
		if (isPlatform()) {
			nHeadLen = E.MSG_HEAD_LEN_PLATFORM;
		} else {
			nHeadLen = E.MSG_HEAD_LEN_PEERUNIT;
		}

		String sTemp = new String(data, offset + nHeadLen, len);
		log.info(sTemp);

		// A missing id becomes -1, so the switch never unboxes null and an unknown reply falls to
		// the default branch.
		switch (methodID != null ? methodID : -1) {
		case E.OnDomainNodesFethed: {
			DomainNode father = (DomainNode) this.tran2object.remove(tran);
			onDomainNodesFetched(father, data, offset, length);
		}
			break;
		case E.OnPeerUnitsFethed: {
			DomainNode dn = (DomainNode) this.tran2object.remove(tran);
			onPeerUnitsFetched(dn, data, offset, length);
		}
			break;
		case E.OnPeerUnitResFethed: {
			PeerUnit pu = (PeerUnit) this.tran2object.remove(tran);
			onPeerUnitResFetched(pu, data, offset, length);
		}
			break;
		case E.OnStartStreamResp: {
			ClientRes res = (ClientRes) this.tran2object.remove(tran);
			onRequestTokenResp(res, data, offset, length);
		}
			break;
		case E.OnPuidFetched: {
			PeerUnit pu = (PeerUnit) this.tran2object.remove(tran);
			onPuidFetched(pu, data, offset, length);
		}
			break;
		case E.OnPeerUnitsResFethed: {
		}
			break;
		case E.OnLogicGroupsFetched: {
			DomainNode father = (DomainNode) this.tran2object.remove(tran);
			onLogicGroupsFetched(father, data, offset, length);
		}
			break;
		case E.OnLogicGroupNodesFetched: {
			LogicGroup lg = (LogicGroup) this.tran2object.remove(tran);
			onLogicGroupNodesFetched(lg, data, offset, length);
		}
			break;
		case E.OnLogicGroupResesFetched: {
			LogicGroup lg = (LogicGroup) this.tran2object.remove(tran);
			onLogicGroupResesFetched(lg, data, offset, length);
		}
			break;
		case E.OnTokensFetched: {
			ClientRes res = (ClientRes) this.tran2object.remove(tran);
			onTokenFetched(res, data, offset, length);
		}
			break;
		case E.OnVodFileResponseFetched: {
			StorageRes res = (StorageRes) this.tran2object.remove(tran);
			// params is null here; onVodFileResponseFetched only touches it in push mode.
			onVodFileResponseFetched(res, data, offset, length, null);
		}
			break;
		case E.OnDownloadFileResponseFetched: {
			ClientRes res = (ClientRes) this.tran2object.remove(tran);
			onDownloadFileResponseFetched(res, data, offset, length);
		}
			break;
		case E.OnDelFileResponseFetched: {
			StoredFileInfo file = (StoredFileInfo) this.tran2object.remove(tran);
			onDeleteFileResponseFetched(file, data, offset, length);
		}
			break;
		// PTZ replies are not inspected; the registered PTZ object is just released.
		case E.OnPtzResponse:
			this.tran2object.remove(tran);
			break;
		// An unregistered or unknown id only drops any stored object and logs a warning.
		default: {
			this.tran2object.remove(tran);
			log.warning("unhandled respones fetched ! id : " + methodID);
		}
			break;
		}

	}
	
	
	/**
	 * Parses pushed messages only when an event callback is set. A Msg named Event becomes a
	 * CREvent with ID, Time, Level, source attributes and the Description node, and is handed to
	 * mEventCallback. Other messages are ignored.
	 */
	@Override
	public void onEventFetched(byte[] data, int offset, int length, int tran) {
		if (null != mEventCallback) {
			Node msg = this.getMsgNode(data, offset, length);
			if (null != msg) {
				// 检查消息名
				String msgName = XMLParser.getAttrVal(msg, "Name", null);
				if ("Event".equals(msgName)) {
					CREvent event = new CREvent();

					// ID
					Node id = XMLParser.FindSubNode_1(msg, "ID");
					event.mID = XMLParser.getNodeVal(id);

					// Time
					Node time = XMLParser.FindSubNode_1(msg, "Time");
					String strTime = XMLParser.getNodeVal(time);
					// Time is stored as an int parsed from the node text.
					event.mTime = Integer.parseInt(strTime);

					// Level
					Node lnde = XMLParser.FindSubNode_1(msg, "Level");
					String strLevel = XMLParser.getNodeVal(lnde);
					try {
						// A Level name that is not a CREvent.Level constant, or is missing, maps
						// to Unkown instead of failing.
						event.mLevel = CREvent.Level.valueOf(strLevel);
					} catch (Exception ignore) {
						event.mLevel = CREvent.Level.Unkown;
					}

					// Src
					Node snde = XMLParser.FindSubNode_1(msg, "Src");
					// SrcIDType is parsed as an int; the other source fields are kept as strings.
					event.mSrc.mSrcIDType = Integer.parseInt(XMLParser.GetAttrVal(snde, "SrcIDType"));
					event.mSrc.mSrcID = XMLParser.GetAttrVal(snde, "SrcID");
					event.mSrc.mResType = XMLParser.GetAttrVal(snde, "ResType");
					event.mSrc.mResIdx = XMLParser.GetAttrVal(snde, "ResIdx");
					event.mSrc.mResName = XMLParser.GetAttrVal(snde, "ResName");
					event.mSrc.mResDesc = XMLParser.GetAttrVal(snde, "ResDesc");

					// Desc
					Node dNode = XMLParser.FindSubNode_1(msg, "Description");
					event.mDesc = dNode;

					mEventCallback.onEventFetched(event);
				}
			} // if null != msg
		} // if null != mEventCallback
	}

	/**
	 * Creates one group-level LogicGroup per LogicGroup element, with its index, name and refresh
	 * data, and adds it under father. A missing Cmd returns 0 with nothing added.
	 */
	private int onLogicGroupsFetched(DomainNode father, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryLogicGroupInfo")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Vector<Node> lgs = new Vector<Node>();
						int count = XMLParser.FindSubNodes_1(cmd, "LogicGroup", lgs);
						for (int index = 0; index < count; index++) {
							Node lg = lgs.get(index);
							LogicGroup lgTemp = new LogicGroup();
							// Marks the entry as a whole group, not a node; the two
							// queryLogicGroupRes overloads check this flag.
							lgTemp.setNode(false);
							lgTemp.index = XMLParser.GetAttrVal(lg, "Index");
							lgTemp.name = XMLParser.GetAttrVal(lg, "Name");
							lgTemp.lastRefreshTime = XMLParser.GetAttrVal(lg, "LastRefreshTime");
							lgTemp.refreshInterval = XMLParser.GetAttrVal(lg, "RefreshInterval");
							father.addChild(lgTemp);
						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
					}
				} else {
					log.warning("optID should be CTL_CUI_QueryLogicGroupInfo, :" + optID);
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Each Node element becomes a LogicGroup with the group's index and its own NodeIndex. It is
	 * attached under the parent ClientAssist.findParent finds for ParentNode_Index.
	 */
	private int onLogicGroupNodesFetched(LogicGroup logicGroup, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryLogicGroupNode")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Vector<Node> lgns = new Vector<Node>();
						int totalNum = XMLParser.FindSubNodes_1(cmd, "Node", lgns);
						for (int num = 0; num < totalNum; num++) {
							Node lgn = lgns.get(num);
							LogicGroup lgTemp = new LogicGroup();
							// Children inherit the group index, so later node queries can name
							// both Index and NodeIndex.
							lgTemp.index = logicGroup.index;
							lgTemp.node_index = XMLParser.GetAttrVal(lgn, "Index");
							lgTemp.name = XMLParser.GetAttrVal(lgn, "Name");
							String parentNode_index = XMLParser.GetAttrVal(lgn, "ParentNode_Index");
							// If no parent is found for an entry, the method returns E.eParseXML
							// at once, and the entries before it stay attached.
							LogicGroup lgParent = ClientAssist.findParent(logicGroup, parentNode_index);
							if (lgParent == null) {
								return E.eParseXML;
							}
							lgParent.addChild(lgTemp);
						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
					}
				} else {
					log.warning("optID should be CTL_CUI_QueryLogicGroupNode, :" + optID);
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Each Res element becomes an InputVideo that remembers its logic-group parent. All of them
	 * are sorted together first, then each is appended at the end of its own parent's IV children,
	 * so every parent's cameras end up in sorted order.
	 */
	private int onLogicGroupResesFetched(LogicGroup logicGroup, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryLogicGroupResource")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Vector<Node> ivs = new Vector<Node>();
						int count = XMLParser.FindSubNodes_1(cmd, "Res", ivs);

						List<InputVideo> aVideos = new ArrayList<InputVideo>();
						for (int index = 0; index != count; index++) {
							Node lgn = ivs.get(index);
							String parentNode_index = XMLParser.GetAttrVal(lgn, "ParentNode_Index");
							// A whole group's answer holds the cameras of all its nodes, each for its node.
							LogicGroup lgParent = ClientAssist.findParent(logicGroup, parentNode_index);
							if (lgParent == null) {
								return E.eParseXML;
							}
							InputVideo iv = new InputVideo();
							iv.puid = XMLParser.GetAttrVal(lgn, "PUID");
							iv.name = XMLParser.GetAttrVal(lgn, "Name");
							iv.resIdx = XMLParser.GetAttrVal(lgn, "Idx");
							iv.desc = XMLParser.GetAttrVal(lgn, "Description");
							iv.enable = XMLParser.GetAttrVal(lgn, "Enable");
							iv.setLogicGroupParent(lgParent);
							aVideos.add(iv);
						}
						// One sort over the whole answer replaces a separate sort per parent.
						Collections.sort(aVideos);
						Iterator<InputVideo> it = aVideos.iterator();
						while (it.hasNext()) {
							InputVideo iv = it.next();
							LogicGroup lgParent = iv.getLogicGroupParent();
							// Inserting at the current IV count appends after cameras added
							// earlier.
							lgParent.addChildAt(lgParent.getChildren("IV").size(), iv);
						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eParseXML);
					}
				} else {
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * True while recvNotify is inside nc.recvNotify; logout waits on this object until it becomes
	 * false.
	 */
	private boolean m_bReceiveNotifyRunning;

	/**
	 * Sets father's name and description from SystemName and SystemDescription, and calls
	 * initChildDomain for each DomainRoad name. A reply without DomainRoadSets returns
	 * E.eParseXML.
	 */
	private int onDomainNodesFetched(DomainNode father, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryDomainRoad")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Node domainroadSets = XMLParser.FindSubNode_1(cmd, "DomainRoadSets");
						if (domainroadSets != null) {
							String name = XMLParser.GetAttrVal(domainroadSets, "SystemName");
							String desc = XMLParser.GetAttrVal(domainroadSets, "SystemDescription");
							father.name = name;
							father.desc = desc;

							Vector<Node> drs = new Vector<Node>();
							int num = XMLParser.FindSubNodes_1(domainroadSets, "DomainRoad", drs);
							// The loop runs from the last element to the first: roads A, B, C are
							// initialized as C, B, A.
							while (num != 0) {
								--num;
								Node dmRoad = drs.get(num);
								String domain = XMLParser.GetAttrVal(dmRoad, "Name");
								father.initChildDomain(domain);
							}
						} else {
							nRet = E.eParseXML;
						}
					} else {
						nRet = Integer.parseInt(nu_error);
					}
				} else {
					log.warning("optID should be CTL_CUI_QueryDomainRoad, :" + optID);
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Finds the top-level Msg element of a reply. The body starts nHeadLen bytes after offset,
	 * where the head size differs between platform and unit connections, and is len bytes long as
	 * read from the head. If no Msg is found, the buffer text is saved through Logger.save and
	 * null is returned; callers turn that into E.eParseXML or E.eResponse.
	 */
	private Node getMsgNode(byte[] data, int offset, int length) {
		int len = MessageHead.getMsgLen(data, offset, length);
		int nHeadLen;
		if (isPlatform()) {
			nHeadLen = E.MSG_HEAD_LEN_PLATFORM;
		} else {
			nHeadLen = E.MSG_HEAD_LEN_PEERUNIT;
		}
		// The logged text is converted from the whole data array, not only the body.
		String sTemp = CommonMethod.c2j(data);
		log.info(sTemp);
		// The body is parsed from the same bytes using the head offset and length.
		NodeList nodes = XMLParser.ParseBuffer(data, offset + nHeadLen, len);
		Node msg = null;
		if (nodes != null) {
			int num = nodes.getLength();
			// msg is reset to null for every top-level node that is not a Msg element, so a
			// trailing node of another kind can never be returned.
			for (int i = 0; i < num; i++) {
				msg = nodes.item(i);
				short type = msg.getNodeType();
				if (msg.getNodeName().equals("Msg") && type == Node.ELEMENT_NODE) {
					break;
				}else{
					msg = null;
				}
				
			}
		}
		if (msg == null) {
			Logger.save(sTemp);
		}
		return msg;
	}

	/**
	 * A platform reply (CTL_CUI_QueryPUIDSets) inserts each PUID under tempNode as a DomainNode. A
	 * unit reply (CFG_COMMONRES_Desc) describes the unit itself and fills tempNode as a PeerUnit.
	 */
	private int onPeerUnitsFetched(ClientNode tempNode, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				if (isPlatform()) {
					String optID = XMLParser.GetAttrVal(cmd, "OptID");
					if (optID != null && optID.equals("CTL_CUI_QueryPUIDSets")) {
						String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
						if (nu_error != null && nu_error.equals("0")) {
							Node puidSets = XMLParser.FindSubNode_1(cmd, "PUIDSets");
							if (puidSets != null) {
								Vector<Node> puids = new Vector<Node>();
								XMLParser.FindSubNodes_1(puidSets, "PUID", puids);
								Iterator<Node> it = puids.iterator();
								while (it.hasNext()) {
									Node pu = it.next();
									// The cast means a platform caller must pass a DomainNode.
									ClientAssist.insertSpecifiedPu((DomainNode) tempNode, pu);
								}
							}
						} else {
							nRet = Integer.parseInt(nu_error);
						}
					} else {
						log.warning("optID should be CTL_CUI_QueryPUIDSets, :" + optID);
						nRet = E.eResponse;
					}
				} else {
					// Unit replies carry the OptID on DstRes rather than on Cmd, so the check
					// order differs from the platform branch.
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if (dstRes != null) {
							String optID = XMLParser.GetAttrVal(dstRes, "OptID");
							if (optID != null && optID.equals("CFG_COMMONRES_Desc")) {
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (error != null && error.equals("0")) {
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (param != null) {
										Node res = XMLParser.FindSubNode_1(param, "Res");
										if (res != null) {
											String resType = XMLParser.GetAttrVal(res, "ResType");
											if (resType != null && resType.equals("SELF")) {
												// A unit reply always describes the connected
												// device, which is marked as an online ENC unit.
												PeerUnit pu = (PeerUnit) tempNode;
												pu.modelType = "ENC";
												pu.online = "1";
												pu.name = XMLParser.GetAttrVal(res, "Name");
												pu.desc = XMLParser.GetAttrVal(res, "Desc");
												pu.enable = XMLParser.GetAttrVal(res, "Enable");
												// An existing puid is kept. Otherwise the Res text
												// is used, and a missing one is stored as the text
												// "null", which getPuid treats as absent and fetches
												// with CFG_ST_PUID.
												if (pu.puid == null) {
													pu.puid = XMLParser.getNodeVal(res);
													if (pu.puid == null) {
														pu.puid = "" + null;
													}
												}
											} else {
												log.warning(
														"resType here should be SELF, but : " + resType);
											}
										}
									}
								} else if (error != null) {
									nRet = Integer.parseInt(error);
								} else {
									nRet = E.eResponse;
								}
							} else {
								// An unexpected OptID is only logged, and the result stays 0.
								log.warning(
										"optID here should be CFG_COMMONRES_Desc, but : " + optID);
							}

						}
					} else if (nu_error != null) {
						nRet = Integer.parseInt(nu_error);
					} else {
						nRet = E.eResponse;
					}
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Stores Param's Value as pu.puid after checking NUErrorCode, OptID CFG_ST_PUID and ErrorCode.
	 * A missing Param or Value gives E.eResponse and leaves puid unchanged.
	 */
	private int onPuidFetched(PeerUnit pu, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node nodeTmp;
			Node cmdNode;
			nodeTmp = XMLParser.FindSubNode_1(msg, "Cmd");
			if (nodeTmp != null) {
				cmdNode = nodeTmp;
				String nu_error = XMLParser.GetAttrVal(cmdNode, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					nodeTmp = XMLParser.FindSubNode_1(cmdNode, "DstRes");
					if (nodeTmp != null) {
						String optID = XMLParser.GetAttrVal(nodeTmp, "OptID");
						if (optID != null && optID.equals("CFG_ST_PUID")) {
							String error = XMLParser.GetAttrVal(nodeTmp, "ErrorCode");
							if (error != null && error.equals("0")) {
								Node param = XMLParser.FindSubNode_1(nodeTmp, "Param");
								if (param != null) {
									String puid = XMLParser.GetAttrVal(param, "Value");
									if (puid != null) {
										// The puid is overwritten only on full success.
										pu.puid = puid;
										nRet = 0;
									} else {
										nRet = E.eResponse;
									}
								} else {
									nRet = E.eResponse;
								}
							} else {
								nRet = Integer.parseInt(error);
							}
						} else {
							log.warning("optID should be CFG_ST_PUID, :" + optID);
							nRet = E.eResponse;
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Builds a new PeerUnit for each PUID element, last to first, with Online, PUID and Immitted,
	 * and marks its resources fetched. A SELF resource fills the unit's own name, description,
	 * index and enable. PTZ, IV, IA, OA, GPS and ODL each create the matching ClientNode subclass.
	 * The built unit then replaces, with sorted children, every String in param equal to its puid.
	 */
	private int onPeerUnitsResFetched(List<Serializable> param, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryPUIDRes")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {

						Vector<Node> puids = new Vector<Node>();
						int num = XMLParser.FindSubNodes_1(cmd, "PUID", puids);
						while (num != 0) {
							--num;
							Node puNode = puids.get(num);
							PeerUnit pu = new PeerUnit();

							pu.online = XMLParser.GetAttrVal(puNode, "Online");
							pu.puid = XMLParser.GetAttrVal(puNode, "PUID");
							pu.immitted = XMLParser.GetAttrVal(puNode, "Immitted");
							Vector<Node> reses = new Vector<Node>();
							int num1 = XMLParser.FindSubNodes_1(puNode, "Res", reses);

							// The unit is marked fetched before its children are added; it is not
							// handed out until the loop below.
							pu.setResourcesFetch(PeerUnit.STT_FETCHED);

							while (num1 != 0) {
								--num1;
								Node resource = reses.get(num1);
								String resType = XMLParser.GetAttrVal(resource, "Type");
								if ((resType != null && resType.equals("IV")) || resType.equals("IA")
										|| resType.equals("OA") || resType.equals("PTZ") || resType.equals("SELF")
										|| resType.equals("GPS") || resType.equals("ODL")) {

									String name = XMLParser.GetAttrVal(resource, "Name");
									String desc = XMLParser.GetAttrVal(resource, "Description");
									String resIdx = XMLParser.GetAttrVal(resource, "Idx");
									String enable = XMLParser.GetAttrVal(resource, "Enable");
									// SELF describes the unit, so it adds no child.
									if (resType.equals("SELF")) {
										pu.name = name;
										pu.desc = desc;
										pu.resIdx = resIdx;
										pu.enable = enable;
									} else {
										ClientNode res = null;
										if (resType.equals("PTZ")) {
											res = new PTZ();
										} else if (resType.equals("IV")) {
											res = new InputVideo();
										} else if (resType.equals("IA")) {
											res = new InputAudio();
										} else if (resType.equals("OA")) {
											res = new OutputAudio();
										} else if (resType.equals("GPS")) {
											res = new GPS();
										} else if (resType.equals("ODL")) {
											res = new OutputDigitalLine();
										}
										res.name = name;
										res.desc = desc;
										res.resIdx = resIdx;
										res.enable = enable;
										// Every child takes the unit's online flag, since the
										// reply gives none per resource.
										res.online = pu.online;
										pu.addChild(res);
									}
								}
							}

							// Each String equal to this puid is replaced in place by the built
							// unit; duplicates of one puid all get the same object.
							for (int index = 0; index < param.size(); index++) {
								Serializable serializable = param.get(index);
								if (serializable instanceof String) {
									String puid = (String) serializable;
									if (puid.equals(pu.puid())) {
										Collections.sort(pu.children());
										param.set(index, pu);
									}
								}
							}

							// Walks from the end and moves every remaining String to the front.
							// This runs once per answered unit: for example [s1, PU, s2] ends as
							// [s1, s2, PU], so puids without an answer gather ahead of the built
							// units.
							for (int i = param.size() - 1; i > -1; i--) {
								Serializable serializable = param.get(i);
								if (serializable instanceof String) {
									param.remove(i);
									param.add(0, serializable);
								}
							}

						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eResponse);
					}
				} else {
					log.warning("optID should be CTL_CUI_QueryPUIDRes, :" + optID);
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * For each returned PUID, finds the domain's SELF child with that puid, inserts each of its
	 * Res through ClientAssist.insertResources and marks it STT_FETCHED. Puids with no matching
	 * child are skipped.
	 */
	private int onPeerUnitsResFetched_domainNode(DomainNode domain, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID != null && optID.equals("CTL_CUI_QueryPUIDRes")) {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Vector<Node> puids = new Vector<Node>();
						int num = XMLParser.FindSubNodes_1(cmd, "PUID", puids);
						// PUIDs are processed last to first, so for one unit, the order resources
						// arrive in matches the order of the reply.
						while (num != 0) {
							--num;
							Node puNode = puids.get(num);
							String puid = XMLParser.GetAttrVal(puNode, "PUID");
							Iterator<ClientNode> it = domain.children().iterator();
							while (it.hasNext()) {
								ClientNode clientNode = it.next();
								if (clientNode.type() == "SELF") {
									PeerUnit peerUnit = (PeerUnit) clientNode;
									// Units with no puid must not be among the children here,
									// since puid() is dereferenced.
									if (peerUnit.puid().equals(puid)) {
										Vector<Node> reses = new Vector<Node>();
										XMLParser.FindSubNodes_1(puNode, "Res", reses);
										Iterator<Node> itRes = reses.iterator();
										while (itRes.hasNext()) {
											Node res = itRes.next();
											ClientAssist.insertResources(peerUnit, res);
										}
										// Marking fetched keeps getPeerUnitsRes(DomainNode) from
										// asking for this unit again.
										peerUnit.setResourcesFetch(ClientNode.STT_FETCHED);
									}

								}
							}
						}
					} else {
						nRet = CommonMethod.parseInt(nu_error, E.eResponse);
					}
				} else {
					log.warning("optID should be CTL_CUI_QueryPUIDRes, :" + optID);
					nRet = E.eResponse;
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * A platform reply takes Enable and Online from the PUID element and inserts its Res children
	 * into father. A unit reply takes name and description from the Station under Param and
	 * inserts its Res children. Resources are inserted in document order.
	 */
	private int onPeerUnitResFetched(PeerUnit father, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node resource;
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				if (isPlatform()) {
					String optID = XMLParser.GetAttrVal(cmd, "OptID");
					if (optID != null && optID.equals("CTL_CUI_QueryPUIDRes")) {
						String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
						if (nu_error != null && nu_error.equals("0")) {
							Node puid = XMLParser.FindSubNode_1(cmd, "PUID");
							if (puid != null) {
								father.enable = XMLParser.GetAttrVal(puid, "Enable");
								father.online = XMLParser.GetAttrVal(puid, "Online");
							}
							Vector<Node> resources = new Vector<Node>();
							XMLParser.FindSubNodes_1(puid, "Res", resources);
							// Starting at -1 and stopping at size - 1 visits indices 0 to size -
							// 1; an empty list runs no iteration, because -1 equals 0 - 1.
							int num = -1;
							while (num != resources.size() - 1) {
								num++;
								resource = resources.get(num);
								ClientAssist.insertResources(father, resource);
							}
						} else {
							nRet = Integer.parseInt(nu_error);
						}
					} else {
						log.warning("optID should be CTL_CUI_QueryPUIDRes, :" + optID);
						nRet = E.eResponse;
					}
				} else {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")) {
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if (dstRes != null) {
							String optID = XMLParser.GetAttrVal(dstRes, "OptID");
							if (optID != null && optID.equals("CFG_ST_ResDescSets")) {
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (error != null && error.equals("0")) {
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (param != null) {
										// The unit's own name and description come from Station
										// rather than from a SELF resource.
										Node stt = XMLParser.FindSubNode_1(param, "Station");
										String fname = XMLParser.GetAttrVal(stt, "Name");
										String fdesc = XMLParser.GetAttrVal(stt, "Desc");
										father.name = fname;
										father.desc = fdesc;
										Vector<Node> resources = new Vector<Node>();
										XMLParser.FindSubNodes_1(stt, "Res", resources);
										int num = -1;
										while (num != resources.size() - 1) {
											num++;
											resource = resources.get(num);
											ClientAssist.insertResources(father, resource);
										}
									}
								} else if (error != null) {
									nRet = Integer.parseInt(error);
								} else {
									nRet = E.eResponse;
								}
							} else {
								log.warning(
										"optID here should be CFG_ST_ResDescSets, but : " + optID);
							}

						}
					} else if (nu_error != null) {
						nRet = Integer.parseInt(nu_error);
					} else {
						nRet = E.eResponse;
					}
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	/**
	 * Shared by every stream-token request. DstRes needs ErrorCode 0 and some Type; then Param's
	 * IP (or the login address when bFixedAddr is set), Port and Token go to the resource through
	 * setIpPortToken. A missing Param gives E.eParseXML.
	 */
	private int onRequestTokenResp(ClientRes resource, byte[] data, int offset, int length) {
		int nRet = 0;
		Node msg = this.getMsgNode(data, offset, length);
		if (msg != null) {
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null) {
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")) {
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (dstRes != null) {
						String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
						if (null != errorCode && errorCode.equals("0")) {
							String type = XMLParser.GetAttrVal(dstRes, "Type");
							if (null != type) {
								Node param = XMLParser.FindSubNode_1(dstRes, "Param");
								if (param != null) {
									String s;
									if (this.bFixedAddr)
										s = address;
									else
										s = XMLParser.GetAttrVal(param, "IP");
									// A missing or non-numeric Port becomes -1 rather than failing
									// the call.
									int port = CommonMethod.parseInt(XMLParser.GetAttrVal(param, "Port"), -1);
									String token = XMLParser.GetAttrVal(param, "Token");
									resource.setIpPortToken(s, port, token);
								} else {
									nRet = E.eParseXML;
								}
							} else {
								nRet = E.eResponse;
							}
						} else {
							nRet = Integer.parseInt(errorCode);
						}
					} else {
						nRet = E.eResponse;
					}
				} else {
					nRet = Integer.parseInt(nu_error);
				}
			}
		} else {
			nRet = E.eParseXML;
		}
		return nRet;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Chooses by resource class. Input video goes through requestIVToken. Input audio, GPS and
	 * output audio go through the full requestToken as a REALTIME stream in AUTO mode. Anything
	 * else asks the scheduler for one token through getToken.
	 */
	public int requestToken(ClientRes res) {
		int nRet;
		if (res instanceof InputVideo) {
			InputVideo inputVideo = (InputVideo) res;
			nRet = requestIVToken(inputVideo);
		} else if (res instanceof InputAudio) {
			nRet = requestToken(res, "REALTIME", "AUTO", null, 0, 0, null);
		} else if (res instanceof GPS) {
			nRet = requestToken(res, "REALTIME", "AUTO", null, 0, 0, null);
		} else if (res instanceof OutputAudio) {
			nRet = requestToken(res, "REALTIME", "AUTO", null, 0, 0, null);
		} else {
			nRet = getToken(res, 1);
		}
		return nRet;
	}

	/**
	 * Platform only, otherwise RuntimeException. It sends the P2P talk request as a custom event
	 * to cuid, carrying this client's own CUID. It is non-blocking, and no handler is registered
	 * for the reply.
	 */
	public int requestP2P(String cuid) {
		if (!this.isPlatform()) {
			throw new RuntimeException();
		}
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		// The event is built by ClientAssist from the target, the event name and the trailing
		// name/value pairs.
		ClientAssist.formatCustomEvent(parser, String.valueOf(153), cuid,
				"EVT_CUSTOM_CU_REQUST_P2P_TALK", false, null, "CUID", getCUID());
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		byte dst = E.CUI;
		byte[] dstId = new byte[E.dstIDLen];
		return nc.sendRequest(request, tran++, dst, dstId);
	}

	/**
	 * Answers a P2P talk request from cuid, with Accept sent as the text true or false, in the
	 * same non-blocking form as requestP2P.
	 */
	public int responseP2P(String cuid, boolean accept) {
		if (!this.isPlatform()) {
			throw new RuntimeException();
		}
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		ClientAssist.formatCustomEvent(parser, String.valueOf(153), cuid,
				"EVT_CUSTOM_CU_RESPONSE_P2P_TALK", false, null, "CUID", getCUID(), "Accept", String.valueOf(accept));
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		byte dst = E.CUI;
		byte[] dstId = new byte[E.dstIDLen];
		return nc.sendRequest(request, tran++, dst, dstId);
	}

	/**
	 * On a platform without p2pMode, the scheduler starts the stream. A TRANSCODE stream type then
	 * adds resolution, bit rate, frame rate, algorithm and profile from the stream parameters.
	 * Otherwise the unit is asked directly for a REALTIME pull stream, whatever param.streamType
	 * says. ObjSets naming the camera is added in both cases.
	 */
	private int requestIVToken(InputVideo inputVideo) {
		ClientRes.RequestStreamParam param = inputVideo.getRequestStreamParam();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", inputVideo.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL", "Prio", this.getPriority(), "EPID", this.getEpid());
		Node DstRes;
		boolean isP2P = param.p2pMode;
		if (isPlatform() && ! isP2P) {
			DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF", "Idx", inputVideo.resIdx, "OptID",
					"CTL_SCHEDULER_StartStream");
			// Only TRANSCODE needs the encoding fields, so other stream types send just type and
			// mode.
			if (param.streamType.equals("TRANSCODE")) {
				parser.add_tag_parent(DstRes, "Param", "StreamType", param.streamType, "StreamTranMode", "AUTO",
						"Resolution", param.resolution.toString(), "BitRate", param.bps + "", "FrameRate",
						param.fps + "", "Alg", param.encodeAlg, "Profile", inputVideo.getProfile().toString());
			} else {
				parser.add_tag_parent(DstRes, "Param", "StreamType", param.streamType, "StreamTranMode", "AUTO");
			}
		} else {
			// A direct request always asks for REALTIME.
			DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "IV", "Idx", inputVideo.resIdx, "OptID",
					"CTL_COMMONRES_StartStream_PullMode");
			parser.add_tag_parent(DstRes, "Param", "StreamType", "REALTIME", "StreamTranMode", "AUTO");
		}

		Node ObjSets = parser.add_tag_parent(Msg, "ObjSets");
		parser.add_tag_parent(ObjSets, "Res", "ObjType", "151", "ObjID", inputVideo.puid(), "Type", inputVideo.type(),
				"Idx", inputVideo.resIdx);

		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		DataWrapper response = new DataWrapper();
		byte dst = E.Dispatcher_Scheduler;
		byte[] dstId = new byte[E.dstIDLen];
		// This is the negation of the branch condition above, (isPlatform() && !p2pMode), so a
		// direct request goes to the unit by puid and a scheduler request to the dispatcher.
		if (param.p2pMode || !isPlatform()) {
			dst = (byte) E.PU;
			dstId = inputVideo.puid().getBytes();
		}
		int nRet = nc.requestWithResponse(request, tran++, dst, dstId, response);
		if (nRet == 0) {
			nRet = onRequestTokenResp(inputVideo, response.data, response.offset, response.length);
		}

		return nRet;
	}

	public int id() {
		return id;
	}

	/**
	 * Tells NC whether this client wants events, which is true only after a callback has been set.
	 */
	@Override
	public boolean isHandleEvent() {
		return null != mEventCallback;
	}
	
	

	/**
	 * When null, onEventFetched ignores every pushed message.
	 */
	private CREvent.EventFetchedCallback mEventCallback;

	/**
	 * Passing null switches event handling off again.
	 */
	public void setEventFetchedCallback(CREvent.EventFetchedCallback callback) {
		mEventCallback = callback;
	}

	/**
	 * Logs and sends the parser's XML, and advances tran like every other request. A null dstID
	 * becomes a blank id of E.dstIDLen bytes; otherwise the id's bytes are used.
	 */
	private int requestWithResponse(XMLParser parser,DataWrapper response, byte dstType,String dstID){
		String tem = parser.toString();
		log.info(tem);
		byte[] request = parser.toString().getBytes();
		byte[] bs = dstID == null ? new byte[E.dstIDLen] : dstID.getBytes();
		return this.nc.requestWithResponse(request, tran++, dstType, bs, response);
	}
	
	/**
	 * Asks for CTL_CUI_QueryOnlineUsers and appends one CRUser per OnlineUser element under the
	 * node parseCustomResponseHeader leaves in nodes[0]. users is appended to, not cleared, and
	 * keeps any earlier entries on failure.
	 */
	public int getOnlineUser(List<CRUser>  users){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		ClientAssist.formatCustomRequestHeader(parser, -1, null, "CTL_CUI_QueryOnlineUsers");
		DataWrapper response = new DataWrapper();
		

		int result = requestWithResponse(parser, response, (byte) 0x05, null);
		if (result == 0) {
			Node msg = this.getMsgNode(response.data, response.offset, response.length);
			if (msg == null) {
				result = E.eParseXML;
			} else {
				Node[] nodes = new Node[1];
				nodes[0] = msg;
				// The one-element array lets the header check hand back the node whose OnlineUser
				// children are read next.
				result = ClientAssist.parseCustomResponseHeader(nodes,"CTL_CUI_QueryOnlineUsers");
				if (result == 0) {
					Node cmd = nodes[0];
					Vector<Node> usrs = new Vector<Node>();
					int count = XMLParser.FindSubNodes_1(cmd, "OnlineUser", usrs);
					for (int i = 0; i < count; i++) {
						CRUser user = ClientAssist.parseOnlineUser(usrs.get(i));
						users.add(user);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The CUID comes from the connection, so it is available only after login.
	 */
	public String getCUID() {
		return nc.getCUID();
	}

	/**
	 * Declares the same two event methods CRClient overrides from NCCallback, but CRClient is not
	 * declared to implement it.
	 */
	public static interface EventCallback {
		boolean isHandleEvent();

		void onEventFetched(byte[] data, int offset, int length, int tran);
	}
}
