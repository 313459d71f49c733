/*
 * Holds public string-to-string maps for discovered entities, their types and structures, and
 * their strong and weak lookup fields keyed by field name.
 */
package com.lorvitec.cpit.etl.loader;

import java.util.HashMap;

public class DiscoveredEntities {
	
	public HashMap<String,String> discoveredEntities;
	public HashMap<String,String> discoveredEntitiesType;
	public HashMap<String,String> discoveredEntitiesStructure;
	public HashMap<String,String> discoveredEntitiesStrongF; //field name, value
	public HashMap<String,String> discoveredEntitiesWeakF; //field name, value

}
