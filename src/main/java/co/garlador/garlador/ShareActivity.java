package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the share chooser (EXTRA_SHARE_INTENT) for one share (EXTRA_SHARE_ID) and reports how it
 * ended: a result of OK is a completed share; otherwise the target picked through
 * ShareSelectedReceiver, if any, decides between aborted and unknown.
 */
public class ShareActivity extends Activity {

    /**
     * Static, and read only when the activity is first created.
     */
    static long startTimeNanos;

    private String shareId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the intent on every creation, so it survives recreation without saved state.
        shareId = getIntent().getStringExtra("EXTRA_SHARE_ID");
        // After a recreation the chooser is still open and its result comes back here.
        if (savedInstanceState == null) {
            GarladorLog.logTiming("shareActivity", startTimeNanos);
            ServiceLocator locator = ServiceLocator.getInstance();
            // Sent once per share, not again after a recreation.
            locator.getEventQueue().add(ShareInitiatedEvent.create(locator.getIdProvider().getId(), shareId));
            startActivityForResult(getIntent().getParcelableExtra("EXTRA_SHARE_INTENT"), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ServiceLocator locator = ServiceLocator.getInstance();
        // Only RESULT_OK counts as a completed share.
        locator.getListenerRegistry().reportShare(resultCode == RESULT_OK, shareId);
        SharingManager.clearShareInProgress();
        SharingManager sharingManager = locator.getSharingManager();
        Runnable shareCallback = sharingManager.shareCallback;
        // Cleared before running, so the callback runs at most once.
        sharingManager.shareCallback = null;
        if (shareCallback != null) {
            shareCallback.run();
        }
        // The activity finishes whatever the result.
        finish();
    }
}
