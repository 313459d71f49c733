/*
 * Encodes a value and its named statistics into one string of the form value#key:stat#key:stat,
 * and decodes it back into a map where the value sits under VALUE. The one-letter constants are
 * the keys.
 */
package com.lorvitec.cpit.etl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Serialization helpers for values carrying attached statistics
 * 
 * 
 */
public class StatsUtil {

	private final static String VAL_SEP = ":";
	private final static String STAT_SEP = "#";

	public final static String VALUE = "v";
	public final static String AVG_V = "a";
	public final static String MIN_V = "m";
	public final static String MAX_V = "x";
	public final static String SUM_V = "s";
	public final static String SUMQUAD_V = "q";
	public final static String CUMSUM_V = "u";
	public final static String COUNT_GOOD_V = "g";
	public final static String COUNT_WARN_V = "w";
	public final static String COUNT_POOR_V = "p";
	public final static String COUNT_ERR_V = "e";
	public final static String COUNT_VALUE_V = "c";
	public final static String WEIGHT_AVG_V = "h";

	public static String addStatistic(String value, String stat,
			String statvalue) {
		return value + STAT_SEP + stat + VAL_SEP + statvalue;
	}

	public static String addStatistic(String value,
			Map<String, String> statmap) {
		StringBuilder ret = new StringBuilder();
		// Keys come out in the map's iteration order, and an empty map returns the value
		// unchanged.
		for (String k : statmap.keySet()) {
			ret.append(STAT_SEP).append(k).append(VAL_SEP).append(
					statmap.get(k));
		}
		return value + ret.toString();
	}

	/**
	 * Check if a value contains statistics in the serialized form used by
	 * StatsUtil
	 * 
	 * @param value
	 * @return Boolean.TRUE if contains statistics, .FALSE if not
	 */
	public static boolean hasStatistics(String value) {
		// The test is greater than zero, so a string that starts with # counts as having no
		// statistics.
		if (value.indexOf(STAT_SEP) > 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static Map<String, String> decodeStatistics(String value) {
		Map<String, String> ret = new HashMap<String, String>();
		// For "5#a:3#x:9" the split gives ["5","a:3","x:9"], so v=5, a=3, x=9; a part without ":"
		// makes innerSplit[1] throw.
		String[] splitted = value.split(STAT_SEP);
		String[] innerSplit = null;
		ret.put(VALUE, splitted[0]);
		for (int i = 1; i < splitted.length; i++) {
			innerSplit = splitted[i].split(VAL_SEP);
			ret.put(innerSplit[0], innerSplit[1]);
		}

		return ret;
	}

}
