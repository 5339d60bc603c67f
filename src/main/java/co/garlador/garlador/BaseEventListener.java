package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * Callbacks for share and link events; EventListener gives a default for each that only logs it.
 */
public interface BaseEventListener extends EventCallback {

  /**
   * Called when a share sent from this app has been opened.
   */
  @Keep
  void sentShareOpened(@NonNull SentShareOpenedEvent event);

  /**
   * Called when the app is opened from a share that was received.
   */
  @Keep
  void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event);

  /**
   * Called when the user has completed a share from inside the app.
   */
  @Keep
  void shareCompleted();

  /**
   * Called when the user might have completed a share, but it could not be confirmed.
   */
  @Keep
  void sharePossiblyCompleted();

  /**
   * Called when the user has dismissed the share UI without completing a share.
   */
  @Keep
  void shareDismissed();

  /**
   * Called when a link to the app is clicked.
   */
  @Keep
  void linkClicked(@NonNull LinkClickedEvent event);
}
