/*
 * Everything happens in onLayout, driven by a content offset: gestures and the data observer only
 * change that offset or flag new data, then request a layout. onLayout clamps the offset, recycles
 * views that left either edge, appends views on the right until the width is covered, prepends on
 * the left, and places each child at its content x minus the offset. A fling runs in the Scroller,
 * and each layout while it is unfinished posts another, so the list keeps moving until it stops or
 * reaches an end.
 */
package fr.zenrevan.NRJTab.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontal list of the adapter's views, side by side from the left. Only the visible views are
 * attached; the others are recycled. It scrolls and flings with the finger, and a tap on a view
 * calls the item click listener with its position in the adapter.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// adapter position and content x of the first attached view
	private int mFirstPosition = 0;
	private int mFirstLeft = 0;
	// content x shown at the left edge, and its largest value once the last view is known
	private int mScrollX = 0;
	private int mMaxScrollX = Integer.MAX_VALUE;
	/**
	 * Set by setAdapter and the observer; the next onLayout then recycles every child and restarts
	 * at position 0, content x 0.
	 */
	private boolean mDataChanged = false;
	/**
	 * Views detached by recycle and by onMeasure, offered back to the adapter as convertView.
	 */
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes the down count as handled, so the rest of the gesture
				// reaches this view.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				getParent().requestDisallowInterceptTouchEvent(true);
				// A finger moving left gives a positive distanceX and a larger offset; clamping is
				// left to onLayout.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The bounds are 0 and mMaxScrollX, which stays Integer.MAX_VALUE until the last
				// item has been laid out.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Children follow adapter order from mFirstPosition: with first position
						// 4, child 2 is position 6.
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mDataChanged = true;
		mScrollX = 0;
		requestLayout();
	}

	/**
	 * This list has no selection.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the list is as high as its first view
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View child = obtainView(0);
			measureItem(child, 0);
			// Queued so the next obtainView reuses it instead of building a new view.
			mRecycled.add(child);
			int height = child.getMeasuredHeight();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			while (getChildCount() > 0) {
				recycle(0);
			}
			mDataChanged = false;
			mFirstPosition = 0;
			mFirstLeft = 0;
			mMaxScrollX = Integer.MAX_VALUE;
		}
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
		}
		// Clamping also stops the fling, or it would keep posting layouts past an end.
		if (mScrollX > mMaxScrollX) {
			mScrollX = mMaxScrollX;
			mScroller.forceFinished(true);
		}
		if (mScrollX < 0) {
			mScrollX = 0;
			mScroller.forceFinished(true);
		}
		int width = getWidth();
		// drop the views that left the screen
		while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= mScrollX) {
			mFirstLeft += getChildAt(0).getMeasuredWidth();
			mFirstPosition++;
			recycle(0);
		}
		int end = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			end += getChildAt(i).getMeasuredWidth();
		}
		// A last view starting at or past the right edge, offset plus width, is off screen after
		// scrolling back.
		while (getChildCount() > 0 && end - getChildAt(getChildCount() - 1).getMeasuredWidth() >= mScrollX + width) {
			end -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
		// add the views that came in, on the right then on the left
		while (end < mScrollX + width && mFirstPosition + getChildCount() < mAdapter.getCount()) {
			end += addItem(mFirstPosition + getChildCount(), -1);
		}
		if (mFirstPosition + getChildCount() >= mAdapter.getCount()) {
			// With the last item attached the content end is known: end 1000 in a 400 wide view
			// gives 600; narrower content gives 0.
			mMaxScrollX = Math.max(0, end - width);
			mScrollX = Math.min(mScrollX, mMaxScrollX);
		}
		// Each prepended view moves mFirstLeft back by its width until the left edge is covered or
		// position 0 is reached.
		while (mFirstLeft > mScrollX && mFirstPosition > 0) {
			mFirstPosition--;
			mFirstLeft -= addItem(mFirstPosition, 0);
		}
		int x = mFirstLeft - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Each posted layout advances the Scroller, so this drives the fling animation.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * Attaches the adapter's view at index, returns its width
	 */
	private int addItem(int position, int index) {
		View child = obtainView(position);
		// Index -1 appends, 0 prepends; addViewInLayout adds without requesting another layout
		// from inside onLayout.
		addViewInLayout(child, index, child.getLayoutParams(), true);
		measureItem(child, getHeight());
		return child.getMeasuredWidth();
	}

	private View obtainView(int position) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		return child;
	}

	/**
	 * Measures a view at its own width, within the given height (0: any height)
	 */
	private void measureItem(View child, int height) {
		LayoutParams params = child.getLayoutParams();
		// Only a fixed width is imposed; wrap or match width is measured unbounded, so
		// match-parent does not fill the list.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (height == 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			// Match-parent fills the given height; wrap-content may take up to it.
			heightSpec = MeasureSpec.makeMeasureSpec(height,
					params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void recycle(int index) {
		mRecycled.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// The detector sees every event, even ones a child consumed, so scrolls and item taps work
		// over touchable children.
		return mGestureDetector.onTouchEvent(event) || handled;
	}
}
