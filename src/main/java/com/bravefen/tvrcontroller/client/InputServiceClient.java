package com.bravefen.tvrcontroller.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.renderscript.Matrix4f;
import android.util.Log;

import com.samsung.android.hmt.vrsvc.tracker.IPoseControlCallback;
import com.samsung.android.hmt.vrsvc.tracker.IPoseControlIface;

import java.util.ArrayList;

/**
 * Top-level class that interacts with the background tracking service running on the
 * device. This has methods to access head pose data and controller data,
 * understood as an abstract "Controller" object.
 * <p>
 * This class presently supports a maximum of two controllers.
 * </p>
 */
public class InputServiceClient {

  /**
   * Repeated calls only log. The first context's application context is kept, so the singleton
   * never holds on to an Activity.
   */
  public static void initialize(Context ctx) {
    if (singleton != null) {
      Log.i(TAG, "Already initialized.");
    } else {
      System.loadLibrary("TVRCLIENT");
      singleton = new InputServiceClient(ctx.getApplicationContext());
    }
  }

  /**
   * soPath is a directory with no trailing slash. libc++_shared.so is loaded from it before
   * libTVRCLIENT.so, and that order is kept.
   */
  public static void initialize(Context ctx, String soPath) {
    if (singleton != null) {
      Log.i(TAG, "Already initialized.");
    } else {
      System.load(soPath+"/libc++_shared.so");
      System.load(soPath + "/libTVRCLIENT.so");
      singleton = new InputServiceClient(ctx.getApplicationContext());
    }
  }


  /**
   * Returns null until one of the initialize methods has run.
   */
  public static InputServiceClient getClientInstance() { return singleton; }


  protected native int nctl(int request, int arg1, int arg2, Object data);


  public final static class BuildInfo {
    // Version
    public int apiMajor = 0,
        apiMinor = 0,
        versionMajor = 0,
        versionMinor = 0,
        buildId = 0;
    public String buildType = "unknown",
        buildDate = "unknown",
        buildTag = "unknown",
        buildCommitId = "unknown";

    protected BuildInfo() {
    }

    public boolean isDeveloperBuild() {
      // A buildId of 0 marks a developer build. Any other value is reported as "Release" by
      // toString.
      return buildId == 0;
    }

    void set(int _apiMajor, int _apiMinor,
             int _vmajor,  int _vminor,
             int _buildId,
             String _buildType, String _buildDate,
             String _buildTag, String _buildCommitId) {
      this.apiMajor = _apiMajor;
      this.apiMinor = _apiMinor;
      this.versionMajor = _vmajor;
      this.versionMinor = _vminor;
      this.buildId = _buildId;
      this.buildType = _buildType;
      this.buildCommitId = _buildCommitId;
      this.buildTag = _buildTag;
      this.buildDate = _buildDate;
    }

    public String toString() {
      // Example output for versions 1, 2 and build 0: "TvrManager(1.2.0, <date>)
      // ProviderApi(<api>) Build(<tag> Developer)".
      return String.format("TvrManager(%d.%d.%d, %s) ProviderApi(%d.%d) Build(%s %s)",
                           versionMajor, versionMinor, buildId,
                           this.buildDate, apiMajor, apiMinor,
                           this.buildTag,
                           isDeveloperBuild() ? "Developer" : "Release");
    }
  }


  /**
   * Class used to describe the state of a controller instance. This includes the current pose, and
   * any state related the controllers instance..
   */
  public final static class Controller {
    public PoseData pose;
    public State state;
    public Status status;
    public int id;

    /**
     * Takes the service-side id, which is 1 or 2. The array slot is id - 1.
     */
    protected Controller(int id) {
      this.pose = PoseData.createControllerPose(id);
      this.state = State.StateIdle;
      this.status = Status.Success;
      this.id = id;
    }

    protected Controller(int id, PoseData p, State s, Status x) {
      this.pose = p;
      this.state = s;
      this.status = x;
      this.id = id;
    }

    /**
     * Only id, state and status are snapshotted. The PoseData reference is shared, so the copy
     * keeps seeing pose writes made by update().
     */
    public Controller clone() {
      return new Controller(this.id, this.pose, this.state, this.status);
    }
  }


