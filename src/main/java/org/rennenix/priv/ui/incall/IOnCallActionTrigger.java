package org.rennenix.priv.ui.incall;

import org.rennenix.priv.api.SipCallSession;

/**
 * Actions that the call screen's controls ask InCallActivity to run. The codes are the
 * whichAction values of onTrigger.
 */
public interface IOnCallActionTrigger {

    int TERMINATE_CALL = 1;
    int TAKE_CALL = 2;
    int DECLINE_CALL = 3;
    int HANGUP_CALL = 4;
    int MUTE_ON = 5;
    int MUTE_OFF = 6;
    int SPEAKER_ON = 9;
    int SPEAKER_OFF = 10;
    int TOGGLE_HOLD = 12;
    int XFER_CALL = 15;
    int DTMF_DISPLAY = 19;
    int QUIT = 25;
    int HANGUP_TO_VOICE_MESSAGE = 26;

    /**
     * @param whichAction one of the codes above (1 to 27)
     * @param call the call the action is for; null when there is none (voice-message modes)
     */
    void onTrigger(int whichAction, SipCallSession call);

    void onDisplayVideo(boolean show);

    /**
     * Asks the activity to request a runtime permission; the answer comes back through
     * InCallCard.onPermissionResponse.
     */
    void onPermissionRequest(String permission, int requestCode);
}
