/*
 * Runs ETLrun tasks whose extractor feeds the CSV loader, then checks the CSV, the console output
 * and the ds_status and task_log rows. A separate PostgreSQL database with a cpu_stats table is
 * created before the tests and dropped after them; sample adds rows to it. run configures a task
 * with the shared CSV loader settings plus its extractor props, runs it and checks its exit code.
 * The DB extractor test runs task 1 three times to follow its counter; the others cover the file
 * extractor and failing setups.
 */
package com.lorvitec.cpit.etl.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorvitec.cpit.etl.ConfigDb;
import com.lorvitec.cpit.etl.ConfigDbTest;

/** The extractors run by ETLrun, each into a CSV file. */
class ExtractorsTest extends ConfigDbTest {

	/**
	 * The nanoTime suffix gives each class run its own source database name.
	 */
	static String srcName = "etl_src_" + System.nanoTime(), srcUrl;
	static Connection src;

	@TempDir
	Path dir;

	@BeforeAll
	static void createDatabases() throws Exception {
		try (Connection admin = ConfigDb.connect("postgres"); Statement st = admin.createStatement()) {
			st.execute("CREATE DATABASE " + srcName);
		}
		src = ConfigDb.connect(srcName);
		srcUrl = "jdbc:postgresql://" + ConfigDb.HOST + "/" + srcName;
		// cpuutil is double precision, so the samples 0.25, 0.5 and 0.75 reach the CSV unchanged.
		src.createStatement().execute("create table cpu_stats(timestamp timestamp, sysname varchar(50), cpuutil double precision)");
	}

	@AfterAll
	static void dropDatabases() throws Exception {
		src.close();
		try (Connection admin = ConfigDb.connect("postgres"); Statement st = admin.createStatement()) {
			// WITH (FORCE) drops the database even while connections to it remain open.
			st.execute("DROP DATABASE IF EXISTS " + srcName + " WITH (FORCE)");
		}
	}

	/** Configures task id (its extractor writing dir/out.csv), runs it and returns its console output. */
	String run(int task, int exitCode, String... props) throws Exception {
		String[] base = { "general.log.level", "10", "general.log.logonconsole", "yes", "load.module.number", "1",
				"load.1.module", "com.lorvitec.cpit.etl.loader.CSVL", "load.1.filename", dir.resolve("out.csv").toString() };
		// With no props, the task already stored is run unchanged, which the counter test relies
		// on for its later runs.
		if (props.length > 0)
			db.task(task, Stream.concat(Arrays.stream(base), Arrays.stream(props)).toArray(String[]::new));
		ConfigDb.Run r = db.run(dir, null, "" + task, "--db", db.url);
		assertEquals(exitCode, r.exitCode, r.output);
		return r.output;
	}

	static String value(String sql, Object... params) throws Exception {
		return db.value(sql, params);
	}

	List<String> csv() throws Exception {
		return Files.readAllLines(dir.resolve("out.csv"));
	}

	/**
	 * The timestamp is bound as text and cast to a timestamp in SQL.
	 */
	static void sample(String ts, String sys, double cpu) throws Exception {
		try (PreparedStatement ps = src.prepareStatement("insert into cpu_stats values (cast(? as timestamp), ?, ?)")) {
			ps.setString(1, ts);
			ps.setString(2, sys);
			ps.setDouble(3, cpu);
			ps.execute();
		}
	}

	static String[] dbExtractor(String url) throws Exception {
		return new String[] { "extract.module", DBExtractorTemplateE.class.getName(), "extract.database.driver", "org.postgresql.Driver",
				"extract.database.url", url, "extract.database.user", ConfigDb.USER,
				"extract.database.password", ConfigDb.PWD };
	}

	@Test
	void dbExtractorReadsOnlyNewRowsAndKeepsItsCounterWhenNoneIsNew() throws Exception {
		sample("2024-01-01 10:00:00", "a", 0.25);
		sample("2024-01-01 11:00:00", "b", 0.5);
		// The counter holds the newest extracted timestamp, and each run reads only the rows after
		// it.
		String counter = "select lastcounter from ds_status where srcid = 1 and srctable = 'DEFAULT'";
		run(1, 0, dbExtractor(srcUrl));
		assertEquals(List.of("TS;DURATION;DS_SYSNM;CPU_UTIL", "2024-01-01 10:00:00;3600;a;0.25", "2024-01-01 11:00:00;3600;b;0.5"), csv());
		assertEquals("2024-01-01 11:00:00", value(counter));

		sample("2024-01-01 12:00:00", "c", 0.75);
		run(1, 0);
		// The CSV holds only the one sample added since the previous run.
		assertEquals(List.of("TS;DURATION;DS_SYSNM;CPU_UTIL", "2024-01-01 12:00:00;3600;c;0.75"), csv());
		assertEquals("2024-01-01 12:00:00", value(counter));

		// With nothing new the run still succeeds and the counter stays the same.
		assertTrue(run(1, 0).contains("Extracted 0 samples from database"));
		assertEquals("2024-01-01 12:00:00", value(counter));
	}

	@Test
	void fileExtractorParsesOneRowPerNonBlankLine() throws Exception {
		Path in = dir.resolve("in.txt");
		// Four lines, one of them blank: the log counts 4 lines and 3 good ones, and the CSV gets
		// a header plus three rows.
		Files.writeString(in, "x\n\n y \nz\n");
		String out = run(2, 0, "extract.module", FileE.class.getName(), "extract.filename", in.toString(),
				"extract.parser.module", "com.lorvitec.cpit.etl.parser.ParserTemplateP", "general.dataset.idlist", "1");
		assertEquals(4, csv().size());
		assertEquals("2007-07-01 10:00:00;300;server1;0.5", csv().get(3));
		assertTrue(out.contains("Total lines: 4. Good lines=3. Converted lines=3. Rejection percentage=0%"), out);
		// The file extractor stores the file path as its counter, for the SYSGLB_RAW table.
		assertEquals(in + "|EXTRACT OK.", value("select lastcounter || '|' || status from ds_status where srcid = 2 and srctable = 'SYSGLB_RAW'"));
	}

	@Test
	void wrongConnectionAndMissingFileOrParserAreLogged() throws Exception {
		// A preset counter shows that a failed connection leaves it as it was while the status
		// turns FAILED.
		db.exec("insert into ds_status(srcid, srctable, lastcounter) values (3, 'DEFAULT', '2024-01-01 00:00:00')");
		// The _missing suffix names a database that does not exist, so the connection fails with
		// exit 2.
		run(3, 2, dbExtractor(srcUrl + "_missing"));
		assertTrue(value("select message from task_log where taskid = 3 and type = 'FAILED' order by tasklogid limit 1").startsWith("BCO_ETL_FAIL104"));
		assertEquals("FAILED|2024-01-01 00:00:00", value("select type || '|' || lastcounter from ds_status where srcid = 3"));

		// A file extractor with neither a file nor a parser fails with exit 2 and logs both
		// problems.
		String out = run(4, 2, "extract.module", FileE.class.getName());
		assertTrue(out.contains("No file specified for parsing") && out.contains("No parser module defined!"), out);
	}
}
