/*
 * Lays out two children along one axis from a single opening fraction. onLayout fixes the handle's
 * closed and open coordinates, and positionChildren interpolates between them, keeping the content
 * against the handle. Taps, drags and the mask all end in setOpening, directly or through moveTo's
 * animator. setOpening clamps the fraction, shows or hides the mask and repositions the children.
 * onInterceptTouchEvent records the press state that onTouchEvent later reads, and the handle and
 * content views must be found in onFinishInflate because measuring and layout use them.
 */
package fr.zenrevan.nrjcore.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import fr.zenrevan.nrjcore.R;

/**
 * Drawer whose content slides in from one side of its bounds, led by its handle. The handle opens
 * and closes it with a tap (allowSingleTap, animated if animateOnClick) or a drag. bottomOffset
 * moves the closed handle, topOffset is the space the open drawer leaves free. The children are
 * the views named by the handle and content attributes.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	// values of the direction enum in attrs.xml
	private static final int TOP_TO_BOTTOM = 0;
	/**
	 * BOTTOM_TO_TOP is the default. Any value other than these three is laid out horizontally and
	 * not inverted.
	 */
	private static final int BOTTOM_TO_TOP = 1;
	private static final int LEFT_TO_RIGHT = 2;

	/**
	 * Milliseconds for every animated move, whatever the distance to cover.
	 */
	private static final int ANIMATION_DURATION = 250;

	private final boolean mVertical;
	// true when the handle follows the content (top to bottom, left to right)
	private final boolean mInverted;
	private final int mHandleId;
	private final int mContentId;
	private final int mBottomOffset;
	private final int mTopOffset;
	private final boolean mAllowSingleTap;
	private final boolean mAnimateOnClick;
	/**
	 * A press must travel farther than this along the axis before it counts as a drag.
	 */
	private final int mTouchSlop;

	private View mHandle;
	private View mContent;
	private View mMaskView;

	// 0 closed, 1 open
	private float mOpening = 0f;
	// handle positions along the axis, set by onLayout
	private int mClosedPosition;
	private int mOpenPosition;

	/**
	 * Press state, set on ACTION_DOWN in onInterceptTouchEvent and read by onTouchEvent.
	 */
	private boolean mTracking;
	private boolean mMoved;
	private float mDownCoord;
	private float mDownOpening;
	/**
	 * Running animation, if any. It is cancelled before any new move or drag step so two updates
	 * never fight over mOpening.
	 */
	private ValueAnimator mAnimator;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		int direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, BOTTOM_TO_TOP);
		mVertical = direction == TOP_TO_BOTTOM || direction == BOTTOM_TO_TOP;
		mInverted = direction == TOP_TO_BOTTOM || direction == LEFT_TO_RIGHT;
		mHandleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		// getDimension converts to pixels and the cast truncates.
		mBottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
		mTopOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
		mAllowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
		mAnimateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The mask is shown while the drawer is not closed; a tap on it closes the drawer.
	 */
	public void setMaskView(View maskView) {
		mMaskView = maskView;
		mMaskView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				moveTo(0f, mAnimateOnClick);
			}
		});
		// Applies the current state to the new mask at once, so the mask stays hidden while the
		// drawer is closed.
		setOpening(mOpening);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both ids must name child views, because onMeasure and onLayout use these views without
		// null checks.
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
		if (mVertical) {
			// Content fills the axis minus the handle and topOffset, floored at 0. For example,
			// height 800, handle 60 and topOffset 40 give 700.
			int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		} else {
			int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth() - mTopOffset);
			mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int length = mVertical ? b - t : r - l;
		int handleLength = mVertical ? mHandle.getMeasuredHeight() : mHandle.getMeasuredWidth();
		// Vertical bottom-to-top example with length 800, handle 60 and both offsets 0: closed
		// 740, open 0. Top-to-bottom with topOffset 40: closed 0, open 700.
		mClosedPosition = mInverted ? -mBottomOffset : length - handleLength + mBottomOffset;
		mOpenPosition = mInverted ? length - handleLength - mTopOffset : mTopOffset;
		positionChildren();
	}

	/**
	 * Places the handle between its closed and open positions, and the content against it.
	 */
	private void positionChildren() {
		int cross = mVertical ? getWidth() : getHeight();
		int handleLength = mVertical ? mHandle.getMeasuredHeight() : mHandle.getMeasuredWidth();
		int handleCross = mVertical ? mHandle.getMeasuredWidth() : mHandle.getMeasuredHeight();
		int contentLength = mVertical ? mContent.getMeasuredHeight() : mContent.getMeasuredWidth();
		// Linear interpolation. Closed 740, open 40 and opening 0.5 give 390.
		int handlePosition = Math.round(mClosedPosition + (mOpenPosition - mClosedPosition) * mOpening);
		// Inverted content ends where the handle starts. Otherwise it begins just past the handle,
		// at 450 in the example above.
		int contentPosition = mInverted ? handlePosition - contentLength : handlePosition + handleLength;
		// Centres the handle across the axis, while the content spans the full cross size.
		int handleCrossPosition = (cross - handleCross) / 2;
		if (mVertical) {
			mHandle.layout(handleCrossPosition, handlePosition, handleCrossPosition + handleCross, handlePosition + handleLength);
			mContent.layout(0, contentPosition, cross, contentPosition + contentLength);
		} else {
			mHandle.layout(handlePosition, handleCrossPosition, handlePosition + handleLength, handleCrossPosition + handleCross);
			mContent.layout(contentPosition, 0, contentPosition + contentLength, cross);
		}
		invalidate();
	}

	private void setOpening(float opening) {
		// Clamped, so drags past either end stop at closed or fully open.
		mOpening = Math.max(0f, Math.min(1f, opening));
		if (mMaskView != null) {
			mMaskView.setVisibility(mOpening > 0f ? View.VISIBLE : View.GONE);
		}
		// Before the first layout the positions are unset. Only the value is stored, and onLayout
		// places the children later.
		if (getWidth() > 0) {
			positionChildren();
		}
	}

	private void moveTo(float opening, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		if (!animate) {
			setOpening(opening);
			return;
		}
		// Starts from the current fraction, so a move interrupted midway continues smoothly.
		mAnimator = ValueAnimator.ofFloat(mOpening, opening);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpening((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private float coord(MotionEvent event) {
		return mVertical ? event.getY() : event.getX();
	}

	/**
	 * A press on the handle is followed; once it moves past the touch slop, the drawer takes the
	 * events from the handle's own views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Rect frame = new Rect();
			mHandle.getHitRect(frame);
			// Only presses inside the handle's hit rectangle are followed; all others leave
			// mTracking false.
			mTracking = frame.contains((int) event.getX(), (int) event.getY());
			mMoved = false;
			mDownCoord = coord(event);
			mDownOpening = mOpening;
			// Returning false lets the handle's own views still receive the press.
			return false;
		}
		return mTracking && event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(coord(event) - mDownCoord) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Presses outside the handle are refused, so they pass on to other views.
		if (!mTracking) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Once set, mMoved stays true until the next press.
				if (Math.abs(coord(event) - mDownCoord) > mTouchSlop) {
					mMoved = true;
				}
				// Equal positions would divide by zero.
				if (mMoved && mOpenPosition != mClosedPosition) {
					if (mAnimator != null) {
						mAnimator.cancel();
					}
					// Pixel travel over the span. With closed 740 and open 40 the span is −700, so
					// a finger moving up 350 px from opening 0 gives 0.5.
					setOpening(mDownOpening + (coord(event) - mDownCoord) / (mOpenPosition - mClosedPosition));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				if (mMoved) {
					// A drag snaps to the nearer end; exactly 0.5 opens.
					moveTo(mOpening >= 0.5f ? 1f : 0f, true);
				} else if (mAllowSingleTap && event.getActionMasked() == MotionEvent.ACTION_UP) {
					// A tap toggles: a drawer at least half open closes, otherwise it opens.
					// ACTION_CANCEL without a drag does nothing.
					moveTo(mOpening >= 0.5f ? 0f : 1f, mAnimateOnClick);
				}
				break;
			default:
				break;
		}
		return true;
	}
}
