package com.lorvitec.cpit.util.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Days on which daylight saving time begins and ends in the default time zone, cached per zone and year.
 */
public class DSTCache {

	private static final DSTCache INSTANCE = new DSTCache();

	private final Map<String, Date[]> cache = new ConcurrentHashMap<String, Date[]>();

	private DSTCache() {
	}

	public static DSTCache getInstance() {
		return INSTANCE;
	}

	/**
	 * [0] is the instant DST begins, [1] the instant it ends. A change missing in that year is
	 * replaced by a date in the previous year, so it matches no day of the requested year.
	 */
	public Date[] getDSTDates(int year) {
		ZoneId zone = TimeZone.getDefault().toZoneId();
		String key = zone.getId() + "|" + year;
		Date[] dates = cache.get(key);
		if (dates == null) {
			dates = computeDSTDates(zone, year);
			cache.put(key, dates);
		}
		return dates.clone();
	}

	private static Date[] computeDSTDates(ZoneId zone, int year) {
		Date none = Date.from(LocalDate.of(year - 1, 1, 1).atStartOfDay(zone).plusHours(12).toInstant());
		Date[] res = new Date[] { none, none };
		ZoneRules rules = zone.getRules();
		Instant start = LocalDate.of(year, 1, 1).atStartOfDay(zone).toInstant();
		Instant end = LocalDate.of(year + 1, 1, 1).atStartOfDay(zone).toInstant();
		ZoneOffsetTransition tr = rules.nextTransition(start.minusSeconds(1));
		while (tr != null && tr.getInstant().isBefore(end)) {
			Instant at = tr.getInstant();
			boolean dstBefore = rules.isDaylightSavings(at.minusSeconds(1));
			boolean dstAfter = rules.isDaylightSavings(at);
			if (!dstBefore && dstAfter) {
				res[0] = Date.from(at);
			} else if (dstBefore && !dstAfter) {
				res[1] = Date.from(at);
			}
			tr = rules.nextTransition(at);
		}
		return res;
	}
}
