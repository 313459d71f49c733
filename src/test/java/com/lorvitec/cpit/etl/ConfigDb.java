/*
 * Test helper that creates a uniquely named PostgreSQL database, loads the schema script into it
 * and runs inserts and queries on one connection. Tasks and run configurations go in as rows; load
 * reads them back through DBConf, and run starts ETLrun in a child JVM and captures its console to
 * a file. close drops the database, so use try-with-resources.
 */
package com.lorvitec.cpit.etl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a fresh PostgreSQL configuration database loaded with the shipped schema, task
 * configurations in it, and ETLrun started in its own process against it.
 */
public class ConfigDb implements AutoCloseable {

	/**
	 * Each setting comes from an environment variable and falls back to a local default when it is
	 * unset or empty.
	 */
	public static final String HOST = env("ETL_TEST_DBHOST", "localhost");
	public static final String USER = env("ETL_TEST_DBUSR", "etl");
	public static final String PWD = env("ETL_TEST_DBPWD", "etl");

	public final String name = "etl_test_" + System.nanoTime();
	/**
	 * stringtype=unspecified makes the driver send string parameters untyped, so the server
	 * converts them to the column type, e.g. text bound into numeric columns.
	 */
	public final String url = "jdbc:postgresql://" + HOST + "/" + name + "?stringtype=unspecified";
	public final Connection conn;

	static String env(String name, String def) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? def : v;
	}

	public static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + db + "?stringtype=unspecified", USER, PWD);
	}

	public ConfigDb() throws Exception {
		// CREATE DATABASE runs on the maintenance database postgres, because the new database does
		// not exist yet.
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			st.execute("CREATE DATABASE " + name);
		}
		conn = connect(name);
		try (Statement st = conn.createStatement()) {
			// The path is relative to the working directory, so tests must run from the project
			// root; the whole script is sent in one execute call.
			st.execute(new String(Files.readAllBytes(new File("src/main/resources/schema.sql").toPath()), StandardCharsets.UTF_8));
		}
	}

	public void exec(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	public List<String[]> rows(String sql, Object... params) throws Exception {
		return rows(conn, sql, params);
	}

	public static List<String[]> rows(Connection c, String sql, Object... params) throws Exception {
		List<String[]> res = new ArrayList<String[]>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] r = new String[n];
					for (int i = 0; i < n; i++)
						r[i] = rs.getString(i + 1);
					res.add(r);
				}
			}
		}
		return res;
	}

	public String value(String sql, Object... params) throws Exception {
		List<String[]> r = rows(sql, params);
		// Null when the query returns no row; only the first column of the first row is used.
		return r.isEmpty() ? null : r.get(0)[0];
	}

	/**
	 * A task with its own scheduler, data source (srcid = taskid) and one active run configuration
	 * (taskpsetid = taskid) holding props given as name, value, name, value...
	 */
	public void task(int taskid, String... props) throws Exception {
		// Scheduler, data source and task all reuse taskid as their id, so each taskid can be set
		// up only once per database.
		exec("insert into scheduler_def(schedulerid, componentid) values (?, ?)", taskid, taskid);
		exec("insert into datasource(srcid, srcidsharelookup) values (?, null)", taskid);
		exec("insert into task(taskid, srcid, schedulerid, enabled) values (?, ?, ?, 1)", taskid, taskid, taskid);
		runConfiguration(taskid, taskid, 1, props);
	}

	public void runConfiguration(int taskpsetid, int taskid, int active, String... props) throws Exception {
		exec("insert into task_pset(taskpsetid, taskid, active) values (?, ?, ?)", taskpsetid, taskid, active);
		// props must hold name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// after the earlier pairs are already inserted.
		for (int i = 0; i < props.length; i += 2)
			exec("insert into task_pset_props(taskpsetid, name, value) values (?, ?, ?)", taskpsetid, props[i], props[i + 1]);
	}

	/** The task's configuration loaded in this process, as ETLrun loads it. */
	public DBConf load(int taskid) throws Exception {
		DBConf cf = new DBConf(url, USER, PWD, String.valueOf(taskid), null);
		cf.connect();
		cf.loadConf();
		return cf;
	}

	public static class Run {
		public int exitCode;
		public long pid;
		public String output;
	}

	/**
	 * Runs ETLrun as the program is run, with DBUSR, DBPWD and ETLBASE set; args before --db.
	 * env is applied last; a null value there unsets the variable (e.g. DBPWD).
	 */
	public Run run(Path etlbase, Map<String, String> env, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the test's own Java installation, with the build output and the dependency jars
		// under target on the classpath.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add("target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + "target/lib/*");
		cmd.add(ETLrun.class.getName());
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Map<String, String> e = pb.environment();
		e.put("DBUSR", USER);
		e.put("DBPWD", PWD);
		e.put("ETLBASE", etlbase.toString());
		// The inherited JDBURL and SECDBPWD are removed, so the child sees only the settings given
		// here.
		e.remove("JDBURL");
		e.remove("SECDBPWD");
		if (env != null)
			env.forEach((k, v) -> { if (v == null) e.remove(k); else e.put(k, v); });
		// Output goes to a file rather than a pipe, so the child cannot block on a full pipe while
		// this thread waits.
		pb.redirectOutput(etlbase.resolve("etlrun.console").toFile());
		Process p = pb.start();
		// A child still running after 120 seconds is killed and the run fails.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("ETLrun did not end");
		}
		Run r = new Run();
		r.exitCode = p.exitValue();
		r.pid = p.pid();
		r.output = new String(Files.readAllBytes(etlbase.resolve("etlrun.console")), StandardCharsets.UTF_8);
		return r;
	}

	@Override
	public void close() throws Exception {
		conn.close();
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			// FORCE also ends any sessions the child left open, so the drop does not fail on them.
			st.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
		}
	}
}
