/*
 * Runs ETL tasks against the class's shared configuration database in three ways: with the task's
 * configuration copied into a SQLite file, with the database extractor's keys read from a stored
 * connection, and embedded in a host that lends a pooled connection and its own logger. csvTask
 * builds the alternating key/value list each task uses, with the log and the CSV output inside the
 * per-test temporary folder. rows flattens query results into pipe-joined strings so whole result
 * sets compare as lists. The db instance lives for the whole class, so each test uses its own task
 * ids (10, 20 and 21, 30) to keep status rows apart.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorvitec.cpit.logger.ILogger;

/** Configuration in a SQLite file, extract keys from a stored connection, and the plug-in mode. */
class ConfigSourcesTest extends ConfigDbTest {


	/**
	 * JUnit gives each test a new temporary folder here, and csvTask places the log file and the
	 * CSV output in it, so one test's files never reach another's checks.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns alternating keys and values: log level 10, a log file named etl in the temp folder,
	 * the extractor class named by extractor and one CSVL loader writing to csv. The pairs in more
	 * are appended as they are, so a key repeated there appears twice in the list.
	 */
	String[] csvTask(String extractor, String csv, String... more) {
		List<String> p = new ArrayList<>(Arrays.asList("general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"extract.module", "com.lorvitec.cpit.etl.extractor." + extractor, "load.module.number", "1",
				"load.1.module", "com.lorvitec.cpit.etl.loader.CSVL", "load.1.filename", dir.resolve(csv).toString()));
		p.addAll(Arrays.asList(more));
		return p.toArray(new String[0]);
	}

	/**
	 * Joins each row's columns with '|', so a status row compares as one string such as
	 * DEFAULT|2007-07-01 10:00:00|Extract OK. 1 records extracted|OK|OK.
	 */
	static List<String> rows(Connection c, String sql, Object... params) throws Exception {
		return ConfigDb.rows(c, sql, params).stream().map(r -> String.join("|", r)).collect(Collectors.toList());
	}

	/**
	 * Takes the task id for the task_status subquery first and the source id for ds_status second;
	 * the tests pass the same number for both.
	 */
	static final String STATUS = "select srctable, lastcounter, status, type, (select exitcode from task_status where taskid = ?) from ds_status where srcid = ?";

	@Test
	void aTaskConfiguredInASqliteFileRunsAsOnPostgresqlAndStoresItsStatusThere() throws Exception {
		// The first run on the server database records the reference CSV; the file is then deleted
		// so that the SQLite run has to write it anew.
		db.task(10, csvTask("ExtractorTemplateE", "out.csv"));
		assertEquals(0, db.run(dir, null, "10", "--nolog", "--db", db.url).exitCode);
		List<String> pgCsv = Files.readAllLines(dir.resolve("out.csv"));
		Files.delete(dir.resolve("out.csv"));

		Path file = dir.resolve("etl.db");
		// A new SQLite file in the temp folder gets its schema from the resources script before
		// any configuration row is copied in.
		try (Connection lite = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = lite.createStatement()) {
			st.executeUpdate(Files.readString(Path.of("src/main/resources/schema-sqlite.sql")));
			// Each string names a table and its key column, so "select * from task where taskid =
			// 10" reads the rows and the first word names the SQLite table. The insert lists no
			// columns and gets one placeholder per column, e.g. three columns give values (?,?,?),
			// so the SQLite table needs the server table's columns in the same order. Every value
			// is bound as a string.
			for (String t : new String[] { "scheduler_def where schedulerid", "datasource where srcid", "task where taskid",
					"task_pset where taskpsetid", "task_pset_props where taskpsetid" })
				for (String[] r : db.rows("select * from " + t + " = 10"))
					try (PreparedStatement ps = lite.prepareStatement("insert into " + t.split(" ")[0] + " values (?"
							+ ",?".repeat(r.length - 1) + ")")) {
						for (int i = 0; i < r.length; i++)
							ps.setString(i + 1, r[i]);
						ps.execute();
					}
			// This run takes its whole configuration from the SQLite file given after --db and
			// writes its status back there.
			ConfigDb.Run r = db.run(dir, null, "10", "--nolog", "--db", "jdbc:sqlite:" + file);
			assertEquals(0, r.exitCode, r.output);
			assertEquals(Arrays.asList("TS;DURATION;DS_SYSNM;CPU_UTIL", "2007-07-01 10:00:00;300;server1;0.5"), pgCsv);
			assertEquals(pgCsv, Files.readAllLines(dir.resolve("out.csv")));
			// Source table DEFAULT, last counter equal to the extracted timestamp, and both the
			// source status and the task exit code OK.
			assertEquals(List.of("DEFAULT|2007-07-01 10:00:00|Extract OK. 1 records extracted|OK|OK"), rows(lite, STATUS, 10, 10));
			assertEquals(rows(db.conn, STATUS, 10, 10), rows(lite, STATUS, 10, 10));
			// typeof gives SQLite's storage class, so both status tables must hold their
			// timestamps as text.
			assertEquals(List.of("text|text"), rows(lite, "select typeof(s.ts), typeof(t.ts) from ds_status s, task_status t"));
			// With --nolog no etl.outerr file is written in the base folder.
			assertFalse(Files.exists(dir.resolve("etl.outerr")));
		}
	}

