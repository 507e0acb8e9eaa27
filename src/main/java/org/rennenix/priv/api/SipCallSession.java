/*
 * A snapshot of one call (id, state, media status, direction, remote party, account, timing and
 * last SIP status) that crosses process boundaries as a Parcelable and can be copied field by
 * field. The service that keeps the call fills it through the setters, while readers use the
 * getters and the predicates that classify callState and mediaStatus. writeToParcel and the
 * private Parcel constructor must list the fields in the same order and with the same types, or
 * every field after the first mismatch is read wrong.
 */
package org.rennenix.priv.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snapshot of one call of the SIP service, as the service hands it to the call screen
 * (ISipService.getCalls, the "call_info" extra).
 */
public class SipCallSession implements Parcelable {

	// Invite session states, as getCallState returns them
	public static final int STATE_NULL = 0;
	/**
	 * Of these states, isBeforeConfirmed accepts 1 to 4, isOngoing accepts only 5 and isAfterEnded
	 * accepts only 6, so STATE_NULL (0) satisfies none of the three predicates.
	 */
	public static final int STATE_CALLING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	// Media states, as getMediaStatus returns them
	public static final int MEDIA_NONE = 0;
	public static final int MEDIA_ACTIVE = 1;
	public static final int MEDIA_LOCAL_HOLD = 2;
	public static final int MEDIA_REMOTE_HOLD = 3;

	/**
	 * Stays the callId until setCallId is called, so a session that was never given an id reports
	 * -1.
	 */
	public static final int INVALID_CALL_ID = -1;

	protected int callId = INVALID_CALL_ID;
	protected int callState = STATE_NULL;
	protected int mediaStatus = MEDIA_NONE;
	protected boolean isIncoming = false;
	protected boolean mediaHasVideo = false;
	protected boolean isRecording = false;
	protected String remoteContact = "";
	/**
	 * Defaults to the id that SipProfile uses for a profile with no row yet.
	 */
	protected long accId = SipProfile.INVALID_ID;
	/** When the call was created, in milliseconds since the epoch. */
	protected long callStart = 0;
	/** When the call was confirmed, in milliseconds since the epoch; 0 before. */
	protected long connectStart = 0;
	protected int lastStatusCode = 0;
	protected String lastStatusComment = "";

	public SipCallSession() {
	}

	/**
	 * Copies each field; the String fields point at the same immutable instances, so changing the
	 * copy through its setters never affects the original.
	 */
	public SipCallSession(SipCallSession other) {
		callId = other.callId;
		callState = other.callState;
		mediaStatus = other.mediaStatus;
		isIncoming = other.isIncoming;
		mediaHasVideo = other.mediaHasVideo;
		isRecording = other.isRecording;
		remoteContact = other.remoteContact;
		accId = other.accId;
		callStart = other.callStart;
		connectStart = other.connectStart;
		lastStatusCode = other.lastStatusCode;
		lastStatusComment = other.lastStatusComment;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. The booleans travel as ints
	 * where any nonzero value means true, and a String written as null comes back as null rather
	 * than "".
	 */
	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		mediaStatus = in.readInt();
		isIncoming = in.readInt() != 0;
		mediaHasVideo = in.readInt() != 0;
		isRecording = in.readInt() != 0;
		remoteContact = in.readString();
		accId = in.readLong();
		callStart = in.readLong();
		connectStart = in.readLong();
		lastStatusCode = in.readInt();
		lastStatusComment = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(mediaStatus);
		dest.writeInt(isIncoming ? 1 : 0);
		dest.writeInt(mediaHasVideo ? 1 : 0);
		dest.writeInt(isRecording ? 1 : 0);
		dest.writeString(remoteContact);
		dest.writeLong(accId);
		dest.writeLong(callStart);
		dest.writeLong(connectStart);
		dest.writeInt(lastStatusCode);
		dest.writeString(lastStatusComment);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public boolean isIncoming() {
		return isIncoming;
	}

	public boolean mediaHasVideo() {
		return mediaHasVideo;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * The other party, e.g. &lt;sip:1234@10.0.0.1&gt;.
	 */
	public String getRemoteContact() {
		return remoteContact;
	}

	public long getAccId() {
		return accId;
	}

	public long getCallStart() {
		return callStart;
	}

	public long getConnectStart() {
		return connectStart;
	}

	/**
	 * The SIP status code of the last final answer, e.g. 486 or 404; 0 before any.
	 */
	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public String getLastStatusComment() {
		return lastStatusComment;
	}

	/**
	 * Keys are exchanged in the media stream (ZRTP), which this service does not run.
	 */
	public boolean isKeyExchanging() {
		return false;
	}

	/**
	 * True only for MEDIA_LOCAL_HOLD (2); a hold from the remote side (3) returns false.
	 */
	public boolean isLocalHeld() {
		return mediaStatus == MEDIA_LOCAL_HOLD;
	}

	public boolean isAfterEnded() {
		return callState == STATE_DISCONNECTED;
	}

	/**
	 * For example, STATE_EARLY (3) returns true, while STATE_NULL (0) and STATE_CONFIRMED (5)
	 * return false.
	 */
	public boolean isBeforeConfirmed() {
		return callState == STATE_CALLING || callState == STATE_INCOMING || callState == STATE_EARLY
				|| callState == STATE_CONNECTING;
	}

	public boolean isOngoing() {
		return callState == STATE_CONFIRMED;
	}

	// Setters, for the SIP service that keeps the call

	public void setCallId(int callId) {
		this.callId = callId;
	}

	/**
	 * Nothing is checked: any int is accepted, and a value outside the STATE_ constants makes
	 * isBeforeConfirmed, isOngoing and isAfterEnded all false.
	 */
	public void setCallState(int callState) {
		this.callState = callState;
	}

	public void setMediaStatus(int mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	public void setIncoming(boolean isIncoming) {
		this.isIncoming = isIncoming;
	}

	public void setMediaHasVideo(boolean mediaHasVideo) {
		this.mediaHasVideo = mediaHasVideo;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public void setRemoteContact(String remoteContact) {
		this.remoteContact = remoteContact;
	}

	public void setAccId(long accId) {
		this.accId = accId;
	}

	public void setCallStart(long callStart) {
		this.callStart = callStart;
	}

	public void setConnectStart(long connectStart) {
		this.connectStart = connectStart;
	}

	public void setLastStatusCode(int lastStatusCode) {
		this.lastStatusCode = lastStatusCode;
	}

	public void setLastStatusComment(String lastStatusComment) {
		this.lastStatusComment = lastStatusComment;
	}

	@Override
	public String toString() {
		return "SipCallSession[" + callId + " state " + callState + " media " + mediaStatus
				+ (isIncoming ? " in " : " out ") + remoteContact + " last " + lastStatusCode + "]";
	}
}
