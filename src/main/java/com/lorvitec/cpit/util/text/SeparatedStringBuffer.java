/*
 * Joins appended items with a separator placed only between them; a null separator joins with
 * nothing.
 */
package com.lorvitec.cpit.util.text;

/**
 * Builds a list of items joined by a separator, e.g. "?,?,?".
 */
public class SeparatedStringBuffer {

	private final String separator;
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * A flag rather than the buffer length, so an empty first item still gets a separator after
	 * it.
	 */
	private boolean empty = true;

	public SeparatedStringBuffer(String sep) {
		this.separator = sep == null ? "" : sep;
	}

	public SeparatedStringBuffer append(String item) {
		if (!empty) {
			buffer.append(separator);
		}
		buffer.append(item);
		empty = false;
		return this;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
