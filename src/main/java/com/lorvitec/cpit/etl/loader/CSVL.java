/*
 * Writes a DataSet as a semicolon-separated text file named by load.MODINDEX.filename for this
 * module index. `load` applies the ignore rule, reads the row limit and the empty-dataset option,
 * then `loadInternal` writes optional "#" lookup-sequence lines, a header of active columns and
 * one line per row, stopping at the row limit and appending a warning line when rows were cut off.
 * Column activity comes from the configuration's DefChecker, except for dataset ids 6, 7 and 61,
 * which are treated as vertical: all columns are written and rows are filtered by their OBJNM
 * value instead.
 */
package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DefChecker;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.util.lookup.LookupField;
import com.lorvitec.cpit.util.text.SeparatedStringBuffer;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/** 
 * A simple loader that saves the catched data into a csv file
 */

public class CSVL extends Loader {

	private static final String CSVL_LOADER_NAME = "CSVL";
	/**
	 * Used when the limit is unset or set to 0.
	 */
	private static final long DEFAULT_ROWS_LIMIT = 1000;

	/**
	 * 0 means not yet configured and negative means no limit; being a field, a value parsed once
	 * stays for later `load` calls on this instance.
	 */
	private long rowLimit = 0;

	@Override
	public void load(DataSet data) throws Exception {
		String name = conf.getPropertyForMod(modindex, "load.MODINDEX.filename");
		if (evalIgnore(data)) {
			log.put(CSVL_LOADER_NAME + ": Dataset " + data.getName() + " has been ignored", Log.VERBOSE_LOG_LEVEL);
			return;
		}

		String rows_limit = conf.getProperty("load.csv.limit.rows");
		// A non-numeric limit logs a warning and leaves the previous `rowLimit` in place.
		try {
			if (StringTools.notEmpty(rows_limit))
				rowLimit = Long.parseLong(rows_limit);
		} catch (Exception e) {
			log.warning("Bad value for " + "load.csv.limit.rows", Log.INFO_LOG_LEVEL);
		}

		String todo = conf.getPropertyForMod(modindex, "general.options.onemptydataset");
		loadInternal(data, name, todo);
	}

	/**
	 * Builds the prefix followed by the fields' `originalLookupField` values joined with commas
	 * and a newline, e.g. a prefix plus fields A and B gives "prefix A,B\n".
	 */
	private String convertFieldsToString(String suffix, ArrayList<LookupField> fl) {
		StringBuilder str = new StringBuilder();
		str.append(suffix);
		SeparatedStringBuffer sep = new SeparatedStringBuffer(",");
		for (LookupField l : fl)
			sep.append(l.originalLookupField);

		str.append(sep.toString());
		str.append("\n");
		return str.toString();
	}

