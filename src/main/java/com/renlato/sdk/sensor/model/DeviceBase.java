/*
 * Fills a device's common fields from a BLE advertisement. The raw scan values are copied first.
 * The hex text of the "16" parameter then supplies the model and, for model "3901", the firmware,
 * serial and battery. Two helpers convert RSSI values between signed and unsigned byte form.
 */
package com.renlato.sdk.sensor.model;

import android.util.Log;

import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.common.BroadcastPacketsUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;

import java.util.Date;

/**
 * 设备基本信息
 */
public class DeviceBase extends BLE {
    /// <summary>
    /// 型号
    /// </summary>
    public String HardwareModel;
    /// <summary>
    /// 系列号
    /// </summary>
    public String SN;
    /// <summary>
    /// 固件版本
    /// </summary>
    public String Firmware;
    /// <summary>
    /// 电池
    /// </summary>
    public int Battery;
    /// <summary>
    /// 间隔
    /// </summary>
    public int Interval;

    public int TransmitPower;

    public int MeasuredPower;

    /// <summary>
    /// 访问Token
    /// </summary>
    public String Token;

    public void fromScanData(BLE model) {
        fromScanData(model.Name, model.MacAddress, model.RSSI, model.ScanData);
    }

    /**
     * Any parsing error, such as a short or missing parameter string, is logged and swallowed. The
     * name, MAC, RSSI, scan bytes and scan time set before the failure stay assigned.
     */
    public void fromScanData(String name, String macAddress, int rssi, byte[] scanData) {

        try {
            this.Name = name;
            this.MacAddress = macAddress;
            this.RSSI = rssi;
            this.ScanData = scanData;
            LastScanTime = new Date();
            String temp = BroadcastPacketsUtil.GetScanParam(StringConvertUtil.bytesToHexString(scanData), "16");
            // Offsets count hex characters, two per byte. Characters 4 to 6 hold a length byte,
            // e.g. "0B" gives 11, the smallest value that leads to reading the model.
            int len = Integer.parseInt(temp.substring(4, 6), 16);
            if (len >= 11) {
                //型号
                HardwareModel = temp.substring(6, 10);
                if (HardwareModel.equals("3901")) {
                    Firmware = temp.substring(10, 12);
                    SN = temp.substring(12, 20);
                    // Battery is one byte parsed as hex, e.g. "5A" gives 90.
                    Battery = Integer.parseInt(temp.substring(20, 22), 16);
                }
            }
        } catch (Exception ex) {
            Log.e("DeviceBase", 	"fromScanData"+ex.toString());
        }
    }

    public int ToRssi(int rssi) {
        // Turns an unsigned byte value into a signed one, e.g. 200 gives -56. ConverRssi reverses
        // this for -127 to -1.
        return rssi > 128 ? rssi - 256 : rssi;
    }

    public int ConverRssi(int rssi) {
        return rssi >= -128 && rssi < 0 ? rssi + 256 : rssi;
    }
}
