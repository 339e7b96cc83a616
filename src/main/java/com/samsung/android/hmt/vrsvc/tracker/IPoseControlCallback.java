/*
 * Binder interface that a tracking service uses to call back about service state, discovered
 * controllers, controller state and controller firmware update progress. Stub is the receiving
 * side: onTransact checks the interface token, reads the arguments in a fixed order and calls the
 * abstract methods. Proxy is the sending side: it writes the token and the arguments in the same
 * order and sends them as one-way transactions. Both sides must use the same descriptor and
 * transaction codes.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPoseControlCallback extends IInterface {
    public abstract static class Stub extends Binder implements IPoseControlCallback {
        /**
         * The proxy writes this string as the interface token, enforceInterface checks it, and
         * queryLocalInterface uses it as the lookup key, so it must be identical in both
         * processes.
         */
        private static final String DESCRIPTOR = "com.samsung.android.hmt.vrsvc.tracker.IPoseControlCallback";
        /**
         * Codes 1 to 4 name the four callbacks, and a caller and receiver that disagree on any of
         * them dispatch to the wrong method.
         */
        static final int TRANSACTION_onStateChanged = 1;
        static final int TRANSACTION_onControllerDiscovered = 2;
        static final int TRANSACTION_onControllerStateChanged = 3;
        static final int TRANSACTION_onControllerFotaStateChanged = 4;

        public Stub() {
            // Registering this object under the descriptor lets asInterface in the same process
            // return it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when it lives in this process, so
         * no marshalling happens. Otherwise it wraps the binder in a Proxy that sends each call
         * across processes.
         */
        public static IPoseControlCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPoseControlCallback)) {
                return (IPoseControlCallback)iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // No case writes to reply, because every proxy call is sent one-way and the caller
            // does not wait for an answer.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query that Binder uses to identify the
                    // interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onStateChanged: {
                    // enforceInterface throws SecurityException if the token written by the sender
                    // does not match DESCRIPTOR, and the callback is then never reached.
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    onStateChanged(state);
                    return true;
                }

                case TRANSACTION_onControllerDiscovered: {
                    data.enforceInterface(DESCRIPTOR);
                    String macAddress = data.readString();
                    onControllerDiscovered(macAddress);
                    return true;
                }

                case TRANSACTION_onControllerStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads state, then id, then macAddress, exactly the order in which
                    // Proxy.onControllerStateChanged writes them.
                    int state = data.readInt();
                    int id = data.readInt();
                    String macAddress = data.readString();
                    onControllerStateChanged(state, id, macAddress);
                    return true;
                }

                case TRANSACTION_onControllerFotaStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    int rate = data.readInt();
                    String macAddress = data.readString();
                    onControllerFotaStateChanged(state, rate, macAddress);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which returns false for
            // codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used when the callback object lives in another process; it only serializes arguments and
         * never runs the callbacks itself.
         */
        private static class Proxy implements IPoseControlCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                // The parcel comes from a pool, and the finally block recycles it even when
                // transact throws RemoteException.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is passed and no result comes back.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onControllerDiscovered(String macAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(macAddress);
                    mRemote.transact(Stub.TRANSACTION_onControllerDiscovered, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onControllerStateChanged(int state, int id, String macAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order state, id, macAddress must stay in step with the Stub's
                    // reads for this code.
                    _data.writeInt(state);
                    _data.writeInt(id);
                    _data.writeString(macAddress);
                    mRemote.transact(Stub.TRANSACTION_onControllerStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onControllerFotaStateChanged(int state, int rate, String macAddress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes state, rate, macAddress in the order the Stub's case for this code
                    // reads them.
                    _data.writeInt(state);
                    _data.writeInt(rate);
                    _data.writeString(macAddress);
                    mRemote.transact(Stub.TRANSACTION_onControllerFotaStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Called when State is changed.
     *
     * @param state
     *            new state
     *
     **/
    public void onStateChanged(int state) throws RemoteException;

    /**
     * Called when new controller is discovered.
     *
     * @param macAddress
     *            macAddress is mac address of discovered controller
     *
     **/
    public void onControllerDiscovered(String macAddress) throws RemoteException;

    /**
     * Called when controller State is updated.
     *
     * @param state
     *            new controller state
     * @param id
     *            controller id
     * @param macAddress
     *            macAddress is mac address of controller state update
     *
     **/
    public void onControllerStateChanged(int state, int id, String macAddress) throws RemoteException;

    /**
     * Called when controller FOTA State is updated.
     *
     * @param state
     *            new FOTA state
     * @param rate
     *            FOTA progress rate
     * @param macAddress
     *            macAddress is mac address of controller state update
     *
     **/
    public void onControllerFotaStateChanged(int state, int rate, String macAddress) throws RemoteException;
}