  /**
   * Definition of the states the service and the controllers may be in.
   */
  public enum State {
    StateOffline, // The service is not running?
    StateIdle,    // The service is idle
    StateTrackingReady, // Tracking is ready to be started
    StateConnecting, // Controller is in the process of connecting
    StateConnected,	 // Controller is connected.
    StateDisconnected, // Controller is disconnected.
    StateStreaming,    // Tracking data is being streamed.
    StateError         // Something bad happened -- may be recoverable from this state.
  }

  /**
   * Result status of the last state change.
   */
  public enum Status {
    Success,
    Failure,
    ConnectionFailed
  }

  /**
   * Describes the operating mode of the service. When tracking is enabled,
   * the tracking service is started and the controllers are activated when ready.
   */
  public enum Mode {
    TrackingDisabled,
    TrackingHeadOnly,
    TrackingFull
  }

  /**
   * The role of this phone.
   */
  public enum Role {
    SyncOnly,
    Full,
  }

  /**
   * Determine if the controller will be creating interaction events locally.
   */
  public enum ControllerRole {
    SyncOnly,            // Only working to locate the controllers in space. No event output.
    SyncWithEvents,      // Fully sync'd, lightweight event processing.
    Full,                // Fully sync'd, and full event processing.
  }

  //
  // Interface client uses to connect to service.
  //
  private IPoseControlIface mIPoseControlIface = null;

  private final Object mLock = new Object();
  private ArrayList<InputServiceListener> mListeners = new ArrayList<InputServiceListener>();
  private boolean mIsBound = false;
  private PoseData mPoseHmd = PoseData.createHeadPose();
  /**
   * Two fixed slots. Slot 0 holds service id 1 and slot 1 holds service id 2. Callbacks convert
   * with id - 1.
   */
  private Controller mController[] = new Controller[2];
  protected State mState = State.StateOffline;
  protected Status mLastStatus = Status.Failure;
  private Handler mEventDispatch;
  private Mode mMode = Mode.TrackingFull;
  private int mFileDescriptor = -1;
  private int mVersionMajor = 0,
              mVersionMinor = 0;
  private Role mRole = Role.SyncOnly;

  private ControllerRole mControllerRole = ControllerRole.SyncWithEvents;

  private Context mContext;


  private final static boolean PosLog = true;
  private long mPosLastTimePrinted = 0;
  private static final long PosLogTimeWindow = 1410065408;

  private BuildInfo mBuildInfo = new BuildInfo();
  private Matrix4f mTransform;
  private Matrix4f mTransformPos;
  private static final boolean EventLog = true;
  private static final String TAG = InputServiceClient.class.getSimpleName();
  private static final String INTENT_ACTION_BIND_TRACKING_CONTROL = "com.samsung.android.vr.tracker.BIND_TRACKING_CONTROL";
  private static final String INTENT_ACTION_SERVICE_READY = "com.samsung.android.vr.tracker.SERVICE_READY";
  private static final String INTENT_ACTION_TRACKING_STARTED = "com.samsung.android.vr.tracker.TRACKING_STARTED";
  private static final String INTENT_ACTION_CONTROLLER_DISCOVERED = "com.samsung.android.vr.tracker.CONTROLLER_DISCOVERED";
  private static final String INTENT_ACTION_CONTROLLER_CONNECTED = "com.samsung.android.vr.tracker.CONTROLLER_CONNECTED";
  private static final String INTENT_ACTION_CONTROLLER_DISCONNECTED = "com.samsung.android.vr.tracker.CONTROLLER_DISCONNECTED";


  private static final int SERVICE_STATE_SERVICE_ERROR = -1;
  private static final int SERVICE_STATE_SERVICE_NONE = 0;
  private static final int SERVICE_STATE_SERVICE_READY = 1;
  private static final int SERVICE_STATE_TRACKING_READY = 2;
  private static final int SERVICE_STATE_TRACKING_RUNNING = 4;


  private static final int CONTROLLER_STATE_DISCONNECTED = 0;
  private static final int CONTROLLER_CONNECTION_STATE_FAILED = 1;
  private static final int CONTROLLER_CONNECTION_STATE_INPROGRESS = 2;
  private static final int CONTROLLER_STATE_CONNECTED = 4;

