/*
 * Stand-in for the app's HTTP backend (the service com.alvinia.api talks to through RestClient).
 * A small HTTP/1.1 server on loopback with real in-memory state (users, codes, members, bound
 * devices, guardian numbers, help requests, alarm settings, read messages) that answers only the
 * calls com.alvinia.api makes. Every answer is HTTP 200 JSON with "status" (1 = success) and
 * "message"; "data" is left out on failure. The user's key is the last path segment after
 * "api_key/"; params come as a form-encoded POST body or a query string. It reads requests itself
 * (one per connection) because the JDK's com.sun.net.httpserver refuses targets beginning with
 * "//", which MessageApi's paths ("/health/...") give after the base URL's "/".
 * The SMS gateway for verification codes is this server's log line; tests read codes with vcode().
 * Also served: files/<name> (the update file, honouring Range; article pictures) and
 * page/message/<n>, page/advice/<n> (the pages the message and article URLs open).
 *
 * Seed file: stubs/backend/seed.json (working directory), or the path in the system property
 * "backend.seed". It holds the platform data the app reads but cannot create:
 *   persons   registry of persons: {id, idcard, name, video_name, video_pwd}; member_add looks
 *             the identity-card number up here
 *   devices   registry of devices: {sn, id, type, person?, track[], sos[]}; "person" binds the
 *             device to that person at start; track: {day, time, lat, lng, address};
 *             sos: {day, time, address}
 *   users     accounts present at start: {mobile, password, nickname, members[{person,
 *             relationship, mobile}], help[{day, time, title, content, status, reply?}]}
 *   messages  sent to every user: {title, content, is_read}
 *   health    readings: {person, type (pressure|tc|diabetes|ecg), day, items[{name, title,
 *             value, unit}]}
 *   latest    latest readings: {person, day, time, info[{title, value, unit}]}
 *   alarms    default alarm thresholds: {name, title, value, unit}
 *   articles  health articles: {title, content, pic}
 *   cards     one-card accounts: {person, card_no, status, amount}
 *   version   the released app version: {version, content, file}; absent = none (release()
 *             changes it while running)
 *   files     files served under files/: {size} = an APK-like zip of about that size (not signed),
 *             {color} = a solid PNG
 * Dates: "day" is an offset from the server's current date (0 = today, -1 = yesterday), so the
 * data follows whatever day the run happens on. A "pic" path without a scheme is served here.
 * Person-scoped calls (health, settings, place, tracking, sos) answer only for a member of the
 * calling user, from the seed's data for that person and from the devices bound to that person.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Backend {

	static class User {
		String mobile, password, nickname, key;
		List<Member> members = new ArrayList<Member>();
		List<JsonObject> helps = new ArrayList<JsonObject>();
		Set<Integer> read = new HashSet<Integer>();
	}

	static class Member {
		int person;
		String relationship, mobile;
	}

	private final SecureRandom random = new SecureRandom();
	private final JsonObject seed;
	private ServerSocket server;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> vcodes = new HashMap<String, String>();
	/** device sn -> person id */
	private final Map<String, Integer> bound = new HashMap<String, Integer>();
	/** device id -> guardian numbers */
	private final Map<String, String[]> numbers = new HashMap<String, String[]>();
	/** person id -> saved alarm thresholds */
	private final Map<Integer, Map<String, String>> alarms = new HashMap<Integer, Map<String, String>>();
	private JsonObject version;
	private int nextHelpId = 1;
	/** When true, files/ are sent without a Content-Length: the body ends where the connection does. */
	public volatile boolean unsizedFiles;

	private Backend(JsonObject seed) {
		this.seed = seed;
		for (JsonElement d : list("devices")) {
			JsonObject o = d.getAsJsonObject();
			if (o.has("person")) bound.put(str(o, "sn"), o.get("person").getAsInt());
		}
		for (int i = 0; i < list("messages").size(); i++) list("messages").get(i).getAsJsonObject().addProperty("id", i + 1);
		for (JsonElement e : list("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = addUser(str(o, "mobile"), str(o, "password"), str(o, "nickname"));
			for (JsonElement m : o.getAsJsonArray("members")) {
				JsonObject mo = m.getAsJsonObject();
				addMember(u, mo.get("person").getAsInt(), str(mo, "relationship"), str(mo, "mobile"));
			}
			if (o.has("help")) for (JsonElement h : o.getAsJsonArray("help")) {
				JsonObject ho = h.getAsJsonObject().deepCopy();
				ho.addProperty("create_time", day(ho.get("day").getAsInt()) + " " + str(ho, "time"));
				ho.addProperty("id", nextHelpId++);
				u.helps.add(ho);
			}
		}
		version = seed.has("version") ? seed.getAsJsonObject("version") : null;
	}

	/** Starts the server on the loopback address at the port (0 = a free port), with the seed file. */
	public static Backend start(int port) {
		String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
		try {
			Backend b = new Backend(JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject());
			b.server = new ServerSocket();
			b.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			Thread t = new Thread(b::accept, "backend");
			t.setDaemon(true);
			t.start();
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Base URL of the bound address, e.g. "http://127.0.0.1:8080/" or "http://[::1]:8080/". */
	public String url() {
		InetAddress a = server.getInetAddress();
		String host = a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress();
		return "http://" + host + ":" + server.getLocalPort() + "/";
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The last verification code sent to the mobile number, or null. */
	public synchronized String vcode(String mobile) {
		return vcodes.get(mobile);
	}

	/** Publishes a release (the version call then offers it), or withdraws it when version is null. */
	public synchronized void release(String version, String content) {
		if (version == null) {
			this.version = null;
		} else {
			this.version = new JsonObject();
			this.version.addProperty("version", version);
			this.version.addProperty("content", content);
			this.version.addProperty("file", seed.has("version") ? str(seed.getAsJsonObject("version"), "file") : "AlviNia.apk");
		}
	}

	private synchronized void handle(Exchange ex) throws IOException {
		try {
			String path = ex.path.replaceAll("^/+", "");
			if (path.startsWith("files/")) {
				file(ex, path.substring(6));
				return;
			}
			if (path.matches("page/(message|advice)/\\d+")) {
				page(ex, path.split("/"));
				return;
			}
			Map<String, String> p = new HashMap<String, String>();
			params(ex.query, p);
			params(new String(ex.body, StandardCharsets.UTF_8), p);
			String key = "";
			int k = path.indexOf("/api_key/");
			if (k >= 0) {
				key = path.substring(k + 9);
				path = path.substring(0, k);
			}
			JsonObject out = answer(path.replaceAll("/+$", ""), key, p);
			if (out == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject answer(String path, String key, Map<String, String> p) {
		switch (path) {
		case "health/api/user/vcode": {
			String mobile = p.getOrDefault("mobile", "");
			String code = String.format("%06d", random.nextInt(1000000));
			vcodes.put(mobile, code);
			System.out.println("[backend] SMS to " + mobile + ": verification code " + code);
			return ok("验证码已发送");
		}
		case "health/api/user/register": {
			String mobile = p.getOrDefault("mobile", ""), password = p.getOrDefault("password", "");
			if (mobile.isEmpty() || password.isEmpty()) return fail("手机号和密码不能为空");
			if (users.containsKey(mobile)) return fail("该手机号已注册");
			if (!checkCode(mobile, p.get("verify"))) return fail("验证码错误");
			addUser(mobile, password, mobile);
			return ok("注册成功");
		}
		case "health/api/user/login": {
			User u = users.get(p.getOrDefault("identity", ""));
			if (u == null) return fail("用户不存在");
			if (!u.password.equals(p.get("password"))) return fail("密码错误");
			return ok("登录成功", userData(u));
		}
		case "health/api/user/forgotten_password": {
			User u = users.get(p.getOrDefault("mobile", ""));
			if (u == null) return fail("用户不存在");
			if (p.getOrDefault("password", "").isEmpty()) return fail("新密码不能为空");
			if (!checkCode(u.mobile, p.get("verify"))) return fail("验证码错误");
			u.password = p.get("password");
			return ok("密码已重置");
		}
		case "health/api/deploy/version": {
			if (version == null) return ok("当前已经是最新版本");
			JsonObject d = new JsonObject();
			d.addProperty("version", str(version, "version"));
			d.addProperty("content", str(version, "content"));
			d.addProperty("update_url", url() + "files/" + str(version, "file"));
			return ok("发现新版本", d);
		}
		}
		User u = null;
		for (User x : users.values()) if (x.key.equals(key)) u = x;
		if (u == null) return path.startsWith("health/api/") ? fail("请先登录") : null;
		switch (path) {
		case "health/api/user/modify_password":
			if (!u.password.equals(p.get("old"))) return fail("原密码错误");
			if (p.getOrDefault("password", "").isEmpty()) return fail("新密码不能为空");
			if (!p.get("password").equals(p.get("repassword"))) return fail("两次输入的密码不一致");
			u.password = p.get("password");
			return ok("密码修改成功");
		case "health/api/user/members": {
			JsonArray a = new JsonArray();
			for (Member m : u.members) {
				JsonObject r = find("persons", "id", String.valueOf(m.person)), o = new JsonObject();
				o.addProperty("person_id", m.person);
				o.addProperty("person_name", str(r, "name"));
				o.addProperty("relationship", m.relationship);
				o.addProperty("mobile", m.mobile);
				List<JsonObject> ds = devicesOf(m.person);
				o.addProperty("device_sn", ds.isEmpty() ? "" : str(ds.get(0), "sn"));
				o.addProperty("video_name", str(r, "video_name"));
				o.addProperty("video_pwd", str(r, "video_pwd"));
				a.add(o);
			}
			return ok("", a);
		}
		case "health/api/user/member_add": {
			JsonObject r = find("persons", "idcard", p.getOrDefault("identity_card_id", "").trim());
			if (r == null) return fail("未找到该身份证号对应的人员");
			if (member(u, str(r, "id")) != null) return fail("该成员已添加");
			addMember(u, r.get("id").getAsInt(), p.getOrDefault("relationship", ""), p.getOrDefault("mobile", ""));
			return ok("添加成功");
		}
		case "health/api/user/member_del": {
			Member m = member(u, p.get("person_id"));
			if (m == null) return fail("成员不存在");
			u.members.remove(m);
			return ok("删除成功");
		}
		case "health/api/device/lists": {
			JsonArray a = new JsonArray();
			for (Member m : u.members) for (JsonObject d : devicesOf(m.person)) a.add(deviceData(d, m));
			return ok("", a);
		}
		case "health/api/device/bind": {
			Member m = member(u, p.get("person_id"));
			if (m == null) return fail("请先选择家庭成员");
			JsonObject d = find("devices", "sn", p.getOrDefault("device_sn", "").trim());
			if (d == null) return fail("设备编号不存在");
			if (bound.containsKey(str(d, "sn"))) return fail("该设备已被绑定");
			bound.put(str(d, "sn"), m.person);
			return ok("绑定成功", deviceData(d, m));
		}
		case "health/api/device/unbind": {
			JsonObject d = find("devices", "sn", p.getOrDefault("device_sn", ""));
			if (d == null || !bound.containsKey(str(d, "sn")) || member(u, String.valueOf(bound.get(str(d, "sn")))) == null)
				return fail("设备未绑定");
			bound.remove(str(d, "sn"));
			return ok("解绑成功");
		}
		case "health/api/device/number": {
			if (ownDevice(u, p.get("device_id")) == null) return fail("设备不存在");
			String[] n = numbers.getOrDefault(p.get("device_id"), new String[] {"", "", ""});
			JsonObject o = new JsonObject();
			for (int i = 0; i < 3; i++) o.addProperty("mobile" + (i + 1), n[i]);
			return ok("", o);
		}
		case "health/api/device/number_save": {
			if (ownDevice(u, p.get("device_id")) == null) return fail("设备不存在");
			String[] n = new String[3];
			for (int i = 0; i < 3; i++) n[i] = p.getOrDefault("mobile" + (i + 1), "").trim();
			numbers.put(p.get("device_id"), n);
			return ok("保存成功");
		}
		case "health/api/call/help": {
			JsonArray a = new JsonArray();
			for (int i = u.helps.size() - 1; i >= 0; i--) {
				JsonObject h = u.helps.get(i), o = new JsonObject();
				for (String f : new String[] {"id", "title", "content", "create_time", "status"}) o.add(f, h.get(f));
				o.addProperty("status_text", statusText(h.get("status").getAsInt()));
				a.add(o);
			}
			return ok("", a);
		}
		case "health/api/call/help_info":
			for (JsonObject h : u.helps) {
				if (!h.get("id").getAsString().equals(p.get("id"))) continue;
				JsonObject o = new JsonObject();
				o.add("title", h.get("title"));
				o.add("content", h.get("content"));
				if (h.has("reply")) o.add("reply", h.get("reply"));
				return ok("", o);
			}
			return fail("求助记录不存在");
		case "health/api/call/send": {
			String title = p.getOrDefault("title", "").trim(), content = p.getOrDefault("content", "").trim();
			if (title.isEmpty() || content.isEmpty()) return fail("标题和内容不能为空");
			JsonObject h = new JsonObject();
			h.addProperty("id", nextHelpId++);
			h.addProperty("title", title);
			h.addProperty("content", content);
			h.addProperty("create_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
			h.addProperty("status", 2);
			u.helps.add(h);
			return ok("求助已发送");
		}
		case "health/api/message/index": {
			JsonArray a = new JsonArray();
			for (JsonElement e : list("messages")) {
				JsonObject m = e.getAsJsonObject(), o = new JsonObject();
				int id = m.get("id").getAsInt();
				o.add("title", m.get("title"));
				o.add("content", m.get("content"));
				o.addProperty("is_read", u.read.contains(id) ? 1 : 0);
				o.addProperty("url", url() + "page/message/" + id);
				a.add(o);
				u.read.add(id);
			}
			return ok("", a);
		}
		case "health/api/message/unread": {
			JsonObject o = new JsonObject();
			o.addProperty("count", list("messages").size() - u.read.size());
			return ok("", o);
		}
		case "health/api/advice/index": {
			int page = Math.max(1, num(p.get("offset"), 1)), limit = Math.max(1, num(p.get("limit"), 10));
			JsonArray a = new JsonArray(), all = list("articles");
			for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
				JsonObject s = all.get(i).getAsJsonObject(), o = new JsonObject();
				o.add("title", s.get("title"));
				o.add("content", s.get("content"));
				o.addProperty("pic", local(str(s, "pic")));
				o.addProperty("url", url() + "page/advice/" + (i + 1));
				a.add(o);
			}
			return ok("", a);
		}
		case "health/api/card/account":
		case "health/api/card/bill":
			for (Member m : u.members) {
				JsonObject c = find("cards", "person", String.valueOf(m.person));
				if (c == null) continue;
				JsonObject o = new JsonObject();
				for (String f : new String[] {"card_no", "status", "amount"}) o.add(f, c.get(f));
				return ok("", o);
			}
			return fail("没有一卡通账户");
		}
		if (!path.startsWith("health/api/")) return null;
		// Person-scoped calls below.
		Member m = member(u, p.get("person_id"));
		if (m == null) return fail("请先选择家庭成员");
		switch (path) {
		case "health/api/person/manage_health": {
			LocalDate date = date(p.get("date"));
			if (date == null) return fail("日期格式不正确");
			JsonArray a = new JsonArray();
			for (JsonElement e : list("health")) {
				JsonObject o = e.getAsJsonObject();
				if (o.get("person").getAsInt() == m.person && str(o, "type").equals(p.get("type"))
						&& day(o.get("day").getAsInt()).equals(date.toString()))
					a.addAll(o.getAsJsonArray("items"));
			}
			return ok("", a);
		}
		case "health/api/rhm/info": {
			JsonObject l = find("latest", "person", String.valueOf(m.person));
			if (l == null) return fail("暂无健康数据");
			JsonObject o = new JsonObject();
			o.addProperty("datetime", day(l.get("day").getAsInt()) + " " + str(l, "time"));
			o.add("info", l.get("info"));
			return ok("", o);
		}
		case "health/api/rhm/setting": {
			JsonArray a = new JsonArray();
			Map<String, String> saved = alarms.getOrDefault(m.person, new HashMap<String, String>());
			for (JsonElement e : list("alarms")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				if (saved.containsKey(str(o, "name"))) o.addProperty("value", saved.get(str(o, "name")));
				a.add(o);
			}
			return ok("", a);
		}
		case "health/api/rhm/setting_save": {
			Map<String, String> values = new HashMap<String, String>();
			for (JsonElement e : list("alarms")) {
				String name = str(e.getAsJsonObject(), "name"), v = p.get(name);
				if (v != null) values.put(name, v.trim());
			}
			alarms.computeIfAbsent(m.person, x -> new HashMap<String, String>()).putAll(values);
			return ok("保存成功");
		}
		case "health/api/lbs/place": {
			List<JsonObject> pts = points(m.person, "track", null, LocalDate.now());
			if (devicesOf(m.person).isEmpty()) return fail("该成员未绑定设备");
			if (pts.isEmpty()) return fail("暂无位置信息");
			JsonObject last = pts.get(pts.size() - 1), o = new JsonObject();
			for (String f : new String[] {"lat", "lng", "address"}) o.add(f, last.get(f));
			return ok("定位成功", o);
		}
		case "health/api/lbs/tracking": {
			LocalDate begin = date(p.get("begin_date")), end = p.getOrDefault("end_date", "").isEmpty() ? begin : date(p.get("end_date"));
			if (begin == null || end == null) return fail("日期格式不正确");
			JsonArray a = new JsonArray();
			for (JsonObject pt : points(m.person, "track", begin, end)) {
				JsonObject o = new JsonObject();
				for (String f : new String[] {"lat", "lng"}) o.add(f, pt.get(f));
				a.add(o);
			}
			if (a.size() == 0) return fail("该时间段没有轨迹数据");
			return ok("共" + a.size() + "个轨迹点", a);
		}
		case "health/api/lbs/sos": {
			JsonArray a = new JsonArray();
			List<JsonObject> pts = points(m.person, "sos", null, LocalDate.now());
			for (int i = pts.size() - 1; i >= 0; i--) {
				JsonObject o = new JsonObject();
				o.add("create_time", pts.get(i).get("datetime"));
				o.add("address", pts.get(i).get("address"));
				a.add(o);
			}
			return ok("", a);
		}
		}
		return null;
	}

	// ---- state helpers

	private User addUser(String mobile, String password, String nickname) {
		User u = new User();
		u.mobile = mobile;
		u.password = password;
		u.nickname = nickname;
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		u.key = sb.toString();
		for (JsonElement e : list("messages"))
			if (e.getAsJsonObject().get("is_read").getAsInt() == 1) u.read.add(e.getAsJsonObject().get("id").getAsInt());
		users.put(mobile, u);
		return u;
	}

	private void addMember(User u, int person, String relationship, String mobile) {
		Member m = new Member();
		m.person = person;
		m.relationship = relationship;
		m.mobile = mobile;
		u.members.add(m);
	}

	/** A code is good for one successful use. */
	private boolean checkCode(String mobile, String code) {
		if (code == null || !code.trim().equals(vcodes.get(mobile))) return false;
		vcodes.remove(mobile);
		return true;
	}

	private Member member(User u, String personId) {
		for (Member m : u.members) if (String.valueOf(m.person).equals(personId)) return m;
		return null;
	}

	private List<JsonObject> devicesOf(int person) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : list("devices")) {
			Integer p = bound.get(str(e.getAsJsonObject(), "sn"));
			if (p != null && p == person) r.add(e.getAsJsonObject());
		}
		return r;
	}

	/** The device with that id, when it is bound to one of the user's members. */
	private JsonObject ownDevice(User u, String deviceId) {
		JsonObject d = find("devices", "id", deviceId == null ? "" : deviceId);
		Integer p = d == null ? null : bound.get(str(d, "sn"));
		return p != null && member(u, String.valueOf(p)) != null ? d : null;
	}

	/** Track or SOS entries of the person's devices dated from..to (from null = any), oldest first. */
	private List<JsonObject> points(int person, String kind, LocalDate from, LocalDate to) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject d : devicesOf(person)) {
			for (JsonElement e : d.getAsJsonArray(kind)) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				LocalDate at = LocalDate.now().plusDays(o.get("day").getAsInt());
				if ((from != null && at.isBefore(from)) || at.isAfter(to)) continue;
				o.addProperty("datetime", at + " " + str(o, "time"));
				r.add(o);
			}
		}
		r.sort((a, b) -> str(a, "datetime").compareTo(str(b, "datetime")));
		return r;
	}

	private JsonObject userData(User u) {
		JsonObject d = new JsonObject();
		d.addProperty("api_key", u.key);
		d.addProperty("nickname", u.nickname);
		return d;
	}

	private JsonObject deviceData(JsonObject d, Member m) {
		JsonObject o = new JsonObject();
		o.addProperty("deviceSn", str(d, "sn"));
		o.addProperty("deviceId", str(d, "id"));
		o.addProperty("personId", String.valueOf(m.person));
		o.addProperty("deviceType", str(d, "type"));
		o.addProperty("relationship", m.relationship);
		return o;
	}

	private static String statusText(int status) {
		return status == 2 ? "待处理" : status == 3 ? "处理中" : status == 5 ? "已处理" : "未知";
	}

	// ---- seed and value helpers

	private JsonArray list(String name) {
		return seed.has(name) ? seed.getAsJsonArray(name) : new JsonArray();
	}

	private JsonObject find(String name, String field, String value) {
		for (JsonElement e : list(name)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equals(value)) return o;
		}
		return null;
	}

	private static String str(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).toString();
	}

	/** Parses "2026-03-05" or "2026-3-5"; null when it is not a date. */
	private static LocalDate date(String s) {
		try {
			return LocalDate.parse(s == null ? "" : s.trim(), DateTimeFormatter.ofPattern("u-M-d"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private String local(String path) {
		return path.isEmpty() || path.contains("://") ? path : url() + path;
	}

	private static JsonObject ok(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 1);
		o.addProperty("message", message);
		return o;
	}

	private static JsonObject ok(String message, JsonElement data) {
		JsonObject o = ok(message);
		o.add("data", data);
		return o;
	}

	private static JsonObject fail(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 0);
		o.addProperty("message", message);
		return o;
	}

	// ---- transport

	private static void params(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Serves files/: the update APK-like file honours "Range: bytes=N-"; pictures are solid PNGs. */
	private void file(Exchange ex, String name) throws IOException {
		JsonObject f = seed.has("files") && seed.getAsJsonObject("files").has(name) ? seed.getAsJsonObject("files").getAsJsonObject(name) : null;
		if (f == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = f.has("color") ? png(str(f, "color")) : apk(f.get("size").getAsInt());
		String type = f.has("color") ? "image/png" : "application/vnd.android.package-archive";
		String range = ex.headers.get("range");
		ex.sized = !unsizedFiles;
		if (range == null || !range.matches("bytes=\\d+-")) {
			send(ex, 200, type, body);
			return;
		}
		int from = num(range.substring(6, range.length() - 1), 0);
		ex.extra = "Content-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length + "\r\n";
		send(ex, 206, type, Arrays.copyOfRange(body, from, body.length));
	}

	/** The page a message or article URL opens: its title and content. */
	private void page(Exchange ex, String[] path) throws IOException {
		JsonArray all = list(path[1].equals("message") ? "messages" : "articles");
		int i = Integer.parseInt(path[2]) - 1;
		if (i >= all.size()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject o = all.get(i).getAsJsonObject();
		String html = "<html><head><meta charset=\"utf-8\"><title>" + str(o, "title") + "</title></head><body><h3>"
				+ str(o, "title") + "</h3><p>" + str(o, "content") + "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip of the given size, laid out like an (unsigned) APK. */
	private byte[] apk(int size) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.setLevel(0);
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("<manifest package=\"com.alvinia\" versionName=\"" + (version == null ? "" : str(version, "version")) + "\"/>").getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("classes.dex"));
			z.write(new byte[Math.max(0, size - 400)]);
		}
		return bo.toByteArray();
	}

	private static byte[] png(String color) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(color.substring(1), 16);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	private static void send(Exchange ex, int code, String type, byte[] body) {
		ex.code = code;
		ex.type = type;
		ex.out = body;
	}

	/** One request read from a connection, and the answer to write back. */
	static class Exchange {
		String path, query, type = "text/plain", extra = "";
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body, out = new byte[0];
		int code = 500;
		boolean sized = true;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> serve(s), "backend-conn").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			String[] line = readLine(in).split(" ");
			if (line.length < 2) return;
			Exchange ex = new Exchange();
			int q = line[1].indexOf('?');
			ex.path = q < 0 ? line[1] : line[1].substring(0, q);
			ex.query = q < 0 ? null : line[1].substring(q + 1);
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) ex.headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			ex.body = in.readNBytes(num(ex.headers.getOrDefault("content-length", "0"), 0));
			handle(ex);
			OutputStream os = c.getOutputStream();
			os.write(("HTTP/1.1 " + ex.code + (ex.code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + ex.type
					+ (ex.sized ? "\r\nContent-Length: " + ex.out.length : "") + "\r\n" + ex.extra
					+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(ex.out);
			os.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}
}
