package org.rennenix.priv.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The binder interface of service.SipService, in the form the aidl tool gives: Stub is what the
 * service returns from onBind, Stub.asInterface what its clients call on the IBinder they get.
 */
public interface ISipService extends IInterface {

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	void makeCall(String callee, int accountId) throws RemoteException;

	void ignoreNextOutgoingCallFor(String number) throws RemoteException;

	SipCallSession[] getCalls() throws RemoteException;

	void answer(int callId, int status) throws RemoteException;

	void hangup(int callId, int status) throws RemoteException;

	void hold(int callId) throws RemoteException;

	void reinvite(int callId, boolean unhold) throws RemoteException;

	void xfer(int callId, String callee) throws RemoteException;

	void xferReplace(int callId, int otherCallId, int options) throws RemoteException;

	void sendDtmf(int callId, int keyCode) throws RemoteException;

	MediaState getCurrentMediaState() throws RemoteException;

	void adjustVolume(SipCallSession callInfo, int direction, int flags) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	void setBluetoothOn(boolean on) throws RemoteException;

	void startRing() throws RemoteException;

	void stopRing() throws RemoteException;

	void startRecording(int callId, int way) throws RemoteException;

	void stopRecording(int callId) throws RemoteException;

	void updateCallOptions(int callId, Bundle options) throws RemoteException;

	void zrtpSASVerified(int callId) throws RemoteException;

	void zrtpSASRevoke(int callId) throws RemoteException;

	String showCallInfosDialog(int callId) throws RemoteException;

	String getLocalNatType() throws RemoteException;

	abstract class Stub extends Binder implements ISipService {

		private static final String DESCRIPTOR = "org.rennenix.priv.api.ISipService";

