/*
 * Declares an empty subclass that only inherits LocalBluetoothServer's behavior.
 */
package com.renlato.sdk.beacon;

import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;

public class BroadcastService extends LocalBluetoothServer {
}
