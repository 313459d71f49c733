/*
 * Defines error codes that add themselves to a shared list when created; ErrorCodeSolver scans
 * that list under the same lock to find a code string inside a message.
 */
package com.lorvitec.cpit.error;

import java.util.ArrayList;
import java.util.List;

/**
 * An error code: "BCO_" + component + "_" + severity + three-digit number. Every code created is
 * registered, so that ErrorCodeSolver can find it again in a message.
 */
public class ErrorCode {

	public static enum ErrCodeComps { ETL }

	public static enum SEVERITY { FAIL, ERR, WARN }

	/**
	 * Guarded by its own monitor; it grows by one entry per constructed code, duplicates included,
	 * and nothing here removes entries.
	 */
	static final List<ErrorCode> KNOWN_CODES = new ArrayList<ErrorCode>();

	/**
	 * Evaluates to BCO_ETL_FAIL004, since the enum constants print their names.
	 */
	public static final ErrorCode ETL_NO_SPACE_LEFT = new ErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "004", true);
	public static final ErrorCode DB_CONNECTIVITY = new ErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "005", true, true);
	public static final ErrorCode DB_PARTITIONING = new ErrorCode("BCO_" + ErrCodeComps.ETL + "_" + SEVERITY.FAIL + "006", true, true);

	private final String errorCode;
	private final boolean isGeneric;
	private final boolean alertAdmin;

	public ErrorCode(String code, boolean isGeneric) {
		// alertAdmin defaults to false.
		this(code, isGeneric, false);
	}

	public ErrorCode(String code, boolean isGeneric, boolean alertAdmin) {
		this.errorCode = code;
		this.isGeneric = isGeneric;
		this.alertAdmin = alertAdmin;
		synchronized (KNOWN_CODES) {
			KNOWN_CODES.add(this);
		}
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return errorCode;
	}
}
