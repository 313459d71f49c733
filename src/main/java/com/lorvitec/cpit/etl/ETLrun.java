/*
 * Runs one ETL job from the command line. It reads positional flags in a fixed order and builds a
 * database-backed configuration from environment credentials. It then sets up logging from that
 * configuration, starts the Engine, and records a final run status. The static initializer runs
 * before main and copies a decrypted truststore password into the standard JSSE property. The
 * status and exit code come from Log's error and warning flags after the engine returns, and the
 * finally block releases caches, the log file and database connections after normal completion or
 * a caught Throwable.
 */
package com.lorvitec.cpit.etl;

import com.bmc.cpit.util.crypto.openssl.keys.SystemKeys;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.etl.util.CryptoUtil;
import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.util.text.StringTools;

public class ETLrun {
	public static final String ENCODED_FILE_SUFFIX = ".__encF";
	public static final String ENCODED_FOLDER_SUFFIX = ".__encD";
	private static final String NO_STRING = "no";
	public static final String YES_STRING = "yes";

	public static final String OPT_DB = "--db";
	public static final String OPT_FORCEDATE = "--forcedate";
	public static final String OPT_NOLOG = "--nolog";
	public static final String OPT_LOG_ON_FILE = "--log-on-file";

	private static final String WARNING_EXIT_STATUS = "WARNING";
	private static final String OK_EXIT_STATUS = "OK";
	private static final String FAILED_EXIT_STATUS = "FAILED";

	private static final String CO_TRUSTSTORE_ENCRYPTED_PASSWORD = "javax.net.ssl.tscotrustStorePassword";
	private static final String JAVA_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	static {
		// This runs once at class load, before main, so TLS connections opened later see the
		// decrypted password. When the custom property is absent or empty, the standard property
		// keeps whatever value it already had.
		String customTrustStorePassword = System.getProperty(CO_TRUSTSTORE_ENCRYPTED_PASSWORD);
		if (customTrustStorePassword != null && !customTrustStorePassword.isEmpty()) {
			String decryptedPassword = SystemKeys.decryptSystemPassword(customTrustStorePassword);
			System.setProperty(JAVA_TRUSTSTORE_PASSWORD, decryptedPassword);
		}
	}

