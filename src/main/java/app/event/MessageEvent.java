/*
 * Holds the received Packet, whose sender is the asking device; a subclass decides in onResult
 * what accepting or declining does.
 */
package app.event;

import app.device.Device;

/**
 * A request from a peer that waits for the user's answer, such as an incoming file offer
 * (Msg 1201). The side that raises it decides what the answer does.
 */
public abstract class MessageEvent {
    public Packet packet;

    /** Called once with the user's answer. */
    public abstract void onResult(boolean accepted);

    /** The request as received. */
    public static class Packet {
        public Device sender;
    }
}
