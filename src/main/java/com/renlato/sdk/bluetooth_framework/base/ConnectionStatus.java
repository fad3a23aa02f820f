package com.renlato.sdk.bluetooth_framework.base;

/**
 * Lifecycle states of a peripheral connection, in the order a connection normally passes through
 * them.
 */
public enum  ConnectionStatus {
    /// <summary>
    /// 未连接
    /// </summary>
    NoConnect,
    /// <summary>
    /// 连接中
    /// </summary>
    Connecting,
    /// <summary>
    /// 已连接
    /// </summary>
    Connected,
    /// <summary>
    /// 断开连接中
    /// </summary>
    DisConnecting,
    /// <summary>
    /// 已断开连接
    /// </summary>
    DisConnected;
}
