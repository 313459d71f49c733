/*
 * Tests the SysUtils helpers that run external commands, format dates and read host names, against
 * fixed expected text. The commands run /bin/sh, echo and tr, so the tests need a Unix-like
 * system.
 */
package com.lorvitec.cpit.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.lorvitec.cpit.util.lookup.LookupLogHandlerI;

class SysUtilsTest {

	@Test
	void executeCollectsOutputAndExitCode() throws Exception {
		// The two spaces come back unchanged, so "a  b" reaches echo as a single argument, and the
		// trailing newline echo prints is not in the result.
		assertEquals("a  b", SysUtils.execute("echo", "a  b")); // one argument, not split
		// Stdout "1" then "2" and stderr "err" come back as "12err": both streams are in the
		// result, with no line breaks.
		assertEquals("12err", SysUtils.executeShellCmd("echo 1 | tr -d '\\n'; echo 2; echo err >&2"));
		ExternalProcessOutput out = SysUtils.executeWithCompleteOutput("/bin/sh", "-c", "echo o; echo e >&2; exit 3");
		assertEquals(3, out.exitCode);
		assertEquals("o", out.stdout);
		assertEquals("e", out.stderr);
		// The combined output is stdout followed by stderr.
		assertEquals("oe", out.getCombinedOutput());
		assertTrue(Modifier.isPublic(out.getClass().getModifiers()), "usable by callers outside the package");
	}

	@Test
	void executeLoggingSendsHiddenInputAndLogsEachStream() throws Exception {
		List<String> lines = new ArrayList<>();
		// Both methods lock the handler, and the assertion below reads the list under the same
		// lock.
		LookupLogHandlerI h = new LookupLogHandlerI() {
			public synchronized void put(String msg, int level) {
				lines.add("put " + level + " " + msg);
			}

			public synchronized void err(String msg, int level) {
				lines.add("err " + msg);
			}
		};
		// The script reads one line from stdin, echoes it, prints an empty line, writes to stderr
		// and exits with 4.
		String[] cmd = { "/bin/sh", "-c", "read p; echo \"got $p\"; echo; echo bad >&2; exit 4" };
		assertEquals(4, SysUtils.executeLogging(cmd, "secret\n", h));
		synchronized (h) {
			// The list is sorted, so the order of the two streams is not checked; the empty line
			// logs nothing, stdout lines go to put at level 5, and stderr lines go to err.
			assertEquals(List.of("err bad", "put 5 got secret"), lines.stream().sorted().toList());
		}
	}

	@Test
	void dbdateAndResolveDNSName() {
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Date d = new Date(1237652100000L); // 2009-03-21 16:15:00 UTC
			assertEquals("2009-03-21 16:15:00", SysUtils.dbdate(d));
			// Rome is UTC+1 in March 2009, so 16:15 UTC is 17:15 there; the false argument leaves
			// out the offset.
			assertEquals("2009-03-21 17:15:00 +0100", SysUtils.dbdate(d, TimeZone.getTimeZone("Europe/Rome")));
			assertEquals("2009-03-21 17:15:00", SysUtils.dbdate(d, TimeZone.getTimeZone("Europe/Rome"), false));
		} finally {
			TimeZone.setDefault(saved);
		}
		// The host is taken from the URL, without scheme, port or path, and upper-cased.
		assertEquals("LOCALHOST", SysUtils.resolveDNSName("https://localhost:8443/a/b"));
		assertEquals("LOCALHOST", SysUtils.resolveDNSName("localhost"));
	}
}