		static final int TRANSACTION_makeCallWithOptions = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_makeCall = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_ignoreNextOutgoingCallFor = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getCalls = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_answer = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_hangup = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_hold = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_reinvite = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_xfer = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_xferReplace = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_getCurrentMediaState = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_adjustVolume = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_setMicrophoneMute = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_setSpeakerphoneOn = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_setBluetoothOn = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_startRing = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_stopRing = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_updateCallOptions = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_zrtpSASVerified = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_zrtpSASRevoke = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_showCallInfosDialog = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_getLocalNatType = IBinder.FIRST_CALL_TRANSACTION + 24;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service itself when it lives in the caller's process, else a proxy that marshals
		 * the calls to it. null for a null binder.
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static void writeParcelable(Parcel p, Parcelable value) {
			if (value == null) {
				p.writeInt(0);
			} else {
				p.writeInt(1);
				value.writeToParcel(p, 0);
			}
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= TRANSACTION_getLocalNatType) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case TRANSACTION_makeCallWithOptions:
				makeCallWithOptions(data.readString(), data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				return true;
			case TRANSACTION_makeCall:
				makeCall(data.readString(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_ignoreNextOutgoingCallFor:
				ignoreNextOutgoingCallFor(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_getCalls:
				SipCallSession[] calls = getCalls();
				reply.writeNoException();
				reply.writeTypedArray(calls, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			case TRANSACTION_answer:
				answer(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_hangup:
				hangup(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_hold:
				hold(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_reinvite:
				reinvite(data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_xfer:
				xfer(data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_xferReplace:
				xferReplace(data.readInt(), data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_sendDtmf:
				sendDtmf(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_getCurrentMediaState:
				MediaState m = getCurrentMediaState();
				reply.writeNoException();
				writeParcelable(reply, m);
				return true;
			case TRANSACTION_adjustVolume:
				adjustVolume(data.readInt() != 0 ? SipCallSession.CREATOR.createFromParcel(data) : null, data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_setMicrophoneMute:
				setMicrophoneMute(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_setSpeakerphoneOn:
				setSpeakerphoneOn(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_setBluetoothOn:
				setBluetoothOn(data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_startRing:
				startRing();
				reply.writeNoException();
				return true;
			case TRANSACTION_stopRing:
				stopRing();
				reply.writeNoException();
				return true;
			case TRANSACTION_startRecording:
				startRecording(data.readInt(), data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_stopRecording:
				stopRecording(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_updateCallOptions:
				updateCallOptions(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				return true;
			case TRANSACTION_zrtpSASVerified:
				zrtpSASVerified(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_zrtpSASRevoke:
				zrtpSASRevoke(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_showCallInfosDialog:
				String s = showCallInfosDialog(data.readInt());
				reply.writeNoException();
				reply.writeString(s);
				return true;
			case TRANSACTION_getLocalNatType:
				String nat = getLocalNatType();
				reply.writeNoException();
				reply.writeString(nat);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements ISipService {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private Parcel begin() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/**
			 * Sends data, recycles it and returns the reply, positioned after its exception header.
			 */
			private Parcel transact(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			@Override
			public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
				Parcel _data = begin();
				_data.writeString(callee);
				_data.writeInt(accountId);
				writeParcelable(_data, options);
				transact(TRANSACTION_makeCallWithOptions, _data).recycle();
			}

			@Override
			public void makeCall(String callee, int accountId) throws RemoteException {
				Parcel _data = begin();
				_data.writeString(callee);
				_data.writeInt(accountId);
				transact(TRANSACTION_makeCall, _data).recycle();
			}

			@Override
			public void ignoreNextOutgoingCallFor(String number) throws RemoteException {
				Parcel _data = begin();
				_data.writeString(number);
				transact(TRANSACTION_ignoreNextOutgoingCallFor, _data).recycle();
			}

			@Override
			public SipCallSession[] getCalls() throws RemoteException {
				Parcel _data = begin();
				Parcel _reply = transact(TRANSACTION_getCalls, _data);
				try {
					return _reply.createTypedArray(SipCallSession.CREATOR);
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public void answer(int callId, int status) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(status);
				transact(TRANSACTION_answer, _data).recycle();
			}

			@Override
			public void hangup(int callId, int status) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(status);
				transact(TRANSACTION_hangup, _data).recycle();
			}

			@Override
			public void hold(int callId) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				transact(TRANSACTION_hold, _data).recycle();
			}

			@Override
			public void reinvite(int callId, boolean unhold) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(unhold ? 1 : 0);
				transact(TRANSACTION_reinvite, _data).recycle();
			}

			@Override
			public void xfer(int callId, String callee) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeString(callee);
				transact(TRANSACTION_xfer, _data).recycle();
			}

			@Override
			public void xferReplace(int callId, int otherCallId, int options) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(otherCallId);
				_data.writeInt(options);
				transact(TRANSACTION_xferReplace, _data).recycle();
			}

			@Override
			public void sendDtmf(int callId, int keyCode) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(keyCode);
				transact(TRANSACTION_sendDtmf, _data).recycle();
			}

			@Override
			public MediaState getCurrentMediaState() throws RemoteException {
				Parcel _data = begin();
				Parcel _reply = transact(TRANSACTION_getCurrentMediaState, _data);
				try {
					return _reply.readInt() != 0 ? MediaState.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public void adjustVolume(SipCallSession callInfo, int direction, int flags) throws RemoteException {
				Parcel _data = begin();
				writeParcelable(_data, callInfo);
				_data.writeInt(direction);
				_data.writeInt(flags);
				transact(TRANSACTION_adjustVolume, _data).recycle();
			}

			@Override
			public void setMicrophoneMute(boolean on) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(on ? 1 : 0);
				transact(TRANSACTION_setMicrophoneMute, _data).recycle();
			}

			@Override
			public void setSpeakerphoneOn(boolean on) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(on ? 1 : 0);
				transact(TRANSACTION_setSpeakerphoneOn, _data).recycle();
			}

			@Override
			public void setBluetoothOn(boolean on) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(on ? 1 : 0);
				transact(TRANSACTION_setBluetoothOn, _data).recycle();
			}

			@Override
			public void startRing() throws RemoteException {
				Parcel _data = begin();
				transact(TRANSACTION_startRing, _data).recycle();
			}

			@Override
			public void stopRing() throws RemoteException {
				Parcel _data = begin();
				transact(TRANSACTION_stopRing, _data).recycle();
			}

			@Override
			public void startRecording(int callId, int way) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				_data.writeInt(way);
				transact(TRANSACTION_startRecording, _data).recycle();
			}

			@Override
			public void stopRecording(int callId) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				transact(TRANSACTION_stopRecording, _data).recycle();
			}

			@Override
			public void updateCallOptions(int callId, Bundle options) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				writeParcelable(_data, options);
				transact(TRANSACTION_updateCallOptions, _data).recycle();
			}

			@Override
			public void zrtpSASVerified(int callId) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				transact(TRANSACTION_zrtpSASVerified, _data).recycle();
			}

			@Override
			public void zrtpSASRevoke(int callId) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				transact(TRANSACTION_zrtpSASRevoke, _data).recycle();
			}

			@Override
			public String showCallInfosDialog(int callId) throws RemoteException {
				Parcel _data = begin();
				_data.writeInt(callId);
				Parcel _reply = transact(TRANSACTION_showCallInfosDialog, _data);
				try {
					return _reply.readString();
				} finally {
					_reply.recycle();
				}
			}

			@Override
			public String getLocalNatType() throws RemoteException {
				Parcel _data = begin();
				Parcel _reply = transact(TRANSACTION_getLocalNatType, _data);
				try {
					return _reply.readString();
				} finally {
					_reply.recycle();
				}
			}
		}
	}
}
