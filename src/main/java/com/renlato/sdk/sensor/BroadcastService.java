/*
 * Declares a Bluetooth server type that adds nothing to LocalBluetoothServer.
 */
package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;

public class BroadcastService extends LocalBluetoothServer {

}
