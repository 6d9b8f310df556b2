package com.velmenex.sdk.update;

import java.security.Provider;

/** A security provider whose MD5 digests can be cloned (Bouncy Castle's), for platforms whose own can't. */
public class SecurityProvider extends Provider {
	private static SecurityProvider sInstance;

	private SecurityProvider() {
		super("UpdateSecurityProvider", "1.0", "Cloneable MD5");
		// Maps only MD5, to the Bouncy Castle digest class; other algorithms are not served by
		// this provider.
		put("MessageDigest.MD5", org.bouncycastle.jcajce.provider.digest.MD5.Digest.class.getName());
	}

	/**
	 * One shared instance, created on first use under the class lock.
	 */
	public static synchronized SecurityProvider getInstance() {
		if (sInstance == null) {
			sInstance = new SecurityProvider();
		}
		return sInstance;
	}
}
