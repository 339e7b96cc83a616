/*
 * Drives the client library end to end on Robolectric. The Application's bindService is pointed at
 * a TrackingServiceStandIn, and the client is initialized, given a printing listener and bound.
 * The service is then made ready, fed head and controller samples and controller events, and read
 * back through update. Each step that makes the client post work to the main thread is followed by
 * idle(), because nothing posted runs until the main looper is drained. The run ends with the two
 * diagnostics, whose Android log lines go to standard out, then disables tracking and unbinds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.bravefen.tvrcontroller.client.ControllerEvent;
import com.bravefen.tvrcontroller.client.InputServiceClient;
import com.bravefen.tvrcontroller.client.InputServiceEvent;
import com.bravefen.tvrcontroller.client.InputServiceListener;
import com.bravefen.tvrcontroller.client.PoseData;
import com.samsung.android.hmt.vrsvc.tracker.TrackingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Uses the library as an app does, with Robolectric as the Android host and the tracking-service
 * stand-in as the service. Run it with
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The host's part: run what the client posted to the main thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the position varies between calls and every other value is fixed, so the printed poses
     * of head and controllers differ only in their first three columns.
     */
    private static float[] sample(float x, float y, float z) {
        // position, velocity, acceleration, angular velocity, angular acceleration, quaternion
        return new float[] {x, y, z, 0, 0, 0, 0, -9.81f, 0, 0.1f, 0, 0, 0, 0, 0, 0, 0, 0.38f, 0.92f};
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: bind() reaches the stand-in, as if the service were installed.
        TrackingServiceStandIn service = new TrackingServiceStandIn();
        // Registers the service object as the binder returned for this ComponentName. It must come
        // before client.bind(), which reaches the service by this name.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.samsung.android.hmt.vrsvc", "com.samsung.android.hmt.vrsvc.tracker.ServiceManager"), service);

        InputServiceClient.initialize(app);
        InputServiceClient client = InputServiceClient.getClientInstance();
        System.out.println("Build: " + client.getBuildInfo());
        // The listener only prints: service events with their state, status and controller id, and
        // controller events both as text and as a CSV row.
        client.addListener(new InputServiceListener() {
            public void onInputServiceEvent(InputServiceEvent event) {
                System.out.println("Event " + event.event + ": " + event.state + " " + event.status
                        + " (controller " + event.controllerId + ")");
            }

            public void onControllerEvent(ControllerEvent event) {
                System.out.println(event + " | " + event.asCsvSample());
            }
        });

        // bind() only starts the connection and the first idle() delivers it. trackingReady()
        // needs its own idle() before the printed state reflects the change.
        client.bind();
        idle();
        service.trackingReady();  // the device's part: tracking can start
        idle();
        System.out.println("State: " + client.getState() + ", controllers running: "
                + client.isControllerRunning(0) + " " + client.isControllerRunning(1));

        // The first timestamp is the pose time and the second the receive time, so the head pose
        // reports a received delta of 1016 - 1000 = 16. The last argument is the confidence, 3
        // here.
        service.writeHeadSample(1000, 1016, sample(0.1f, 1.6f, -0.2f), (short) 3);
        service.writeControllerSample(0, 1002, 1018, sample(0.3f, 1.2f, -0.4f), (short) 2);
        service.writeControllerSample(1, 1004, 1020, sample(-0.3f, 1.1f, -0.4f), (short) 1);
        // Two trigger events on device 1, with states 1 then 2, and a touch-pad event on device 2
        // at 120, -45. All three are read by the next update().
        service.queueEvent(1005, 1, ControllerEvent.EventSource.Trigger.index, 1, 0, 0, 0);
        service.queueEvent(1010, 1, ControllerEvent.EventSource.Trigger.index, 2, 0, 0, 0);
        service.queueEvent(1012, 2, ControllerEvent.EventSource.TouchPad.index, 1, 120, -45, 7);

        // Controller events reach listeners only under the Full controller role, so the role is
        // set before the update() that reads the queued events, and the idle() after it delivers
        // them.
        client.setControllerRole(InputServiceClient.ControllerRole.Full);
        client.update();
        idle();
        System.out.println(client.getHeadPose());
        System.out.println(PoseData.CSV_COLUMNS);
        System.out.println(client.getHeadPose().asCsvSample());
        // Controllers are addressed here by index 0 and 1, while their printed text numbers them
        // from 1.
        for (int i = 0; i < 2; i++) {
            System.out.println(client.getController(i).pose);
            System.out.println(client.getController(i).pose.asCsvSample());
        }

        // Sends Android log output to standard out so the diagnostics' log lines are visible, and
        // stops it again afterwards.
        ShadowLog.stream = System.out;
        System.out.println("Provider interface: " + client.verifyProviderInterface());
        client.verifyKSensor();
        ShadowLog.stream = null;

        // Tracking is stopped before unbinding. Each step is followed by idle() so its state
        // change is delivered before the final state is printed.
        client.setMode(InputServiceClient.Mode.TrackingDisabled);
        idle();
        client.unbind();
        idle();
        System.out.println("State: " + client.getState());
    }
}
