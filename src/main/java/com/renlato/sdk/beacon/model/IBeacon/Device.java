/*
 * Parses a beacon advertisement into Major, Minor, UUID and measured power, then adds SN and
 * battery from a further scan parameter. fromScanData finds a two-byte marker, reads fields at
 * fixed offsets after it, and formats the UUID with GetUUID, which CharacteristicHandle also uses
 * for UUIDs read over a connection. A parse error is logged, and fields set so far keep their
 * values.
 */
package com.renlato.sdk.beacon.model.IBeacon;

import android.util.Log;

import com.renlato.sdk.beacon.model.DeviceBase;
import com.renlato.sdk.bluetooth_framework.common.BroadcastPacketsUtil;
import com.renlato.sdk.bluetooth_framework.common.SNUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;

public class Device extends DeviceBase {
    /**
     * Major
     */
    public int Major;
    /**
     * Minor
     */
    public int Minor;
    /**
     * UUID
     */
    public String UUID;

    @Override
    public void fromScanData(String name, String macAddress, int rssi, byte[] scanData)
    {
        super.fromScanData(name, macAddress, rssi, scanData);


        int i = 2;
        try
        {
            // Looks for the bytes 02 15 at offsets 4 to 7; if they are not found, the loop ends
            // with i at 6 and parsing still proceeds from there.
            for (; i <= 5; i++)
            {
                if ((scanData[i + 2] & 0xFF) == 0x02 && (scanData[i + 3] & 0xFF) == 0x15)
                {
                    break;
                }
            }

            // Fields sit at fixed distances from the marker: UUID at i+4 to i+19, Major and Minor
            // big-endian at i+20 to i+23 (bytes 01 02 give 258), and measured power at i+24.
            Major = (scanData[i + 20] & 0xff) * 0x100 + (scanData[i + 21] & 0xff);
            Minor = (scanData[i + 22] & 0xff) * 0x100 + (scanData[i + 23] & 0xff);
            MeasuredPower = super.ToRssi(scanData[i + 24]);

            //0.UUID
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanData, i + 4, uuidBytes, 0, 16);
            String uuid = StringConvertUtil.bytesToHexString(uuidBytes);

            UUID = GetUUID(uuid);

            String broadcastPackets = BroadcastPacketsUtil.GetScanParam(StringConvertUtil.bytesToHexString(scanData), "16");

            if (broadcastPackets.length() >= 28)
            {
                // Hex characters 4 to 27 (12 bytes) hold the SN, which is kept only when GetSN
                // returns 12 characters; characters 32 and 33 give the battery byte.
                String sn = SNUtil.GetSN(broadcastPackets.substring(4, 28));

                if (sn.length() == 12)
                {
                    SN = sn;
                }
            }
            if (broadcastPackets.length() >= 34)
            {
                Battery = Integer.parseInt(broadcastPackets.substring(32, 34), 16);
            }
        }
        catch (Exception ex)
        {
          Log.e("Ibeacon","fromScanData" + ex.toString());
        }
    }

    /**
     * 转换
     *
     * @param scanResult 数据
     */
    public void fromScanData(DeviceBase scanResult)
    {
        try
        {
            fromScanData(scanResult.Name, scanResult.MacAddress, scanResult.RSSI, scanResult.ScanData);
        }
        catch (Exception ex)
        {
            Log.e("Ibeacon","fromScanData" + ex.toString());
        }
    }

    /**
     * 获取UUID
     *
     * @param uuid
     * @return
     */
    public static String GetUUID(String uuid){
        try{
            // Inserts hyphens in 8-4-4-4-12 form into 32 hex digits; shorter input makes substring
            // throw and is returned unchanged.
            uuid=uuid.substring(0, 8) + "-" +uuid.substring(8, 12) + "-" +uuid.substring(12, 16) + "-" +uuid.substring(16, 20) + "-" +uuid.substring(20, 32);
        }catch (Exception ex){
        }
        return uuid;
    }
}
