package com.welmeza.dm.android.util;

import android.content.Context;
import android.util.Log;

import com.welmeza.dm.android.DEFihomeService;

/**
 * Called from the screens' onConfigurationChanged: the package context that every prefs file is
 * opened through (DEFihomeService.appContext) is made again under the new configuration.
 */
public class ConfigurationRefresher {

    public static void refresh(Context context) {
        try {
            DEFihomeService.appContext = context.createPackageContext("com.welmeza.dm.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception e) {
            Log.e("TAG", "find package error!");
        }
    }
}
