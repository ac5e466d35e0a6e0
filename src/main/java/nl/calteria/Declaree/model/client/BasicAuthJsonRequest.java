/*
 * Sends a Volley JSON-object request whose headers are whatever HttpUtils.createBasicAuthHeader
 * builds from the stored token, in place of the base request's own headers. The two constructors
 * differ only in the body: Volley's JsonObjectRequest picks POST when a body is given and GET when
 * it is null.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class BasicAuthJsonRequest extends JsonObjectRequest {
    /**
     * Kept so getHeaders can rebuild the header map on each call; either constructor sets it once.
     */
    private final String mToken;

    public BasicAuthJsonRequest(@NotNull JSONObject jsonRequest, @NotNull String url, @NotNull String token,
                                @NotNull Response.Listener<JSONObject> listener, @NotNull Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        mToken = token;
    }

    public BasicAuthJsonRequest(@NotNull String url, @NotNull String token,
                                @NotNull Response.Listener<JSONObject> listener, @NotNull Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        mToken = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HttpUtils.createBasicAuthHeader(mToken);
    }
}
