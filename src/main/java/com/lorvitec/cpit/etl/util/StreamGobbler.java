package com.lorvitec.cpit.etl.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream on its own thread, appending each line and a newline to a builder.
 */
class StreamGobbler extends Thread {

	private final InputStream is;
	private final StringBuilder out;

	StreamGobbler(InputStream is, StringBuilder out) {
		this.is = is;
		this.out = out;
	}

	@Override
	public void run() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while ((line = br.readLine()) != null) {
				synchronized (out) {
					out.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			// the process closed its stream
		}
	}
}
