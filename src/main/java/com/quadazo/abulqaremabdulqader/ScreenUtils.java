/*
 * Two small helpers on a Context: the dynamic_columns flag from the default shared preferences,
 * and the current display width in pixels.
 */
package com.quadazo.abulqaremabdulqader;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public class ScreenUtils {
    /**
     * The app's boolean setting "dynamic_columns", on unless set off.
     */
    public static boolean useDynamicColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dynamic_columns", true);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
