package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSetTest {

	@TempDir
	Path tmp;

	private static String[] row(int i) {
		return new String[] { "r" + i, null, "a|b", "x=y?", "line1\nline2", "" };
	}

	@Test
	void rowsPastTheMemoryCacheReadBackExactlyAndTheCacheFileIsRemoved() throws Exception {
		DataSet.setTempDir(tmp.toString());
		DataSet ds = new DataSet("BIG");
		int n = 50000 + 20000;
		for (int i = 0; i < n; i++) {
			ds.addRow(row(i));
			if (i == 60000)
				assertArrayEquals(row(55000), ds.getRow(55000)); // reads may come between adds
		}
		assertEquals(n, ds.size());
		for (int i : new int[] { 0, 49999, 50000, 65432, n - 1 })
			assertArrayEquals(row(i), ds.getRow(i), "row " + i);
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
		assertTrue(tmp.toFile().list().length == 0);
		ds.clear();
	}
}