  private static final int MSG_POSE_UPDATED = 1;


  // nctl values
  //
  private final static int NCTL_INIT = 0x01,
                           NCTL_FINIT = 0x02,

                           NCTL_GET_API_BUILDINFO = 0x0A,

                           NCTL_CONNECT = 101,
                           NCTL_DISCONNECT = 102,
                           NCTL_STATE = 103,
                           NCTL_CONTROLLER_STATE = 104,

                           NCTL_UPDATE_HMT_POS = 201,
                           NCTL_UPDATE_CTRL_POS = 202,
                           NCTL_SYNC_HEAD = 203,
                           NCTL_SYNC_CONTROLLER = 204,

                           NCTL_POLL_EVENTS  = 301,
                           NCTL_SET_JAVA_EVENTS = 302,

                           NCTL_CHECK_PROVIDER = 1900,
                           NCTL_CHECK_KSENSOR = 1901;

  private static InputServiceClient singleton = null;


  /**
   * Hide the constructor so that we can use the singleton pattern to instantiate.
   */
  private InputServiceClient(Context ctx) {
    Log.i(TAG, "Creating client.");
    // Init must come first, since every later nctl call relies on it. mBuildInfo is passed as the
    // object to fill with build details.
    nctl(NCTL_INIT, 0, 0, null);
    nctl(NCTL_GET_API_BUILDINFO, 0, 0, this.mBuildInfo);
    setSystemRole(this.mRole);

    // Dump build info.
    Log.e(TAG, "-- Build Info --");
    Log.e(TAG, "    "+ mBuildInfo.toString());


    // Main-looper handler. Listener callbacks run on the main thread even when the event comes
    // from a binder thread.
    mEventDispatch = new Handler(Looper.getMainLooper());
    mContext = ctx;
    mController[0] = new Controller(1);
    mController[1] = new Controller(2);
    // Registered first, so evaluateMode sees each state change before any listener added later.
    addListener(mLocalListener);
  }

  /**
   * Add a new listener for input service events.
   */
  public void addListener(InputServiceListener is) {
    // Don't call this from inside a listener callback. The dispatch loop iterates this ArrayList,
    // and its iterator fails fast on change. Adding the same listener twice delivers each event
    // twice.
    mListeners.add(is);
  }

  /**
   * Self-explanatory.
   */
  public void removeListener(InputServiceListener is) {
    // Removes one occurrence only.
    mListeners.remove(is);
  }

  /**
   * Returns the build information reported by the native library.
   *
   * @return the build information.
   */
  public BuildInfo getBuildInfo() {
    return mBuildInfo;
  }

  /**
   * Calls into the provider and checks which provider API versions
   * it accepts.
   *
   * @return  True if provider is compatible with Client, false otherwise.
   */
  public boolean verifyProviderInterface() {
    Log.e(TAG, "========== Testing Provider Interface - Start ========== ");
    int rc = 0;

    // The version sits in the upper 16 bits: 1 << 16 = 65536, 3 << 16 = 196608, 4 << 16 = 262144.
    // An rc of 0 means the provider accepted that version.
    final int PROVIDER_API_VERSION_0_0 = 0x0001 << 16,
        PROVIDER_API_VERSION_1_0 = 0x0003 << 16,
        PROVIDER_API_VERSION_2_0 = 0x0004 << 16;

    // API V0.0 -- failure.
    rc = nctl(NCTL_CHECK_PROVIDER, PROVIDER_API_VERSION_0_0, 0, null);
    // Returns on the first mismatch, so later versions are not probed.
    if (0 == rc) {
      Log.e(TAG, "[**** FAIL ****] verifyProviderInterface: v0.0 -> expected fail, got pass");
      return false;
    } else {
      Log.i(TAG, "[**** PASS ****] verifyProviderInterface: v0.0 -> expected fail, got fail");
    }

    // API V1.0 - success.
    rc = nctl(NCTL_CHECK_PROVIDER, PROVIDER_API_VERSION_1_0, 0, null);
    if (0 == rc) {
      Log.i(TAG, "[**** PASS ****] verifyProviderInterface: v1.0 -> expected pass, got pass");
    } else {
      Log.e(TAG, "[**** FAIL ****] verifyProviderInterface: v1.0 -> expected pass, got fail");
      return false;
    }

    // API V2.0 - failure.
    rc = nctl(NCTL_CHECK_PROVIDER, PROVIDER_API_VERSION_2_0 , 0, null);
    if (0 == rc) {
      Log.e(TAG, "[**** FAIL ****] verifyProviderInterface: v2.0 -> expected fail, got pass");
      return false;
    } else {
      Log.i(TAG, "[**** PASS ****] verifyProviderInterface: v2.0 -> expected fail, got fail");
    }

    Log.e(TAG, "========== Testing Provider Interface - End ========== ");
    return true;
  }

