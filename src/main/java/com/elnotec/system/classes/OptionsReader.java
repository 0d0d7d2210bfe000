package com.elnotec.system.classes;

import java.util.Map;

/**
 * Reads the engine options map, falling back to a default for a missing key.
 */
public final class OptionsReader {
    private final Map options;

    public OptionsReader(Map options) {
        this.options = options;
    }

    public final Object get(String key, Object defaultValue) {
        Object value = options.get(key);
        return value != null ? value : defaultValue;
    }
}
