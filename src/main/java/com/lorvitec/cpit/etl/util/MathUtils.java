/*
 * Computes a nearest-rank percentile of long samples, sorting the caller's list in place before
 * picking one element.
 */
package com.lorvitec.cpit.etl.util;

import java.util.Collections;
import java.util.List;

public class MathUtils {
	
	
	public static long discretePercentile (List<Long> samples, int percentile) throws IllegalArgumentException {
		
		if (samples == null || samples.isEmpty()) {
			throw new IllegalArgumentException ("Empty array");
		}
		
		if (percentile < 0 || percentile > 100) {
			throw new IllegalArgumentException ("Wrong percentile");
		}

		Collections.sort (samples);
		// Nearest rank: the 90th percentile of 5 samples gives ceil(4.5) - 1 = 4, while percentile
		// 0 gives -1, which is clamped to 0.
		int index = (int) Math.ceil (((double) percentile / 100) * samples.size ()) - 1;
		if (index < 0) {
			index = 0;
		}
		return samples.get (index);

	}

}
