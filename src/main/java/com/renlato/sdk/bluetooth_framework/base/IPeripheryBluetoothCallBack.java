package com.renlato.sdk.bluetooth_framework.base;

import java.util.List;
import java.util.UUID;

/// <summary>
    /// 外设蓝牙回调接口
    /// </summary>
    public abstract class IPeripheryBluetoothCallBack
    {
        /// <summary>
        /// 连接成功事件
        /// </summary>
        public abstract void OnConnected() ;

        /// <summary>
        /// 断开连接事件
        /// </summary>
        public abstract void OnDisConnected() ;

        /// <summary>
        /// 获取服务回调事件
        /// </summary>
        public abstract void OnServicesed(List<BLEGattService> services);

        /// <summary>
        /// 读取服务回调事件
        /// </summary>
        /// <param name="serviceUuid">服务</param>
        public abstract void OnReadCallBack(UUID serviceUuid, byte[] value);

        /// <summary>
        /// 写入服务回调
        /// </summary>
        /// <param name="serviceUuid">服务</param>
        public abstract void OnWriteCallBack(UUID serviceUuid);

        /// <summary>
        /// 接收服务回调事件
        /// </summary>
        /// <param name="serviceUuid">服务</param>
        public abstract void OnReceiveCallBack(UUID serviceUuid, byte[] value) ;
    }
