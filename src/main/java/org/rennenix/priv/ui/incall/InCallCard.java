/*
 * Drives the call screen's card from one entry point, setCallState, which stores the call, peer
 * record and mode, refreshes the name and number, then hands off to showCall, showRecording or
 * showPlaying; each shows one of the three control groups and hides the others. onClick either
 * sends an action code through the trigger listener or runs the local record and play flows.
 * Recording asks for the microphone, then storage, through the listener and resumes in
 * onPermissionResponse while pendingRecord is set. One once-a-second timer is shared between call
 * duration and recording length, with timedCallId telling which it measures. Detaching stops the
 * timer and player and deletes an unsent take.
 */
package org.rennenix.priv.ui.incall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.audio.AudioFile;
import org.rennenix.priv.audio.AudioFilePlayer;
import org.rennenix.priv.audio.AudioStreamCryptedPlayer;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.utils.CallsUtils;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.audio.AudioUtils;
import org.rennenix.priv.utils.contacts.ContactUtils;

/**
 * The call screen's card: who the peer is, what state the call or message is in, and the
 * controls of the current mode. In a SIP call (modes 1 to 3) it offers hang up, speaker, mute,
 * hold, DTMF, transfer and leaving a voice message; in mode 5 it records a voice message
 * (encrypted Speex file, saved as a voicemessages row to upload); in mode 4 it plays the
 * received voice message once it is answered. Every call action goes to InCallActivity through
 * IOnCallActionTrigger.
 */
public class InCallCard extends LinearLayout implements View.OnClickListener {

    private static final String THIS_FILE = "InCallCard";

    /** Key the player gets when a message has none, as the voice list does. */
    private static final String NO_KEY = "xxxxxxxxxxxxxxxxxx";

    /**
     * May be null; trigger and askPermission then do nothing.
     */
    private IOnCallActionTrigger onTriggerListener;
    private SipCallSession callInfo;
    private SimpleSipCall simpleSipCall;
    private int mode = InCallActivity.MODE_NULL;
    /** The last call mode (1 to 3) shown, to tell a missed call from a direct voice message. */
    private int lastCallMode = InCallActivity.MODE_NULL;
    /** The call got answered before the screen turned to recording. */
    private boolean callAnswered = false;

    private final TextView nameView;
    private final TextView numberView;
    private final TextView statusView;
    private final TextView timerView;
    private final ProgressBar progressBar;
    private final View callControls;
    private final ToggleButton speakerButton;
    private final ToggleButton muteButton;
    private final Button holdButton;
    private final Button dtmfButton;
    private final Button transferButton;
    private final Button leaveMessageButton;
    private final Button hangupButton;
    private final View recordControls;
    private final Button recordButton;
    private final Button sendButton;
    private final View playControls;
    private final ToggleButton playSpeakerButton;
    private final Button playButton;
    private final Button closeButton;

    /**
     * Cached so the contact lookup runs only when the peer number changes.
     */
    private String shownNumber;
    private String shownName;

    // Time shown under the state: of the confirmed call, or of the recording
    private long timerBase = 0;
    /**
     * INVALID_CALL_ID while the timer measures a recording or nothing; otherwise the id of the
     * call whose duration is shown.
     */
    private int timedCallId = SipCallSession.INVALID_CALL_ID;
    private boolean timerRunning = false;

    // Recording (mode 5)
    private AudioFile audioFile;
    /**
     * True after a finished take that was neither sent nor discarded.
     */
    private boolean recorded = false;
    /**
     * Set while a permission answer is awaited; onPermissionResponse ignores answers while it is
     * false.
     */
    private boolean pendingRecord = false;

    // Playing (mode 4)
    private AudioFilePlayer player;
    /**
     * Makes showPlaying start playback only once, however often it is called; further plays go
     * through the play button.
     */
    private boolean playStarted = false;
    private boolean playing = false;

