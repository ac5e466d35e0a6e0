/*
 * Builds the backend and map calls the app makes and hands each one to one of two Volley queues
 * held in static fields. make lazily creates both queues and is the only way to get the single
 * instance, so the queues exist before any request method runs. Backend calls go on
 * sslProtectedQueue through BasicAuthRequest, BasicAuthJsonRequest, PostJsonRequest,
 * MultipartRequest or an ImageRequest with overridden headers. The two map calls go on simpleQueue
 * with no auth header. URLs are put together from the scheme, a host and a path prefix derived
 * from the User, and results reach callers only through the passed listeners.
 */
package nl.calteria.Declaree.model.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.client.tools.RequestHelper;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.log.L;

import org.json.JSONObject;

/**
 * Single object only: the constructor is private and the one instance is created eagerly, while
 * the queues it uses live in static fields.
 */
public final class HttpRequest {
    // System properties point the app at another backend (tests and the start use a local stand-in);
    // the hosts are set as encoded authorities, so they may carry a port.
    private static final String SCHEME_URL = System.getProperty("declaree.scheme", "https");
    /**
     * The scheme and both hosts are read once when the class initialises, so the properties must
     * be set before HttpRequest is first used; BASE_URL serves every backend call and MAPS_URL
     * only searchLocation and getDistance.
     */
    private static final String BASE_URL = System.getProperty("declaree.host", "app.expenseservice.example");
    private static final String MAPS_URL = System.getProperty("declaree.maps.host", "maps.googleapis.com");

    private static final HttpRequest instance = new HttpRequest();
    /**
     * Carries every call to BASE_URL; its disk cache lives under "volley/request", apart from
     * simpleQueue's "volley/simple".
     */
    private static RequestQueue sslProtectedQueue;
    /**
     * Used only by searchLocation and getDistance, which send no credentials.
     */
    private static RequestQueue simpleQueue;

    /**
     * Shared retry values: with a backoff multiplier of 1, Volley's DefaultRetryPolicy doubles the
     * timeout on a retry, so one retry waits 2500 ms and then 5000 ms.
     */
    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private HttpRequest() {
    }

    /**
     * Each queue is created only while its field is null, so the first call builds both and later
     * calls just return the instance. The passed context is used for the cache directory, while
     * the queue is given the application context rather than the passed one.
     */
    public static HttpRequest make(Context context) {
        if (sslProtectedQueue == null) {
            final Context appContext = context.getApplicationContext();
            Cache cache = new DiskBasedCache(RequestHelper.createInternalCacheDir(context, "volley/request"));
            sslProtectedQueue = RequestHelper.newRedirectRequestQueue(appContext, cache);
        }

        if (simpleQueue == null) {
            final Context appContext = context.getApplicationContext();
            Cache cache = new DiskBasedCache(RequestHelper.createInternalCacheDir(context, "volley/simple"));
            simpleQueue = RequestHelper.newRedirectRequestQueue(appContext, cache);
        }

        return instance;
    }

    /**
     * Posts username and password as form fields to the login path with no auth header, only
     * Accept-Language. The callback receives the raw NetworkResponse and the body through
     * NetworkResponseRequest, so it can read headers as well as the text.
     */
    public void createAuthorizeToken(String username, String password, ResponseListener<String> onCompleteCallback) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        // Uri.Builder makes a relative path absolute when an authority is set, so this becomes
        // "/api/login"; the other methods rely on the same rule for their prefix paths.
        uri.path("api/login");
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        NetworkResponseRequest delegate = new NetworkResponseRequest(
                Request.Method.POST
                , uri.build().toString()
                , params
                , onCompleteCallback);

