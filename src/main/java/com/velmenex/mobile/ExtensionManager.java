package com.velmenex.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one extension per type; registering a type again replaces the earlier one. Every method is
 * synchronized, so any thread may call it.
 */
public class ExtensionManager {
    private final Map<String, Extension> mExtensions = new HashMap<String, Extension>();

    public synchronized void registerExtension(String type, Extension extension) {
        mExtensions.put(type, extension);
    }

    /** Returns null when no extension of that type is registered. */
    public synchronized Extension getExtensionByType(String type) {
        return mExtensions.get(type);
    }
}
