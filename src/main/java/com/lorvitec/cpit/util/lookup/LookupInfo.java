package com.lorvitec.cpit.util.lookup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * In-memory lookup of one structure type: own and shared entries keyed by "field#value".
 */
public class LookupInfo {

	public HashMap<String, LKLongMap> ownlookup;
	public HashMap<String, LKLongMap> sharedlookup;
	public Map<Long, String> typemap;
	public String type;
	public Map<Long, HashSet<String>> ownlooktabByEntityId;

	public LookupInfo() {
	}

	/**
	 * Case-insensitive, ignoring surrounding blanks; false when either type is null.
	 */
	public boolean hasSameType(String type) {
		return this.type != null && type != null && this.type.trim().equalsIgnoreCase(type.trim());
	}
}
