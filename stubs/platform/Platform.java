/*
 * Stand-in for the video platform the SDK (client, nc, dc) logs in to: a server that commands
 * cameras and can't be had here. It listens on loopback, on free ports, and serves what its
 * description file (stubs/platform/platform.xml) holds:
 * - control port: the login as NC.create2 makes it (POST .../CUIServer, the 32-byte challenge, the
 *   MD5 answer checked against the user's password, the session parameters), then framed XML
 *   requests (common.MessageHead, 80-byte head, or 28 bytes when the description names in Direct
 *   the unit whose direct session it answers; DES when it says Crypt="1") answered by OptID:
 *   domains, units and their resources, the direct unit's description, logic groups, online
 *   users, stream tokens, stored files and their deletion, the recordings of a unit's own storage
 *   (SG, through CTL_SG_TransparenceCom), replay and PTZ commands (those are logged per PTZ, see
 *   ptzLog); when a live stream starts it pushes the events the description lists for that
 *   resource (messageType 3);
 * - data port: POST /DispatchServer.cgi with a token, the status byte, then 8-byte-headed packages
 *   of frames (48-byte frame head, then a stream generated from the camera, microphone or file and
 *   the frame number), key frame first; a replay ends with the empty end mark.
 * Sessions, requests and streams are bounded; close() ends them all.
 */
package platform;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import c7.DCAssist;
import common.E;
import common.MessageHead;
import util.CommonMethod;
import util.DES;
import util.MD5;
import util.XMLParser;

public class Platform implements Closeable {
	public static final String DESCRIPTION = "stubs/platform/platform.xml";
	/** login refusals, as NC adds them to its base: user unknown, wrong password */
	static final int NO_USER = 1, WRONG_PASSWORD = 6;
	static final String UNSUPPORTED = "8707", NOT_FOUND = "16469";
	static final int MAX_REQUESTS = 100000, MAX_BODY = 1 << 20, LIVE_SECONDS = 600;
	/** the command of a unit storage's (SG) recording query and answer, common.RecordLinkFile */
	static final int RECORDS = 0x10014;

	private final Element root;
	private final ServerSocket control, data;
	private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	private final Map<String, Stream> tokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> streamRequests = new ConcurrentHashMap<>();
	private final Map<String, List<String>> ptz = new ConcurrentHashMap<>();
	private final List<String[]> online = Collections.synchronizedList(new ArrayList<>());
	private final SecureRandom random = new SecureRandom();
	private volatile boolean closed;

	/**
	 * What a token streams: a live camera (type 1) or microphone (2), file null, or a stored file
	 * from offset seconds on.
	 */
	static class Stream {
		String seed;
		byte type = 1;
		int width = 352, height = 288, fps = 8, bps = 256, offset;
		Element file;
	}

	private Platform(File description) throws Exception {
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(description).getDocumentElement();
		InetAddress lo = InetAddress.getLoopbackAddress();
		control = new ServerSocket(0, 50, lo);
		data = new ServerSocket(0, 50, lo);
		accept(control, true);
		accept(data, false);
	}

	public static Platform start(File description) throws Exception {
		return new Platform(description);
	}

	/** The loopback address both ports listen on. */
	public String host() {
		return control.getInetAddress().getHostAddress();
	}

	public int controlPort() {
		return control.getLocalPort();
	}

	private int dataPort() {
		return data.getLocalPort();
	}

	/** The PTZ commands (OptIDs) the camera's PTZ got, in order. */
	public List<String> ptzLog(String puid, int idx) {
		return ptz.getOrDefault(puid + ":" + idx, Collections.emptyList());
	}

	/** The Param of the last live stream request for the camera, e.g. Resolution, BitRate. */
	public Map<String, String> streamRequest(String puid, int idx) {
		return streamRequests.get(puid + ":" + idx);
	}

