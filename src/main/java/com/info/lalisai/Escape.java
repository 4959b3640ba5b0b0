/*
 * Rebuilds text made by JavaScript escape() in one left-to-right pass. Each %uXXXX or %XX with
 * valid hex digits becomes one char, and any other percent sign is kept as written.
 */
package com.info.lalisai;

public class Escape {

	/**
	 * 
	 * 还原JavaScript escape()编码的字符串：%uXXXX 与 %XX 还原为字符，其他原样保留
	 */

	public static String unescape(String src) {

		StringBuffer sb = new StringBuffer(src.length());

		for (int i = 0; i < src.length(); i++) {

			char c = src.charAt(i);

			if (c == '%' && src.startsWith("u", i + 1) && isHex(src, i + 2, 4)) {

				sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));

				// Skips five chars, and the loop's own step skips the sixth, so "%u5C0F" becomes
				// 小.
				i += 5;

			} else if (c == '%' && isHex(src, i + 1, 2)) {

				sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));

				i += 2;

			} else {

				sb.append(c);

			}

		}

		return sb.toString();

	}

	private static boolean isHex(String src, int start, int count) {

		// Stopping at the end keeps charAt in range, so a short "%u4E2" stays literal.
		if (start + count > src.length()) {
			return false;
		}

		for (int i = start; i < start + count; i++) {

			if ("0123456789abcdefABCDEF".indexOf(src.charAt(i)) == -1) {
				return false;
			}

		}

		return true;

	}
}
