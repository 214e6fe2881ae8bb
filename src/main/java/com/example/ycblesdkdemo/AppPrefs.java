/*
 * Opens the private SharedPreferences file named by NAME, which AppI18n.code reads the language
 * setting from.
 */
package com.example.ycblesdkdemo;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPrefs {
    public static final String NAME = "ring_apk";

    private AppPrefs() {
    }

    public static SharedPreferences of(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
