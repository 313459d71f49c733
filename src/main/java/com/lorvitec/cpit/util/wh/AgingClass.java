package com.lorvitec.cpit.util.wh;

/**
 * Aging class of a metric level (METRIC_PROFILE_AGING.AGINGCLASSID holds its id).
 */
public enum AgingClass {
	NOT_CONFIGURED((short) -1), MEDIUM((short) 2);

	private final short agingClassId;

	AgingClass(short id) {
		this.agingClassId = id;
	}

	public short getAgingClassId() {
		return agingClassId;
	}

	/**
	 * @return the aging class stored as id, null when id is null or no class's
	 */
	public static AgingClass getAgingClassFromId(String id) {
		if (id != null) {
			for (AgingClass a : values()) {
				if (id.trim().equals(String.valueOf(a.agingClassId)))
					return a;
			}
		}
		return null;
	}
}
