/*
 * Eddystone beacon model. After the base class classifies the packet, the override extracts the
 * service-data field and reads either a URL frame's calibration byte and URL or a battery frame's
 * level. A parsing failure is logged and leaves the fields already set.
 */
package com.renlato.sdk.beacon.model.Eddystone;

import android.util.Log;

import com.renlato.sdk.beacon.model.DeviceBase;
import com.renlato.sdk.bluetooth_framework.common.BroadcastPacketsUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;

public class Device extends DeviceBase {
    public String Url;
    public String Uid;
    public boolean isLock;
    public Device() {
    }

    @Override
    public void fromScanData(String name,String macAddress, int rssi,byte[] scanData)
    {
        // Base classification runs first, so Name, RSSI, ScanData and DeviceProtocolType are set
        // even if frame parsing fails.
        super.fromScanData(name,macAddress,rssi,scanData);
        try {
            String broadcast = StringConvertUtil.bytesToHexString(scanData);
            String data = BroadcastPacketsUtil.GetScanParam(broadcast,"16");
            if (data.length() > 0) {
                //url 10
                if (data.substring(4, 6).equals("10")) {
                    // The byte after the frame type is read as signed, e.g. hex "EE" becomes -18.
                    byte b=StringConvertUtil.hexStringToBytes(data.substring(6,8))[0];
                        MeasuredPower=b;
                        Url=UrlUtil.decodeUrl(StringConvertUtil.hexStringToBytes(data.substring(4)));

                }
                //电量 20
                else if(data.substring(4, 6).equals("20")) {
                    // The two bytes at hex offset 8 are integer-divided by 10, reduced by 180 and
                    // scaled over 120, e.g. 0x0BB8 = 3000 gives 300, then 120, then 100 percent;
                    // only the upper bound is clamped.
                    Battery=(int)((Integer.parseInt(data.substring(8, 12), 16) / 10 - 180) / 120.0 * 100.0);
                    if (Battery > 100) {
                        Battery = 100;
                    }
                }
                else if(data.substring(4, 6).equals("00")) {}
            }
        }
        catch (Exception e)
        {
            Log.e("Eddystone","fromScanData"+e.toString());
        }
    }

    public void fromScanData(DeviceBase device)
    {
       try {
           fromScanData(device.Name,device.MacAddress,device.RSSI,device.ScanData);
       }
       catch (Exception e)
       {
           Log.e("Eddystone","fromScanData"+e.toString());
       }

    }
}
