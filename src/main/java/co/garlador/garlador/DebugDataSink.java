package co.garlador.garlador;

import java.util.Map;

/**
 * Receives the debug data GarladorLog collects; the ApiClient sends it to the backend.
 */
interface DebugDataSink {
    /**
     * The map holds the debug data collected by GarladorLog.
     */
    void submitDebugData(Map<String, Object> debugData);
}
