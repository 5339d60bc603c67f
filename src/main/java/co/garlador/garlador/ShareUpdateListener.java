package co.garlador.garlador;

import java.util.List;

/**
 * Told about shares the backend has updated or created.
 */
interface ShareUpdateListener {
    /**
     * New shares and changed shares come in separate calls.
     */
    void onSharesUpdated(List<Share> shares);
    void onSharesCreated(List<Share> shares);
}