  /**
   * Attempt to trigger a ksensor and print out the data.
   *
   * @return Always true.
   */
  public boolean verifyKSensor() {
    Log.e(TAG, "========== Testing ISensorProvider Interface - Start ========== ");
    int rc = 0;
    // Seven floats: quaternion in 0-3, position in 4-6, as logged below.
    float kr[] = new float[7];
    rc = nctl(NCTL_CHECK_KSENSOR, 0, 0, kr);
    if (0 == rc) {
      Log.i(TAG, "[**** PASS ****] ksensor may be operating correctly.");
      Log.i(TAG, String.format("ksensor data: quat %.2f,%.2f,%.2f,%.2f, pos %.2f,%.2f,%.2f",
            kr[0], kr[1], kr[2], kr[3],
            kr[4], kr[5], kr[6]));
    } else {
      Log.i(TAG, "[**** FAIL ****] ksensor is probably NOT be operating correctly.");
    }
    Log.e(TAG, "========== Testing ISensorProvider Interface - End ========== ");
    return true;
  }


  @Override
  protected void finalize() {
    // Runs only when this instance is garbage-collected. The static singleton reference keeps it
    // reachable.
    nctl(NCTL_FINIT, 0, 0, null);
  }


  // Default listener logs the events and re-evaluates the mode on state changes.
  private InputServiceListener mLocalListener = new InputServiceListener() {
    public void onInputServiceEvent(InputServiceEvent event) {
      Log.i(TAG, "Got:" + event.event.name());
      if (event.event == InputServiceEvent.Event.StateChanged) {
        evaluateMode(event.state);
      } else if (event.event == InputServiceEvent.Event.ControllerStateChanged) {
        ;
      }
    }

    public void onControllerEvent(ControllerEvent event) {
      Log.i(TAG, event.toString());
    }
  };

  /**
   * Internal dispatcher to send events up to listeners (if any). This will
   * always be called on the main thread.
   */
  private void dispatchEvent(final InputServiceEvent evt) {
    // Events are posted, not delivered inline, and they arrive in posting order. mState may
    // already be newer than evt.state when a listener runs.
    mEventDispatch.post(new Runnable() {
      public void run() {
        for (InputServiceListener i : mListeners) {
          i.onInputServiceEvent(evt);
        }
      }
    });
  }

  /**
   * Internal dispatcher to send events up to listeners (if any). This will
   * always be called on the main thread.
   */
  private void dispatchEvent(final ControllerEvent evt) {
    mEventDispatch.post(new Runnable() {
      public void run() {
        for (InputServiceListener i : mListeners) {
          i.onControllerEvent(evt);
        }
      }
    });
  }

  /**
   * Set the operating mode
   */
  public void setMode(Mode mode) {
    mMode = mode;
    evaluateMode(mState); // trigger an evaluation.
  }

  /**
   * Get the operating mode
   */
  public Mode getMode() {
    return mMode;
  }

  public State getState() {
    return mState;
  }

  public PoseData getHeadPose() {
    return mPoseHmd;
  }

  public void setControllerRole(ControllerRole role) {
    // Only Full turns on native Java events. update() also polls events only in Full.
    switch (role) {
      case Full:
        nctl(NCTL_SET_JAVA_EVENTS, 1, 0, null);
        break;

      case SyncOnly:
      case SyncWithEvents:
        nctl(NCTL_SET_JAVA_EVENTS, 0, 0, null);
        break;

      default:
        Log.e(TAG, "Unsupported role: " + role.name());
        break;
    }
    mControllerRole = role;
  }

