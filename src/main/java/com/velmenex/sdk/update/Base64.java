package com.velmenex.sdk.update;

/** Base64 for the updater's data:// locations. */
public class Base64 {
	/** Returns the bytes of a Base64 text; throws IllegalArgumentException on bad input. */
	public static byte[] decode(String text) {
		// DEFAULT expects '+' and '/' and accepts padding and line breaks.
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
