/*
 * A dialpad whose keys insert a character at the digits field's cursor and play a tone. A text
 * watcher hands every resulting change to the query listener. Key ids, tones and characters come
 * from three parallel arrays in N_DialerFragment that are read at the same index. A vertical
 * offset for a slide animation is kept in two fields and applied again whenever either one
 * changes.
 */
package org.rennenix.priv.ui.calllog;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.n_dialpad.N_DialerFragment;
import org.rennenix.priv.utils.DialingFeedback;

/**
 * The dialpad over the old call log list (CallLogListFragment): every change of the digits is
 * handed to the OnDialpadQueryChangedListener as a T9 query.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

	public interface OnDialpadQueryChangedListener {
		void onDialpadQueryChanged(String query);
	}

	private OnDialpadQueryChangedListener mQueryListener;
	private EditText mDigits;
	private DialingFeedback mDialFeedback;
	private boolean mAdjustTranslationForAnimation = false;
	private float mYFraction = 0;

	private final TextWatcher mDigitsWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The listener may be unset. clearDialpad also arrives here, with an empty string.
			if (mQueryListener != null) {
				mQueryListener.onDialpadQueryChanged(s.toString());
			}
		}
	};

	public void setDialpadQueryListener(OnDialpadQueryChangedListener listener) {
		mQueryListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.priv_dialer_fragment, container, false);
		mDigits = (EditText) v.findViewById(R.id.priv_dialer_digits);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 on, focusing the field does not open the system keyboard, so digits come
			// from the pad.
			mDigits.setShowSoftInputOnFocus(false);
		}
		mDigits.addTextChangedListener(mDigitsWatcher);
		for (int id : N_DialerFragment.KEY_IDS) {
			v.findViewById(id).setOnClickListener(this);
		}
		// Created here and then resumed and paused with the fragment. onResume relies on
		// onCreateView having run first.
		mDialFeedback = new DialingFeedback(getActivity(), false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mDialFeedback.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mDialFeedback.pause();
	}

	public EditText getDigitsWidget() {
		return mDigits;
	}

	public void clearDialpad() {
		if (mDigits != null) {
			mDigits.getText().clear();
		}
	}

	/**
	 * With adjust on, the pad follows setYFraction (slide animation); off puts it back in place.
	 */
	public void setAdjustTranslationForAnimation(boolean adjust) {
		mAdjustTranslationForAnimation = adjust;
		applyYFraction();
	}

	/**
	 * The pad is moved down by this fraction of its height, 0 showing it whole.
	 */
	public void setYFraction(float yFraction) {
		mYFraction = yFraction;
		applyYFraction();
	}

	private void applyYFraction() {
		View v = getView();
		// Before the view exists or after it is gone, nothing moves, but the stored values are
		// used on the next call.
		if (v != null) {
			// For example, a fraction of 0.5 with a height of 800 px moves the pad 400 px down.
			// With adjust off the offset is 0 whatever the fraction, and before layout the height
			// is 0.
			v.setTranslationY(mAdjustTranslationForAnimation ? mYFraction * v.getHeight() : 0);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < N_DialerFragment.KEY_IDS.length; i++) {
			// Linear search over the key ids. The matching index i also picks the tone and the
			// character.
			if (N_DialerFragment.KEY_IDS[i] == v.getId()) {
				mDialFeedback.giveFeedback(N_DialerFragment.KEY_TONES[i]);
				Editable text = mDigits.getText();
				int pos = mDigits.getSelectionEnd();
				// getSelectionEnd gives -1 when there is no cursor. The position is clamped to the
				// end, so the key's character is appended.
				if (pos < 0 || pos > text.length()) {
					pos = text.length();
				}
				text.insert(pos, String.valueOf(N_DialerFragment.KEY_CHARS[i]));
				// The cursor moves past the inserted character. The insert above has already fired
				// the watcher once.
				mDigits.setSelection(pos + 1);
				break;
			}
		}
	}
}
