package com.elnotec.sdk.api;

import com.elnotec.sdk.logging.MetadataEntry;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the registration state, the user alias, and the stored logs.
 */
public class RegistrationManager {

    boolean registered;
    public String alias= null;
    /**
     * Order is kept by buildLogsArray.
     */
    public ArrayList<MetadataEntry> logs = new ArrayList<MetadataEntry>();

    protected RegistrationManager() {
        registered = false;
        return;
    }

    private static RegistrationManager instance = null;

    public static RegistrationManager getInstance() {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    /**
     * Builds a JSONArray from the stored logs.
     * @return JSON formatted array representation of this.logs
     */
    public JSONArray buildLogsArray() {
        JSONArray retval = new JSONArray();
        for (MetadataEntry entry: this.logs) {
            retval.put(entry.toJson());
        }
        return retval;
    }
}
