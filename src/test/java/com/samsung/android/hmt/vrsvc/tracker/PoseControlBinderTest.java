/*
 * Checks that both binder interfaces carry each call, argument and result through real parcels.
 * remote() hides a stub behind a Binder with no local interface, so asInterface returns a Proxy
 * whose transactions are marshalled and forwarded to the stub's onTransact. Every implementation
 * method appends a line to calls. Each test compares the whole list, so a lost, reordered or
 * mis-argued call fails it.
 */
package com.samsung.android.hmt.vrsvc.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoseControlBinderTest {
    private final List<String> calls = new ArrayList<>();

    /** A binder in another process: no local interface, each transaction reaches the stub. */
    private static IBinder remote(final Binder stub) {
        // queryLocalInterface returning null is what makes asInterface build a Proxy instead of
        // returning the stub; onTransact hands the same parcels on to the stub.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private final IPoseControlCallback.Stub callback = new IPoseControlCallback.Stub() {
        public void onStateChanged(int state) { calls.add("state " + state); }
        public void onControllerDiscovered(String mac) { calls.add("discovered " + mac); }
        public void onControllerStateChanged(int state, int id, String mac) { calls.add("controller " + state + " " + id + " " + mac); }
        public void onControllerFotaStateChanged(int state, int rate, String mac) { calls.add("fota " + state + " " + rate + " " + mac); }
    };

    @Test
    public void callbackCallsCrossTheBinderWithTheirArguments() throws Exception {
        // Within one process asInterface returns the stub itself; only the wrapped binder goes
        // through the Proxy.
        assertSame(callback, IPoseControlCallback.Stub.asInterface(callback));
        IPoseControlCallback proxy = IPoseControlCallback.Stub.asInterface(remote(callback));

        proxy.onStateChanged(4);
        proxy.onControllerDiscovered("aa:bb");
        proxy.onControllerStateChanged(2, 1, "aa:bb");
        proxy.onControllerFotaStateChanged(3, 50, "cc:dd");

        assertEquals(List.of("state 4", "discovered aa:bb", "controller 2 1 aa:bb", "fota 3 50 cc:dd"), calls);
    }

    @Test
    public void serviceCallsCrossTheBinderWithTheirArgumentsAndResults() throws Exception {
        // A real temporary file gives getParcelFileDescriptor something to open, so a live
        // descriptor crosses the binder.
        final File buffer = File.createTempFile("binder-test", ".buf");
        buffer.deleteOnExit();
        IPoseControlIface.Stub service = new IPoseControlIface.Stub() {
            public boolean registerCallback(IPoseControlCallback cb) throws RemoteException {
                cb.onStateChanged(1);
                return true;
            }
            public void unregisterCallback(IPoseControlCallback cb) throws RemoteException { cb.onStateChanged(0); }
            public int getState() { return 2; }
            public ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
                try {
                    return ParcelFileDescriptor.open(buffer, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }
            public boolean start() { calls.add("start"); return false; }
            public void stop() { calls.add("stop"); }
            public void activateController(int count) { calls.add("activate " + count); }
            public void deactivateController() { calls.add("deactivate"); }
        };
        assertSame(service, IPoseControlIface.Stub.asInterface(service));
        IPoseControlIface proxy = IPoseControlIface.Stub.asInterface(remote(service));

        // The callback passed here is itself a Proxy, so the service's onStateChanged(1) inside
        // registerCallback crosses a second binder back to the test's callback.
        assertTrue(proxy.registerCallback(IPoseControlCallback.Stub.asInterface(remote(callback))));
        // Passing the local callback checks that a same-process binder arrives on the service side
        // as an object it can call.
        proxy.unregisterCallback(callback);
        assertEquals(2, proxy.getState());
        ParcelFileDescriptor pfd = proxy.getParcelFileDescriptor();
        assertNotNull(pfd);
        assertTrue(pfd.getFd() >= 0);
        pfd.close();
        // start() returns false, which checks that the 0 written for false reads back as false.
        assertFalse(proxy.start());
        proxy.stop();
        proxy.activateController(2);
        proxy.deactivateController();

        assertEquals(List.of("state 1", "state 0", "start", "stop", "activate 2", "deactivate"), calls);
    }
}
