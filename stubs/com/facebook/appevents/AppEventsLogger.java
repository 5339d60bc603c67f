// Stand-in for the Facebook SDK's AppEventsLogger (served only as an Android AAR that needs
// Facebook's app and servers at run time): instead of sending app events to Facebook, it logs them
// (tag "AppEvents").
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEvents", "event " + eventName + " " + parameters);
    }
}
