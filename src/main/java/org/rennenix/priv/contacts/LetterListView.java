/*
 * Draws a vertical index bar of ★ followed by A–Z and #, and turns touches on it into letter
 * selections for a LetterChangedListener. A press starts in dispatchTouchEvent, which reports each
 * touched letter until release or cancel. idx holds the highlighted row and is shared by touch,
 * onScrollSelect, dissmissPoint and onDraw. Touch handling and drawing both split the height into
 * equal rows, one per letter.
 */
package org.rennenix.priv.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.rennenix.priv.R;

public class LetterListView extends View {
	private LetterChangedListener mLetterChangedListener = null;
	private Paint mPaint = new Paint();
	private Paint letterPaint = new Paint();
	private boolean mClicked = false;
	private int mSelectedTextColor = -1;
	private int mTextColor;
	private String[] mLetters;// 字母表

	/**
	 * Index into mLetters of the highlighted row; it starts at 0.
	 */
	int idx;
	private Bitmap mBGBitmap;
	/**
	 * Pixel offset that touch mapping subtracts from y and drawing adds to the first baseline.
	 */
	private static final int SPAN = 4;

	public LetterListView(Context context) {
		this(context, null);
	}

	public LetterListView(Context context, AttributeSet attributeset) {
		this(context, attributeset, 0);
	}

	public LetterListView(Context context, AttributeSet attributeset, int i) {
		super(context, attributeset, i);
		mPaint.setTextSize(getResources().getDimension(
				R.dimen.letter_listview_text_size));
		letterPaint.setTextSize(getResources().getDimension(
				R.dimen.letter_listview_text_size));
		mTextColor = getResources().getColor(R.color.letter_listview_text_color);
		mPaint.setColor(mTextColor);

		mBGBitmap = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.bg_indexbar)).getBitmap();
		mLetters = new String[CustomAlphabetIndexer.ALPHANUMBER_ARRAY.length + 1];
		mLetters[0] = "★";// 最近联系人
		System.arraycopy(CustomAlphabetIndexer.ALPHANUMBER_ARRAY, 0, mLetters,
				1, CustomAlphabetIndexer.ALPHANUMBER_ARRAY.length);

		mPaint.setAntiAlias(true);
		letterPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		letterPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * touch
	 */
	public boolean dispatchTouchEvent(MotionEvent motionevent) {
		// Down and up/cancel toggle the pressed state and notify the listener. Move events only
		// fall through to the position mapping below.
		if (motionevent.getAction() != MotionEvent.ACTION_MOVE) {
			if (motionevent.getAction() != MotionEvent.ACTION_UP
					&& motionevent.getAction() != MotionEvent.ACTION_CANCEL) {
				if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					mClicked = true;
					mPaint.setColor(mSelectedTextColor);
					if (mLetterChangedListener != null) {
						this.mLetterChangedListener.onActionDown();
					}
				}
			} else {
				mClicked = false;
				if (mLetterChangedListener != null) {
					this.mLetterChangedListener.onActionUp();
				}
			}
		}
		if (mClicked && mLetterChangedListener != null) {
			int letterCount = mLetters.length;
			int height = this.getHeight();
			// Each row is (height - 8) / 28 pixels tall. With height 288 a row is 10 pixels, so y
			// = 54 gives (54 - 4) / 10 = 5, the letter E. Positions above or below the bar clamp
			// to the end rows.
			float span = ((height - 8) / (float) letterCount);
			float f = motionevent.getY() - SPAN;
			idx = (int) (f / span);
			if (idx < 0)
				idx = 0;
			else if (idx >= letterCount)
				idx = (letterCount - 1);
			if (mLetterChangedListener != null) {
				LetterChangedListener listener = mLetterChangedListener;
				listener.onLetterSelected(mLetters[idx]);
			}
		}

		invalidate();
		// Always consumes the event, so the whole gesture stays with this view.
		return true;
	}

	public void onScrollSelect(String str) {
		int letterCount = mLetters.length;
		int height = this.getHeight();
		float span = ((height - 8) / (float) letterCount);
		// Keeps the last matching index. An unknown string leaves the highlight where it was.
		for (int i = 0; i < mLetters.length; i++) {
			if (str.equals(mLetters[i])) {
				idx = i;
			}
		}

		if (idx < 0)
			idx = 0;
		else if (idx >= letterCount)
			idx = letterCount - 1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int letterCount = mLetters.length;
		int height = this.getHeight() - 10;
		int width = this.getWidth();
		float span = (height - 8) / (float) letterCount;
		Paint paint = mPaint;
		float yoffset = span + SPAN;
		// Text size scales with the bar: five sixths of height divided by the letter count, minus
		// 5 pixels.
		float textSize = height * 5 / 6.0F / letterCount - 5;
		paint.setTextSize(textSize);
		mPaint.setColor(mTextColor);

		for (int i = 0; i < letterCount; i++) {
			String letter = mLetters[i];
			float x = width / 2;
			float y = span * i + yoffset;

			Typeface nomalTypeFace = Typeface.create(Typeface.SANS_SERIF,
					Typeface.NORMAL);
			mPaint.setTypeface(nomalTypeFace);

			mPaint.setColor(mTextColor);
			// The highlighted row is drawn in the normal style, then overdrawn in bold with a
			// second color, except for the ★ row.
			if (i == idx) {
				float bitmapLeft = (getWidth() / 2) - mBGBitmap.getWidth() / 2;
				float bitmapTop = span * i + (mBGBitmap.getHeight() / 2) + 5;

				canvas.drawText(letter, x, y, mPaint);

				if (i != 0) {
					mPaint.setColor(getResources().getColor(
							R.color.contacts_search_cancel));
					Typeface boldTypeFace = Typeface.create(
							Typeface.SANS_SERIF, Typeface.BOLD);
					mPaint.setTypeface(boldTypeFace);
					canvas.drawText(letter, x, y, mPaint);
				}
			} else {
				canvas.drawText(letter, x, y, mPaint);
			}
		}
	}

	/**
	 * Ends a press from outside the touch path, resets the text color and sends onActionUp to the
	 * listener.
	 */
	public void setStateNoClick() {
		mClicked = false;
		this.setBackgroundColor(0);
		mPaint.setColor(mTextColor);
		if (mLetterChangedListener != null)
			mLetterChangedListener.onActionUp();
	}

	public void setOnTouchingLetterChangedListener(
			LetterChangedListener changedlistener) {
		mLetterChangedListener = changedlistener;
	}

	public void dissmissPoint() {
		// Redraws only when the highlight actually moves back to the ★ row.
		if (idx != 0) {
			idx = 0;
			invalidate();
		}
	}
}
