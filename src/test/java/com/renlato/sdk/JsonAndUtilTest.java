/*
 * Checks JSON round trips for the iBeacon and Eddystone templates and for lists of temperature
 * records. It also pins values of the distance estimate and the SN byte codec. Each round trip is
 * compared by serializing again, or field by field. Rejected input must come back as null.
 */
package com.renlato.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renlato.sdk.beacon.MultipleConfiguration.Temp.EddystoneTemp;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.IbeaconTemp;
import com.renlato.sdk.bluetooth_framework.common.MeasuringDistance;
import com.renlato.sdk.bluetooth_framework.common.SNUtil;
import com.renlato.sdk.sensor.model.Temperature.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The templates' and records' JSON round trips, the distance estimate and the SN codec. */
@RunWith(RobolectricTestRunner.class)
public class JsonAndUtilTest {

    @Test
    public void templatesSurviveTheirJson() {
        IbeaconTemp ibeacon = new IbeaconTemp();
        ibeacon.UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
        ibeacon.Major = 100;
        ibeacon.Major_Type = 1;
        ibeacon.Minor = 7;
        ibeacon.Token = "000000";
        ibeacon.Password = "123456";
        ibeacon.TransmitPower = -4;
        ibeacon.SN_Header = "TZ";
        ibeacon.SN_Body = "0000000001";
        ibeacon.SN_Body_Type = 1;
        IbeaconTemp back = new IbeaconTemp().ToModel(ibeacon.ToStrJson());
        // Comparing re-serialized JSON catches any field that the round trip drops or changes.
        assertEquals(ibeacon.ToStrJson(), back.ToStrJson());
        assertEquals(1, back.Major_Type);
        assertEquals("0000000001", back.SN_Body);

        EddystoneTemp eddystone = new EddystoneTemp();
        eddystone.Url = "https://tz.example";
        eddystone.Token = "000000";
        eddystone.Interval = 500;
        assertEquals(eddystone.ToStrJson(), new EddystoneTemp().ToModel(eddystone.ToStrJson()).ToStrJson());
        // ToModel returns null rather than a partial template, both for JSON holding only Url and
        // for a Major of "1.5", which is not an integer.
        assertNull(new EddystoneTemp().ToModel("{\"Url\":\"x\"}"));
        assertNull(new IbeaconTemp().ToModel("{\"Major\":\"1.5\"}"));
    }

    @Test
    public void recordsSurviveTheirJson() {
        List<Device> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Device record = new Device();
            record.SN = "0a1b2c3d";
            record.UTCTime = new Date(1700000000000L + i * 60000);
            record.Temperature = -5 + i;
            record.Humidity = 40;
            record.Battery = 80;
            list.add(record);
        }
        // This blank record has to be dropped, so three records go in and two come back.
        list.add(new Device());
        List<Device> back = Device.ToList(Device.ToStrJsonList(list));
        assertEquals(2, back.size());
        assertEquals(list.get(1).UTCTime, back.get(1).UTCTime);
        // The second record's temperature is -5 + 1 = -4.
        assertEquals(-4, back.get(1).Temperature, 0);
        assertEquals("0a1b2c3d", back.get(0).SN);
        // Text that is not JSON gives null, not an empty list.
        assertNull(Device.ToList("not json"));
    }

    @Test
    public void distanceGrowsWithWeakerSignal() {
        // Equal RSSI and measured power give 1.01. A signal 5.1 dB stronger gives 0.4, and one 10
        // dB weaker gives about 3.12.
        assertEquals(1.01, MeasuringDistance.calculateAccuracy(-59, -59), 0.001);
        assertEquals(0.4, MeasuringDistance.calculateAccuracy(-59, -53.9), 0.001);
        assertEquals(3.12, MeasuringDistance.calculateAccuracy(-59, -69), 0.01);
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale writes decimals with a comma, and the estimate must not change under
        // it.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals(3.12, MeasuringDistance.calculateAccuracy(-59, -69), 0.01);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void snPacksLettersThenDigits() {
        byte[] bytes = SNUtil.GetSNBytes("TZ0123456789");
        // The letters keep their character codes, while each digit becomes its own value 0 to 9.
        assertArrayEquals(new byte[]{'T', 'Z', 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, bytes);
        assertEquals("TZ0123456789", SNUtil.GetSN(com.renlato.sdk.bluetooth_framework.common.StringConvertUtil.bytesToHexString(bytes)));
        // A four-character SN gives null instead of bytes, and a single hex byte decodes to an
        // empty SN.
        assertNull(SNUtil.GetSNBytes("TZ01"));
        assertEquals("", SNUtil.GetSN("5a"));
    }
}
