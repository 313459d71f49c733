package com.lorvitec.cpit.util.math;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class MathTools {

	// Signed integer or decimal, optionally with an exponent (e.g. -12, +3.5, .5, 1.0E10).
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

	private MathTools() {
	}

	public static boolean isNumber(String s) {
		return s != null && NUMBER.matcher(s).matches();
	}

	/**
	 * Null or blank text gives null; other non-numeric text throws NumberFormatException.
	 */
	public static BigDecimal toBD(String s) {
		if (s == null || s.isBlank()) {
			return null;
		}
		return new BigDecimal(s.trim());
	}

	public static BigDecimal toBD(long l) {
		return BigDecimal.valueOf(l);
	}
}
