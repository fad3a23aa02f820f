/*
 * Maps Eddystone configuration characteristics, identified by UUID, to the Device fields they
 * carry, and translates each field between its Device form and raw bytes. GetItemValue produces
 * the bytes to write for one type, and SetItemValue applies bytes that were read to a Device. Set
 * feeds a UUID-keyed map of reads through SetItemValue to build a fresh Device. TransmitPower and
 * MeasuredPower are coupled: the calibration byte sits in a four-slot table whose slot is chosen
 * by the transmit power, so the power must be known before calibration is read or written.
 */
package com.renlato.sdk.beacon.model.Eddystone;

import android.util.Log;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.bluetooth_framework.common.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CharacteristicHandle {
    public ProductType PType;
    /**
     * Lookup table searched linearly by both Get methods; the first matching entry wins.
     */
    public List<Characteristic> CharacteristicList;

    public CharacteristicHandle(ProductType beaconType)
    {
        PType=beaconType;
        // The field has no initializer, so this branch runs on every construction and gives each
        // handle its own eight-entry table.
        if( CharacteristicList==null)
        {
            CharacteristicList=new ArrayList<Characteristic>();
            CharacteristicList.add(new Characteristic("ee0c2081-8786-40ba-ab96-99b91ac981d8",CharacteristicType.Lock));
            CharacteristicList.add(new Characteristic("ee0c2082-8786-40ba-ab96-99b91ac981d8",CharacteristicType.Password));
            CharacteristicList.add(new Characteristic("ee0c2083-8786-40ba-ab96-99b91ac981d8",CharacteristicType.Token));
            CharacteristicList.add(new Characteristic("ee0c2084-8786-40ba-ab96-99b91ac981d8",CharacteristicType.Url));
            CharacteristicList.add(new Characteristic("ee0c2086-8786-40ba-ab96-99b91ac981d8",CharacteristicType.MeasuredPower));
            CharacteristicList.add(new Characteristic("ee0c2087-8786-40ba-ab96-99b91ac981d8",CharacteristicType.TransmitPower));
            CharacteristicList.add(new Characteristic("ee0c2088-8786-40ba-ab96-99b91ac981d8",CharacteristicType.Interval));
            CharacteristicList.add(new Characteristic("955a1560-0fe2-f5aa-a094-84b8d4f3e8ad",CharacteristicType.BroadcastType));

        }
    }

    /**
     * Returns null when the type has no entry, which among the enum values is only Unknown.
     */
    public UUID GetCharacteristicUUID(CharacteristicType characteristicType)
    {
        UUID uuid = null;
        for(Characteristic item:CharacteristicList)
        {
            if(characteristicType.equals(item.Type))
            {
                uuid=item.UUID;
                break;
            }
        }
        return uuid;
    }

    /**
     * Matches by the UUIDs' string forms and falls back to Unknown; a null uuid throws
     * NullPointerException.
     */
    public CharacteristicType GetCharacteristicType(UUID uuid)
    {
        CharacteristicType type = CharacteristicType.Unknown;
        for(Characteristic item:CharacteristicList)
        {
            if(item.UUID.toString().equals(uuid.toString()))
            {
                type=item.Type;
                break;
            }
        }
        return type;
    }

    /**
     * Types without a branch, such as Lock and Unknown, return null; exceptions are logged, and
     * the method returns whatever res held when they occurred.
     */
    public byte[] GetItemValue(Device beacon,CharacteristicType characteristicType ) {
        byte[] res = null;
        try {

            if (characteristicType.equals(CharacteristicType.Token)) {
                Log.i("GetItemValue", "String:" + beacon.Token);
                // The token's hex bytes go to the start of a zeroed 16-byte buffer, so a shorter
                // token is zero-padded at the end; one decoding to more than 16 bytes makes
                // arraycopy throw before copying, and the zeroed buffer is returned.
                res = new byte[16];
                System.arraycopy(StringConvertUtil.hexStringToBytes(beacon.Token), 0, res, 0, StringConvertUtil.hexStringToBytes(beacon.Token).length);

            } else if (characteristicType.equals(CharacteristicType.Password)) {
                Log.i("GetItemValue", "String:" + beacon.Token);
                res = new byte[16];
                System.arraycopy(StringConvertUtil.hexStringToBytes(beacon.Token), 0, res, 0, StringConvertUtil.hexStringToBytes(beacon.Token).length);

            } else if (characteristicType.equals(CharacteristicType.Url)) {
                Log.i("GetItemValue", "String:" + beacon.Url);
                res = UrlUtil.setUrl(beacon.Url);

            }
            else if (characteristicType.equals(CharacteristicType.TransmitPower)) {

                Log.i("GetItemValue", "HexString:" + StringUtil.PadLeft(Integer.toHexString(beacon.ConverRssi(beacon.TransmitPower)), 2));
                // The value written is a level index, not the power value itself; see
                // GetWriteTransmitPowerIndex.
                res = GetWriteTransmitPowerIndex(beacon.TransmitPower);
            } else if (characteristicType.equals(CharacteristicType.MeasuredPower)) {


                // Starts from a fixed four-byte table with one slot per power level and overwrites
                // only the slot selected by the current TransmitPower, e.g. -8 converts to 248 and
                // replaces byte 1, while any level other than the three tested ones replaces byte
                // 0.
                res = StringConvertUtil.hexStringToBytes("D2E5EBEF");
                // MeasuredPower becomes its unsigned form through ConverRssi and then hex, e.g.
                // -27 becomes 229, hex "e5", and then that single byte.
                byte data = StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(beacon.ConverRssi(beacon.MeasuredPower)), 2))[0];
                if(beacon.ConverRssi(beacon.TransmitPower)==248)
                {
                res[1]=data;}
                else if(beacon.ConverRssi(beacon.TransmitPower)==0)
                {
                    res[2]=data;
                }
                else if(beacon.ConverRssi(beacon.TransmitPower)==4)
                {
                    res[3]=data;
                }
                else
                {
                    res[0]=data;}

            } else if (characteristicType.equals(CharacteristicType.Interval)) {
                Log.i("GetItemValue", "HexString:" + StringConvertUtil.uint16ToByte(beacon.Interval));

                res = StringConvertUtil.uint16ToByte(beacon.Interval);
            } else if (characteristicType.equals(CharacteristicType.BroadcastType)) {
                Log.i("GetItemValue", "int:" + beacon.BroadcastType);
                // Maps 0, 1 and 2 to codes 0x01, 0x02 and 0x03; any other BroadcastType leaves the
                // single byte at 0x00.
                res = new byte[1];
                if(beacon.BroadcastType==0)
                {
                    res[0]=0x01;
                }
                else if(beacon.BroadcastType==1)
                {
                    res[0]=0x02;
                }
                else if(beacon.BroadcastType==2)
                {
                    res[0]=0x03;
                }
            }
        } catch (Exception ex) {
            Log.e("GetItemValue", "异常：" + ex.toString());
        }
        return res;
    }

    /**
     * Updates the given Device in place and returns it. Bytes for Token, Password or Unknown are
     * ignored, and an empty or too short array is logged while the Device keeps its earlier
     * values.
     */
    public Device SetItemValue(Device beacon,CharacteristicType characteristicType,byte[] res) {

        try {
            if (characteristicType.equals(CharacteristicType.Lock)) {
                // Any nonzero first byte counts as locked.
                if (res[0] == 0x00)
                    beacon.isLock = false;
                else
                    beacon.isLock = true;
            } else if (characteristicType.equals(CharacteristicType.Url)) {
                beacon.Url = UrlUtil.getUrl(res);
            } else if (characteristicType.equals(CharacteristicType.TransmitPower)) {
                // Decodes the level code back to a power value and also sets the matching default
                // calibration, e.g. code 0x01 gives ToRssi(0xf8) = -8; codes other than 1 to 3,
                // including 0x00, fall to the last level.
                if (res[0] == 0x01) {
                    beacon.TransmitPower =beacon.ToRssi(0xf8);
                    beacon.MeasuredPower=beacon.ToRssi(0xe5);
                } else if (res[0] == 0x02) {
                    beacon.TransmitPower =beacon.ToRssi(0x00);
                    beacon.MeasuredPower=beacon.ToRssi(0xeb);

                } else if (res[0] == 0x03) {
                    beacon.TransmitPower =beacon.ToRssi(0x04);
                    beacon.MeasuredPower=beacon.ToRssi(0xef);
                }
                else
                {
                    beacon.TransmitPower =beacon.ToRssi(0xec);
                    beacon.MeasuredPower=beacon.ToRssi(0xd2);
                }

            } else if (characteristicType.equals(CharacteristicType.MeasuredPower)) {
                // Selects the table slot by current TransmitPower, mirroring GetItemValue, so
                // TransmitPower must be applied before this; Set applies it again last.
                if(beacon.TransmitPower== beacon.ToRssi(0xf8)) {
                    // res[1] is a signed byte, so it already lies in -128..127 and ToRssi leaves
                    // it unchanged, e.g. 0xE5 reads as -27.
                    beacon.MeasuredPower = beacon.ToRssi(res[1]);
                }
                else if(beacon.TransmitPower==beacon.ToRssi(0x00))
                { beacon.MeasuredPower = beacon.ToRssi(res[2]);}
                else if(beacon.TransmitPower==beacon.ToRssi(0x04)) {
                    beacon.MeasuredPower = beacon.ToRssi(res[3]);

                }
                else
                {
                    beacon.MeasuredPower = beacon.ToRssi(res[0]);}

            } else if (characteristicType.equals(CharacteristicType.Interval)) {

                beacon.Interval =StringConvertUtil.byteToUint16(res);
            } else if (characteristicType.equals(CharacteristicType.BroadcastType)) {

                // This is set even when the code is not 1 to 3, in which case BroadcastType keeps
                // its previous value.
                beacon.IsBroadcastType=true;
                if (res[0] == 0x01) {
                    beacon.BroadcastType = 0;

                } else if (res[0] == 0x02) {
                    beacon.BroadcastType = 1;

                } else if (res[0] == 0x03) {
                    beacon.BroadcastType = 2;

                }
            }

        } catch (Exception ex) {
            Log.e("SetItemValue", "异常：" + ex.toString());
        }
        return beacon;
    }

    /**
     * Builds a new Device from UUID-keyed raw values. HashMap order is unspecified, so
     * MeasuredPower is decoded once more after every other value, when TransmitPower is known. A
     * malformed key aborts the remaining entries.
     */
    public Device Set(HashMap<String, byte[]> values) {
        Device beacon = new Device();
        try {

            Iterator<Map.Entry<String, byte[]>> iter = values.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, byte[]> entry = iter.next();
                String key = entry.getKey();
                byte[] value = entry.getValue();
                CharacteristicType characteristicType= GetCharacteristicType(UUID.fromString(key));
                // Keys that parse but match no entry are skipped.
                if(characteristicType!=CharacteristicType.Unknown) {
                    SetItemValue(beacon, characteristicType, value);
                }
            }
            // Never null here, since the constructor always registers MeasuredPower. The second
            // pass only fires when the map key is spelled exactly as UUID.toString renders it,
            // lowercase with hyphens, while the loop above accepts either case.
            String measuredPower = GetCharacteristicUUID(CharacteristicType.MeasuredPower).toString();
            if (values.containsKey(measuredPower)) {
                SetItemValue(beacon, CharacteristicType.MeasuredPower, values.get(measuredPower));
            }

        } catch (Exception ex) {
            Log.e("SetItemValue", "异常：" + ex.toString());
        }
        return beacon;
    }

    /**
     * Returns the level index as one byte, e.g. -10 stops at -8, giving index 1 and byte 0x01;
     * SetItemValue maps codes 1 to 3 back to -8, 0 and 4. A request above 4 matches no level and
     * keeps index 0.
     */
    public byte[] GetWriteTransmitPowerIndex(int transmitPower) {
        byte[] values = null;
        try {
            int index = 0;
            String[] powers = {"-20", "-8", "0", "4"};
            // first level the requested power does not exceed
            for (int i = 0; i < powers.length; i++) {
                if (transmitPower <= Integer.parseInt(powers[i])) {
                    index = i;
                    break;
                }
            }

            values = new byte[1];
            if (index == 3) {
                values[0] = 0x03;

            } else if (index == 2) {

                values[0] = 0x02;

            } else if (index == 1) {
                values[0] = 0x01;

            } else {
                values[0] = 0x00;

            }
        } catch (Exception ex) {
            Log.e("GetTransmitPowerIndex", ex.toString());
            values = null;
        }
        return values;
    }

    /**
     * This is an inner non-static class, so each instance needs an enclosing handle. Its field
     * named UUID hides the java.util.UUID type inside the class, which is why the constructor
     * spells the type out in full.
     */
    public class Characteristic
    { public Characteristic(String uuid,CharacteristicType t)
    {
        UUID=java.util.UUID.fromString(uuid);
        Type=t;
    }
        public UUID UUID;
    public CharacteristicType Type;

    }
}
