package com.renlato.sdk.bluetooth_framework.base.config;

/// <summary>
/// 蓝牙配置
/// </summary>
public class BluetoothServerConfig {

  /// <summary>
  /// 指定扫描时长
  /// </summary>
  public static long ScanRunTime = 60 * 100;
  /// <summary>
  /// 退出时间
  /// </summary>
  public static long ExitedTime = 10;
  /// <summary>
  /// 过滤信号最大值
  /// </summary>
  public static int Filter_RssiBegin = 0;
  /// <summary>
  /// 过滤信号最小值
  /// </summary>
  public static int Filter_RssiEnd = -200;

  //过滤关键词
  public static String Filter_Key = "";
  //广播方案标识
  public static String BroadcastKey = "";
}
