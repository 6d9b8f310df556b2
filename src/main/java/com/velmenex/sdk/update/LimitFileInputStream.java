/*
 * Presents a slice of a file as a stream for BsPatch by seeking once and then counting down the
 * bytes still allowed.
 */
package com.velmenex.sdk.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Reads size bytes of a file from offset on. */
public class LimitFileInputStream extends InputStream {
	private final RandomAccessFile mFile;
	private long mRemaining;

	public LimitFileInputStream(File file, long offset, long size) throws IOException {
		mFile = new RandomAccessFile(file, "r");
		mFile.seek(offset);
		mRemaining = size;
	}

	@Override
	public int read() throws IOException {
		if (mRemaining <= 0) {
			return -1;
		}
		int b = mFile.read();
		if (b >= 0) {
			mRemaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (mRemaining <= 0) {
			return -1;
		}
		// Never asks past the slice: with 10 bytes left, a 4096-byte read asks for 10, and the
		// cast is safe because the minimum is at most length; an end of file (-1) leaves the count
		// unchanged.
		int count = mFile.read(buffer, offset, (int) Math.min(length, mRemaining));
		if (count > 0) {
			mRemaining -= count;
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		mFile.close();
	}
}