	@Override
	public void close() {
		closed = true;
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException ignore) {
			}
		}
		try {
			control.close();
			data.close();
		} catch (IOException ignore) {
		}
	}

	private void accept(ServerSocket server, boolean isControl) {
		Thread t = new Thread(() -> {
			while (!closed) {
				try {
					Socket s = server.accept();
					open.add(s);
					Thread w = new Thread(() -> {
						try {
							if (isControl) {
								serveControl(s);
							} else {
								serveData(s);
							}
						} catch (Exception ignore) {
							// the peer left or the platform closed
						} finally {
							open.remove(s);
							try {
								s.close();
							} catch (IOException ignore) {
							}
						}
					}, isControl ? "platform-session" : "platform-stream");
					w.setDaemon(true);
					w.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "platform-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Reads an HTTP request head and its form body. */
	private static Map<String, String> readPost(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0 || head.size() > 4096) {
				throw new IOException("bad request");
			}
			head.write(b);
		}
		int len = 0;
		for (String line : head.toString("ISO-8859-1").split("\r\n")) {
			if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
				len = Integer.parseInt(line.substring(15).trim());
			}
		}
		byte[] body = new byte[Math.min(len, 4096)];
		new DataInputStream(in).readFully(body);
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private void serveControl(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		Map<String, String> form = readPost(in);
		Element user = null;
		for (Element u : kids(root, "User")) {
			if (u.getAttribute("Name").equals(form.get("UserID")) && u.getAttribute("EPID").equals(form.get("EPID"))) {
				user = u;
			}
		}
		if (user == null) {
			out.write(ByteBuffer.allocate(4).putInt(NO_USER).array());
			return;
		}
		byte[] challenge = new byte[32];
		random.nextBytes(challenge);
		out.write(ByteBuffer.allocate(36).putInt(0).put(challenge).array());
		byte[] answer = new byte[16];
		in.readFully(answer);
		byte[] pwd = MD5.encrypt(user.getAttribute("Password").getBytes(StandardCharsets.UTF_8));
		byte[] hash = MD5.encrypt(cat(challenge, pwd));
		if (!Arrays.equals(answer, hash)) {
			out.write(ByteBuffer.allocate(4).putInt(WRONG_PASSWORD).array());
			return;
		}
		byte[] key = "1".equals(root.getAttribute("Crypt")) ? Arrays.copyOf(MD5.encrypt(cat(hash, pwd)), 8) : null;
		boolean direct = root.hasAttribute("Direct");
		String cuid = String.format("CU%010d", online.size() + 1);
		ByteBuffer param = ByteBuffer.allocate(48).putInt(0).putInt(40);
		param.putShort(Short.parseShort(root.getAttribute("AliveInterval")));
		param.putShort(Short.parseShort(root.getAttribute("ConnectTimeOut")));
		param.put((byte) (direct ? 0 : 1)).put((byte) (key != null ? 1 : 0)).put(Byte.parseByte(user.getAttribute("Priority"))).put((byte) 0);
		param.putInt(online.size()).put(Arrays.copyOf(cuid.getBytes(StandardCharsets.US_ASCII), 28));
		out.write(param.array());
		String[] me = { cuid, form.get("UserID"), form.get("ClientType"), "" + System.currentTimeMillis() / 1000,
				s.getInetAddress().getHostAddress(), "" + s.getPort() };
		online.add(me);
		try {
			for (int n = 0; n < MAX_REQUESTS && !closed; n++) {
				byte[] head = new byte[direct ? E.MSG_HEAD_LEN_PEERUNIT : E.MSG_HEAD_LEN_PLATFORM];
				in.readFully(head);
				MessageHead h = new MessageHead(!direct);
				MessageHead.parse_head(ByteBuffer.wrap(head), h);
				if (!h.assertBasic() || h.msgLen > MAX_BODY) {
					return;
				}
				if (h.packageType == 2) {
					send(out, direct, 2, 2, 0, null, null);
					continue;
				}
				byte[] body = new byte[h.msgLen];
				in.readFully(body);
				if (h.crypt == 1 && key != null) {
					DES.getNativeInstance(key).nativeDec(body, 0, body.length);
				}
				String dst = direct ? root.getAttribute("Direct") : CommonMethod.c2j(Arrays.copyOfRange(head, 28, 76));
				Node msg = first(XMLParser.ParseBuffer(body, 0, body.length), "Msg");
				List<Element> events = new ArrayList<>();
				if (msg != null) {
					send(out, direct, 1, 2, h.tranNO, answer((Element) msg, dst, events), key);
				}
				for (Element e : events) {
					send(out, direct, 1, 3, 0, event(e), key);
				}
			}
		} finally {
			online.remove(me);
		}
	}

	/**
	 * Sends a response or event (packageType 1, messageType 2 or 3) or a keepalive (packageType 2),
	 * the body XML padded with NUL to 8, under the head of a direct session or of the platform.
	 */
	private static void send(OutputStream out, boolean direct, int packType, int msgType, int tran, String xml, byte[] key)
			throws IOException {
		byte[] x = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
		int len = xml == null ? 0 : (x.length + 8) / 8 * 8;
		ByteBuffer b = ByteBuffer.allocate((direct ? E.MSG_HEAD_LEN_PEERUNIT : E.MSG_HEAD_LEN_PLATFORM) + len);
		new MessageHead(!direct).build_head(b, key != null && len > 0, (byte) packType, (byte) msgType, tran, len, (byte) 5, null);
		b.put(x);
		if (key != null && len > 0) {
			b.position(direct ? E.MSG_HEAD_LEN_PEERUNIT : E.MSG_HEAD_LEN_PLATFORM);
			DES.encrypt(b, key);
		}
		synchronized (out) {
			out.write(b.array());
		}
	}

	/** The response to msg; events gets the events that the request sets off. */
	private String answer(Element msg, String dst, List<Element> events) {
		XMLParser p = new XMLParser();
		p.setEncoder("utf-8");
		Element cmd = kid(msg, "Cmd");
		if (kid(cmd, "DstRes") == null && !"CUCustomMsgReq".equals(msg.getAttribute("Name"))) {
			p.add_tag_parent(p.addTag1("Msg", "Name", "CUCommonMsgRsp"), "Cmd", "NUErrorCode", UNSUPPORTED);
		} else if ("CUCustomMsgReq".equals(msg.getAttribute("Name"))) {
			String opt = cmd.getAttribute("OptID");
			Node c = p.add_tag_parent(p.addTag1("Msg", "Name", "CUCustomMsgRsp"), "Cmd", "Type", "CTL", "OptID", opt, "NUErrorCode", "0");
			if (!custom(p, c, opt, cmd)) {
				p.appendAttrValues(c, "NUErrorCode", UNSUPPORTED);
			}
		} else {
			Element dstRes = kid(cmd, "DstRes");
			Element param = kid(dstRes, "Param");
			Element obj = kid(kid(msg, "ObjSets"), "Res");
			Node c = p.add_tag_parent(p.addTag1("Msg", "Name", "CUCommonMsgRsp"), "Cmd", "Type", cmd.getAttribute("Type"), "NUErrorCode", "0");
			Node d = p.add_tag_parent(c, "DstRes", "Type", dstRes.getAttribute("Type"), "Idx", dstRes.getAttribute("Idx"), "OptID",
					dstRes.getAttribute("OptID"), "ErrorCode", "0");
			String err = common(p, d, dstRes, param, obj, dst, events);
			p.appendAttrValues(d, "ErrorCode", err);
		}
		return p.toString();
	}

	/** Answers a CUCustomMsgReq into Cmd c; false when the OptID is not served. */
	private boolean custom(XMLParser p, Node c, String opt, Element cmd) {
		switch (opt) {
		case "CTL_CUI_QueryDomainRoad": {
			Node sets = p.add_tag_parent(c, "DomainRoadSets", "SystemName", root.getAttribute("SystemName"), "SystemDescription",
					root.getAttribute("SystemDescription"));
			for (Element d : kids(root, "Domain")) {
				p.add_tag_parent(sets, "DomainRoad", "Name", d.getAttribute("Name"));
			}
			return true;
		}
		case "CTL_CUI_QueryPUIDSets": {
			String road = kid(cmd, "PUIDSets").getAttribute("DomainRoad");
			Node sets = p.add_tag_parent(c, "PUIDSets");
			for (Element pu : kids(root, "PU")) {
				if (pu.getAttribute("Domain").equals(road)) {
					Node n = p.add_tag_parent_val(sets, "PUID", pu.getAttribute("PUID"));
					p.appendAttrValues(n, "ResType", "SELF", "ModelType", pu.getAttribute("ModelType"), "ResIdx", "0", "Name",
							pu.getAttribute("Name"), "Description", pu.getAttribute("Name"), "Enable", attr(pu, "Enable", "1"), "Online",
							attr(pu, "Online", "1"));
				}
			}
			return true;
		}
		case "CTL_CUI_QueryPUIDRes":
			for (Element id : kids(cmd, "PUID")) {
				Element pu = unit(id.getTextContent().trim());
				if (pu != null) {
					Node n = p.add_tag_parent(c, "PUID", "PUID", pu.getAttribute("PUID"), "Online", attr(pu, "Online", "1"),
							"Enable", attr(pu, "Enable", "1"), "Immitted", attr(pu, "Immitted", "1"));
					for (Element r : kids(pu, "Res")) {
						p.add_tag_parent(n, "Res", "Type", r.getAttribute("Type"), "Idx", r.getAttribute("Idx"), "Name",
								r.getAttribute("Name"), "Description", r.getAttribute("Name"), "Enable", attr(r, "Enable", "1"));
					}
				}
			}
			return true;
		case "CTL_CUI_QueryLogicGroupInfo":
			for (Element g : kids(root, "LogicGroup")) {
				p.add_tag_parent(c, "LogicGroup", "Index", g.getAttribute("Index"), "Name", g.getAttribute("Name"), "LastRefreshTime",
						"0", "RefreshInterval", "0");
			}
			return true;
		case "CTL_CUI_QueryLogicGroupNode":
		case "CTL_CUI_QueryLogicGroupResource": {
			Element q = kid(cmd, "LogicGroup");
			boolean all = !q.hasAttribute("NodeIndex");
			for (Element g : kids(root, "LogicGroup")) {
				if (!g.getAttribute("Index").equals(q.getAttribute("Index"))) {
					continue;
				}
				for (Element node : kids(g, "Node")) {
					boolean nodes = opt.endsWith("Node");
					String parent = node.getAttribute(nodes ? "Parent" : "Index");
					if (!all && !parent.equals(q.getAttribute("NodeIndex"))) {
						continue;
					}
					if (nodes) {
						p.add_tag_parent(c, "Node", "Index", node.getAttribute("Index"), "Name", node.getAttribute("Name"),
								"ParentNode_Index", parent);
					}
					for (Element r : nodes ? Collections.<Element>emptyList() : kids(node, "Res")) {
						Element res = res(r.getAttribute("PUID"), "IV", r.getAttribute("Idx"));
						p.add_tag_parent(c, "Res", "ParentNode_Index", parent, "PUID", r.getAttribute("PUID"), "Idx",
								r.getAttribute("Idx"), "Name", res != null ? res.getAttribute("Name") : "", "Description", "",
								"Enable", res != null ? attr(res, "Enable", "1") : "0");
					}
				}
			}
			return true;
		}
		case "CTL_CUI_QueryOnlineUsers":
			synchronized (online) {
				for (String[] u : online) {
					p.add_tag_parent(c, "OnlineUser", "CUID", u[0], "Identity", u[1], "ClientType", u[2], "OnlineDateTime", u[3],
							"SourceIP", u[4], "SourcePort", u[5], "ValidationType", "Password");
				}
			}
			return true;
		default:
			return false;
		}
	}

	/** Answers a CUCommonMsgReq into DstRes d; returns its ErrorCode. */
	private String common(XMLParser p, Node d, Element dstRes, Element param, Element obj, String dst, List<Element> events) {
		String opt = dstRes.getAttribute("OptID");
		String idx = dstRes.getAttribute("Idx");
		if (opt.equals("CTL_SCHEDULER_StartStream")) {
			String type = obj == null ? "" : obj.getAttribute("Type");
			Element source = type.matches("IV|IA") ? res(obj.getAttribute("ObjID"), type, obj.getAttribute("Idx")) : null;
			if (source == null || param == null) {
				return NOT_FOUND;
			}
			Map<String, String> req = attrs(param);
			String camera = obj.getAttribute("ObjID") + ":" + obj.getAttribute("Idx");
			streamRequests.put(camera, req);
			Stream st = new Stream();
			st.seed = camera;
			st.type = (byte) (type.equals("IA") ? 2 : 1);
			// The events sent here are only the ones the description lists under this resource.
			// They are pushed once, right after the response that starts the stream. On the real
			// platform, events come from what the unit detects, and they arrive whenever it
			// happens.
			events.addAll(kids(source, "Event"));
			if ("TRANSCODE".equals(req.get("StreamType"))) {
				int[] size = size(req.get("Resolution"));
				st.width = size[0];
				st.height = size[1];
				st.fps = Math.max(1, CommonMethod.parseInt(req.get("FrameRate"), st.fps));
				st.bps = Math.max(16, CommonMethod.parseInt(req.get("BitRate"), st.bps));
			}
			p.add_tag_parent(d, "Param", "IP", data.getInetAddress().getHostAddress(), "Port", "" + dataPort(), "Token", token(st));
		} else if (opt.equals("CTL_SCHEDULER_RequestTokenSets")) {
			if (obj == null || res(obj.getAttribute("ObjID"), obj.getAttribute("Type"), obj.getAttribute("Idx")) == null) {
				return NOT_FOUND;
			}
			Node t = p.add_tag_parent(d, "Param");
			p.appendAttrValues(p.add_tag_parent_val(t, "Token", token(new Stream())), "IP", data.getInetAddress().getHostAddress(), "Port",
					"" + dataPort());
		} else if (opt.equals("CTL_SC_QueryFiles")) {
			Element sc = res(dst, "SC", idx);
			if (sc == null || obj == null) {
				return NOT_FOUND;
			}
			long from = Long.parseLong(param.getAttribute("BeginTime")), to = Long.parseLong(param.getAttribute("EndTime"));
			int skip = CommonMethod.parseInt(param.getAttribute("Offset"), 0), count = CommonMethod.parseInt(param.getAttribute("Cnt"), 0);
			Node list = p.add_tag_parent(p.add_tag_parent(d, "Param"), "Res");
			for (Element f : kids(sc, "File")) {
				long b = Long.parseLong(f.getAttribute("BeginTime")), e = Long.parseLong(f.getAttribute("EndTime"));
				if (f.getAttribute("PUID").equals(obj.getAttribute("ObjID")) && f.getAttribute("Idx").equals(obj.getAttribute("Idx"))
						&& b <= to && e >= from && skip-- <= 0 && count-- > 0) {
					Node n = p.add_tag_parent(list, "File", "Name", f.getAttribute("Name"), "Path", f.getAttribute("Path"), "Size",
							attr(f, "Size", "" + (e - b) * new Stream().bps * 125), "BeginTime", "" + b, "EndTime", "" + e);
					p.add_tag_parent_val(n, "Reason", f.getAttribute("Reason"));
				}
			}
		} else if (opt.equals("CTL_SG_TransparenceCom")) {
			Element sg = res(dst, "SG", idx);
			ByteBuffer q = sg == null || param == null ? null : ByteBuffer.wrap(Base64.getMimeDecoder().decode(param.getAttribute("ReqData")));
			if (q == null || q.limit() < 20 || q.getInt(0) != RECORDS) {
				return NOT_FOUND;
			}
			List<Element> found = new ArrayList<>();
			for (Element r : kids(sg, "Record")) {
				if (Long.parseLong(r.getAttribute("BeginTime")) <= q.getInt(12) && Long.parseLong(r.getAttribute("EndTime")) >= q.getInt(8)) {
					found.add(r);
				}
			}
			ByteBuffer a = ByteBuffer.allocate(12 + 12 * found.size()).putInt(RECORDS).putInt(0).putInt(12);
			for (Element r : found) {
				a.putInt(Integer.parseInt(r.getAttribute("BeginTime"))).putInt(Integer.parseInt(r.getAttribute("EndTime")));
				a.putShort(Short.parseShort(r.getAttribute("Rate"))).putShort((short) 0);
			}
			p.add_tag_parent(d, "Param", "RspData", Base64.getEncoder().encodeToString(a.array()));
		} else if (opt.equals("CTL_SC_DelFile")) {
			Element sc = res(dst, "SC", idx), del = kid(param, "File");
			Element f = sc == null || del == null ? null : file(sc, del.getAttribute("Path") + del.getAttribute("Name"));
			if (f == null) {
				return NOT_FOUND;
			}
			// Deletion changes only the description that this instance holds in memory. The
			// description file stays as it is, so the next start serves the file again. The real
			// platform removes the stored recording itself.
			sc.removeChild(f);
		} else if (opt.equals("CTL_SC_VODFile")) {
			Element sc = res(dst, "SC", idx);
			Stream st = tokens.get(param.getAttribute("Token"));
			if (sc == null || st == null) {
				return NOT_FOUND;
			}
			st.file = file(sc, param.getAttribute("Name"));
			if (st.file == null) {
				return NOT_FOUND;
			}
			st.seed = param.getAttribute("Name");
			st.offset = CommonMethod.parseInt(param.getAttribute("StartTime"), 0);
			p.add_tag_parent(d, "Param", "Length", "" + seconds(st.file), "VideoFlag", attr(st.file, "VideoFlag", "1"),
					"AudioFlag", attr(st.file, "AudioFlag", "0"));
		} else if (opt.equals("CFG_COMMONRES_Desc")) {
			Element pu = unit(dst);
			if (pu == null) {
				return NOT_FOUND;
			}
			p.appendAttrValues(p.add_tag_parent_val(p.add_tag_parent(d, "Param"), "Res", dst), "ResType", "SELF", "Name",
					pu.getAttribute("Name"), "Desc", pu.getAttribute("Name"), "Enable", attr(pu, "Enable", "1"));
		} else if (opt.startsWith("CTL_PTZ_")) {
			if (res(dst, "PTZ", idx) == null) {
				return NOT_FOUND;
			}
			// PTZ commands are only recorded here, for ptzLog to return. Nothing moves, and the
			// answer is always ErrorCode 0 once the PTZ resource exists. The real platform passes
			// the command on to the camera's pan-tilt-zoom unit.
			ptz.computeIfAbsent(dst + ":" + idx, k -> Collections.synchronizedList(new ArrayList<>())).add(opt);
		} else {
			return UNSUPPORTED;
		}
		return "0";
	}

	/** The File of cell sc whose path and name make up name; null when it holds none. */
	private static Element file(Element sc, String name) {
		for (Element f : kids(sc, "File")) {
			if ((f.getAttribute("Path") + f.getAttribute("Name")).equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** The event message of e, an Event of a resource in the description. */
	private static String event(Element e) {
		Element res = (Element) e.getParentNode(), pu = (Element) res.getParentNode();
		XMLParser p = new XMLParser();
		p.setEncoder("utf-8");
		Node msg = p.addTag1("Msg", "Name", "Event");
		p.add_tag_parent_val(msg, "ID", e.getAttribute("ID"));
		p.add_tag_parent_val(msg, "Time", "" + System.currentTimeMillis() / 1000);
		p.add_tag_parent_val(msg, "Level", e.getAttribute("Level"));
		p.add_tag_parent(msg, "Src", "SrcIDType", "151", "SrcID", pu.getAttribute("PUID"), "ResType", res.getAttribute("Type"), "ResIdx",
				res.getAttribute("Idx"), "ResName", res.getAttribute("Name"), "ResDesc", res.getAttribute("Name"));
		p.add_tag_parent_val(msg, "Description", e.getTextContent().trim());
		return p.toString();
	}

	private String token(Stream st) {
		String t = Long.toHexString(random.nextLong());
		tokens.put(t, st);
		return t;
	}

	private static int[] size(String resolution) {
		switch (String.valueOf(resolution)) {
		case "QVGA":
			return new int[] { 320, 240 };
		case "QCIF":
			return new int[] { 176, 144 };
		case "D1/3":
			return new int[] { 240, 194 };
		default:
			return new int[] { 352, 288 };
		}
	}

	private static int seconds(Element file) {
		return (int) (Long.parseLong(file.getAttribute("EndTime")) - Long.parseLong(file.getAttribute("BeginTime")));
	}

	private void serveData(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		Stream st = tokens.remove(String.valueOf(readPost(in).get("Token")));
		if (st == null || st.seed == null) {
			out.write(2);
			return;
		}
		out.write(0);
		out.flush();
		Thread drain = new Thread(() -> {
			try {
				while (in.read() >= 0) {
					// keepalives
				}
				s.close();
			} catch (IOException ignore) {
			}
		}, "platform-drain");
		drain.setDaemon(true);
		drain.start();
		int first = st.offset * st.fps;
		// A live stream here stops after LIVE_SECONDS of frames, which is 600 seconds: at the
		// default 8 fps, that is frame 4800. A live camera stream from the real platform runs
		// until the client or the platform closes the channel.
		int end = st.file != null ? seconds(st.file) * st.fps : LIVE_SECONDS * st.fps;
		long begin = st.file != null ? Long.parseLong(st.file.getAttribute("BeginTime")) : System.currentTimeMillis() / 1000;
		for (int n = first; n < end && !closed; n++) {
			writePackages(out, frame(st, n, begin), n % st.fps == 0);
			Thread.sleep(st.file != null ? 20 : 1000 / st.fps);
		}
		if (st.file != null) {
			writePackages(out, ByteBuffer.allocate(0), false);
			// the replay is over; the client closes the channel when it likes
			drain.join(LIVE_SECONDS * 1000L);
		}
	}

	private static void writePackages(OutputStream out, ByteBuffer frame, boolean key) throws IOException {
		for (ByteBuffer pack : DCAssist.splitPackage(frame, (byte) (key ? 1 : 0))) {
			out.write(pack.array(), 0, pack.limit());
		}
		out.flush();
	}

	/**
	 * Frame n of the stream: the 48-byte head (little-endian, its stream type at 4) and, for video,
	 * an H.264-like stream: the start code, the NAL type of a key (IDR) or other slice, then bytes
	 * drawn from the source and the frame number, bitrate / fps bytes long, a key frame twice as
	 * long. One key frame a second. Audio frames hold only the drawn bytes.
	 */
	static ByteBuffer frame(Stream st, int n, long begin) {
		boolean key = n % st.fps == 0;
		int size = Math.max(64, st.bps * 125 / st.fps) * (key ? 2 : 1);
		ByteBuffer f = ByteBuffer.allocate(48 + size).order(ByteOrder.LITTLE_ENDIAN);
		f.put(1, (byte) 0xFF).putShort(2, (short) n).put(4, st.type);
		f.putInt(8, (int) (begin + n / st.fps)).putInt(12, n * 1000 / st.fps).put(16, (byte) (key ? 1 : 0));
		f.putShort(20, (short) st.width).putShort(22, (short) st.height).put(26, (byte) st.fps).put(36, (byte) 1);
		f.position(48);
		if (st.type == 1) {
			f.put(new byte[] { 0, 0, 0, 1, (byte) (key ? 0x65 : 0x41) });
		}
		// Past the start code and NAL type byte, the payload is pseudo-random bytes, seeded from
		// the source and the frame number. The same camera and frame always give the same bytes,
		// but a decoder gets no picture from them. The real platform sends encoded video or audio
		// from the camera.
		Random r = new Random(st.seed.hashCode() * 31L + n);
		while (f.hasRemaining()) {
			f.put((byte) r.nextInt());
		}
		f.clear();
		return f;
	}

	private Element unit(String puid) {
		for (Element pu : kids(root, "PU")) {
			if (pu.getAttribute("PUID").equals(puid)) {
				return pu;
			}
		}
		return null;
	}

	private Element res(String puid, String type, String idx) {
		Element pu = unit(puid);
		for (Element r : pu == null ? Collections.<Element>emptyList() : kids(pu, "Res")) {
			if (r.getAttribute("Type").equals(type) && r.getAttribute("Idx").equals(idx)) {
				return r;
			}
		}
		return null;
	}

	private static List<Element> kids(Node parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element kid(Node parent, String tag) {
		List<Element> list = kids(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static Node first(NodeList nodes, String tag) {
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals(tag)) {
				return nodes.item(i);
			}
		}
		return null;
	}

	/** The attribute of e, or dflt where the description leaves it out. */
	private static String attr(Element e, String name, String dflt) {
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	private static Map<String, String> attrs(Element e) {
		Map<String, String> map = new HashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			map.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		}
		return map;
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
