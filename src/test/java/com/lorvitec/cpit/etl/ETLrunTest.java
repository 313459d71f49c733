/*
 * Runs whole ETL tasks through ConfigDb.run from the command line and checks what they leave: the
 * CSV file, status rows, task log, audit messages, log files in the base folder, date macros in
 * file names and exit codes. csvTask builds a task's properties, and status reads a task's exit
 * code and data source type as one string such as OK/OK. Each test uses its own task ids, since
 * the configuration database is shared by the class.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETLrunTest extends ConfigDbTest {


	/**
	 * The base folder handed to db.run, where etl.outerr and etl.out are looked for.
	 */
	@TempDir
	Path dir;

	/** The README's kind of task: template extractor, one CSV loader. */
	String[] csvTask(String csv, String... more) {
		String[] base = { "general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE",
				"load.module.number", "1", "load.1.module", "com.lorvitec.cpit.etl.loader.CSVL",
				"load.1.filename", csv };
		// A LinkedHashMap keeps first-insertion order while a later pair replaces an earlier
		// value, so the extract.module passed for run configuration 51 replaces the template
		// extractor.
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (String[] kv : new String[][] { base, more })
			for (int i = 0; i < kv.length; i += 2)
				props.put(kv[i], kv[i + 1]);
		return props.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
	}

	/**
	 * Gives e.g. OK/OK after a good run and FAILED/FAILED after a failed one.
	 */
	String status(int task) throws Exception {
		return db.value("select exitcode from task_status where taskid = ?", task) + "/"
				+ db.value("select type from ds_status where srcid = ?", task);
	}

	@Test
	void runsATaskIntoACsvFileAndRecordsItsStatusLogAndAudit() throws Exception {
		Path csv = dir.resolve("out.csv");
		db.task(1, csvTask(csv.toString()));
		// Without --nolog the run writes the task log, audit messages and etl.outerr.
		ConfigDb.Run r = db.run(dir, null, "1", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		assertEquals(Arrays.asList("TS;DURATION;DS_SYSNM;CPU_UTIL", "2007-07-01 10:00:00;300;server1;0.5"), Files.readAllLines(csv));
		assertEquals("2007-07-01 10:00:00", db.value("select lastcounter from ds_status where srcid = 1 and srctable = 'DEFAULT'"));
		assertEquals("OK/OK", status(1));
		assertTrue(Integer.parseInt(db.value("select count(*) from task_log where taskid = 1")) > 0);
		assertEquals(Arrays.asList("START on server", "ENDED"), audit("#etlid:1#srcid:1#"));
		assertTrue(Files.exists(dir.resolve("etl.outerr")));
		// etl.outerr records the process id of the run on a line of its own.
		assertTrue(Files.readString(dir.resolve("etl.outerr")).contains("PID=" + r.pid + System.lineSeparator()));
		assertFalse(Files.exists(dir.resolve("etl.out")));
	}

	/**
	 * The host part after " on server" is cut off, so the messages compare the same on any
	 * machine.
	 */
	private List<String> audit(String sub) throws Exception {
		return db.rows("select message from audit_message where subcomponent = ? order by auditmsgid", sub).stream()
				.map(m -> m[0].replaceAll(" on server .*", " on server")).collect(Collectors.toList());
	}

	@Test
	void optionsNologLogOnFileAndAnExplicitRunConfiguration() throws Exception {
		Path csv = dir.resolve("nolog.csv");
		db.task(2, csvTask(csv.toString()));
		// --nolog writes neither task log rows nor audit messages.
		assertEquals(0, db.run(dir, null, "2", "--nolog", "--db", db.url).exitCode);
		assertTrue(Files.exists(csv));
		assertFalse(Files.exists(dir.resolve("etl.outerr")));
		assertEquals("0", db.value("select count(*) from task_log where taskid = 2"));
		assertEquals("0", db.value("select count(*) from audit_message where subcomponent like '#etlid:2#%'"));

		Path other = dir.resolve("other.csv");
		// A run configuration with id 30 for task 2, picked by the 30 after the database URL,
		// writes to other.csv and logs on the console.
		db.runConfiguration(30, 2, 0, csvTask(other.toString(), "general.log.logonconsole", "yes"));
		ConfigDb.Run r = db.run(dir, null, "2", "--log-on-file", "--db", db.url, "30");
		assertEquals(0, r.exitCode, r.output);
		assertTrue(Files.exists(other));
		assertTrue(r.output.contains("Extraction done"), r.output);
		assertFalse(Files.exists(dir.resolve("etl.outerr")), "logonconsole keeps the log on the console");
		// --log-on-file writes the log into etl.out.
		assertTrue(Files.readString(dir.resolve("etl.out")).contains("Extraction done"));
	}

	@Test
	void aForcedDateDrivesTheDateMacrosAcrossAMonthBoundary() throws Exception {
		// With the date forced to 2024-03-01 09:30, the macros give 2024-3-1 unpadded, yesterday
		// 2024-2-29 in a leap year, the day before 2-28, DATE(-1,yyyyMMdd) 20240229 and
		// DATE(+1,dd) 02.
		db.task(3, csvTask(dir.resolve("f_%YEAR-%MONTH-%DAY_%YESTY-%YESTM-%YESTD_%BYESTM-%BYESTD_%DATE(-1,yyyyMMdd)_%DATE(+1,dd).csv").toString()));
		ConfigDb.Run r = db.run(dir, null, "3", "--forcedate", "202403010930", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		assertTrue(Files.exists(dir.resolve("f_2024-3-1_2024-2-29_2-28_20240229_02.csv")), Arrays.toString(dir.toFile().list()));
		// %BASE is the ETLBASE folder as it is, '$' included
		Path base = Files.createDirectory(dir.resolve("b$0"));
		db.task(6, csvTask("%BASE/g.csv"));
		assertEquals(0, db.run(base, null, "6", "--db", db.url).exitCode);
		assertTrue(Files.exists(base.resolve("g.csv")), Arrays.toString(base.toFile().list()));
	}

	@Test
	void exitCodesOfWrongCommandLinesLoggedErrorsAndFailures() throws Exception {
		// A run without arguments ends with exit code 1.
		assertEquals(1, db.run(dir, null).exitCode);
		assertTrue(db.run(dir, null, "4", "--file", "x").output.contains("Bad parameter name --file"));

		// An action that fails before LOAD makes the run end with code 1 and a FAILED status.
		db.task(4, csvTask(dir.resolve("e.csv").toString(), "action.module.number", "1",
				"action.1.module", ErrorAction.class.getName(), "action.1.execute.before", "LOAD"));
		ConfigDb.Run r = db.run(dir, null, "4", "--log-on-file", "--db", db.url);
		assertEquals(1, r.exitCode, r.output);
		assertEquals("FAILED/FAILED", status(4));
		assertTrue(Files.exists(dir.resolve("e.csv")), "the run goes on after the error");
		assertTrue(Files.readString(dir.resolve("etl.out")).contains("ETL Engine ends work"), "the log file is closed");

		db.task(5, csvTask(dir.resolve("x.csv").toString()));
		assertEquals(0, db.run(dir, null, "5", "--db", db.url).exitCode);
		// Run configuration 51 replaces the extractor with a class that does not exist, so the
		// process cannot start and the exit code is 2.
		db.runConfiguration(51, 5, 0, csvTask(dir.resolve("x.csv").toString(), "extract.module", "com.lorvitec.cpit.etl.extractor.NoSuchE"));
		r = db.run(dir, null, "5", "--db", db.url, "51");
		assertEquals(2, r.exitCode, r.output);
		assertEquals("FAILED/FAILED", status(5));
		assertTrue(db.value("select message from task_log where taskid = 5 and type = 'FAILED' order by tasklogid limit 1")
				.startsWith("BCO_ETL_FAIL108: Process cannot be started"));
	}
}
