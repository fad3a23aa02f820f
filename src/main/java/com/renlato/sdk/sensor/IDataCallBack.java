/*
 * Extends the peripheral callbacks with two sync events: one for each decoded Device record, and
 * one when the expected record count is reached.
 */
package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;
import com.renlato.sdk.sensor.model.Temperature.Device;

public abstract class IDataCallBack extends IPeripheryBluetoothCallBack {
    //接收到可支持的数据回调
    public abstract void OnReceiveDataCallBack(Device device);

    //接收完毕回调
    public abstract void OnReceiveCompleteCallBack();
}
