/*
 * Plain data holder for one scanned Bluetooth device's latest advertisement.
 */
package com.renlato.sdk.bluetooth_framework.base;

import java.util.Date;

public class BLE {

    public Date LastScanTime;

    public String MacAddress;

    public String Name;

    public byte[] ScanData;

    public int RSSI;
}
