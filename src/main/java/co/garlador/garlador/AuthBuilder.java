package co.garlador.garlador;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.ByteString;

/**
 * Builds the interceptor that signs each request with the API key. The signature covers the
 * method, path and query, a timestamp, the identity and the SHA-256 of the body; bodies of the
 * added media types (uploaded files) are not read and count as empty.
 */
class AuthBuilder {
    private final String keyId;
    private final String keySecret;
    private Object identity;
    private final Set<String> mimeTypes = new HashSet<>();

    AuthBuilder(String keyId, String keySecret) {
        this.keyId = keyId;
        this.keySecret = keySecret;
    }

    AuthBuilder withIdentity(Object identity) {
        this.identity = identity;
        return this;
    }

    AuthBuilder addMimeType(String mimeType) {
        mimeTypes.add(mimeType);
        return this;
    }

    Interceptor build() {
        final ByteString secret = ByteString.encodeUtf8(keySecret);
        // The header text is fixed when build() runs, so withIdentity must be called before it.
        final String header = "Signature keyId=" + keyId + ",identity=" + identity;
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The timestamp is in whole seconds, for example 12345678 ms gives "12345".
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                String query = request.url().encodedQuery();
                // Five lines separated by "\n": method, path with "?query" only when a query
                // exists, timestamp, identity and body hash.
                String toSign = request.method() + "\n" + request.url().encodedPath() + (query == null ? "" : "?" + query)
                    + "\n" + timestamp + "\n" + identity + "\n" + bodyHash(request.body());
                // HMAC-SHA256 keyed with the UTF-8 bytes of the key secret, in lower-case hex.
                String signature = ByteString.encodeUtf8(toSign).hmacSha256(secret).hex();
                return chain.proceed(request.newBuilder()
                    .header("Authorization", header + ",timestamp=" + timestamp + ",signature=" + signature)
                    .build());
            }
        };
    }

    private String bodyHash(RequestBody body) throws IOException {
        // The media type is compared as type/subtype without parameters. A null body hashes as the
        // empty string, like a skipped upload.
        if (body == null || (body.contentType() != null && mimeTypes.contains(body.contentType().type() + "/" + body.contentType().subtype()))) {
            return "";
        }
        Buffer buffer = new Buffer();
        // The body is written into the buffer once just to hash it.
        body.writeTo(buffer);
        return buffer.sha256().hex();
    }
}
