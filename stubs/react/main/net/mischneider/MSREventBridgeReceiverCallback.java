// Stand-in for the forked react-native-event-bridge's net.mischneider.MSREventBridgeReceiverCallback
// (the fork is not served). No receiver in this app answers through it, so it has no member here.
package net.mischneider;

/** The answer channel handed to MSREventBridgeEventReceiver.onEventCallback. */
public interface MSREventBridgeReceiverCallback {
}
