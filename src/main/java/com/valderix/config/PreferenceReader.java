/*
 * Reads string-set values from the private user preferences file, opened from the application
 * context.
 */
package com.valderix.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PreferenceReader {

    private SharedPreferences preferences = null;

    public PreferenceReader(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for an absent key, otherwise a new list copied from the stored set in the set's
     * iteration order.
     */
    public List getStringList(String key) {
        Set set = preferences.getStringSet(key, null);
        if(set == null) {
            return null;
        }

        return new ArrayList(set);
    }
}
