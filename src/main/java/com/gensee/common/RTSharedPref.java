package com.gensee.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's saved settings. It exists once the app has created it with a Context.
 */
public class RTSharedPref {
    private static final String NAME = "gensee_rt_pref";
    private static RTSharedPref ins;
    private final SharedPreferences pref;

    private RTSharedPref(Context context) {
        pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void initPref(Context context) {
        // The application context is kept, so the instance holds no Activity; a second call
        // replaces the instance.
        ins = new RTSharedPref(context.getApplicationContext());
    }

    /**
     * @return null until initPref has been called
     */
    public static RTSharedPref getIns() {
        return ins;
    }

    public int getInt(String key, int def) {
        return pref.getInt(key, def);
    }
}
