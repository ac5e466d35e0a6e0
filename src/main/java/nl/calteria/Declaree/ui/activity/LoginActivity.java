/*
 * Runs the sign-in screen, either skipping it when saved credentials are still valid or taking the
 * user through a password login or a browser-based single sign-on that returns with a token. Both
 * paths end in doLogin, whose success listener parses the user JSON and hands it to
 * onLoginSuccess; onLoginSuccess stores the token and user and either opens MainActivity at once
 * or starts a data load and waits for the ACTION_DATA_LOADED broadcast. The loading dialog is
 * shown before each network call and must be closed on every failure branch, because only success
 * leaves the screen. Failures from either request funnel into onResponseError.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import nl.calteria.Declaree.BuildConfig;
import nl.calteria.Declaree.Config;
import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.DeclareeDao;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.client.ResponseListener;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.service.LoadDataService;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SyncHandleActivity implements View.OnClickListener {

    /**
     * Built lazily on first show and reused afterwards, so repeated logins never stack dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Chooses whether the login button runs a password login or a single sign-on; only
     * changeLoginMode switches it.
     */
    private LoginMode mMode = LoginMode.DEFAULT;


    /**
     * onLoginSuccess leaves the dialog open after starting LoadDataService.loadBillsAndReports, so
     * this receiver is what closes it and moves on to MainActivity. It is registered in onCreate
     * and unregistered in onDestroy, so the two must stay paired.
     */
    private BroadcastReceiver mDataLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeLoadingDialog();
            startHomeActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_login);

        // Registered before the credentials check so that onDestroy can always unregister it, even
        // when this screen finishes at once.
        registerReceiver(mDataLoadedReceiver, new IntentFilter("ACTION_DATA_LOADED"));

        Credentials credentials = Preferences.getCredentials(this);
        // Saved credentials that are present and valid bypass the form entirely; startHomeActivity
        // only schedules finish, so the identity updates below still run.
        if (!credentials.isEmpty() && credentials.isValid()) {
            startHomeActivity();

            User user = Preferences.getUser(this);

            Crashlytics.getInstance().core.setUserIdentifier(user.getUsername());
            Crashlytics.getInstance().core.setUserEmail(user.getUsername());

            // A stored original token that already carries the "Bearer" prefix is copied into the
            // token field and saved again.
            if (credentials.getOriginalToken().startsWith("Bearer")) {
                L.d("updating token");

                credentials.setToken(credentials.getOriginalToken());
                Preferences.setup(this, credentials);
            }

            ACRA.getErrorReporter().putCustomData("email", user.getUsername());
        } else {
            // Without usable credentials the form is wired up and any sign-on redirect data
            // carried by the launching intent is processed.
            initView();

            // The SSO redirect may start this screen afresh instead of reaching onNewIntent.
            if (getIntent().getData() != null) {
                handleSSOIntent(getIntent());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleSSOIntent(intent);
    }

    /**
     * Pulls the "token" query parameter from the redirect URI and logs in with it as "Bearer
     * <token>". A missing URI or an empty token closes the dialog and shows the connection-error
     * toast instead.
     */
    private void handleSSOIntent(@NonNull Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String token = data.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                showLoadingDialog();
                doLogin("Bearer " + token);
            } else {
                closeLoadingDialog();
                showToast(R.string.cant_connect_to_serve);
            }
        } else {
            closeLoadingDialog();
            showToast(R.string.cant_connect_to_serve);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDataLoadedReceiver);
        super.onDestroy();
    }

    private void testData() {
        EditText editUsername = (EditText) findViewById(R.id.editUsername);
        EditText editPassword = (EditText) findViewById(R.id.editPassword);
        editUsername.setText(Config.TEST_LOGIN);
        editPassword.setText(Config.TEST_PASSWORD);
    }

    private void initView() {
        findViewById(R.id.btnLogin).setOnClickListener(this);

        if (BuildConfig.FLAVOR.equals(DeclareeApplication.FLAVOR_DECLAREE)) {
            findViewById(R.id.btnCreateAccount).setOnClickListener(this);
            findViewById(R.id.btnSSO).setOnClickListener(this);

            testData();
        }
    }

    /**
     * Trimmed, so "  user@mail " becomes "user@mail"; in SSO mode the same field holds the domain.
     */
    private String getUsername() {
        EditText editUsername = (EditText) findViewById(R.id.editUsername);
        return editUsername.getText().toString().trim();
    }

    /**
     * Not trimmed, because spaces can be part of a password.
     */
    private String getPassword() {
        EditText editPassword = (EditText) findViewById(R.id.editPassword);
        return editPassword.getText().toString();
    }

    private void showUsernameError() {
        EditText editUsername = (EditText) findViewById(R.id.editUsername);
        editUsername.setError(SpanUtils.createSizeSpan(this, R.string.username_cant_be_empty, R.dimen.text_tiny));
    }

    private void showDomainError() {
        EditText editUsername = (EditText) findViewById(R.id.editUsername);
        editUsername.setError(SpanUtils.createSizeSpan(this, R.string.domain_cant_be_empty, R.dimen.text_tiny));
    }

    private void showPasswordError() {
        EditText editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setError(SpanUtils.createSizeSpan(this, R.string.password_cant_be_empty, R.dimen.text_tiny));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btnLogin == id) {
            onLoginButtonClicked();
        } else if (R.id.btnCreateAccount == id) {
            IntentUtils.openBrowser(this, Uri.parse(getString(R.string.registration_url)));
        } else if (R.id.btnSSO == id) {
            changeLoginMode();
        }
    }

    /**
     * Toggles between the two modes and clears both fields so text typed for one mode is not
     * reused in the other. INVISIBLE rather than GONE hides the password field while keeping its
     * space in the layout, and disabling it also stops input.
     */
    private void changeLoginMode() {
        EditText editUsername = (EditText) findViewById(R.id.editUsername);
        EditText editPassword = (EditText) findViewById(R.id.editPassword);

        editUsername.setText("");
        editPassword.setText("");

        if (mMode == LoginMode.DEFAULT) {
            mMode = LoginMode.SSO;

            editPassword.setEnabled(false);
            editPassword.setVisibility(View.INVISIBLE);

            editUsername.setHint(R.string.Domain);
        } else if (mMode == LoginMode.SSO) {
            mMode = LoginMode.DEFAULT;

            editPassword.setEnabled(true);
            editPassword.setVisibility(View.VISIBLE);

            editUsername.setHint(R.string.Email);
        }
    }

    /**
     * Checks connectivity first, so neither login path starts a request while offline.
     */
    private void onLoginButtonClicked() {
        if (!NetworkUtils.isOn(this)) {
            SpanToast.showText(this, R.string.no_internet);
        } else if (mMode == LoginMode.DEFAULT) {
            defaultLogin();
        } else if (mMode == LoginMode.SSO) {
            ssoLogin();
        }
    }

    /**
     * The choice depends on the build flavor; a flavor matching neither constant does nothing on
     * click.
     */
    private void ssoLogin() {
        if (BuildConfig.FLAVOR.equals(DeclareeApplication.FLAVOR_DECLAREE)) {
            domainLogin();
        } else if (BuildConfig.FLAVOR.equals(DeclareeApplication.FLAVOR_WHITELABEL)) {
            directLogin();
        }
    }

    /**
     * The trimmed domain becomes the first label of the sign-on host, so " team " opens a page
     * under "team."; the user returns through the redirect handled by handleSSOIntent.
     */
    private void domainLogin() {
        String domain = getUsername();
        if (domain.isEmpty()) {
            showDomainError();
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("https://%s.expense-app.example/application/sso?noredirect=1&scheme=1", domain)));
            startActivity(browserIntent);
        }
    }

    private void directLogin() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://%s.expense-app.example/application/sso?noredirect=1&scheme=1"));
        startActivity(browserIntent);
    }

    /**
     * Username is checked before password, so only one field error appears at a time.
     */
    private void defaultLogin() {
        String username = getUsername();
        String password = getPassword();

        if (username.isEmpty()) {
            showUsernameError();
        } else if (password.isEmpty()) {
            showPasswordError();
        } else {
            createToken(username, password);
        }
    }

    /**
     * First step of a password login: the server returns the session token in the "Authorization"
     * response header rather than in the body, and that header value is passed to doLogin.
     */
    private void createToken(String username, String password) {
        L.v("Logging in username: [" + username + "]");

        showLoadingDialog();

        HttpRequest.make(this).createAuthorizeToken(username, password, new ResponseListener<String>() {

            @Override
            public void onSuccess(NetworkResponse response, String data) {
                // A missing response is routed to onResponseError with no error object, which ends
                // in the SSL connection check.
                if (response == null) {
                    onResponseError(null);
                } else {
                    String token = response.headers.get("Authorization");
                    doLogin(token);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                onResponseError(volleyError);
            }
        });
    }

    /**
     * The token is captured by the success listener so onLoginSuccess can store exactly the token
     * that was accepted.
     */
    private void doLogin(final String token) {
        HttpRequest.make(this).login(token, createLoginSuccessListener(token), createLoginErrorListener());
    }

    private void onLoginSuccess(JSONObject jsonObject, final String token) {
        L.v("Login success: " + jsonObject);

        User user = JsonConverter.newUser(jsonObject);
        // A user without an id means the JSON lacked user data, so nothing is stored and the
        // dialog is closed.
        if (user.getId() == User.UNKNOWN_ID) {
            // Response not containing proper data
            closeLoadingDialog();
            showToast(R.string.cant_connect_to_serve);
        } else {
            // Must run before the Preferences.setup calls below, because it reads the previously
            // stored credentials and user that they overwrite.
            checkIfUserWasSignedInBefore(user);

            Credentials credentials = new Credentials();
            credentials.setToken(token);
            Preferences.setup(this, credentials);
            Preferences.setup(this, user);

            Crashlytics.getInstance().core.setUserIdentifier(user.getUsername());
            Crashlytics.getInstance().core.setUserEmail(user.getUsername());

            ACRA.getErrorReporter().putCustomData("email", user.getUsername());

            // Replaces the process-wide java.net default, so any later HTTP authentication
            // challenge is answered with the username and the token as password.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user.getUsername(), token.toCharArray());
                }
            });

            // In legacy mode nothing is preloaded and the home screen opens directly; otherwise
            // mDataLoadedReceiver finishes the flow once loading is done.
            if (user.getSettings().isLegacyModeEnabled()) {
                closeLoadingDialog();
                startHomeActivity();
            } else {
                LoadDataService.loadBillsAndReports(this);
            }
        }
    }

    /**
     * Runs only when old credentials exist but are no longer valid. The local database is wiped
     * only if the new user's id differs from the stored one, so the same user keeps cached data,
     * while stored preferences are cleared in both cases.
     */
    private void checkIfUserWasSignedInBefore(User user) {
        Credentials oldCredentials = Preferences.getCredentials(this);
        if (!oldCredentials.isEmpty() && !oldCredentials.isValid()) {
            User oldUser = Preferences.getUser(this);
            if (oldUser.getId() != user.getId()) {
                DeclareeDao.cleanAll();
            }
            Preferences.clean(this);
        }
    }

    /**
     * Network callbacks may reach this off the UI thread, so the dialog work is posted there; a
     * finishing activity is skipped so no dialog is attached to a closing window.
     */
    private void showLoadingDialog() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setTitle(SpanUtils.createSizeSpan(getBaseContext(), R.string.Loading, R.dimen.text_large));
                        progressDialog.setMessage(SpanUtils.createSizeSpan(getBaseContext(), R.string.login_in, R.dimen.text_small));
                    }
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so calling it before any show or twice
     * in a row is harmless.
     */
    private void closeLoadingDialog() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    private void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpanToast.showText(LoginActivity.this, resId);
            }
        });
    }

    /**
     * Finishes first so the login screen is removed from the back stack and Back from MainActivity
     * does not return here.
     */
    private void startHomeActivity() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private Response.ErrorListener createLoginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onResponseError(volleyError);
            }
        };
    }

    /**
     * A message containing "No authentication challenges found" is treated as wrong credentials.
     * With no network response the error goes to the SSL check; otherwise the status code picks
     * the toast, for example 401 gives the incorrect-credentials message and 500 the
     * cannot-connect message.
     */
    private void onResponseError(VolleyError volleyError) {
        NetworkResponse networkResponse = volleyError != null ? volleyError.networkResponse : null;
        closeLoadingDialog();

        if (volleyError != null && volleyError.getMessage() != null && volleyError.getMessage().contains("No authentication challenges found")) {
            showToast(R.string.username_or_password_incorrect);
        }

        if (networkResponse == null) {
            checkSSLConnectionError(volleyError);
        } else {
            L.v("Login fail: " + networkResponse.statusCode);
            // if unauthorized (401) show toast to user
            if (networkResponse.statusCode == 401) {
                showToast(R.string.username_or_password_incorrect);
            } else {
                showToast(R.string.cant_connect_to_serve);
            }
        }
    }

    /**
     * A body that is not valid JSON closes the dialog and shows the cannot-connect toast instead
     * of reaching onLoginSuccess.
     */
    private Response.Listener<String> createLoginSuccessListener(final String token) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonString) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    onLoginSuccess(jsonObject, token);
                } catch (JSONException e) {
                    L.d(e.toString());
                    closeLoadingDialog();
                    showToast(R.string.cant_connect_to_serve);
                }
            }
        };
    }

    /**
     * DEFAULT is the email and password form; SSO reuses the username field for a domain and hides
     * the password.
     */
    private enum LoginMode {
        DEFAULT,
        SSO
    }
}
