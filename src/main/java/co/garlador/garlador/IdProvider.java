package co.garlador.garlador;

/**
 * Supplies the current session id.
 */
interface IdProvider {

    /**
     * Replaces the current id with a new one.
     */
    void refresh();

    /**
     * Returns the id until refresh is called.
     */
    String getId();
}