    /**
     * Created with the view, on the UI thread, so the timer, record and play callbacks all update
     * views on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself each second only while timerRunning; e.g. 75 s after timerBase the
            // view reads 01:15.
            if (timerRunning) {
                timerView.setText(formatTime(SystemClock.elapsedRealtime() - timerBase));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Level of the microphone while recording: what = one sample, arg1 = -1. */
    private final Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (audioFile != null && audioFile.isRecording()) {
                // Scales the sample so 8192 or more in magnitude fills the bar, e.g. -4096 gives
                // 50; samples arriving after recording stopped are ignored.
                progressBar.setProgress(Math.min(100, Math.abs(msg.what) * 100 / 8192));
            }
        }
    };

    /** Progress of the player: arg1 = percent, or MARK_STOP at the end. */
    private final Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // End of playback: clears playing and redraws, so the status reads as played and the
            // button offers play again.
            if (msg.arg1 == AudioStreamCryptedPlayer.MARK_STOP) {
                playing = false;
                progressBar.setProgress(100);
                showPlaying();
            } else {
                // Clamped to 0 to 100, e.g. 130 shows as 100.
                progressBar.setProgress(Math.max(0, Math.min(100, msg.arg1)));
            }
        }
    };

    public InCallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is merged into this view, so the findViewById calls below find its children.
        inflate(context, R.layout.incall_card, this);

        nameView = (TextView) findViewById(R.id.incall_card_name);
        numberView = (TextView) findViewById(R.id.incall_card_number);
        statusView = (TextView) findViewById(R.id.incall_card_status);
        timerView = (TextView) findViewById(R.id.incall_card_timer);
        progressBar = (ProgressBar) findViewById(R.id.incall_card_progress);
        callControls = findViewById(R.id.incall_card_call_controls);
        speakerButton = (ToggleButton) findViewById(R.id.incall_card_speaker);
        muteButton = (ToggleButton) findViewById(R.id.incall_card_mute);
        holdButton = (Button) findViewById(R.id.incall_card_hold);
        dtmfButton = (Button) findViewById(R.id.incall_card_dtmf);
        transferButton = (Button) findViewById(R.id.incall_card_transfer);
        leaveMessageButton = (Button) findViewById(R.id.incall_card_leave_message);
        hangupButton = (Button) findViewById(R.id.incall_card_hangup);
        recordControls = findViewById(R.id.incall_card_record_controls);
        recordButton = (Button) findViewById(R.id.incall_card_record);
        sendButton = (Button) findViewById(R.id.incall_card_send);
        playControls = findViewById(R.id.incall_card_play_controls);
        playSpeakerButton = (ToggleButton) findViewById(R.id.incall_card_play_speaker);
        playButton = (Button) findViewById(R.id.incall_card_play);
        closeButton = (Button) findViewById(R.id.incall_card_close);

        // One listener serves every control, and onClick tells them apart by id; the cancel button
        // needs only its id, so it has no field.
        View[] clickables = {speakerButton, muteButton, holdButton, dtmfButton, transferButton,
                leaveMessageButton, hangupButton, recordButton, sendButton,
                findViewById(R.id.incall_card_cancel), playSpeakerButton, playButton, closeButton};
        for (View v : clickables) {
            v.setOnClickListener(this);
        }
    }

    public void setOnTriggerListener(IOnCallActionTrigger listener) {
        onTriggerListener = listener;
    }

    /**
     * Shows the call or voice message of the given mode of InCallActivity.
     *
     * @param call the SIP call, null in the voice-message modes or before the call exists
     * @param simpleCall the peer and the voice message, null for a call the SIP service started
     * @param currentMode InCallActivity.MODE_*
     */
    public void setCallState(SipCallSession call, SimpleSipCall simpleCall, int currentMode) {
        callInfo = call;
        simpleSipCall = simpleCall;
        mode = currentMode;
        updateIdentity();
        // The record and play modes leave lastCallMode untouched, so showRecording still knows
        // whether a call came first.
        switch (mode) {
            case InCallActivity.MODE_RECORDING_VOICE_FILE:
                showRecording();
                break;
            case InCallActivity.MODE_PLAYING_VOICE_FILE:
                showPlaying();
                break;
            default:
                lastCallMode = mode;
                showCall();
                break;
        }
    }

    /**
     * The answer to a permission this card asked for through onPermissionRequest.
     */
    public void onPermissionResponse(int requestCode, boolean granted) {
        Log.d(THIS_FILE, "Permission " + requestCode + " granted: " + granted);
        if (!pendingRecord) {
            return;
        }
        if (granted) {
            // Re-runs the whole check, so after RECORD_AUDIO is granted it may next ask for
            // storage; recording starts only once both are held.
            startRecordingWithPermissions();
        } else {
            // A denial clears the pending flag, so later answers cannot start recording.
            pendingRecord = false;
            Toast.makeText(getContext(), R.string.incall_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- who

    private String peerNumber() {
        String number = null;
        // Prefers callNumber and falls back to callee when it is empty.
        if (simpleSipCall != null) {
            number = TextUtils.isEmpty(simpleSipCall.callNumber) ? simpleSipCall.callee : simpleSipCall.callNumber;
        }
        // The SIP remote contact is used only when the peer record gives nothing.
        if (TextUtils.isEmpty(number) && callInfo != null) {
            number = callInfo.getRemoteContact();
        }
        // Anything that looks like a SIP URI is reduced to its user part.
        if (number != null && (number.contains("sip:") || number.contains("@"))) {
            number = SipUri.parseSipContact(number).userName;
        }
        // Never null, so updateIdentity can call equals on it.
        return number == null ? "" : number;
    }

    private void updateIdentity() {
        String number = peerNumber();
        // On the first call shownNumber is null, so the lookup always runs once.
        if (!number.equals(shownNumber)) {
            shownNumber = number;
            String name = simpleSipCall != null ? simpleSipCall.callName : null;
            // Name sources in order: the peer record, the contacts lookup, the SIP contact's
            // display name, and finally the number itself.
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
                name = ContactUtils.getNameFromNumber(getContext(), number);
            }
            if (TextUtils.isEmpty(name) && callInfo != null) {
                name = SipUri.parseSipContact(callInfo.getRemoteContact()).displayName;
            }
            shownName = TextUtils.isEmpty(name) ? number : name;
        }
        nameView.setText(shownName);
        // The number line is blank when the name fell back to the number, so the same text is not
        // shown twice.
        numberView.setText(shownName.equals(shownNumber) ? "" : shownNumber);
    }

    // ---------------------------------------------------------------- SIP call

    private void showCall() {
        recordControls.setVisibility(View.GONE);
        playControls.setVisibility(View.GONE);
        callControls.setVisibility(View.VISIBLE);

        boolean ended = mode == InCallActivity.MODE_DISCONNECTED || (callInfo != null && callInfo.isAfterEnded());
        boolean ringingIn = callInfo != null && callInfo.isIncoming() && callInfo.isBeforeConfirmed();
        boolean confirmed = callInfo != null && !ended && callInfo.getCallState() == SipCallSession.STATE_CONFIRMED;
        // A null callInfo counts as outgoing and ringing, so leaving a message is offered before
        // the call even exists.
        boolean outgoingRinging = !ended && (callInfo == null || (!callInfo.isIncoming() && callInfo.isBeforeConfirmed()));

        if (callInfo == null) {
            statusView.setText(ended ? R.string.incall_disconnected : R.string.incall_connecting);
        } else {
            String state = CallsUtils.getStringCallState(callInfo, getContext());
            if (callInfo.isLocalHeld()) {
                state += getContext().getString(R.string.incall_held);
            }
            statusView.setText(state);
        }

        if (confirmed) {
            callAnswered = true;
            // The timer restarts only when stopped or when another call is confirmed, so repeated
            // updates for the same call keep counting from its first confirmation.
            if (!timerRunning || timedCallId != callInfo.getCallId()) {
                timedCallId = callInfo.getCallId();
                startTimer();
            }
        } else {
            if (timerRunning) {
                stopTimer();
            }
            // After a timed call ends its id stays set, so its last duration remains on screen;
            // the line is blanked only when nothing was timed.
            if (timedCallId == SipCallSession.INVALID_CALL_ID) {
                timerView.setText("");
            }
        }
        progressBar.setVisibility(View.GONE);

        // The answer controls take over while a call rings in
        setShown(hangupButton, !ended && !ringingIn);
        setShown(speakerButton, !ended && !ringingIn);
        setShown(muteButton, !ended && !ringingIn);
        // Hold, DTMF and transfer are offered only on a confirmed, not-ended call.
        setShown(holdButton, confirmed);
        setShown(dtmfButton, confirmed);
        setShown(transferButton, confirmed);
        setShown(leaveMessageButton, outgoingRinging);
        if (confirmed) {
            holdButton.setText(callInfo.isLocalHeld() ? R.string.incall_unhold : R.string.incall_hold);
        }
        setShown(closeButton, ended);
    }

    // ---------------------------------------------------------------- recording (mode 5)

    private void showRecording() {
        callControls.setVisibility(View.GONE);
        playControls.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        recordControls.setVisibility(View.VISIBLE);
        // Coming from a call, the call's timer stops here; the recording's own timer has
        // INVALID_CALL_ID, so redrawing during recording leaves it running.
        if (timerRunning && timedCallId != SipCallSession.INVALID_CALL_ID) {
            // The call is over; the timer is the recording's from here on
            stopTimer();
            timerView.setText("");
        }

        boolean recording = audioFile != null && audioFile.isRecording();
        if (recording) {
            statusView.setText(R.string.incall_voice_recording);
            recordButton.setText(R.string.incall_record_stop);
        } else if (recorded) {
            statusView.setText(R.string.incall_voice_recorded);
            recordButton.setText(R.string.incall_record_again);
        } else {
            // The no-answer text shows when a call was shown first and never confirmed; recording
            // with no earlier call gets the hint instead.
            statusView.setText(lastCallMode != InCallActivity.MODE_NULL && !callAnswered
                    ? R.string.incall_voice_no_answer : R.string.incall_voice_hint);
            recordButton.setText(R.string.incall_record);
        }
        progressBar.setVisibility(recording ? View.VISIBLE : View.GONE);
        // Send is enabled while recording too, because sendRecording stops the take first.
        sendButton.setEnabled(recording || recorded);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startRecordingWithPermissions() {
        // RECORD_AUDIO is asked first, then storage; each branch returns after asking, so only one
        // request is out at a time.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            askPermission(Manifest.permission.RECORD_AUDIO, AppConfig.PERMISSION_REQUEST_CODE.RECORD_AUDIO);
            return;
        }
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE_FOR_RECORD);
            return;
        }
        pendingRecord = false;
        startRecording();
    }

    private void askPermission(String permission, int requestCode) {
        pendingRecord = true;
        if (onTriggerListener != null) {
            onTriggerListener.onPermissionRequest(permission, requestCode);
        }
    }

    private void startRecording() {
        // A new take deletes the earlier take's file first.
        if (recorded) {
            // Recording again replaces the earlier take
            discardRecording();
        }
        audioFile = new AudioFile(recordHandler);
        audioFile.startRecord(false);
        Log.d(THIS_FILE, "Recording to " + audioFile.getAudioFileFullPath());
        // Marks the timer as the recording's, so showRecording will not stop it as a call timer.
        timedCallId = SipCallSession.INVALID_CALL_ID;
        startTimer();
        showRecording();
    }

    private void stopRecording() {
        audioFile.stopRecord();
        recorded = true;
        stopTimer();
        // Shows the file's recorded length rather than the last tick's value.
        timerView.setText(formatTime(audioFile.getTimeLenth()));
        Log.d(THIS_FILE, "Recorded " + audioFile.getTimeLenth() + " ms, " + audioFile.length() + " bytes");
    }

    private void discardRecording() {
        if (audioFile != null) {
            // Recording is stopped before its file is deleted.
            if (audioFile.isRecording()) {
                audioFile.stopRecord();
            }
            AudioUtils.deleteAudioFileFromLocal(getContext(), audioFile.getAudioFileFullPath());
            audioFile = null;
        }
        recorded = false;
    }

    /**
     * Stores the recording as a message to send; the upload queue picks the row up.
     */
    private void sendRecording() {
        if (audioFile == null) {
            return;
        }
        if (audioFile.isRecording()) {
            stopRecording();
        }
        // The row gets the peer number, the current time in ms as text, the take's length, its
        // path, the ACTION_SEND action, and the key and nonce from audioFile.
        SipVoiceMessage message = new SipVoiceMessage(peerNumber(), String.valueOf(System.currentTimeMillis()),
                String.valueOf(audioFile.getTimeLenth()), audioFile.getAudioFileFullPath(), false, false, false,
                SipVoiceMessage.ACTION_SEND, audioFile.getKeyBase64(), audioFile.getNonceKey(), "");
        getContext().getContentResolver().insert(SipVoiceMessage.VOICE_MESSAGE_URI, message.getContentValues());
        Log.d(THIS_FILE, "Voice message to " + peerNumber() + " saved: " + audioFile.getAudioFileFullPath());
        // The file now belongs to the inserted row: clearing audioFile keeps discardRecording in
        // onDetachedFromWindow from deleting it.
        audioFile = null;
        recorded = false;
    }

    // ---------------------------------------------------------------- playing (mode 4)

    private void showPlaying() {
        callControls.setVisibility(View.GONE);
        recordControls.setVisibility(View.GONE);
        if (simpleSipCall == null) {
            return;
        }
        if (simpleSipCall.currentState != SimpleSipCall.State.PLAYING) {
            // Waiting to be answered through the answer controls
            statusView.setText(R.string.incall_voice_incoming);
            // The length is read as milliseconds, e.g. "65000" shows 01:05.
            timerView.setText(formatTime(parseLength(simpleSipCall.voiceFileTimeLength)));
            playControls.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        if (!playStarted) {
            startPlaying();
        }
        statusView.setText(playing ? R.string.incall_voice_playing : R.string.incall_voice_played);
        playButton.setText(playing ? R.string.incall_play_stop : R.string.incall_play);
        playControls.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void startPlaying() {
        String key = NO_KEY;
        // An empty voiceKey, or one equal to "xxx", gets NO_KEY; otherwise the Base64 text is
        // decoded into a string key.
        if (!TextUtils.isEmpty(simpleSipCall.voiceKey) && !simpleSipCall.voiceKey.equals("xxx")) {
            key = new String(Base64.decode(simpleSipCall.voiceKey, Base64.DEFAULT));
        }
        progressBar.setProgress(0);
        player = new AudioFilePlayer();
        // play's result becomes the playing flag; if it returns false, the screen shows the
        // message as played.
        playing = player.play(getContext(), simpleSipCall.voiceFileAddress, key, playHandler, null, 0,
                (int) parseLength(simpleSipCall.voiceFileTimeLength));
        playStarted = true;
        Log.d(THIS_FILE, "Playing " + simpleSipCall.voiceFileAddress + ": " + playing);
    }

    /**
     * The playing flag is left as is; it is cleared only by a MARK_STOP message.
     */
    private void stopPlaying() {
        if (player != null) {
            player.free();
        }
    }

    /**
     * Text that is null or not a number gives 0 rather than an exception.
     */
    private static long parseLength(String length) {
        try {
            return Long.parseLong(length);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- common

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.incall_card_hangup) {
            // Without a call yet there is nothing to hang up: leave the screen
            trigger(callInfo == null ? IOnCallActionTrigger.QUIT : IOnCallActionTrigger.HANGUP_CALL);
        } else if (id == R.id.incall_card_speaker || id == R.id.incall_card_play_speaker) {
            // Both speaker toggles send the same codes; isChecked already holds the new state when
            // the click arrives.
            trigger(((ToggleButton) v).isChecked() ? IOnCallActionTrigger.SPEAKER_ON : IOnCallActionTrigger.SPEAKER_OFF);
        } else if (id == R.id.incall_card_mute) {
            trigger(muteButton.isChecked() ? IOnCallActionTrigger.MUTE_ON : IOnCallActionTrigger.MUTE_OFF);
        } else if (id == R.id.incall_card_hold) {
            trigger(IOnCallActionTrigger.TOGGLE_HOLD);
        } else if (id == R.id.incall_card_dtmf) {
            trigger(IOnCallActionTrigger.DTMF_DISPLAY);
        } else if (id == R.id.incall_card_transfer) {
            trigger(IOnCallActionTrigger.XFER_CALL);
        } else if (id == R.id.incall_card_leave_message) {
            trigger(IOnCallActionTrigger.HANGUP_TO_VOICE_MESSAGE);
        } else if (id == R.id.incall_card_record) {
            // The record button toggles: it stops a running take, otherwise it starts one, asking
            // for permissions when needed.
            if (audioFile != null && audioFile.isRecording()) {
                stopRecording();
                showRecording();
            } else {
                startRecordingWithPermissions();
            }
        } else if (id == R.id.incall_card_send) {
            // The screen is left even when there was nothing to send.
            sendRecording();
            trigger(IOnCallActionTrigger.QUIT);
        } else if (id == R.id.incall_card_cancel) {
            discardRecording();
            trigger(IOnCallActionTrigger.QUIT);
        } else if (id == R.id.incall_card_play) {
            // While playing, the button only frees the player; otherwise it restarts playback from
            // the beginning.
            if (playing) {
                stopPlaying();
            } else {
                startPlaying();
                showPlaying();
            }
        } else if (id == R.id.incall_card_close) {
            stopPlaying();
            trigger(IOnCallActionTrigger.QUIT);
        }
    }

    private void trigger(int action) {
        if (onTriggerListener != null) {
            // Always passes the current callInfo, which is null in the voice-message modes.
            onTriggerListener.onTrigger(action, callInfo);
        }
    }

    private static void setShown(View v, boolean shown) {
        v.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void startTimer() {
        timerBase = SystemClock.elapsedRealtime();
        timerRunning = true;
        // Removing first keeps a second start from running two tick chains, which would update
        // twice a second.
        handler.removeCallbacks(timerTick);
        handler.post(timerTick);
    }

    private void stopTimer() {
        timerRunning = false;
        handler.removeCallbacks(timerTick);
    }

    private static String formatTime(long millis) {
        // E.g. 125000 ms gives 125 s, so "02:05"; minutes do not wrap at the hour, so three hours
        // shows "180:00".
        long seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The screen is closing: nothing may go on recording or playing, and an unsent take goes
        stopTimer();
        stopPlaying();
        // Deletes the file only if audioFile is still set, so a take already sent is kept.
        discardRecording();
        super.onDetachedFromWindow();
    }
}
