package co.garlador.garlador;

/**
 * Carries an exception thrown by app code (such as a share filter) out of the library.
 */
class WrappedException extends RuntimeException {
    /**
     * Only runtime exceptions are carried; the original is the cause.
     */
    WrappedException(RuntimeException cause) {
        super(cause);
    }
}
