/*
 * Checks the app's HTTP client against a local test server under Robolectric, with no screens
 * involved. Each test starts the server and makes an HttpRequest on the application context. The
 * client's asynchronous callbacks are turned into values held in AtomicReferences, which the test
 * polls with waitFor. authorize yields the Authorization header, or the VolleyError on failure.
 * login needs that token to fetch the configuration JSON and build a User through JsonConverter,
 * so a test calls authorize before login.
 */
package nl.calteria.Declaree;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.client.ResponseListener;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.json.JsonConverter;

import static nl.calteria.Declaree.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpRequest http;

    @Before
    public void setUp() {
        TestServer.start();
        // A fresh client for each test, made only after the server is running.
        http = HttpRequest.make(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void tokenFromLoginOpensTheConfiguration() throws Exception {
        // authorize stores a String on success but a VolleyError on failure, so this cast only
        // holds when the password is accepted.
        String token = (String) authorize(TestServer.PASSWORD).get();
        assertTrue(token.startsWith("Bearer "));

        User user = login(token);
        assertEquals(TestServer.USERNAME, user.getUsername());
        assertEquals(4, user.getOrganizationId());
        assertFalse(user.isExpired());
        assertFalse(user.getCategoryList().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefusedWith401() {
        AtomicReference<Object> result = authorize("wrong");
        // The error path stores the VolleyError itself, and its networkResponse carries the HTTP
        // status the server answered with.
        assertEquals(401, ((VolleyError) result.get()).networkResponse.statusCode);
    }

    @Test
    public void postedExpenseComesBackInTheList() throws Exception {
        String token = (String) authorize(TestServer.PASSWORD).get();
        User user = login(token);
        Bill bill = new Bill();
        bill.setSyncStatus(0);
        bill.setDescription("Posted lunch");
        bill.setAmount(18.75);
        bill.setCurrency("EUR");
        bill.setHash("hash-posted-lunch");
        bill.setExpenseDate(System.currentTimeMillis());
        AtomicReference<JSONObject> posted = new AtomicReference<>();
        // On error an empty JSONObject is stored so the wait still ends; the
        // getJSONObject("expenses") below then throws and fails the test.
        http.newExpense(token, user, bill, posted::set, error -> posted.set(new JSONObject()));
        waitFor(() -> posted.get() != null);
        long id = posted.get().getJSONObject("expenses").getLong("id");

        AtomicReference<JSONObject> list = new AtomicReference<>();
        // Asks for page 1 with 25 items, so the new expense must be among the first 25 the server
        // returns.
        http.billList(token, user, 1, 25, list::set, error -> list.set(new JSONObject()));
        waitFor(() -> list.get() != null);
        JSONArray expenses = list.get().getJSONArray("expenses");
        Bill listed = null;
        // Scans every listed entry; if none has the posted id, listed stays null and the
        // assertions below throw a NullPointerException.
        for (int i = 0; i < expenses.length(); i++) {
            if (expenses.getJSONObject(i).getLong("id") == id) {
                listed = JsonConverter.newBill(expenses.getJSONObject(i));
            }
        }
        assertEquals("Posted lunch", listed.getDescription());
        assertEquals(18.75, listed.getAmount(), 0.001);
    }

    private AtomicReference<Object> authorize(String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        http.createAuthorizeToken(TestServer.USERNAME, password, new ResponseListener<String>() {
            @Override
            public void onSuccess(NetworkResponse response, String data) {
                // Keeps only the Authorization response header, which the first test expects to
                // begin with "Bearer ".
                result.set(response.headers.get("Authorization"));
            }

            @Override
            public void onError(VolleyError error) {
                result.set(error);
            }
        });
        // Polls until either callback has stored a value.
        waitFor(() -> result.get() != null);
        return result;
    }

    private User login(String token) throws Exception {
        AtomicReference<String> configuration = new AtomicReference<>();
        // An error stores "{}" so the wait ends; newUser then gets an empty object.
        http.login(token, configuration::set, error -> configuration.set("{}"));
        waitFor(() -> configuration.get() != null);
        return JsonConverter.newUser(new JSONObject(configuration.get()));
    }
}
