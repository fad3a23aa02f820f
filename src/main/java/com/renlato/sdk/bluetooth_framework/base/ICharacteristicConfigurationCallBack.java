package com.renlato.sdk.bluetooth_framework.base;

import java.util.HashMap;

/**
 * Adds whole-batch results on top of the per-characteristic periphery callbacks, so one
 * implementor receives both.
 */
public abstract class ICharacteristicConfigurationCallBack extends IPeripheryBluetoothCallBack {

    /// <summary>
    /// 读取配置回调
    /// </summary>
    /// <param name="state">操作结果</param>
    public abstract void OnReadConfigCallBack(boolean state, HashMap<String, byte[]> ReadItems);

    /// <summary>
    /// 写入配置回调
    /// </summary>
    /// <param name="state">操作结果</param>
    public abstract void OnWriteConfigCallBack(boolean state);
}
