package com.velmenex.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each name one small positive number for the life of the process, in the order the names are
 * first asked for; used as request codes.
 */
public final class Quark {
    private static final Map<String, Integer> sQuarks = new HashMap<String, Integer>();

    private Quark() {
    }

    public static synchronized int from(String name) {
        Integer quark = sQuarks.get(name);
        if (quark == null) {
            // Numbers start at 1 and grow by one per new name, as no entry is ever removed; e.g.
            // "a", "b", "a" give 1, 2, 1.
            quark = sQuarks.size() + 1;
            sQuarks.put(name, quark);
        }
        return quark;
    }
}
