package com.lorvitec.cpit.etl.util;

import java.lang.reflect.Field;

/**
 * Silences the JVM's "illegal reflective access" warnings where the running JVM still prints them
 * (Java 9 to 16): it clears the logger of jdk.internal.module.IllegalAccessLogger. Never throws.
 */
public class AccessWarningSuppressor {

	public static void suppressIllegalReflectiveAccessWarning() {
		try {
			Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
			Class<?> loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field logger = loggerClass.getDeclaredField("logger");
			unsafe.putObjectVolatile(loggerClass, unsafe.staticFieldOffset(logger), null);
		} catch (Throwable t) {
			// nothing to silence on this JVM
		}
	}
}
