package com.lorvitec.cpit.util.lookup;

/**
 * One lookup field of a lookup sequence, as configured (may be a conjunction such as "A&&B").
 */
public class LookupField {

	public String originalLookupField;

	public LookupField(String field) {
		this.originalLookupField = field;
	}
}
