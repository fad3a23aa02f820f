/*
 * Holds thirteen UUID-to-type pairs, filled in the constructor and searched in order by both
 * lookups. GetItemValue turns one Device field into the bytes to write for a type. Set builds a
 * Device from UUID-keyed values read back from the sensor. Each conversion sits in a try, so a
 * failure is logged: GetItemValue then gives null, and Set leaves that field unset.
 */
package com.renlato.sdk.sensor.model.Temperature;

import android.util.Log;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.common.DateUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps the temperature sensor's characteristic UUIDs to its settings and converts between Device
 * fields and characteristic bytes (big-endian).
 */
public class CharacteristicHandle {
    public ProductType PType;
    public List<Characteristic> CharacteristicList;

    public CharacteristicHandle(ProductType type) {
        PType = type;
        CharacteristicList = new ArrayList<Characteristic>();
        // The UUIDs differ only in the last digits of the first group, 0001 to 000d, one per type.
        CharacteristicList.add(new Characteristic("27760001-999c-4d6a-9fc4-c7272be10900", CharacteristicType.SN));
        CharacteristicList.add(new Characteristic("27760002-999c-4d6a-9fc4-c7272be10900", CharacteristicType.Interval));
        CharacteristicList.add(new Characteristic("27760003-999c-4d6a-9fc4-c7272be10900", CharacteristicType.TransmitPower));
        CharacteristicList.add(new Characteristic("27760004-999c-4d6a-9fc4-c7272be10900", CharacteristicType.Token));
        CharacteristicList.add(new Characteristic("27760005-999c-4d6a-9fc4-c7272be10900", CharacteristicType.SamplingInterval));
        CharacteristicList.add(new Characteristic("27760006-999c-4d6a-9fc4-c7272be10900", CharacteristicType.SaveInterval));
        CharacteristicList.add(new Characteristic("27760007-999c-4d6a-9fc4-c7272be10900", CharacteristicType.IsSaveOverwrite));
        CharacteristicList.add(new Characteristic("27760008-999c-4d6a-9fc4-c7272be10900", CharacteristicType.SavaCount));
        CharacteristicList.add(new Characteristic("27760009-999c-4d6a-9fc4-c7272be10900", CharacteristicType.Alarm));
        CharacteristicList.add(new Characteristic("2776000a-999c-4d6a-9fc4-c7272be10900", CharacteristicType.UTC));
        CharacteristicList.add(new Characteristic("2776000b-999c-4d6a-9fc4-c7272be10900", CharacteristicType.Sysn));
        CharacteristicList.add(new Characteristic("2776000c-999c-4d6a-9fc4-c7272be10900", CharacteristicType.Trip));
        CharacteristicList.add(new Characteristic("2776000d-999c-4d6a-9fc4-c7272be10900", CharacteristicType.ModelVersion));
    }

    public UUID GetCharacteristicUUID(CharacteristicType type) {
        for (Characteristic c : CharacteristicList) {
            // A type with no entry, such as Unknown, gives null.
            if (type.equals(c.Type)) {
                return c.UUID;
            }
        }
        return null;
    }

    public CharacteristicType GetCharacteristicType(UUID uuid) {
        for (Characteristic c : CharacteristicList) {
            // UUID.toString is lowercase, so lowercasing the argument keeps the match independent
            // of how the key was written; an unlisted UUID maps to Unknown.
            if (c.UUID.toString().equals(uuid.toString().toLowerCase())) {
                return c.Type;
            }
        }
        return CharacteristicType.Unknown;
    }

    /**
     * Builds the bytes to write for one characteristic; null on an unlisted type or any exception.
     */
    public byte[] GetItemValue(Device device, CharacteristicType type) {
        byte[] bytes = null;
        try {
            // IsSaveOverwrite, SavaCount, Sysn, ModelVersion and Unknown have no branch here, so
            // they yield null.
            if (type.equals(CharacteristicType.SN)) {
                // 8 hex digits, 4 bytes, as the advertisement gives it.
                bytes = StringConvertUtil.hexStringToBytes(device.SN);
            } else if (type.equals(CharacteristicType.Interval)) {
                // Two bytes, high first; only the low 16 bits of Interval are kept.
                bytes = StringConvertUtil.uint16ToByte(device.Interval);
            } else if (type.equals(CharacteristicType.TransmitPower)) {
                bytes = StringConvertUtil.uint8ToByte(device.ConverRssi(device.TransmitPower));
            } else if (type.equals(CharacteristicType.Token)) {
                // One byte per character; a character outside ASCII becomes '?'.
                bytes = device.Token.getBytes("US-ASCII");
            } else if (type.equals(CharacteristicType.SamplingInterval)) {
                // Seconds, up to 86400, so four bytes.
                bytes = StringConvertUtil.byteMerger(StringConvertUtil.uint16ToByte(device.SamplingInterval >> 16), StringConvertUtil.uint16ToByte(device.SamplingInterval));
            } else if (type.equals(CharacteristicType.SaveInterval)) {
                // SaveInterval fills the first two bytes and SaveInterval2 the last two, each cut
                // to its low 16 bits.
                bytes = StringConvertUtil.byteMerger(StringConvertUtil.uint16ToByte(device.SaveInterval), StringConvertUtil.uint16ToByte(device.SaveInterval2));
            } else if (type.equals(CharacteristicType.Alarm)) {
                // LT then HT, each a signed count of hundredths of a degree.
                bytes = StringConvertUtil.byteMerger(StringConvertUtil.uint16ToByte((int) Math.round(device.LT * 100)), StringConvertUtil.uint16ToByte((int) Math.round(device.HT * 100)));
            } else if (type.equals(CharacteristicType.UTC)) {
                Calendar c = Calendar.getInstance();
                // When UTCTime is unset, the time from DateUtil.GetUTCTime is written instead.
                c.setTime(device.UTCTime != null ? device.UTCTime : DateUtil.GetUTCTime());
                // Six single bytes: the year less 2000, the month from 1 to 12 (Calendar counts
                // from 0), then day, hour, minute and second.
                bytes = StringConvertUtil.byteMergerMultiple(StringConvertUtil.uint8ToByte(c.get(Calendar.YEAR) - 2000), StringConvertUtil.uint8ToByte(c.get(Calendar.MONTH) + 1),
                        StringConvertUtil.uint8ToByte(c.get(Calendar.DAY_OF_MONTH)), StringConvertUtil.uint8ToByte(c.get(Calendar.HOUR_OF_DAY)),
                        StringConvertUtil.uint8ToByte(c.get(Calendar.MINUTE)), StringConvertUtil.uint8ToByte(c.get(Calendar.SECOND)));
            } else if (type.equals(CharacteristicType.Trip)) {
                // Only the low 8 bits of TripStatus are written.
                bytes = StringConvertUtil.uint8ToByte(device.TripStatus);
            }
        } catch (Exception ex) {
            // Any failure leaves bytes null, and callers receive that null.
            Log.e("GetItemValue", "异常：" + ex.toString());
        }
        return bytes;
    }

