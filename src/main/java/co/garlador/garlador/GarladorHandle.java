package co.garlador.garlador;

/**
 * Gives the sync scheduler the started Garlador's queue and sharing manager.
 */
class GarladorHandle {
    /**
     * Set once at construction and never replaced.
     */
    final Garlador garlador;

    GarladorHandle(Garlador garlador) {
        this.garlador = garlador;
    }
}
