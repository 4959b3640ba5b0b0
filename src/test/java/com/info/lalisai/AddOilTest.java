/*
 * Runs AddOil against a local HttpServer that Main's client reaches as its HTTP proxy, so each
 * request is answered from a queue of canned replies and recorded for checking. Each test queues
 * its replies in the order its requests will come, then calls AddOil. It then checks the recorded
 * requests and, for oil and teambegin, the messages caught from AddOil's logger. Server, Main and
 * AddOil are built anew before every test.
 */
package com.info.lalisai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AddOilTest {

	/**
	 * Both items carry matchDetail(1001,1), so getMatch for uid 1002 is expected to give 小红 with
	 * match 1001 and id 1. A uid absent from the list gives a null name.
	 */
	static final String MY_TEAM = "<div id=\"matchinglist\"><li>team(1001,'小明') matchDetail(1001,1)</li>"
			+ "<li>team(1002,'小红') matchDetail(1001,1)</li><script type=\"text/javascript\">";

	/**
	 * A result page whose strong text, 加油成功, getOilMsg should extract and the oil test counts in
	 * the log.
	 */
	static final String RESULT = "<div style=\"display:block\">\n<p>\n<strong>加油成功</strong>\n</p>\n</div>\n</body>\n";

	HttpServer server;

	// each reply is a status, a Location (or null) and a body; each request seen is "METHOD path?query",
	// with " Authorization" after it when the request carried one
	LinkedList<String[]> replies = new LinkedList<String[]>();

	List<String> seen = new ArrayList<String>();

	List<String> logged = new ArrayList<String>();

	Handler capture = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	Main main;

	AddOil addOil;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			// Only the path is taken from the URI, so a proxied request naming a full URL is
			// recorded like a direct one.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query)
					+ (ex.getRequestHeaders().containsKey("Authorization") ? " Authorization" : ""));
			// An empty queue gives 200 with no body. friendsLogoutAndClose queues three replies
			// for four requests, so its closing GET / gets this one.
			String[] reply = replies.isEmpty() ? new String[] { "200", null, "" } : replies.removeFirst();
			byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
			if (reply[1] != null) {
				ex.getResponseHeaders().add("Location", reply[1]);
			}
			if (reply[0].equals("401")) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"kaixin\"");
			}
			// A length of -1 tells HttpServer there is no body; 0 would start a chunked body of
			// unknown length.
			ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		main = new Main();
		main.isProxy = "1";
		main.proxyServer = "127.0.0.1";
		main.proxyPort = "" + server.getAddress().getPort();
		main.setPara();
		addOil = new AddOil("ming@example.com", "ming123", main.client);
		// Loggers are shared by name across the JVM, so the handler is removed after each test;
		// left attached, earlier tests' handlers would keep receiving records.
		Logger.getLogger(AddOil.class.getName()).addHandler(capture);
	}

	@After
	public void stopServer() {
		Logger.getLogger(AddOil.class.getName()).removeHandler(capture);
		server.stop(0);
	}

	void reply(String status, String location, String body) {
		replies.add(new String[] { status, location, body });
	}

	@Test
	public void staticRulesReadTheTeamPages() {
		assertArrayEquals(new String[] { "小红", "1001", "1", null }, AddOil.getMatch("1002", MY_TEAM));
		assertNull(AddOil.getMatch("1003", MY_TEAM)[0]);
		assertArrayEquals(new String[] { "小红", "1002", "12", null },
				AddOil.getTeam("小红", "<b>小红车队</b><div>100</div><a href=\"javascript:oil(1002, 12)\">加油</a>"));
		assertArrayEquals(new String[] { "我", "", "", null }, AddOil.getTeam("我", "<b>我车队</b><div>已出发</div>"));
		assertEquals("加油成功", AddOil.getOilMsg(RESULT));
		assertEquals("no message", AddOil.getOilMsg("no message"));
	}

	@Test
	public void loginIsTrueOnlyOnARedirect() {
		reply("302", "/home/", "");
		reply("200", null, "<form>login</form>");
		assertTrue(addOil.isLogin());
		assertFalse(addOil.isLogin());
		assertEquals("POST /login/login.php", seen.get(0));
		// the site's own challenge gets no answer: the proxy's user and password are for the proxy alone
		reply("401", null, "");
		assertFalse(addOil.isLogin());
		// All three attempts are plain POSTs to the login page, and none is marked with an
		// Authorization header.
		assertEquals("[POST /login/login.php, POST /login/login.php, POST /login/login.php]", seen.toString());
	}

	@Test
	public void myTeamReadsVerifyAndKeepsTheTeamList() {
		// The replace puts each tag on its own line. The ul item for 1003 lies outside
		// matchinglist, and getMatch for 1003 is expected to find nothing.
		reply("200", null, "<html>\nvar g_verify = \"1001_abc\";\n<ul>team(1003,'小刚') matchDetail(1003,2)</ul>\n"
				+ MY_TEAM.replace("><", ">\n<") + "\n</html>\n");
		assertEquals("1001_abc", addOil.MyTeam());
		assertEquals("1001", addOil.getMyId());
		assertArrayEquals(new String[] { "小红", "1001", "1", null }, addOil.getMatch("1002"));
		assertNull(addOil.getMatch("1003")[0]);
		assertEquals("GET /app/app.php?aid=1040&url=myteam.php", seen.get(0));
	}

	@Test
	public void showTeamReturnsTheFirstLine() {
		reply("200", null, "{\"result\":1,\"msg\":\"x\"}\nsecond\n");
		assertEquals("{\"result\":1,\"msg\":\"x\"}", addOil.ShowTeam("1001_abc", "1004"));
		assertEquals("GET /parking/getmatch.php?verify=1001_abc&fuid=1004", seen.get(0));
	}

	@Test
	public void loadTeamKeepsFiveLinesOfTheNamedTeam() {
		String page = "var g_verify = \"1001_abc\";\n<h3>知我多少</h3>\n<div>我车队 小红车队 小刚车队</div>\n"
				+ "<b>小红车队</b>\n<div>100</div>\n<div></div>\n<div></div>\n<a href=\"javascript:oil(1002,12)\">加油</a>\n"
				+ "<b>我车队</b>\n<div>100</div>\n<div></div>\n<div></div>\n<div></div>\n"
				+ "<b>小刚车队</b><a href=\"javascript:oil(1003,13)\">加油</a>\n";
		reply("200", null, page);
		reply("200", null, page);
		assertArrayEquals(new String[] { "小红", "1002", "12", "1001_abc" }, addOil.LoadTeam("小红", "1001", "1"));
		// The 我车队 line and the four after it make five, so 小刚's oil(1003,13) on the sixth is out
		// of reach and uid and team id stay empty.
		assertArrayEquals(new String[] { "我", "", "", "1001_abc" }, addOil.LoadTeam("我", "1001", "1"));
		assertEquals("GET /app/app.php?aid=1040&url=match.php&matchuid=1001&matchid=1", seen.get(0));
	}

	@Test
	public void oilAndTeambeginSendTheirQueryAndRetryACircularRedirect() {
		reply("200", null, RESULT);
		addOil.oil("1001_abc", "1002", "12", "1");
		// The 302 points back to the same page with again=1 added, and the expected request list
		// shows the client following it with a third teamoil request.
		reply("302", "?verify=1001_abc&teamuid=1002&teamid=12&type=0&again=1", "");
		reply("200", null, RESULT);
		addOil.oil("1001_abc", "1002", "12", "0");
		reply("200", null, RESULT);
		addOil.teambegin("1001_abc", "1001", "11");
		reply("302", "?verify=1001_abc&teamuid=1001&teamid=11&again=1", "");
		reply("200", null, RESULT);
		addOil.teambegin("1001_abc", "1001", "11");
		assertEquals(
				"[GET /parking/teamoil.php?verify=1001_abc&teamuid=1002&teamid=12&type=1, "
						+ "GET /parking/teamoil.php?verify=1001_abc&teamuid=1002&teamid=12&type=0, "
						+ "GET /parking/teamoil.php?verify=1001_abc&teamuid=1002&teamid=12&type=0&again=1, "
						+ "GET /parking/teambegin.php?verify=1001_abc&teamuid=1001&teamid=11, "
						+ "GET /parking/teambegin.php?verify=1001_abc&teamuid=1001&teamid=11, "
						+ "GET /parking/teambegin.php?verify=1001_abc&teamuid=1001&teamid=11&again=1]", seen.toString());
		// Four calls each end on a RESULT page, so 加油成功 is logged four times; the 302 replies add
		// none.
		assertEquals(4, logged.stream().filter("加油成功"::equals).count());
	}

	@Test
	public void friendsLogoutAndClose() {
		reply("200", null, "[{\"uid\":1002,\n\"real_name\":\"小红\"}]\n");
		reply("200", null, "<p>这是一个在线社区</p>\n");
		reply("200", null, "<p>再见</p>\n");
		assertEquals("[{\"uid\":1002,\"real_name\":\"小红\"}]", addOil.getAllFriend());
		assertTrue(addOil.logout());
		// The first logout page contains 这是一个在线社区 and gives true; the second, 再见, lacks it and
		// gives false.
		assertFalse(addOil.logout());
		main.closeClient();
		assertEquals("[GET /interface/suggestfriend.php?type=all&pars=, GET /login/logout.php, GET /login/logout.php, GET /]",
				seen.toString());
	}
}
