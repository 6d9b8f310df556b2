/*
 * Applies the patch entirely in memory: the patch slice and the whole old file are read into byte
 * arrays before newFile is opened, then jbsdiff writes the result straight into it.
 */
package com.velmenex.sdk.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

/** Makes newFile from oldFile and a bsdiff (BSDIFF40) patch that lies at offset, size in patchFile. */
public class BsPatch {
	private final File mOldFile;
	private final File mNewFile;
	private final File mPatchFile;
	private final long mOffset;
	private final long mSize;

	public BsPatch(File oldFile, File newFile, File patchFile, long offset, long size) {
		mOldFile = oldFile;
		mNewFile = newFile;
		mPatchFile = patchFile;
		mOffset = offset;
		mSize = size;
	}

	public void applyPatch() throws IOException {
		byte[] patch = readAll(new LimitFileInputStream(mPatchFile, mOffset, mSize));
		byte[] old = readAll(new FileInputStream(mOldFile));
		OutputStream out = new FileOutputStream(mNewFile);
		try {
			Patch.patch(old, patch, out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad patch for " + mNewFile.getName(), e);
		} finally {
			// Closes newFile on every path, leaving whatever was written when patching fails.
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
