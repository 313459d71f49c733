/*
 * Drives whole ETL runs of the OracleCTLL loader against the test configuration database, then
 * checks the table contents, log lines, bad file and audit rows each run leaves. Each test creates
 * its tables with db.exec and then calls run. run stores a task whose properties feed TablesE
 * datasets into a single OracleCTLL loader, launches it with stubs/ first on PATH, and asserts the
 * exit code. All tests share the configuration database, so each one uses its own table names and
 * task ids.
 */
package com.lorvitec.cpit.etl.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorvitec.cpit.etl.ConfigDb;

/**
 * OracleCTLL run by ETLrun (TablesE datasets) through the sqlldr stand-in of stubs/, which loads into the test
 * configuration database (DBSID), the one TRUNCATE: runs on.
 */
class OracleCTLLTest extends LoaderTest {


	/**
	 * A fresh directory for each test, passed to db.run; the loader writes out.ctl, its log and
	 * out.bad here.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs task id (TablesE datasets, one OracleCTLL loader writing dir/out.ctl) and returns its log. Without
	 * general.log.level nothing is logged, not even errors, and the run exits 0 whatever happens.
	 */
	String run(int task, int exitCode, String data, String... more) throws Exception {
		// Properties are alternating key and value strings, and the caller's extra pairs are
		// appended after these, so more must have an even length.
		String[] base = { "general.log.level", "10", "general.log.logonconsole", "yes", "extract.module", TablesE.class.getName(),
				"tablese.data", data, "load.module.number", "1", "load.1.module", OracleCTLL.class.getName(),
				"load.1.filename", dir.resolve("out").toString(), "load.1.oracle.location", "INTERNAL" };
		db.task(task, Stream.concat(Arrays.stream(base), Arrays.stream(more)).toArray(String[]::new));
		// PATH puts stubs/ ahead of the inherited path, so the sqlldr command resolves there;
		// DBSID, PGHOST and JDBURL go into the same environment.
		Map<String, String> env = Map.of("PATH", Path.of("stubs").toAbsolutePath() + ":" + System.getenv("PATH"),
				"DBSID", db.name, "PGHOST", ConfigDb.HOST, "JDBURL", db.url);
		// The task id is passed as a string argument, followed by --db and the database URL.
		ConfigDb.Run r = db.run(dir, env, "" + task, "--db", db.url);
		// The run output is the failure message, so a wrong exit code shows the whole log.
		assertEquals(exitCode, r.exitCode, r.output);
		return r.output;
	}

	@Test
	void truncatesThroughTheConfigurationConnectionThenLoadsTheRows() throws Exception {
		// Row 9 is there before the run, so its absence afterwards shows the TRUNCATE dataset
		// emptied the table before the APPEND rows went in.
		db.exec("create table ctl_ok(id numeric primary key, name varchar(10) not null); insert into ctl_ok values (9, 'old')");
		// Two datasets: a TRUNCATE that has columns but no rows, then an APPEND of two rows.
		String out = run(1, 0, "TRUNCATE:ctl_ok|id\nAPPEND:ctl_ok|id,name|1,one|2,two");
		assertEquals(List.of("1,one", "2,two"), rows("select id, name from ctl_ok order by id"));
		assertTrue(out.contains("Load completed successfully - exit code: 0"), out);
		// Only the APPEND's two rows appear in the audit, which leaves out the task's start and
		// end messages.
		assertEquals(List.of("501 2 CUSTOM  rows loaded"), audit(1));
		// Nothing was rejected, so no bad file was written.
		assertFalse(Files.exists(dir.resolve("out.bad")));
	}

	@Test
	void reportsRejectedRowsByOraCodeWithTheBadFileOrAsDuplicatesWhenIgnored() throws Exception {
		// Ids 1 and 2 already exist, so reloading them breaks the primary key.
		db.exec("create table ctl_bad(id numeric primary key, name varchar(10) not null); insert into ctl_bad values (1, 'a'), (2, 'b')");
		// Of four rows only 3,c loads: 1,x and 2,y hit the primary key and 4 with an empty name
		// hits not null, so the run exits 1.
		String out = run(2, 1, "APPEND:ctl_bad|id,name|1,x|3,c|2,y|4,");
		assertEquals(List.of("1,a", "2,b", "3,c"), rows("select id, name from ctl_bad order by id"));
		Path bad = dir.resolve("out.bad");
		// The bad file keeps the rejected rows in the order they were read, with their fields
		// joined by |.
		assertEquals(List.of("1|x", "2|y", "4|"), Files.readAllLines(bad));
		// The summary counts 4 rows read, 1 loaded and 3 rejected, and groups the rejects by ORA
		// code: 2 unique violations and 1 null.
		for (String line : new String[] { "Rows in dataset: 4", "Rows read from ctl_file: 4", "Rows loaded in Oracle: 1",
				"Not Loaded because of data errors: 3", "Logical records rejected: 3",
				"[ORA-00001] Unique constraints violations count : 2", "[ORA-01400] Null values count :1",
				"Load completed with exit code 2. Check " + dir.resolve("out.ctl") + ".log for additional details. Rejected samples are stored in " + bad })
			assertTrue(out.contains(line), line + " in\n" + out);
		assertEquals(List.of("501 1 CUSTOM  rows loaded"), audit(2));

		// With ignore.uniqueconstraint, the duplicates 1,z and 2,z are reported as duplicated rows
		// and there is no pointer to the log and bad file; 5,e still loads, yet the run exits 1.
		out = run(3, 1, "APPEND:ctl_bad|id,name|1,z|5,e|2,z", "load.1.ignore.uniqueconstraint", "true");
		assertTrue(out.contains("Load completed with exit code 2(2 duplicated rows)"), out);
		assertFalse(out.contains("Check " + dir.resolve("out.ctl")), out);
		assertEquals(List.of("1,a", "2,b", "3,c", "5,e"), rows("select id, name from ctl_bad order by id"));
	}

	@Test
	void simulatedUpdatesLeaveTheTableAsItWasInParallelAndPastThePartialCommit() throws Exception {
		// Oracle's side of UPDATE: the schema owner function, and a table known by its upper-case name
		db.exec("alter table task_pset_props alter column value type text; create schema report_module;"
				+ " create function report_module.get_schema_owner() returns text as 'select current_user' language sql;"
				+ " create table \"CTL_SIM\"(\"ID\" numeric primary key, \"NAME\" varchar(5));"
				+ " create view ctl_sim as select \"ID\" id, \"NAME\" name from \"CTL_SIM\";"
				+ " insert into ctl_sim select g, 'a' from generate_series(1, 2100) g");
		// A simulated UPDATE of two rows, with no parallelism property set.
		run(4, 0, "UPDATE:ctl_sim|id,name|1,B|2,B", "general.simulation", "true");
		// 2,100 rows, enough to go past the partial commit the test name refers to; the column
		// widened to text above holds this long property.
		String many = IntStream.rangeClosed(1, 2100).mapToObj(i -> i + ",B").collect(Collectors.joining("|"));
		run(5, 0, "UPDATE:ctl_sim|id,name|" + many, "general.simulation", "true", "load.cst.updater.parallelism", "1");
		// Every row still has name 'a', so neither simulated run changed the table.
		assertEquals(List.of("2100,2100"), rows("select count(*), count(*) filter (where name = 'a') from ctl_sim"));
	}
}
