/*
 * Tests the package's small helpers: CSV separator detection and quote-aware splitting, statistics
 * stored as "#key:value" parts after a value, nearest-rank percentiles, and the mapping of counter
 * names to object labels.
 */
package com.lorvitec.cpit.etl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void csvSeparatorSplitAndSuffixes() {
		// The comma is chosen although a semicolon follows it, and space, dot, quote, dash and
		// underscore are not taken as separators; text with no separator, or null, gives ";".
		assertEquals(",", CSVUtil.detectSeparator("a b.\"c\"-d_e,f;g"));
		assertEquals("\t", CSVUtil.detectSeparator("ab\tc"));
		assertEquals(";", CSVUtil.detectSeparator("abc"));
		assertEquals(";", CSVUtil.detectSeparator(null));

		// Quoted fields keep their separators and lose their quotes, ";;" gives an empty field,
		// and the unclosed "\"f;;" gives "f".
		assertEquals(List.of("a;b;c", "d", "", "e", "f"), CSVUtil.safeSplit(";", "\"a;b;c\";d;;\"e\";\"f;;"));
		// Empty fields at the end are dropped, so "1,2,," gives two items.
		assertEquals(List.of("1", "2"), CSVUtil.safeSplit(",", "1,2,,"));
		// The separator is passed as the regex-escaped pipe.
		assertEquals(List.of("a|b", "c"), CSVUtil.safeSplit("\\|", "\"a|b\"|c"));
		assertEquals(List.of(), CSVUtil.safeSplit("", "a,b"));

		assertEquals("X", CSVUtil.removeRawMapSuffix("X_MAP_RAW"));
		// X_MAP_RAW loses both suffixes, while X_RAW_MAP loses only _MAP.
		assertEquals("X_RAW", CSVUtil.removeRawMapSuffix("X_RAW_MAP"));
	}

	@Test
	void statisticsRoundTrip() {
		assertEquals("42#a:40.5", StatsUtil.addStatistic("42", StatsUtil.AVG_V, "40.5"));
		Map<String, String> stats = new LinkedHashMap<>();
		stats.put(StatsUtil.MIN_V, "1");
		stats.put(StatsUtil.MAX_V, "9");
		String s = StatsUtil.addStatistic("5", stats);
		// Entries follow the map's order; MIN_V is written as "m" and MAX_V as "x".
		assertEquals("5#m:1#x:9", s);
		assertTrue(StatsUtil.hasStatistics(s));
		assertFalse(StatsUtil.hasStatistics("5"));
		// A value must come before the first "#" for the string to count as having statistics.
		assertFalse(StatsUtil.hasStatistics("#m:1"));
		stats.put(StatsUtil.VALUE, "5");
		// Decoding returns the statistics and the plain value under VALUE, which is "v", so "7"
		// alone gives {v=7}.
		assertEquals(stats, StatsUtil.decodeStatistics(s));
		assertEquals(Map.of("v", "7"), StatsUtil.decodeStatistics("7"));
	}

	@Test
	void discretePercentileIsTheNearestRank() {
		List<Long> samples = new ArrayList<>(List.of(5L, 1L, 4L, 2L, 3L, 10L, 9L, 8L, 7L, 6L));
		// Nearest rank over 10 sorted samples: p=90 gives rank 9, so the value is 9; p=50 gives
		// rank 5, so 5; p=51 gives rank ceil(5.1)=6, so 6.
		assertEquals(9, MathUtils.discretePercentile(samples, 90));
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), samples); // sorted in place
		assertEquals(5, MathUtils.discretePercentile(samples, 50));
		assertEquals(6, MathUtils.discretePercentile(samples, 51));
		assertEquals(1, MathUtils.discretePercentile(samples, 0));
		assertEquals(10, MathUtils.discretePercentile(samples, 100));
		assertEquals(7, MathUtils.discretePercentile(new ArrayList<>(List.of(7L)), 1));
		assertThrows(IllegalArgumentException.class, () -> MathUtils.discretePercentile(samples, 101));
		assertThrows(IllegalArgumentException.class, () -> MathUtils.discretePercentile(samples, -1));
		assertThrows(IllegalArgumentException.class, () -> MathUtils.discretePercentile(null, 50));
	}

	@Test
	void objectLabels() {
		assertEquals("CPU_UTIL", ObjectLabels.getLabel("UNIX_CPU_TOTAL_UTIL"));
		assertEquals("BYDISK_FREE_SPACE", ObjectLabels.getLabel("LV_SPACE_FREE"));
		// A known name with no counterpart gives "", as do lower-case names (the match is
		// case-sensitive) and null.
		assertEquals("", ObjectLabels.getLabel("UNIX_CPU_IDLE_UTIL")); // known, no counterpart
		assertEquals("", ObjectLabels.getLabel("unix_cpu_total_util"));
		assertEquals("", ObjectLabels.getLabel(null));
	}
}