	@Test
	void aStoredConnectionGivesTheDatabaseExtractorItsUrlUserAndPassword() throws Exception {
		// Two source rows an hour apart; the expected CSV below shows a duration of 3600 on each.
		db.exec("create table cpu_stats(timestamp timestamp, sysname varchar(32), cpuutil numeric)");
		db.exec("insert into cpu_stats values ('2024-05-01 10:00:00', 'db1', 0.25), ('2024-05-01 11:00:00', 'db2', 0.75)");
		// Pairs of key and value. The stored connection keeps them under these names; the direct
		// task gets the same values under extract.database. names.
		String[] keys = { "url", db.url, "user", ConfigDb.USER, "password", ConfigDb.PWD, "extract.database.driver", "org.postgresql.Driver" };
		List<String> direct = new ArrayList<>(Arrays.asList(csvTask("DBExtractorTemplateE", "direct.csv")));
		// e.g. url becomes extract.database.url, while extract.database.driver already has the
		// prefix and is kept as is.
		for (int i = 0; i < keys.length; i += 2)
			direct.addAll(List.of(keys[i].startsWith("extract.") ? keys[i] : "extract.database." + keys[i], keys[i + 1]));
		db.task(20, direct.toArray(new String[0]));
		// Task 21 names only connection 7 and has to get url, user, password and driver from that
		// connection's properties.
		db.task(21, csvTask("DBExtractorTemplateE", "stored.csv", "extract.connection.id", "7"));
		db.exec("insert into connection(connectionid, type) values (7, 'JDBC')");
		for (int i = 0; i < keys.length; i += 2)
			db.exec("insert into connection_props(connectionid, name, value) values (7, ?, ?)", keys[i], keys[i + 1]);

		// Both tasks must succeed and move lastcounter to the later source timestamp; their CSV
		// files must then be identical.
		for (int task : new int[] { 20, 21 }) {
			ConfigDb.Run r = db.run(dir, null, "" + task, "--nolog", "--db", db.url);
			assertEquals(0, r.exitCode, r.output);
			assertEquals("2024-05-01 11:00:00", db.value("select lastcounter from ds_status where srcid = ?", task));
		}
		List<String> csv = Files.readAllLines(dir.resolve("direct.csv"));
		assertEquals(Arrays.asList("TS;DURATION;DS_SYSNM;CPU_UTIL", "2024-05-01 10:00:00;3600;db1;0.25", "2024-05-01 11:00:00;3600;db2;0.75"), csv);
		assertEquals(csv, Files.readAllLines(dir.resolve("stored.csv")));
	}

	@Test
	void aHostRunsTheEngineOnItsPooledConnectionAndReceivesTheLog() throws Exception {
		db.exec("create table sysglb(ts timestamp, duration numeric, ds_sysnm varchar(32), cpu_util numeric)");
		// Task 30 has no properties of its own; the run properties are handed to loadConf instead.
		db.task(30);
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		// A dynamic ILogger that records calls: isDebugEnabled answers false, and any other call
		// adds its method name plus the second argument when that is a String, the first
		// otherwise, e.g. "info Extraction done. Extracted 1".
		ILogger logger = (ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(), new Class<?>[] { ILogger.class },
				(proxy, m, args) -> {
					if (m.getName().equals("isDebugEnabled"))
						return false;
					messages.add(m.getName() + " " + args[args.length > 1 && args[1] instanceof String ? 1 : 0]);
					return null;
				});
		Properties run = new Properties();
		for (String[] kv : new String[][] { { "extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE" },
				{ "load.module.number", "1" }, { "load.1.module", "com.lorvitec.cpit.etl.loader.PostgresL" },
				{ "load.1.filename", dir.resolve("sysglb").toString() } })
			run.setProperty(kv[0], kv[1]);

		// The pool plays the host. Allowing access to the underlying connection lets callers
		// unwrap a pooled connection to the driver's own.
		try (BasicDataSource pool = new BasicDataSource()) {
			pool.setUrl(db.url);
			pool.setUsername(ConfigDb.USER);
			pool.setPassword(ConfigDb.PWD);
			pool.setAccessToUnderlyingConnectionAllowed(true);
			// Log is static and shared by the whole JVM, so the finally block below puts its
			// fields back for the tests that follow.
			Log.enableBcoLog(logger);
			try (Connection conn = pool.getConnection()) {
				// DBConf works on the host's open connection; the check after disconnect shows it
				// must not close it.
				DBConf cf = new DBConf(conn, "org.postgresql.Driver", "30", "30", "30", "30", "30");
				cf.setLoggingHelper(new LoggingHelper(logger));
				cf.loadConf(run);
				new Engine().start(cf, "host");
				cf.disconnect();
				assertFalse(conn.isClosed(), "DBConf leaves the host's connection open");
				assertEquals(List.of("2007-07-01 10:00:00|300|server1|0.5"), rows(conn, "select * from sysglb"));
			} finally {
				// Reflection resets Log's two static fields, the flag to false and the logger to
				// null, because no public call for this is used here.
				for (String f : new String[] { "isBCOLogger", "logger" }) {
					Field field = Log.class.getDeclaredField(f);
					field.setAccessible(true);
					field.set(null, f.equals("logger") ? null : false);
				}
			}
			// Closing the borrowed connection gave it back to the pool, so none stays active.
			assertEquals(0, pool.getNumActive());
		}
		// The engine records the last counter for source 30 in the configuration database, which
		// the host's connection points to.
		assertEquals("2007-07-01 10:00:00", db.value("select lastcounter from ds_status where srcid = 30"));
		for (String m : new String[] { "info Using lookup identifier: 30", "info Extraction done. Extracted 1",
				"info [PostgresL]: Load completed successfully. Loaded 1 rows in 0 min", "info ETL Engine ends work",
				// level 5, below Log's level: only the host's LoggingHelper passes it on
				"debug DBInterface: statement prepared [select name,value from conf_props]" })
			assertTrue(messages.contains(m), m + " in " + messages);
		// Neither an error nor an alert call may reach the host's logger during a successful run.
		assertTrue(messages.stream().noneMatch(m -> m.startsWith("error") || m.startsWith("alert")), messages.toString());
	}
}
