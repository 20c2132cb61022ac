/*
 * Tracks one gesture at a time. DOWN records the start and opens a VelocityTracker, and MOVE
 * becomes a swipe past touch slop, then drags and fades the view. UP either slides the view out or
 * snaps it back, and CANCEL snaps it back. A null tracker means no gesture is in progress: later
 * events are then ignored, and reset recycles it.
 */
package globe.trotter.graphics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user swipe a view away sideways. A drag past half its width, or a fast fling, slides
 * it off and then calls the callback; a shorter drag puts it back. Touches that never become a
 * swipe are left to the view, so its click still works.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(View view, Object token);
	}

	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private long mAnimationTime;

	private View mView;
	private Object mToken;
	private OnDismissCallback mCallback;

	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the platform minimum, so only a fast fling dismisses a short drag.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		mToken = token;
		mCallback = callback;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Read on every event, so the half-width threshold and the slide distance follow the
		// view's current size.
		int width = mView.getWidth();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// Not consumed: the view sees the press, and the click if no swipe follows.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null)
				break;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				// Keeps the parent from intercepting the rest of this gesture.
				mView.getParent().requestDisallowInterceptTouchEvent(true);
				// The view's own press is cancelled, so a swipe never clicks.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mView.setTranslationX(deltaX);
				// Opacity reaches zero at half the width: a 100 px drag on a 400 px view gives 1 -
				// 200/400 = 0.5.
				mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null)
				break;
			boolean swiped = mSwiping;
			if (mSwiping) {
				float delta = event.getRawX() - mDownX;
				mVelocityTracker.addMovement(event);
				// Velocities are in pixels per second, capped at the platform maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean right = delta > 0;
				// A drag past half the width always dismisses. Otherwise a fling must be fast
				// enough, more horizontal than vertical, and in the drag's direction, so a flick
				// back toward the start keeps the view.
				if (Math.abs(delta) > width / 2) {
					dismiss = true;
				} else if (Math.abs(velocityX) >= mMinFlingVelocity && absVelocityY < Math.abs(velocityX)
						&& (velocityX > 0) == right) {
					dismiss = true;
				}
				if (dismiss) {
					mView.animate().translationX(right ? width : -width).alpha(0).setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									// Runs only after the slide-out ends; the view is left
									// translated and transparent.
									mCallback.onDismiss(mView, mToken);
								}
							});
				} else {
					mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
				}
			}
			reset();
			// True only when a swipe happened, so a plain tap's UP reaches the view and clicks it.
			return swiped;

		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null)
				break;
			if (mSwiping)
				mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			reset();
			break;
		}
		return false;
	}

	private void reset() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownX = 0;
		mSwiping = false;
	}
}
