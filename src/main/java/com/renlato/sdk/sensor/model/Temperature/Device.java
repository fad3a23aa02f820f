/*
 * Models a temperature and humidity sensor on top of the base advertisement fields. Scan data adds
 * temperature, humidity and alarm type, and -1000 marks a reading that is absent or flagged
 * invalid. Six-byte notification packets give a timestamp, battery, whole-degree temperature and
 * humidity. Serial, time, temperature, humidity and battery also round-trip through JSON, for one
 * device or for a list.
 */
package com.renlato.sdk.sensor.model.Temperature;

import android.util.Log;

import com.renlato.sdk.bluetooth_framework.common.BroadcastPacketsUtil;
import com.renlato.sdk.bluetooth_framework.common.DateUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.sensor.model.DeviceBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device extends DeviceBase {
    /// <summary>
    /// 保存间隔
    /// </summary>
    public int SaveInterval;
    /// <summary>
    /// 温度 ℃
    /// </summary>
    public double Temperature;
    /// <summary>
    /// LT值
    /// </summary>
    public double LT;
    /// <summary>
    /// HT值
    /// </summary>
    public double HT;
    public double Humidity;
    /// <summary>
    /// 采样间隔
    /// </summary>
    public int SamplingInterval;
    /// <summary>
    /// 是否是存储覆盖
    /// </summary>

    public boolean IsSaveOverwrite;
    /// <summary>
    /// 存储数量
    /// </summary>
    public int SavaCount;

    /// <summary>
    /// 报警类型
    /// </summary>
    public String AlarmType;
    public Date UTCTime;
    public int SaveInterval2;
    /// <summary>
    /// 行程状态 (0 停止, 1 运行)
    /// </summary>
    public int TripStatus;


    @Override
    public void fromScanData(String name, String macAddress, int rssi, byte[] scanData) {

        // The base call sets name, MAC, RSSI, scan bytes, firmware, serial and battery. The same
        // "16" parameter is then parsed again here for the readings.
        super.fromScanData(name, macAddress, rssi, scanData);
        try {

            String temp = BroadcastPacketsUtil.GetScanParam(StringConvertUtil.bytesToHexString(scanData), "16");

            int len = Integer.parseInt(temp.substring(4, 6), 16);
            // The model is only checked when the length byte is at least 22. A different model
            // returns early and keeps the previous Temperature, Humidity and AlarmType. A shorter
            // length skips the check and parsing goes on.
            if (len >= 22) {
                //型号
                HardwareModel = temp.substring(6, 10);

                if (!HardwareModel.equals("3901")) {
                    return;
                }

            }



            // 22 hex characters is 11 bytes, just past the battery byte that the base class reads
            // at characters 20 to 22.
            int beginPack = 22;

            // Only a block length of 4 is decoded as readings. Any other length leaves both values
            // at the -1000 sentinel.
            int length = Integer.parseInt(temp.substring(beginPack,beginPack+2),16);
            Temperature = -1000;
            Humidity = -1000;

            if(length==4)
            {

                // In the first byte, bit 0 is a validity flag (0 means valid) and bit 1 is the
                // sign. The other 6 bits and the next byte form the value in hundredths. Example:
                // bytes 09 C4 give flag 0 and sign +, so the hex is 0x09C4 = 2500, which is 25.00.
                // Bytes 49 C4 give -25.00.
                String temperatureBits = StringConvertUtil.hexString2binaryString(temp.substring(beginPack+2,beginPack+4));
                if (temperatureBits.substring(0, 1).equals("0")) {
                    String sign = (temperatureBits.substring(1, 2).equals("1")) ? "-" : "+";
                    String Temperature_bit = "00" + temperatureBits.substring(2, 8);
                    String Temperature_hex = StringConvertUtil.binaryString2hexString(Temperature_bit) + temp.substring(beginPack+4,beginPack+6);
                    Temperature = Integer.parseInt(Temperature_hex, 16) / 100.0;
                    Temperature *= sign.equals("+") ? 1 : -1;
                }
                String humidityBits = StringConvertUtil.hexString2binaryString(temp.substring(beginPack+6,beginPack+8));
                //湿度是否有效取决于温度的标志位
                if (temperatureBits.substring(0, 1).equals("0")) {
                    // The two top bits of the humidity byte are dropped, as for temperature.
                    // Example: 11 94 gives 0x1194 = 4500, which is 45.00.
                    String Humidity_hex = StringConvertUtil.binaryString2hexString("00" + humidityBits.substring(2, 8)) + temp.substring(beginPack+8,beginPack+10);
                    Humidity = Integer.parseInt(Humidity_hex, 16) / 100.0;
                }



            }


            // The alarm byte comes two bytes after the readings. For length 4 this gives 22 + 2 +
            // 8 + 4 = 36, so the 38-character guard covers exactly that byte.
            int alarmPos = beginPack + 2 + length * 2 + 4;
            AlarmType = "00";
            if(temp.length()>=38)
                AlarmType =  temp.substring(alarmPos,alarmPos+2);
        }
        catch (Exception ex)
        {
            // When an exception is caught, the fields assigned before it keep their new values.
            Log.e("Temperature", 	"fromScanData"+ex.toString());
        }
    }

    /**
     * Calls the overriding 4-argument parser, so scan data held in a base-class copy is re-read
     * with the temperature fields.
     */
    public void fromScanData(DeviceBase model) {

        try {
            fromScanData(model.Name, model.MacAddress, model.RSSI, model.ScanData);
        } catch (Exception ex) {
            Log.e("Temperature", 	"fromScanData"+ex.toString());
        }
    }

    /**
     * Only packets of exactly 6 bytes are decoded; other lengths change nothing.
     */
    public void fromNotificationData(byte[] data) {
        String strLog = StringConvertUtil.bytesToHexString(data);
        try {
            Log.d("fromNotificationData"," data:"+strLog);
            if (data.length == 6)//有温度数据
            {
                // The 48 bits split into month 4, day 5, hour 5, minute 6, second 6, battery 7,
                // humidity 7 and temperature 8.
                String temp = StringConvertUtil.hexString2binaryString(StringConvertUtil.bytesToHexString(data));
                int M = Integer.parseInt(temp.substring(0, 4), 2);
                int D = Integer.parseInt("000" + temp.substring(4, 9), 2);
                int H = Integer.parseInt("000" + temp.substring(9, 14), 2);
                int m = Integer.parseInt("00" + temp.substring(14, 20), 2);
                int s = Integer.parseInt("00" + temp.substring(20, 26), 2);
                int b = Integer.parseInt("0" + temp.substring(26, 33), 2);
                int rh = Integer.parseInt("0" + temp.substring(33, 40), 2);
                int t = Integer.parseInt(temp.substring(40, 48), 2);
                // The packet has no year, so the year comes from DateUtil.GetUTCTime(). The month
                // is converted to the zero-based form of the Date constructor, e.g. M = 3 gives
                // index 2.
                UTCTime = new Date(DateUtil.GetUTCTime().getYear(), M - 1, D, H, m, s);
                Battery = b;
                // The temperature byte is signed, whole degrees, e.g. 0xF6 = 246 gives -10.
                if (t > 128)//负温度
                    Temperature = t - 256;
                else
                    //正温度
                    Temperature = t;
                Humidity = rh;
            }
        } catch (Exception ex) {
            Log.e("Temperature", 	"fromNotificationData"+ex.toString()+" data:"+strLog);
        }
    }


    /**
     * UTCTime is written as epoch milliseconds. If UTCTime is unset, the exception is swallowed
     * and "" is returned, so a device known only from scans serializes to an empty string.
     */
    public String ToStrJson() {
        String jsonStr = "";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("SN", SN);
            jsonObj.put("UTCTime", UTCTime.getTime());
            jsonObj.put("Temperature", Temperature);
            jsonObj.put("Humidity", Humidity);
            jsonObj.put("Battery", Battery);
            jsonStr = jsonObj.toString();
        } catch (Exception ex) {
        }

        return jsonStr;
    }

    /**
     * Overwrites this instance rather than creating a new one. A missing key or unparsable value
     * returns null, but fields assigned before the failure stay changed.
     */
    public Device ToModel(String strJson) {

        Device device = this;
        try {
            JSONObject obj = new JSONObject(strJson);
            device.SN = obj.getString("SN");
            device.Temperature = Double.parseDouble(obj.getString("Temperature"));
            device.Humidity = Double.parseDouble(obj.getString("Humidity"));
            device.Battery = Integer.parseInt(obj.getString("Battery"));
            Date UTCTime = new Date(Long.parseLong(obj.getString("UTCTime")));
            device.UTCTime = UTCTime;
        } catch (Exception ex) {

            device = null;
        }
        return device;
    }

    /**
     * Entries whose ToStrJson is empty are left out. Any other failure, including a null list,
     * gives "".
     */
    public static String ToStrJsonList(List<Device> list) {

        String jsonStr = "";
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);
                String jStr = device.ToStrJson();
                if(jStr.isEmpty())
                    continue;
                JSONObject jObj = new JSONObject(jStr);
                jsonArray.put(jObj);
            }
            jsonStr = jsonArray.toString();
        } catch (Exception ex) {
        }
        return jsonStr;
    }

    /**
     * Each array element is parsed into a fresh Device, and elements that fail are dropped.
     * Malformed array text returns null rather than an empty list.
     */
    public static List<Device> ToList(String strJson) {

        List<Device> list = null;
        try {
            list = new ArrayList<Device>();
            JSONArray array = new JSONArray(strJson);
            for (int i = 0; i < array.length(); i++) {
                Device model = new Device();
                model = model.ToModel(array.getString(i));
                if (model != null)
                    list.add(model);
            }
        } catch (Exception ex) {
            list = null;
        }
        return list;
    }

}
