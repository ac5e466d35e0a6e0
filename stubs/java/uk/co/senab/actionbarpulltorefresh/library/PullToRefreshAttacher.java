// Stands in for PullToRefreshAttacher of the ActionBar-PullToRefresh library, whose served 0.5
// lacks get(Activity) and addRefreshableView. Only the members this app uses: a downward pull that
// starts at the top of the list calls the listener, and the refreshing state shows as a thin
// progress bar along the top of the activity's content.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    private static final Map<Activity, PullToRefreshAttacher> sAttachers = new WeakHashMap<>();

    private final ProgressBar mProgressBar;
    private boolean mIsRefreshing;

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    /**
     * One attacher per activity; call it after setContentView, because the progress bar is added
     * to the content view.
     */
    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = sAttachers.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            sAttachers.put(activity, attacher);
        }
        return attacher;
    }

    private PullToRefreshAttacher(Activity activity) {
        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(mProgressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * A drag downwards of more than a quarter of the view's height, started while the view is
     * scrolled to its top, sets the refreshing state and calls the listener. The touches still
     * reach the view, so it scrolls as usual.
     */
    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean mIsPulling;
            private float mStartY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsPulling = isAtTop(view);
                        mStartY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsPulling && !mIsRefreshing && event.getY() - mStartY > view.getHeight() / 4f) {
                            mIsPulling = false;
                            setRefreshing(true);
                            listener.onRefreshStarted(view);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIsPulling = false;
                        break;
                }
                return false;
            }
        });
    }

    public void setRefreshing(boolean refreshing) {
        mIsRefreshing = refreshing;
        mProgressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private static boolean isAtTop(View view) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            return list.getFirstVisiblePosition() == 0
                    && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
        }
        return view.getScrollY() <= 0;
    }
}
