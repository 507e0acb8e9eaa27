/*
 * Draws a 3x3 grid of circles and turns a touch drag into an ordered list of cells. Touch events
 * go through checkForNewHit, which records each hit both in mPattern, for order, and in
 * mPatternDrawLookup, for which cells are taken, and passes the listener a copy after every added
 * cell. onDraw reads the same state to draw the links, the loose line to the finger and the
 * highlighted circles. A down event clears the previous pattern, an up event reports the finished
 * one, and setDisplayMode switches the colour between Correct and Wrong.
 */
package org.rennenix.priv.cloud.phonelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势图案输入View: 画圆点与连线, 输入结束后通过 {@link OnPatternListener} 回调。
 */
public class LockPatternView extends View {

	private static final int COLOR_DEFAULT = 0x99FFFFFF;
	private static final int COLOR_CORRECT = 0xFF3FA9F5;
	private static final int COLOR_WRONG = 0xFFFF4444;

	/**
	 * 图案中的一个格子, 9 个共享实例, 所以同一格子总是同一对象 (equals 也按行列比较)。
	 */
	public static class Cell {
		private final int row;
		private final int column;

		/**
		 * Built once when the class loads. Cell.of hands out only these instances, so cells can be
		 * compared by reference as well as by equals.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public static Cell of(int row, int column) {
			// Rejects anything outside 0 to 2 before indexing. For example, of(3, 0) throws
			// IllegalArgumentException rather than an array index error.
			if (row < 0 || row > 2 || column < 0 || column > 2) {
				throw new IllegalArgumentException("row and column must be in range 0-2");
			}
			return sCells[row][column];
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell)) {
				return false;
			}
			Cell other = (Cell) o;
			return row == other.row && column == other.column;
		}

		@Override
		public int hashCode() {
			// Unique for each cell, from 0 to 8, and consistent with equals. For example, row 1,
			// column 2 gives 5.
			return row * 3 + column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * 图案的显示方式: 正常(正确)或错误(红色)。
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * Cells in the order they were entered. The capacity is 9 because a taken cell can never be
	 * added again.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Indexed [row][column] and kept in step with mPattern. detectCell uses it to skip taken
	 * cells, and onDraw uses it to colour them.
	 */
	private final boolean[][] mPatternDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mEnableHapticFeedback = false;
	private boolean mPatternInProgress = false;
	/**
	 * Last touch position, drawn as the loose end of the line from the last cell while a pattern
	 * is in progress.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * One third of the padded width and height, set in onSizeChanged. Every centre and radius
	 * calculation depends on these values.
	 */
	private float mSquareWidth;
	private float mSquareHeight;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		float density = getResources().getDisplayMetrics().density;
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(2 * density);
		mDotPaint.setStyle(Paint.Style.FILL);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(4 * density);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPatternDrawLookup[i][j] = false;
			}
		}
		mPatternDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	public void disableInput() {
		mInputEnabled = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 保持正方形
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// A zero side would make the view disappear, so the larger side is used instead. For
		// example, a measured 600 by 0 becomes 600 by 600.
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Squares cover only the padded area. For example, a width of 600 with 30 padding on each
		// side gives squares 180 wide.
		mSquareWidth = (w - getPaddingLeft() - getPaddingRight()) / 3.0f;
		mSquareHeight = (h - getPaddingTop() - getPaddingBottom()) / 3.0f;
	}

	private float getCenterXForColumn(int column) {
		return getPaddingLeft() + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * mSquareHeight + mSquareHeight / 2f;
	}

	/**
	 * 命中格子的圆内区域 (格子尺寸的 35% 为半径) 才算选中。
	 */
	private Cell detectCell(float x, float y) {
		// The hit radius is 35% of the smaller square side, larger than the 30% drawn in onDraw.
		// For a side of 180, that is 63 against 54.
		float radius = Math.min(mSquareWidth, mSquareHeight) * 0.35f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - getCenterXForColumn(j);
				float dy = y - getCenterYForRow(i);
				if (dx * dx + dy * dy <= radius * radius) {
					// The first circle that contains the point decides. A taken cell yields null,
					// so the same cell is never added twice.
					return mPatternDrawLookup[i][j] ? null : Cell.of(i, j);
				}
			}
		}
		return null;
	}

	/**
	 * 选中一个格子; 跨过的中间格子 (同行、同列或对角) 若未选中则先加入。
	 */
	private Cell checkForNewHit(float x, float y) {
		Cell cell = detectCell(x, y);
		if (cell == null) {
			return null;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// Offsets that are each -2, 0 or 2 mean one cell lies exactly halfway, so (0,0) to
			// (2,2) passes (1,1). A jump such as (0,0) to (2,1) has no middle cell and adds none.
			// Both offsets cannot be 0, because detectCell never returns a taken cell.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				int midRow = last.row + dRow / 2;
				int midColumn = last.column + dColumn / 2;
				// The middle cell is added before the new one, so the order stays last, middle,
				// new.
				if (!mPatternDrawLookup[midRow][midColumn]) {
					addCellToPattern(Cell.of(midRow, midColumn));
				}
			}
		}
		addCellToPattern(cell);
		// Only the newly hit cell vibrates, not a filled-in middle one. FLAG_IGNORE_VIEW_SETTING
		// makes it vibrate even when the view's own haptic setting is off.
		if (mEnableHapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
		return cell;
	}

	private void addCellToPattern(Cell cell) {
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			// The listener gets a copy, so keeping or changing that list does not touch mPattern.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the event pass on and leaves the current pattern as it is.
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each down starts a fresh pattern. If the touch does not land on a cell, the pattern
			// starts later in handleMove.
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			if (checkForNewHit(x, y) != null) {
				mPatternInProgress = true;
				mPatternDisplayMode = DisplayMode.Correct;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternStart();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Historical points are tested too, so a fast swipe across a cell between two
			// delivered events still selects it.
			for (int i = 0; i < event.getHistorySize(); i++) {
				handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			handleMove(x, y);
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// An up with no cells hit reports nothing. Setting mPatternInProgress to false removes
			// the loose line in onDraw but keeps the pattern drawn.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the pattern entirely, unlike up, which keeps it visible.
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	private void handleMove(float x, float y) {
		// Read before the hit because checkForNewHit adds to mPattern. This makes onPatternStart
		// fire once, for the first cell of a drag that began off the grid.
		boolean wasEmpty = mPattern.isEmpty();
		Cell hit = checkForNewHit(x, y);
		if (hit != null && wasEmpty) {
			mPatternInProgress = true;
			mPatternDisplayMode = DisplayMode.Correct;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only taken cells and the links use the mode colour; untaken circles use COLOR_DEFAULT.
		int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		float radius = Math.min(mSquareWidth, mSquareHeight) * 0.3f;

		mPathPaint.setColor(activeColor);
		// Starts at 1 because each line joins cell i-1 to cell i, so n cells draw n-1 lines.
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(getCenterXForColumn(a.column), getCenterYForRow(a.row),
					getCenterXForColumn(b.column), getCenterYForRow(b.row), mPathPaint);
		}
		if (mPatternInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(getCenterXForColumn(last.column), getCenterYForRow(last.row),
					mInProgressX, mInProgressY, mPathPaint);
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float cx = getCenterXForColumn(j);
				float cy = getCenterYForRow(i);
				int color = mPatternDrawLookup[i][j] ? activeColor : COLOR_DEFAULT;
				mCirclePaint.setColor(color);
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
				mDotPaint.setColor(mPatternDrawLookup[i][j] ? activeColor : Color.WHITE);
				// The inner dot is a quarter of the circle radius and white until its cell is
				// taken.
				canvas.drawCircle(cx, cy, radius / 4f, mDotPaint);
			}
		}
	}
}
