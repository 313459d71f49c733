package com.lorvitec.cpit.etl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataSetList {
	private List<DataSet> list = new ArrayList<DataSet>();
	
	public DataSetList() {
	}

	public void add(DataSet ds) {
		list.add(ds);
	}

	public DataSet get(int i) {
		return list.get(i);
	}
	
	public DataSet getByName(String dsname) {
		for (DataSet ds: list) {
			if (ds.getName().equals(dsname))
				return ds;
		}
		return null;
	}

	/**
	 * Any index past the end appends, so set(10, ds) on a 2-item list stores ds at index 2.
	 */
	public void set(int i,DataSet ds) {
		if (i>list.size()-1) {
			// append
			list.add(ds);
		} else
			list.set(i, ds);		
	}

	
	public int size() {
		return list.size();
	}
	
	/**
	 * Concatenates data inside this object from the given dataset list
	 * The sequence is supposed to be the same
	 * @param dslist
	 * @throws IOException 
	 */
	public void concat(DataSetList dslist) throws IOException {
	
		// Entries are paired by position, not by name. Extra entries from dslist are added as the
		// same objects.
		int i=0;
		for (i=0;i<dslist.size();i++) {
			DataSet ds = dslist.get(i);
			if (i>=size()) 
				add(ds);
			else {
				DataSet ourds = get(i);
				ourds.concat(ds);
			}
		}
		
	}

	public void clear() {
		if (list!=null)
			list.clear();
		
	}
}
