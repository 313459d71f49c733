/*
 * Maps error text found in ETL log output to error codes: each constant holds case-insensitive
 * text fragments and an ErrorCode, `match` reports whether a log line contains any of that
 * constant's fragments, and `getErrorCode` returns the code for a constant that matched.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.util.text.StringTools;

public enum StringMappingETLLog {
	
	NO_SPACE_LEFT(ErrorCode.ETL_NO_SPACE_LEFT,new String[] {"no space left on device"}),
	UNKNOWN_HOST(ETLErrorCode.ETL_FAIL_UNKNOWN_HOST,new String[] {"java.net.UnknownHostException"}),
	CANNOT_CONNECT_TO_DB(ErrorCode.DB_CONNECTIVITY,new String[] {"Cannot connect to","Connect failed because","The connection attempt failed"}),
	NO_CLASS_DEF(ETLErrorCode.ETL_FAIL_BCO_CANNOT_START_PROC,new String[] {"NoClassDefFound","Can't locate","ClassNotFoundException","Could not find or load main class"}), 
	MEMORY_NOT_ENOUGH(ETLErrorCode.ETL_FAIL_OOM,new String[] {"OutOfMemory","java.lang.OutOfMemoryError"}),
	MACHINE_MEMORY_NOT_ENOUGH(ETLErrorCode.ETL_FAIL_BCO_CANNOT_START_PROC,new String[] {"There is insufficient memory","Native memory allocation (malloc) failed to allocate"}),
	WRONG_USER_OR_PASS(ETLErrorCode.ETL_FAIL_USER_ACCESS_DENIED,new String[] {"invalid username/password","password authentication failed"}),
	;
	
	private String[] inString;
	private ErrorCode errCode;
	
	
	/**
	 * The constants pass explicit String arrays, which Java accepts for this varargs parameter.
	 */
	StringMappingETLLog(ErrorCode errCode,String... inString){
		this.inString = inString;
		this.errCode=errCode;
	}
	
	public ErrorCode getErrorCode() {
	        return errCode;
    	}
	
	
	/**
	 * Returns true if substring is found in 'line'
	 */
	public boolean match(String line)
	{
		// A null or empty line never matches any constant.
		if(StringTools.isEmpty(line))
			return false;
		for (String fragment : inString)
		{
			// Both sides are lowercased, so "outofmemory" in a line matches the "OutOfMemory"
			// fragment; `lastIndexOf(...) >= 0` is a plain containment test.
			if(line.toLowerCase().lastIndexOf(fragment.toLowerCase()) >= 0)
				return true;
		}
		return false;
	}


}
