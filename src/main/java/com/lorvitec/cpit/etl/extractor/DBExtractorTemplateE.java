/*
 * Extracts CPU samples from a JDBC database into one "SYSGLB" data set, resuming after the
 * timestamp kept in the status counter "DEFAULT". `connect` must run first: it opens `dbif` from
 * the extract.database.* properties, and `extract` returns an empty list while `dbif` is still
 * null. `extract` reads the rows newer than the counter, copies their fields into the data set's
 * columns, and stores the last timestamp read back into the status. `disconnect` closes the
 * connection if one was opened.
 */
package com.lorvitec.cpit.etl.extractor;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DSStatus;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.ETLErrorCode;
import com.lorvitec.cpit.etl.Log;

public class DBExtractorTemplateE extends Extractor {

	private DBInterface dbif;

	@Override
	public void connect(Conf cf) throws Exception {
		conf = cf;
		String dburl = conf.getProperty("extract.database.url");
		String dbusr = conf.getProperty("extract.database.user");
		String dbpwd = conf.getProperty("extract.database.password");
		dbif = new DBInterface();

		// fall back to the Oracle driver when none is configured
		String drv = conf.getProperty("extract.database.driver");
		// A missing or empty driver property falls back to the Oracle JDBC driver class.
		if (drv == null || "".equals(drv)) {
			drv = "oracle.jdbc.driver.OracleDriver";
		}

		try {
			dbif.connect(drv, dburl, dbusr, dbpwd);
		} catch (Exception e) {
			// The failure is logged with the connection-parameter code and then rethrown, so the
			// caller still sees the connect error.
			Log.err(e,ETLErrorCode.ETL_FAIL_WRONG_DB_CONN_PARAM);
			throw e;
		}
		Log.put("Connected to database " + dburl,Log.INFO_LOG_LEVEL);
	}

	@Override
	public DataSetList extract() throws Exception {

		DataSetList dsList = new DataSetList();
		if (dbif == null)
			return dsList;

		DSStatus status = getConf().getStatus();
		// On the first run there is no status, so the counter is seeded with a fixed start
		// timestamp and the status is inserted rather than updated; the first query then reads
		// every row after that time.
		if (status == null) {
			status = new DSStatus();
			status.setLastCntr("DEFAULT", "2015-01-01 00:00:00");
			getConf().insertStatus(status);
		}
		String lastCounter = status.getLastCntr("DEFAULT");

		DataSet res = new DataSet("SYSGLB");
		getConf().getDefChecker().initializeColumns(res);

		Log.put("Extracting from data source...");

		// The ORDER BY is required: `newLastCounter` takes the timestamp of the last row read,
		// which is the newest only because rows come sorted, and with the strict `>` the next run
		// starts after it.
		dbif.prepare("SELECT timestamp,sysname,cpuutil FROM cpu_stats WHERE timestamp>? ORDER BY timestamp");
		dbif.setTSParam(1, lastCounter);

		DataSet extractedSample = dbif.executeQuery();
		Log.put("Extracted " + extractedSample.size() + " samples from database. Samples extracted starting from timestamp: " + lastCounter);
		// If the query returns no rows, the counter is written back unchanged.
		String newLastCounter = lastCounter;

		for (int i = 0; i < extractedSample.size(); i++) {
			// fetch a row from source database extracted DataSet
			String[] row = extractedSample.getRow(i);
			String ts = row[0];
			String sysnm = row[1];
			String cpuut = row[2];

			// create a new row to add to extracted DataSet with different order
			String[] datasetrow = res.newRow();
			res.fillRow("TS", ts, datasetrow);
			// Every row gets a fixed DURATION of 3600, whatever the source holds.
			res.fillRow("DURATION", "3600", datasetrow);
			res.fillRow("DS_SYSNM", sysnm, datasetrow);
			res.fillRow("CPU_UTIL", cpuut, datasetrow);
			res.addRow(datasetrow);

			newLastCounter = ts;
		}
		Log.put("Extraction done. Extracted " + res.size());
		// The status is only updated after all rows are copied, so an exception earlier leaves the
		// stored counter where it was.
		status.setLastCntr("DEFAULT", newLastCounter);
		status.setMsg("DEFAULT", "Extract OK. " + res.size() + " records extracted");
		getConf().updateStatus(status);

		dsList.add(res);
		return dsList;
	}

	@Override
	public void disconnect() throws Exception {
		if (dbif != null)
			dbif.disconnect();
	}

}