  public void setSystemRole(Role role) {
    mRole = role;
  }

  /**
   * Retrieve a copy of the controller state.
   */
  public Controller getController(int controllerId) {
    // Expects a slot index of 0 or 1, not the service controller id.
    if ((controllerId < 0) || (controllerId >= mController.length)) {
      throw new IllegalArgumentException("Invalid controller id: " + controllerId);
    }
    Controller c;
    synchronized (mLock) {
      c = mController[controllerId].clone();
    }
    return c;
  }

  public boolean isControllerRunning(int controllerId) {
    if ((controllerId < 0) || (controllerId >= mController.length)) {
      throw new IllegalArgumentException("Invalid controller id: " + controllerId);
    }
    // Read without mLock. Controller states become StateConnecting, StateConnected,
    // StateDisconnected or StateError, so this checks for StateConnected.
    return mController[controllerId].state == State.StateConnected;
  }


  public boolean update() {
    int rc;
    synchronized (mLock) {
      // Pose buffers are touched only while streaming with a connected fd. Otherwise the method
      // returns false and the poses keep their last values.
      if ((mState != State.StateStreaming) || (mFileDescriptor <= 0)) {
        return false;
      }

      // Role.Full uses the update op; any other role uses the sync op. The head pose object is
      // filled in place.
      rc = nctl(
              (mRole == Role.Full) ? NCTL_UPDATE_HMT_POS : NCTL_SYNC_HEAD,
              0, 0, mPoseHmd);
      // Native errors are only logged. The method still returns true.
      if (0 > rc) {
        Log.e(TAG, "NCTL_UPDATE_HMT_POS? " + rc);
      }

      // arg1 is the slot index, so 0 here and 1 below.
      rc = nctl(
              (mControllerRole == ControllerRole.Full) ? NCTL_UPDATE_CTRL_POS : NCTL_SYNC_CONTROLLER,
              0, 0, mController[0].pose);

      if (0 > rc) {
        Log.e(TAG, "NCTL_UPDATE_CTRL_POS(0)? " + rc);
      }

      rc = nctl(
              (mControllerRole == ControllerRole.Full) ? NCTL_UPDATE_CTRL_POS : NCTL_SYNC_CONTROLLER,
              1, 0, mController[1].pose);
      if (0 > rc) {
        Log.e(TAG, "NCTL_UPDATE_CTRL_POS(1)? " + rc);
      }

      if (mControllerRole == ControllerRole.Full) {
        rc = nctl(NCTL_POLL_EVENTS, 0, 0, null);
      }

      // Pose logging is rate-limited by the head pose timestamp, not by wall-clock time.
      if (mPoseHmd.timestamp - mPosLastTimePrinted > PosLogTimeWindow) {
        // Debug: View the stats coming from the HMD and the controllers.
        Log.i(TAG, mPoseHmd.toString());
        Log.i(TAG, mController[0].pose.toString());
        Log.i(TAG, mController[1].pose.toString());
        mPosLastTimePrinted = mPoseHmd.timestamp;
      }
    }

    return true;
  }

  /**
   * Same as update().
   */
  public boolean updatePositions() {
    return update();
  }

