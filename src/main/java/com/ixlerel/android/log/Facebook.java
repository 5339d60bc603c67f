/*
 * Lazily created singleton that only carries public activity, context, resources and package-name
 * fields, all null until something assigns them.
 */
package com.ixlerel.android.log;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public class Facebook {
    public static String TAG = "LCP";

    private static Facebook facebook;

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    public static Facebook getInstance() {
        if (facebook == null) {
            facebook = new Facebook();
        }
        return facebook;
    }
}
