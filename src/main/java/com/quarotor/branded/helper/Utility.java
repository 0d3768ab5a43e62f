package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

/**
 * Small helpers shared by the app: settings, UI mode and string limits.
 */
public class Utility {

    /**
     * A server setting: the app prefs "com.quarotor.branded" hold an override under the same key
     * (how runs point servers at this machine), else the string resource. Read at each call.
     */
    public static String getServerSetting(Context context, String key, int defaultResId) {
        return context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE)
                .getString(key, context.getString(defaultResId));
    }

    /**
     * The site's base URL, without a trailing slash.
     */
    public static String buildBaseUrl(Context context) {
        return getServerSetting(context, "base_url", R.string.base_url);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }

    /**
     * The first maxLength characters of value; null stays null.
     */
    public static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }
}
