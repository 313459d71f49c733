/*
 * Runs whole ETL tasks that feed TablesE datasets into one PostgresL loader, or into OnePostgresL
 * when a test sets loader, and checks the result. The checks cover tables of the test
 * configuration database, the out.psql and bad files, and the audit. run stores the task with its
 * properties, launches it with JDBURL set, asserts the exit code and returns the log. The dataset
 * name prefix (APPEND, TRUNCATE, DELETE, UPDATE or none) picks the load action. All tests share
 * one database, so each uses its own tables and task ids.
 */
package com.lorvitec.cpit.etl.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorvitec.cpit.etl.ConfigDb;

/** PostgresL run by ETLrun on tables of the test configuration database (its INTERNAL connection). */
class PostgresLTest extends LoaderTest {


	/**
	 * A fresh directory for each test; it holds the etl log file and the out.psql and out.psql.bad
	 * files.
	 */
	@TempDir
	Path dir;

	/**
	 * The loader class written to load.1.module; a test may replace it before calling run, and
	 * JUnit makes a new instance for each test, so the change stays within that test.
	 */
	Class<?> loader = PostgresL.class;

	static void sql(String sql, Object... params) throws Exception {
		db.exec(sql, params);
	}

	/** Runs task id (TablesE datasets, one PostgresL loader writing dir/out) and returns its log. */
	String run(int task, int exitCode, String data, String... more) throws Exception {
		// Unlike the Oracle test, the log also goes to dir/etl; the caller's extra key and value
		// pairs are appended after these.
		String[] base = { "general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"general.log.logonconsole", "yes", "extract.module", TablesE.class.getName(), "tablese.data", data,
				"load.module.number", "1", "load.1.module", loader.getName(),
				"load.1.filename", dir.resolve("out").toString() };
		db.task(task, Stream.concat(Arrays.stream(base), Arrays.stream(more)).toArray(String[]::new));
		ConfigDb.Run r = db.run(dir, Map.of("JDBURL", db.url), "" + task, "--db", db.url);
		assertEquals(exitCode, r.exitCode, r.output);
		return r.output;
	}

	@Test
	void copiesPlainAndAppendDatasetsAndPutsMalformedRowsInTheBadFile() throws Exception {
		sql("create table pl_copy(id numeric not null, name varchar(5), ts timestamp)");
		// The plain PL_COPY dataset has five rows and only the first loads: x is not numeric,
		// toolong overflows varchar(5), 02/01/2024 is rejected for ts, and the empty id breaks not
		// null. The APPEND dataset names its columns in upper case and omits ts.
		String out = run(1, 1, "PL_COPY|id,name,ts|1,a\"b,2024-01-02 03:04:05|x,b,|2,toolong,|4,d,02/01/2024|,e,\n"
				+ "APPEND:pl_copy|ID,NAME|3,c");
		assertEquals(List.of("1,a\"b,2024-01-02 03:04:05", "3,c,null"), rows("select id, name, ts from pl_copy order by id"));
		Path bad = dir.resolve("out.psql.bad");
		// The bad file starts with the table and its columns joined by ';', then lists each
		// rejected row; non-empty name and ts values are quoted and the id is not.
		assertEquals(List.of("#TABLE: PL_COPY", "#Columns: id;name;ts", "x,\"b\",", "2,\"toolong\",", "4,\"d\",\"02/01/2024\"", ",\"e\","),
				Files.readAllLines(bad));
		assertTrue(out.contains("detected bad samples loaded by etl. See " + bad), out);
		// out.psql records only the APPEND dataset: its destination line, then row 3 with the text
		// quoted.
		assertEquals(List.of("#DESTINATION: PL_COPY", "3,\"c\""), Files.readAllLines(dir.resolve("out.psql")));
		// Only the 2 rows that loaded, ids 1 and 3, are counted.
		assertEquals(List.of("501 2 CUSTOM  rows loaded"), audit(1));

		sql("create table pl_text(id numeric, note text)");
		// The first dataset names a column the table lacks and is reported; the second still loads
		// with its embedded double quote, and the run exits 1.
		out = run(8, 1, "PL_TEXT|id,nope|1,x\nPL_TEXT|id,note|2,a\"b");
		assertTrue(out.contains("Missing column nope for table pl_text"), out);
		assertEquals(List.of("2,a\"b"), rows("select id, note from pl_text"));
	}

	@Test
	void truncatesTablesNamedByThePrefixOrByCstbehave() throws Exception {
		sql("create table pl_tr1(id numeric); create table pl_tr2(id numeric); insert into pl_tr1 values (1); insert into pl_tr2 values (2)");
		// pl_tr1 is emptied by its TRUNCATE: prefix and pl_tr2, which has no prefix, by
		// extract.sql.cstbehave; neither dataset has rows.
		run(2, 0, "TRUNCATE:pl_tr1|id\npl_tr2|id", "extract.sql.cstbehave", "truncate");
		assertEquals(List.of("0,0"), rows("select (select count(*) from pl_tr1), (select count(*) from pl_tr2)"));
	}

