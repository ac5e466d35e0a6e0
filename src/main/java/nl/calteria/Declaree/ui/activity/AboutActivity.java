/*
 * Shows the about screen: the app version, two tappable entries that open the privacy and
 * disclaimer URLs from string resources in a browser, and an up button in the action bar that
 * closes the screen.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.utils.ApplicationUtils;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.SpanUtils;

public class AboutActivity extends SyncHandleActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_about);

        initView();
        initActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionHandled = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            isActionHandled = true;
        }

        // Other menu items are reported as unhandled without being passed to
        // super.onOptionsItemSelected.
        return isActionHandled;
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through the switch and is ignored; initView registers this
        // listener only on these two views.
        switch (view.getId()) {
            case R.id.txtPrivacy:
                IntentUtils.openBrowser(this, Uri.parse(getString(R.string.privacy_url)));
                break;
            case R.id.txtDisclaimer:
                IntentUtils.openBrowser(this, Uri.parse(getString(R.string.disclaimer_url)));
                break;
        }
    }

    private void initView() {
        findViewById(R.id.txtPrivacy).setOnClickListener(this);
        findViewById(R.id.txtDisclaimer).setOnClickListener(this);

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        // append keeps the label text from the layout and adds a space and the version name after
        // it.
        txtVersion.append(" " + ApplicationUtils.getVersionName(this));
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title is styled text that SpanUtils builds from the about string and the text_big
        // dimension.
        setTitle(SpanUtils.createSizeSpan(this, R.string.about, R.dimen.text_big));
    }
}
