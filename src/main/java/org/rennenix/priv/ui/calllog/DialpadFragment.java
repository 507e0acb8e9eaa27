package org.rennenix.priv.ui.calllog;

import android.media.ToneGenerator;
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
import org.rennenix.priv.utils.DialingFeedback;

/**
 * The dialpad over the old call log list (CallLogListFragment): every change of the digits is
 * handed to the OnDialpadQueryChangedListener as a T9 query.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

	public interface OnDialpadQueryChangedListener {
		void onDialpadQueryChanged(String query);
	}

	private static final int[] KEY_IDS = new int[] { R.id.priv_dialer_key_0, R.id.priv_dialer_key_1,
			R.id.priv_dialer_key_2, R.id.priv_dialer_key_3, R.id.priv_dialer_key_4, R.id.priv_dialer_key_5,
			R.id.priv_dialer_key_6, R.id.priv_dialer_key_7, R.id.priv_dialer_key_8, R.id.priv_dialer_key_9,
			R.id.priv_dialer_key_star, R.id.priv_dialer_key_pound };
	private static final char[] KEY_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
	private static final int[] KEY_TONES = new int[] { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_P };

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
			mDigits.setShowSoftInputOnFocus(false);
		}
		mDigits.addTextChangedListener(mDigitsWatcher);
		for (int id : KEY_IDS) {
			v.findViewById(id).setOnClickListener(this);
		}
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
		if (v != null) {
			v.setTranslationY(mAdjustTranslationForAnimation ? mYFraction * v.getHeight() : 0);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < KEY_IDS.length; i++) {
			if (KEY_IDS[i] == v.getId()) {
				mDialFeedback.giveFeedback(KEY_TONES[i]);
				Editable text = mDigits.getText();
				int pos = mDigits.getSelectionEnd();
				if (pos < 0 || pos > text.length()) {
					pos = text.length();
				}
				text.insert(pos, String.valueOf(KEY_CHARS[i]));
				mDigits.setSelection(pos + 1);
				break;
			}
		}
	}
}