  /**
   * Start the tracking.
   */
  private boolean trackerStart() {
    // mFileDescriptor > 0 doubles as the "already started" flag. trackerStop, unbind, a failed
    // start and a lost service reset it to -1.
    if (mFileDescriptor > 0) {
      Log.i(TAG, "trackerStart - skipping start (already called)");
      return true;
    }
    Log.e(TAG, "trackerStart");
    ParcelFileDescriptor Pfd = null;
    try
    {
      // Get the buffer fd
      Log.d(TAG, "try to getParcelFileDescriptor");
      Pfd = mIPoseControlIface.getParcelFileDescriptor();
    }
    catch (RemoteException e1)
    {
      Log.e(TAG, "failed to get file descriptor for memoryFile");
      return false;
    }

    if ( Pfd == null )
    {
      Log.i(TAG, "Did not get valid descriptor!");
      return false;
    }
    // detachFd hands the raw descriptor over from the ParcelFileDescriptor, so closing Pfd will
    // not close it. The int is then given to native code.
    mFileDescriptor = Pfd.detachFd();
    // The native side attaches to the buffer before the service is asked to start.
    nctl(NCTL_CONNECT, mFileDescriptor, 0, null);
    Log.i(TAG, "ParcelFileDescriptor fd: "+mFileDescriptor);

    boolean ret = false;
    try
    {
      ret = mIPoseControlIface.start();
    }
    catch (RemoteException e1)
    {
      // ret stays false.
    }
    if ( ret == false )
    {
      Log.e(TAG, "Failed to start tracking");
      nctl(NCTL_DISCONNECT, mFileDescriptor, 0, null);
      mFileDescriptor = -1;
      return false;
    }

    return true;
  }


  /**
   * Shut down the tracking service and de-activate the controllers.
   */
  private boolean trackerStop() {
    Log.e(TAG, "trackerStop");
    // Controllers are deactivated before tracking stops.
    controllerStop();
    try {
      nctl(NCTL_DISCONNECT, mFileDescriptor, 0, null);
      // Reset before stop(), so a RemoteException from stop() still leaves the client marked as
      // not started.
      mFileDescriptor = -1;
      mIPoseControlIface.stop();
    } catch (RemoteException e1) {
      Log.e(TAG, "Failed to stop tracking");
      e1.printStackTrace();
      return false;
    }
    return true;
  }

  //
  // Controller start
  //
  private boolean controllerStart() {
    Log.e(TAG, "controllerStart");
    try {
      mIPoseControlIface.activateController(2);
    } catch (RemoteException e1) {
      Log.e(TAG, "failed to activate controller support");
      return false;
    }
    return true;
  }


  private boolean controllerStop() {
    Log.e(TAG, "controllerStop");
    try {
      mIPoseControlIface.deactivateController();
    } catch (RemoteException e1) {
      Log.e(TAG, "failed to stop controller");
      return false;
    }
    return true;
  }

  /**
   * Decision table. With TrackingDisabled, it only stops when streaming. On TrackingReady it
   * starts the tracker and controllers. On streaming without an fd, it starts both. In any other
   * state, an fd is stopped. TrackingHeadOnly and TrackingFull behave the same here. Called on the
   * main thread from the local listener and on the caller's thread from setMode.
   */
  private void evaluateMode(State s) {
    if (mMode == Mode.TrackingDisabled) {
      if (s == State.StateStreaming) {
        trackerStop();
      }
    } else
    if (s == State.StateTrackingReady) {
      trackerStart();
      if (s == State.StateTrackingReady) {
        controllerStart();
      }
    } else
    if (s == State.StateStreaming) {
      // Actually state is streaming, yet we don't have a file descriptor?
      Log.w(TAG, "!!!! FIXME !!!! In StateStreaming but FD **IS NOT** initialized!");
      if (mFileDescriptor <= 0) {
        trackerStart();
        controllerStart();
      }
    } else
    if (mFileDescriptor > 0) {
      // Current state isn't "streaming" yet have a file descriptor?
      Log.w(TAG, "!!!! FIXME !!!! Not in StateStreaming but FD **IS** initialized!");
      trackerStop();
    } else
    if (mState != State.StateStreaming) {
      Log.i(TAG, "Not ready to start streaming data.");
    }
  }

  /**
   * Called internally on a state change. This is responsible for invoking listeners
   * associated with my instantiation of the library.
   */
  private void setServiceState(State s) {
    // StateError maps to Failure; every other state maps to Success.
    setServiceState(s, (s == State.StateError) ? Status.Failure : Status.Success, false);
  }

  private void setServiceState(State s, Status x) {
    setServiceState(s, x, false);
  }

