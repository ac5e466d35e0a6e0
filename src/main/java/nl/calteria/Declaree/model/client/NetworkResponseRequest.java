/*
 * Builds a form-parameter BasicAuthRequest so the caller's ResponseListener gets the raw
 * NetworkResponse together with the body string on success, or the VolleyError on failure. build
 * must run before the request is queued, because the success listener reads mRequest, which build
 * sets. Each call to build replaces mRequest with a fresh request.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NetworkResponseRequest {

    private ResponseListener<String> mListener;
    /**
     * Null until build runs, so getWrappedRequest returns null before then.
     */
    private BasicAuthRequest mRequest;
    private Map<String, String> mParams;
    private String mUrl;
    private int mMethod;

    public NetworkResponseRequest(int method, @NotNull String url, @NotNull Map<String, String> params,
                                  @NotNull ResponseListener<String> listener) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        mListener = listener;
    }

    public BasicAuthRequest build() {
        mRequest = new BasicAuthRequest(mMethod, mUrl, mParams, createSuccessListener(), createErrorListener());
        return mRequest;
    }

    public BasicAuthRequest getWrappedRequest() {
        return mRequest;
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // When mListener is null, both callbacks do nothing.
                if(mListener != null) {
                    mListener.onError(volleyError);
                }
            }
        };
    }

    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String jsonString) {
                if(mListener != null) {
                    // Reads the response that BasicAuthRequest stored while parsing, which Volley
                    // does before it calls this listener.
                    mListener.onSuccess(mRequest.getNetworkResponse(), jsonString);
                }
            }
        };
    }
}
