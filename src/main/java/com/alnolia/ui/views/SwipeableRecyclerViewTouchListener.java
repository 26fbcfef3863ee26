/*
 * Tracks one touch at a time on a row that may be swiped, and turns it into a sideways drag, a
 * dismissal or a slide back. handleTouchEvent serves both the intercept and the touch calls. Down
 * picks the row and starts a VelocityTracker; move decides after the slop whether the gesture is
 * sideways, then moves and fades the row; up chooses between dismiss and slideBack. Tracking state
 * lives in the down fields and is cleared by resetTracking at the end of each gesture, while
 * swipedView outlives the gesture until resetSwipe.
 */
package com.alnolia.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row of a RecyclerView be swiped sideways. The row follows the finger and fades; released
 * past half the row's width, or flung sideways, it slides out and the listener hears which way.
 * Otherwise it slides back.
 *
 * A row that slid out stays out, and the list never removes it: the listener decides what happens
 * and calls resetSwipe to bring the row back. A row still out when the next touch starts is brought
 * back then.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

	/**
	 * Only one of the two dismissal methods is called per swipe, and only after the slide-out
	 * animation has ended.
	 */
	public interface SwipeListener {
		/**
		 * Asked with the adapter position of the row under the finger when a touch starts.
		 */
		boolean canSwipe(int position);

		/**
		 * Called once the row has slid out. The array holds the row's adapter position.
		 */
		void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

		/**
		 * Same contract as the left case, for a row that slid out to the right.
		 */
		void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);
	}

	/**
	 * The fraction of the row's width that a release must pass to dismiss the row.
	 */
	private static final float DISMISS_FRACTION = 0.5f;

	private RecyclerView recyclerView;
	private SwipeListener listener;

	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * The platform's short animation duration in milliseconds, used by every slide.
	 */
	private long animationTime;

	// The touch being tracked: its row, the row's position and where it started
	private View downView;
	private int downPosition = RecyclerView.NO_POSITION;
	private float downX;
	private float downY;
	/**
	 * Obtained when a down is accepted and recycled in resetTracking; null whenever downView is
	 * null.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Set once the finger has moved sideways past the touch slop; the row then follows it, offset
	 * by the slop so that it does not jump.
	 */
	private boolean swiping;
	/**
	 * Example: a slop of 8 and a finger 20 to the right give a translation of 12, so the row
	 * starts moving from where it is.
	 */
	private int swipingSlop;

	/**
	 * The row that slid out, kept until resetSwipe brings it back.
	 */
	private View swipedView;

	public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, SwipeListener listener) {
		this.recyclerView = recyclerView;
		this.listener = listener;

		ViewConfiguration configuration = ViewConfiguration.get(recyclerView.getContext());
		touchSlop = configuration.getScaledTouchSlop();
		// A fling must be clearly faster than a scroll to dismiss a row.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		animationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * Slides the row that was swiped out back into place. Does nothing when no row is out.
	 */
	public void resetSwipe() {
		if (swipedView != null) {
			// The listener is cleared, so sliding the row back reports nothing.
			swipedView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
			swipedView = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// True only while swiping, so the list sends the later events of a swipe to onTouchEvent.
		return handleTouchEvent(e);
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		handleTouchEvent(e);
	}

	/**
	 * A row's child, or another touch listener starting its own gesture, asks the list not to
	 * intercept; a touch not yet swiping is then given up.
	 */
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// A swipe already under way keeps its row; only a touch still waiting to decide is
		// dropped.
		if (disallowIntercept && !swiping) {
			resetTracking();
		}
	}

	/**
	 * Returns true while the row is being swiped, so that the list takes the gesture from its rows
	 * and does not scroll.
	 */
	private boolean handleTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// Each new touch starts clean: leftover tracking is recycled, and a row that is still
			// out slides back.
			resetTracking();
			resetSwipe();

			View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (child != null) {
				int position = recyclerView.getChildAdapterPosition(child);
				if (position != RecyclerView.NO_POSITION && listener.canSwipe(position)) {
					downView = child;
					downPosition = position;
					downX = e.getX();
					downY = e.getY();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(e);
				}
			}
			// Down is never intercepted, so rows still get taps and long presses.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			if (downView == null)
				return false;

			// A list already scrolling vertically keeps the gesture.
			if (!swiping && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
				resetTracking();
				return false;
			}

			velocityTracker.addMovement(e);
			float deltaX = e.getX() - downX;
			float deltaY = e.getY() - downY;

			// Sideways means past the slop horizontally and less than half as much vertically.
			// Example: slop 8 and deltaX 20 start a swipe with deltaY 9, but not with deltaY 11.
			if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				swiping = true;
				swipingSlop = deltaX > 0 ? touchSlop : -touchSlop;
				// Parents such as a pager must not take the sideways gesture away.
				recyclerView.requestDisallowInterceptTouchEvent(true);
			}

			if (swiping) {
				// At least 1, so the alpha division stays finite for a row that has not been
				// measured.
				int width = Math.max(1, downView.getWidth());
				downView.setTranslationX(deltaX - swipingSlop);
				// Alpha falls linearly to 0 after a full row width of travel and is clamped to
				// 0..1. Example: width 400 and deltaX -100 give 0.75.
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / width)));
				return true;
			}
			return false;
		}

		case MotionEvent.ACTION_UP: {
			if (downView == null)
				return false;

			boolean wasSwiping = swiping;

			if (swiping) {
				velocityTracker.addMovement(e);
				// 1000 makes the velocity pixels per second, the unit of the fling limits.
				velocityTracker.computeCurrentVelocity(1000);

				float deltaX = e.getX() - downX;
				float velocityX = velocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());

				boolean dismiss = false;
				boolean dismissRight = false;

				// Example: a row 400 wide dragged 210 to the right is past 200 and dismisses to
				// the right whatever the speed.
				if (Math.abs(deltaX) > downView.getWidth() * DISMISS_FRACTION) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX) {
					// A fling dismisses only in the direction the row was already dragged.
					dismiss = (velocityX < 0) == (deltaX < 0);
					dismissRight = velocityX > 0;
				}

				if (dismiss) {
					dismiss(downView, downPosition, dismissRight);
				} else {
					slideBack(downView);
				}
			}

			resetTracking();
			// True only for a swipe, so the up of a tap still reaches the row.
			return wasSwiping;
		}

		case MotionEvent.ACTION_CANCEL: {
			// A touch that never started swiping did not move its row, so there is nothing to
			// animate.
			if (downView != null && swiping) {
				slideBack(downView);
			}
			resetTracking();
			return false;
		}
		}

		// Other actions, such as a second pointer, keep the current answer.
		return swiping;
	}

	/**
	 * Slides the row out of the list's side and, once it is out, tells the listener. The row is
	 * kept for resetSwipe before the listener hears, so that it may bring the row back at once.
	 */
	private void dismiss(final View view, final int position, final boolean right) {
		int width = view.getWidth();

		view.animate().translationX(right ? width : -width).alpha(0).setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						// Removes this adapter, so later animations on the same view do not call
						// it again.
						view.animate().setListener(null);
						swipedView = view;

						if (right)
							listener.onDismissedBySwipeRight(recyclerView, new int[] { position });
						else
							listener.onDismissedBySwipeLeft(recyclerView, new int[] { position });
					}
				});
	}

	private void slideBack(View view) {
		view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
	}

	/**
	 * swipingSlop and the down coordinates are left as they are; each new gesture sets them again
	 * before using them.
	 */
	private void resetTracking() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		downView = null;
		downPosition = RecyclerView.NO_POSITION;
		swiping = false;
	}

}
