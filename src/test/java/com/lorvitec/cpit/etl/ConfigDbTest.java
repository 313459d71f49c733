package com.lorvitec.cpit.etl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests that use a configuration database: one fresh database per test class.
 */
public abstract class ConfigDbTest {

	protected static ConfigDb db;

	@BeforeAll
	static void createDatabase() throws Exception {
		db = new ConfigDb();
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		db.close();
	}
}
