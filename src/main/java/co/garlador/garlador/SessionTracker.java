/*
 * Turns foreground changes into session events: the first start queues a session-started event,
 * pausing queues a recording stop, and going to the background queues a session-ended event,
 * flushes the queue, replaces the session id, queues a recording stop and stores the current time
 * in preferences. The sessionStarted flag allows one start event per session unless a caller
 * forces another.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class SessionTracker implements ForegroundListener {

    private final EventQueue eventQueue;
    private final RecordingManager recordingManager;
    private final IdProvider idProvider;
    private final SharedPreferences prefs;
    @NonNull
    private final Uri uri;
    private boolean sessionStarted;

    SessionTracker(@NonNull Context context, @NonNull Uri uri) {
        ServiceLocator locator = ServiceLocator.getInstance();
        eventQueue = locator.getEventQueue();
        recordingManager = locator.getRecordingManager();
        idProvider = locator.getIdProvider();
        prefs = locator.getPreferences();
        this.uri = uri;
    }

    @Override
    public void onFirstStart() {
        startSession(null, false);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        recordingManager.queueStopRecording();
    }

    @Override
    public void onBackground() {
        // Built before the id is refreshed, so the end event carries the id of the session that is
        // ending.
        SessionEndedEvent sessionEnded = SessionEndedEvent.create(idProvider.getId());
        eventQueue.add(sessionEnded);

        eventQueue.flush();

        // Prepare for new sessions
        idProvider.refresh();
        // Cleared so the next startSession queues a start event under the new id.
        sessionStarted = false;

        recordingManager.queueStopRecording();

        prefs.edit().putLong("garlador-local-time-offset", Clock.now()).apply();
    }

    void startSession(@Nullable Uri uri, boolean forceNewSession) {
        if (forceNewSession || !sessionStarted) {
            // this.uri is the app's own URI and uri the one the app was opened with; a null
            // opening URI gives an event without a URI.
            SessionStartedEvent sessionStartedEvent = SessionStartedEvent.create(idProvider.getId(), this.uri, uri);
            eventQueue.add(sessionStartedEvent);
        }
        sessionStarted = true;
    }
}
