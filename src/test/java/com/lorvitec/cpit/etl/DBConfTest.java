/*
 * Checks DBConf on tasks stored in the shared configuration database: how multi-value properties
 * are joined, writing a status, DBInterface's read-only query check and alfaEncode. Each test
 * loads its own task id and disconnects in finally, so the configuration connection is released
 * even when an assertion fails.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DBConfTest extends ConfigDbTest {

	@Test
	void multiValuePropertiesJoinTheirValuesInPositionOrder() throws Exception {
		db.task(1, "general.log.level", "1", "extract.with.value", "a", "extract.ended", "b;");
		// Rows go in out of order: position 2 of extract.list comes first, yet the result is
		// v1;v2. A plain task value comes before the multi values, so a and x give a;x, and b;
		// with c gives b;c rather than b;;c.
		String[][] multi = { { "extract.list", "v2", "2" }, { "extract.list", "v1", "1" },
				{ "extract.with.value", "x", "1" }, { "extract.ended", "c", "1" } };
		for (String[] m : multi)
			db.exec("insert into task_props_multi(taskid, name, value, position) values (1, ?, ?, ?)", m[0], m[1], Integer.valueOf(m[2]));
		DBConf cf = db.load(1);
		try {
			assertEquals("v1;v2", cf.getProperty("extract.list"));
			assertEquals("a;x", cf.getProperty("extract.with.value"));
			assertEquals("b;c", cf.getProperty("extract.ended"));
		} finally {
			cf.disconnect();
		}
	}

	@Test
	void aStatusWithNoLastCounterTableStillWritesTheTaskStatus() throws Exception {
		db.task(3, "general.log.level", "1");
		DBConf cf = db.load(3);
		try {
			// A bare DSStatus carries no last counter table, yet one task_status row must still be
			// written.
			cf.insertStatus(new DSStatus());
			assertEquals("1", db.value("select count(*) from task_status where taskid = 3"));
		} finally {
			cf.disconnect();
		}
	}

	@Test
	void aReadOnlyQueryMayBreakTheLineAfterItsKeyword() {
		assertTrue(new DBInterface().validateReadOnlyStatement("select\nid from t"));
	}

	@Test
	void alfaEncodeUsesTheThirtySixSymbols() throws Exception {
		db.task(2, "general.log.level", "1");
		DBConf cf = db.load(2);
		try {
			// Digits 0-9 then A-Z: 75 = 2*36 + 3 gives 23, 1295 = 35*36 + 35 gives ZZ, 1296 =
			// 36*36 keeps only its two low digits 00, and 1331 = 1296 + 35 gives 0Z.
			assertEquals("23", cf.alfaEncode(2, 75));
			assertEquals("ZZ", cf.alfaEncode(2, 1295));
			assertEquals("00", cf.alfaEncode(2, 1296));
			assertEquals("0Z", cf.alfaEncode(2, 1331));
			assertEquals("C", cf.alfaEncode(1, 12));
		} finally {
			cf.disconnect();
		}
	}
}
