/*
 * Enumerates the kinds of device setting or record a value can be tagged with, with Unknown as a
 * fallback.
 */
package com.renlato.sdk.sensor.model.Temperature;

public enum  CharacteristicType {
    Unknown,

    SN,
    Interval,
    TransmitPower,
    Token,

    SamplingInterval,
    SaveInterval,
    IsSaveOverwrite,
    SavaCount,

    Alarm,

    UTC,

    Sysn,

    Trip,

    //模块软件和硬件版本
    ModelVersion,

}