	@Test
	void loadsEveryObjrelDataset() throws Exception {
		sql("create table objrel_a(id numeric); create table objrel_b(id numeric)");
		// Neither dataset has a prefix; each table gets its one row, so the sums are 1 and 2.
		run(11, 0, "OBJREL_A|id|1\nOBJREL_B|id|2");
		assertEquals(List.of("1,2"), rows("select (select sum(id) from objrel_a), (select sum(id) from objrel_b)"));
	}

	@Test
	void deletesTheRowsMatchingEveryColumnOfEachDatasetRow() throws Exception {
		sql("create table pl_del(id numeric, name varchar(5)); insert into pl_del values (1, 'a'), (2, 'b'), (3, 'c')");
		// 1,a matches on both id and name and is deleted; 2,zz matches no row because the name
		// differs, so 2,b stays.
		run(3, 0, "DELETE:pl_del|id,name|1,a|2,zz");
		assertEquals(List.of("2,b", "3,c"), rows("select id, name from pl_del order by id"));
		assertEquals(List.of("507 1 CUSTOM  rows deleted"), audit(3));
	}

	@Test
	void updatesByPrimaryKeyAndInsertsUnmatchedRowsSeriallyAndInParallel() throws Exception {
		for (int task : new int[] { 4, 5 }) {
			String t = "pl_upd" + task;
			sql("create table " + t + "(id numeric primary key, name varchar(5), val numeric); insert into " + t + " values (1, 'a', 10), (2, 'b', 20)");
			// Task 4 forces parallelism 1, and task 5 keeps whatever the loader uses without the
			// property.
			String[] more = task == 4 ? new String[] { "load.cst.updater.parallelism", "1" } : new String[0];
			// Id 1 exists and is updated, and id 3 is missing and inserted; val is not in the
			// dataset, so it keeps 10 on the update and is null on the insert.
			run(task, 0, "UPDATE:" + t + "|id,name|1,A|3,c", more);
			assertEquals(List.of("1,A,10", "2,b,20", "3,c,null"), rows("select id, name, val from " + t + " order by id"), t);
			// The audit counts the inserted row as loaded and the matched row as updated.
			assertEquals(List.of("501 1 CUSTOM  rows loaded", "506 1 CUSTOM  rows updated"), audit(task), t);
		}
		// 1,toolong overflows varchar(5) and fails, making the exit code 1, while 2,B is still
		// updated and 4,d inserted.
		String out = run(9, 1, "UPDATE:pl_upd5|id,name|1,toolong|2,B|4,d");
		assertTrue(out.contains("Error processing line: 1,toolong"), out);
		assertEquals(List.of("1,A,10", "2,B,20", "3,c,null", "4,d,null"), rows("select id, name, val from pl_upd5 order by id"));
	}

	@Test
	void oneLoaderTakesMoreDatasetsOnItsOwnDatabaseAndUpdatesInParallelAgain() throws Exception {
		sql("create table pl_one(id numeric primary key, name varchar(5))");
		loader = OnePostgresL.class;
		// All four datasets go through the single PostgresL that OnePostgresL keeps, connected by
		// the load.1.pg properties to the same database, so the later UPDATEs see the rows the
		// APPENDs wrote.
		run(10, 0, "APPEND:pl_one|id,name|1,a\nAPPEND:pl_one|id,name|2,b\nUPDATE:pl_one|id,name|1,A\nUPDATE:pl_one|id,name|2,B|3,c",
				"load.1.pg.url", db.url, "load.1.pg.user", ConfigDb.USER, "load.1.pg.password", ConfigDb.PWD);
		assertEquals(List.of("1,A", "2,B", "3,c"), rows("select id, name from pl_one order by id"));
	}

	@Test
	void simulatedUpdatesLeaveTheTableAsItWasInParallelAndPastThePartialCommit() throws Exception {
		sql("alter table task_pset_props alter column value type text"); // room for 2,100 rows
		sql("create table pl_sim(id numeric primary key, name varchar(5)); insert into pl_sim select g, 'a' from generate_series(1, 2100) g");
		// A simulated update of two existing ids and of the missing id 9999, with no parallelism
		// property set.
		run(6, 0, "UPDATE:pl_sim|id,name|1,B|2,B|9999,n", "general.simulation", "true");
		String many = java.util.stream.IntStream.rangeClosed(1, 2100).mapToObj(i -> i + ",B").collect(Collectors.joining("|"));
		run(7, 0, "UPDATE:pl_sim|id,name|" + many, "general.simulation", "true", "load.cst.updater.parallelism", "1");
		// Still 2,100 rows, all with name 'a': no update stayed and 9999 was not inserted.
		assertEquals(List.of("2100,2100"), rows("select count(*), count(*) filter (where name = 'a') from pl_sim"));
	}
}
