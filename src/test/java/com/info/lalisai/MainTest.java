/*
 * Checks Main's static helpers with no network: the config file filter, the account field checks
 * and the parsing of getmatch and friend-list replies.
 */
package com.info.lalisai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checkFileKeepsOnlyLowerCaseIni() throws Exception {
		for (String name : new String[] { "a.ini", "b.INI", "c.txt" }) {
			new File(folder.getRoot(), name).createNewFile();
		}
		// b.INI is left out, so the suffix match is expected to be case-sensitive.
		assertEquals(Arrays.asList("a.ini"), Main.checkFile(folder.getRoot().getPath()));
	}

	@Test
	public void accountValuesThatSkipAnAccount() {
		assertTrue(Main.isBlank(null));
		assertTrue(Main.isBlank("  "));
		assertFalse(Main.isBlank("a@b.c"));
		// Surrounding spaces are ignored, and null gives false instead of throwing.
		assertTrue(Main.isZeroorOne(" 1 "));
		assertFalse(Main.isZeroorOne("2"));
		assertFalse(Main.isZeroorOne(null));
		assertTrue(Main.isZeroorOneorTwo("2"));
		assertFalse(Main.isZeroorOneorTwo("3"));
		assertFalse(Main.isZeroorOneorTwo(""));
	}

	@Test
	public void getMatchMsgUnescapesTheReply() {
		String[] t = Main.getMatchMsg("{\"result\":0,\"msg\":\"%u5C0F%u7EA2%u6CA1%u6709%21 100%\",\"matchuid\":1003,\"matchid\":2}");
		assertEquals("result :0", t[0].trim());
		// %21 becomes ! and the percent in 100% stays, since no hex digits follow it.
		assertEquals(" msg : 小红没有! 100% ", t[1]);
		assertEquals("matchuid :1003", t[2].trim());
		assertEquals("matchid :2", t[3].trim());
		t = Main.getMatchMsg("{\"result\":1,\"msg\":\"%u6CA1%u6709%u8F66%u961F%u4E2\"}");
		assertEquals("result :1", t[0].trim());
		// %u4E2 has only three hex digits and is kept as written.
		assertEquals(" msg : 没有车队%u4E2  ", t[1]);
	}

	@Test
	public void getFriendsArrayReadsEachUid() {
		assertArrayEquals(new String[] { "1001", "1003" },
				Main.getFriendsArray("[{\"uid\":1001,\"real_name\":\"a\"},{\"uid\":1003,\"real_name\":\"b\"}]"));
	}
}
