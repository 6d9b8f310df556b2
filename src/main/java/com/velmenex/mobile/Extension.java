package com.velmenex.mobile;

/**
 * A plug-in that the game registers with MainActivity's ExtensionManager under a type, such as
 * "ANALYTICS".
 */
public interface Extension {
    /**
     * How event and data are read is left to each implementation.
     */
    boolean sendMessage(String event, String data);
}
