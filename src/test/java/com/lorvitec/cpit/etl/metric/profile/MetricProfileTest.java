/*
 * Tests metric profile lookups and subresource filtering against the configuration database. Each
 * test inserts profile rows with sql, stores and loads a task through task, and builds the checker
 * or filter from the loaded DBConf. The first test resolves metric levels and aging classes
 * through MetricProfileChecker and checks its caching in DBConf. The second checks which metric
 * and subresource pairs MetricSubresourceFilter lets through, taken from the task properties or,
 * when the task has none, from the profile's stored properties.
 */
package com.lorvitec.cpit.etl.metric.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lorvitec.cpit.etl.ConfigDbTest;
import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.LoggingHelper;
import com.lorvitec.cpit.util.wh.AgingClass;
import com.lorvitec.cpit.util.wh.MetricLevel;

/** Metric profiles stored in the configuration database (created with the shipped schema). */
class MetricProfileTest extends ConfigDbTest {


	static void sql(String sql, Object... params) throws Exception {
		db.exec(sql, params);
	}

	/** A task (and source, scheduler, run configuration) with the given id and props, loaded. */
	static DBConf task(int id, String... props) throws Exception {
		// db.task stores the task rows and db.load reads them back as a DBConf, which the tests
		// disconnect when done.
		db.task(id, props);
		return db.load(id);
	}

	@Test
	void theSelectedProfileWinsOverTheGlobalAndOotbOnesWithLevelFallbacksAndAgingClasses() throws Exception {
		// A_C has the counter level BASIC, B_C none; profiles -1 (OOTB), 0 (global), 5 (selected)
		sql("insert into sys_type values (1, 'server'), (3, 'db');"
				+ "insert into resource_counter(resname, structureid, datasetid, metriclevel) values"
				+ " ('A_C', 'SYS', 1, 1), ('B_C', 'SYS', 1, null), ('D_C', 'SYS', 1, null);"
				+ "insert into metric_profile_ent_type values (-1, 'SYS', 1, 'B_C', 9), (0, 'SYS', 1, 'B_C', 0),"
				+ " (5, 'SYS', 1, 'B_C', 1), (-1, 'SYS', 3, 'B_C', 9), (0, 'SYS', 3, 'B_C', 0), (5, 'SYS', 0, 'B_C', 1),"
				+ " (5, 'SYS', 1, 'A_C', 0), (5, 'WKLD', 3, 'D_C', 1);"
				+ "insert into metric_profile_aging values (5, 0, -1), (-1, 1, -1)");
		DBConf cf = task(1);
		Map<Long, String> types = new HashMap<Long, String>();
		for (String[] r : db.rows("select systypeid, enttypenm from sys_type"))
			types.put(Long.valueOf(r[0]), r[1]);
		// Profile 5 for the SYS structure; loadProfile gets the map of type ids to names just read
		// from sys_type.
		MetricProfileChecker mp = new MetricProfileChecker(5, "SYS", cf);
		mp.loadProfile(types);
		assertTrue(mp.isMetricProfileLoaded());
		// For server (type 1), profile 5 sets B_C to 1, and this wins over the global 0 and the
		// OOTB 9.
		assertEquals(MetricLevel.BASIC, mp.getMetricLevelByEntityType("server", "B_C"));
		// db (type 3) has no B_C row in profile 5, only the global and OOTB ones, and it resolves
		// to UNSET.
		assertEquals(MetricLevel.UNSET, mp.getMetricLevelByEntityType("db", "B_C"));
		// an empty type is the generic one
		assertEquals(MetricLevel.BASIC, mp.getMetricLevelByEntityType("", "B_C"));
		// a profile level that is not set, or no profile level, gives the counter's level
		assertEquals(MetricLevel.BASIC, mp.getMetricLevelByEntityType("server", "A_C"));
		assertEquals(MetricLevel.BASIC, mp.getMetricLevelByEntityType("db", "A_C"));
		// neither: UNKNOWN (the profile's WKLD levels left aside)
		assertEquals(MetricLevel.UNKNOWN, mp.getMetricLevelByEntityType("db", "D_C"));

		assertTrue(mp.checkIfMetricLevelIsEnabled(MetricLevel.BASIC, MetricLevel.BASIC));
		assertFalse(mp.checkIfMetricLevelIsEnabled(MetricLevel.UNSET, MetricLevel.BASIC));
		// aging classes of the selected profile only
		assertEquals(AgingClass.NOT_CONFIGURED, mp.getAgingClassDefinedForMetricLevel(MetricLevel.UNSET));
		assertEquals(AgingClass.MEDIUM, mp.getAgingClassDefinedForMetricLevel(MetricLevel.BASIC));

		// The cache is keyed by structure and profile id: SYS and 5 return the very same instance,
		// another structure misses, and releasingLookupCache drops the entry and unloads the
		// profile.
		cf.cachingMetricProfileCatalog("SYS", 5, mp);
		assertSame(mp, cf.extractCachedMetricProfileInformation("SYS", 5));
		assertNull(cf.extractCachedMetricProfileInformation("WKLD", 5));
		cf.releasingLookupCache();
		assertNull(cf.extractCachedMetricProfileInformation("SYS", 5));
		assertFalse(mp.isMetricProfileLoaded());
		cf.disconnect();
	}

