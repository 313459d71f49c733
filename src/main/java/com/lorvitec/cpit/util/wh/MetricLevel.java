package com.lorvitec.cpit.util.wh;

/**
 * Metric level of a resource counter (RESOURCE_COUNTER.METRICLEVEL holds its id).
 */
public enum MetricLevel {
	UNKNOWN(-1), UNSET(0), BASIC(1);

	private final int metricLevelId;

	MetricLevel(int id) {
		this.metricLevelId = id;
	}

	public int getMetricLevelId() {
		return metricLevelId;
	}

	/**
	 * @return the level stored as id, UNKNOWN when id is null or no level's
	 */
	public static MetricLevel getMetricLevelFromId(String id) {
		if (id != null) {
			for (MetricLevel l : values()) {
				if (id.trim().equals(String.valueOf(l.metricLevelId)))
					return l;
			}
		}
		return UNKNOWN;
	}

	/**
	 * A known level is enabled when it does not go past the desired one.
	 */
	public static boolean isLevelEnabled(MetricLevel check, MetricLevel desired) {
		if (check == null || desired == null || check.metricLevelId <= UNSET.metricLevelId)
			return false;
		return check.metricLevelId <= desired.metricLevelId;
	}
}