  /**
   * A null state comes from an unknown service value. It is dropped, and the previous state is
   * kept. With silent set, the state changes but listeners are not told.
   */
  private void setServiceState(State s, Status x, boolean silent) {
    if (s == null) {
      Log.e(TAG, "Trying to set NULL state!");
      return;
    }
    Log.i(TAG, String.format("State Event (Last %s, State %s, Status %s)",
          (mState != null) ? mState.name() : "(Null)",
          s.name(), x.name()));
    mState = s;
    mLastStatus = x;
    if (!silent) {
      dispatchEvent(InputServiceEvent.createStateChangeEvent(this));
    } else {
      Log.i(TAG, "Skip event notification.");
    }
  }

  /**
   * Called internally on a state change. This is responsible for invoking listeners
   * associated with my instantiation of the library.
   */
  private void setControllerState(int id, State s) {
    setControllerState(id, s, (s == State.StateError) ? Status.Failure : Status.Success);
  }

  /**
   * id must be a slot index of 0 or 1, already converted from the service id.
   */
  private void setControllerState(int id, State s, Status x) {
    if (s == null) {
      Log.e(TAG, "Trying to set NULL state!");
      return;
    }
    mController[id].state = s;
    mController[id].status = x;

    Log.i(TAG, String.format("Controller State Event (Id %d, State %s, Status %s, SvcState = %s)",
          id, s.name(), x.name(), mState.name()));
    dispatchEvent(new InputServiceEvent(this, InputServiceEvent.Event.ControllerStateChanged, s, x, id));
  }

  /**
   * Connect this client to the background service.
   */
  public InputServiceClient.Status bind() {
    if (mIsBound) {
      Log.i(TAG, "Client already bound.");
    } else {
      try {
        Log.i(TAG, "Tracker plugin bindService");
        Intent controlIntent = new Intent();
        // Explicit component, so the bind only targets that service package.
        controlIntent.setClassName("com.samsung.android.hmt.vrsvc", "com.samsung.android.hmt.vrsvc.tracker.ServiceManager");
        controlIntent.setAction(INTENT_ACTION_BIND_TRACKING_CONTROL);
        // BIND_AUTO_CREATE starts the service if needed. A true result only means the request was
        // accepted; the interface arrives later in onServiceConnected.
        boolean res = mContext.bindService(controlIntent, mControlConnection, Context.BIND_AUTO_CREATE);
        if (!res) {
          Log.e(TAG, "Failed to bind to server");
          return Status.Failure;
        }
        Log.i(TAG, "Succeeded to bind to server");
        // Set before onServiceConnected runs, so a second bind() returns Success without binding
        // again.
        mIsBound = true;
        return Status.Success;
      } catch (Exception e) {
        Log.e(TAG, "Unable to bind...", e);
        return Status.Failure;
      }
    }
    return Status.Success;
  }

  /**
   * Publically Visible.
   * This will disconnect from the service and free up resources dedicated to this service instance.
   */
  public InputServiceClient.Status unbind() {
    if (mIsBound) {
      Log.i(TAG, "Unbinding client.");
      // The callback is only unregistered once the interface has arrived. The binding is released
      // even before then, so a late connection is not delivered. The native disconnect always
      // runs, even with fd -1.
      if (mIPoseControlIface != null) {
        try {
          mIPoseControlIface.unregisterCallback(mPoseControlCallback);
        } catch (RemoteException e) {
        }
      }
      if (mControlConnection != null) {
        mContext.unbindService(mControlConnection);
      }
      mIsBound = false;
      nctl(NCTL_DISCONNECT, mFileDescriptor, 0, null);
      mFileDescriptor = -1;
    }
    return Status.Success;
  }

  /**
   * Values 1, 2 and 4 map directly. 0 is treated as an error. Anything else, such as 3, gives
   * null, which setServiceState ignores.
   */
  private State toLocalState(int v) {
    switch (v) {
      case SERVICE_STATE_SERVICE_READY:
        return State.StateIdle;

      case SERVICE_STATE_SERVICE_ERROR:
        return State.StateError;

      case SERVICE_STATE_TRACKING_READY:
        return State.StateTrackingReady;

      case SERVICE_STATE_TRACKING_RUNNING:
        return State.StateStreaming;

      case SERVICE_STATE_SERVICE_NONE:
        Log.d(TAG, "Service state is 0 -- bad?");
        return State.StateError;

      default:
        Log.e(TAG, "Service state is " + v + " but this state is not known to us. Update software?");
        return null;
    } // switch
  }

