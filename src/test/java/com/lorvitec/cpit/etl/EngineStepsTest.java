/*
 * Runs whole ETL tasks through the ConfigDb helper from ConfigDbTest and checks the order in which
 * the engine calls its modules. The first test points shell scripts, StepTraceAction and
 * StepTraceTransformer at one shared trace file. It then compares that file's lines with the
 * expected phase order and checks the CSV row, the logged exit statuses and the source status. The
 * second test turns on simulation mode with a database loader and checks that neither the target
 * table nor the source counter is written.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The module steps of Engine.start, run by ETLrun with the template extractor. */
class EngineStepsTest extends ConfigDbTest {


	@TempDir
	Path dir;

	/**
	 * Writes body as a shell script in the temporary folder and returns the command line that runs
	 * it with sh, the form the before and after process command properties take.
	 */
	String script(String name, String body) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, body);
		return "sh " + p;
	}

	@Test
	void commandsActionsTransformersAndLoaderRunInTheirPhases() throws Exception {
		Path trace = dir.resolve("trace"), csv = dir.resolve("out.csv");
		String a = StepTraceAction.class.getName(), t = StepTraceTransformer.class.getName();
		// transform.module.number is 3 but only transformers 1 and 3 are set, and the trace shows
		// just those two. Each action names the phase it runs before, so its trace line gives its
		// place.
		db.task(1, "general.log.level", "10", "general.log.logonconsole", "yes", "steptrace.file", trace.toString(),
				"general.before.process.command", script("before.sh", "echo before >> " + trace),
				"general.after.process.command", script("after.sh", "echo after >> " + trace + "; exit 3"),
				"extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE",
				"transform.module.number", "3", "transform.1.module", t, "transform.3.module", t,
				"action.module.number", "4", "action.1.module", a, "action.1.execute.before", "STOP",
				"action.2.module", a, "action.2.execute.before", "EXTRACT", "action.3.module", a, "action.3.execute.before", "LOAD",
				"action.4.module", a, "action.4.execute.before", "TRANSFORM",
				"load.module.number", "1", "load.1.module", "com.lorvitec.cpit.etl.loader.CSVL", "load.1.filename", csv.toString());
		ConfigDb.Run r = db.run(dir, null, "1", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		// loaded= shows whether the CSV file existed when the action ran: false through the load,
		// true only for the STOP action, so STOP actions run after loading. The after script's
		// exit 3 still leaves the run's exit code at 0.
		assertEquals(List.of("before", "action 2 EXTRACT loaded=false", "action 4 TRANSFORM loaded=false", "transform 1", "transform 3",
				"action 3 LOAD loaded=false", "action 1 STOP loaded=true", "after"), Files.readAllLines(trace));
		// Index 1 is the first data row after the header; server1 carries +1+3 because transformer
		// 1 appended its index before transformer 3 did.
		assertEquals("2007-07-01 10:00:00;300;server1+1+3;0.5", Files.readAllLines(csv).get(1));
		assertTrue(r.output.matches("(?s).*INFO.*Before process command exited with status 0.*"), r.output);
		assertTrue(r.output.matches("(?s).*WARNING.*After process command exited with status 3.*"), r.output);
		// The non-zero after-command status is expected to mark the source WARNING rather than
		// fail the run.
		assertEquals("WARNING", db.value("select type from ds_status where srcid = 1"));
	}

	@Test
	void simulationKeepsTheLoaderAndTheCounterFromWriting() throws Exception {
		// The target table exists so that a count of 0 afterwards shows the loader inserted
		// nothing.
		db.exec("create table sysglb(ts timestamp, duration numeric, ds_sysnm varchar(50), cpu_util numeric)");
		db.task(2, "general.log.level", "10", "general.log.logonconsole", "yes", "general.simulation", "true",
				"extract.module", "com.lorvitec.cpit.etl.extractor.ExtractorTemplateE", "load.module.number", "1",
				"load.1.module", "com.lorvitec.cpit.etl.loader.PostgresL", "load.1.filename", dir.resolve("out").toString());
		ConfigDb.Run r = db.run(dir, Map.of("JDBURL", db.url), "2", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		assertTrue(r.output.contains("Simulation mode, database loading not executed"), r.output);
		assertEquals("0", db.value("select count(*) from sysglb"));
		// A null lastcounter shows simulation mode also skipped storing the extraction counter.
		assertNull(db.value("select lastcounter from ds_status where srcid = 2"));
	}
}
