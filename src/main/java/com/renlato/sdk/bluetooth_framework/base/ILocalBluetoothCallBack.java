package com.renlato.sdk.bluetooth_framework.base;

/// <summary>
    /// 本地蓝牙回调接口
    /// </summary>
    public abstract class ILocalBluetoothCallBack
    {
        /// <summary>
        /// 进入回调事件
        /// </summary>
        /// <param name="ble">蓝牙信息</param>
        public abstract void OnEntered(BLE ble);

        /// <summary>
        /// 退出回调事件
        /// </summary>
        /// <param name="ble">蓝牙信息</param>
        public abstract void OnExited(BLE ble) ;

        /// <summary>
        /// 更新回调事件
        /// </summary>
        /// <param name="ble">蓝牙信息</param>
        public abstract void OnUpdate(BLE ble) ;

        /// <summary>
        /// 扫描完成事件
        /// </summary>
        public abstract void OnScanComplete() ;
    }
