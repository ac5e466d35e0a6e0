/*
 * Lets a row view be dragged sideways and toggles its contents when the drag is released far
 * enough. Down stores the raw start point, move decides whether the drag counts as a swipe and
 * then moves the view with the finger, and up or cancel animates the view back to rest and clears
 * the swipe flag. The start point and the swipe flag live in fields that are shared across these
 * events.
 */
package nl.calteria.Declaree.ui.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import nl.calteria.Declaree.R;

public class LeftSwipeDetectorTouchListener implements View.OnTouchListener {

	private final int mAnimationTime;
	private boolean mIsSwiping;
	private int mSwipingSlop;
	private float downRawX, deltaRawX;
	private float downRawY, deltaRawY;
	private int mSlop;

	public LeftSwipeDetectorTouchListener(Context context) {
		mAnimationTime = 200;
		mSwipingSlop = 0;
		ViewConfiguration vc = ViewConfiguration.get(context);
		mSlop = vc.getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			// Returning false leaves the down event to the view, so taps and presses still work
			// until a swipe is detected.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			deltaRawX = event.getRawX() - downRawX;
			deltaRawY = event.getRawY() - downRawY;

			// A swipe starts once horizontal travel exceeds the touch slop and vertical travel is
			// under half of it; with a 16 px slop, dx 40 and dy 15 qualify because 15 < 20. The
			// signed slop stored below makes the translation start from zero at that point rather
			// than jump.
			if (Math.abs(deltaRawX) > mSlop  && Math.abs(deltaRawY) < Math.abs(deltaRawX) / 2) {
					mIsSwiping = true;
					mSwipingSlop = (deltaRawX > 0 ?  mSlop : -mSlop);
			}

			if (mIsSwiping) {
				view.setTranslationX(deltaRawX - mSwipingSlop);

				// Cancel the view's own touch handling while swiping
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
						(event.getActionIndex()
								<< MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				// The cancel copy drops the view's own pressed or click state, so the swipe does
				// not also count as a tap; the copy was obtained from the pool, so it is recycled.
				view.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			view.animate()
					.translationX(0)
					.alpha(1)
					.setDuration(mAnimationTime);
			mIsSwiping = false;
		}
		break;
		case MotionEvent.ACTION_UP: {
			deltaRawX = event.getRawX() - downRawX;
			// Only a swipe longer than a third of the width toggles the row, for example more than
			// 300 px on a 900 px row; shorter releases just snap back.
			if (Math.abs(deltaRawX) > view.getWidth() / 3 && mIsSwiping) {

				View btnDelete = view.findViewById(R.id.btnDelete);
				View txtUtrecht = view.findViewById(R.id.txtUtrecht);
				View txtLocationName = view.findViewById(R.id.txtLocationName);
				View txtVia = view.findViewById(R.id.txtVia);

				if (btnDelete.getVisibility() != View.VISIBLE) {
					btnDelete.setVisibility(View.VISIBLE);
					txtUtrecht.setVisibility(View.VISIBLE);
					txtLocationName.setVisibility(View.GONE);
					txtVia.setVisibility(View.GONE);
				} else {
					btnDelete.setVisibility(View.GONE);
					txtUtrecht.setVisibility(View.GONE);
					txtLocationName.setVisibility(View.VISIBLE);
					txtVia.setVisibility(View.VISIBLE);
				}
			}
			view.animate()
					.translationX(0)
					.alpha(1)
					.setDuration(mAnimationTime);

			mIsSwiping = false;
			break;
		}
		}
		return false;
	}
}
