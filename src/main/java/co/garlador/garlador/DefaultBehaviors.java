package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * Built-in rank overrides per share strategy, used until the server sends its own. They hold no
 * overrides, so the share targets keep their frecency order.
 */
class DefaultBehaviors {
    /**
     * Immutable empty maps, so adding an override here throws UnsupportedOperationException.
     */
    static final Map<String, Integer> LINK_IMAGE = Collections.emptyMap();
    static final Map<String, Integer> LINK_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_GIF = Collections.emptyMap();
    static final Map<String, Integer> MEDIA_IMAGE = Collections.emptyMap();
}
