/*
 * Helpers for the HTTP layer. One creates a named directory under the app's cache dir, and the
 * other builds a Volley queue that uses the given cache and a HurlStack-backed network.
 */
package nl.calteria.Declaree.model.client.tools;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Builds the request queues of HttpRequest. HurlStack's connections follow redirects by themselves.
 */
public final class RequestHelper {

    private RequestHelper() {
    }

    public static File createInternalCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // mkdirs returns false when the directory already exists; the result is ignored, so an
        // existing directory is reused.
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns a started queue.
     */
    public static RequestQueue newRedirectRequestQueue(Context context, Cache cache) {
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        // Started here, so requests are processed as soon as they are added.
        queue.start();
        return queue;
    }
}
