/*
 * Lets the user send a stored report to an approver by email, with an optional CC and message, and
 * a signature checkbox when the settings require one. onCreate loads the report named by the
 * intent's id. initView then fills the To field from the report's approver, or from the user's
 * default submit-to, or shows a dialog whose OK closes the screen. The submit menu item checks the
 * fields in a fixed order and posts through HttpRequest. On success, or on an empty reply that is
 * treated as success, it sets RESULT_OK and finishes. initView sets mToEmail and mOriginalToEmail,
 * and the submit step reads them to choose the address it sends.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.ReportDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Approver;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.ui.dialog.MessageDialog;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.SpanUtils;
import nl.calteria.Declaree.utils.log.L;

import org.acra.ACRA;
import org.json.JSONObject;

public class SubmitReportActivity extends SyncHandleActivity implements MessageDialog.MessageDialogListener {

    /**
     * Request code for callers that start this screen for a result.
     */
    public static final int REQUEST_CODE = 5231;
    public static final String EXTRA_REPORT_ID = "extra_report_id";

    /**
     * Loaded in initData; initView reads its approver without a null check.
     */
    Report mReport;

    /**
     * mToEmail is the address actually sent. mOriginalToEmail holds the display name prefilled in
     * the To field and is used only to detect whether the user edited that field.
     */
    String mToEmail;
    String mOriginalToEmail;

    /**
     * initData must run before initView, because initView reads mReport.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_submit_report);

        initActionBar();
        initData();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes without calling setResult, so the caller receives Android's default
                // RESULT_CANCELED.
                finish();
                break;

            case R.id.menuSubmit:
                onMenuSubmitClicked();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The no-approver dialog from showNoUserToSubmitDialog is the only dialog shown here, so its
     * OK closes the screen.
     */
    @Override
    public void onPositiveButtonClick(MessageDialog dialogFragment) {
        dialogFragment.dismissAllowingStateLoss();

        finish();
    }

    @Override
    public void onNegativeButtonClick(MessageDialog dialogFragment) {
        dialogFragment.dismissAllowingStateLoss();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setTitle(SpanUtils.createSizeSpan(this, R.string.submit_report, R.dimen.text_big));
    }

    private void initData() {
        long reportId = getIntent().getLongExtra(EXTRA_REPORT_ID, -1);
        mReport = ReportDAO.getReportById(reportId);
    }

    private void initView() {

        Approver toUser = mReport.getApprover();

        // Falls back to the user's default submit-to when the report has no approver.
        if (Approver.isEmpty(toUser)) {
            Context context = getBaseContext();
            User user = Preferences.getUser(context);
            toUser = user.getSubmitTo();
        }

        // Without a username the dialog is shown, and the fields, watchers and email values are
        // left unset.
        if (toUser == null || TextUtils.isEmpty(toUser.getUsername())) {
            showNoUserToSubmitDialog();

            return;
        }

        // The field shows the display name while the email is what gets sent. onMenuSubmitClicked
        // compares the field with mOriginalToEmail to choose between them.
        mToEmail = toUser.getEmail();
        mOriginalToEmail = toUser.getDisplayName();

        String text = toUser.getDisplayName();

        EditText editEmail = (EditText) findViewById(R.id.editEmail);
        editEmail.setText(text !=null ? text : "");

        EditText editCC = (EditText) findViewById(R.id.editCC);
        // Both watchers clear an error set by validation once the user edits that field.
        editCC.addTextChangedListener(getTextWatcher(editCC));
        editEmail.addTextChangedListener(getTextWatcher(editEmail));

        Context context = getBaseContext();
        Settings settings = Preferences.getSettings(context);


        // A fixed manager makes the field read-only, so it keeps the display name and mToEmail is
        // always sent.
        if (settings.isManagerFixed()) {
            editEmail.setEnabled(false);
        }

        CheckBox checkBox = (CheckBox) findViewById(R.id.signature);
        if (!settings.isSignatureRequired()) {
            // INVISIBLE rather than GONE, so the checkbox keeps its layout space.
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks run in order: network, To address, not the user's own username, CC format, then
     * signature. The first failure shows an error and returns before any request is made.
     */
    private void onMenuSubmitClicked() {
        if (!NetworkUtils.isOn(getBaseContext())) {
            showToast(R.string.no_internet);

            return;
        }
        // get text /////////////////////////
        EditText editTo = ((EditText) findViewById(R.id.editEmail));
        EditText editCC = ((EditText) findViewById(R.id.editCC));
        EditText editMessage = ((EditText) findViewById(R.id.editMessage));
        CheckBox checkBox = (CheckBox) findViewById(R.id.signature);

        String strTo = editTo.getText().toString().trim();
        String strCC = editCC.getText().toString().trim();
        String strMessage = editMessage.getText().toString().trim();

        // If the field still holds the prefilled display name, the stored email is sent. If the
        // user typed something else, the typed text is sent and must pass the email pattern below.
        String toEmail = mToEmail;
        if(!strTo.equals(mOriginalToEmail)){
            toEmail = strTo;
        }
        // check to email //////////////////////////
        if (toEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(toEmail).matches()) {
            editTo.setError(getString(R.string.enter_correct_email));

            return;
        }

        Credentials credentials = Preferences.getCredentials(getBaseContext());
        User user = Preferences.getUser(getBaseContext());

        // Compares the raw To text, not toEmail, with the signed-in username.
        if (user.getUsername() != null && user.getUsername().equals(strTo)) {

            editTo.setError(getString(R.string.You_are_not_allowed));
            return;
        }

        // check email CC section /////////////////////////
        if (!strCC.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(strCC).matches()) {
            editCC.setError(getString(R.string.enter_correct_email));

            return;
        }

        // check signature
        Settings settings = Preferences.getSettings(getBaseContext());

        if (settings.isSignatureRequired() && !checkBox.isChecked()) {
            checkBox.setError(getString(R.string.signature_is_required));

            return;
        }
        // submit report
        JSONObject jsonSubmitBody = JsonConverter.newSubmitBody(toEmail, strCC, strMessage);
        HttpRequest.make(getBaseContext()).submitReport(credentials.getToken(), user , jsonSubmitBody
                , mReport.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                L.i("response - " + response);

                showToast(R.string.report_submitted);

                setResult(RESULT_OK);
                finish();
            }
        }
        , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.v("error - " + error);

                NetworkResponse response = error.networkResponse;

                // An error with no network response whose message reports input ending at
                // character 0 means the body was empty and could not be parsed as JSON. It is
                // treated as a successful submit.
                if (error != null && response == null && error.getMessage() != null
                        && error.getMessage().contains("End of input at character 0 of")) {

                    L.v("got status 204 which is OK");

                    showToast(R.string.report_submitted);

                    setResult(RESULT_OK);
                    finish();
                } else if (response != null && response.statusCode == 403) {
                    showToast(R.string.Report_already_submitted);
                    L.v("report was already submitted");

                    finish();
                } else {
                    // The generic toast appears only when checkSSLConnectionError returns false,
                    // but every error reaching this branch is passed to the ACRA error reporter.
                    if (!checkSSLConnectionError(error)) {
                        showToast(R.string.problem_occurred);
                    }

                    ACRA.getErrorReporter().handleException(error);
                }
            }
        });
    }

    /**
     * Reached from onCreate through initView. commitAllowingStateLoss lets the dialog be added
     * even if the state has already been saved. The dialog has only a positive button.
     */
    private void showNoUserToSubmitDialog() {
        DialogFragment dialogFragment = new MessageDialog.Builder()
                .setTitle(getString(R.string.manager_not_set_message))
                .setMessage(getString(R.string.no_user_to_submit_message))
                .setPositiveButton(getString(R.string.ok))
                .build();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialogFragment, "MessageDialog");
        ft.commitAllowingStateLoss();
    }

    private void showToast(int id) {
        SpanToast.showText(this, id);
    }

    /**
     * Each watcher is bound to one field and only clears that field's error after a change.
     */
    private TextWatcher getTextWatcher(final EditText editText) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText.setError(null);

            }
        };
    }
}
