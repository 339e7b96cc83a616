/*
 * Tests InputServiceClient against a TrackingServiceStandIn that Robolectric returns for the
 * service's ComponentName, so binding, the service callbacks and the pose buffer all run in one
 * process. Each test starts bound with mode TrackingFull and controller role SyncWithEvents, and
 * every listener call is recorded in arrival order. The service object is then driven directly, by
 * trackingReady, sample writes and queued events. The client is read through getState, update and
 * the pose getters, with idle() after each step that posts work to the main looper.
 */
package com.bravefen.tvrcontroller.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.bravefen.tvrcontroller.client.ControllerEvent.ButtonState;
import com.bravefen.tvrcontroller.client.ControllerEvent.EventSource;
import com.bravefen.tvrcontroller.client.InputServiceClient.State;
import com.bravefen.tvrcontroller.client.InputServiceEvent.Event;
import com.samsung.android.hmt.vrsvc.tracker.TrackingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding, mode, poses, controller state, controller events and the ksensor check through
 * InputServiceClient, with the tracking-service stand-in as the service.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    /**
     * Must be the name the client binds to; bindService reaches the service object only for this
     * exact package and class pair.
     */
    private static final ComponentName SERVICE = new ComponentName(
            "com.samsung.android.hmt.vrsvc", "com.samsung.android.hmt.vrsvc.tracker.ServiceManager");

    /**
     * Filled by the listener in delivery order, so index 0 is the first event after bind and the
     * last index the newest.
     */
    private final List<InputServiceEvent> events = new ArrayList<>();
    private final List<ControllerEvent> controllerEvents = new ArrayList<>();
    private final InputServiceListener listener = new InputServiceListener() {
        public void onInputServiceEvent(InputServiceEvent event) { events.add(event); }
        public void onControllerEvent(ControllerEvent event) { controllerEvents.add(event); }
    };
    private Application app;
    private TrackingServiceStandIn service;
    private InputServiceClient client;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Element i is base + i across all 19 values, so each value read back names its index. With
     * base 0, position y is 1.0 and quaternion w is 18.0; with base 100, velocity z is 105.0.
     */
    private static float[] sample(float base) {
        float[] data = new float[19];
        for (int i = 0; i < data.length; i++) {
            data[i] = base + i;
        }
        return data;
    }

    /**
     * Returns the newest recorded event of the given kind, or null when none arrived.
     */
    private InputServiceEvent last(Event kind) {
        InputServiceEvent found = null;
        for (InputServiceEvent e : events) {
            if (e.event == kind) found = e;
        }
        return found;
    }

    @Before
    public void bindToTheService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = new TrackingServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
        InputServiceClient.initialize(app);
        client = InputServiceClient.getClientInstance();
        // Mode and controller role are set before bind, so the first connection already runs with
        // them; tests that need a different mode change it afterwards.
        client.setMode(InputServiceClient.Mode.TrackingFull);
        client.setControllerRole(InputServiceClient.ControllerRole.SyncWithEvents);
        client.addListener(listener);
        // bind() reports Success at once, but the connection itself arrives only in idle().
        assertEquals(InputServiceClient.Status.Success, client.bind());
        idle();
    }

    /**
     * With mode TrackingFull, the service becoming ready is enough for the client to reach
     * StateStreaming without a further call.
     */
    private void startStreaming() throws Exception {
        service.trackingReady();
        idle();
        assertEquals(State.StateStreaming, client.getState());
    }

    @After
    public void unbind() {
        // The listener is removed before unbind, so the events the unbind causes are not recorded.
        client.removeListener(listener);
        client.unbind();
        idle();
    }

    @Test
    public void bindReplaysTheServiceStateAndADisconnectGoesOffline() {
        // After bind the client reports Started first and then a StateChanged to StateIdle
        // carrying controllerId -1.
        assertEquals(Event.Started, events.get(0).event);
        assertEquals(State.StateIdle, client.getState());
        InputServiceEvent changed = last(Event.StateChanged);
        assertEquals(State.StateIdle, changed.state);
        assertEquals(-1, changed.controllerId);
        assertEquals(TrackingServiceStandIn.STATE_READY, service.getState());

        // Simulates the service going away by calling each bound connection's
        // onServiceDisconnected directly; the client must then report Stopped last and go offline.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(SERVICE);
        }
        idle();
        assertEquals(Event.Stopped, events.get(events.size() - 1).event);
        assertEquals(State.StateOffline, client.getState());
        assertEquals(State.StateOffline, last(Event.StateChanged).state);
    }

    @Test
    public void aServiceThatDiesWhileStreamingLeavesTheClientOffline() throws Exception {
        startStreaming();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(SERVICE);
        }
        idle();
        assertEquals(State.StateOffline, client.getState());
        // Once offline, update() must return false.
        assertFalse(client.update());
    }

    @Test
    public void modeStartsAndStopsTrackingAndTheControllers() throws Exception {
        // With tracking disabled, the service becoming ready takes the client only to
        // StateTrackingReady, and update() returns false there.
        client.setMode(InputServiceClient.Mode.TrackingDisabled);
        service.trackingReady();
        idle();
        assertEquals(State.StateTrackingReady, client.getState());
        assertFalse(client.update());

        // Switching to TrackingHeadOnly starts tracking in the service and, per these assertions,
        // still brings both controllers to running and connected; the last controller event is for
        // id 1.
        client.setMode(InputServiceClient.Mode.TrackingHeadOnly);
        idle();
        assertEquals(State.StateStreaming, client.getState());
        assertEquals(TrackingServiceStandIn.STATE_TRACKING_RUNNING, service.getState());
        for (int i = 0; i < 2; i++) {
            assertTrue(client.isControllerRunning(i));
            assertEquals(State.StateConnected, client.getController(i).state);
        }
        InputServiceEvent controller = last(Event.ControllerStateChanged);
        assertEquals(1, controller.controllerId);
        assertEquals(State.StateConnected, controller.state);

        // Disabling tracking again stops the controllers and returns the client to
        // StateTrackingReady without going offline.
        client.setMode(InputServiceClient.Mode.TrackingDisabled);
        idle();
        assertEquals(State.StateTrackingReady, client.getState());
        assertFalse(client.isControllerRunning(0));
        assertEquals(State.StateDisconnected, last(Event.ControllerStateChanged).state);
        assertFalse(client.update());

        // With the listener removed, the mode change still takes effect, but the event count must
        // stay the same, which shows that removal stops delivery.
        client.removeListener(listener);
        int heard = events.size();
        client.setMode(InputServiceClient.Mode.TrackingFull);
        idle();
        assertEquals(State.StateStreaming, client.getState());
        assertEquals(heard, events.size());
    }

    @Test
    public void updateReadsTheWrittenPoses() throws Exception {
        startStreaming();
        // Head sample at 1000, received at 1016, confidence 3; controller 0 at 1004, received at
        // 1010. So deltaReceived is 16 and controller.delta(head) is 1004 - 1000 = 4.
        service.writeHeadSample(1000, 1016, sample(0), (short) 3);
        service.writeControllerSample(0, 1004, 1010, sample(100), (short) 2);

        assertTrue(client.update());
        PoseData head = client.getHeadPose();
        PoseData controller = client.getController(0).pose;
        assertTrue(head.available);
        assertEquals(1000, head.timestamp);
        assertEquals(16, head.deltaReceived());
        assertEquals(3, head.confidence);
        assertEquals(1.0f, head.position.y, 0);
        assertEquals(18.0f, head.quaternion.w, 0);
        assertEquals(4, controller.delta(head));
        assertEquals(105.0f, controller.velocity.z, 0);
        // The CSV row numbers controller index 0 as 1, gives both timestamps, then the values with
        // five decimals.
        assertTrue(controller.asCsvSample().startsWith("controller, 1, 1004, 1010,100.00000, 101.00000"));
        assertEquals(head.asCsvSample(), head.clone().asCsvSample());
        // Controller 1 was never written, so its pose is unavailable, has no CSV row, and prints
        // as Controller[2], again counting from 1.
        assertFalse(client.getController(1).pose.available);
        assertNull(client.getController(1).pose.asCsvSample());
        assertEquals("Controller[2]{ Not Available }", client.getController(1).pose.toString());

        // With the system role Full, updatePositions() reads the new head sample at time 2000; the
        // role is set back to SyncOnly afterwards.
        client.setSystemRole(InputServiceClient.Role.Full);
        service.writeHeadSample(2000, 2001, sample(50), (short) 1);
        assertTrue(client.updatePositions());
        assertEquals(2000, client.getHeadPose().timestamp);
        client.setSystemRole(InputServiceClient.Role.SyncOnly);

        // verifyKSensor logs the last head sample written. With base 50, the quaternion at indices
        // 15 to 18 reads 65 to 68 and the position at indices 0 to 2 reads 50 to 52.
        client.verifyKSensor();
        assertTrue(ShadowLog.getLogsForTag("InputServiceClient").stream().anyMatch(l -> l.msg.equals(
                "ksensor data: quat 65.00,66.00,67.00,68.00, pos 50.00,51.00,52.00")));
    }

    @Test
    public void controllerEventsReachListenersOnlyWithTheFullRole() throws Exception {
        startStreaming();
        // Queued while the controller role is SyncWithEvents, this trigger event does not reach
        // the listener even after update() and idle().
        service.queueEvent(10, 1, EventSource.Trigger.index, 1, 0, 0, 0);
        client.update();
        idle();
        assertTrue(controllerEvents.isEmpty());

        // Under the Full role the earlier trigger is delivered too, and first. Four events then
        // arrive in queue order: trigger, back, touch pad, and one with source 12.
        client.setControllerRole(InputServiceClient.ControllerRole.Full);
        service.queueEvent(11, 1, EventSource.Back.index, 2, 0, 0, 0);
        service.queueEvent(12, 2, EventSource.TouchPad.index, 3, 120, -45, 7);
        // Source 12 with state 0 matches no EventSource, so the event arrives with source and
        // flags both Invalid rather than being dropped.
        service.queueEvent(13, 2, 12, 0, 0, 0, 0);
        client.update();
        idle();

        assertEquals(4, controllerEvents.size());
        ControllerEvent trigger = controllerEvents.get(0);
        assertEquals(EventSource.Trigger, trigger.eventSource);
        assertEquals(ButtonState.Pressed, trigger.flags);
        assertEquals(ButtonState.Released, controllerEvents.get(1).flags);
        ControllerEvent touch = controllerEvents.get(2);
        // The CSV row starts with the device id, then timestamp, source and state, then the three
        // touch values.
        assertEquals("2, 12, TouchPad, Pressed, 120, -45, 7", touch.asCsvSample());
        assertEquals("Controller Event: 12, Device Id: 2, EventSource: TouchPad, ButtonState Pressed, Touch: 120 , -45",
                touch.toString());
        assertEquals(EventSource.Invalid, controllerEvents.get(3).eventSource);
        assertEquals(ButtonState.Invalid, controllerEvents.get(3).flags);

        // A further update delivers nothing, so each queued event reaches listeners once.
        client.update();
        idle();
        assertEquals(4, controllerEvents.size());
    }
}
