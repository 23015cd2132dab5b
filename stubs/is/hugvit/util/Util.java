// Stand-in for the host framework's string, file and date helpers.
package is.hugvit.util;

import is.hugvit.bird.BirdHost;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public final class Util {

	private Util() {
	}

	/**
	 * Splits on the literal delimiter; empty tokens are dropped, a null string gives an empty
	 * Vector.
	 */
	public static Vector split(String s, String delim) {
		Vector<String> v = new Vector<String>();
		if (s == null) {
			return v;
		}
		int start = 0;
		int pos;
		while ((pos = s.indexOf(delim, start)) >= 0 && delim.length() > 0) {
			if (pos > start) {
				v.add(s.substring(start, pos));
			}
			start = pos + delim.length();
		}
		if (start < s.length()) {
			v.add(s.substring(start));
		}
		return v;
	}

	public static List splitList(String s, String delim) {
		return new ArrayList<Object>(split(s, delim));
	}

	/**
	 * Joins the elements with the separator; null gives "".
	 */
	public static String expand(Vector v, String sep) {
		StringBuilder sb = new StringBuilder();
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				if (i > 0) {
					sb.append(sep);
				}
				sb.append(v.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the extension of the file name ("a.txt", "pdf" gives "a.pdf"); an empty extension
	 * gives the name without extension.
	 */
	public static String changeFileExt(String file, String ext) {
		if (file == null) {
			return null;
		}
		int dot = file.lastIndexOf('.');
		int sep = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		String base = (dot > sep) ? file.substring(0, dot) : file;
		if (ext == null || ext.length() == 0) {
			return base;
		}
		return ext.startsWith(".") ? base + ext : base + "." + ext;
	}

	/**
	 * Removes tags and decodes the common character entities.
	 */
	public static String stripMarkup(String s) {
		if (s == null) {
			return null;
		}
		String text = s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
		text = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?s)<[^>]*>", "");
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	public static File getTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** The short date pattern of the host's locale (BirdHost.LOCALE). */
	public static String getShortDatePattern() {
		return getDatePattern(DateFormat.SHORT, BirdHost.LOCALE);
	}

	public static String getDatePattern(int style, Locale locale) {
		DateFormat df = DateFormat.getDateInstance(style, locale);
		if (df instanceof SimpleDateFormat) {
			return ((SimpleDateFormat) df).toPattern();
		}
		return "dd.MM.yyyy";
	}

	/**
	 * Converts a SimpleDateFormat date pattern to the calendar widget's format, e.g. "dd.MM.yyyy"
	 * gives "%d.%m.%Y".
	 */
	public static String convertToDhtmlxDateFormat(String pattern) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			int j = i;
			while (j < pattern.length() && pattern.charAt(j) == c) {
				j++;
			}
			int n = j - i;
			switch (c) {
			case 'd':
				sb.append(n >= 2 ? "%d" : "%j");
				break;
			case 'M':
			case 'L':
				sb.append(n >= 4 ? "%F" : n == 3 ? "%M" : n == 2 ? "%m" : "%n");
				break;
			case 'y':
				sb.append(n == 2 ? "%y" : "%Y");
				break;
			case 'E':
				sb.append(n >= 4 ? "%l" : "%D");
				break;
			case '\'':
				int end = pattern.indexOf('\'', i + 1);
				if (end < 0) {
					end = pattern.length();
				}
				sb.append(pattern.substring(i + 1, end));
				j = Math.min(end + 1, pattern.length());
				break;
			default:
				sb.append(pattern.substring(i, j));
			}
			i = j;
		}
		return sb.toString();
	}
}
