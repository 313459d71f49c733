package com.lorvitec.cpit.util.lookup;

import java.util.HashMap;

/**
 * Entity ids found under one lookup key, each with its status.
 */
public class LKLongMap extends HashMap<Long, String> {

	private static final long serialVersionUID = 1L;

	public LKLongMap(int capacity) {
		super(capacity);
	}

	public void putLong(Long entityId, String status) {
		put(entityId, status);
	}
}
