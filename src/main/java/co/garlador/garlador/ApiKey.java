/*
 * Splits the key given to start() into its app id, key id and secret and holds them; parse is the
 * only way to build one.
 */
package co.garlador.garlador;

/**
 * The key given to start(): "<appId>:<keyId>:<keySecret>".
 */
class ApiKey {
    private final String appId;
    private final String keyId;
    private final String keySecret;

    private ApiKey(String appId, String keyId, String keySecret) {
        this.appId = appId;
        this.keyId = keyId;
        this.keySecret = keySecret;
    }

    /**
     * Throws IllegalArgumentException unless the key has three non-empty parts.
     */
    static ApiKey parse(String key) {
        // A limit of -1 keeps trailing empty parts, so "a:b:" yields three parts with an empty
        // last one and is rejected, and "a:b:c:d" yields four. Null becomes zero parts and fails
        // the same check.
        String[] parts = key == null ? new String[0] : key.split(":", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Malformed API key, expected <appId>:<keyId>:<keySecret>");
        }
        return new ApiKey(parts[0], parts[1], parts[2]);
    }

    String getAppId() {
        return appId;
    }

    String getKeyId() {
        return keyId;
    }

    String getKeySecret() {
        return keySecret;
    }
}
