package com.lorvitec.cpit.util.lookup;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text forms of lookup fields: entries "FIELD#value" joined by "##", fields joined by "##".
 */
public class LookupHelper {

	private static final String FIELD_SEP = "#";
	private static final String ENTRY_SEP = "##";

	private LookupHelper() {
	}

	/**
	 * Null values are written as empty; a null or empty map gives "".
	 */
	public static String encodeMultipleLookupField(Map<String, String> fieldToValue) {
		StringBuilder sb = new StringBuilder();
		if (fieldToValue == null) {
			return "";
		}
		for (Map.Entry<String, String> e : fieldToValue.entrySet()) {
			if (sb.length() > 0) {
				sb.append(ENTRY_SEP);
			}
			sb.append(e.getKey()).append(FIELD_SEP);
			if (e.getValue() != null) {
				sb.append(e.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of encodeMultipleLookupField, keeping the order. The field ends at the first "#",
	 * the value at the next "##", so values may be empty or hold a single "#".
	 */
	public static Map<String, String> decodeMultipleLookupField(String encoded) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.length() == 0) {
			return res;
		}
		int pos = 0;
		while (pos <= encoded.length()) {
			int fend = encoded.indexOf(FIELD_SEP, pos);
			int eend = encoded.indexOf(ENTRY_SEP, pos);
			if (fend < 0 || (eend >= 0 && eend < fend)) {
				// entry without a value
				int end = eend < 0 ? encoded.length() : eend;
				if (end > pos) {
					res.put(encoded.substring(pos, end), "");
				}
				pos = end + ENTRY_SEP.length();
				continue;
			}
			int vstart = fend + FIELD_SEP.length();
			int vend = encoded.indexOf(ENTRY_SEP, vstart);
			if (vend < 0) {
				vend = encoded.length();
			}
			res.put(encoded.substring(pos, fend), encoded.substring(vstart, vend));
			pos = vend + ENTRY_SEP.length();
		}
		return res;
	}

	/**
	 * Fields joined by "##"; null gives null and an empty collection "".
	 */
	public static String encodeLookupFields(Collection<String> fields) {
		if (fields == null) {
			return null;
		}
		return String.join(ENTRY_SEP, fields);
	}

	/**
	 * The statusid text of a *_DEF row as stored per entity (trimmed and interned, null when empty).
	 */
	public static String resolveStatusId(String statusid) {
		if (statusid == null || statusid.trim().length() == 0) {
			return null;
		}
		return statusid.trim().intern();
	}
}
