package com.dorveria.common.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's token and role, kept in the app's SharedPreferences by the sign-in.
 */
public class PrefManager {
    public static final String PREF_NAME = "dorveria";
    public final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String UserToken() {
        return pref.getString("UserToken", null);
    }

    public String RoleType() {
        return pref.getString("RoleType", null);
    }
}
