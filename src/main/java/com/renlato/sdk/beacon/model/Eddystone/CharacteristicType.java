/*
 * Kinds of Eddystone configuration value; Unknown marks an unmapped UUID.
 */
package com.renlato.sdk.beacon.model.Eddystone;

public enum CharacteristicType {

    Unknown,
    Url,
    MeasuredPower,
    Interval,
    TransmitPower,
    Lock,
    Token,
    Password,
    BroadcastType

}
