/*
 * Connects single-configuration screens to one beacon over GATT and checks both sides. The screens
 * must show what the beacon holds, refuse bad input with a given alert, and leave the submitted
 * values in the beacon's characteristics. The "Device" extra is "mac|number", and the token is
 * supplied through SensorJobsTest.Answer. For the locked Eddystone, a right token must clear the
 * lock and a wrong one must leave it set.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.renlato.sdk.beacon.model.Eddystone.CharacteristicType;
import com.renlato.sdk.beacon.model.Eddystone.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;

import stubs.EddystoneBeacon;
import stubs.IBeaconDevice;

/** Configuring one iBeacon or Eddystone beacon over GATT. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigTest {

    @Before
    public void setUp() {
        Phone.Start();
    }

    @Test
    public void ibeaconSettingsAreReadWrittenAndABadUuidRefused() {
        IBeaconDevice beacon = new IBeaconDevice("AA:00:00:00:00:81", "TZ0000000081", "246810", "fda50693a4e24fb1afcfc6eb07647825", 10, 20, -59);
        Intent intent = new Intent().putExtra("Device", beacon.MacAddress + "|-59");
        DeviceIbeaconConfigActivity config = Robolectric.buildActivity(DeviceIbeaconConfigActivity.class, intent).setup().get();
        // The token is supplied before Connect is clicked; the Eddystone tests supply it after
        // OpenLocked has already clicked.
        SensorJobsTest.Answer("246810");
        config.findViewById(R.id.btnConntion).performClick();
        // The SN field filling in marks the end of the read, and the other fields are checked
        // after that.
        assertTrue(Phone.Until(() -> SensorConfigSyncTest.Text(config, R.id.txtSN).equals("TZ0000000081"), 15));
        // The UUID was given without dashes and is shown with them.
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", SensorConfigSyncTest.Text(config, R.id.txtUUID));
        assertEquals("10", SensorConfigSyncTest.Text(config, R.id.txtMarjor));
        assertEquals("20", SensorConfigSyncTest.Text(config, R.id.txtMinor));
        assertEquals("-59", SensorConfigSyncTest.Text(config, R.id.txtRSSI));

        ((EditText) config.findViewById(R.id.txtUUID)).setText("fda50693a4e2");
        // A 12-digit UUID fails validation and shows the lan_34 alert, so nothing is written.
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(SensorConfigSyncTest.Alerted(config.getString(R.string.lan_34)));

        ((EditText) config.findViewById(R.id.txtUUID)).setText("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        ((EditText) config.findViewById(R.id.txtMarjor)).setText("300");
        ((EditText) config.findViewById(R.id.txtMinor)).setText("4");
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.Until(() -> SensorConfigSyncTest.Alerted(config.getString(R.string.lan_54)), 20));
        // Major and Minor share one characteristic as two big-endian shorts, 300 followed by 4.
        ByteBuffer ids = ByteBuffer.wrap(beacon.Value(beacon.Uuid(com.renlato.sdk.beacon.model.IBeacon.CharacteristicType.Major)));
        assertEquals(300, ids.getShort());
        assertEquals(4, ids.getShort());
        // The first UUID byte is 0xe2, taken from the leading "e2" of the new UUID.
        assertEquals((byte) 0xe2, beacon.Value(beacon.Uuid(com.renlato.sdk.beacon.model.IBeacon.CharacteristicType.UUID))[0]);
    }

    /**
     * Clicks Connect straight away, so each caller supplies the token afterwards, or not at all.
     */
    private DeviceEddystoneConfigActivity OpenLocked(EddystoneBeacon beacon) {
        Intent intent = new Intent().putExtra("Device", beacon.MacAddress + "|-20");
        DeviceEddystoneConfigActivity config = Robolectric.buildActivity(DeviceEddystoneConfigActivity.class, intent).setup().get();
        config.findViewById(R.id.btnConntion).performClick();
        return config;
    }

    @Test
    public void lockedEddystoneUnlocksWithItsTokenAndTakesANewUrl() {
        EddystoneBeacon beacon = new EddystoneBeacon("AA:00:00:00:00:82", "https://tz.example", "5a5a5a", true);
        beacon.Set(CharacteristicType.BroadcastType, new byte[]{1});
        DeviceEddystoneConfigActivity config = OpenLocked(beacon);
        SensorJobsTest.Answer("5a5a5a");
        // IsAllowWrite turning true marks that the unlock succeeded, and the beacon itself must
        // then report being unlocked.
        assertTrue(Phone.Until(() -> config.IsAllowWrite, 10));
        assertFalse(beacon.IsLocked());
        assertEquals("https://tz.example", SensorConfigSyncTest.Text(config, R.id.txtUrl));
        assertEquals(0, ((android.widget.Spinner) config.findViewById(R.id.txtBroadcastType)).getSelectedItemPosition());

        ((EditText) config.findViewById(R.id.txtUrl)).setText("http://www.tz.com/t1");
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.Until(() -> SensorConfigSyncTest.Alerted(config.getString(R.string.lan_54)), 15));
        // UrlUtil.getUrl decodes the stored URL bytes, which must give back exactly the URL that
        // was typed.
        assertEquals("http://www.tz.com/t1", UrlUtil.getUrl(beacon.Value(beacon.Uuid(CharacteristicType.Url))));
    }

    @Test
    public void eddystoneStaysLockedWithAWrongToken() {
        EddystoneBeacon beacon = new EddystoneBeacon("AA:00:00:00:00:83", "https://tz.example", "5a5a5a", true);
        DeviceEddystoneConfigActivity config = OpenLocked(beacon);
        // Keeps the dialog that was answered, so that the wait can tell when a different dialog
        // has replaced it.
        android.app.AlertDialog asked = SensorJobsTest.Answer("123456");
        // Success here means a new dialog is showing and Asking() is true. The beacon stays locked
        // and writing stays off.
        assertTrue(Phone.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != asked && SensorJobsTest.Asking(), 10));
        assertTrue(beacon.IsLocked());
        assertFalse(config.IsAllowWrite);
    }
}
