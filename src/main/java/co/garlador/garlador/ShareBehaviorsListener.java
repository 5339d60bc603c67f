package co.garlador.garlador;

import java.util.List;

/**
 * Receives the share behaviors from the backend or the cache.
 */
interface ShareBehaviorsListener {
    /**
     * Each entry holds the behaviors for one strategy.
     */
    void onShareBehaviors(List<ShareBehavior> behaviors);
}