	private void loadInternal(DataSet data, String name, String todo) throws IOException {
		int i, k;
		String colnm;
		boolean rowlimit_reached = false;
		DefChecker defc = conf.getDefChecker();

		// An empty or null data set writes no file; names containing TRUNCATE return silently,
		// otherwise a warning is logged unless the option is IGNORE or null, which only logs at
		// info level.
		if (data == null || data.size() == 0) {
			if (data != null && StringTools.notEmpty(data.getName()) && data.getName().contains("TRUNCATE"))
				return;

			if (todo != null && !todo.equals("IGNORE"))
				log.warning("Loader: Dataset is empty", Log.INFO_LOG_LEVEL);
			else
				log.put("Loader: Dataset is empty", Log.INFO_LOG_LEVEL);
			return;
		}
		log.put("Loader: Dataset size is " + data.size(), Log.INFO_LOG_LEVEL);
		boolean isVertical = false;
		String actid = conf.getProperty("general.dataset.id");
		if ("6".equals(actid) || "7".equals(actid) || "61".equals(actid)) {
			log.put("Detected vertical dataset: " + actid, Log.DEBUG_LOG_LEVEL);
			isVertical = true;
		}

		// A negative limit is never equal to the row counter, which starts at 0 and only rises, so
		// every row is written.
		if (rowLimit == 0) {
			rowLimit = DEFAULT_ROWS_LIMIT;
			log.put("Loader: default rows limit = " + rowLimit, Log.INFO_LOG_LEVEL);
		} else if (rowLimit < 0)
			log.put("Loader: no rows limit", Log.INFO_LOG_LEVEL);
		else
			log.put("Loader: rows limit = " + rowLimit, Log.INFO_LOG_LEVEL);

		Integer datasetid = data.getDatasetId();
		// Without an id on the data set, the configured id is parsed (a non-numeric value throws
		// NumberFormatException), else 0 is used.
		if (datasetid == null) {
			if (StringTools.notEmpty(conf.getProperty("general.dataset.id")))
				datasetid = Integer.parseInt(conf.getProperty("general.dataset.id"));
			else
				datasetid = 0; // the id of a dataset unknown to the catalog
		}
		// FileWriter replaces any existing file, and try-with-resources closes it even when
		// writing fails.
		try (FileWriter fh = new FileWriter(name);) {
			int first = 1;
			i = 0;
			k = 0;
			// The lookup-sequence lines are written only when multiple lookup is enabled and the
			// name contains none of the listed markers.
			if (data.multipleLookupEnabled() && !data.getName().contains("OBJREL") && !data.getName().contains("EVDAT")
					&& !data.getName().contains("EVDAT") && !data.getName().contains("SYSDAT") && !data.getName().contains("WKLDAT")
					&& !data.getName().contains("APPDAT")) {
				// add information about MultiDS lookup sequences at the
				// beginning of file:
				fh.write("#Multiple lookup sequences:\n");
				if (data.getStrongLookupFields() != null) {
					fh.write(convertFieldsToString("#Dataset global strong lookup sequence: ", data.getStrongLookupFields()));
				}
				if (data.getWeakLookupFields() != null) {
					fh.write(convertFieldsToString("#Dataset global weak lookup sequence: ", data.getWeakLookupFields()));
				}
				if (data.getMultipleLookupSequencesPerEntityType() != null) {
					Map<String, DataSet.MultipleLookupSequence> mp = data.getMultipleLookupSequencesPerEntityType();
					for (String type : mp.keySet()) {
						DataSet.MultipleLookupSequence sqn = data.getMultipleLookupSequencesPerEntityType(type);
						if (sqn != null) {
							if (sqn.strongfields != null) {
								fh.write(convertFieldsToString("#Entity " + type + " " + "strong lookup sequence: ", sqn.strongfields));
							}
							if (sqn.weakfields != null) {
								fh.write(convertFieldsToString("#Entity " + type + " " + "weak lookup sequence: ", sqn.weakfields));
							}
						}
					}
				}
			}
			String[] cols = data.getColumns();
			// With no columns no header line is written; `first` keeps a ";" from preceding the
			// first written name.
			if (cols.length != 0) {
				while (k < cols.length) {
					colnm = cols[k];
					if (isVertical || defc.isColActive(colnm, datasetid.intValue())) {
						if (first == 0)
							fh.write(";");
						first = 0;
						fh.write(colnm);
					}
					k++;
				}
				fh.write("\n");
			}
			String buf = "";
			String value = "";
			while (i < data.size() && !rowlimit_reached) {
				String[] row = data.getRow(i);
				// A null row is skipped but still counts toward the row limit.
				if (row == null) {
					i++;
					rowlimit_reached = i == rowLimit;
					Log.warning("Loader: Dropping empty/null row from CSV", Log.VERBOSE_LOG_LEVEL);
					continue;
				}
				buf = "";
				boolean droprow = false;
				k = 0;
				first = 1;
				while (k < cols.length) {
					colnm = cols[k];
					if (isVertical) {
						// For vertical data every column is written, and the whole row is dropped
						// when its OBJNM value is not active.
						if ("OBJNM".equalsIgnoreCase(colnm) && !defc.isColActive(row[k]))
							droprow = true;
					} else {
						// Inactive columns are skipped in each row exactly as in the header, so
						// values stay aligned with the header names.
						if (!defc.isColActive(colnm, datasetid.intValue())) {
							k++;
							continue;
						}
					}
					if (first == 0)
						buf = buf + ";";
					first = 0;
					value = row[k];
					if (value == null)
						value = "";
					// Semicolons inside values become "?SEMIC" so they cannot split a field; ";"
					// is not a special character in the regex.
					value = value.replaceAll(";", "?SEMIC");
					buf = buf + value;
					k++;
				}
				// A row whose columns are all inactive yields an empty buffer and is not written,
				// yet it still counts toward the limit below.
				if (droprow || buf.length() == 0) {
					// do not write this row
				} else
					fh.write(buf + "\n");

				i++;
				// With a limit of 1000 and 1500 rows, the loop stops after row index 999 with i =
				// 1000; since 1000 < 1500 the warning line is appended, while exactly 1000 rows
				// would give i equal to the size and no warning.
				if (i == rowLimit)
					rowlimit_reached = true;
			}
			// insert info that rows limit has been reached
			if (rowlimit_reached && i < data.size()) {
				log.put("Loader: CSV rows limit has been reached", Log.INFO_LOG_LEVEL);
				String advice = "WARNING: Only first " + rowLimit + " rows have been inserted in CSV file. To modify rows limit, edit property '"
						+ "load.csv.limit.rows" + "' in task configuration.";
				fh.write(advice + "\n");
			}
			fh.flush();
		}
		log.put("Data loaded to file " + name, Log.INFO_LOG_LEVEL);
		// `output` reports the path of the file written, apart from the log message above.
		log.output("[CSVL] " + name, Log.INFO_LOG_LEVEL);

	}

}
