package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Handle notifications from the SDK when certain events happen - for example after a share has been initiated.
 *
 * The default implementations only log each event.
 */
@Keep
public abstract class EventListener implements BaseEventListener {

    /**
     * Every default handler logs at info level under this tag.
     */
    private static final String TAG = "ShareKit";

  @Override
  public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
      // Each default only logs; subclasses override the events they care about.
      Log.i(TAG, "Sent share opened: " +  event);
  }

  @Override
  public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
    Log.i(TAG, "Received share opened: " +  event);
  }

  @Override
  public void linkClicked(@NonNull LinkClickedEvent event) {
    Log.i(TAG, "Link clicked: " +  event);
  }

  @Override
  public void shareCompleted() {
    Log.i(TAG, "Share completed");
  }

  @Override
  public void sharePossiblyCompleted() {
    Log.i(TAG, "Share possibly completed");
  }

  @Override
  public void shareDismissed() {
    Log.i(TAG, "Share dismissed");
  }

}
