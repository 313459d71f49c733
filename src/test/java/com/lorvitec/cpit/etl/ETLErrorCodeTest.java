/*
 * Checks that detectErrorFromErrorString picks an ETLErrorCode either from a code string inside
 * the message or from known exception and connection texts, and gives null for unknown text and
 * for the empty string.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ETLErrorCodeTest {

	@Test
	void detectsACodeStringAMappedTextOrNothing() {
		// The code string is found inside a longer message.
		assertSame(ETLErrorCode.ETL_FAIL_WRONG_DB_CONN_PARAM,
				ETLErrorCode.detectErrorFromErrorString("failed: BCO_ETL_FAIL104 wrong parameters"));
		assertSame(ETLErrorCode.ETL_FAIL_OOM,
				ETLErrorCode.detectErrorFromErrorString("Exception in thread \"main\" java.lang.OutOfMemoryError: heap"));
		assertSame(ETLErrorCode.ETL_FAIL_BCO_CANNOT_START_PROC,
				ETLErrorCode.detectErrorFromErrorString("java.lang.ClassNotFoundException: x.Y"));
		assertSame(ETLErrorCode.DB_CONNECTIVITY,
				ETLErrorCode.detectErrorFromErrorString("The connection attempt failed."));
		assertNull(ETLErrorCode.detectErrorFromErrorString("java.lang.IllegalStateException: nothing known"));
		assertNull(ETLErrorCode.detectErrorFromErrorString(""));
	}
}
