/*
 * Holds four audio-routing flags and moves them between processes as a Parcelable, writing each
 * flag as an int, 1 or 0, and reading them back in the same order. equals and hashCode cover all
 * four flags, so two states are equal only when every flag matches, and equal states always get
 * equal hashes.
 */
package org.rennenix.priv.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio routing of the calls, as ISipService.getCurrentMediaState reports it.
 */
public class MediaState implements Parcelable {

	public boolean isMicrophoneMute = false;
	public boolean isSpeakerphoneOn = false;
	public boolean isBluetoothScoOn = false;
	public boolean canBluetoothSco = false;

	public MediaState() {
	}

	/**
	 * Reads the flags in exactly the order writeToParcel writes them; changing the order on one
	 * side only would swap flags between fields.
	 */
	private MediaState(Parcel in) {
		isMicrophoneMute = in.readInt() != 0;
		isSpeakerphoneOn = in.readInt() != 0;
		isBluetoothScoOn = in.readInt() != 0;
		canBluetoothSco = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isMicrophoneMute ? 1 : 0);
		dest.writeInt(isSpeakerphoneOn ? 1 : 0);
		dest.writeInt(isBluetoothScoOn ? 1 : 0);
		dest.writeInt(canBluetoothSco ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
		@Override
		public MediaState createFromParcel(Parcel in) {
			return new MediaState(in);
		}

		@Override
		public MediaState[] newArray(int size) {
			return new MediaState[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaState)) {
			return false;
		}
		MediaState other = (MediaState) o;
		return isMicrophoneMute == other.isMicrophoneMute && isSpeakerphoneOn == other.isSpeakerphoneOn
				&& isBluetoothScoOn == other.isBluetoothScoOn && canBluetoothSco == other.canBluetoothSco;
	}

	@Override
	public int hashCode() {
		// Each flag owns one bit, so the hash runs from 0 to 15 and is unique per combination; for
		// example a muted microphone with the speakerphone on gives 1 | 2 = 3.
		return (isMicrophoneMute ? 1 : 0) | (isSpeakerphoneOn ? 2 : 0) | (isBluetoothScoOn ? 4 : 0)
				| (canBluetoothSco ? 8 : 0);
	}
}
