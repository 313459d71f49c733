/*
 * Extracts data from a file by handing it to a parser class named in configuration, created by
 * reflection through SysUtils.createInstance. Progress is kept in the status under the key from
 * general.dataset.namelist: "EXTRACT..." before parsing, then "EXTRACT OK." with the file name
 * stored as the counter once parsing returns.
 */
package com.lorvitec.cpit.etl.extractor;

import com.lorvitec.cpit.etl.DSStatus;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.etl.parser.Parser;
import com.lorvitec.cpit.etl.util.SysUtils;

public class FileE extends Extractor {

	@Override
	public DataSetList extract() throws Exception {

		String fname = conf.getProperty("extract.filename");
		String mname = conf.getProperty("extract.parser.module");
		String dataset = conf.getProperty("general.dataset.namelist");

		DSStatus status = conf.getStatus();
		if (status == null) {
			status = new DSStatus();
			status.setMsg(dataset, "New Source.");
			// A new status gets a single-space counter, since no file has been read yet.
			status.setLastCntr(dataset, " ");
			conf.insertStatus(status);
		}

		// A missing file name or parser module is only logged; execution goes on to create the
		// parser and parse.
		if ((fname == null) || ("".equals(fname)))
			Log.warning("No file specified for parsing");

		if ((mname == null) || ("".equals(mname)))
			Log.err("No parser module defined!");

		status.setMsg(dataset, "EXTRACT...");
		conf.updateStatus(status);

		// The configured class must be a Parser subtype for this cast to succeed.
		Parser parser = (Parser) SysUtils.createInstance(mname);
		Log.put("Parsing with parser " + mname,Log.INFO_LOG_LEVEL);

		// create & parse
		DataSetList res = new DataSetList();
		Log.put("Extracting from " + fname,Log.INFO_LOG_LEVEL);
		parser.setConf(conf);
		// The parser's result replaces the empty list created above.
		res = parser.parse(fname);

		status.setMsg(dataset, "EXTRACT OK.");
		// The counter stores the name of the file just parsed.
		status.setLastCntr(dataset, fname);
		conf.updateStatus(status);

		return res;
	}

}
