package com.google.blockly.android.webview.activities;

import java.util.List;

/**
 * Events of the Bluetooth connection, reported to the screen that uses it.
 */
public interface ActivityCallbacks {

    void onConnectionStateChange(int newState, String error);

    void onDevicesFound(List<String> devices, String error);

    void onMessageSend(boolean msgSent, String error);

    void onMessageReceive(String msgReceived, String error);
}
