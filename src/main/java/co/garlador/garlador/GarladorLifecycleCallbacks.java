/*
 * Counts started activities to tell a ForegroundListener when the app first comes forward and when
 * it has no started activity left. It forwards every resume and pause unchanged. It passes each
 * intent's data URI to Garlador.handleDeepLink only once, by marking the intent with an extra. The
 * count is the only state and is shared by onActivityStarted and onActivityStopped. Each callback
 * logs debug and timing output and catches RuntimeException, so a failure here is logged rather
 * than thrown into the activity lifecycle.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Callback handlers for running Garlador code when the Activities of the App change state.
 */
class GarladorLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ForegroundListener listener;
    /**
     * Started activities not yet stopped, never below zero. When moving from A to B, B starts
     * before A stops, so the count stays at 1 or more and no background is reported.
     */
    private int startedCount = 0;


    GarladorLifecycleCallbacks(@NonNull ForegroundListener listener) {

        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityCreated() called with activity=%s, bundle=%s", activity, bundle);

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityCreated", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityStarted() called with activity=%s", activity);
            this.startedCount++;
            // Only the step from 0 to 1 counts as a first start. With one activity already
            // started, a second start makes the count 2 and makes no call.
            if (this.startedCount == 1) {
                // Called before the deep link is looked at, so the listener sees the foreground
                // before any link from the same start.
                this.listener.onFirstStart();
            }

            Intent intent = activity.getIntent();
            // Each early return logs timing under its own name, so intent-less and URI-less starts
            // can be told apart.
            if (intent == null) {
                GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoIntent", start);
                return;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityStartedNoUri", start);
                return;
            }

            // An activity that is stopped and started again keeps the same Intent, so this extra
            // is what stops its link being handled a second time.
            boolean handled = intent.getBooleanExtra("EXTRA_GARLADOR_INTENT_HANDLED", false);
            if (handled) {
                GarladorLog.warn("This link has already been handled, aborting");
                return;
            }

            // Marked before handleDeepLink runs, so a link whose handling throws is also not
            // retried on the next start.
            intent.putExtra("EXTRA_GARLADOR_INTENT_HANDLED", true);

            Garlador.handleDeepLink(uri);

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityStarted", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityResumed() called with activity=%s", activity);

            // Resumes are forwarded one by one without counting, unlike starts.
            this.listener.onResume();

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityResumed", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityPaused() called with activity=%s", activity);

            this.listener.onPause();

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityPaused", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityStopped() called with activity=%s", activity);

            // A stop without a matching start (an activity started before the callbacks were
            // registered) leaves the count at zero, so the next start still counts as the first.
            this.startedCount = Math.max(this.startedCount - 1, 0);
            // Runs on each stop that leaves the count at zero, so an unmatched stop can report
            // background again. Example: A starts (1), B starts (2), A stops (1, no call), B stops
            // (0, onBackground).
            if (this.startedCount <= 0) {
                this.listener.onBackground();
            }

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityStopped", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Only logs; no bundle state is read or written.
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivitySaveInstanceState() called with activity=%s, bundle=%s", activity, bundle);

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivitySaveInstanceState", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only logs; the started count is already adjusted in onActivityStopped.
        try {
            long start = System.nanoTime();
            GarladorLog.debug("onActivityDestroyed() called with activity=%s", activity);

            GarladorLog.logTiming("GarladorLifeCycleCallbacks.onActivityDestroyed", start);
        } catch (RuntimeException e) {
            GarladorLog.logException(e);
        }
    }
}
