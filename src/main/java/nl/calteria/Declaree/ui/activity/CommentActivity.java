/*
 * Shows the comment passed in EXTRAS_COMMENT in a window pinned to the top of the screen and
 * stretched to the display width, then closes itself after DELAY_BEFORE_FINISH, five seconds. The
 * timer runs on a static Handler with a runnable that holds the activity only through a
 * WeakReference.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import nl.calteria.Declaree.R;

public class CommentActivity extends SyncHandleActivity {
    public static final String EXTRAS_COMMENT = "EXTRAS_COMMENT";

    private static final long DELAY_BEFORE_FINISH = 5000; //5 sec
    /**
     * Static, so one Handler is shared by every instance; whatever a pending post holds stays
     * reachable, which is why the runnable keeps only a WeakReference.
     */
    private static final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alignActivityTop();
        setContentView(R.layout.ac_comment);
        initView();

        startFinishTimer();
    }

    private static class FinishActivityRunnable implements Runnable {
        private WeakReference<Activity> weakReference;

        public FinishActivityRunnable(WeakReference<Activity> weakReference) {
            this.weakReference = weakReference;
        }

        @Override
        public void run() {
            Activity activity = weakReference.get();
            // Nothing happens if the activity has already been collected or is already closing,
            // for example because the user left it.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    // ***************************************************
    // Main functionality
    // ***************************************************
    private void startFinishTimer() {
        handler.postDelayed(new FinishActivityRunnable(new WeakReference<Activity>(this)), DELAY_BEFORE_FINISH);
    }

    private void alignActivityTop() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        getWindow().setAttributes(params);
    }

    @SuppressWarnings("deprecation")
    private int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    private void initView() {
        View rootView = findViewById(R.id.rootView);
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        // Sets the root view to the full display width in pixels; this relies on the layout params
        // the root view gets from setContentView.
        layoutParams.width = getDisplayWidth();
        rootView.setLayoutParams(layoutParams);

        String comment = getIntent().getStringExtra(EXTRAS_COMMENT);
        TextView txtComment = (TextView) findViewById(R.id.txtComment);
        txtComment.setText(comment);
    }
}
