package org.rennenix.priv.api;

import android.os.Bundle;
import org.rennenix.priv.api.MediaState;
import org.rennenix.priv.api.SipCallSession;

/** The binder interface of service.SipService. */
interface ISipService {
	void makeCallWithOptions(String callee, int accountId, in Bundle options);
	void makeCall(String callee, int accountId);
	void ignoreNextOutgoingCallFor(String number);
	SipCallSession[] getCalls();
	void answer(int callId, int status);
	void hangup(int callId, int status);
	void hold(int callId);
	void reinvite(int callId, boolean unhold);
	void xfer(int callId, String callee);
	void xferReplace(int callId, int otherCallId, int options);
	void sendDtmf(int callId, int keyCode);
	MediaState getCurrentMediaState();
	void adjustVolume(in SipCallSession callInfo, int direction, int flags);
	void setMicrophoneMute(boolean on);
	void setSpeakerphoneOn(boolean on);
	void setBluetoothOn(boolean on);
	void startRing();
	void stopRing();
	void startRecording(int callId, int way);
	void stopRecording(int callId);
	void updateCallOptions(int callId, in Bundle options);
	void zrtpSASVerified(int callId);
	void zrtpSASRevoke(int callId);
	String showCallInfosDialog(int callId);
	String getLocalNatType();
}
