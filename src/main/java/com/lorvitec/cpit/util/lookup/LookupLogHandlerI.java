package com.lorvitec.cpit.util.lookup;

/**
 * Receives log messages with their level.
 */
public interface LookupLogHandlerI {

	void put(String msg, int level);

	void err(String msg, int level);
}