	/**
	 * Arguments alternate metric and subresource; the pairs the filter allows are returned as
	 * metric:subresource, in input order.
	 */
	static List<String> kept(MetricSubresourceFilter f, String... metricAndSubresource) {
		List<String> kept = new java.util.ArrayList<String>();
		for (int i = 0; i < metricAndSubresource.length; i += 2)
			if (f.isMetricAllowed(metricAndSubresource[i], metricAndSubresource[i + 1]))
				kept.add(metricAndSubresource[i] + ":" + metricAndSubresource[i + 1]);
		return kept;
	}

	@Test
	void subresourcesAreFilteredByTheRunConfigurationElseByTheMetricProfile() throws Exception {
		// Profile 7's own filter for BYFS_C splits its subresources over two ptok rows.
		sql("insert into metric_profile_props values (7, 'metric.subresourcefilter.1.metric', 'BYFS_C'),"
				+ " (7, 'metric.subresourcefilter.1.subresources.ptok.0', '/BOOT, /t'), (7, 'metric.subresourcefilter.1.subresources.ptok.1', 'mp*')");
		// The task points at profile 7 but also sets filters of its own, numbered 1, 2 and 4, with
		// no 3.
		DBConf props = task(11, "metric.profile.id", "7", "metric.subresourcefilter.1.metric", "BYCPU*,BYDISK_C",
				"metric.subresourcefilter.1.subresources", "CPU1, *TOTAL*", "metric.subresourcefilter.2.metric", "BYNET_C",
				"metric.subresourcefilter.2.subresources", "lo,eth*", "metric.subresourcefilter.4.metric", "BYMEM_C",
				"metric.subresourcefilter.4.subresources", "x");
		MetricSubresourceFilter f = new MetricSubresourceFilter(props, new LoggingHelper(null), "SYSDAT");
		// Matching ignores case (CPU1 drops cpu1) and reads * as a wildcard (*TOTAL* drops
		// grand_total_1, eth* drops eth0). Filter 4, after the missing 3, drops nothing, and the
		// profile's BYFS_C filter is not applied because the task has filters of its own.
		assertEquals(List.of("BYCPU_UTIL:cpu2", "BYNET_C:wlan0", "BYMEM_C:x", "CPU_UTIL:cpu1", "BYFS_C:/boot"),
				kept(f, "BYCPU_UTIL", "cpu1", "BYCPU_UTIL", "cpu2", "BYDISK_C", "grand_total_1", "BYNET_C", "eth0", "BYNET_C", "lo",
						"BYNET_C", "wlan0", "BYMEM_C", "x", "CPU_UTIL", "cpu1", "BYFS_C", "/boot", "BYCPU_UTIL", "cpu1"));
		assertEquals(4, f.getNumberOfFilteredSubresources());

		DBConf profile = task(12, "metric.profile.id", "7");
		// With only the profile id set, the profile's stored filter applies.
		f = new MetricSubresourceFilter(profile, new LoggingHelper(null), "SYSDAT");
		// the subresources stored in parts are "/BOOT, /tmp*"
		assertEquals(List.of("BYFS_C:/t", "BYFS_C:/mnt", "BYNET_C:lo"),
				kept(f, "BYFS_C", "/boot", "BYFS_C", "/tmpfs", "BYFS_C", "/t", "BYFS_C", "/mnt", "BYNET_C", "lo"));
		// With neither filter properties nor a profile, filtering is off.
		assertFalse(new MetricSubresourceFilter(task(13), new LoggingHelper(null), "SYSDAT").isFilteringEnabled());
		props.disconnect();
		profile.disconnect();
	}
}
