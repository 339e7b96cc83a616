/*
 * Defines the binder protocol between the pose client and the tracking service. A caller gets an
 * IPoseControlIface from asInterface: the service object itself within one process, or a Proxy
 * that packs each call into a Parcel. The Proxy sends the parcel as a numbered transaction, and
 * the Stub's onTransact unpacks it, calls the implementation and writes the reply. Both sides must
 * agree on the descriptor token, the transaction numbers and the order of every value written and
 * read. Changing any of these on one side alone breaks every call that crosses processes.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder interface of the tracking service. The service implements the Stub, and the client
 * reaches it through asInterface: directly within one process, through the Proxy across processes.
 */
public interface IPoseControlIface extends IInterface {
    /**
     * Base class for the service side: it answers as the local interface in its own process and
     * turns incoming transactions into calls on the abstract methods.
     */
    public abstract static class Stub extends Binder implements IPoseControlIface {
        /**
         * Written first into every request by the Proxy and checked by enforceInterface in each
         * case of onTransact, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.samsung.android.hmt.vrsvc.tracker.IPoseControlIface";
        /**
         * These codes identify each call on the wire; the Proxy sends them and onTransact switches
         * on them, so renumbering one side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_getState = 3;
        static final int TRANSACTION_getParcelFileDescriptor = 4;
        static final int TRANSACTION_start = 5;
        static final int TRANSACTION_stop = 6;
        static final int TRANSACTION_activateController = 7;
        static final int TRANSACTION_deactivateController = 8;

        /**
         * Attaching the interface makes queryLocalInterface return this object for DESCRIPTOR,
         * which is how asInterface recognizes a same-process caller.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process
         * (no parceling at all), and otherwise a Proxy that transacts with the remote binder.
         */
        public static IPoseControlIface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPoseControlIface)) {
                return (IPoseControlIface)iin;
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
            // Every case checks the token, reads arguments in the order the Proxy wrote them,
            // calls the implementation, then writes the no-exception header before any result;
            // booleans travel as 1 or 0.
            switch (code) {
                // Answers a descriptor query without a token check, returning only the interface
                // name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback's binder becomes a Proxy when it comes from another process and
                    // the callback object itself when it comes from this one; a null binder gives
                    // null.
                    IPoseControlCallback callback = IPoseControlCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = registerCallback(callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IPoseControlCallback callback = IPoseControlCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getParcelFileDescriptor: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor result = getParcelFileDescriptor();
                    reply.writeNoException();
                    // A null descriptor goes on the wire as 0, any other as 1 and the descriptor.
                    if (result != null) {
                        reply.writeInt(1);
                        // With the return-value flag, ParcelFileDescriptor closes the service's
                        // copy once it is written, so the service does not keep the descriptor
                        // open.
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = start();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_activateController: {
                    data.enforceInterface(DESCRIPTOR);
                    int count = data.readInt();
                    activateController(count);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_deactivateController: {
                    data.enforceInterface(DESCRIPTOR);
                    deactivateController();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side across processes: each method builds a request, sends it through call() and
         * reads the reply in the order the Stub's case wrote it.
         */
        private static class Proxy implements IPoseControlIface {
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

            /**
             * Sends one call and waits for its reply. A remote exception is rethrown here.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote in place of the no-exception
                    // header, so remote failures surface in the caller.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives the reply, so it is recycled here
                    // before rethrowing.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is always recycled, on success and failure alike, so callers
                    // must not touch data after call() returns.
                    data.recycle();
                }
                // On success the caller owns the reply and must recycle it; void methods do so at
                // once.
                return reply;
            }

            /**
             * For calls whose reply is a single int, such as getState or a boolean sent as 1 or 0;
             * the reply is recycled even if reading fails.
             */
            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static Parcel request(IPoseControlCallback callback) {
                Parcel data = request();
                // A null callback is sent as a null binder, which the Stub's asInterface turns
                // back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return data;
            }

            @Override
            public boolean registerCallback(IPoseControlCallback callback) throws RemoteException {
                return callForInt(Stub.TRANSACTION_registerCallback, request(callback)) != 0;
            }

            @Override
            public void unregisterCallback(IPoseControlCallback callback) throws RemoteException {
                call(Stub.TRANSACTION_unregisterCallback, request(callback)).recycle();
            }

            @Override
            public int getState() throws RemoteException {
                return callForInt(Stub.TRANSACTION_getState, request());
            }

            @Override
            public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_getParcelFileDescriptor, request());
                try {
                    // Reads the 0 or 1 marker the Stub wrote first; 0 means the service returned
                    // no descriptor, so null is returned.
                    return (reply.readInt() != 0) ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean start() throws RemoteException {
                return callForInt(Stub.TRANSACTION_start, request()) != 0;
            }

            @Override
            public void stop() throws RemoteException {
                call(Stub.TRANSACTION_stop, request()).recycle();
            }

            @Override
            public void activateController(int count) throws RemoteException {
                // The count goes right after the token, matching the single readInt in the Stub's
                // activateController case.
                Parcel data = request();
                data.writeInt(count);
                call(Stub.TRANSACTION_activateController, data).recycle();
            }

            @Override
            public void deactivateController() throws RemoteException {
                call(Stub.TRANSACTION_deactivateController, request()).recycle();
            }
        }
    }

    /**
     * Registers a callback that hears every state change of the service and its controllers.
     */
    public boolean registerCallback(IPoseControlCallback callback) throws RemoteException;

    public void unregisterCallback(IPoseControlCallback callback) throws RemoteException;

    /**
     * Returns the service state: 1 ready, 2 tracking ready, 4 tracking running.
     */
    public int getState() throws RemoteException;

    /**
     * Returns the shared pose buffer.
     */
    public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException;

    /**
     * Starts tracking. Returns false when tracking is not ready.
     */
    public boolean start() throws RemoteException;

    public void stop() throws RemoteException;

    /**
     * Activates controllers 1 to count.
     */
    public void activateController(int count) throws RemoteException;

    public void deactivateController() throws RemoteException;
}
