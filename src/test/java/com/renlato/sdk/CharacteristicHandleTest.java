/*
 * Each product's CharacteristicHandle is checked as a codec. GetItemValue encodes a Device field
 * by field into a map keyed by characteristic UUID text, and Set decodes the whole map back into a
 * new Device for comparison. Values only a device reports, such as the save count, model version
 * and lock flag, are put into the map as raw bytes before decoding. The last test pins how UrlUtil
 * packs URLs into bytes and reads them back.
 */
package com.renlato.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlato.sdk.beacon.model.Eddystone.UrlUtil;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;

/** Each handle's values written with GetItemValue and read back with Set, and the URL codec. */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicHandleTest {

    @Test
    public void temperatureSettingsReadBackAsWritten() {
        com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle handle = new com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle(ProductType.TZ_TT3901);
        Device device = new Device();
        device.SN = "0a1b2c3d";
        // These values reach the edges of each encoding: 86400 needs more than 16 bits, 65535 is
        // the top 16-bit value, -12 is negative, and -20.5 and 35.25 have fractions.
        device.Interval = 2000;
        device.TransmitPower = -12;
        device.SamplingInterval = 86400;
        device.SaveInterval = 300;
        device.SaveInterval2 = 65535;
        device.LT = -20.5;
        device.HT = 35.25;
        device.TripStatus = 1;
        device.UTCTime = new Date(126, 11, 12, 8, 30, 15);
        HashMap<String, byte[]> values = new HashMap<>();
        // Only these slots are written. The Alarm slot must therefore carry LT and HT, the
        // SaveInterval slot must carry SaveInterval2 as well, and the Trip slot must carry
        // TripStatus, for the asserts below to pass.
        for (CharacteristicType type : new CharacteristicType[]{CharacteristicType.SN, CharacteristicType.Interval, CharacteristicType.TransmitPower,
                CharacteristicType.SamplingInterval, CharacteristicType.SaveInterval, CharacteristicType.Alarm, CharacteristicType.Trip, CharacteristicType.UTC}) {
            values.put(handle.GetCharacteristicUUID(type).toString(), handle.GetItemValue(device, type));
        }
        // The SN text is stored as four raw bytes, one for each pair of hex digits.
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x2c, 0x3d}, values.get(handle.GetCharacteristicUUID(CharacteristicType.SN).toString()));
        // Read back as 258, so the two bytes count high byte first: 1 × 256 + 2.
        values.put(handle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString(), new byte[]{0x01, 0x02});
        // Expected back as HardwareModel "3901" from the first two bytes and Firmware "12" from
        // the third, each byte written as two hex digits.
        values.put(handle.GetCharacteristicUUID(CharacteristicType.ModelVersion).toString(), new byte[]{0x39, 0x01, 0x12});

        Device read = handle.Set(values);
        assertEquals("0a1b2c3d", read.SN);
        assertEquals(2000, read.Interval);
        assertEquals(-12, read.TransmitPower);
        assertEquals(86400, read.SamplingInterval);
        assertEquals(300, read.SaveInterval);
        assertEquals(65535, read.SaveInterval2);
        assertEquals(-20.5, read.LT, 0.001);
        assertEquals(35.25, read.HT, 0.001);
        assertEquals(1, read.TripStatus);
        // The whole Date is compared, so the UTC slot has to keep every field the test sets.
        assertEquals(device.UTCTime, read.UTCTime);
        assertEquals(258, read.SavaCount);
        assertEquals("3901", read.HardwareModel);
        assertEquals("12", read.Firmware);
    }

    /**
     * Writes every characteristic the product defines, that is, every one with a non-null UUID.
     * Token is left out here and checked on its own at the end of the iBeacon test.
     */
    private static com.renlato.sdk.beacon.model.IBeacon.Device RoundTrip(ProductType product, com.renlato.sdk.beacon.model.IBeacon.Device device) {
        com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle handle = new com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle(product);
        HashMap<String, byte[]> values = new HashMap<>();
        for (com.renlato.sdk.beacon.model.IBeacon.CharacteristicType type : com.renlato.sdk.beacon.model.IBeacon.CharacteristicType.values()) {
            if (handle.GetCharacteristicUUID(type) != null && type != com.renlato.sdk.beacon.model.IBeacon.CharacteristicType.Token) {
                values.put(handle.GetCharacteristicUUID(type).toString(), handle.GetItemValue(device, type));
            }
        }
        return handle.Set(values);
    }

    @Test
    public void ibeaconSettingsReadBackAsWrittenOnBothGenerations() {
        com.renlato.sdk.beacon.model.IBeacon.Device device = new com.renlato.sdk.beacon.model.IBeacon.Device();
        device.UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
        device.Major = 1;
        device.Minor = 258;
        device.MeasuredPower = -59;
        device.Interval = 1000;
        device.TransmitPower = -8;
        device.SN = "TZ0123456789";
        device.BroadcastType = 2;

        // The first generation is also checked for SN and BroadcastType. The second generation
        // below is checked only for the shared fields.
        com.renlato.sdk.beacon.model.IBeacon.Device first = RoundTrip(ProductType.TZ_BC01, device);
        assertEquals(device.UUID, first.UUID);
        assertEquals(1, first.Major);
        assertEquals(258, first.Minor);
        assertEquals(-59, first.MeasuredPower);
        assertEquals(1000, first.Interval);
        assertEquals(-8, first.TransmitPower);
        assertEquals("TZ0123456789", first.SN);
        assertEquals(2, first.BroadcastType);

        device.TransmitPower = 0;
        com.renlato.sdk.beacon.model.IBeacon.Device second = RoundTrip(ProductType.TZ_BC02, device);
        assertEquals(device.UUID, second.UUID);
        assertEquals(1, second.Major);
        assertEquals(258, second.Minor);
        assertEquals(-59, second.MeasuredPower);
        assertEquals(1000, second.Interval);
        assertEquals(0, second.TransmitPower);

        com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle handle = new com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle(ProductType.TZ_BC01);
        device.Token = "123456";
        // Each token digit becomes its numeric value, so "123456" gives the six bytes 1 to 6.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, handle.GetItemValue(device, com.renlato.sdk.beacon.model.IBeacon.CharacteristicType.Token));
    }

    @Test
    public void eddystoneSettingsReadBackAsWritten() {
        com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle handle = new com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle(ProductType.TZ_ED01);
        com.renlato.sdk.beacon.model.Eddystone.Device device = new com.renlato.sdk.beacon.model.Eddystone.Device();
        device.Url = "https://www.example.com/tz";
        device.TransmitPower = 0;
        device.MeasuredPower = -40;
        device.Interval = 800;
        device.BroadcastType = 1;
        // A LinkedHashMap hands the entries to Set in the order listed here.
        java.util.LinkedHashMap<String, byte[]> values = new java.util.LinkedHashMap<>();
        for (com.renlato.sdk.beacon.model.Eddystone.CharacteristicType type : new com.renlato.sdk.beacon.model.Eddystone.CharacteristicType[]{
                com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.Url, com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.MeasuredPower,
                com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.TransmitPower, com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.Interval,
                com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.BroadcastType}) {
            values.put(handle.GetCharacteristicUUID(type).toString(), handle.GetItemValue(device, type));
        }
        // A lock byte of 1 has to read back as isLock true.
        values.put(handle.GetCharacteristicUUID(com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.Lock).toString(), new byte[]{1});
        // MeasuredPower comes before TransmitPower, whose slot it is read from.
        com.renlato.sdk.beacon.model.Eddystone.Device read = handle.Set(values);
        assertEquals(device.Url, read.Url);
        assertEquals(0, read.TransmitPower);
        assertEquals(-40, read.MeasuredPower);
        assertEquals(800, read.Interval);
        assertEquals(1, read.BroadcastType);
        assertTrue(read.isLock);
    }

    @Test
    public void urlCodecUsesSchemeAndExpansionCodes() {
        // Only the host letters stay as text. The rest of each URL is carried by the single code
        // bytes at the start and after the host.
        assertArrayEquals(new byte[]{0x01, 't', 'z', 0x07}, UrlUtil.setUrl("https://www.tz.com"));
        assertArrayEquals(new byte[]{0x02, 'a', 0x00, 'x'}, UrlUtil.setUrl("http://a.com/x"));
        assertEquals("http://a.com/x", UrlUtil.getUrl(new byte[]{0x02, 'a', 0x00, 'x'}));
        assertEquals("https://b.org", UrlUtil.decodeUrl(new byte[]{0x10, (byte) 0xec, 0x03, 'b', 0x08}));
        // Round trips through setUrl and getUrl must give back URLs whose suffix codes fall inside
        // the path and before a query string.
        for (String url : new String[]{"http://www.a.info/b.gov", "https://tz.example/?id=7"}) {
            assertEquals(url, UrlUtil.getUrl(UrlUtil.setUrl(url)));
        }
        // An https URL must not come back with the http scheme.
        assertFalse(UrlUtil.getUrl(UrlUtil.setUrl("https://x.net")).startsWith("http://"));
    }
}
