package com.lorvitec.cpit.util.lookup;

/**
 * One entity lookup entry (structure, entity id, lookup field and value).
 */
public class EntLookupEntry {

	public String structureid;
	public String entid;
	public String lookupfield;
	public String lookupvalue;
}