  private State controllerToLocalState(int v) {
    switch (v) {
      case CONTROLLER_STATE_CONNECTED:
        return State.StateConnected;

      case CONTROLLER_STATE_DISCONNECTED:
        return State.StateDisconnected;

      case CONTROLLER_CONNECTION_STATE_INPROGRESS:
        return State.StateConnecting;

      case CONTROLLER_CONNECTION_STATE_FAILED:
        return State.StateError;

      default:
        Log.e(TAG, "Service state is " + v + " but this state is not known to us. Update software?");
        return null;
    } // switch
  }

  private ServiceConnection mControlConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(TAG, "Control Service connected");
      mIPoseControlIface = IPoseControlIface.Stub.asInterface(service);

      boolean ret = false;
      State curSt = null;
      try {
        ret = mIPoseControlIface.registerCallback(mPoseControlCallback);
        if (!ret) {
          Log.e(TAG, "svc-failed to register Position callback");
        }
        // The current state is read after registering, so a service already past idle can be
        // caught up below.
        curSt = toLocalState(mIPoseControlIface.getState());

      } catch (RemoteException e) {
        Log.i(TAG, "failed to register Position callback");
        setServiceState(State.StateOffline, Status.Failure);
        dispatchEvent(InputServiceEvent.createErrorEvent(InputServiceClient.this));
        return;
      }

      // Always have to do this.
      setServiceState(State.StateIdle, Status.Success, true);
      dispatchEvent(InputServiceEvent.createStartEvent(InputServiceClient.this));
      // Must be followed up with the current state.
      setServiceState(State.StateIdle, Status.Success);

      if (curSt != null) {
        // A service already streaming is replayed through TrackingReady first. evaluateMode then
        // starts the tracker and controllers before streaming is reported.
        if (curSt == State.StateStreaming) {
          setServiceState(State.StateTrackingReady, Status.Success);
        }
        setServiceState(curSt, Status.Success);
      }

      Log.i(TAG, "Service connection done. Callback registered[Service State: " + mState + "]");

      if (mState == State.StateTrackingReady) {
        Log.i(TAG, "SERVICE_STATE_TRACKING_READY - will be handled by event listener.");
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      Log.e(TAG, "Service has unexpectedly disconnected");
      setServiceState(State.StateOffline);
      dispatchEvent(InputServiceEvent.createStopEvent(InputServiceClient.this));
      mIPoseControlIface = null;
      // The buffer went with the service. Dropping it here leaves the posted Offline evaluation
      // nothing to stop through the lost interface.
      nctl(NCTL_DISCONNECT, mFileDescriptor, 0, null);
      mFileDescriptor = -1;
      // Clearing mIsBound lets a later bind() connect again.
      mIsBound = false;
    }
  };


  /***********************************************************
   * Callback receiving state changes from the tracking service.
   ************************************************************/
  private IPoseControlCallback.Stub mPoseControlCallback = new IPoseControlCallback.Stub() {
    @Override
    public void onStateChanged(int state) {
      // Runs on a binder thread. setServiceState posts listener work to the main thread.
      State s = toLocalState(state);
      Log.i(TAG, String.format("Service State Changed [%d -> %s]", state, (s != null) ? s.name() : "(unknown)"));
      setServiceState(s);
    }

    @Override
    public void onControllerDiscovered(String macAddress) {
      Log.i(TAG, "Controller Discovered [" + macAddress+"]");
    }

    @Override
    public void onControllerStateChanged(int state, int id, String macAddress) {
      State s = controllerToLocalState(state);
      // Service ids are 1-based. Service id 1 is logged and stored as slot 0.
      Log.i(TAG, String.format("Controller State Changed [id %d, mac %s, %d -> %s]", id-1, macAddress, state, (s != null) ? s.name() : "(unknown)"));
      setControllerState(id-1, s);
    }

    @Override
    public void onControllerFotaStateChanged(int state, int rate, String macAddress) {
      Log.i(TAG, String.format("onControllerFotaStateChanged [%s state %d rate %d]", macAddress, state, rate));
    }

  };



}
