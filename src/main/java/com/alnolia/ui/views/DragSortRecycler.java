/*
 * Lets the user reorder RecyclerView rows by dragging a handle, working both as an item decoration
 * that hides the dragged row and paints its floating copy, and as an item touch listener that
 * drives the gesture. A down event on a handle runs startDrag, which takes a snapshot of the row
 * and records where the finger is. Move events shift the copy's bounds and call autoScroll. Up
 * works out the source and target positions, clears the drag and then reports them.
 * selectedPosition alone marks a running drag, and every way out of a drag goes through endDrag,
 * which releases the hidden view, the bitmap and any posted scroll step together.
 */
package com.alnolia.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reorders the rows of a RecyclerView by dragging. A touch on a row's handle view starts a drag:
 * the row is hidden in place and a copy of it, drawn over the list, follows the finger. Near the
 * top or bottom edge the list scrolls. On release the listener hears the row's adapter position
 * and the position of the row under the copy's middle; it moves the data itself.
 *
 * Add it to the list as an item decoration and as an item touch listener, and set getScrollListener
 * as the list's scroll listener.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

	/**
	 * Receives the dragged row's adapter position and the position worked out from the copy's
	 * middle; the two are equal when the row is dropped where it started, and the adapter is never
	 * changed here.
	 */
	public interface OnItemMovedListener {
		public void onItemMoved(int from, int to);
	}

	/**
	 * The band at each edge, as a fraction of the list's height, where a drag scrolls the list.
	 */
	private static final float AUTO_SCROLL_WINDOW = 0.1f;

	/**
	 * The largest scroll step, as a fraction of the dragged row's height, reached at the very edge.
	 */
	private static final float AUTO_SCROLL_SPEED = 0.25f;

	/**
	 * Alpha out of 255 for the paint that draws the floating copy, so the list shows faintly
	 * through it.
	 */
	private static final int FLOATING_ITEM_ALPHA = 200;

	/**
	 * Stays NO_ID until set, and startDrag refuses every touch while it does.
	 */
	private int viewHandleId = View.NO_ID;
	private OnItemMovedListener listenerItemMoved;

	/**
	 * The list of the latest drag, kept so that endDrag, autoScroll and getTargetPosition can
	 * reach it outside a touch callback; null before the first drag.
	 */
	private RecyclerView recyclerView;

	/**
	 * The adapter position of the dragged row, NO_POSITION when no drag runs.
	 */
	private int selectedPosition = RecyclerView.NO_POSITION;

	/**
	 * The view hidden while it shows the dragged row.
	 */
	private View hiddenView;

	/**
	 * Snapshot taken in startDrag and drawn by onDrawOver at floatingItemBounds, whose left and
	 * width stay those of the row while only its top moves.
	 */
	private Bitmap floatingItem;
	private Rect floatingItemBounds = new Rect();
	private Paint paintFloatingItem = new Paint();

	// The finger's height in the list and its distance from the copy's top
	private int fingerY;
	private int fingerOffsetY;

	/**
	 * Keeps runnableAutoScroll from being posted more than once per frame; cleared when it runs
	 * and in endDrag.
	 */
	private boolean isAutoScrollPosted;

	private Runnable runnableAutoScroll = new Runnable() {

		@Override
		public void run() {
			// Cleared before scrolling, so the scroll this step causes may post the next one.
			isAutoScrollPosted = false;
			autoScroll();
		}
	};

	/**
	 * Each scroll while dragging asks for the next step on the next frame, so the list keeps
	 * scrolling while the finger rests near an edge. It stops when the finger leaves the edge or the
	 * list cannot scroll further, since a scroll of nothing is not reported.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (isDragging() && !isAutoScrollPosted) {
				isAutoScrollPosted = true;
				recyclerView.postOnAnimation(runnableAutoScroll);
			}
		}
	};

	public DragSortRecycler() {
		// Set once, since the same paint draws every floating copy.
		paintFloatingItem.setAlpha(FLOATING_ITEM_ALPHA);
	}

	/**
	 * The id of the view inside a row that starts a drag. A handle that is not shown starts
	 * nothing.
	 */
	public void setViewHandleId(int viewHandleId) {
		this.viewHandleId = viewHandleId;
	}

	public void setOnItemMovedListener(OnItemMovedListener listenerItemMoved) {
		this.listenerItemMoved = listenerItemMoved;
	}

	public RecyclerView.OnScrollListener getScrollListener() {
		return scrollListener;
	}

	private boolean isDragging() {
		return selectedPosition != RecyclerView.NO_POSITION;
	}

	/**
	 * Keeps the dragged row hidden while the list lays out its rows. A recycled view that showed
	 * the dragged row is shown again when it is bound to another one.
	 */
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		// getItemOffsets runs for each child during layout, so it sees views being rebound; the
		// offsets themselves stay those of the base class and only visibility changes.
		if (isDragging() && parent.getChildAdapterPosition(view) == selectedPosition) {
			if (hiddenView != null && hiddenView != view) {
				hiddenView.setVisibility(View.VISIBLE);
			}
			view.setVisibility(View.INVISIBLE);
			hiddenView = view;
		} else if (view == hiddenView) {
			view.setVisibility(View.VISIBLE);
			hiddenView = null;
		}
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Null outside a drag, so nothing extra is drawn then.
		if (floatingItem != null) {
			c.drawBitmap(floatingItem, floatingItemBounds.left, floatingItemBounds.top, paintFloatingItem);
		}
	}

	/**
	 * With the list's support library, a touch listener that takes the gesture on ACTION_DOWN is
	 * asked again on the next event instead of receiving it in onTouchEvent, so events of a running
	 * drag are handled here too.
	 */
	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		// A new down first ends any drag that did not end through up or cancel, then tries to
		// start a fresh one.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (isDragging())
				endDrag();
			return startDrag(rv, e);
		}

		if (isDragging()) {
			// Returning true keeps the list from passing the event on to its rows.
			onTouchEvent(rv, e);
			return true;
		}

		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		if (!isDragging())
			return;

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The copy follows the finger, autoScroll may scroll one step, and invalidate redraws
			// the copy through onDrawOver.
			fingerY = (int) e.getY();
			updateFloatingItemBounds();
			autoScroll();
			rv.invalidate();
			break;

		case MotionEvent.ACTION_UP:
			fingerY = (int) e.getY();
			updateFloatingItemBounds();

			// Read before endDrag, which clears selectedPosition; the listener is called last, so
			// the drag is already over when it changes the adapter.
			int from = selectedPosition;
			int to = getTargetPosition();

			endDrag();

			if (listenerItemMoved != null)
				listenerItemMoved.onItemMoved(from, to);
			break;

		case MotionEvent.ACTION_CANCEL:
			// Cancel ends the drag without telling the listener, so the data keeps its order.
			endDrag();
			break;
		}
	}

	/**
	 * The drag starts its own gesture, so another listener or a parent asking the list not to
	 * intercept does not concern it.
	 */
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	/**
	 * Starts a drag when the touch is on the handle of a row. Returns whether it did.
	 */
	private boolean startDrag(RecyclerView rv, MotionEvent e) {
		// Every early false below leaves the touch to the list and its other listeners as usual.
		if (viewHandleId == View.NO_ID)
			return false;

		View itemView = rv.findChildViewUnder(e.getX(), e.getY());
		if (itemView == null)
			return false;

		View handle = itemView.findViewById(viewHandleId);
		if (handle == null || !handle.isShown())
			return false;

		// The handle's rectangle starts in its own coordinates and is moved into the list's, so it
		// can be tested against the touch, which is given in list coordinates.
		Rect handleBounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		rv.offsetDescendantRectToMyCoords(handle, handleBounds);
		if (!handleBounds.contains((int) e.getX(), (int) e.getY()))
			return false;

		int position = rv.getChildAdapterPosition(itemView);
		// A row that is not yet bound or laid out has no position or no size, and
		// Bitmap.createBitmap throws for a zero width or height.
		if (position == RecyclerView.NO_POSITION || itemView.getWidth() <= 0 || itemView.getHeight() <= 0)
			return false;

		recyclerView = rv;
		selectedPosition = position;

		floatingItem = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
		itemView.draw(new Canvas(floatingItem));

		floatingItemBounds.set(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
		fingerY = (int) e.getY();
		// Example: a row with top 300 touched at y 340 gives an offset of 40, so the copy's top
		// stays 40 above the finger.
		fingerOffsetY = fingerY - itemView.getTop();

		// INVISIBLE rather than GONE, so the row keeps its space and the other rows do not close
		// the gap.
		itemView.setVisibility(View.INVISIBLE);
		hiddenView = itemView;

		// The list's other touch listeners and its parents leave this gesture to the drag.
		rv.requestDisallowInterceptTouchEvent(true);
		rv.invalidate();
		return true;
	}

	private void endDrag() {
		selectedPosition = RecyclerView.NO_POSITION;
		// With the reference gone, onDrawOver draws no copy on the next frame.
		floatingItem = null;

		if (hiddenView != null) {
			hiddenView.setVisibility(View.VISIBLE);
			hiddenView = null;
		}

		if (recyclerView != null) {
			// Drops a pending scroll step, so no scroll happens after the drag.
			recyclerView.removeCallbacks(runnableAutoScroll);
			isAutoScrollPosted = false;
			recyclerView.invalidate();
		}
	}

	/**
	 * The copy keeps the finger where it first touched the row, and stays within the list.
	 */
	private void updateFloatingItemBounds() {
		int height = floatingItemBounds.height();
		int top = fingerY - fingerOffsetY;

		// Clamped to the bottom first and then the top, so in a list shorter than the row the copy
		// sits at 0. Example: list height 1000, row height 120, finger at 990 with offset 40 gives
		// top 950, clamped to 880.
		top = Math.min(top, recyclerView.getHeight() - height);
		top = Math.max(top, 0);

		floatingItemBounds.offsetTo(floatingItemBounds.left, top);
	}

	/**
	 * The adapter position of the row under the middle of the copy. Above or below every row, the
	 * nearest row's position; with no row, the dragged row's own.
	 */
	private int getTargetPosition() {
		int middle = floatingItemBounds.centerY();
		int target = selectedPosition;
		int distanceNearest = Integer.MAX_VALUE;

		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			int position = recyclerView.getChildAdapterPosition(child);

			if (position == RecyclerView.NO_POSITION)
				continue;

			// translationY is added so that rows still animating are judged where they are drawn.
			int top = child.getTop() + (int) child.getTranslationY();
			int bottom = child.getBottom() + (int) child.getTranslationY();

			if (middle >= top && middle < bottom)
				return position;

			// Below a row the distance is counted from its last pixel row, bottom minus one, to
			// match the half-open test above. Example: middle 500 and a row spanning 400 to 480
			// give 500 - 480 + 1 = 21.
			int distance = middle < top ? top - middle : middle - bottom + 1;
			if (distance < distanceNearest) {
				distanceNearest = distance;
				target = position;
			}
		}

		return target;
	}

	/**
	 * Scrolls one step when the finger is in the band at the top or bottom edge; the step grows
	 * as the finger nears the edge.
	 */
	private void autoScroll() {
		// Also reached from runnableAutoScroll after the drag may already have ended, hence the
		// check.
		if (!isDragging() || recyclerView == null)
			return;

		int height = recyclerView.getHeight();
		float window = height * AUTO_SCROLL_WINDOW;
		// At least one pixel, so very short rows still scroll.
		float maxStep = Math.max(1, floatingItemBounds.height() * AUTO_SCROLL_SPEED);

		// How deep the finger is in the band, from 0 at its inner side to 1 at the edge or beyond.
		float depth = 0;

		if (window > 0) {
			if (fingerY < window) {
				// Negative depth scrolls up. Example: height 1000 gives a band of 100; a finger at
				// 30 gives depth -0.7, and with a row 120 high maxStep is 30, so the step is -21.
				depth = -Math.min(1f, (window - fingerY) / window);
			} else if (fingerY > height - window) {
				depth = Math.min(1f, (fingerY - (height - window)) / window);
			}
		}

		int step = 0;
		if (depth != 0)
			step = (int) Math.signum(depth) * Math.max(1, (int) (maxStep * Math.abs(depth)));

		if (step != 0)
			recyclerView.scrollBy(0, step);
	}

}
