/*
 * Stand-in for the www.kaixin001.com server: not the real site, only the rally pages that AddOil and
 * Main read, written from the way they read them. It holds a few users and two matches in memory,
 * keeps sessions by cookie and changes its state as requests come. The program reaches it as its HTTP
 * proxy (config.txt: isProxy=1, ProxyServer=127.0.0.1, ProxyPort=PORT).
 *
 * Start: java stubs/KaixinStandIn.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class KaixinStandIn {

	static class User {
		int uid;
		String email, password, name;
		int[] friends;
		Team team;
		Set<Team> touched = new HashSet<>();
	}

	static class Team {
		User owner;
		int teamId, oil;
		boolean started;
		Match match;
	}

	static class Match {
		int matchUid, matchId;
		List<Team> teams = new ArrayList<>();
	}

	static class Session {
		User user;
		String verify;
	}

	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final List<Match> matches = new ArrayList<>();
	static final Map<String, Session> sessions = new HashMap<>();
	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		user(1001, "ming@example.com", "ming123", "小明", 1002, 1003, 1004);
		user(1002, "hong@example.com", "hong123", "小红", 1001, 1003, 1004);
		user(1003, "gang@example.com", "gang123", "小刚", 1001, 1002, 1005);
		user(1004, "li@example.com", "li123", "小丽", 1001, 1002);
		user(1005, "qiang@example.com", "qiang123", "小强", 1003);
		match(1001, 1, 1001, 11, 1002, 12);
		match(1003, 2, 1003, 13, 1005, 15);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", KaixinStandIn::handle);
		server.start();
		System.out.println("stand-in for www.kaixin001.com on 127.0.0.1:" + args[0]);
	}

	static void user(int uid, String email, String password, String name, int... friends) {
		User u = new User();
		u.uid = uid;
		u.email = email;
		u.password = password;
		u.name = name;
		u.friends = friends;
		users.put(uid, u);
	}

	// teams: owner uid and team id, in pairs; every team starts with 100 litres
	static void match(int matchUid, int matchId, int... teams) {
		Match m = new Match();
		m.matchUid = matchUid;
		m.matchId = matchId;
		for (int i = 0; i < teams.length; i += 2) {
			Team t = new Team();
			t.owner = users.get(teams[i]);
			t.teamId = teams[i + 1];
			t.oil = 100;
			t.match = m;
			t.owner.team = t;
			m.teams.add(t);
		}
		matches.add(m);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Session s = null;
		for (String part : (cookie == null ? "" : cookie).split("[;,]")) {
			if (part.trim().startsWith("sid=")) {
				s = sessions.get(part.trim().substring(4));
			}
		}
		if (path.equals("/login/login.php") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (User u : users.values()) {
				if (u.email.equals(form.get("email")) && u.password.equals(form.get("password"))) {
					String sid = Long.toHexString(random.nextLong());
					Session n = new Session();
					n.user = u;
					n.verify = u.uid + "_" + Integer.toHexString(random.nextInt(1 << 24));
					sessions.put(sid, n);
					ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
					ex.getResponseHeaders().add("Location", "/home/");
					ex.sendResponseHeaders(302, -1);
					ex.close();
					return;
				}
			}
			reply(ex, 200, "<html><body><form action=\"/login/login.php\" method=\"post\">帐号或密码错误</form></body></html>");
			return;
		}
		Map<String, String> q = params(query);
		if (path.equals("/login/logout.php")) {
			sessions.values().remove(s);
			reply(ex, 200, "<html><body>\n<p>这是一个在线社区，欢迎再来</p>\n</body></html>");
		} else if (path.equals("/")) {
			reply(ex, 200, "<html><body>home</body></html>");
		} else if (s == null) {
			reply(ex, 200, "<html><body>请先登录</body></html>");
		} else if (path.equals("/app/app.php") && "1040".equals(q.get("aid")) && "myteam.php".equals(q.get("url"))) {
			StringBuilder b = head(s).append("<div id=\"matchinglist\">\n");
			for (Match m : matches) {
				if (s.user.team != null && s.user.team.match == m) {
					for (Team t : m.teams) {
						b.append("<li><a href=\"javascript:team(" + t.owner.uid + ",'" + t.owner.name + "');\">" + t.owner.name
								+ "</a> <a href=\"javascript:matchDetail(" + m.matchUid + "," + m.matchId + ");\">比赛详情</a></li>\n");
					}
				}
			}
			reply(ex, 200, b.append("</div>\n<script type=\"text/javascript\">\n</script>\n</body></html>").toString());
		} else if (path.equals("/app/app.php") && "1040".equals(q.get("aid")) && "match.php".equals(q.get("url"))) {
			Match m = null;
			for (Match c : matches) {
				if ((c.matchUid + "").equals(q.get("matchuid")) && (c.matchId + "").equals(q.get("matchid"))) {
					m = c;
				}
			}
			if (m == null) {
				reply(ex, 200, "<html><body>比赛不存在</body></html>");
				return;
			}
			StringBuilder b = head(s).append("<h3>知我多少</h3>\n<div class=\"vs\">");
			for (Team t : m.teams) {
				b.append(nameOf(t, s) + "车队 ");
			}
			b.append("</div>\n");
			for (Team t : m.teams) {
				String link = t.owner != s.user ? "<a href=\"javascript:oil(" + t.owner.uid + "," + t.teamId + ")\">加油</a>"
						: t.started ? "" : "<a href=\"javascript:teambegin(" + t.owner.uid + "," + t.teamId + ")\">出发</a>";
				b.append("<div class=\"team\"><b>" + nameOf(t, s) + "车队</b></div>\n<div>油量：" + t.oil + "升</div>\n<div>"
						+ (t.started ? "已出发" : "未出发") + "</div>\n<div>" + link + "</div>\n<div class=\"clear\"></div>\n");
			}
			reply(ex, 200, b.append("</body></html>").toString());
		} else if (path.equals("/parking/getmatch.php")) {
			User f = users.get(number(q.get("fuid")));
			String json;
			if (!s.verify.equals(q.get("verify"))) {
				json = "{\"result\":1,\"msg\":\"" + escape("verify错误") + "\"}";
			} else if (f == null || f.team == null) {
				json = "{\"result\":1,\"msg\":\"" + escape((f == null ? "该用户" : f.name) + "还没有车队") + "\"}";
			} else {
				Match m = f.team.match;
				String msg = f.name + (s.user.team != null && s.user.team.match == m ? "没有离开你所在的比赛" : "没有和你在同一场比赛");
				json = "{\"result\":0,\"msg\":\"" + escape(msg) + "\",\"matchuid\":" + m.matchUid + ",\"matchid\":" + m.matchId + "}";
			}
			reply(ex, 200, json);
		} else if (path.equals("/parking/teamoil.php")) {
			Team t = team(q);
			String msg;
			if (!s.verify.equals(q.get("verify"))) {
				msg = "verify错误，请重新进入拉力赛";
			} else if (t == null) {
				msg = "车队不存在";
			} else if (t.owner == s.user) {
				msg = "不能为自己的车队加油或捣乱";
			} else if (s.user.touched.contains(t)) {
				msg = "今天已经对" + t.owner.name + "车队加过油或捣过乱了";
			} else if ("0".equals(q.get("type"))) {
				s.user.touched.add(t);
				t.oil += 10;
				msg = "你为" + t.owner.name + "车队加了10升油，现在共有" + t.oil + "升";
			} else if ("1".equals(q.get("type"))) {
				s.user.touched.add(t);
				int taken = Math.min(5, t.oil);
				t.oil -= taken;
				msg = "你在" + t.owner.name + "车队捣乱，放掉了" + taken + "升油，还剩" + t.oil + "升";
			} else {
				msg = "type错误";
			}
			reply(ex, 200, result(msg));
		} else if (path.equals("/parking/teambegin.php")) {
			Team t = team(q);
			String msg;
			if (!s.verify.equals(q.get("verify"))) {
				msg = "verify错误，请重新进入拉力赛";
			} else if (t == null || t.owner != s.user) {
				msg = "只能启动自己的车队";
			} else if (t.started) {
				msg = "你的车队今天已经出发了";
			} else {
				t.started = true;
				msg = "你的车队出发了，带着" + t.oil + "升油";
			}
			reply(ex, 200, result(msg));
		} else if (path.equals("/interface/suggestfriend.php")) {
			StringBuilder b = new StringBuilder("[");
			for (int uid : s.user.friends) {
				b.append(b.length() > 1 ? "," : "").append("{\"uid\":" + uid + ",\"real_name\":\"" + users.get(uid).name + "\"}");
			}
			reply(ex, 200, b.append("]").toString());
		} else {
			reply(ex, 404, "not found");
		}
	}

	static StringBuilder head(Session s) {
		return new StringBuilder("<html>\n<head>\n<script type=\"text/javascript\">\nvar g_verify = \"" + s.verify
				+ "\";\n</script>\n</head>\n<body>\n");
	}

	static String nameOf(Team t, Session s) {
		return t.owner == s.user ? "我" : t.owner.name;
	}

	static Team team(Map<String, String> q) {
		User u = users.get(number(q.get("teamuid")));
		return u != null && u.team != null && (u.team.teamId + "").equals(q.get("teamid")) ? u.team : null;
	}

	static String result(String msg) {
		return "<html>\n<body>\n<div id=\"result\" style=\"display:block\">\n<div class=\"tips\">\n<strong>" + msg
				+ "</strong>\n</div>\n</div>\n<div class=\"clear\"></div>\n</body>\n</html>";
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : (s == null ? "" : s).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	// as JavaScript's escape(): letters, digits and @*_+-./ stay, the rest become %XX or %uXXXX
	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128 && (Character.isLetterOrDigit(c) || "@*_+-./".indexOf(c) != -1)) {
				b.append(c);
			} else {
				b.append(c < 256 ? String.format("%%%02X", (int) c) : String.format("%%u%04X", (int) c));
			}
		}
		return b.toString();
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
