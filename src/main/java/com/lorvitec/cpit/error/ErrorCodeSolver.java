package com.lorvitec.cpit.error;

/**
 * Finds the known error code of a component whose code string appears in a message.
 */
public class ErrorCodeSolver {

	/**
	 * @return the first known code of comp found in msg, or null when none is found
	 */
	public static ErrorCode getErrorCodeFromMessage(ErrorCode.ErrCodeComps comp, String msg, boolean ignoreCase) {
		if (msg == null || msg.isEmpty())
			return null;
		String text = ignoreCase ? msg.toUpperCase() : msg;
		String prefix = "BCO_" + comp + "_";
		synchronized (ErrorCode.KNOWN_CODES) {
			for (ErrorCode ec : ErrorCode.KNOWN_CODES) {
				String code = ec.getErrorCode();
				if (code != null && code.startsWith(prefix) && text.contains(ignoreCase ? code.toUpperCase() : code))
					return ec;
			}
		}
		return null;
	}
}
