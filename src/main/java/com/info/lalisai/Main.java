/*
 * Runs an automated client for a web racing-team game: it logs into each account described by an
 * .ini file in the working directory and cheers for or disrupts friends' teams, and can also start
 * the account's own team. Global settings come from config.txt and configure one shared
 * HttpClient, including optional proxy authentication. For each account, main calls the AddOil
 * methods in order: login, MyTeam, getMatch or a ShowTeam fallback, LoadTeam, then oil or
 * teambegin, then logout. A configurable pause separates requests, and closeClient shuts the
 * shared connection after the last account.
 */
package com.info.lalisai;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {

	/**
	 * A single client serves every account in turn, so cookies and connections carry over from one
	 * account's session to the next.
	 */
	HttpClient client;

	String delayConnect = "5";

	/**
	 * Pause between requests in milliseconds; it stays 5000 when DelayConnect cannot be parsed.
	 */
	long intDelayConnect = 5000;

	String httpTimeout = "120";

	String httpTryTimes = "3";

	String isProxy = "0";

	String proxyServer = "";

	String proxyPort = "80";

	String proxyUser = "abc";

	String proxyPass = "123";

	String proxyDomain = "";

	/**
	 * getGlobalPara must run before setPara, because setPara reads isProxy and the proxy fields
	 * that getGlobalPara fills in.
	 */
	public Main() {

		this.client = new HttpClient();

		this.getGlobalPara();

		this.setPara();

		try {

			// DelayConnect is in seconds, so "5" becomes 5000 ms. A null or non-numeric value
			// throws here, is caught, and leaves the 5000 initializer in place.
			this.intDelayConnect = new Long(delayConnect).longValue() * 1000;

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	public void setPara() {

		HttpClientParams httpClientParams = this.client.getParams();

		// Socket, connect and connection-manager waits are each 100000 ms, about 100 seconds.
		httpClientParams.setParameter(HttpMethodParams.SO_TIMEOUT,
				new Integer(100000));

		httpClientParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				new Integer(100000));

		httpClientParams.setParameter(
				HttpClientParams.CONNECTION_MANAGER_TIMEOUT,
				new Long(100000));

		httpClientParams.setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());

		// Requests given as relative paths go to this host on port 80.
		this.client.getHostConfiguration().setHost("www.kaixin001.com", 80,
				"http");

		if (isProxy != null) {

			// The proxy is used only when isProxy, trimmed, is exactly "1"; any other value, or a
			// missing key, means a direct connection.
			if ("1".equals(isProxy.trim())) {

				log.warn("开始使用代理");

				this.setProxy();

			}

		}

	}

	private void setProxy() {

		// ProxyPort must be a decimal integer, or NumberFormatException escapes out through
		// setPara and the constructor.
		this.client.getHostConfiguration().setProxy(proxyServer,
				new Integer(proxyPort).intValue());

		// Preemptive mode sends the proxy credentials with the first request instead of waiting
		// for a 407 challenge.
		this.client.getParams().setAuthenticationPreemptive(true);

		// The same user and password are returned for every scheme, realm and port of the proxy,
		// and none for the site's own challenges.
		this.client.getParams().setParameter(
				CredentialsProvider.PROVIDER,
				new CredentialsProvider() {

					public Credentials getCredentials(AuthScheme authScheme,
							String realm, int port, boolean proxy)
							throws CredentialsNotAvailableException {

						return proxy ? new UsernamePasswordCredentials(proxyUser,
								proxyPass) : null;

					}

				});

		boolean isNotDefinedRealm = this.proxyDomain == null
				|| "".equals(this.proxyDomain.trim());

		// Any proxy port matches. A blank or missing ProxyDomain matches any realm.
		this.client.getState().setProxyCredentials(
				new AuthScope(proxyServer, AuthScope.ANY_PORT,
						isNotDefinedRealm ? AuthScope.ANY_REALM : proxyDomain),
				new UsernamePasswordCredentials(proxyUser, proxyPass));
	}

	public void getGlobalPara() {

		// A missing config.txt gives an empty Properties object, so every field below becomes
		// null.
		Properties properites = getProperties("config.txt");

		log.info("开始读取属性文件：config.txt");

		this.delayConnect = properites.getProperty("DelayConnect");

		this.httpTimeout = properites.getProperty("HttpTimeout");

		this.httpTryTimes = properites.getProperty("HttpTryTimes");

		this.proxyServer = properites.getProperty("ProxyServer");

		this.proxyPort = properites.getProperty("ProxyPort");

		this.proxyUser = properites.getProperty("ProxyUser");

		this.proxyPass = properites.getProperty("ProxyPass");

		this.isProxy = properites.getProperty("isProxy");

		this.proxyDomain = properites.getProperty("ProxyDomain");

	}

	public static void main(String[] args) {

		log.warn("Oil V0.5 for Kaixin001.com by Alex 2008.11.10 (oil-project.example/)");
		log.warn(" ");

		Main m = new Main();

		log.info("获取" + System.getProperty("user.dir") + "目录下所有INI属性文件名称");

		List files = checkFile(System.getProperty("user.dir"));

		log.info("获取" + System.getProperty("user.dir") + "目录下所有INI属性文件名称结束");

		Iterator itf = files.iterator();

		String email = "";

		String password = "";

		String oil = "";

		String uid = "";

		String uids = "";

		String isTeamBegin = "";

		String fileName;

		Properties properites = null;

		while (itf.hasNext()) {

			fileName = (String) itf.next();

			// File names from checkFile have no directory part, so they resolve against the
			// working directory, which is the same directory that was listed.
			properites = getProperties(fileName);

			log.warn("#########################################");

			log.warn("开始读取属性文件：" + fileName);

			email = properites.getProperty("user.email");

			password = properites.getProperty("user.password");

			oil = properites.getProperty("user.oil");

			// 要加油或捣乱的UID，可以是多个，用逗号隔开，*代表所有好友
			uids = properites.getProperty("user.id");

			isTeamBegin = properites.getProperty("team.start");

			if (isBlank(email)) {

				log.warn("Email值出错,跳出本次加油或捣乱");

				continue;

			}

			if (isBlank(password)) {

				log.warn("密码值出错,跳出本次加油或捣乱");

				continue;

			}

			// oil "0" or "1" selects the action for the friends' teams and "2" means none. Invalid
			// values fall back to "2", and an invalid team.start falls back to "0".
			if (!isZeroorOneorTwo(oil)) {

				log.warn("是否加油的值出错,默认不加油，不捣乱");
				oil = "2";
			}
			if (!isZeroorOne(isTeamBegin)) {

				log.warn("是否启动车队的值出错,默认不启动赛车");
				isTeamBegin = "0";
			}

			// Accounts with nothing to do are skipped before any request is sent.
			if ("2".equals(oil) && "0".equals(isTeamBegin)) {
				log.warn("[" + email + "]既不加油，也不启动车队，跳出");
				continue;
			}

			AddOil addOil = new AddOil(email, password, m.client);

			String vCode = "";

			String r[] = new String[4];

			String b[] = new String[4];

			try {

				if (addOil.isLogin()) {

					Thread.sleep(m.intDelayConnect);

					String t[];

					String u[];

					String msg;

					// vCode is reused by each ShowTeam fallback for this account.
					vCode = addOil.MyTeam();

					/*
					 * "0"、"1" 表示为 uids 中的车队加油或捣乱，"2"表示不加油
					 */

					if ("0".equals(oil) || "1".equals(oil)) {

						// 含*时取所有好友，否则按逗号拆分UID
						if (uids.indexOf("*") != -1) {

							uids = addOil.getAllFriend();

							u = getFriendsArray(uids);
						} else {
							u = uids.split(",");
						}

						for (int i = 0; i < u.length; i++) {

							log.warn("-------------------------------------------");

							log.warn("准备为[" + u[i] + "]的车队加油:");

							// r holds the owner name in r[0], matchuid in r[1], matchid in r[2],
							// and the raw text in r[3]. A null r[0] means getMatch found no match,
							// so the ShowTeam reply is parsed instead.
							r = addOil.getMatch(u[i]);

							if (r[0] == null) {

								msg = addOil.ShowTeam(vCode, u[i]);

								t = getMatchMsg(msg);

								// After getMatchMsg, a reply like {"result":1,"msg":"x"} becomes "
								// result :1" and " msg : x ". The first element trimmed then
								// equals "result :1", and the text after the colon in the second
								// element is logged.
								if (t[0].trim().equals("result :1")) {
									log
											.warn(t[1].substring(t[1]
													.indexOf(":") + 1));
								} else {

									r[3] = t[1].substring(
											t[1].indexOf(":") + 1).trim();

									// The name is cut at the first occurrence of "没有"; without it
									// the whole text is kept.
									r[0] = r[3].substring(0,
											r[3].indexOf("没有") != -1 ? r[3]
													.indexOf("没有") : r[3]
													.length());

									r[1] = t[2].substring(
											t[2].indexOf(":") + 1).trim();

									r[2] = t[3].substring(
											t[3].indexOf(":") + 1).trim();

								}

							}

							if (r[0] == null) {

								log.warn("[" + u[i] + "]" + "的车队不存在");
							} else {
								log.warn(r[0] + "[" + u[i] + "]"
										+ "的比赛：matchuid=" + r[1] + ",matchid="
										+ r[2]);

								// For the account's own uid, the name passed to LoadTeam is
								// replaced by "我".
								if (u[i].equals(addOil.getMyId())) {

									r[0] = "我";

								}

								Thread.sleep(m.intDelayConnect);

								b = addOil.LoadTeam(r[0], r[1], r[2]);

								Thread.sleep(m.intDelayConnect);

								// An empty teamuid in b[1] means LoadTeam returned no usable team.
								// Otherwise b[3], b[1] and b[2] feed oil.
								if (!"".equals(b[1])) {

									log.warn(b[0] + "的车队：teamuid=" + b[1]
											+ ",teamid=" + b[2]);

									addOil.oil(b[3], b[1], b[2], oil);

									Thread.sleep(m.intDelayConnect);

								} else {

									log.warn("你不能你自己的车队加油或捣鬼!！");

								}

							}

						}

					}

					// Starting one's own team repeats the same match lookup, with the logged-in
					// user's id as the only uid.
					if ("1".equals(isTeamBegin)) {

						log.warn("-------------------------------------------");

						uid = addOil.getMyId();

						log.warn("准备启动我[" + uid + "]的车队:");

						r = addOil.getMatch(uid);

						if (r[0] == null) {

							msg = addOil.ShowTeam(vCode, uid);

							t = getMatchMsg(msg);

							if (t[0].trim().equals("result :1")) {
								log.warn(t[1].substring(t[1].indexOf(":") + 1));
							} else {

								r[3] = t[1].substring(t[1].indexOf(":") + 1)
										.trim();

								r[0] = r[3].substring(0,
										r[3].indexOf("没有") != -1 ? r[3]
												.indexOf("没有") : r[3].length());

								r[1] = t[2].substring(t[2].indexOf(":") + 1)
										.trim();

								r[2] = t[3].substring(t[3].indexOf(":") + 1)
										.trim();

							}

						}

						if (r[0] == null) {

							log.warn("[" + uid + "]" + "的车队不存在");

						} else {

							log.warn(r[0] + "[" + uid + "]的比赛：matchuid="
									+ r[1] + ",matchid=" + r[2]);

							if (uid.equals(addOil.getMyId())) {

								r[0] = "我";

							}

							Thread.sleep(m.intDelayConnect);

							b = addOil.LoadTeam(r[0], r[1], r[2]);

							Thread.sleep(m.intDelayConnect);

							if (!"".equals(b[1])) {

								log.warn(b[0] + "的车队：teamuid=" + b[1]
										+ ",teamid=" + b[2]);

								addOil.teambegin(b[3], b[1], b[2]);

								Thread.sleep(m.intDelayConnect);
							} else {

								log.warn("你的车队今天已经启动!!");

							}

						}

					}

					if (addOil.logout()) {

						log.warn("退出成功");

					} else {

						log.warn("退出失败");

					}

				} else {

					log.warn("登录不成功");

				}

			} catch (Exception e) {

				log.info(e);

				log.warn("链接繁忙，本次失败");

			}

		}

		// Runs once, after every account has been processed.
		m.closeClient();

	}

	public static Properties getProperties(String properyFilename) {

		Properties properites = new Properties();

		InputStream in = null;

		try {

			// A missing file is not an error; an empty Properties object is returned.
			if (!(new File(properyFilename).exists())) {

				return properites;
			}

			in = new BufferedInputStream(new FileInputStream(properyFilename));

			properites.load(in);

			in.close();

		} catch (IOException e) {

			log.debug("----getProperties error---");

			e.printStackTrace();
		}

		return properites;
	}

	public static List checkFile(String filepath) {

		List f = new ArrayList();

		File dir = new File(filepath);

		File[] files;

		// Only a directory yields names. A plain file or a nonexistent path gives an empty list.
		if (dir.isFile()) {

			return f;

		} else if (dir.isDirectory()) {

			files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {

				// The match is case-sensitive, so "A.INI" is not picked up.
				if (getExtname(files[i].getName()).equals(".ini")) {

					f.add(files[i].getName());

				}

			}

		} else {

			return f;

		}

		return f;

	}

	/**
	 * 
	 * 得到文件扩展名
	 */

	public static String getExtname(String fileName) {

		// "a.ini" gives ".ini". A name with no dot, such as "README", is returned whole and so
		// never equals ".ini".
		return fileName.substring(fileName.lastIndexOf('.') == -1 ? 0 : fileName
				.lastIndexOf('.'));
	}

	public static boolean isBlank(String text) {
		// True for null, empty, or whitespace-only text.
		return (text == null || "".equals(text) || text.length() == 0 || text
				.trim().length() == 0);
	}

	public static boolean isZeroorOne(String text) {
		if (text == null) {
			return false;
		}
		// The check trims, so " 1 " passes, but callers keep the untrimmed value.
		if (!"1".equals(text.trim()) && !"0".equals(text.trim())) {
			return false;
		}
		return true;
	}

	public static boolean isZeroorOneorTwo(String text) {
		if (text == null) {
			return false;
		}
		if (!"2".equals(text.trim()) && !"1".equals(text.trim())
				&& !"0".equals(text.trim())) {
			return false;
		}
		return true;
	}

	/**
	 * Static, so the static helpers and main can log before any instance exists.
	 */
	protected final static Log log = LogFactory.getLog(Main.class);

	public void closeClient() {

		GetMethod httpGetQuit = new GetMethod(
				"http://www.kaixin001.com/");

		// Asks the server to drop the connection after this response.
		httpGetQuit.setRequestHeader("Connection", "close");

		int statuscode;

		try {

			statuscode = client.executeMethod(httpGetQuit);

			log.info("关闭服务器端连接返回值为：" + statuscode);

			if (statuscode == HttpStatus.SC_OK) {

				log.warn("关闭开心网服务器端连接");

			}

		} catch (HttpException e) {

			e.printStackTrace(System.err);

		} catch (IOException e) {

			e.printStackTrace(System.err);

		} finally {

			try {

				httpGetQuit.releaseConnection();

				((SimpleHttpConnectionManager) this.client
						.getHttpConnectionManager()).shutdown();

				log.warn("关闭本地HTTP连接");

			} catch (Exception e) {

				e.printStackTrace(System.err);

			}

		}

	}

	public static String[] getMatchMsg(String mgs) {

		mgs = Escape.unescape(mgs);

		// Braces and double quotes become spaces and the text is split at every comma, so a value
		// that itself contains a comma is split across elements.
		mgs = mgs.replace('{', ' ').replace('}', ' ').replace('\"', ' ');

		return mgs.split(",");

	}

	public static String[] getFriendsArray(String friends) {

		// Text after the last "}" is dropped, so the split produces one piece per object.
		friends = friends.substring(0, friends.lastIndexOf("}") + 1);

		String t[] = friends.split("}");

		for (int i = 0; i < t.length; i++) {

			if (t[i].indexOf("uid\":") != -1) {

				// In the piece [{"uid":123,"n":"A", the marker sits at 3, the value starts at 8,
				// and the first comma from index 3 is at 11, giving "123". Pieces without the
				// marker are returned unchanged.
				t[i] = t[i].substring(t[i].indexOf("uid\":") + 5,
						t[i].indexOf(",", 3)).trim();

			}

		}

		return t;

	}
}
