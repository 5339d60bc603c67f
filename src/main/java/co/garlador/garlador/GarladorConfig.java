package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Options for Garlador.start().
 */
@Keep
public class GarladorConfig {
    /**
     * Every option stays null until set. The setters return this so they can be chained.
     */
    @Nullable
    private Uri baseUri;
    @Nullable
    private String wrapperName;
    @Nullable
    private String wrapperVersion;
    @Nullable
    private EventListener eventListener;

    /**
     * The name and version of the wrapper (such as a game engine plugin) the app uses Garlador
     * through; sent in the User-Agent.
     */
    @Keep
    public GarladorConfig wrapper(String name, String version) {
        // The name and version are stored as given, with no check for null.
        this.wrapperName = name;
        this.wrapperVersion = version;
        return this;
    }

    /**
     * The base of the app's share links, in place of the one built from the resources.
     */
    @Keep
    public GarladorConfig baseUrl(Uri baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * The listener the started instance reports events to. It is null when never set.
     */
    @Keep
    public GarladorConfig eventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    @Nullable
    Uri getBaseUri() {
        return baseUri;
    }

    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    @Nullable
    EventListener getEventListener() {
        return eventListener;
    }
}
