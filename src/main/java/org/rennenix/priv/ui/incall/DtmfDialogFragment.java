/*
 * Builds a phone-style keypad in code for the call whose id was stored by newInstance. Three
 * parallel arrays give each key its label, key code and tone, and the loop lays them out three per
 * row. A press appends the label to the display line, then forwards call id, key code and tone to
 * the host activity when it implements OnDtmfListener. The dialog's Cancel button only closes it.
 */
package org.rennenix.priv.ui.incall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.rennenix.priv.R;

/**
 * Keypad shown during a call to send DTMF tones. Each key goes to the activity, which must
 * implement OnDtmfListener.
 */
public class DtmfDialogFragment extends DialogFragment {

    private static final String EXTRA_CALL_ID = "call_id";

    /**
     * KEYS, KEY_CODES and TONES are parallel: index i in each is the same key, e.g. index 9 is
     * "*", KEYCODE_STAR and TONE_DTMF_S. Reorder all three together; the order also sets the rows
     * 1-2-3, 4-5-6, 7-8-9, *-0-#.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND};
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P};

    public interface OnDtmfListener {
        /**
         * @param callId the call the tone is for
         * @param keyCode KeyEvent.KEYCODE_0 to 9, KEYCODE_STAR or KEYCODE_POUND
         * @param dialTone the matching ToneGenerator.TONE_DTMF_* for local feedback
         */
        void OnDtmf(int callId, int keyCode, int dialTone);
    }

    /**
     * Holds the keys pressed in this dialog only; it starts empty each time onCreateDialog runs.
     */
    private TextView digits;

    /**
     * Storing the id in the arguments keeps it when the fragment is recreated by the system.
     */
    public static DtmfDialogFragment newInstance(int callId) {
        DtmfDialogFragment fragment = new DtmfDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, callId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects creation through newInstance; -1 is used if the key is absent from the
        // arguments.
        final int callId = getArguments().getInt(EXTRA_CALL_ID, -1);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout keypad = new LinearLayout(getActivity());
        keypad.setOrientation(LinearLayout.VERTICAL);
        // 8 dp in pixels, e.g. density 2.0 gives 16 px; the cast drops any fraction.
        int pad = (int) (8 * density);
        keypad.setPadding(pad, pad, pad, pad);

        digits = new TextView(getActivity());
        digits.setGravity(Gravity.CENTER);
        digits.setTextSize(24);
        digits.setSingleLine(true);
        keypad.addView(digits, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at i = 0, 3, 6 and 9, giving four rows of three; row is never null
            // at addView because i = 0 always creates the first one.
            if (i % 3 == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                keypad.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // A final copy of i is needed for the anonymous listener to capture.
            final int index = i;
            Button key = new Button(getActivity());
            key.setText(KEYS[i]);
            key.setTextSize(22);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    digits.append(KEYS[index]);
                    // Checked on each press, so a host activity that does not implement
                    // OnDtmfListener still gets the digit echoed, but no tone is sent.
                    if (getActivity() instanceof OnDtmfListener) {
                        ((OnDtmfListener) getActivity()).OnDtmf(callId, KEY_CODES[index], TONES[index]);
                    }
                }
            });
            // Width 0 with weight 1 splits each row equally among its three keys.
            row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        // A negative button with a null listener just dismisses the AlertDialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.incall_dtmf_title)
                .setView(keypad)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
