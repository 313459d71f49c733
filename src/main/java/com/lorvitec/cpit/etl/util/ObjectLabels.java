/*
 * Maps metric object names to their labels using a fixed table filled once in a static block, and
 * logs each lookup at verbose level.
 */
package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Log;

import java.util.HashMap;

public class ObjectLabels {
	
	/**
	 * Shared by all callers and never written after the static block; an empty-string value means
	 * the name is known but has no label.
	 */
	private static HashMap <String,String> objects;
	
	static {
		
		objects = new HashMap <String,String> ();
		
		objects.put("BYDSK_AVG_SERVICE_TIME",""); 
		objects.put("BYNETIF_ERROR_RATE",""); 
		objects.put("BYNETIF_IN_PACKET","BYIF_IN_PKT_RATE");
		objects.put("BYNETIF_OUT_PACKET","BYIF_OUT_PKT_RATE"); 
		objects.put("LV_SPACE_FREE","BYDISK_FREE_SPACE");
		objects.put("LV_SPACE_UTIL","BYDISK_USED_SPACE_PCT"); 
		objects.put("UNIX_CPU_IDLE_UTIL",""); 
		objects.put("UNIX_CPU_SYS_MODE_UTIL","CPU_UTIL_SYSTEM");
		objects.put("UNIX_CPU_TOTAL_UTIL","CPU_UTIL"); 
		objects.put("UNIX_CPU_USER_MODE_UTIL","CPU_UTIL_USER");
		objects.put("UNIX_CPU_WAIT_UTIL", "CPU_UTIL_WAIO");
		objects.put("UNIX_DISK_IO_LENGHT","DISK_IO_LENGHT");
		objects.put("UNIX_MEM_FREE_UTIL","MEM_UTIL_FREE"); 
		objects.put("UNIX_MEM_UTIL","MEM_UTIL");
		objects.put("UNIX_MEM_PROC_SWAPIN","");
		objects.put("UNIX_MEM_PROC_SWAPOUT","");
		objects.put("UNIX_RUN_QUEUE","CPU_RUN_QUEUE"); 
		objects.put("UNIX_SWAP_SPACE_UTIL","SWAP_SPACE_UTIL");
		
	}
	
	
	/**
	 * A null objectName is reported as not found, since HashMap accepts null keys.
	 */
	public static String getLabel (String objectName) {
		
		// Unknown names also return the empty string, so only the log tells them apart from names
		// mapped to an empty label.
		if (! objects.containsKey (objectName))  {
			Log.put ("ObjectLabels: label for " + objectName + " is not found", Log.VERBOSE_LOG_LEVEL);
			return "";
		}
		String res = objects.get (objectName);
		Log.put ("ObjectLabels: label for [" + objectName + "] is [" + res + "]", Log.VERBOSE_LOG_LEVEL);
		return res;
	
	}

	

}
