package com.lorvitec.cpit.util.text;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public class StringTools {

	private StringTools() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * True for null, "" and text made of whitespace only.
	 */
	public static boolean isEmptyWeb(String s) {
		return s == null || s.isBlank();
	}

	public static String getStacktrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * Null elements add nothing but keep their separator, as SysUtils.join; a null array gives "".
	 */
	public static String join(String[] arr, String sep) {
		if (arr == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			if (arr[i] != null) {
				sb.append(arr[i]);
			}
		}
		return sb.toString();
	}

	public static String join(Collection<String> items, String sep) {
		if (items == null) {
			return "";
		}
		return join(items.toArray(new String[0]), sep);
	}

	/**
	 * Splits on the literal separator (no regex); tokens are trimmed and empty tokens dropped.
	 */
	public static List<String> safeSplit(String text, String sep) {
		List<String> res = new ArrayList<String>();
		if (isEmpty(text)) {
			return res;
		}
		if (isEmpty(sep)) {
			addToken(res, text);
			return res;
		}
		int start = 0;
		int idx;
		while ((idx = text.indexOf(sep, start)) >= 0) {
			addToken(res, text.substring(start, idx));
			start = idx + sep.length();
		}
		addToken(res, text.substring(start));
		return res;
	}

	private static void addToken(List<String> res, String token) {
		String t = token.trim();
		if (t.length() > 0) {
			res.add(t);
		}
	}
}
