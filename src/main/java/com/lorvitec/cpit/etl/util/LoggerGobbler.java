package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.util.lookup.LookupLogHandlerI;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is used to gobble io from a spawned process and log it. It is
 * invoked from the executeLogging method of the SysUtils class and is not
 * meant to be used stand alone.
 */
class LoggerGobbler extends Thread {

	public static final int INFO = 0;
	public static final int ERROR = 1;

	private static final int DEBUGLEVEL = 5;

	private LookupLogHandlerI lhelper;

	private InputStream is;

	private int loglevel;

	/**
	 * A null _lhelper sends every line to the static Log instead.
	 */
	LoggerGobbler(InputStream is, int logLevel, LookupLogHandlerI _lhelper) {
		this.is = is;
		this.loglevel = logLevel;
		this.lhelper = _lhelper;
	}

	/**
	 * Runs until the process closes this stream. An IOException is logged and ends the thread.
	 */
	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines rejected by StringTools.isEmpty are not logged.
				if (!StringTools.isEmpty(line)) {
					// Stderr lines are logged as errors, and stdout lines at debug level 5.
					if (loglevel == ERROR) {
						if (lhelper != null) {
							lhelper.err(line, ERROR);
						} else {
							Log.err(line);
						}
					} else {
						if (lhelper != null) {
							lhelper.put(line, DEBUGLEVEL);
						} else {
							Log.put(line, DEBUGLEVEL);
						}
					}

				}
			}
		} catch (IOException ioe) {
			Log.err(ioe.toString());
		}
		catch (Exception e) {
		}
	}

}
