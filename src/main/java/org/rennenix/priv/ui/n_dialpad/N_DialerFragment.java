package org.rennenix.priv.ui.n_dialpad;

import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.DialingFeedback;

/**
 * 拨号键盘: the digits and the twelve keys of the dialpad tab
 * <p>
 * Keys go into the digits with a key tone. The call key (or enter) of a hardware keyboard hands
 * the digits to the OnCallListener.
 */
public class N_DialerFragment extends Fragment implements View.OnClickListener {

	public interface OnCallListener {
		void onCallListener(String input);
	}

	/** Static, so the dialpad that registered last receives the calls. */
	private static OnCallListener onCallListener;

	public static void setOnCallListener(OnCallListener listener) {
		onCallListener = listener;
	}

	/** The dial keys, their digits and their tones, shared with ui.calllog.DialpadFragment. */
	public static final int[] KEY_IDS = new int[] { R.id.priv_dialer_key_0, R.id.priv_dialer_key_1,
			R.id.priv_dialer_key_2, R.id.priv_dialer_key_3, R.id.priv_dialer_key_4, R.id.priv_dialer_key_5,
			R.id.priv_dialer_key_6, R.id.priv_dialer_key_7, R.id.priv_dialer_key_8, R.id.priv_dialer_key_9,
			R.id.priv_dialer_key_star, R.id.priv_dialer_key_pound };
	public static final char[] KEY_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
	public static final int[] KEY_TONES = new int[] { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_P };

	private EditText digits;
	private DialingFeedback dialFeedback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.priv_dialer_fragment, container, false);
		digits = (EditText) v.findViewById(R.id.priv_dialer_digits);
		// The keys below replace the soft keyboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			digits.setShowSoftInputOnFocus(false);
		}
		digits.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if (onCallListener != null) {
						onCallListener.onCallListener(digits.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
		for (int id : KEY_IDS) {
			v.findViewById(id).setOnClickListener(this);
		}
		dialFeedback = new DialingFeedback(getActivity(), false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		dialFeedback.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		dialFeedback.pause();
	}

	public EditText getDigitsWidget() {
		return digits;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < KEY_IDS.length; i++) {
			if (KEY_IDS[i] == v.getId()) {
				dialFeedback.giveFeedback(KEY_TONES[i]);
				insert(KEY_CHARS[i]);
				break;
			}
		}
	}

	private void insert(char c) {
		Editable text = digits.getText();
		int pos = digits.getSelectionEnd();
		if (pos < 0 || pos > text.length()) {
			pos = text.length();
		}
		text.insert(pos, String.valueOf(c));
		digits.setSelection(pos + 1);
	}

	/**
	 * Edits the digits as the key would: KEYCODE_DEL removes the character before the cursor.
	 */
	public void delete(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_DEL) {
			return;
		}
		Editable text = digits.getText();
		int pos = digits.getSelectionEnd();
		if (pos < 0 || pos > text.length()) {
			pos = text.length();
		}
		if (pos > 0) {
			text.delete(pos - 1, pos);
			digits.setSelection(pos - 1);
		}
	}
}