	public static void main(String[] args) {
		DBConf cf = null;
		int exitCode = 0;
		try {
			int argc = args.length;
			// Only 3 to 8 arguments are accepted; any other count prints the usage and exits with
			// status 1.
			if (argc != 3 && argc != 4 && argc != 5 && argc != 6 && argc != 7 && argc != 8) {
				System.err.println("Usage: ETLrun <source> [" + OPT_NOLOG + "] [" + OPT_FORCEDATE + " <YYYYMMDDHHMI>] [" + OPT_LOG_ON_FILE
						+ "] [" + OPT_DB + " <dburl>] [<runconfid>] [--runid <runid>]");
				System.exit(1);
			}

			String source = args[0];

			// Process nolog
			int idx = 1;
			// The optional flags must come in the order nolog, forcedate, log-on-file. Each
			// matched flag advances idx, so opt always holds the next unconsumed argument. For
			// example, "src --nolog --db url" leaves opt as --db at index 2; idx then moves to 3
			// and dbconfurl is args[3].
			String opt = args[idx];
			boolean nolog = false;
			if (OPT_NOLOG.equals(opt)) {
				nolog = true;
				opt = args[++idx];
			}

			// Process date
			String date = "";
			if (OPT_FORCEDATE.equals(opt)) {
				date = args[++idx];
				opt = args[++idx];
			}

			// Process log file flag
			boolean enableadditionallogfile = false;
			if (OPT_LOG_ON_FILE.equals(opt)) {
				enableadditionallogfile = true;
				opt = args[++idx];
			}

			// Processing configuration source
			String confsource = opt;
			idx++;
			boolean cok = false;

			// Level 0 applies only until the loaded configuration supplies general.log.level.
			Log.setDebugLevel(0);
			CryptoUtil crypto = new CryptoUtil();
			if (OPT_DB.equals(confsource)) {
				// get the cmdb url, user and password
				String dbconfurl = args[idx];
				idx++;
				// A non-empty JDBURL overrides the URL argument, but that argument is still
				// consumed, so the run configuration id is read from the same position either way.
				if (StringTools.notEmpty(System.getenv("JDBURL"))) {
					dbconfurl = System.getenv("JDBURL");
				}
				String dbconfuser = System.getenv("DBUSR");
				String dbconfpwd = System.getenv("SECDBPWD");
				// SECDBPWD holds an encoded password, decoded with the same CryptoUtil that is
				// later handed to the configuration; DBPWD is the plain fallback.
				if (StringTools.notEmpty(dbconfpwd)) {
					dbconfpwd = crypto.decodeString(dbconfpwd);
				} else {
					dbconfpwd = System.getenv("DBPWD");
				}
				String runconfig = null;
				// runconfig stays null when no argument follows the URL or when that argument is
				// empty.
				if (idx <= args.length - 1 && !StringTools.isEmpty(args[idx])) {
					runconfig = args[idx];
				}
				cf = new DBConf(dbconfurl, dbconfuser, dbconfpwd, source, runconfig);
				cf.setCryptoUtil(crypto);
				cf.connect();
				cf.loadConf();
				cok = true;
			}

			// Only the --db branch sets cok, so any other value in that position exits with status
			// 1.
			if (!cok) {
				System.err.println("Bad parameter name " + confsource);
				System.exit(1);
			}

			if (StringTools.notEmpty(date)) {
				cf.setDate(date);
			}

			Log.setDebugLevel(cf.getIntProperty("general.log.level"));
			Log.setSrcId(cf.getProperty("general.source.id"));

			String logonconsole = cf.getProperty("general.log.logonconsole");
			if (StringTools.isEmpty(logonconsole)) {
				logonconsole = NO_STRING;
			}

			if (!nolog) {
				// Console logging is chosen when the property contains "yes" or "true" as a
				// case-sensitive substring; otherwise a log file named by general.log.filename is
				// opened. Under --nolog, no file or database log is enabled and the configuration
				// is flagged with general.force.no.log instead.
				if (!(logonconsole.contains(YES_STRING) || logonconsole.contains(Boolean.TRUE.toString()))) {
					Log.enableLogFile(cf.getProperty("general.log.filename"));
				}

				if (OPT_DB.equals(confsource)) {
					Log.enableLogDB(cf);
				}

				Log.dumpETLConfigurationOnLogFile(cf.getAllProperties());
			} else {
				cf.setProperty("general.force.no.log", Boolean.TRUE.toString());
			}

			// The additional log file is enabled even when --nolog was given.
			if (enableadditionallogfile) {
				Log.enableAdditionalLogFile(cf.getProperty("general.log.filename"));
			}

			Engine eng = new Engine();

			// SET start message
			String srv = SysUtils.getServerName();
			if (srv == null)
				srv = "UNKNOWN";

			Log.cust("INFO", "ETL Engine starting on server [" + srv + "], PID=" + EnvConfig.PID(), Log.INFO_LOG_LEVEL);

			// This repeats the console test above; when logging goes to a file, the path of its
			// .outerr companion is printed.
			if (!(logonconsole.contains(YES_STRING) || logonconsole.contains(Boolean.TRUE.toString()))) {
				String filesout = cf.getProperty("general.log.filename") + ".outerr";
				Log.output("[LOG] " + filesout);
			}

			if (StringTools.notEmpty(date)) {
				Log.put("Run date forced to be " + date, Log.INFO_LOG_LEVEL);
			}

			String simulation = cf.getProperty("general.simulation");
			// equalsIgnoreCase also accepts "TRUE" or "True"; here, simulation mode only adds a
			// report line.
			if (StringTools.notEmpty(simulation) && Boolean.TRUE.toString().equalsIgnoreCase(simulation)) {
				Log.report("Starting ETL in simulation mode");
			}

			eng.start(cf, srv);

			// record the run status; exit with an error code if errors were logged
			if (Log.hasLoggedError()) {
				cf.updateStatusType(FAILED_EXIT_STATUS);
				// The finally block below still closes the logs and the connection. Warnings end
				// with exit code 0.
				exitCode = 1;
			} else if (Log.hasLoggedWarning()) {
				cf.updateStatusType(WARNING_EXIT_STATUS);
			} else {
				cf.updateStatusType(OK_EXIT_STATUS);
			}

		} catch (Throwable t) {
			exitCode = 2;
			Log.setDebugLevel(1);
			String errorStackTrace = StringTools.getStacktrace(t);
			// The stack trace text is matched against known errors. An unmatched trace is logged
			// in full with the default code, and a matched one gets a readable message.
			ErrorCode errCode = ETLErrorCode.detectErrorFromErrorString(errorStackTrace);
			if (errCode == null) {
				// Default Error.
				errCode = ETLErrorCode.ETL_FAIL_BCO_CANNOT_START_PROC;
				Log.err("ETL abnormally terminated [" + errorStackTrace + "]", Log.INFO_LOG_LEVEL, errCode);
			} else {
				Log.err(ETLErrorCode.provideHumanReadableMessageForErrorCode(errCode, t), Log.INFO_LOG_LEVEL, errCode);
			}
			t.printStackTrace();
			// cf is null when the failure happened before the configuration was built. A failing
			// status update is ignored so that the original error stays the one reported.
			if (cf != null) {
				try {
					cf.updateStatusType(FAILED_EXIT_STATUS);
				} catch (Exception t1) {
				}
			}
		} finally {

			DataSet.cleanUsedCachesToCleanUp();

			Log.closeLogFile();

			// Database logging is turned off before disconnecting. Exceptions from either call are
			// ignored so that cleanup still reaches releaseAll.
			if (cf != null) {
				try {
					cf.getDBInterface().disableLogging();
					cf.disconnect();
				} catch (Exception t2) {
				}
			}
			
			DBInterface.releaseAll(); 
		}
		// 0 on success or warnings, 1 when errors were logged, 2 after any Throwable.
		System.exit(exitCode);
	}

}
