/*
 * Tests DefChecker, which answers questions about metrics and datasets from the configuration
 * catalogue, with one task loaded once for the class. catalog adds a value type, datasets 12 and
 * 13, three resource counters with one alias each, and a task whose properties give dataset code
 * 01, dataset id 12, an id list and the metric lists of 12 and 13. The tests also rely on dataset
 * 1 (SYSGLB_RAW, named SYSGLB) and the CPU_UTIL counter. A checker remembers what it has looked
 * up, so tests take a new one where a fresh lookup matters.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefCheckerTest extends ConfigDbTest {

	/**
	 * Loaded once in catalog and shared by every test; drop disconnects it after the last one.
	 */
	static DBConf cf;

	@BeforeAll
	static void catalog() throws Exception {
		db.exec("insert into val_type(valtypeid, name) values (?, ?)", 1, "PERCENT");
		db.exec("insert into dataset(datasetid, datasetcode, name, structureid) values (?, ?, ?, ?), (?, ?, ?, ?)",
				12, "0C", "WKLGLB", "WKLD", 13, "0D", "SYSEXT", "SYS");
		String rc = "insert into resource_counter(resname, name, valtypeid, unit, datasetid, relevance) values (?, ?, ?, ?, ?, ?)";
		// MEM_UTIL belongs to dataset 1 with value type 1 (PERCENT); the two rate counters belong
		// to dataset 12 with value type 0.
		db.exec(rc, "MEM_UTIL", "Memory Utilization", 1, "%", 1, 2);
		db.exec(rc, "TX_RATE", "Transaction Rate", 0, "tx/s", 12, 1);
		db.exec(rc, "rx_rate", "Receive Rate", 0, "rx/s", 12, 1); // a resource name stored in lower case
		String al = "insert into resource_counter_alias(resname, resalias, datasetid) values (?, ?, ?)";
		db.exec(al, "MEM_UTIL", "memu", 1);
		db.exec(al, "TX_RATE", "txr", 12);
		db.exec(al, "rx_rate", "rxr", 12);
		// Dataset 12's list mixes an alias with a name in other case; dataset 13's list is given
		// in two pieces that together form CPU_UTIL.
		db.task(1, "general.dataset.code", "01", "general.dataset.id", "12", "general.dataset.idlist", "12;13",
				"general.dataset.12.metriclist", "TXR;MEM_UTIL;RXR",
				"general.dataset.13.metriclist.ptok.0", "CPU_", "general.dataset.13.metriclist.ptok.1", "UTIL");
		cf = db.load(1);
	}

	@AfterAll
	static void drop() throws Exception {
		cf.disconnect();
	}

	/**
	 * Each call builds a new checker on the shared configuration, so nothing it has looked up
	 * before carries over.
	 */
	static DefChecker checker() {
		DefChecker dc = new DefChecker(cf.getQueryFactory());
		dc.setConf(cf);
		return dc;
	}

	@Test
	void objectInterpretationIsTheValtypeOfTheMetricNamedOrAliasedAndMissesAreRemembered() throws Exception {
		DefChecker dc = checker();
		// Lookup works by name or alias in any case; with "ID" the value type id comes back in
		// place of its name.
		assertEquals("NUMERIC", dc.getObjectInterpretation("cpu_util"));
		assertEquals("PERCENT", dc.getObjectInterpretation("MEMU"));
		assertEquals("1", dc.getObjectInterpretation("MEMU", "ID"));
		assertEquals("0", dc.getObjectInterpretation("tx_rate", "ID"));
		assertTrue(dc.objectExists("txr"));
		assertFalse(dc.objectExists("DISK_IO"));
		// The first checker remembers that DISK_IO was missing and keeps saying so after the
		// insert, while a new checker finds it; the row is deleted in finally so later tests don't
		// see it.
		db.exec("insert into resource_counter(resname, valtypeid) values (?, ?)", "DISK_IO", 0);
		try {
			assertFalse(dc.objectExists("DISK_IO"));
			assertTrue(checker().objectExists("DISK_IO"));
		} finally {
			db.exec("delete from resource_counter where resname = ?", "DISK_IO");
		}
	}

	@Test
	void metricUnitIsReadByNameInAnyCase() throws Exception {
		DefChecker dc = checker();
		assertEquals("%", dc.getMetricUnitByName("mem_util"));
		assertEquals("tx/s", dc.getMetricUnitByName("TX_RATE"));
		// The unit is found by resource name only, so the alias memu gives null.
		assertNull(dc.getMetricUnitByName("memu"));
		assertNull(dc.getMetricUnitByName(""));
	}

	@Test
	void colDescriptionAllDsFindsAMetricOfAnyDatasetAndRegistersIt() throws Exception {
		DefChecker dc = checker();
		assertEquals("TX_RATE", dc.getColDescriptionAllDS("TXR"));
		assertEquals("MEM_UTIL", dc.getColDescriptionAllDS("mem_util"));
		// An unknown metric gives an empty string, not null.
		assertEquals("", dc.getColDescriptionAllDS("nope"));
		// registered: found by alias without loading any dataset
		DefChecker.Col c = dc.getColumnDefinition("txr", null);
		assertEquals("TX_RATE", c.descr);
		assertEquals("NUMERIC", c.interpr);
	}

	@Test
	void columnDefinitionLoadsTheDatasetNamedOrTheOneOfTheConfiguredCode() throws Exception {
		DefChecker dc = checker();
		// The alias is resolved in the named dataset and gives the counter's description, value
		// type and full name.
		DefChecker.Col c = dc.getColumnDefinition("memu", "SYSGLB_RAW");
		assertEquals("MEM_UTIL", c.descr);
		assertEquals("PERCENT", c.interpr);
		assertEquals("Memory Utilization", c.name);
		assertTrue(c.isresurcecol);
		assertEquals("TS", dc.getColDescription("ts"));
		assertFalse(dc.isResurceCol("DS_SYSNM"));
		// TX_RATE belongs to dataset 12, so SYSGLB has no definition for it.
		assertNull(dc.getColumnDefinition("TX_RATE", "SYSGLB"));
		// With no dataset named, a new checker uses the dataset of the configured code.
		assertEquals("CPU_UTIL", checker().getColDescription("cpu_util"));
		// a column the dataset lacks has no definition
		assertNull(dc.getColDescription("nope", "SYSGLB"));
		assertArrayEquals(new String[2], dc.getColDescriptionInterpretation("nope"));
		assertFalse(dc.isResurceCol("nope"));
		// a description is found in the named dataset, loaded first
		assertEquals("Memory Utilization", checker().getDescriptionName("mem_util", "SYSGLB"));
	}

	@Test
	void datasetMatchesItsDefinitionWithIntvlInPlaceOfDurationButNotWithAColumnMissing() throws Exception {
		DataSet ds = new DataSet("SYSGLB");
		ds.setColumns(new String[] { "MEM_UTIL", "CPU_UTIL", "DS_SYSNM", "INTVL", "TS" });
		// 1 when the columns match the definition, with INTVL taking DURATION's place; 0 once
		// MEM_UTIL is removed.
		assertEquals(1, checker().checkDef(ds));
		ds.setColumns(new String[] { "CPU_UTIL", "DS_SYSNM", "INTVL", "TS" });
		assertEquals(0, checker().checkDef(ds));
	}

	@Test
	void colIsActiveWhenItsDatasetMetricListNamesItOrItsAlias() throws Exception {
		DefChecker dc = checker();
		// Dataset 12's list TXR;MEM_UTIL;RXR counts a metric named by its name or its alias, in
		// any case.
		assertTrue(dc.isColActive("tx_rate", 12));
		assertTrue(dc.isColActive("txr", 12));
		assertTrue(dc.isColActive("memu", 12));
		assertTrue(dc.isColActive("MEM_UTIL", 12));
		assertTrue(dc.isColActive("rx_rate", 12));
		assertTrue(dc.isColActive("rxr", 12));
		assertFalse(dc.isColActive("CPU_UTIL", 12));
		// ts and ds_any are active even though dataset 12's list names neither.
		assertTrue(dc.isColActive("ts", 12));
		assertTrue(dc.isColActive("ds_any", 12));
		assertFalse(dc.isColActive("cpu_util"));
		// another dataset reads its own list only
		assertTrue(dc.isColActive("cpu_util", 13));
		assertFalse(dc.isColActive("tx_rate", 13));
		// CPU_UTIL is active for datasets 59 and 1, which have no metric list in this task.
		assertTrue(dc.isColActive("CPU_UTIL", 59));
		assertTrue(dc.isColActive("CPU_UTIL", 1));
	}

	@Test
	void verticalDatasetMergesTheMetricListsOfTheDatasetIdList() throws Exception {
		DefChecker dc = checker();
		// Id 7 takes the metric lists of both datasets in the id list 12;13.
		assertTrue(dc.isColActive("cpu_util", 7));
		assertTrue(dc.isColActive("txr", 7));
		assertFalse(dc.isColActive("FOO", 7));
	}

	@Test
	void datasetIdsNamesAndCodesMapEachOther() {
		DefChecker dc = checker();
		// Names are matched exactly: SYSGLB_RAW gives 1 but sysglb gives null, and id 1 maps back
		// to the name SYSGLB.
		assertEquals("0C", dc.idToCode(12));
		assertNull(dc.idToCode(null));
		assertEquals("SYSGLB", dc.idToName(1));
		assertEquals(Integer.valueOf(12), dc.nameToId("WKLGLB"));
		assertEquals(Integer.valueOf(1), dc.nameToId("SYSGLB_RAW"));
		assertNull(dc.nameToId("sysglb"));
	}

	@Test
	void structureIdIsReadByExactNameOrFromTheLoadedDataset() throws Exception {
		DefChecker dc = checker();
		assertEquals("SYS", dc.getDatasetStructureId("SYSGLB_RAW"));
		assertEquals("WKLD", dc.getDatasetStructureId("WKLGLB"));
		assertNull(dc.getDatasetStructureId("OBJREL"));
		// The lower-case name is unknown until a lookup loads WKLGLB, after which its structure id
		// is found.
		assertNull(dc.getDatasetStructureId("wklglb"));
		dc.getColDescription("tx_rate", "WKLGLB");
		assertEquals("WKLD", dc.getDatasetStructureId("wklglb"));
	}
}
