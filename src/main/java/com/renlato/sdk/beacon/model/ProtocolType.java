/*
 * Advertisement formats DeviceBase.fromScanData detects from raw scan bytes.
 */
package com.renlato.sdk.beacon.model;

public enum ProtocolType {

    Unknown,
    IBeacon,
    AliBeacon,
    Eddystone
}
