/*
 * Carries one notification from an input service client to listeners: the kind of event, the
 * client that raised it, and the client's state and last status at the moment the event was built.
 * The public constructor takes every field directly; the static factories take state and status
 * straight from the client.
 */
package com.bravefen.tvrcontroller.client;

public class InputServiceEvent {
    public enum Event {
        Started, Stopped, StateChanged, ControllerStateChanged, ControllerSpecChanged, Error
    };

    public InputServiceClient.Status status;
    public InputServiceClient.State state;
    public InputServiceClient client;
    public int controllerId;
    public Event event;

    public InputServiceEvent(
            InputServiceClient client,
            Event event,
            InputServiceClient.State state,
            InputServiceClient.Status status,
            int controllerId) {
        this.client = client;
        this.event = event;
        this.state = state;
        this.status = status;
        this.controllerId = controllerId;
    }

    /**
     * Each of the four factories copies client.mState and client.mLastStatus when it is called, so
     * the event keeps those values even if the client changes later. They all set controllerId to
     * -1 because these events concern the service as a whole, not one controller.
     */
    protected static InputServiceEvent createStartEvent(InputServiceClient client) {
        return new InputServiceEvent(
                client, Event.Started, client.mState, client.mLastStatus, -1);

    }

    protected static InputServiceEvent createStopEvent(InputServiceClient client) {
        return new InputServiceEvent(
                client, Event.Stopped, client.mState, client.mLastStatus, -1);
    }

    protected static InputServiceEvent createStateChangeEvent(InputServiceClient client) {
        return new InputServiceEvent(
                client, Event.StateChanged, client.mState, client.mLastStatus, -1);
    }

    protected static InputServiceEvent createErrorEvent(InputServiceClient client) {
        return new InputServiceEvent(
                client, Event.Error, client.mState, client.mLastStatus, -1);
    }
}
