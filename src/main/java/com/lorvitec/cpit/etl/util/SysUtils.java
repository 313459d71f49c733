package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.EnvConfig;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.util.lookup.LookupLogHandlerI;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Various system wide usefull methods
 * 
 * 
 */
public class SysUtils {

	/**
	 * Join an array of string with a character
	 * 
	 * @param arr
	 *            Arrays of strings
	 * @param joinstr
	 *            The join character
	 * @return String
	 */
	public final static String join(String arr[], String joinstr) {
		// Null elements add nothing but keep their separator: {"a",null,"b"} with "," gives
		// "a,,b". An empty array gives "".
		String res = "";
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null) {
				res += arr[i];
			}
			if (i < arr.length - 1) {
				res += joinstr;
			}
		}
		return res;
	}

	/**
	 * Entry point for system executions
	 * 
	 * @param cmd
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int system(String cmd) throws IOException,
			InterruptedException {
		// Splits on every single whitespace character, so arguments cannot contain spaces and "a
		// b" yields an empty argument.
		return executeLogging(cmd.split("\\s"));
	}

	public static Object createInstance(String type)
			throws IllegalArgumentException, ReflectiveOperationException {
		Object res = null;
		try {
			// The class needs a public no-argument constructor. The catches only rethrow.
			Class<?> c = Class.forName(type);
			Constructor<?> con = c.getConstructor();

			res = con.newInstance();

		} catch (ClassNotFoundException cex) {
			throw cex;
		} catch (NoSuchMethodException ex2) {
			throw ex2;
		}
		return res;
	}

	// -------------------------------------
	// Unix specific utilities
	//

	/**
	 * Give server name
	 * 
	 * @return The logical server name
	 */
	public static String getServerName() {
		String srv = "UNKNOWN";
		try {
			// Any failure, including a missing uname, leaves "UNKNOWN". Any stderr text is
			// appended to the name.
			srv = execute("uname -n");
		} catch (Exception e) {
			// Do nothing because is safe to leave the default at the end
		}

		return srv;
	}

	/**
	 * Give a standard date suitable to use in a DB query witout to cast or
	 * conversion to do by adding single quote in shell for db = yyyy-MM-dd
	 * HH:mm:ss NOTE: NO timezone is set in the date
	 * 
	 * @param Date
	 *            the date to be translated in string
	 * @return the corresponding string
	 */
	public static String dbdate(Date date) {
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe. It uses the
		// JVM default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Give a standard date suitable to use in a DB query witout to cast or
	 * conversion to do by adding single quote in shell for db = yyyy-MM-dd
	 * HH:mm:ss +XXXX - i.e.: 2009-03-21 17:15:00 +0100 NOTE: NO timezone string
	 * (i.e. CET, UTC, etc) is null
	 * 
	 * @param Date
	 *            the date to be translated in string
	 * @param TimeZone
	 *            the time zone that have to be set to the date
	 * @return the corresponding string
	 */
	public static String dbdate(Date date, TimeZone tz) {
		return dbdate(date, tz, true);
	}

	/**
	 * Give a standard date suitable to use in a DB query witout to cast or
	 * conversion to do by adding single quote in shell for db = yyyy-MM-dd
	 * HH:mm:ss +XXXX - i.e.: 2009-03-21 17:15:00 +0100 NOTE: NO timezone string
	 * (i.e. CET, UTC, etc) is null
	 * 
	 * @param Date
	 *            the date to be translated in string
	 * @param TimeZone
	 *            the time zone that have to be set to the date
	 * @param mapTsToTz
	 *            if false, the date is composed of date and time only
	 * @return the corresponding string
	 */
	public static String dbdate(Date date, TimeZone tz, boolean mapTsToTz) {
		SimpleDateFormat format = null;
		if (mapTsToTz) {
			// Z adds the numeric offset, e.g. 2009-03-21 17:15:00 +0100.
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		} else {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		format.setTimeZone(tz);
		return format.format(date);
	}

	/**
	 * Executes a command using a shell in both Windows and Unixes
	 * 
	 * @param Command
	 *            to be executed
	 * @return Result string
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String executeShellCmd(String cmd) throws IOException,
			InterruptedException {
		// The command is a single -c argument, so bash handles pipes and quoting. On WIN, bash
		// must be on the PATH.
		if (EnvConfig.OS().equals("WIN")) {
			String shell = "bash";
			String[] cmdarr = { shell, "-c", cmd };
			return execute(cmdarr);
		} else {
			String shell = "/bin/bash";
			String[] cmdarr = { shell, "-c", cmd };
			return execute(cmdarr);
		}
	}

	/**
	 * Execute a command and collect the result string
	 * 
	 * @param command
	 * @param parameters
	 * @return The result from stdout and stderr (concatenated)
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String execute(String command, String... parameters)
			throws IOException, InterruptedException {

		// Each parameter becomes one argument as given, with no splitting.
		ExternalProcessOutput output = executeImpl(composeCommandArray(command,
				parameters));

		return output.getCombinedOutput();
	}

	/**
	 * Execute a command and collect the result string
	 * 
	 * @param command
	 * @param parameters
	 * @return The complete external process output
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ExternalProcessOutput executeWithCompleteOutput(
			String command, String... parameters) throws IOException,
			InterruptedException {

		return executeImpl(composeCommandArray(command,
				parameters));
	}

	private static String[] composeCommandArray(String command,
			String[] parameters) {
		// Null or empty parameters run the command alone.
		if (parameters != null && parameters.length != 0) {
			String[] commands = new String[parameters.length + 1];
			commands[0] = command;
			for (int i = 0; i < parameters.length; i++) {
				commands[i + 1] = parameters[i];
			}
			return commands;
		} else {
			return new String[] { command };
		}
	}

	/**
	 * 
	 * @param Command
	 *            to be executed
	 * @return Complete external process output, including exit value
	 * @throws IOException
	 * @throws InterruptedException
	 * @deprecated use {@link #execute(String, String...)}
	 */
	@Deprecated
	public static ExternalProcessOutput executeWithCompleteOutput(String cmd)
			throws IOException, InterruptedException {
		return executeImpl(cmd.split("\\s"));
	}

	/**
	 * Executes a command and collects the output String
	 * 
	 * @param Command
	 *            to be executed
	 * @return Result string
	 * @throws IOException
	 * @throws InterruptedException
	 * @deprecated use {@link #execute(String, String...)}
	 */
	@Deprecated
	public static String execute(String cmd) throws IOException,
			InterruptedException {
		// Splits like system(), on each whitespace character.
		return execute(cmd.split("\\s"));
	}

	/**
	 * Executes a command and collects the output String
	 * 
	 * @param Command
	 *            to be executed
	 * @return Result string
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static String execute(String[] cmd) throws IOException,
			InterruptedException {
		return executeImpl(cmd).getCombinedOutput();
	}

	/**
	 * 
	 * @param Command
	 *            to be executed
	 * @return Complete external process output, including exit value
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ExternalProcessOutput executeWithCompleteOutput(String[] cmd)
			throws IOException, InterruptedException {
		return executeImpl(cmd);
	}

	/**
	 * Executes a command and collects the output String
	 * 
	 * @param cmd
	 * @return Complete external process output, including exit value
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private static ExternalProcessOutput executeImpl(String[] cmd)
			throws IOException, InterruptedException {

		ExternalProcessOutput result = new ExternalProcessOutput();

		Runtime r = Runtime.getRuntime();
		String[] environment = null;
		// A null environment and directory make the child inherit this process's environment and
		// working directory.
		Process proc = r.exec(cmd, environment, null);

		StringBuilder out = new StringBuilder();
		StringBuilder err = new StringBuilder();
		StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(),
				out);
		StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(),
				err);
		// Both streams are read on their own threads before waitFor, since a child writing to a
		// full, unread pipe would block.
		outputGobbler.start();
		errorGobbler.start();

		proc.waitFor();

		try {
			// waitFor does not wait for the gobblers; they end once they have read all of their stream
			outputGobbler.join();
			errorGobbler.join();
		} catch (Exception e) {
		}

		result.stdout = out.toString().trim();
		// trim drops leading and trailing whitespace, including the final newline.
		result.stderr = err.toString().trim();

		// Valid here because waitFor has returned.
		result.exitCode = proc.exitValue();

		return result;

	}

	public static int executeLogging(String[] cmd) throws IOException,
			InterruptedException {
		return executeLogging(cmd, null);
	}

	public static int executeLogging(String[] cmd, LookupLogHandlerI lhelper)
			throws IOException, InterruptedException {
		// No hidden input is sent, so the child's stdin stays open.
		return executeLogging(cmd, null, lhelper);
	}
	
	/**
	 * this method use get over DEBUG_LEVEL messages from a CLI command
	 * 
	 * @param cmd
	 * @param hiddenInput
	 *            Sends this data to the hidden console of the process, if not
	 *            null
	 * 
	 * @return the exitvalue
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int executeLogging(String[] cmd, String hiddenInput,
			LookupLogHandlerI lhelper) throws IOException, InterruptedException {
		Runtime r = Runtime.getRuntime();
		Process proc = r.exec(cmd);
		// Written and closed before the readers start. Closing stdin gives the child end of input.
		if (hiddenInput != null) {
			OutputStream os = proc.getOutputStream();
			PrintStream printStream = new PrintStream(os);
			printStream.print(hiddenInput);
			printStream.close();
		}

		LoggerGobbler outputGobbler = new LoggerGobbler(proc.getInputStream(),
				LoggerGobbler.INFO, lhelper);
		outputGobbler.start();

		LoggerGobbler errGobbler = new LoggerGobbler(proc.getErrorStream(),
				LoggerGobbler.ERROR, lhelper);
		errGobbler.start();

		proc.waitFor();

		// Read before the pause; the pause only gives the loggers time to finish.
		int exit = proc.exitValue();

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		return exit;
	}

	/**
	 * Resolve a DNS name for a url
	 * 
	 * @param url
	 * @return
	 */
	public static String resolveDNSName(String url) {
		try {
			// Strips the scheme, the path and any port: a URL with host a.b.c, a port and a path
			// gives "A".
			url = url.replace("http://", "");
			url = url.replace("https://", "");
			String[] split = url.split("/");
			if (split != null && split[0] != null) {
				if (split[0].contains(":")) {
					String[] hostAndPort = split[0].split(":");
					split[0] = hostAndPort[0];
				}
				// getByName resolves the name, and getHostName then does a reverse lookup for an
				// address literal.
				InetAddress addr = InetAddress.getByName(split[0]);
				Pattern p = Pattern.compile("(\\d+\\.?)+");
				String hostName = addr.getHostName();
				Matcher m = p.matcher(hostName);
				// The pattern matches dotted IPv4 digits, meaning no name was found.
				if (m.matches()) {
					// It seems that there isn't a DNS name to solve the ip
					return hostName;
				} else {
					// In case of FQDN, return the hostname and upper case it
					hostName = hostName.toUpperCase();
					String[] nameParts = hostName.split("\\.");
					return nameParts[0];
				}
			} else {
				return url;
			}
		} catch (UnknownHostException e) {
			Log.err(e);
			return url;
		}
	}

}
