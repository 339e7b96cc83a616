package com.samsung.android.hmt.vrsvc.tracker;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Stand-in for the headset's tracking service (com.samsung.android.hmt.vrsvc /
 * com.samsung.android.hmt.vrsvc.tracker.ServiceManager), which can't be had off the device. It does
 * the service's part for real: its state, the registered callbacks, the controllers, and the shared
 * pose buffer, a file in the layout written down at the top of src/main/cpp/tvrclient.cpp. The
 * device's part is left to its caller: trackingReady(), writeHeadSample(), writeControllerSample()
 * and queueEvent().
 */
public class TrackingServiceStandIn extends IPoseControlIface.Stub {
    public static final int STATE_READY = 1, STATE_TRACKING_READY = 2, STATE_TRACKING_RUNNING = 4;
    private static final int CONTROLLER_DISCONNECTED = 0, CONTROLLER_CONNECTING = 2, CONTROLLER_CONNECTED = 4;

    private static final int SAMPLE_SIZE = 96, CONTROLLER_OFFSET = 96, EVENT_COUNT_OFFSET = 288,
            EVENTS_OFFSET = 296, EVENT_SIZE = 24, EVENT_RING = 64;
    private static final int BUFFER_SIZE = EVENTS_OFFSET + EVENT_RING * EVENT_SIZE;

    private final ArrayList<IPoseControlCallback> mCallbacks = new ArrayList<>();
    private static final ArrayList<ParcelFileDescriptor> sHandedOut = new ArrayList<>();
    private final int[] mControllerStates = new int[2];
    private final File mFile;
    private final MappedByteBuffer mBuffer;
    private int mState = STATE_READY;

    public TrackingServiceStandIn() throws IOException {
        mFile = File.createTempFile("tvr-pose", ".buf");
        mFile.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
            mBuffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, BUFFER_SIZE);
        }
        mBuffer.order(ByteOrder.nativeOrder());
    }

    private static String macAddress(int controllerId) {
        return "00:00:00:00:00:0" + controllerId;
    }

    @Override
    public synchronized boolean registerCallback(IPoseControlCallback callback) {
        return callback != null && mCallbacks.add(callback);
    }

    @Override
    public synchronized void unregisterCallback(IPoseControlCallback callback) {
        mCallbacks.removeIf(c -> c.asBinder() == callback.asBinder());
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    /**
     * Under Robolectric detachFd() fails, so the descriptor handed out gives getFd() for it, and
     * the stand-in keeps it open for the rest of the run, as the client may hold the raw descriptor.
     */
    @Override
    public synchronized ParcelFileDescriptor getParcelFileDescriptor() throws RemoteException {
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            sHandedOut.add(pfd);
            return new ParcelFileDescriptor(pfd) {
                @Override
                public int detachFd() {
                    // Android's own detachFd hands the descriptor over and leaves the
                    // ParcelFileDescriptor without one. This override returns the same number but
                    // leaves the wrapped descriptor attached, so closing the wrapper still closes
                    // it.
                    return getFd();
                }
            };
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public synchronized boolean start() throws RemoteException {
        if (mState != STATE_TRACKING_READY) {
            return false;
        }
        setState(STATE_TRACKING_RUNNING);
        return true;
    }

    @Override
    public synchronized void stop() throws RemoteException {
        if (mState == STATE_TRACKING_RUNNING) {
            setState(STATE_TRACKING_READY);
        }
    }

    @Override
    public synchronized void activateController(int count) throws RemoteException {
        for (int id = 1; id <= Math.min(count, mControllerStates.length); id++) {
            setControllerState(id, CONTROLLER_CONNECTING);
            setControllerState(id, CONTROLLER_CONNECTED);
        }
    }

    @Override
    public synchronized void deactivateController() throws RemoteException {
        for (int id = 1; id <= mControllerStates.length; id++) {
            if (mControllerStates[id - 1] != CONTROLLER_DISCONNECTED) {
                setControllerState(id, CONTROLLER_DISCONNECTED);
            }
        }
    }

    /**
     * The device's part: the tracker has come up and tracking can be started.
     */
    public synchronized void trackingReady() throws RemoteException {
        setState(STATE_TRACKING_READY);
    }

    /**
     * data: 19 floats, in the order that PoseData.update reads them.
     */
    public synchronized void writeHeadSample(long ts, long receivedTs, float[] data, short confidence) {
        writeSample(0, ts, receivedTs, data, confidence);
    }

    public synchronized void writeControllerSample(int slot, long ts, long receivedTs, float[] data, short confidence) {
        writeSample(CONTROLLER_OFFSET + slot * SAMPLE_SIZE, ts, receivedTs, data, confidence);
    }

    /**
     * Puts one button or touch event in the buffer's ring and then counts it.
     */
    public synchronized void queueEvent(long ts, int deviceId, int source, int flags, int x, int y, int extra) {
        long count = mBuffer.getLong(EVENT_COUNT_OFFSET);
        int at = EVENTS_OFFSET + (int) (count % EVENT_RING) * EVENT_SIZE;
        mBuffer.putLong(at, ts);
        int[] fields = {deviceId, source, flags, x, y, extra};
        for (int i = 0; i < fields.length; i++) {
            mBuffer.putShort(at + 8 + 2 * i, (short) fields[i]);
        }
        mBuffer.putLong(EVENT_COUNT_OFFSET, count + 1);
    }

    private void writeSample(int at, long ts, long receivedTs, float[] data, short confidence) {
        mBuffer.putShort(at + 94, (short) 0);
        mBuffer.putLong(at, ts);
        mBuffer.putLong(at + 8, receivedTs);
        for (int i = 0; i < 19; i++) {
            mBuffer.putFloat(at + 16 + 4 * i, data[i]);
        }
        mBuffer.putShort(at + 92, confidence);
        mBuffer.putShort(at + 94, (short) 1);
    }

    private void setState(int state) throws RemoteException {
        mState = state;
        for (IPoseControlCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onStateChanged(state);
        }
    }

    private void setControllerState(int id, int state) throws RemoteException {
        mControllerStates[id - 1] = state;
        for (IPoseControlCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onControllerStateChanged(state, id, macAddress(id));
        }
    }
}