        // build must come before the request is queued, since the delegate's success listener
        // reads the request that build creates.
        BasicAuthRequest request = delegate.build();
        // login is never retried
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                0,
                DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Fetches the configuration with the token as the basic-auth header and hands the raw body
     * string to the listener; no retry policy is set, so Volley's default applies.
     */
    public void login(String token
            , Response.Listener<String> listener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path("api/v4/configuration");
        BasicAuthRequest request = new BasicAuthRequest(Request.Method.GET
                , uri.build().toString()
                , token
                , listener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Reads one expense under the users-scoped prefix. For organization 3, user 9 and bill 15 the
     * path is "api/v4/organizations/3/users/9/expenses/15", while deleteBill uses the organization
     * prefix instead.
     */
    public void getBill(String token, User user, long billId, Response.Listener<JSONObject> onCompleteListener, Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createUsersPrefix(user) + "expenses/" + billId);
        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    public void billList(String token
                         , User user
                         , int pageNumber
                         , int count
                         , Response.Listener<JSONObject> onCompleteListener
                         , Response.ErrorListener errorListener) {
        // A null selection means getBills adds no selection parameter.
        getBills(token, user, null, pageNumber, count, onCompleteListener, errorListener);
    }

    public void unreportedBillList(String token
                                   , User user
                                   , int pageNumber
                                   , int count
                                   , Response.Listener<JSONObject> onCompleteListener
                                   , Response.ErrorListener errorListener) {
        // The three filtered lists differ only in the selection value they pass to getBills.
        getBills(token, user, "unreported", pageNumber, count, onCompleteListener, errorListener);
    }


    public void unsubmittedBillList(String token
                                    , User user
                                    , int pageNumber
                                    , int count
                                    , Response.Listener<JSONObject> onCompleteListener
                                    , Response.ErrorListener errorListener) {
        getBills(token, user, "unsubmitted", pageNumber, count, onCompleteListener, errorListener);
    }

    public void submittedBillList(String token
                                  , User user
                                  , int pageNumber
                                  , int count
                                  , Response.Listener<JSONObject> onCompleteListener
                                  , Response.ErrorListener errorListener) {
        getBills(token, user, "submitted", pageNumber, count, onCompleteListener, errorListener);
    }

    /**
     * Shared by the four list methods. For type "submitted", page 2 and count 20, the query after
     * the users-scoped "expenses" path is "selection=submitted&page=2&limit=20".
     */
    private void getBills(String token
            , User user
            , String type
            , int pageNumber
            , int count
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createUsersPrefix(user) + "expenses");
        // Only billList passes null, which leaves the selection parameter out.
        if (type != null) {
            uri.appendQueryParameter("selection", type);
        }
        uri.appendQueryParameter("page", String.valueOf(pageNumber));
        uri.appendQueryParameter("limit", String.valueOf(count));
        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Lists the expenses of one report under the organization prefix, so unlike the bill lists the
     * path holds no user id.
     */
    public void reportBills(String token
            , User user
            , long reportId
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "reports/" + reportId + "/expenses");
        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Pages the user's reports with page and limit only; there is no selection filter here.
     */
    public void reportsList(String token
            , User user
            , int pageNumber
            , int count
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createUsersPrefix(user) + "reports");
        uri.appendQueryParameter("page", String.valueOf(pageNumber));
        uri.appendQueryParameter("limit", String.valueOf(count));
        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Posts a new report that JsonConverter builds from the report and the user, logging the JSON
     * first.
     */
    public void newReport(String token, User user, Report newReport
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "reports");
        JSONObject reportJson = JsonConverter.newReportRequest(newReport, user);
        L.d("Sending new report: " + reportJson);
        PostJsonRequest request = new PostJsonRequest(reportJson, uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        // One retry with the shared values; after a timeout the retry sends the same POST again.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Posts a body built by the caller to the report's submit path; the body is logged but not
     * checked here.
     */
    public void submitReport(String token
            , User user
            , JSONObject submitBody
            , long reportId
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "reports/" + reportId + "/submit");
        L.d("Submiting new report: " + submitBody);
        PostJsonRequest request = new PostJsonRequest(submitBody, uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Deletes a report by id under the organization prefix; the listener gets the raw response
     * text, and Volley's default retry policy applies.
     */
    public void deleteReport(String token, User user, long reportId
            , Response.Listener<String> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "reports/" + reportId);
        BasicAuthRequest request = new BasicAuthRequest(Request.Method.DELETE
                , uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Fetches a thumbnail as a Bitmap decoded to fit within 480 by 480 pixels in ARGB_8888.
     * ImageRequest takes no token, so an anonymous subclass overrides getHeaders, which is why
     * token is final.
     */
    public void billImageThumbnail(final String token
            , User user
            , int resourceId
            , Response.Listener<Bitmap> onCompleteListener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "resources/" + resourceId + "/thumbnail");

        ImageRequest bitmapRequest = new ImageRequest(uri.build().toString()
                , onCompleteListener, 480, 480, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return HttpUtils.createBasicAuthHeader(token);
            }
        };
        sslProtectedQueue.add(bitmapRequest);
    }

    /**
     * Same as billImageThumbnail but from the download path with bounds chosen by the caller;
     * Volley treats a bound of 0 as no limit on that side.
     */
    public void billImage(final String token
            , User user
            , int resourceId
            , int maxWidth, int maxHeight
            , Response.Listener<Bitmap> onCompleteListener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "resources/" + resourceId + "/download");

        ImageRequest bitmapRequest = new ImageRequest(uri.build().toString()
                , onCompleteListener, maxWidth, maxHeight, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return HttpUtils.createBasicAuthHeader(token);
            }
        };
        sslProtectedQueue.add(bitmapRequest);
    }

    /**
     * Posts expense JSON built by JsonConverter.newNewBillForRequest to the organization's
     * expenses path, logging target and body, with one retry on the shared timeout.
     */
    public void newExpense(String token
            , User user
            , Bill newBill
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "expenses");
        JSONObject billJson = JsonConverter.newNewBillForRequest(newBill);
        L.d("POSTing expense to:" + uri.build().toString());
        L.d("Expense JSON: " + billJson);
        PostJsonRequest request = new PostJsonRequest(
                billJson
                , uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);

        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Deletes an expense by id under the organization prefix, whereas getBill reads the same
     * expense through the users prefix.
     */
    public void deleteBill(String token, User user, long billId, Response.Listener<String> onCompleteListener, Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "expenses/" + billId);
        BasicAuthRequest request = new BasicAuthRequest(
                Request.Method.DELETE
                , uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Uploads the file at path through MultipartRequest. It is not resent, since a resent upload
     * stores the photo twice, and it waits longer than the shared values for a slow connection.
     */
    public void newResource(String token
            , User user
            , String path
            , Response.Listener<String> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "resources");

        L.d("Uploading resource to url: " + uri.build().toString());
        MultipartRequest request = new MultipartRequest(token, uri.build().toString(), errorListener, onCompleteListener);
        request.setImageFilePart(path);

        // 2500 times 12 gives a 30000 ms timeout, with zero retries.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 12
                , 0
                , DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Posts a JSON error record to a path outside any organization, so no User is needed, only the
     * token for the header.
     */
    public void logError(String token
            , JSONObject json
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path("api/v4/log");

        L.d("Sending new error: " + json);
        PostJsonRequest request = new PostJsonRequest(json, uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        sslProtectedQueue.add(request);
    }

    /**
     * Queries place autocomplete on the maps host through simpleQueue with no auth header.
     * appendQueryParameter percent-encodes each value, and the API key comes from a string
     * resource read through DeclareeApplication.getContext().
     */
    public void searchLocation(String query, Location currentLocation
            , Response.Listener<String> onCompleteListener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(MAPS_URL);
        uri.path("maps/api/place/autocomplete/json");
        uri.appendQueryParameter("input", query);
        uri.appendQueryParameter("types", "geocode");
        uri.appendQueryParameter("language", Locale.getDefault().getLanguage());


        // A null location leaves out both location and radius; a location at latitude 52.1 and
        // longitude 5.3 is sent as "52.1,5.3" with radius 500.
        if (currentLocation != null) {
            uri.appendQueryParameter("location", currentLocation.getLatitude() + "," + currentLocation.getLongitude());
            uri.appendQueryParameter("radius", String.valueOf(500));
        }
        uri.appendQueryParameter("sensor", "true");
        uri.appendQueryParameter("key", DeclareeApplication.getContext().getString(R.string.google_place_api_key));

        StringRequest request = new StringRequest(uri.build().toString()
                , onCompleteListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        simpleQueue.add(request);
    }

    /**
     * Asks the directions API for a route through the given addresses. The first and last entries
     * are removed from the caller's own list, so that list is shorter after the call.
     */
    public void getDistance(List<nl.calteria.Declaree.model.data.bill.Location> points
            , Response.Listener<String> onCompleteListener
            , Response.ErrorListener errorListener) {

        // first and last entries become origin and destination, the rest are waypoints
        final nl.calteria.Declaree.model.data.bill.Location origin = points.get(0);
        // An empty list fails at get(0) with IndexOutOfBoundsException; a one-entry list uses the
        // same entry as origin and destination.
        final nl.calteria.Declaree.model.data.bill.Location destination = points.get(points.size() - 1);
        // For four distinct entries P0, P1, P2 and P3, this leaves P1 and P2 as waypoints.
        points.remove(origin);
        points.remove(destination);

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(MAPS_URL);
        uri.path("maps/api/directions/json");

        uri.appendQueryParameter("origin", origin.getAddress());
        uri.appendQueryParameter("destination", destination.getAddress());

        if (!points.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < points.size(); i++) {
                nl.calteria.Declaree.model.data.bill.Location point = points.get(i);
                sb.append(point.getAddress());
                // The separator goes after every entry but the last, so P1 and P2 give "P1|P2"
                // before encoding.
                if (i <= points.size() - 2) {
                    sb.append("|");
                }
            }
            uri.appendQueryParameter("waypoints", sb.toString());
        }
        uri.appendQueryParameter("sensor", "true");

        StringRequest request = new StringRequest(uri.build().toString()
                , onCompleteListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS * 1
                , DEFAULT_MAX_RETRIES
                , DEFAULT_BACKOFF_MULT));
        simpleQueue.add(request);
    }

    /**
     * Categories come from the organization prefix, while the tag calls below use the singular
     * "user" prefix.
     */
    public void getCategories(String token, User user
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        callSimpleRequest(createOrganizationPrefix(user) + "categories", token, onCompleteListener, errorListener);
    }

    public void getTags(String token, User user
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        callSimpleRequest(createUserPrefix(user) + "tags", token, onCompleteListener, errorListener);
    }

    /**
     * This overload pages tags by index with a fixed limit of 10000, whereas the other getTags
     * sends neither parameter.
     */
    public void getTags(String token, User user, int index
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createUserPrefix(user) + "tags");
        uri.appendQueryParameter("limit", String.valueOf(10000));
        uri.appendQueryParameter("index", String.valueOf(index));

        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Same query as the indexed getTags, plus the parent id as a query parameter.
     */
    public void getTagsForParent(String token, User user, int index, long parent
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createUserPrefix(user) + "tags");
        uri.appendQueryParameter("limit", String.valueOf(10000));
        uri.appendQueryParameter("index", String.valueOf(index));
        uri.appendQueryParameter("parent", String.valueOf(parent));

        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);

    }