    /**
     * Builds a new Device from UUID-keyed values as read from the sensor; a value that does not
     * decode is skipped.
     */
    public Device Set(HashMap<String, byte[]> values) {
        // A field whose UUID is not in the map keeps the value a new Device gives it.
        Device device = new Device();
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            // Each entry has its own try, so a malformed UUID key or a value too short for its
            // type is logged and skipped while the other entries are still decoded.
            try {
                byte[] res = entry.getValue();
                CharacteristicType type = GetCharacteristicType(UUID.fromString(entry.getKey()));
                // Token, Sysn and unlisted UUIDs match no branch and are ignored.
                if (type.equals(CharacteristicType.SN)) {
                    device.SN = StringConvertUtil.bytesToHexString(res);
                } else if (type.equals(CharacteristicType.Interval)) {
                    device.Interval = StringConvertUtil.byteToUint16(res);
                } else if (type.equals(CharacteristicType.TransmitPower)) {
                    device.TransmitPower = device.ToRssi(res[0] & 0xff);
                } else if (type.equals(CharacteristicType.SamplingInterval)) {
                    // Inverse of the four-byte write: bytes 00 01 51 80 give (1 << 16) | 0x5180 =
                    // 86400.
                    device.SamplingInterval = (StringConvertUtil.byteToUint16(res) << 16) | StringConvertUtil.byteToUint16(new byte[]{res[2], res[3]});
                } else if (type.equals(CharacteristicType.SaveInterval)) {
                    device.SaveInterval = StringConvertUtil.byteToUint16(res);
                    device.SaveInterval2 = StringConvertUtil.byteToUint16(new byte[]{res[2], res[3]});
                } else if (type.equals(CharacteristicType.IsSaveOverwrite)) {
                    // Any nonzero byte counts as true.
                    device.IsSaveOverwrite = res[0] != 0;
                } else if (type.equals(CharacteristicType.SavaCount)) {
                    device.SavaCount = StringConvertUtil.byteToUint16(res);
                } else if (type.equals(CharacteristicType.Alarm)) {
                    // The cast to short restores the sign before the division: bytes fd da give
                    // 64986, then -550, then -5.5.
                    device.LT = (short) StringConvertUtil.byteToUint16(res) / 100.0;
                    device.HT = (short) StringConvertUtil.byteToUint16(new byte[]{res[2], res[3]}) / 100.0;
                } else if (type.equals(CharacteristicType.UTC)) {
                    // Date counts years from 1900 and months from 0, so 100 is added to the year
                    // byte and 1 taken from the month; the fields are read in the local time zone.
                    device.UTCTime = new Date((res[0] & 0xff) + 100, res[1] - 1, res[2], res[3], res[4], res[5]);
                } else if (type.equals(CharacteristicType.Trip)) {
                    device.TripStatus = res[0] & 0xff;
                } else if (type.equals(CharacteristicType.ModelVersion)) {
                    String temp = StringConvertUtil.bytesToHexString(res);
                    // The first four hex digits (two bytes) are HardwareModel and the next two
                    // (the third byte) Firmware; a shorter value throws at the first substring
                    // past its end, so that field and any later one stay unset.
                    device.HardwareModel = temp.substring(0, 4);
                    device.Firmware = temp.substring(4, 6);
                }
            } catch (Exception ex) {
                Log.e("Set", "异常：" + ex.toString());
            }
        }
        return device;
    }

    public class Characteristic {
        public UUID UUID;
        public CharacteristicType Type;

        public Characteristic(String uuid, CharacteristicType type) {
            // The field named UUID hides the type inside this class, so the type is written as
            // java.util.UUID; a malformed string throws.
            UUID = java.util.UUID.fromString(uuid);
            Type = type;
        }
    }
}
