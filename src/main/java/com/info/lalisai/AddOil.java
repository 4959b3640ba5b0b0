/*
 * Drives a car-rally team game on a social site over one shared HttpClient, whose cookies carry
 * the session from call to call. The expected order is isLogin, then MyTeam to get the verify
 * token and the team-list HTML, then getMatch and LoadTeam to find a team's ids, then oil or
 * teambegin to act on that team. Every request reads the response line by line as UTF-8 and cuts
 * values out with indexOf and substring. The static helpers parse the HTML pieces this collects.
 */
package com.info.lalisai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOil {
	protected static final Log log = LogFactory.getLog(AddOil.class);
	private String email = "";
	private String password = "";
	/**
	 * Shared by every request, so the login cookies set by isLogin are reused by all later calls
	 * on this object.
	 */
	HttpClient client;
	/**
	 * Filled by MyTeam and read by getMatch(String); stays empty, or keeps its last value, when
	 * MyTeam never reaches the closing script tag.
	 */
	private String strMyTeam = "";
	/**
	 * Set by MyTeam to the part of the verify token before its first underscore.
	 */
	private String myId = "";

	public AddOil(String loginEM, String loginPWD, HttpClient kaixinClient) {
		email = loginEM;
		password = loginPWD;
		this.client = kaixinClient;
	}
	/**
	 * Credentials stay empty strings here, so isLogin would post empty email and password fields.
	 */
	public AddOil(){
		this.client = new HttpClient();
	}

	public String getMyId() {
		return myId;
	}
	/**
	 * Posts the login form and treats only a 302 redirect as success; any other status, or a
	 * failed request, returns false.
	 */
	public boolean isLogin() {
		PostMethod httpPost = new PostMethod(
				"http://www.kaixin001.com/login/login.php");
		NameValuePair urlName = new NameValuePair("url", "%2Fhome%2F");
		NameValuePair iv = new NameValuePair("invisible_mode", "0");
		NameValuePair emailName = new NameValuePair("email", email);
		NameValuePair password_name = new NameValuePair("password", password);
		httpPost.setRequestBody(new NameValuePair[] { urlName, iv, emailName,
				password_name });
		try {
			log.warn("登录[" + email + "]:");
			int status = client.executeMethod(httpPost);
			log.info("页面请求返回值为：" + status);
			if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				log.warn("登录OK");
				return true;
			} 
		} catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			httpPost.releaseConnection();
		}
		return false;
	}

	/**
	 * Loads the rally home page, returns the verify token, and as side effects sets myId and
	 * strMyTeam; returns an empty string on a non-200 status or when no line holds the token.
	 */
	public String MyTeam() {
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/app/app.php?aid=1040&url=myteam.php");
		String verifyCode = "";
		try {
			int status = client.executeMethod(newGetMethod);
			log.info("拉力赛首页面请求返回值为：" + status);
			if (status == HttpStatus.SC_OK) {
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String sCurrentLine = "";
				boolean isWritecontent = false;
				StringBuffer sb = new StringBuffer();
				while ((sCurrentLine = l_reader.readLine()) != null) {
					if (sCurrentLine.indexOf("var g_verify") != -1) {
						log.warn("进入争车位拉力赛页面");
						if(sCurrentLine.indexOf("\"")!=-1&&sCurrentLine.lastIndexOf("\"")!=-1){
							// The token is the text between the first and last double quote, e.g.
							// var g_verify = "123_abc"; gives 123_abc.
							verifyCode = sCurrentLine.substring(sCurrentLine.indexOf("\"")+1,sCurrentLine.lastIndexOf("\""));
						}
						// With 123_abc this keeps 123.
						myId = verifyCode.substring(0,verifyCode.indexOf("_"));
						log.info("获取verify=" + verifyCode);
					}
					// Collection starts at the matchinglist div and includes that line.
					if(!isWritecontent&&sCurrentLine.indexOf("div id=\"matchinglist\"")!=-1){
						isWritecontent = true;
					}
					if(isWritecontent){
						sb.append(sCurrentLine);
					}
					// the team list is only kept once its closing script tag was reached
					if(isWritecontent&&sCurrentLine.indexOf("<script type=\"text/javascript\">")!=-1){
						strMyTeam = sb.toString();
						break;
					}
				}
			}
		} catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			newGetMethod.releaseConnection();
		}
		return verifyCode;
	}
	
	/**
	 * Requests the match data for one joined user and returns only the first line of the body.
	 */
	public String ShowTeam(String verifyCode,String joinuid){
		// falls back to the verify code when no line could be read
		String strRusult = verifyCode;
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/parking/getmatch.php?verify="+verifyCode+"&fuid="+joinuid);
		try{
			int status = client.executeMethod(newGetMethod);
			log.info("显示"+status);
			if (status == HttpStatus.SC_OK) {
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String sCurrentLine = "";
				while ((sCurrentLine = l_reader.readLine()) != null) {
					strRusult = sCurrentLine;
					break;
				}
			}
		}catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			newGetMethod.releaseConnection();
		}
		return strRusult;
	}
	
	/**
	 * Opens a match detail page and returns {team name, teamuid, teamid, verify token} for the
	 * named team.
	 */
	public String[] LoadTeam(String teamName,String matchuid,String matchid){
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/app/app.php?aid=1040&url=match.php&matchuid="+matchuid+"&matchid="+matchid);
		// Stays an array of four nulls when the status is not 200 or the page ends before five
		// team lines are gathered.
		String[] re = new String[4];
		boolean startTicket = false;
		String verifyCode = "";
		boolean isKnowTouchedIt = false;
		boolean isWriteContent = false;
		int num = 0;
		try{
			int status = client.executeMethod(newGetMethod);
			log.info("登录比赛详情页面请求返回值为："+status);
			if(status == HttpStatus.SC_OK){
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String sCurrentLine = "";
				StringBuffer sb = new StringBuffer();
				while((sCurrentLine=l_reader.readLine())!=null){
					if(!startTicket&&sCurrentLine.indexOf("var g_verify")!=-1){
						startTicket = true;
						log.warn("查看赛况");
						if(sCurrentLine.indexOf("\"")!=-1&&sCurrentLine.lastIndexOf("\"")!=-1){
							verifyCode = sCurrentLine.substring(sCurrentLine.indexOf("\"")+1,sCurrentLine.lastIndexOf("\""));
						}
						log.info("获取verify="+verifyCode);
					}
					// The first line with this fixed marker is skipped, so it never counts toward
					// the team-name checks below.
					if(!isKnowTouchedIt&&sCurrentLine.indexOf("知我多少")!=-1){
						isKnowTouchedIt = true;
						continue;
					}
					// the first line naming the team is skipped
					if(!isWriteContent&&sCurrentLine.indexOf(teamName)!=-1){
						isWriteContent = true;
						continue;
					}
					// The second line naming the team starts the block, and the four lines after
					// it are appended whatever they hold, so num reaches 5 after five lines in
					// all.
					if(sCurrentLine.indexOf(teamName)!=-1||(num>0&&num<5)){
						sb.append(sCurrentLine);
						num++;
					}
					// Only here is re replaced; getTeam always returns four slots, so index 3 can
					// hold the token.
					if(num==5){
						num = 0;
						re = getTeam(teamName,sb.toString());
						re[3] = verifyCode;
						break;
					}
				}
			}
		}catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			newGetMethod.releaseConnection();
		}
		return re;
	}
	
	/**
	 * Returns true only when a 200 response contains a fixed text marker; a page without it
	 * returns false.
	 */
	public  boolean logout() {
		GetMethod newGetMethod = new GetMethod(
		"http://www.kaixin001.com/login/logout.php");
		try {
			int status = client.executeMethod(newGetMethod);
			log.info("退出页面请求返回值为："+status);
			if (status == HttpStatus.SC_OK) {
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String sCurrentLine = "";
				while ((sCurrentLine = l_reader.readLine()) != null) {
					if(sCurrentLine.indexOf("是一个在线社区")!=-1){
						return true;
					}
				}
			}
		} catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			newGetMethod.releaseConnection();
		}
		return false;
	}
	
	/**
	 * Returns the whole friend-list response with its lines joined without separators, or an empty
	 * string on failure.
	 */
	public String getAllFriend(){
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/interface/suggestfriend.php?type=all&pars=");
				
				StringBuffer sb = new StringBuffer();
				try {
					int status = client.executeMethod(newGetMethod);
					log.info("得到所有好友页面请求返回值为："+status);
					if (status == HttpStatus.SC_OK) {
						InputStream is = newGetMethod.getResponseBodyAsStream();
						BufferedReader l_reader = new BufferedReader(new InputStreamReader(
								is, "UTF-8"));
						String sCurrentLine = "";
						while ((sCurrentLine = l_reader.readLine()) != null) {
							sb.append(sCurrentLine);
						}
					}
				} catch (HttpException e) {
					e.printStackTrace(System.err);
				} catch (IOException e) {
					e.printStackTrace(System.err);
				} finally {
					newGetMethod.releaseConnection();
				}
		
		return sb.toString();
	}
	
	/**
	 * Sends an oil action for a team and logs the server's message instead of returning it.
	 */
	public void oil(String verifyCode,String teamuid,String teamid,String type){
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/parking/teamoil.php?verify="+verifyCode+"&teamuid="+teamuid+"&teamid="+teamid+"&type="+type);
		try {
			int status = client.executeMethod(newGetMethod);
			log.info("正式加油页面请求返回值为："+status);
			if (status == HttpStatus.SC_OK) {
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String sCurrentLine = "";
				StringBuffer sb = new StringBuffer();
				int flag = 0;
				while ((sCurrentLine = l_reader.readLine()) != null) {
					// The line with display:block starts capture; it and the next five lines are
					// appended, and when flag reaches 7 on the sixth line the strong-tagged text
					// is logged.
					if(flag==0&&sCurrentLine.indexOf("display:block")!=-1){
						flag = 1;
					}
					if(flag>0&&flag<7){
						flag++;
						sb.append(sCurrentLine);
					}
					if(flag==7){
						log.warn(getOilMsg(sb.toString()));
						break;
					}
				}
			}
		}catch(CircularRedirectException cre){
			// retry once against the redirect target without following redirects
			try{
			// The Location value is appended directly to the fixed script path to build the retry
			// URL.
			Header locationHeader = newGetMethod.getResponseHeader("location");
			newGetMethod.releaseConnection();
			newGetMethod = new GetMethod("http://www.kaixin001.com/parking/teamoil.php" +
					locationHeader.getValue());
			newGetMethod.setFollowRedirects(false);
			// In the retry the status is only logged, and the body is scanned whatever it is.
			int status = client.executeMethod(newGetMethod);

			log.info("正式加油页面请求返回值为："+status);
			InputStream is = newGetMethod.getResponseBodyAsStream();
			BufferedReader l_reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String sCurrentLine = "";
			StringBuffer sb = new StringBuffer();
			int flag = 0;
			while ((sCurrentLine = l_reader.readLine()) != null) {
				if(flag==0&&sCurrentLine.indexOf("display:block")!=-1){
					flag = 1;
				}
				if(flag>0&&flag<7){
					flag++;
					sb.append(sCurrentLine);
				}
				if(flag==7){
					log.warn(getOilMsg(sb.toString()));
					break;
				}
			}
			}catch (HttpException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			// Releases whichever method newGetMethod points to last, which is the retry method if
			// the redirect branch ran.
			newGetMethod.releaseConnection();
		}
	}
	
	/**
	 * Works like oil, with the same redirect retry and six-line message capture, but starts the
	 * team's race.
	 */
	public void teambegin(String verifyCode,String teamuid,String teamid){
		GetMethod newGetMethod = new GetMethod(
				"http://www.kaixin001.com/parking/teambegin.php?verify="+verifyCode+"&teamuid="+teamuid+"&teamid="+teamid);
		try {
			int status = client.executeMethod(newGetMethod);
			log.info("正式启动赛车页面请求返回值为："+status);
			if (status == HttpStatus.SC_OK) {
				InputStream is = newGetMethod.getResponseBodyAsStream();
				BufferedReader l_reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String sCurrentLine = "";
				StringBuffer sb = new StringBuffer();
				int flag = 0;
				while ((sCurrentLine = l_reader.readLine()) != null) {
					if(flag==0&&sCurrentLine.indexOf("display:block")!=-1){
						flag = 1;
					}
					if(flag>0&&flag<7){
						flag++;
						sb.append(sCurrentLine);
					}
					if(flag==7){
						log.warn(getOilMsg(sb.toString()));
						break;
					}
				}
			}
		}catch(CircularRedirectException cre){
			// retry once against the redirect target without following redirects
			try{
			Header locationHeader = newGetMethod.getResponseHeader("location");
			newGetMethod.releaseConnection();
			newGetMethod = new GetMethod("http://www.kaixin001.com/parking/teambegin.php" +
					locationHeader.getValue());
			newGetMethod.setFollowRedirects(false);
			int status = client.executeMethod(newGetMethod);

			log.info("正式启动赛车页面请求返回值为："+status);
			InputStream is = newGetMethod.getResponseBodyAsStream();
			BufferedReader l_reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String sCurrentLine = "";
			StringBuffer sb = new StringBuffer();
			int flag = 0;
			while ((sCurrentLine = l_reader.readLine()) != null) {
				if(flag==0&&sCurrentLine.indexOf("display:block")!=-1){
					flag = 1;
				}
				if(flag>0&&flag<7){
					flag++;
					sb.append(sCurrentLine);
				}
				if(flag==7){
					log.warn(getOilMsg(sb.toString()));
					break;
				}
			}
			}catch (HttpException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}catch (HttpException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			newGetMethod.releaseConnection();
		}
	}

	/**
	 * Finds the call text team(joinuid in the list HTML and returns {name, matchuid, matchid,
	 * null}; with no match all slots stay null. For team(123,'Foo') ... matchDetail( 45, 67) it
	 * gives Foo, 45 and 67.
	 */
	public static String[] getMatch(String joinuid,String html){
		String[] re = new String[4];
		String text = "";
		if(html.indexOf("team("+joinuid)!=-1){
			text = html.substring(html.indexOf("team("+joinuid));
			text = text.substring(text.indexOf("'")+1);
			String name = text.substring(0,text.indexOf("'"));
			// Skips the 12 characters of matchDetail( so the text begins at the first argument.
			text = text.substring(text.indexOf("matchDetail(")+12);
			String matchuid = text.substring(0,text.indexOf(",")).trim();
			String matchid = text.substring(text.indexOf(",")+1,text.indexOf(")")).trim();
			re[0] = name;
			re[1] = matchuid;
			re[2] = matchid;

		}
		return re;
	}
	
	/**
	 * Depends on MyTeam having filled strMyTeam first; before that it searches an empty string and
	 * returns nulls.
	 */
	public String[] getMatch(String joinuid){
		return getMatch(joinuid,strMyTeam);
	}
	
	/**
	 * Returns the text between the first <strong> and the first </strong>, e.g.
	 * x<strong>Done</strong> gives Done. A missing opening tag starts from 0, and a missing
	 * closing tag runs to the end.
	 */
	public static String getOilMsg(String html){
		return html.substring((html.indexOf("<strong>")==-1?0:html.indexOf("<strong>")+8),
				(html.indexOf("</strong>")==-1?html.length():html.indexOf("</strong>")));
	}
	
	/**
	 * Returns {name, teamuid, teamid, null}; when teamName is absent, the first three are empty
	 * strings.
	 */
	public static String[] getTeam(String teamName,String html){
		String[] team = new String[4];
		String name = "";
		String teamuid = "";
		String teamid = "";
		if (html.indexOf(teamName) != -1) {
			// Takes the text from after the first <b> up to the first 车队.
			name = html.substring(html.indexOf("<b>")+3, html.indexOf("车队"));
			if(html.indexOf("javascript:") != -1){
				html = html.substring(html.indexOf("javascript:"));
				teamuid = html.substring(html.indexOf("(")+1,html.indexOf(",")).trim();
				html = html.substring(html.indexOf(",")+1);
				teamid = html.substring(0, html.indexOf(")")).trim();
				// For javascript:join(11, 22, 3) teamuid is 11; the text up to the closing
				// parenthesis is 22, 3, and this cut leaves 22.
				teamid = teamid.substring(0,(teamid.indexOf(",")!=-1?teamid.indexOf(","):teamid.length())).trim();
			}
		} 
		team[0] = name;
		team[1] = teamuid;
		team[2] = teamid;
		return team;
	}
	
	public static void main(String[] args) {
	}

}
