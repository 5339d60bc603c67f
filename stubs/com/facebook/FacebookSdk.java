// Stand-in for the Facebook SDK's FacebookSdk (served only as an Android AAR that needs Facebook's
// app and servers at run time): the stand-in has nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * An empty body, unlike the Facebook SDK, which sets itself up here.
     */
    public static void sdkInitialize(Context context) {
    }
}
