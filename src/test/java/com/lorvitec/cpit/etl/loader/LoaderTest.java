package com.lorvitec.cpit.etl.loader;

import java.util.List;
import java.util.stream.Collectors;

import com.lorvitec.cpit.etl.ConfigDbTest;

/** Base of the loader tests: rows of the test configuration database and the audit a task's run left there. */
abstract class LoaderTest extends ConfigDbTest {

	/** Each row's values joined by ",". */
	static List<String> rows(String sql, Object... params) throws Exception {
		return db.rows(sql, params).stream().map(r -> String.join(",", r)).collect(Collectors.toList());
	}

	/** The task's audit rows other than its start and end: action id and message. */
	static List<String> audit(int task) throws Exception {
		return rows("select auditactionid || ' ' || message from audit_message where subcomponent = ? and auditactionid not in (515, 516)"
				+ " order by auditmsgid", "#etlid:" + task + "#srcid:" + task + "#");
	}
}
