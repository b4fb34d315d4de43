// Stand-in for the app's own game server (not rebuilt): HTTP on 127.0.0.1 answering the app's
// calls from what it is sent. Poems and labels are read from the bundled database
// (src/main/assets/wenjin); devices, players and scores are kept in memory; the latest version
// comes from version.properties beside this file. Run: WenjinServer <port>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WenjinServer implements HttpHandler {

	private static final String[] TOP_RANK = { "壹名", "贰名", "叁名" };
	private static final String[] TOP_DESC = { "状元", "榜眼", "探花" };

	private final String db;
	private final File versionFile;
	private HttpServer http;
	private final Map<String, String> devices = new HashMap<String, String>();
	/** name -> {pid, score}, in order of registration */
	private final Map<String, String[]> players = new LinkedHashMap<String, String[]>();

	public WenjinServer(File db, File versionFile) {
		this.db = "jdbc:sqlite:" + db.getAbsolutePath();
		this.versionFile = versionFile;
	}

	public static void main(String[] args) throws IOException {
		new WenjinServer(new File("src/main/assets/wenjin"), new File("stubs/server/version.properties"))
				.start(Integer.parseInt(args[0]));
	}

	public synchronized void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public synchronized void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> raw = query(ex.getRequestURI().getRawQuery());
		try {
			byte[] body;
			String type = "application/json;charset=UTF-8";
			if (path.equals("/wenjin/version/0/updateVersion")) {
				body = version();
			} else if (path.equals("/wenjin/poetryCategory/initDatas")) {
				body = ok(labels());
			} else if (path.equals("/wenjin/poetry/initDatas")) {
				body = ok(poems(Integer.parseInt(raw.get("range")), Integer.parseInt(raw.get("pager.offset"))));
			} else if (path.equals("/wenjin/poetry/getRecommend")) {
				body = ok(new JSONArray().put(recommend()));
			} else if (path.equals("/wenjin/member/registerEquipment")) {
				body = registerEquipment(raw);
			} else if (path.equals("/wenjin/member/register")) {
				body = register(raw);
			} else if (path.equals("/wenjin/member/getRanking")) {
				body = getRanking(raw);
			} else if (path.equals("/wenjin/member/rankingList")) {
				body = ok(rankingList());
			} else if (isAudio(path)) {
				body = recording();
				type = "audio/wav";
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return map;
	}

	private static String decode(String raw) throws IOException {
		return raw == null ? "" : URLDecoder.decode(raw, "UTF-8");
	}

	private static byte[] ok(Object message) throws JSONException {
		return new JSONObject().put("state", 1).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fail(String msg) throws JSONException {
		return new JSONObject().put("state", 0).put("errormsg", msg).toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The callers delete the last comma of this reply before parsing it: it ends in ",}". */
	private byte[] version() throws IOException, JSONException {
		Properties p = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(versionFile), StandardCharsets.UTF_8);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		JSONObject v = new JSONObject().put("version", p.getProperty("version"))
				.put("updateUrl", p.getProperty("updateUrl")).put("description", p.getProperty("description"));
		String s = new JSONObject().put("state", 1).put("message", v).toString();
		return (s.substring(0, s.length() - 1) + ",}").getBytes(StandardCharsets.UTF_8);
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(db);
	}

	private JSONArray labels() throws SQLException, JSONException {
		JSONArray arr = new JSONArray();
		Connection c = open();
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT _id, name, orders FROM label ORDER BY _id");
			while (rs.next()) {
				arr.put(new JSONObject().put("id", rs.getInt(1)).put("name", rs.getString(2)).put("order", rs.getInt(3)));
			}
		} finally {
			c.close();
		}
		return arr;
	}

	private JSONArray poems(int range, int page) throws SQLException, JSONException {
		JSONArray arr = new JSONArray();
		Connection c = open();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT p._id, name, author, dynasty, annotation, letter, libUrl, "
					+ "audioUrl, comLines, l.id FROM poem_info p LEFT JOIN poem_label l ON l.pid = p._id "
					+ "ORDER BY p._id LIMIT ? OFFSET ?");
			ps.setInt(1, range);
			ps.setInt(2, range * page);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				arr.put(new JSONObject().put("id", id).put("name", rs.getString(2)).put("author", rs.getString(3))
						.put("dynasty", rs.getString(4)).put("annotation", rs.getString(5)).put("letter", rs.getString(6))
						.put("libraryUrl", rs.getString(7)).put("audioUrl", rs.getString(8))
						.put("comLines", new JSONArray(rs.getString(9))).put("label", rs.getInt(10))
						.put("poemLines", lines(c, "poem_lines", id)).put("phoneticLines", lines(c, "phonetic_lines", id)));
			}
		} finally {
			c.close();
		}
		return arr;
	}

	private static JSONArray lines(Connection c, String table, int pid) throws SQLException {
		JSONArray arr = new JSONArray();
		PreparedStatement ps = c.prepareStatement("SELECT line FROM " + table + " WHERE pid = ? ORDER BY id");
		ps.setInt(1, pid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			arr.put(rs.getString(1));
		}
		return arr;
	}

	/** The day's poem, by the app's own rule for its local recommendation. */
	private long recommend() throws SQLException {
		Connection c = open();
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM poem_info");
			rs.next();
			return Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % rs.getInt(1) + 1;
		} finally {
			c.close();
		}
	}

	private boolean isAudio(String path) throws SQLException {
		Connection c = open();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM poem_info WHERE audioUrl = ?");
			ps.setString(1, path);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} finally {
			c.close();
		}
	}

	/** A short placeholder recording: half a second of a quiet tone, as WAV. */
	private static byte[] recording() {
		int rate = 8000, n = rate / 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		int32(out, 36 + n);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		int32(out, 16);
		int16(out, 1);
		int16(out, 1);
		int32(out, rate);
		int32(out, rate);
		int16(out, 1);
		int16(out, 8);
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		int32(out, n);
		for (int i = 0; i < n; i++) {
			out.write((int) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		int16(out, v & 0xffff);
		int16(out, v >>> 16);
	}

	private static void int16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private byte[] registerEquipment(Map<String, String> raw) throws IOException, JSONException {
		String pid = decode(raw.get("pid"));
		if (pid.isEmpty()) {
			return fail("缺少设备号");
		}
		synchronized (this) {
			devices.put(pid, decode(raw.get("phoneModel")));
		}
		return ok(new JSONObject().put("pid", pid));
	}

	/** A new player with score 0; the name comes back URL-encoded as it was sent. */
	private byte[] register(Map<String, String> raw) throws IOException, JSONException {
		String name = decode(raw.get("name"));
		String pid = decode(raw.get("pid"));
		if (name.isEmpty() || pid.isEmpty()) {
			return fail("名字或设备号为空");
		}
		synchronized (this) {
			if (!devices.containsKey(pid)) {
				return fail("设备未注册");
			}
			if (players.containsKey(name)) {
				return fail("该名字已被使用，请换一个");
			}
			players.put(name, new String[] { pid, "0" });
			return ok(new JSONObject().put("name", raw.get("name")).put("score", "0").put("ranking", ranking(name)));
		}
	}

	/** Stores the player's score and replies the player's ranking. */
	private byte[] getRanking(Map<String, String> raw) throws IOException, JSONException {
		String name = decode(raw.get("name"));
		synchronized (this) {
			String[] player = players.get(name);
			if (player == null) {
				return fail("没有这个玩家");
			}
			player[1] = String.valueOf(Integer.parseInt(decode(raw.get("score"))));
			return ok(new JSONObject().put("ranking", ranking(name)));
		}
	}

	/** Players by score, highest first; equal scores keep the order of registration. */
	private List<String> order() {
		List<String> names = new ArrayList<String>(players.keySet());
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Integer.parseInt(players.get(b)[1]) - Integer.parseInt(players.get(a)[1]);
			}
		});
		return names;
	}

	private String ranking(String name) {
		int place = order().indexOf(name) + 1;
		return place <= TOP_RANK.length ? TOP_RANK[place - 1] : "第" + place + "名";
	}

	private synchronized JSONArray rankingList() throws JSONException {
		JSONArray arr = new JSONArray();
		List<String> names = order();
		for (int i = 0; i < names.size(); i++) {
			String[] player = players.get(names.get(i));
			arr.put(new JSONObject().put("name", names.get(i)).put("pid", player[0]).put("score", player[1])
					.put("ranking", String.valueOf(i + 1)).put("desc", i < TOP_DESC.length ? TOP_DESC[i] : ""));
		}
		return arr;
	}
}
