/*
 * Builds the one-entry Authorization header map for requests, either from a stored token or from a
 * user name and password.
 */
package nl.calteria.Declaree.model.client;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The token is sent as it is stored, e.g. "Bearer abc".
     */
    public static Map<String, String> createBasicAuthHeader(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        return headers;
    }

    public static Map<String, String> createBasicAuthHeader(String username, String password) {
        String credentials = username + ":" + password;
        // For "u" and "p" the credentials are "u:p", Base64-encoded with NO_WRAP so no line break
        // ends up inside the header value.
        return createBasicAuthHeader("Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }
}
