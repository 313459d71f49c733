/*
 * Exercises DataSet storage and metadata without a database: rows kept in memory up to a cache
 * limit and spilled to one file beyond it, in the default and the standard storage, plus column
 * aliases, row filling, lookup field sequences, concatenation and DataSetList pairing. Every test
 * first points DataSet's static temp folder at the JUnit folder, so the cache files can be counted
 * and checked there. Row contents carry nulls, separators, newlines and empty strings to show that
 * stored rows read back unchanged.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSetTest {

	@TempDir
	Path tmp;

	/**
	 * A null, a pipe, '=' and '?', an embedded newline and an empty string must all read back
	 * exactly as written.
	 */
	private static String[] row(int i) {
		return new String[] { "r" + i, null, "a|b", "x=y?", "line1\nline2", "" };
	}

	@Test
	void rowsPastTheMemoryCacheReadBackExactlyAndTheCacheFileIsRemoved() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSet ds = new DataSet("BIG");
		// 70000 rows in all; rows 49999 and 50000 are both checked below, one on each side of the
		// 50000 count.
		int n = 50000 + 20000;
		for (int i = 0; i < n; i++) {
			ds.addRow(row(i));
			if (i == 60000)
				assertArrayEquals(row(55000), ds.getRow(55000)); // reads may come between adds
		}
		assertEquals(n, ds.size());
		for (int i : new int[] { 0, 49999, 50000, 65432, n - 1 })
			assertArrayEquals(row(i), ds.getRow(i), "row " + i);
		// The temp folder is fresh for this test, so the one file found is the dataset's own
		// cache.
		File[] files = tmp.toFile().listFiles();
		assertEquals(1, files.length, "rows past the cache spill to the dataset's file");
		ds.clear();
		assertFalse(files[0].exists());
	}

	@Test
	void aSmallDataSetWritesNoFile() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSet ds = new DataSet("SMALL");
		ds.addRow(row(1));
		assertArrayEquals(row(1), ds.getRow(0));
		// A single row stays in memory, so the temp folder is still empty.
		assertTrue(tmp.toFile().list().length == 0);
		ds.clear();
	}

	private static String[] stdRow(int i) {
		// Even rows hold a null in the middle, and the last column carries '=', '?', '|' and a
		// backslash.
		return new String[] { "r" + i, i % 2 == 0 ? null : "v" + i, "x=y?|a\\b" };
	}

	@Test
	void standardStorageReadsRowsBackAcrossBlocksWithReadsAndAddsInterleaved() throws Exception {
		DataSet.setTempDir(tmp.toString());
		// false selects the standard storage in place of the default one.
		DataSet ds = new DataSet("STD", false);
		Random rnd = new Random(7);
		// 2 * 50000 + 5000 = 105000 rows.
		int n = 2 * 50000 + 5000;
		for (int i = 0; i < n; i++) {
			ds.addRow(stdRow(i));
			if (i == 10)
				assertArrayEquals(stdRow(4), ds.getRow(4)); // read before its block is written
			// Every 9973rd row a random earlier row is read back; the fixed seed 7 makes the picks
			// repeat from run to run.
			if (i % 9973 == 0 && i > 0) {
				int k = rnd.nextInt(i);
				assertArrayEquals(stdRow(k), ds.getRow(k), "row " + k + " at " + i);
			}
		}
		assertEquals(n, ds.size());
		for (int i = 0; i < n; i++)
			assertArrayEquals(stdRow(i), ds.getRow(i), "row " + i);
		for (int i : new int[] { n - 1, 3, 77777, 50000, 49999 })
			assertArrayEquals(stdRow(i), ds.getRow(i), "row " + i);
		// Row n is one past the last row, and reading it gives null.
		assertNull(ds.getRow(n));
		File[] files = tmp.toFile().listFiles();
		assertEquals(1, files.length);
		DataSet.cleanUsedCachesToCleanUp(); // deletes files of datasets never cleared
		assertFalse(files[0].exists());
		ds.clear();
	}

	@Test
	void columnsAliasesFillRowAndGetByColName() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSet ds = new DataSet("COLS");
		ds.setColumns(new String[] { "TS", "Duration", "Val", "Other" });
		Map<String, HashSet<String>> al = new HashMap<>();
		al.put("val", new HashSet<>(List.of("v1", "V2")));
		al.put("other", new HashSet<>(List.of("TS"))); // a real column name wins over an alias
		ds.setColumnAliases(al);
		// Aliases are matched in any case: V1 is an alias of val, found at index 2.
		assertEquals(2, ds.findColumn("V1"));
		assertEquals(0, ds.findColumn("ts"));
		assertEquals(-1, ds.findColumn("nope"));
		assertEquals(-1, ds.findColumn(""));

		String[] r = ds.newRow();
		ds.fillRow("intvl", "3600000", r); // milliseconds go to DURATION as seconds
		// The newline becomes ^n and the trailing carriage return is dropped, giving a^nb.
		ds.fillRow("v1", "a\nb\r", r);
		ds.fillRow("VALUE", "1", r); // vertical-only column: refused
		ds.fillRow("unknown", "x", r);
		assertArrayEquals(new String[] { null, "3600", "a^nb", null }, r);
		// Reading by INTVL turns the stored 3600 seconds back into 3600000 milliseconds.
		assertEquals("3600000", ds.getByColName("INTVL", r));
		assertEquals("a^nb", ds.getByColName("V2", r));
		assertNull(ds.getByColName("nope", r));

		ds.setSequenceColumn("seq");
		assertEquals(Map.of("SEQ", "SEQUENCE"), ds.getColumnTypesMap()); // no types set

		DataSet other = new DataSet("OTHER");
		other.setColumns(new String[] { "VAL", "DURATION" });
		other.addRow(new String[] { "z", "60" });
		ds.fillAll(other); // matched by name, whatever the order
		assertArrayEquals(new String[] { null, "60", "z", null }, ds.getRow(0));
		ds.clear();
		other.clear();
	}

	/**
	 * Builds a vertical dataset whose strong lookup text is kept in the row as an EID# id, while
	 * getRow gives back the text.
	 */
	private static DataSet lookupDs(boolean binary, String name, String... strong) throws Exception {
		DataSet ds = new DataSet(name, binary);
		ds.setVerticalFormat(true);
		ds.setColumns(new String[] { "OBJNM", "STRONGLOOKUPFIELDS", "WEAKLOOKUPFIELDS" });
		for (String s : strong) {
			String[] r = ds.newRow();
			ds.fillRow("OBJNM", s.substring(5), r);
			ds.fillRow("STRONGLOOKUPFIELDS", s, r);
			ds.fillRow("WEAKLOOKUPFIELDS", "W", r);
			assertTrue(r[1].startsWith("EID#"), "stored as an id");
			ds.addRow(r);
		}
		return ds;
	}

	@Test
	void concatReencodesLookupFieldsMergesSequencesAndLeavesTheSourceIntact() throws Exception {
		DataSet.setTempDir(tmp.toString());
		// The same checks run on the default and the standard storage.
		for (boolean binary : new boolean[] { true, false }) {
			DataSet a = lookupDs(binary, "A", "NAME#a");
			DataSet b = lookupDs(binary, "B", "NAME#b", "NAME#c", "NAME#a");
			a.setLookupFieldsPerEntityType("HOST", List.of("NAME"), List.of());
			b.setLookupFields(List.of("UUID", "NAME"), List.of("SERIAL"));
			b.setLookupFieldsPerEntityType("VM", List.of("VMW_VMREF"), List.of("NAME"));
			// a takes b's rows after its own, b's lookup field lists, and the per-entity sequences
			// of both.
			a.concat(b);
			String[][] want = { { "b", "NAME#b", "W" }, { "c", "NAME#c", "W" }, { "a", "NAME#a", "W" } };
			// b still reads back as before, so concat leaves the source rows intact.
			for (int i = 0; i < 3; i++)
				assertArrayEquals(want[i], b.getRow(i), binary + " source row " + i);
			assertEquals(4, a.size());
			assertArrayEquals(new String[] { "a", "NAME#a", "W" }, a.getRow(0));
			for (int i = 0; i < 3; i++)
				assertArrayEquals(want[i], a.getRow(i + 1), binary + " row " + (i + 1));
			// The detected object names are the union of both datasets' OBJNM values.
			assertEquals(Set.of("a", "b", "c"), a.getDetectedObjnmForVerticalDataset());
			assertEquals("UUID##NAME", a.getStrongLookupFieldsAsString());
			assertEquals("SERIAL", a.getWeakLookupFieldsAsString());
			assertEquals(Set.of("HOST", "VM"), a.getMultipleLookupSequencesPerEntityType().keySet());
			a.clear();
			b.clear();
		}
	}

	@Test
	void lookupSequencesAndTheirTextForms() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSet ds = new DataSet("LK");
		// A new dataset has multiple lookup off and no strong lookup text.
		assertFalse(ds.multipleLookupEnabled());
		assertNull(ds.getStrongLookupFieldsAsString());
		ds.setLookupFieldsPerEntityType("", List.of("NAME"), List.of()); // enables, stores nothing
		assertTrue(ds.multipleLookupEnabled());
		assertNull(ds.getMultipleLookupSequencesPerEntityType());
		// An empty strong list gives an empty string, not null as before any list was set.
		ds.setLookupFields(List.of(), List.of("HOSTNAME&&DEFAULT", "UUID"));
		assertEquals("", ds.getStrongLookupFieldsAsString());
		assertEquals("HOSTNAME&&DEFAULT##UUID", DataSet.encodeLookupFields(ds.getWeakLookupFields()));
		assertEquals("A##B", DataSet.encodeLookupFields(List.of("A", "B")));
		ds.setLookupFieldsPerEntityType("VM", List.of("UUID", "NAME"), List.of("SERIAL"));
		assertEquals("NAME", ds.getStrongMultipleLookupSequencesPerEntityType("VM").get(1).originalLookupField);
		assertEquals("SERIAL", ds.getWeakMultipleLookupSequencesPerEntityType("VM").get(0).originalLookupField);
		assertNull(ds.getStrongMultipleLookupSequencesPerEntityType("HOST"));

		// Entries are joined with ## and each name is joined to its value with #, so the null UUID
		// leaves UUID followed by nothing, and the # inside h#1 survives. Decoding gives the empty
		// string for UUID and keeps the entry order.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("NAME", "h#1");
		m.put("UUID", null);
		m.put("SERIAL", "s");
		String enc = DataSet.encodeMultipleLookupField(m);
		assertEquals("NAME#h#1##UUID###SERIAL#s", enc);
		m.put("UUID", "");
		assertEquals(m, DataSet.decodeMultipleLookupField(enc));
		assertEquals(List.of("NAME", "UUID", "SERIAL"), List.copyOf(DataSet.decodeMultipleLookupField(enc).keySet()));
		ds.clear();
	}

	@Test
	void dataSetListConcatPairsByPositionAndAppendsTheRest() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSetList ours = new DataSetList(), theirs = new DataSetList();
		ours.add(oneRow("X", "x"));
		theirs.set(5, oneRow("TX", "tx")); // past the end: appended
		theirs.set(5, oneRow("TY", "ty"));
		// Position 0 pairs X with TX, so TX's row is appended to X; TY has no partner and is
		// appended as the same object.
		ours.concat(theirs);
		assertEquals(2, ours.size());
		assertEquals(2, ours.getByName("X").size());
		assertArrayEquals(new String[] { "tx" }, ours.getByName("X").getRow(1));
		assertTrue(ours.get(1) == theirs.getByName("TY"));
	}

	private static DataSet oneRow(String name, String val) throws Exception {
		DataSet d = new DataSet(name);
		d.setColumns(new String[] { "C" });
		d.addRow(new String[] { val });
		return d;
	}
}
