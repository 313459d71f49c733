package com.lorvitec.cpit.etl.extractor;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DataSetList;

/**
 * Base class of extractors: Engine creates the configured one by class name, connects it,
 * extracts the datasets and disconnects it.
 */
public abstract class Extractor {

	protected Conf conf;

	public Conf getConf() {
		return conf;
	}

	public void connect(Conf cf) throws Exception {
		this.conf = cf;
	}

	public abstract DataSetList extract() throws Exception;

	public void disconnect() throws Exception {
	}
}
