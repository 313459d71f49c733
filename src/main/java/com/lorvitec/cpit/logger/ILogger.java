package com.lorvitec.cpit.logger;

import com.lorvitec.cpit.error.ErrorCode;

/**
 * The logger of a host that runs ETLs as plug-ins; the host hands it in.
 */
public interface ILogger {

	boolean isDebugEnabled();

	void output(String msg);

	void info(String msg);

	void debug(String msg);

	void report(String msg);

	void warn(String msg);

	void warn(ErrorCode ec, String msg);

	void error(String msg);

	void error(ErrorCode ec, String msg, Object... args);

	void alert(ErrorCode ec, String msg, Object... args);
}
