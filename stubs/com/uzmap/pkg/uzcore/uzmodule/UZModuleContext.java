package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context, not the engine: it holds one script call's JSON
 * parameters and hands each event that the module sends on to the caller.
 */
public class UZModuleContext {
    private final JSONObject params;
    private final BiConsumer<JSONObject, Boolean> caller;

    /** caller gets each event and whether it is the call's last. */
    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, Boolean> caller) {
        this.params = params;
        this.caller = caller;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret, boolean last) {
        caller.accept(ret, last);
    }
}
