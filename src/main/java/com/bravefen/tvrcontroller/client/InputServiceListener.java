/*
 * Callback contract for service-level events and per-controller events.
 */
package com.bravefen.tvrcontroller.client;

public interface InputServiceListener {
    void onInputServiceEvent(InputServiceEvent event);
    void onControllerEvent(ControllerEvent event);
}
