/*
 * Shows the logs layout under an action bar whose home button closes the screen.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.utils.SpanUtils;

public class LogsActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs_activity);
        initActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so they are not reported as consumed.
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Enabling the home button and its up arrow is what makes android.R.id.home arrive in
        // onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(SpanUtils.createSizeSpan(this, R.string.activity_logs, R.dimen.text_big));
    }
}
