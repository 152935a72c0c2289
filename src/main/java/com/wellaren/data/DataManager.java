/*
 * Parses the bundled JSON module list in its constructor and keeps, per numeric id, a Module
 * holding the guid and a Web holding the type and data. Lookups afterwards only read the two maps.
 */
package com.wellaren.data;

import android.content.Context;

import com.nigerian.news.today.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * This reads the bundled module list, res/raw/modules.json, once.
 */
public final class DataManager {
    /**
     * Insertion order matters here: getFirstModuleId returns the first id in the file, and a
     * repeated id keeps its first position but takes the later value.
     */
    private final Map<Long, Module> modules = new LinkedHashMap<>();
    private final Map<Long, Web> webs = new HashMap<>();

    public DataManager(Context context) throws IOException, JSONException {
        try (InputStream in = context.getResources().openRawResource(R.raw.modules);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so next() returns the full file
            // text; an empty file makes next() throw NoSuchElementException.
            JSONArray items = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Long id = item.getLong("id");
                this.modules.put(id, new Module(item.getString("guid")));
                this.webs.put(id, new Web(item.getString("type"), item.getString("data")));
            }
        }
    }

    public Long getFirstModuleId() {
        // An empty module list makes next() throw NoSuchElementException.
        return this.modules.keySet().iterator().next();
    }

    public Module getModule(Long id) {
        return this.modules.get(id);
    }

    public Web getWeb(Long id) {
        return this.webs.get(id);
    }
}
