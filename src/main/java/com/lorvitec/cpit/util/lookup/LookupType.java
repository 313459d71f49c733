package com.lorvitec.cpit.util.lookup;

/**
 * Lookup types with their ids, matching Conf's *_TYPE_LOOKUP_PREFIX / *_TYPE_LOOKUP_PREFIX_ID pairs.
 */
public enum LookupType {
	WS(3), DB(4), AS(5), LN(7), NAS(8), SAN(9), MF(10), IPTV(11), VH(12), VHC(13);

	private final int lookupTypeId;

	LookupType(int id) {
		this.lookupTypeId = id;
	}

	public Integer getLookupTypeId() {
		return lookupTypeId;
	}

	@Override
	public String toString() {
		return name() + "(" + lookupTypeId + ")";
	}
}
