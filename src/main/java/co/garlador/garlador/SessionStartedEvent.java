package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

/**
 * The session-started event signals that a new session has been started.
 * <p>
 * The event includes the following fields:
 * * sessionId: a random identifier of the session
 * * uri: the URI the app was opened with, if any. Potentially sensitive URIs are redacted.
 */
class SessionStartedEvent extends EventPayload {

    /**
     * With no opening URI the uri field is null; otherwise it is redacted first.
     */
    private SessionStartedEvent(String sessionId, @Nullable Uri appUri, @Nullable Uri uri) {
        super("session-started", sessionId);
        String safeUri = uri != null ? redactUrl(appUri, uri) : null;
        eventData = new EventData(this, sessionId, safeUri);
    }

    private String redactUrl(@NonNull Uri appUri, @Nullable Uri url) {
        if (url == null) {
            return null;
        }
        final String OMITTED = "<REDACTED>";
        // URIs matching the app's own URI are kept whole.
        if (HandlerThreads.parseLink(appUri, url) != null) {
            return url.toString();
        }
        String protocol = url.getScheme();
        String path = url.getPath();
        // Bare-host URIs with no path and no query are kept whole, as they hold nothing to redact.
        if (path == null || path.equals("/") || path.equals("")) {
            if (url.getQuery() == null) {
                return url.toString();
            }
        }
        if (GarladorLog.isDebug()) {
            Log.d("Garlador", "Redacting details from potentially sensitive url: " + url.toString());
        }
        String domain = url.getHost() == null ? "" : url.getHost();
        if (protocol == null) {
            return String.format(Locale.ENGLISH, "%s/%s", domain, OMITTED);
        }
        return String.format(Locale.ENGLISH, "%s://%s/%s", protocol, domain, OMITTED);
    }

    public static SessionStartedEvent create(String sessionId, @NonNull Uri appUri, @Nullable Uri uri) {
        return new SessionStartedEvent(sessionId, appUri, uri);
    }
}
