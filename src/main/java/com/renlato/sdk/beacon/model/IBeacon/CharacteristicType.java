package com.renlato.sdk.beacon.model.IBeacon;

/**
 * Parameter kinds that CharacteristicHandle maps to characteristic UUIDs; Unknown is what lookups
 * return when a UUID is not in the table.
 */
public enum CharacteristicType
{
    /// <summary>
    ///特征对应的参数类型
    /// </summary>
    Unknown,
    /// <summary>
    /// UUID
    /// </summary>
    UUID,
    /// <summary>
    /// Major
    /// </summary>
    Major,
    /// <summary>
    /// Minor
    /// </summary>
    Minor,
    /// <summary>
    /// RSSI at 1 m
    /// </summary>
    MeasuredPower,
    /// <summary>
    /// Broadcast Interval
    /// </summary>
    Interval,
    /// <summary>
    /// Broadcast Power
    /// </summary>
    TransmitPower,
    /// <summary>
    /// Token
    /// </summary>
    Token,
    /// <summary>
    ///Sn码
    /// </summary>
    SN,
    /**
     * 广播类型
     */
    BroadcastType
}
