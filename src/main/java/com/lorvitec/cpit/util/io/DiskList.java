package com.lorvitec.cpit.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Append-only list addressed by index. The first cacheSize elements stay in memory; the rest are
 * Java-serialized, one after the other, into a single file created on the first spill. Spilled
 * elements are copies: changing an array returned by get does not change the stored element.
 */
public class DiskList<E extends Serializable> {

	private static final int WRITE_BUFFER = 1 << 20;
	private static final int READ_BLOCK = 1 << 16;

	private final int cacheSize;
	private final File file;
	private ArrayList<E> memory;
	private RandomAccessFile raf;
	// offsets[i] is where spilled element i starts; offsets[spilled] is the end of the data
	private long[] offsets = new long[1024];
	private int spilled = 0;
	private long flushed = 0;
	private final Buffer pending = new Buffer();
	private byte[] readBlock;
	private long readBlockStart = -1;
	private boolean closed = false;

	public DiskList(int cacheSize, File file) {
		this.cacheSize = Math.max(cacheSize, 0);
		this.file = file;
		this.memory = new ArrayList<E>(Math.min(this.cacheSize, 1024));
	}

	public synchronized void add(E e) throws IOException {
		checkOpen();
		if (memory.size() < cacheSize) {
			memory.add(e);
			return;
		}
		int before = pending.size();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(pending);
			oos.writeObject(e);
			oos.close();
		} catch (IOException | RuntimeException ex) {
			pending.truncate(before);
			throw ex;
		}
		if (spilled + 1 >= offsets.length) {
			offsets = Arrays.copyOf(offsets, offsets.length * 2);
		}
		offsets[++spilled] = flushed + pending.size();
		if (pending.size() >= WRITE_BUFFER) {
			flush();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized E get(int index) throws IOException {
		checkOpen();
		if (index < 0 || index >= memory.size() + spilled) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + (memory.size() + spilled));
		}
		if (index < memory.size()) {
			return memory.get(index);
		}
		int i = index - memory.size();
		long start = offsets[i];
		int len = (int) (offsets[i + 1] - start);
		byte[] buf;
		int from;
		if (start >= flushed) {
			// still in the write buffer
			buf = pending.array();
			from = (int) (start - flushed);
		} else {
			if (readBlock == null || start < readBlockStart || start + len > readBlockStart + readBlock.length) {
				int size = (int) Math.min(Math.max(len, READ_BLOCK), flushed - start);
				readBlock = new byte[size];
				raf.seek(start);
				raf.readFully(readBlock);
				readBlockStart = start;
			}
			buf = readBlock;
			from = (int) (start - readBlockStart);
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf, from, len))) {
			return (E) ois.readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException("Cannot read element " + index + " from " + file, ex);
		}
	}

	/**
	 * Releases the memory and the file handle; the file itself is left for the owner to delete.
	 */
	public synchronized void close() throws IOException {
		closed = true;
		memory = null;
		offsets = null;
		readBlock = null;
		pending.reset();
		if (raf != null) {
			RandomAccessFile r = raf;
			raf = null;
			r.close();
		}
	}

	private void flush() throws IOException {
		if (raf == null) {
			raf = new RandomAccessFile(file, "rw");
			raf.setLength(0);
		}
		raf.seek(flushed);
		raf.write(pending.array(), 0, pending.size());
		flushed += pending.size();
		pending.reset();
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("DiskList closed: " + file);
		}
	}

	private static class Buffer extends ByteArrayOutputStream {
		byte[] array() {
			return buf;
		}

		void truncate(int size) {
			count = size;
		}
	}
}
