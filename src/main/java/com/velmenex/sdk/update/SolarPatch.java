package com.velmenex.sdk.update;

import java.util.ArrayList;

/**
 * The table of contents of a patch file: the files it adds and the files it changes, each a Record
 * of where its data lies in the patch file. Its caller fills it.
 */
public class SolarPatch {
	/**
	 * Public mutable fields so a parser can fill them in place.
	 */
	public static class Record {
		public String mName;		// path relative to the patched folder
		public long mOffset;		// where the data starts in the patch file
		public long mSize;		// length of the data
		public int mFlags;		// bit 0: added files are gzipped, changed files are bsdiff patches

		public Record(String name, long offset, long size, int flags) {
			mName = name;
			mOffset = offset;
			mSize = size;
			mFlags = flags;
		}
	}

	/**
	 * The getters return these lists themselves, which is how the caller fills them.
	 */
	private final ArrayList<Record> mAddedFiles = new ArrayList<Record>();
	private final ArrayList<Record> mChangedFiles = new ArrayList<Record>();

	public ArrayList<Record> getAddedFiles() {
		return mAddedFiles;
	}

	public ArrayList<Record> getChangedFiles() {
		return mChangedFiles;
	}
}
