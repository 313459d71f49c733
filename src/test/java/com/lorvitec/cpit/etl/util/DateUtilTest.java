/*
 * Tests DateUtil's parsing, formatting and arithmetic on timestamp strings, and DSTCache's
 * daylight-saving dates. Both depend on the JVM default zone and locale, so each test starts with
 * UTC and English and the previous defaults are restored afterwards. dstDaysComeFromTheDefaultZone
 * changes the default zone again inside the test. Results are compared as 'yyyy-MM-dd HH:mm:ss'
 * strings, with an offset appended only when the input carried one or formatTSWithTimeZone is on.
 */
package com.lorvitec.cpit.etl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorvitec.cpit.util.text.DSTCache;

class DateUtilTest {

	/**
	 * The defaults saved before each test; restore puts them back.
	 */
	private TimeZone zone;
	private Locale locale;

	@BeforeEach
	void fixZoneAndLocale() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.ENGLISH);
	}

	@AfterEach
	void restore() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	@Test
	void readsTheFormatsItKnowsDayFirstOrMonthFirstByLocale() throws Exception {
		// A null third column means the US reader gives the same result as the English one; only
		// the all-numeric day and month forms swap, so 05/03/2023 is 5 March in English and 3 May
		// in US.
		String[][] cases = { // input, English (day first), US (month first)
				{ "2023-03-05 10:20:30", "2023-03-05 10:20:30", null },
				{ "2023/03/05 10:20:30.123 ", "2023-03-05 10:20:30", null },
				{ "2023-03-05T10:20:30", "2023-03-05 10:20:30", null },
				{ "2023/03/05 10:20:30 PM", "2023-03-05 22:20:30", null },
				{ "2023-03-05 10:20", "2023-03-05 10:20:00", null },
				{ "2023-03-05 10", "2023-03-05 10:00:00", null },
				{ "2023-03-05", "2023-03-05 00:00:00", null },
				{ "05/03/2023", "2023-03-05 00:00:00", "2023-05-03 00:00:00" },
				{ "05-03-2023 10:20:30", "2023-03-05 10:20:30", "2023-05-03 10:20:30" },
				{ "5/3/23 10:20:30", "2023-03-05 10:20:30", "2023-05-03 10:20:30" },
				{ "05/03/2023 10:20:30.5", "2023-03-05 10:20:30", "2023-05-03 10:20:30" },
				{ "05/03/2023 10.20.30 PM", "2023-03-05 22:20:30", "2023-05-03 22:20:30" },
				{ "05/03/23 10.20", "2023-03-05 10:20:00", "2023-05-03 10:20:00" },
				{ "05/03/2023 10", "2023-03-05 10:00:00", "2023-05-03 10:00:00" },
				{ "05/03/2023 12:20", "2023-03-05 12:20:00", "2023-05-03 12:20:00" }, // noon, not midnight
				{ "2023-03-05 12", "2023-03-05 12:00:00", null },
				{ "05-03-2023 12.20.30", "2023-03-05 12:20:30", "2023-05-03 12:20:30" },
				{ "05Mar2023", "2023-03-05 00:00:00", null },
				{ "05mar2023 10:20:30", "2023-03-05 10:20:30", null },
				{ "05Mar23 10:20", "2023-03-05 10:20:00", null },
				{ "05/Mar/2023", "2023-03-05 00:00:00", null },
				{ "05-Mar-2023 10.20.30", "2023-03-05 10:20:30", null },
				{ "05/Mar/2023 10:20", "2023-03-05 10:20:00", null },
				{ "Sun 05 Mar 2023", "2023-03-05 00:00:00", null },
				{ "Sun Mar 05 10:20:30 2023", "2023-03-05 10:20:30", null },
				{ "2023-03-05 10:20:30 +0100", "2023-03-05 10:20:30 +0100", null }, // passed through
		};
		DateUtil en = new DateUtil(DateUtil.ENGLISH_LOCALE), us = new DateUtil(DateUtil.AMERICAN_LOCALE);
		for (String[] c : cases) {
			assertEquals(c[1], en.readTimestamp(c[0]), c[0]);
			assertEquals(c[2] == null ? c[1] : c[2], us.readTimestamp(c[0]), "US " + c[0]);
		}
		assertThrows(ParseException.class, () -> en.readTimestamp("garbage"));
		// day names are read in the instance locale
		assertThrows(ParseException.class, () -> new DateUtil(DateUtil.ITALIAN_LOCALE).readTimestamp("Sun 05 Mar 2023"));
	}

	@Test
	void writesDiffsAndAdds() {
		DateUtil du = new DateUtil(DateUtil.ENGLISH_LOCALE);
		// writeTimestamp reads the input and then formats it with the given pattern; it returns
		// null for 05/03/2023, and a null pattern returns the input unchanged.
		assertEquals("05 Mar 2023 10", du.writeTimestamp("2023-03-05 10:20:30", "dd MMM yyyy HH"));
		assertNull(du.writeTimestamp("05/03/2023", "yyyy"));
		assertEquals("as is", du.writeTimestamp("as is", null));
		// diffTs is the first time minus the second, in milliseconds: 20 min 30 s is 1,230,000,
		// and an unreadable input gives -1.
		assertEquals(1230000, du.diffTs("2023-03-05 10:20:30", "2023-03-05 10:00:00"));
		assertEquals(-1, du.diffTs("bad", "2023-03-05 10:00:00"));
		// The arithmetic rolls over year ends, month ends and the leap day: one second after
		// 2023-12-31 23:59:59 is the new year, and one day before 2024-03-01 is 29 February.
		assertEquals("2024-01-01 00:00:00", du.addSeconds("2023-12-31 23:59:59", 1));
		assertEquals("2023-03-06 11:20:30", du.addHours("2023-03-05 10:20:30", 25));
		assertEquals("2024-02-29 10:00:00", du.addDays("2024-03-01 10:00:00", -1));
		// addMillis writes a .SSS part: 30 s plus 1,500 ms is 31.500, and an existing .200 plus
		// 100 ms gives .300.
		assertEquals("2023-03-05 10:20:31.500", du.addMillis("2023-03-05 10:20:30", 1500));
		assertEquals("2023-03-05 10:20:30.300", du.addMillis("2023-03-05 10:20:30.200", 100));
		// Empty input gives null.
		assertNull(du.addDays("", 1));
		String past = du.getPastDate(25), now = du.now();
		// getPastDate(25) is 25 days back; the one-second tolerance covers the time between the
		// two calls.
		assertTrue(Math.abs(du.diffTs(now, past) - 25L * 86400000) <= 1000, past + " / " + now);
	}

	@Test
	void timeZonesAndCustomFormat() throws Exception {
		DateUtil du = new DateUtil(DateUtil.ENGLISH_LOCALE);
		// relocateTs writes an instant in the given zone with its offset: epoch 0 in Kolkata is
		// 05:30 at +0530.
		assertEquals("1970-01-01 05:30:00 +0530", du.relocateTs(new Date(0), TimeZone.getTimeZone("Asia/Kolkata")));
		// From here on, du works in Rome, which is UTC+1 in March.
		du.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
		assertEquals("2023-03-05 11:20:30", du.readTimestamp("2023-03-05 10:20:30")); // read in UTC, written in tz
		assertEquals("2023-03-05 10:20:30", du.readTimestamp("2023-03-05T10:20:30")); // the ISO form is read in tz
		assertEquals("2023-03-05 10:20:31", du.addSeconds("2023-03-05 10:20:30", 1)); // added in tz
		// The added day keeps 10:00 on the wall clock, even though Rome's clocks move forward that
		// night.
		assertEquals("2023-03-26 10:00:00", du.addDays("2023-03-25 10:00:00", 1));
		// With zone output on, a July UTC time is written in Rome summer time at +0200, and a
		// string that carries an offset is read back unchanged.
		du.formatTSWithTimeZone(true);
		String summer = du.readTimestamp("2023-07-05 10:20:30");
		assertEquals("2023-07-05 12:20:30 +0200", summer);
		assertEquals(summer, du.readTimestamp(summer));
		assertEquals("2023-07-05 12:20:31 +0200", du.addSeconds(summer, 1));
		// A Date is also written in the zone: epoch 0 is 01:00 in Rome.
		assertEquals("1970-01-01 01:00:00 +0100", du.readTimestamp(new Date(0)));

		DateUtil cu = new DateUtil(DateUtil.ENGLISH_LOCALE);
		// readTimestamp tries the custom format; text it cannot read gives null instead of the
		// ParseException the built-in formats throw.
		cu.setCustomDateFormat("yyyyMMdd-HHmm");
		assertEquals("2023-03-05 10:20:00", cu.readTimestamp("20230305-1020"));
		assertNull(cu.readTimestamp("no date")); // null, not ParseException
		assertNull(cu.parseDateStingUsingCustomFormat(""));
	}

	@Test
	void dstDaysComeFromTheDefaultZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		// In 2023, Rome switches at 01:00 UTC on 26 March and on 29 October; DSTCache reads the
		// default zone, which is why the zone is set first.
		assertArrayEquals(new Date[] { Date.from(Instant.parse("2023-03-26T01:00:00Z")), Date.from(Instant.parse("2023-10-29T01:00:00Z")) },
				DSTCache.getInstance().getDSTDates(2023));
		DateUtil rome = new DateUtil(DateUtil.ENGLISH_LOCALE);
		assertEquals("2023-03-26 10:00:00", rome.addDays("2023-03-25 10:00:00", 1)); // same wall clock
		// That day lasts 23 hours, so diffTs gives 23 × 3,600,000 ms, and one hour after 01:30 is
		// 03:30 because the hour from 02:00 is skipped.
		assertEquals(23 * 3600000, rome.diffTs("2023-03-26 10:00:00", "2023-03-25 10:00:00"));
		assertEquals("2023-03-26 03:30:00", rome.addHours("2023-03-26 01:30:00", 1));

		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney")); // begins in October, ends in April
		// In the southern hemisphere the start date falls later in the year than the end date.
		assertArrayEquals(new Date[] { Date.from(Instant.parse("2023-09-30T16:00:00Z")), Date.from(Instant.parse("2023-04-01T16:00:00Z")) },
				DSTCache.getInstance().getDSTDates(2023));

		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no change: a day of the year before
		Date none = Date.from(Instant.parse("2022-01-01T12:00:00Z"));
		assertArrayEquals(new Date[] { none, none }, DSTCache.getInstance().getDSTDates(2023));
		// For UTC, isDSTChange gives 0.
		assertEquals(0, new DateUtil(DateUtil.ENGLISH_LOCALE).isDSTChange());
	}
}
