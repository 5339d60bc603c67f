package co.garlador.garlador;

import java.util.List;

/**
 * The backend's share behaviors for this app.
 */
class ShareBehaviorsResponse {
    /**
     * Null when the response has no behaviors field, since Gson leaves absent fields unset.
     */
    List<ShareBehavior> behaviors;
}
