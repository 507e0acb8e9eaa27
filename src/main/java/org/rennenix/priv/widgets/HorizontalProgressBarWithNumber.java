/*
 * Draws a horizontal progress bar by hand: a reached line up to the progress point, the percent
 * text right after it, and an unreached line from the text to the end. onDraw works in a frame
 * moved to the left padding and the vertical center.
 */
package org.rennenix.priv.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * 横向进度条, 已完成与未完成两段之间显示百分比数字。
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {

	private static final int REACHED_COLOR = 0xFF3FA9F5;
	private static final int UNREACHED_COLOR = 0xFFD3D6DA;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mBarHeight;
	private final int mTextOffset;

	public HorizontalProgressBarWithNumber(Context context) {
		this(context, null);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBarHeight = dp2px(2);
		mTextOffset = dp2px(4);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
		mPaint.setColor(REACHED_COLOR);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int textHeight = (int) (mPaint.descent() - mPaint.ascent());
		// The content height is the taller of bar and text, plus top and bottom padding.
		int height = resolveSize(getPaddingTop() + getPaddingBottom()
				+ Math.max(mBarHeight, textHeight), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft(), getHeight() / 2f);

		int realWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Guarded so that a max of 0 draws no reached part instead of dividing by zero.
		float radio = getMax() > 0 ? getProgress() * 1.0f / getMax() : 0;
		float progressPosX = (int) (realWidth * radio);
		// Integer percent. For example, progress 37 of max 200 gives 3700 / 200 = 18%.
		String text = getProgress() * 100 / Math.max(1, getMax()) + "%";
		float textWidth = mPaint.measureText(text);
		// Half of (descent + ascent) is negative, so drawing at its negation centers the text on
		// the line.
		float textHeight = (mPaint.descent() + mPaint.ascent()) / 2;

		boolean noNeedUnreached = false;
		// Near the end the text would pass the right edge. It is pinned there instead, and no
		// unreached part is drawn.
		if (progressPosX + textWidth > realWidth) {
			progressPosX = realWidth - textWidth;
			noNeedUnreached = true;
		}

		// 已完成部分
		float endX = progressPosX - mTextOffset / 2f;
		// Half the offset separates the line from the text. At low progress endX is not positive,
		// so no line is drawn.
		if (endX > 0) {
			mPaint.setColor(REACHED_COLOR);
			mPaint.setStrokeWidth(mBarHeight);
			canvas.drawLine(0, 0, endX, 0, mPaint);
		}

		// 百分比
		mPaint.setColor(REACHED_COLOR);
		canvas.drawText(text, progressPosX, -textHeight, mPaint);

		// 未完成部分
		if (!noNeedUnreached) {
			float start = progressPosX + mTextOffset / 2f + textWidth;
			mPaint.setColor(UNREACHED_COLOR);
			mPaint.setStrokeWidth(mBarHeight);
			canvas.drawLine(start, 0, realWidth, 0, mPaint);
		}

		canvas.restore();
	}

	private int dp2px(int dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
				getResources().getDisplayMetrics());
	}
}
