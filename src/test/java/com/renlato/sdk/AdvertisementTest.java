/*
 * Checks that each model's fromScanData parses advertisements built by the device classes in the
 * stubs package. Each test builds a scan record, wraps it with Seen as a BLE result, parses it
 * into a Device and compares the fields. Several tests then change the device, parse again into
 * the same object and check that it takes the new values. Phone.Start runs before every test.
 */
package com.renlato.sdk;

import static org.junit.Assert.assertEquals;

import com.renlato.sdk.beacon.model.ProtocolType;
import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.sensor.model.Temperature.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EddystoneBeacon;
import stubs.IBeaconDevice;
import stubs.TemperatureSensor;
import tzone.beacon.Phone;

/** The fromScanData parsers against the advertisements of the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    @Before
    public void setUp() {
        Phone.Start();
    }

    /**
     * Fixes the RSSI at -50 and the name as empty, so only the MAC and the scan record vary
     * between calls.
     */
    private static BLE Seen(String mac, byte[] record) {
        BLE ble = new BLE();
        ble.MacAddress = mac;
        ble.Name = "";
        ble.RSSI = -50;
        ble.ScanData = record;
        return ble;
    }

    @Test
    public void sensorGivesSnBatteryReadingsAndAlarm() {
        // The asserts below tie the arguments to fields: SN "0a1b2c3d", temperature -25.6,
        // humidity 45.5 and battery 87.
        TemperatureSensor sensor = new TemperatureSensor("AA:00:00:00:00:01", "T1", "0a1b2c3d", "123456", -25.6, 45.5, 87);
        // Alarm byte 0x12 is expected back as the text "12", its two hex digits.
        sensor.Alarm = 0x12;
        Device device = new Device();
        device.fromScanData(Seen(sensor.MacAddress, sensor.ScanRecord()));
        assertEquals("3901", device.HardwareModel);
        assertEquals("0a1b2c3d", device.SN);
        assertEquals(87, device.Battery);
        assertEquals(-25.6, device.Temperature, 0.001);
        assertEquals(45.5, device.Humidity, 0.001);
        assertEquals("12", device.AlarmType);

        // A second parse into the same Device has to replace the temperature with 21.07, within
        // 0.001.
        sensor.Temperature = 21.07;
        device.fromScanData(Seen(sensor.MacAddress, sensor.ScanRecord()));
        assertEquals(21.07, device.Temperature, 0.001);
    }

    @Test
    public void firstGenerationIbeaconGivesIdsPowerSnAndBattery() {
        // Major 258 is 0x0102, so both of its bytes are non-zero and their order matters. Minor
        // 65535 is the largest 16-bit value, so it is only right if read as unsigned.
        IBeaconDevice beacon = new IBeaconDevice("AA:00:00:00:00:02", "TZ0123456789", "000000", "fda50693a4e24fb1afcfc6eb07647825", 258, 65535, -59);
        com.renlato.sdk.beacon.model.IBeacon.Device device = new com.renlato.sdk.beacon.model.IBeacon.Device();
        device.fromScanData(Seen(beacon.MacAddress, beacon.ScanRecord()));
        assertEquals(ProtocolType.IBeacon, device.DeviceProtocolType);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", device.UUID);
        assertEquals(258, device.Major);
        assertEquals(65535, device.Minor);
        assertEquals(-59, device.MeasuredPower);
        assertEquals("TZ0123456789", device.SN);
        assertEquals(90, device.Battery);
    }

    @Test
    public void eddystoneGivesUrlFromUrlFrameAndBatteryFromTlm() {
        EddystoneBeacon beacon = new EddystoneBeacon("AA:00:00:00:00:03", "https://tz.example", "000000", false);
        com.renlato.sdk.beacon.model.Eddystone.Device device = new com.renlato.sdk.beacon.model.Eddystone.Device();
        // The URL and measured power come from the URL frame alone.
        device.fromScanData(Seen(beacon.MacAddress, beacon.UrlFrame()));
        assertEquals(ProtocolType.Eddystone, device.DeviceProtocolType);
        assertEquals("https://tz.example", device.Url);
        assertEquals(-20, device.MeasuredPower);

        // The TLM frame updates the battery on the same object: 2400 mV must give 50 and 3300 mV
        // must give 100.
        beacon.BatteryMillivolts = 2400;
        device.fromScanData(Seen(beacon.MacAddress, beacon.TlmFrame()));
        assertEquals(50, device.Battery);
        beacon.BatteryMillivolts = 3300;
        device.fromScanData(Seen(beacon.MacAddress, beacon.TlmFrame()));
        assertEquals(100, device.Battery);
    }
}
