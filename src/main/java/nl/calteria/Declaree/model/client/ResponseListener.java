/*
 * Callback pair for a request: onSuccess gets the raw response and the parsed result, and onError
 * gets the failure.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public interface ResponseListener<S> {

    void onSuccess(NetworkResponse response, S result);

    void onError(VolleyError error);
}
