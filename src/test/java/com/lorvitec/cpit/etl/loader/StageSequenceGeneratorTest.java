/*
 * Checks that StageSequenceGenerator hands out consecutive ids above a base built from the current
 * epoch second. It also checks that the generator builds a new base once its increment reaches
 * MAX_INCREMENT, which the test reaches by setting the private increment field through reflection.
 */
package com.lorvitec.cpit.etl.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class StageSequenceGeneratorTest {

	/**
	 * The base for now is '9', then the epoch seconds, then eight zeros; for example, second
	 * 1700000000 gives 9170000000000000000.
	 */
	private static long baseNow() {
		return Long.parseLong("9" + System.currentTimeMillis() / 1000 + "00000000");
	}

	private static void assertNewBase(BigDecimal id, long lo, long hi) {
		// The first id of a base is the base plus one.
		long v = id.longValueExact() - 1;
		assertTrue(v >= lo && v <= hi && v % 100000000L == 0, id.toPlainString());
	}

	@Test
	void idsCountUpFromATimeBaseWhichIsRebuiltAfterMaxIncrement() throws Exception {
		StageSequenceGenerator g = new StageSequenceGenerator();
		long lo = baseNow();
		BigDecimal first = g.getNewStageSequenceId();
		assertNewBase(first, lo, baseNow());
		assertEquals(first.add(BigDecimal.ONE).toPlainString(), g.getNewStageSequenceIdAsString());

		Field inc = StageSequenceGenerator.class.getDeclaredField("increment");
		inc.setAccessible(true);
		inc.setLong(g, StageSequenceGenerator.MAX_INCREMENT - 1);
		assertEquals(first.add(BigDecimal.valueOf(2)), g.getNewStageSequenceId()); // the last of this base
		lo = baseNow();
		assertNewBase(g.getNewStageSequenceId(), lo, baseNow());
	}
}
