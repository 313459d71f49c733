/*
 * Action module for EngineStepsTest. Each execution appends one line to the file named by
 * steptrace.file, and StepTraceTransformer writes to the same file through trace, so one file
 * records the order of the steps.
 */
package com.lorvitec.cpit.etl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import com.lorvitec.cpit.etl.action.Action;

/** A user's action module: appends "action N PHASE loaded=<load.1.filename exists>" to the file steptrace.file. */
public class StepTraceAction extends Action {
	/**
	 * Creates the file if absent and appends otherwise; a failure becomes an unchecked exception,
	 * since execute declares none.
	 */
	static void trace(Conf cf, String line) {
		try {
			Files.writeString(Path.of(cf.getProperty("steptrace.file")), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void execute() {
		trace(cf, "action " + mod + " " + cf.getPropertyForMod(mod, "action.MODINDEX.execute.before") + " loaded="
				+ new File(cf.getProperty("load.1.filename")).exists());
	}
}
