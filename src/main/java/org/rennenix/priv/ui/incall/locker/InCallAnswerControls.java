package org.rennenix.priv.ui.incall.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.ui.incall.IOnCallActionTrigger;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.utils.Log;

/**
 * Answer and decline buttons at the bottom of the call screen. They show while a call rings in,
 * and while a received voice message waits to be heard (play mode, state INCOMING).
 */
public class InCallAnswerControls extends LinearLayout implements View.OnClickListener {

	private static final String THIS_FILE = "InCallAnswerControls";

	private IOnCallActionTrigger onTriggerListener;
	private SipCallSession currentCall;
	/** A call is ringing in, or a voice message waits; answer and decline apply. */
	private boolean ringing = false;

	public InCallAnswerControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.incall_answer_controls, this);
		findViewById(R.id.incall_answer_take).setOnClickListener(this);
		findViewById(R.id.incall_answer_decline).setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		onTriggerListener = listener;
	}

	/**
	 * Follows a SIP call: shown while it rings in and is not answered yet.
	 */
	public void setCallState(SipCallSession call) {
		currentCall = call;
		ringing = call != null && call.isIncoming() && call.isBeforeConfirmed() && !call.isAfterEnded();
		Log.d(THIS_FILE, "Call state " + (call == null ? "none" : call.getCallState()) + ", ringing: " + ringing);
		setVisibility(ringing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Follows a voice message of the play mode: shown while it waits to be heard.
	 *
	 * @param mode InCallActivity's mode
	 * @param state SimpleSipCall.State of the message
	 */
	public void setCallState(int mode, int state) {
		currentCall = null;
		ringing = mode == InCallActivity.MODE_PLAYING_VOICE_FILE && state == SimpleSipCall.State.INCOMING;
		setVisibility(ringing ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.incall_answer_take) {
			trigger(IOnCallActionTrigger.TAKE_CALL);
		} else if (id == R.id.incall_answer_decline) {
			trigger(IOnCallActionTrigger.DECLINE_CALL);
		}
	}

	/**
	 * Call key answers and end-call key declines a ringing call; the end-call key also hangs up an
	 * ongoing call. Acts on the key press only, but also takes the release of a key it acted on.
	 *
	 * @return whether the key was used
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean press = event == null || event.getAction() == KeyEvent.ACTION_DOWN;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				if (ringing) {
					if (press) {
						trigger(IOnCallActionTrigger.TAKE_CALL);
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_ENDCALL:
				if (ringing) {
					if (press) {
						trigger(IOnCallActionTrigger.DECLINE_CALL);
					}
					return true;
				}
				if (currentCall != null && !currentCall.isAfterEnded()) {
					if (press) {
						trigger(IOnCallActionTrigger.HANGUP_CALL);
					}
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void trigger(int action) {
		if (onTriggerListener != null) {
			onTriggerListener.onTrigger(action, currentCall);
		}
	}
}
