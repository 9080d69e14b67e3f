package fr.zenrevan.nrjcore.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;

/**
 * Vertical index of labels "#" (hidden unless setHasNumeric) and A to Z. Touching or sliding
 * over a label hands that label's TextView to the label click listener; isDown is true while the
 * bar is touched.
 */
public class AlphabetBar extends LinearLayout {

	private static final String NUMERIC_LABEL = "#";

	public boolean isDown = false;

	private View.OnClickListener mLabelClickListener;
	private TextView mNumericLabel;
	private TextView mSelectedLabel;
	private TextView mLastTouchedLabel;

	public AlphabetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mNumericLabel = addLabel(NUMERIC_LABEL);
		mNumericLabel.setVisibility(View.GONE);
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			addLabel(String.valueOf(letter));
		}
	}

	private TextView addLabel(String text) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.LTGRAY);
		addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		return label;
	}

	/**
	 * Only stores the listener, so it may be called from any thread.
	 */
	public void setLabelClickListener(View.OnClickListener listener) {
		mLabelClickListener = listener;
	}

	public void setHasNumeric(boolean hasNumeric) {
		mNumericLabel.setVisibility(hasNumeric ? View.VISIBLE : View.GONE);
	}

	/**
	 * Highlights the label of the letter; anything that is not a letter A to Z selects "#".
	 */
	public void setSelected(String letter) {
		String text = letter.toUpperCase();
		if (text.length() != 1 || text.charAt(0) < 'A' || text.charAt(0) > 'Z') {
			text = NUMERIC_LABEL;
		}
		for (int i = 0; i < getChildCount(); i++) {
			TextView label = (TextView) getChildAt(i);
			if (text.equals(label.getText().toString())) {
				// Restyling the selected label again would relayout the bar on every scroll callback
				if (label == mSelectedLabel) {
					return;
				}
				if (mSelectedLabel != null) {
					mSelectedLabel.setTextColor(Color.LTGRAY);
					mSelectedLabel.setTypeface(Typeface.DEFAULT);
				}
				label.setTextColor(Color.WHITE);
				label.setTypeface(Typeface.DEFAULT_BOLD);
				mSelectedLabel = label;
			}
		}
	}

	/**
	 * Letter height = bar height / alphabet_bar_text_size_ratio
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float textSize = h / (float) getResources().getInteger(R.integer.alphabet_bar_text_size_ratio);
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				isDown = true;
				TextView label = labelAt((int) event.getY());
				// Sliding over a label fires once per label
				if (label != null && label != mLastTouchedLabel && mLabelClickListener != null) {
					mLabelClickListener.onClick(label);
				}
				mLastTouchedLabel = label;
				break;
			default:
				isDown = false;
				mLastTouchedLabel = null;
				break;
		}
		return true;
	}

	private TextView labelAt(int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && y >= child.getTop() && y < child.getBottom()) {
				return (TextView) child;
			}
		}
		return null;
	}
}
