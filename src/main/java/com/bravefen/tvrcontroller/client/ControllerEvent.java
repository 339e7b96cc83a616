/*
 * Holds one controller input sample for an InputServiceClient. Raw shorts given to a constructor
 * or to update are decoded into an EventSource and a ButtonState, and stored with the timestamp,
 * device id, touch point and extra value. One instance can be refilled in place through update,
 * and it prints as a log line or as a CSV row.
 */
package com.bravefen.tvrcontroller.client;

import android.util.Log;

public class ControllerEvent
{
    public InputServiceClient client;
    public EventSource eventSource;
    public int deviceID;
    public ButtonState flags;
    public long timestamp;
    public short touchX;
    public short touchY;
    public short extra;

    /**
     * Until update runs, eventSource and flags stay null, so call update before toString or
     * asCsvSample.
     */
    ControllerEvent(InputServiceClient client){
        this.client = client;
    }

    ControllerEvent(InputServiceClient client, long ts, short id, short btn, short flags, short x, short y, short extra) {
        this.client = client;
        update(ts, id, btn, flags, x, y, extra);
    }

    private void reset() {
        timestamp = 0;
        touchX = 0;
        touchY = 0;
    }

    void update(long ts, short id, short btn, short flags, short x, short y, short extra) {
        this.deviceID = id;
        timestamp = ts;
        eventSource = EventSource.fromId(btn);
        this.flags = ButtonState.fromId(flags);
        touchX = x;
        touchY = y;
        this.extra = extra;
    }

    public enum ButtonState {
        Invalid(-1), Pressed(0), Released(1);

        public final int index;

        ButtonState(int idx) {
            this.index = idx;
        }

        // Each state is a bit in the flags, at the position given by its index.
        public static ButtonState fromId(short flags) {
            // Values are checked in declaration order, so Pressed (bit 0) wins over Released (bit
            // 1): flags 3 gives Pressed, 2 gives Released, and 0 gives Invalid.
            for (ButtonState btn : values()) {
                // Invalid's index of -1 would make 1 << -1 test bit 31.
                if (btn == ButtonState.Invalid) continue;
                if ((flags & (1 << btn.index)) != 0) {
                    return btn;
                }
            }
            Log.i("InputServiceClient:", "Controller Event :Unknown event flag:" + flags);
            return Invalid;
        }
    }

    public enum EventSource {
        Invalid(-1), Home(0), Back(1), Trigger(2), Touch(3), Grip1(4), Grip2(5), APP(6), TouchPad(7);

        public final int index;

        EventSource(int idx) {
            this.index = idx;
        }

        public static EventSource fromId(short eventType) {
            for (EventSource btn : values()) {
                // Only an exact index match counts: 7 gives TouchPad and 8 gives Invalid, while -1
                // returns Invalid without logging.
                if (eventType == btn.index) return btn;
            }
            Log.i("InputServiceClient:", "Controller Event : Unknown event type::" + eventType);
            return Invalid;
        }
    }

    @Override
    public String toString() {
        return "Controller Event: " + timestamp + ", Device Id: " + deviceID + ", EventSource: "
                + eventSource.name() + ", ButtonState " + flags.name() + ", Touch: "
                + touchX + " , " + touchY;
    }

    /**
     * The column order matches the field order written by asCsvSample.
     */
    public final static String CSV_COLUMNS = "idx, ts, source, state, x, y, extra";

    public String asCsvSample() {
        return String.format("%s, %d, %s, %s, %d, %d, %d", this.deviceID, this.timestamp, this.eventSource.name(), this.flags.name(), this.touchX, this.touchY, this.extra);
    }
}
