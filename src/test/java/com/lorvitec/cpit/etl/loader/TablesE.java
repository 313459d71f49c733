package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.extractor.Extractor;

/**
 * Test extractor: property tablese.data holds one custom dataset a line, "NAME|col,col|val,val|val,val...".
 */
public class TablesE extends Extractor {
	@Override
	public DataSetList extract() throws Exception {
		DataSetList list = new DataSetList();
		for (String line : conf.getProperty("tablese.data").split("\n")) {
			String[] parts = line.split("\\|", -1);
			DataSet ds = new DataSet(parts[0]);
			ds.setColumns(parts[1].split(","));
			ds.setCustomStructureDataMode(true); // tables outside the dataset catalog
			for (int i = 2; i < parts.length; i++)
				ds.addRow(parts[i].split(",", -1));
			list.add(ds);
		}
		return list;
	}
}
