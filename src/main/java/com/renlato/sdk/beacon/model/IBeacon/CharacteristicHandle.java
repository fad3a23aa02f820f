/*
 * Maps a beacon's configurable settings to characteristic UUIDs, and converts each setting between
 * a Device field and the raw bytes read from or written to that characteristic. The constructor
 * picks one of two characteristic tables by product type: TZ_BC02 gets the second-generation table
 * and every other type gets the first-generation one. GetItemValue and SetItemValue then dispatch
 * on the same product type to the _1 or _2 encoders. Set turns a whole map of characteristic UUID
 * strings to read bytes into a new Device by resolving each key through GetCharacteristicType. The
 * two generations lay out fields differently, so the table and the encoders must match the
 * product.
 */
package com.renlato.sdk.beacon.model.IBeacon;

import android.util.Log;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.common.SNUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.bluetooth_framework.common.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CharacteristicHandle
{
    /**
     * Chosen at construction, this selects both the characteristic table and the encoder pair that
     * GetItemValue and SetItemValue use.
     */
    public ProductType PType;
    /**
     * Each CharacteristicType appears at most once per table, so a lookup by type or by UUID has a
     * single answer. The first-generation table has no Minor entry, and the second has no
     * TransmitPower, SN or BroadcastType entry.
     */
    public List<Characteristic> CharacteristicList;
    public CharacteristicHandle(ProductType type)
    {
        PType = type;

        //region 配置特征参数
        if (CharacteristicList == null)
        {
            CharacteristicList = new ArrayList<Characteristic>();
            // Only TZ_BC02 gets this table; any other product type, not just TZ_BC01, falls to the
            // first-generation table below.
            if (PType == ProductType.TZ_BC02)
            {
                //第二代
                CharacteristicList.add(new Characteristic("0000ff81-0000-1000-8000-00805f9b34fb", CharacteristicType.UUID));
                CharacteristicList.add(new Characteristic("0000ff82-0000-1000-8000-00805f9b34fb", CharacteristicType.Major));
                CharacteristicList.add(new Characteristic("0000ff83-0000-1000-8000-00805f9b34fb", CharacteristicType.Minor));
                CharacteristicList.add(new Characteristic("0000ff84-0000-1000-8000-00805f9b34fb", CharacteristicType.Interval));
                CharacteristicList.add(new Characteristic("0000ff86-0000-1000-8000-00805f9b34fb", CharacteristicType.MeasuredPower));
                CharacteristicList.add(new Characteristic("0000ff8a-0000-1000-8000-00805f9b34fb", CharacteristicType.Token));
            }
            else
            {
                //第一代
                CharacteristicList.add(new Characteristic("955a1524-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.UUID));
                CharacteristicList.add(new Characteristic("955a1525-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.MeasuredPower));
                CharacteristicList.add(new Characteristic("955a1526-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.Major));
                CharacteristicList.add(new Characteristic("955a1528-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.Interval));
                CharacteristicList.add(new Characteristic("955a152a-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.TransmitPower));
                CharacteristicList.add(new Characteristic("955a1529-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.Token));
                CharacteristicList.add(new Characteristic("955a152b-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.SN));
                CharacteristicList.add(new Characteristic("955a1560-0fe2-f5aa-a094-84b8d4f3e8ad", CharacteristicType.BroadcastType));
            }
        }
        //endregion
    }

    /**
     * 根据参数类型，获取特征UUID
     * @param type
     * @return
     */
    public UUID GetCharacteristicUUID(CharacteristicType type)
    {
        // A linear scan returns the UUID of the first entry with this type, or null when the
        // current table has none, e.g. Minor on a first-generation product.
        UUID res = null;
        for (Characteristic c : CharacteristicList)
        {
            if (type.equals(c.Type))
            {
                res = c.UUID;
                break;
            }
        }
        return res;
    }

    /**
     * 根据特征UUID，获取参数类型
     * @param uuid
     * @return
     */
    public CharacteristicType GetCharacteristicType(UUID uuid)
    {
        // Entries are matched by the string form of the UUID, and Unknown is returned when nothing
        // matches; Set uses that result to skip characteristics it does not map.
        CharacteristicType res = CharacteristicType.Unknown;
        for (Characteristic c : CharacteristicList)
        {
            if (c.UUID.toString().equals(uuid.toString()))
            {
                res = c.Type;
                break;
            }
        }
        return res;
    }

    /**
     * 获取参数值
     * @param beacon beacon
     * @param type 类型
     * @return
     */
    public byte[] GetItemValue(Device beacon, CharacteristicType type)
    {
        // Only TZ_BC01 and TZ_BC02 have encoders, so any other product type yields null even
        // though the constructor gave it a table.
        if (PType == ProductType.TZ_BC01)
        {
           return GetItemValue_1(beacon, type);
        }
        else if (PType == ProductType.TZ_BC02)
        {
            return GetItemValue_2(beacon,type);
        }
        return null;
    }

    /**
     * 设置参数值
     * @param beacon beacon
     * @param type 类型
     * @param res 结果
     */
    public Device SetItemValue(Device beacon, CharacteristicType type, byte[] res)
    {
        // For a product type other than TZ_BC01 or TZ_BC02, the beacon is returned unchanged.
        if (PType == ProductType.TZ_BC01)
        {
            beacon = SetItemValue_1(beacon, type, res);
        }
        else if (PType == ProductType.TZ_BC02)
        {
            beacon = SetItemValue_2(beacon, type, res);
        }
        return beacon;
    }

    /**
     * 获取参数
     * @param hashMap 数据
     */
    public Device Set(HashMap<String,byte[]> hashMap)
    {
        // A fresh Device is filled entry by entry. HashMap iteration order is unspecified, but no
        // two mapped characteristics write the same field, so the order does not change the
        // result.
        Device beacon = new Device();
        try
        {
            Iterator iter = hashMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                byte[] val = (byte[]) entry.getValue();
                // UUID.fromString throws on a key that is not a UUID string, and the catch below
                // then ends the loop, so later entries are dropped and the partly filled device is
                // returned.
                CharacteristicType type = GetCharacteristicType(UUID.fromString(key));
                if (type != CharacteristicType.Unknown)
                {
                    beacon = SetItemValue(beacon, type, val);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("SetItemValue","异常：" + ex.toString());
        }
        return beacon;
    }

    /**
     * 获取参数值
     * @param beacon
     * @param type 类型
     * @return
     */
    private byte[] GetItemValue_1(Device beacon, CharacteristicType type)
    {
        byte[] bytes = null;
        try
        {
            // Each branch leaves bytes null when the field is unset or cannot be encoded; an
            // exception is logged below and also returns null.
            if (type.equals(CharacteristicType.UUID))
            {
                Log.i("GetItemValue","HexString:" + beacon.UUID.replace("-",""));
                // Hyphens are stripped so the UUID string becomes 32 hex digits, i.e. 16 bytes.
                bytes = StringConvertUtil.hexStringToBytes(beacon.UUID.replace("-", ""));
            }
            else if (type.equals(CharacteristicType.Major))
            {
                // The first generation carries Major and Minor together in the Major
                // characteristic, each as four hex digits, so Major 0x1234 and Minor 0x5678 become
                // 12345678 and the bytes 12 34 56 78.
                Log.i("GetItemValue","HexString:" + StringUtil.PadLeft(Integer.toHexString(beacon.Major),4) + StringUtil.PadLeft(Integer.toHexString(beacon.Minor),4));
                bytes = StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(beacon.Major), 4) + StringUtil.PadLeft(Integer.toHexString(beacon.Minor), 4));
            }
            else if (type.equals(CharacteristicType.MeasuredPower))
            {
                Log.i("GetItemValue","HexString:" + StringUtil.PadLeft(Integer.toHexString(beacon.ConverRssi(beacon.MeasuredPower)), 2));
                bytes = StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(beacon.ConverRssi(beacon.MeasuredPower)), 2));
            }
            else if (type.equals(CharacteristicType.Token))
            {
                if (beacon.Token != null)
                {
                    Log.i("GetItemValue","String:" + beacon.Token);

                    // The token is padded to six characters, and each character must be a decimal
                    // digit; a token longer than six leaves bytes null, and a non-digit makes
                    // parseInt throw.
                    String strToken = StringUtil.PadLeft(beacon.Token, 6);
                    if (strToken.length() == 6)
                    {

                        // Each digit becomes its own byte, so "123456" is sent as 01 02 03 04 05
                        // 06 rather than as text.
                        byte[] b0 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(0, 1)));
                        byte[] b1 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(1, 2)));
                        byte[] b2 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(2, 3)));
                        byte[] b3 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(3, 4)));
                        byte[] b4 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(4, 5)));
                        byte[] b5 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken.substring(5, 6)));

                        bytes = StringConvertUtil.byteMergerMultiple(b0, b1, b2, b3, b4, b5);
                    }

                }
            }

            else if (type.equals(CharacteristicType.Interval))
            {
                // A value of -1 marks an unset interval and sends nothing; otherwise the interval
                // is sent as a uint16 without the 0.625 scaling the second generation uses.
                if (beacon.Interval != -1)
                {
                    Log.i("GetItemValue","Int" + beacon.Interval);
                    bytes = StringConvertUtil.uint16ToByte(beacon.Interval);
                }
            }
            else if (type.equals(CharacteristicType.TransmitPower))
            {
                if (beacon.TransmitPower != -1)
                {
                    Log.i("GetItemValue","Int" + beacon.TransmitPower);
                    // The table index is written as one byte, e.g. TransmitPower -5 gives index 3
                    // and the byte 03; the index never exceeds 6, so its decimal and hex digits
                    // are the same.
                    bytes = StringConvertUtil.hexStringToBytes(StringUtil.PadLeft("" + GetTransmitPowerIndex_1(beacon.TransmitPower), 2));
                }
            }
            else if (type.equals(CharacteristicType.SN))
            {
                bytes = SNUtil.GetSNBytes(beacon.SN);
            }
            else if (type.equals(CharacteristicType.BroadcastType)) {
                Log.i("GetItemValue", "int:"+beacon.BroadcastType);

                // The array starts as 00, so a BroadcastType other than 0, 1 or 2 is sent as 00;
                // the known values are shifted up by one, so 0 becomes 01.
                bytes = new byte[1];
                if (beacon.BroadcastType == 0) {
                    bytes[0] = 0x01;
                }
                else if(beacon.BroadcastType == 1){
                    bytes[0] = 0x02;
                }
                else if(beacon.BroadcastType == 2){
                    bytes[0] = 0x03;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetItemValue","异常：" + ex.toString());
        }
        return bytes;
    }
    /**
     * Second-generation encoder: Major and Minor have separate uint16 characteristics, and
     * TransmitPower has no characteristic of its own but rides in the second byte of
     * MeasuredPower.
     */
    private byte[] GetItemValue_2(Device beacon, CharacteristicType type)
    {
        byte[] bytes = null;
        try
        {
            if (type.equals(CharacteristicType.UUID))
            {
                Log.i("GetItemValue","HexString:" + beacon.UUID.replace("-",""));
                bytes = StringConvertUtil.hexStringToBytes(beacon.UUID.replace("-", ""));
            }
            else if (type.equals(CharacteristicType.Major))
            {
                Log.i("GetItemValue","uint16:" + beacon.Major);
                bytes = StringConvertUtil.uint16ToByte(beacon.Major);
            }
            else if (type.equals(CharacteristicType.Minor))
            {
                Log.i("GetItemValue","uint16:" + beacon.Minor);
                bytes = StringConvertUtil.uint16ToByte(beacon.Minor);
            }
            else if (type.equals(CharacteristicType.MeasuredPower))
            {
                //TODO:注意2/4，改为对应的值
                int powerLevel = GetTransmitPowerIndex_2(beacon.TransmitPower);
                // The power table index is inverted into a level: TransmitPower 0 matches index 1
                // and is sent as level 2, 4 gives level 3, and -23 gives level 0. SetItemValue_2
                // applies the reverse mapping.
                switch (powerLevel)
                {
                    case 0: powerLevel = 3; break;
                    case 0x01: powerLevel = 2; break;
                    case 0x02: powerLevel = 1; break;
                    case 0x03: powerLevel = 0; break;
                    default: powerLevel = 2; break;
                }
                Log.i("GetItemValue","Int" + beacon.MeasuredPower + " " + powerLevel);
                bytes = StringConvertUtil.byteMerger(StringConvertUtil.uint8ToByte(beacon.ConverRssi(beacon.MeasuredPower)), StringConvertUtil.uint8ToByte(Math.abs(powerLevel)));
            }
            else if (type.equals(CharacteristicType.Interval))
            {
                if (beacon.Interval != -1)
                {
                    // The interval is sent in 0.625 steps, truncated: 100 becomes 160, and 101
                    // becomes 161, which reads back as 100.
                    int intervalUnits = (int)(beacon.Interval / 0.625);
                    Log.i("GetItemValue","Int" + intervalUnits);
                    bytes = StringConvertUtil.uint16ToByte(intervalUnits);
                }
            }
            else if (type.equals(CharacteristicType.Token))
            {
                if (beacon.Token != null)
                {
                    Log.i("GetItemValue","String" + beacon.Token);
                    // The token goes as the string's bytes in the platform default charset, with
                    // no padding or per-digit encoding.
                    bytes = beacon.Token.getBytes();
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetItemValue","异常：" + ex.toString());
        }
        return bytes;
    }
    /**
     * Decodes one first-generation characteristic into the given beacon; an exception is logged,
     * and the beacon keeps whatever fields were set before the failure.
     */
    private Device SetItemValue_1(Device beacon, CharacteristicType type, byte[] res)
    {
        try
        {
            if (type.equals(CharacteristicType.UUID))
            {
                beacon.UUID = Device.GetUUID(StringConvertUtil.bytesToHexString(res));
            }
            else if (type.equals(CharacteristicType.Major))
            {
                String temp = StringConvertUtil.bytesToHexString(res);
                // Four bytes are needed. With fewer, a substring throws, and any field not yet
                // assigned keeps its old value.
                beacon.Major = Integer.parseInt(temp.substring(0, 4), 16);
                beacon.Minor = Integer.parseInt(temp.substring(4, 8), 16);
            }
            else if (type.equals(CharacteristicType.MeasuredPower))
            {
                // All bytes are read as one hex number, so a single byte passes 0 to 255 to
                // ToRssi.
                beacon.MeasuredPower = beacon.ToRssi(Integer.parseInt(StringConvertUtil.bytesToHexString(res), 16));
            }

            else if (type.equals(CharacteristicType.Interval))
            {
                // The interval is read back unscaled, matching GetItemValue_1.
                beacon.Interval = StringConvertUtil.byteToUint16(res);
            }
            else if (type.equals(CharacteristicType.TransmitPower))
            {
                // A decoded index outside 0 to 6 gives -20 through GetTransmitPower_1's fallback.
                beacon.TransmitPower = GetTransmitPower_1(Integer.parseInt(StringConvertUtil.bytesToHexString(res), 16));
            }
            else if (type.equals(CharacteristicType.SN))
            {
                beacon.SN = SNUtil.GetSN(StringConvertUtil.bytesToHexString(res));
            }

            else if (type.equals(CharacteristicType.BroadcastType)) {
                // The flag is set for any received value, but BroadcastType changes only for 01,
                // 02 or 03.
                beacon.IsBroadcastType = true;
                if (res[0] == 0x01) {
                    beacon.BroadcastType = 0;
                }
                else if(res[0] == 0x02){
                    beacon.BroadcastType = 1;
                }
                else if(res[0] == 0x03){
                    beacon.BroadcastType = 2;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("SetItemValue_1","异常：" + ex.toString());
        }
        return beacon;
    }

    private Device SetItemValue_2(Device beacon, CharacteristicType type, byte[] res)
    {
        try
        {
            if (type.equals(CharacteristicType.UUID))
            {
                beacon.UUID = Device.GetUUID(StringConvertUtil.bytesToHexString(res));
            }
            else if (type.equals(CharacteristicType.Major))
            {
                beacon.Major = StringConvertUtil.byteToUint16(res);
            }
            else if (type.equals(CharacteristicType.Minor))
            {
                beacon.Minor = StringConvertUtil.byteToUint16(res);
            }
            else if (type.equals(CharacteristicType.MeasuredPower))
            {
                String temp = StringConvertUtil.bytesToHexString(res);
                // The first byte is the measured power and the second the level; with only one
                // byte, the level substring throws after MeasuredPower is already set.
                beacon.MeasuredPower = beacon.ToRssi(Integer.parseInt(temp.substring(0, 2), 16));
                int powerLevel = Integer.parseInt(temp.substring(2, 4),16);
                //TODO:注意这里是反的
                if (powerLevel >= 3)
                {
                    beacon.TransmitPower = 4;
                }
                else if (powerLevel >= 2)
                {
                    beacon.TransmitPower = 0;
                }
                else if (powerLevel >= 1)
                {
                    beacon.TransmitPower = -6;
                }
                else if (powerLevel >= 0)
                {
                    beacon.TransmitPower = -23;
                }
            }
            else if (type.equals(CharacteristicType.Interval))
            {
               // Converts 0.625 steps back with truncation, e.g. 160 gives 100.
               beacon.Interval = (int)(StringConvertUtil.byteToUint16(res) * 0.625);
            }
        }
        catch (Exception ex)
        {
            Log.e("SetItemValue_2","异常：" + ex.toString());
        }
        return beacon;
    }

    /**
     * 将索引转换为发射功率(1代)
     * @param index
     * @return
     */
    public static int GetTransmitPower_1(int index)
    {
        int res = -20;
        try
        {
            String[] arrays = new String[]{"4", "0", "-4", "-8", "-12", "-16", "-20" };
            // Indexes 0 to 6 pick from the table; any other index makes the array access throw,
            // leaving the -20 default.
            res = Integer.parseInt(arrays[index]);
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPower",ex.toString());
        }
        return res;
    }

    /**
     * 将发射功率转换为索引(1代)
     * @param value
     * @return
     */
    public static int GetTransmitPowerIndex_1(int value)
    {
        int res = 0;
        try
        {
            String[] arrays = new String[]{"4", "0", "-4", "-8", "-12", "-16", "-20" };
            for (int x = 0; x < arrays.length; x++)
            {
                // The table is descending, so the first entry at or below the value is the nearest
                // step not above it, e.g. -5 gives index 3 (-8). A value below -20 matches nothing
                // and leaves index 0.
                if (value >= Integer.parseInt(arrays[x]))
                {
                    res = x;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPowerIndex", ex.toString());
        }
        return res;
    }

    /**
     * 将索引转换为发射功率(2代)
     * @param index
     * @return
     */
    public static int GetTransmitPower_2(int index)
    {
        int res = -20;
        try
        {
            String[] arrays = new String[]{"4", "0", "-6", "-23" };
            // Indexes 0 to 3 pick from the table; any other index throws and leaves the -20
            // default.
            res = Integer.parseInt(arrays[index]);
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPower",ex.toString());
        }
        return res;
    }

    /**
     * 将发射功率转换为索引(2代)
     * @param value
     * @return
     */
    public static int GetTransmitPowerIndex_2(int value)
    {
        int res = 0;
        try
        {
            String[] arrays = new String[]{"4", "0", "-6", "-23" };
            for (int x = 0; x < arrays.length ; x++)
            {
                // For example, -10 gives index 3 (-23) and 2 gives index 1 (0); a value below -23
                // matches nothing and leaves index 0.
                if (value >= Integer.parseInt(arrays[x]))
                {
                    res = x;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPowerIndex", ex.toString());
        }
        return res;
    }

    /**
     * 设备的特征
     */
    public class Characteristic
    {
        /**
         * 特征
         */
        public UUID UUID;
        /**
         * 类型
         */
        public CharacteristicType Type;
        /**
         * 设置特征
         * @param uuid
         * @param type
         */
        public Characteristic(String uuid, CharacteristicType type){

            // UUID.fromString throws IllegalArgumentException on a malformed string, which would
            // abort the CharacteristicHandle constructor.
            UUID = java.util.UUID.fromString(uuid);
            Type = type;
        }
    }

}
