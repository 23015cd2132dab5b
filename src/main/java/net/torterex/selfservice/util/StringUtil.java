package net.torterex.selfservice.util;

import org.apache.commons.validator.routines.EmailValidator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * String helpers. Every method that takes a String gives null back for null.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true if the string is neither null nor empty (whitespace counts as content)
	 */
	public static boolean isValid(String s) {
		return s != null && !"".equals(s);
	}

	public static boolean isValidEmail(String email) {
		return EmailValidator.getInstance().isValid(email);
	}

	/**
	 * Removes every HTML tag (with the content of script and style elements) and returns plain
	 * text, with entities decoded and line breaks kept.
	 */
	public static String stripHTML(String s) {
		if (s == null) {
			return null;
		}
		Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
		String text = Jsoup.clean(s, "", Safelist.none(), settings);
		return Parser.unescapeEntities(text, false);
	}

	/**
	 * Removes the characters XML 1.0 does not allow.
	 */
	public static String stripNonValidXMLCharacters(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			int c = s.codePointAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
				sb.appendCodePoint(c);
			}
			i += Character.charCount(c);
		}
		return sb.toString();
	}

	/**
	 * Cuts the text to at most length characters followed by "..." when it is longer.
	 */
	public static String shortenText(String s, int length) {
		if (s == null || s.length() <= length) {
			return s;
		}
		return s.substring(0, length) + "...";
	}

	/**
	 * Replaces path separators, characters that file systems refuse and control characters by "_".
	 */
	public static String sanitizeFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * Turns a 32-character hex id into the hyphened 8-4-4-4-12 UUID form.
	 */
	public static String toUUID(String id) {
		if (id == null) {
			return null;
		}
		return id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-"
				+ id.substring(16, 20) + "-" + id.substring(20);
	}

	/**
	 * @return the number with at least two digits, e.g. "01"
	 */
	public static String zeroPad(int i) {
		return String.format("%02d", i);
	}
}
