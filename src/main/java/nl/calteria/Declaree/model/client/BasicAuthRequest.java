/*
 * Sends a Volley string request with one of three header setups, chosen by constructor: basic auth
 * from a username and password, basic auth from a token, or only an Accept-Language header with
 * form parameters and no auth. It also keeps the raw NetworkResponse seen while parsing, so code
 * in this package, such as NetworkResponseRequest, can read status and headers once the body is
 * delivered.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BasicAuthRequest extends StringRequest {

    /**
     * Null until parseNetworkResponse runs; Volley parses before it delivers the result to the
     * listener, so a success listener sees this set.
     */
    private NetworkResponse mNetworkResponse;
    private final Map<String, String> mHeadersMap;
    private Map<String, String> mParams;

    public BasicAuthRequest(int method, @NotNull String url, @NotNull String username, @NotNull String password,
                            @NotNull Response.Listener<String> listener, @NotNull Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mHeadersMap = HttpUtils.createBasicAuthHeader(username, password);
        // An empty map makes Volley send no form body, so the two auth constructors send only
        // headers.
        mParams = new HashMap<>();
    }

    public BasicAuthRequest(int method, @NotNull String url, @NotNull String token,
                            @NotNull Response.Listener<String> listener, @NotNull Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mHeadersMap = HttpUtils.createBasicAuthHeader(token);
        mParams = new HashMap<>();
    }

    public BasicAuthRequest(int method, @NotNull String url, @NotNull Map<String, String> params,
                            @NotNull Response.Listener<String> listener, @NotNull Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mHeadersMap = new HashMap<>();
        // Example: with a Dutch default locale the header value is "nl;q=1".
        mHeadersMap.put("Accept-Language", Locale.getDefault().getLanguage() + ";q=1");
        mParams = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeadersMap;
    }

    @Override
    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        mNetworkResponse = response;
        return super.parseNetworkResponse(response);
    }

    protected final NetworkResponse getNetworkResponse() {
        return mNetworkResponse;
    }
}
