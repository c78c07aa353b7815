// Stand-in for the forked react-native-event-bridge's net.mischneider.MSREventBridgeEventReceiver
// (the fork is not served; its bridge needs React Native's native bridge).
package net.mischneider;

import com.facebook.react.bridge.ReadableMap;

/** A native receiver of bridge events, registered with MSREventBridgeModule.register. */
public interface MSREventBridgeEventReceiver {
    void onEvent(String name, ReadableMap info);

    /** An event that asks for an answer through the callback. */
    void onEventCallback(String name, ReadableMap info, MSREventBridgeReceiverCallback callback);
}
