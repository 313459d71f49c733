/*
 * A thread factory that names each created thread with a prefix and a running number.
 */
package com.lorvitec.cpit.etl.loader;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it creates prefix-1, prefix-2, ...
 */
class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	/**
	 * Atomic, so concurrent calls get distinct numbers; the first thread is prefix-1.
	 */
	private final AtomicInteger count = new AtomicInteger();

	NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, prefix + "-" + count.incrementAndGet());
	}
}
