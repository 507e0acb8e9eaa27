package org.rennenix.priv.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the contacts status service, as watched by BGWatchdogService: the tick
 * count rises while the service's worker runs, and askThreadedRestart restarts that worker.
 */
public interface IPrivPho extends IInterface {

	public static abstract class Stub extends Binder implements IPrivPho {
		private static final String DESCRIPTOR = "org.rennenix.priv.api.IPrivPho";

		static final int TRANSACTION_getTickCount = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_askThreadedRestart = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, a proxy otherwise; null for
		 * null.
		 */
		public static IPrivPho asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrivPho) {
				return (IPrivPho) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getTickCount:
				data.enforceInterface(DESCRIPTOR);
				int result = this.getTickCount();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			case TRANSACTION_askThreadedRestart:
				data.enforceInterface(DESCRIPTOR);
				this.askThreadedRestart();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPrivPho {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public int getTickCount() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getTickCount, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void askThreadedRestart() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_askThreadedRestart, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public int getTickCount() throws RemoteException;

	public void askThreadedRestart() throws RemoteException;
}
