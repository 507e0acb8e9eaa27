/*
 * Builds a dimmed overlay in code: a bottom track with a label at each end and a handle centred
 * between them. show and hide reset the handle and change visibility on the UI thread, through the
 * activity when one is set and otherwise by posting to this view. A drag starts only when the
 * touch lands inside the handle. The handle then follows the finger sideways, held within the
 * track. Releasing it far enough out reports left or right to the listener.
 */
package org.rennenix.priv.ui.incall.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.Log;

/**
 * Overlay that covers the call screen while it is locked, so that a cheek or a pocket cannot
 * press its buttons. The handle at the bottom unlocks when slid to the left (LEFT_HANDLE) and
 * hangs up when slid to the right (RIGHT_HANDLE).
 */
public class ScreenLocker extends RelativeLayout {

	private static final String THIS_FILE = "ScreenLocker";

	private Activity activity;
	private IOnLeftRightChoice onLeftRightListener;
	private final FrameLayout track;
	private final TextView handle;
	private float downX;
	private boolean dragging = false;

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Semi-transparent black. Being clickable lets the overlay take touches itself instead of
		// passing them on.
		setBackgroundColor(0xCC000000);
		setClickable(true);

		// Sizes below are in dp and turned into pixels, so at density 2 the 64 dp track is 128 px
		// high.
		float density = getResources().getDisplayMetrics().density;
		track = new FrameLayout(context);
		track.setBackgroundColor(0x33FFFFFF);
		RelativeLayout.LayoutParams trackParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (64 * density));
		trackParams.addRule(ALIGN_PARENT_BOTTOM);
		trackParams.setMargins((int) (16 * density), 0, (int) (16 * density), (int) (48 * density));
		addView(track, trackParams);

		TextView left = new TextView(context);
		left.setText(R.string.incall_locker_unlock);
		left.setTextColor(Color.WHITE);
		left.setPadding((int) (12 * density), 0, 0, 0);
		track.addView(left, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.LEFT | Gravity.CENTER_VERTICAL));
		left.setGravity(Gravity.CENTER_VERTICAL);

		TextView right = new TextView(context);
		right.setText(R.string.incall_locker_hangup);
		right.setTextColor(Color.WHITE);
		right.setPadding(0, 0, (int) (12 * density), 0);
		right.setGravity(Gravity.CENTER_VERTICAL);
		track.addView(right, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		handle = new TextView(context);
		handle.setText("< >");
		handle.setTextColor(Color.WHITE);
		handle.setGravity(Gravity.CENTER);
		handle.setBackgroundColor(0xFF1E88E5);
		track.addView(handle, new FrameLayout.LayoutParams((int) (64 * density), LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setOnLeftRightListener(IOnLeftRightChoice listener) {
		onLeftRightListener = listener;
	}

	/**
	 * Covers the screen; may be called from any thread.
	 */
	public void show() {
		// Resetting before showing means a drag left over from an earlier lock never shows up half
		// way.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				resetHandle();
				setVisibility(View.VISIBLE);
				bringToFront();
			}
		});
	}

	/**
	 * Uncovers the screen; may be called from any thread.
	 */
	public void hide() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				resetHandle();
				setVisibility(View.GONE);
			}
		});
	}

	/**
	 * runOnUiThread runs the task at once when already on the UI thread; post always queues it on
	 * this view.
	 */
	private void runOnUi(Runnable r) {
		if (activity != null) {
			activity.runOnUiThread(r);
		} else {
			post(r);
		}
	}

	private void resetHandle() {
		dragging = false;
		handle.setTranslationX(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The handle rests in the middle at translation 0, so it can move half the free width
		// either way; a 600 px track with a 128 px handle gives a limit of 236 px.
		float limit = (track.getWidth() - handle.getWidth()) / 2f;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				int[] where = new int[2];
				handle.getLocationOnScreen(where);
				float x = event.getRawX();
				float y = event.getRawY();
				// Both the handle position and the touch are taken in raw screen coordinates, so
				// the overlay's own offset does not matter.
				dragging = x >= where[0] && x <= where[0] + handle.getWidth()
						&& y >= where[1] && y <= where[1] + handle.getHeight();
				downX = x;
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// The offset is measured from the first touch and clamped to the track: with
					// limit 236, a finger moved 300 px left puts the handle at -236.
					float dx = Math.max(-limit, Math.min(limit, event.getRawX() - downX));
					handle.setTranslationX(dx);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Read before resetHandle sets the translation back to 0.
					float dx = handle.getTranslationX();
					resetHandle();
					// Two thirds of the way to either end count as a choice
					if (limit > 0 && Math.abs(dx) >= limit * 2 / 3) {
						// With limit 236 the threshold is about 157 px, so a release at -160 picks
						// LEFT_HANDLE. A limit of 0, as before layout, never picks.
						int which = dx < 0 ? IOnLeftRightChoice.LEFT_HANDLE : IOnLeftRightChoice.RIGHT_HANDLE;
						Log.d(THIS_FILE, "Handle released on " + which);
						if (onLeftRightListener != null) {
							onLeftRightListener.onLeftRightChoice(which);
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture puts the handle back and reports no choice.
				resetHandle();
				break;
			default:
				break;
		}
		// Everything under the overlay stays untouched
		return true;
	}
}
