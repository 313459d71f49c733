package com.lorvitec.cpit.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionTools {

	private CollectionTools() {
	}

	/**
	 * Access-ordered map that drops the least recently used entry once it holds more than maxEntries.
	 * Not synchronized.
	 */
	public static <K, V> Map<K, V> lruCache(final int maxEntries) {
		return new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}
}
