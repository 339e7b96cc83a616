/*
 * Holds one pose sample, either for the head or for a numbered controller. Instances come only
 * from the two factories, and the private constructor resets them to zero vectors, an identity
 * quaternion and the unavailable state. update fills the pose from a flat array of 19 floats and
 * marks it available, and markUnavailable clears only that flag. toString and asCsvSample render
 * the current values, and copyInto and clone copy one sample into another.
 */
package com.bravefen.tvrcontroller.client;

import android.renderscript.Float3;
import android.renderscript.Float4;

public class PoseData {
    public enum PoseType {Head, Controller};

    public PoseType type;
    public int controllerIndex;

    /**
     * timestamp is the sample's own time and receivedTimestamp is when it arrived. Only update
     * sets them and reset zeroes them, and delta and deltaReceived subtract them.
     */
    public long timestamp;
    public long receivedTimestamp;

    public Float3 position;
    public Float3 velocity;
    public Float3 acceleration;

    public Float3 angularVelocity;
    public Float3 angularAcceleration;

    // Quaternion (x, y, z, w), identity is (0, 0, 0, 1)
    public Float4 quaternion;

    public short confidence;

    /**
     * True only after update. reset and markUnavailable set it to false, and toString and
     * asCsvSample check it before printing any values.
     */
    public boolean available;

    /**
     * Lists 18 columns in the same order asCsvSample writes its values. The gyro columns hold
     * angularVelocity, and velocity and angular acceleration have no columns.
     */
    public static final String CSV_COLUMNS =
                "type, idx, ts, tsRecv, pos_x, pos_y, pos_z, quat_x, quat_y, quat_z, quat_w, " +
                "accel_x, accel_y, accel_z ,gyro_x, gyro_y, gyro_z, confidence";

    private PoseData(PoseType p, int index) {
        type = p;
        controllerIndex = index;
        // Resetting here means no vector field is ever null after construction.
        reset();
    }

    public static PoseData createHeadPose() {
        return new PoseData(PoseType.Head, 0);
    }

    public static PoseData createControllerPose(int index) {
        return new PoseData(PoseType.Controller, index);
    }

    /**
     * Assigns new vector objects instead of zeroing the existing ones, so a PoseData that copyInto
     * filled from this one keeps its old values.
     */
    public void reset() {
        position = new Float3(0.0f, 0.0f, 0.0f);
        quaternion = new Float4(0.0f, 0.0f, 0.0f, 1.0f);

        velocity = new Float3(0.0f, 0.0f, 0.0f);
        acceleration = new Float3(0.0f, 0.0f, 0.0f);

        angularVelocity = new Float3(0.0f, 0.0f, 0.0f);
        angularAcceleration = new Float3(0.0f, 0.0f, 0.0f);

        timestamp = 0;
        receivedTimestamp = 0;
        confidence = 0;

        available = false;
    }

    /**
     * data must hold at least 19 floats, and any beyond index 18 are ignored. With a shorter array
     * the method throws ArrayIndexOutOfBoundsException after the timestamps, the confidence and
     * some of the vectors are already replaced, and available keeps its old value.
     */
    void update(long timestamp, long receivedTimestamp, final float [] data, short confidence) {
        this.timestamp = timestamp;
        this.receivedTimestamp = receivedTimestamp;
        this.confidence = confidence;

        // Flattened state:
        // {
        //      0  - 2  - position (x, y, z)
        //      3  - 5  - velocity
        //      6  - 8  - acceleration
        //      9  - 11 - angular velocity
        //      12 - 14 - angular acceleration
        //      15 - 18 - quaternion (x, y, z, w)
        // }
        position = new Float3(data[0], data[1], data[2]);
        velocity = new Float3(data[3], data[4], data[5]);
        acceleration = new Float3(data[6], data[7], data[8]);
        angularVelocity = new Float3(data[9], data[10], data[11]);
        angularAcceleration = new Float3(data[12], data[13], data[14]);
        quaternion = new Float4(data[15], data[16], data[17], data[18]);

        available = true;
    }

    /**
     * Keeps the last values so they can still be read, and only the output methods treat the pose
     * as absent.
     */
    void markUnavailable() {
        available = false;
    }

    @Override
    public String toString() {
        String s = null;
        if (type == PoseType.Head) {
            s = "Head";
        } else  {
            s = "Controller[" + controllerIndex + "]";
        }

        if (available) {
            // Acceleration is shown to five decimals and the other values to three. Velocity and
            // angular acceleration are not printed.
            s += String.format("{\n    pos  (%.3f, %.3f, %.3f)\n" +
                            "    quat (%.3f, %.3f, %.3f, %.3f)\n" +
                            "    a (%.5f, %.5f, %.5f)\n" +
                            "    g (%.3f, %.3f, %.3f)\n" +
                            "    confidence (%d)\n" +
                            "}",
                    position.x, position.y, position.z,
                    quaternion.x, quaternion.y, quaternion.z, quaternion.w,
                    acceleration.x, acceleration.y, acceleration.z,
                    angularVelocity.x, angularVelocity.y, angularVelocity.z,
                    confidence
                    );
        } else {
            s += "{ Not Available }";
        }
        return s;
    }

    public String asCsvSample() {
        // Returns null, not an empty string, when no sample is available, so callers writing CSV
        // rows must skip null.
        if (!available) { return null; }

        return String.format("%s, %d, %d, %d," +
                             "%.5f, %.5f, %.5f," +
                             "%.5f, %.5f, %.5f, %.5f," +
                             "%.5f, %.5f, %.5f," +
                             "%.3f, %.3f, %.3f," +
                             "%d",
                type == PoseType.Head ? "head" : "controller", controllerIndex,
                timestamp, receivedTimestamp,
                position.x, position.y, position.z,
                quaternion.x, quaternion.y, quaternion.z, quaternion.w,
                acceleration.x, acceleration.y, acceleration.z,
                angularVelocity.x, angularVelocity.y, angularVelocity.z,
                confidence);
    }

    @Override
    public PoseData clone() {
        // The private constructor sets type and index and resets the fields, then copyInto
        // overwrites everything else.
        PoseData p = new PoseData(type, controllerIndex);
        copyInto(p);
        return p;
    }

    /**
     * Copies every field except type and controllerIndex. The vector objects are shared with p,
     * not duplicated, but update and reset always assign new objects, so later changes to this
     * instance do not reach p.
     */
    public void copyInto(PoseData p) {
        p.timestamp = timestamp;
        p.receivedTimestamp = receivedTimestamp;
        p.confidence = confidence;

        p.position = position;
        p.velocity = velocity;
        p.acceleration = acceleration;
        p.angularVelocity = angularVelocity;
        p.angularAcceleration = angularAcceleration;
        p.quaternion = quaternion;
        p.available = available;
    }

    public long delta(PoseData p) {
        // Example: with this.timestamp 1500 and p.timestamp 1000, the result is 500, and it is
        // negative when p is the newer sample.
        return timestamp - p.timestamp;
    }

    public long deltaReceived() {
        // Example: timestamp 1000 and receivedTimestamp 1200 give 200, the gap between when the
        // sample was taken and when it was received.
        return receivedTimestamp - timestamp;
    }
};