    /**
     * Organization-scoped GET for payment methods through callSimpleRequest.
     */
    public void getPaymentMethods(String token, User user
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        callSimpleRequest(createOrganizationPrefix(user) + "paymentmethods", token, onCompleteListener, errorListener);
    }

    /**
     * Builds exactly the request that callSimpleRequest would build for this path.
     */
    public void getCompensationTypes(String token, User user
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "compensationtypes");

        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);

    }

    /**
     * Likewise the same request callSimpleRequest would build with the "mileagerates" path.
     */
    public void getMileageRates(String token, User user
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {

        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(createOrganizationPrefix(user) + "mileagerates");

        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }




    /**
     * Common GET for paths without a query: a basic-auth JSON request on sslProtectedQueue with
     * Volley's default retry policy.
     */
    private void callSimpleRequest(String uriPath, String token
            , Response.Listener<JSONObject> onCompleteListener
            , Response.ErrorListener errorListener) {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SCHEME_URL);
        uri.encodedAuthority(BASE_URL);
        uri.path(uriPath);
        BasicAuthJsonRequest request = new BasicAuthJsonRequest(
                uri.build().toString()
                , token
                , onCompleteListener
                , errorListener);
        sslProtectedQueue.add(request);
    }

    /**
     * Singular "user" form, used only by the tag calls. For organization 3 and user 9 it gives
     * "api/v4/organizations/3/user/9/", with a trailing slash so callers append the resource name
     * directly.
     */
    private String createUserPrefix(User user) {
        return String.format("api/v4/organizations/%s/user/%s/"
                , user.getOrganizationId(), user.getId());
    }

    /**
     * Plural "users" form, used by getBill, the bill lists and reportsList.
     */
    private String createUsersPrefix(User user) {
        return String.format("api/v4/organizations/%s/users/%s/"
                , user.getOrganizationId(), user.getId());
    }

    /**
     * Organization-only prefix, for example "api/v4/organizations/3/"; the user id is not used.
     */
    private String createOrganizationPrefix(User user) {
        return String.format("api/v4/organizations/%s/"
                , user.getOrganizationId());
    }
}
