package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.DataSet;

/**
 * Test loader: loads every dataset of a run through one PostgresL instance, as a module that keeps its
 * loader does (ETLrun makes a new loader for each dataset).
 */
public class OnePostgresL extends Loader {
	static PostgresL one;

	@Override
	public void load(DataSet ds) throws Exception {
		if (one == null) {
			one = new PostgresL();
			one.connect(modindex, conf);
		}
		one.load(ds);
		setErrorStatus(one.isErrorStatus());
	}
}
