package co.garlador.garlador;

import java.util.Map;

/**
 * The share target behaviors for one share strategy; strategy is null when the backend sent an
 * unknown one.
 */
class ShareBehavior {
    SharingManager.InternalShareStrategy strategy;
    /**
     * Filled by Gson. It is null when the backend omits the field.
     */
    Map<String, Integer> behaviors;
}
