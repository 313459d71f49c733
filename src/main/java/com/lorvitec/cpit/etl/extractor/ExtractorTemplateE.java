/*
 * Template extractor that builds one "SYSGLB" data set holding a single hard-coded sample row,
 * without contacting any data source; `connect` only stores the configuration and `disconnect`
 * does nothing. It keeps the same status steps as a real extractor: seed the "DEFAULT" counter on
 * the first run, then store the last timestamp and a result message after extracting.
 */
package com.lorvitec.cpit.etl.extractor;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DSStatus;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.Log;

public class ExtractorTemplateE extends Extractor {

	@Override
	public void connect(Conf cf) throws Exception {
		conf = cf;
	}

	@Override
	public DataSetList extract() throws Exception {

		DataSetList dsList = new DataSetList();

		DSStatus status = getConf().getStatus();
		if (status == null) {
			status = new DSStatus();
			status.setLastCntr("DEFAULT", "1900-01-01 00:00:00");
			getConf().insertStatus(status);
		}
		// The stored counter is read but its value is discarded.
		status.getLastCntr("DEFAULT");

		DataSet res = new DataSet("SYSGLB");
		getConf().getDefChecker().initializeColumns(res);

		// START OF EXTRACTION ROUTINE

		Log.put("Extracting from data source...");

		// sample data added to dataset without any connection
		String[] row = res.newRow();
		// `fillRow` places each value by column name into the array from `newRow`; the row joins
		// the data set only at `addRow`.
		res.fillRow("TS", "2007-07-01 10:00:00", row);
		res.fillRow("DURATION", "300", row);
		res.fillRow("DS_SYSNM", "server1", row);
		res.fillRow("CPU_UTIL", "0.5", row);
		res.addRow(row);

		Log.put("Extraction done. Extracted " + res.size());

		// END OF EXTRACTION ROUTINE

		status.setLastCntr("DEFAULT", "2007-07-01 10:00:00");
		// The message records the row count, here always 1.
		status.setMsg("DEFAULT", "Extract OK. " + res.size() + " records extracted");
		getConf().updateStatus(status);

		dsList.add(res);
		return dsList;
	}

	@Override
	public void disconnect() throws Exception {

	}

}
