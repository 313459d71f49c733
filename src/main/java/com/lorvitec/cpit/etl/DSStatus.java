/*
 * Keeps one status entry per key, each holding a message and a last counter string, plus a set of
 * counter keys marked for removal. setMsg and setLastCntr create the entry on first use and change
 * only their own field, so both values for a key share one entry; the getters return null for
 * unknown keys.
 */
package com.lorvitec.cpit.etl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Class that handles status of each data set and helps communicating the status of different tables.
 * 
 *
 */
public class DSStatus {
	public static final String GENERICTABLE="*";
	// table to last counter value
	class StatusEntry  {
		public String message;
		public String lastcntr; 
	}
	
	private Map<String,StatusEntry> statusmap = new HashMap<String,StatusEntry>();
	
	/**
	 * Stays null until removeLastCounter is first called, so getLastCounterToRemove can return
	 * null.
	 */
	private HashSet<String> lastCounterToRemove;
	
	
	public DSStatus() {}
	
	public void setMsg(String lastcountername,String message) {
		StatusEntry se = statusmap.get(lastcountername);
		if (se==null) se = new StatusEntry();
		se.message = message;
		statusmap.put(lastcountername,se);
	}
	
	public String getMsg(String lastcountername) {
		StatusEntry se = statusmap.get(lastcountername);
		if (se==null) return null;
		
		return se.message;
	}
	
	public void setLastCntr(String lastcountername,String cntr) {
		StatusEntry se = statusmap.get(lastcountername);
		if (se==null) se = new StatusEntry();
		se.lastcntr = cntr;
		statusmap.put(lastcountername,se);
	}
	
	public String getLastCntr(String lastcountername) {
		StatusEntry se = statusmap.get(lastcountername);
		if (se==null) return null;
		
		return se.lastcntr;
	}
	
	/**
	 * Returns every key in the map, whether it was added through a message or a counter, in
	 * HashMap iteration order.
	 */
	public String [] getLastCntrTables() {
		String [] res = new String[statusmap.keySet().size()];
		int i=0;
		for (String tn : statusmap.keySet()) {
			res[i] = tn;
			i++;
		}

		return res;
	}

	public HashSet<String> getLastCounterToRemove() {
		return lastCounterToRemove;
	}

	public void removeLastCounter(String lastcountertoremove) {
		if (lastCounterToRemove==null)
			lastCounterToRemove = new HashSet<String>();
		lastCounterToRemove.add(lastcountertoremove);

	}
	


}
