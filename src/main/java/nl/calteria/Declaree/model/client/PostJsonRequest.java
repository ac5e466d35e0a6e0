/*
 * Builds a Volley JSON request whose headers come from HttpUtils.createBasicAuthHeader applied to
 * the stored token. Its body content type is always "application/json", and the body is the given
 * JSON object or, in the second constructor, null. Before handing parsing to JsonObjectRequest, it
 * keeps the raw NetworkResponse so that subclasses can read it through getNetworkResponse.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class PostJsonRequest extends JsonObjectRequest {

    private final String mToken;
    /**
     * Null until Volley calls parseNetworkResponse, and overwritten if that happens again.
     */
    private NetworkResponse mNetworkResponse;

    public PostJsonRequest(@NotNull JSONObject jsonObjectToSend,
                           @NotNull String url,
                           @NotNull String token,
                           @NotNull Response.Listener<JSONObject> listener,
                           @NotNull Response.ErrorListener errorListener) {
        super(url, jsonObjectToSend, listener, errorListener);
        mToken = token;
    }

    public PostJsonRequest(@NotNull String url,
                           @NotNull String token,
                           @NotNull Response.Listener<JSONObject> listener,
                           @NotNull Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        mToken = token;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Runs each time Volley asks for headers, so every send carries an auth header built from
        // the token given at construction.
        return HttpUtils.createBasicAuthHeader(mToken);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        mNetworkResponse = response;
        return super.parseNetworkResponse(response);
    }

    /**
     * Returns null if read before a response has been parsed.
     */
    protected final NetworkResponse getNetworkResponse() {
        return mNetworkResponse;
    }

}
