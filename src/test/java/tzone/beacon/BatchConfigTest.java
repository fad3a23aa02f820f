/*
 * Drives batch configuration end to end under Robolectric. OpenTask walks SelectTypeActivity and
 * MultipleConfigurationsActivity by handing each started intent to the next activity. The beacons
 * then advertise until the task list fills, and the assertions read the written values back from
 * each beacon's characteristics. Rows turns the task list into "mac detail" strings and AllDone
 * polls them, so the two list tests depend on the row layout's txtMacAddress and txtDetail views.
 * The last two tests build IbeaconMultipleConfigurationService directly: one checks how
 * GetNewDevice merges a template into a found device, the other watches ConfigStatusList while the
 * service runs.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renlato.sdk.beacon.MultipleConfiguration.IMultipleConfigurationCallBack;
import com.renlato.sdk.beacon.MultipleConfiguration.IbeaconMultipleConfigurationService;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.IbeaconTemp;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicType;
import com.renlato.sdk.beacon.model.IBeacon.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.EddystoneBeacon;
import stubs.IBeaconDevice;

/** Configuring many beacons from a template, from the type choice to each row's result. */
@RunWith(RobolectricTestRunner.class)
public class BatchConfigTest {
    /**
     * The same 16-byte UUID as 32 hex digits without dashes; Found stores it in the dashed
     * 8-4-4-4-12 form, which is how the SDK side reports it.
     */
    private static final String UUID = "fda50693a4e24fb1afcfc6eb07647825";

    /**
     * Each test starts from the state Phone.Start sets: Bluetooth on, storage mounted and the scan
     * filter at its defaults.
     */
    @Before
    public void setUp() {
        Phone.Start();
        // Creates the folder FileUtil reports, so that the Save button in the first test has a
        // directory to write its list file into.
        new File(com.renlato.sdk.bluetooth_framework.common.FileUtil.getResourceFolderPath()).mkdirs();
    }

    /** SelectTypeActivity, then MultipleConfigurationsActivity, then the task screen, as the app joins them. */
    private static MultipleConfigurationsTaskActivity OpenTask(int typeButton, int modeButton) {
        // getNextStartedActivity removes the intent it returns, so each screen must be read
        // exactly once, right after the click that starts the next one.
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
        select.findViewById(typeButton).performClick();
        select.findViewById(modeButton).performClick();
        select.findViewById(R.id.btnStart).performClick();
        MultipleConfigurationsActivity multiple = Robolectric.buildActivity(MultipleConfigurationsActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(MultipleConfigurationsTaskActivity.class, shadowOf(multiple).getNextStartedActivity()).setup().get();
    }

    /**
     * getView is called with a null convertView, so each row is inflated fresh and shows the
     * adapter's current data rather than a recycled view.
     */
    private static List<String> Rows(MultipleConfigurationsTaskActivity task) {
        ListAdapter adapter = task.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, task.getListView());
            rows.add(((TextView) row.findViewById(R.id.txtMacAddress)).getText() + " " + ((TextView) row.findViewById(R.id.txtDetail)).getText());
        }
        return rows;
    }

    /**
     * True only when the list has exactly count rows and every row's detail text ends with lan_54.
     * A missing row or an unfinished row keeps the wait going.
     */
    private static boolean AllDone(MultipleConfigurationsTaskActivity task, int count) {
        List<String> rows = Rows(task);
        return rows.size() == count && rows.stream().allMatch(row -> row.endsWith(task.getString(R.string.lan_54)));
    }

    /**
     * Two iBeacons with Minor 1 and 2 and one Eddystone advertise together; with the iBeacon type
     * chosen, only the two iBeacons may be listed.
     */
    @Test
    public void ibeaconBatchListsSavesAndConfiguresEveryBeaconFromPresetValues() throws Exception {
        IBeaconDevice first = new IBeaconDevice("AA:00:00:00:00:91", "TZ0000000091", "000000", UUID, 1, 1, -59);
        IBeaconDevice second = new IBeaconDevice("AA:00:00:00:00:92", "TZ0000000092", "000000", UUID, 1, 2, -59);
        EddystoneBeacon other = new EddystoneBeacon("AA:00:00:00:00:93", "https://tz.example", "000000", false);
        MultipleConfigurationsTaskActivity task = OpenTask(R.id.rbIbeacon, R.id.rbModePreset);
        // The step re-advertises all three beacons on every poll until the list holds two rows, or
        // the wait gives up after 5 seconds.
        assertTrue(Phone.Until(() -> Rows(task).size() == 2, 5, () -> { first.Advertise(); second.Advertise(); other.Advertise(); }));
        // The detail follows "SN: x  Major: y  Minor: z  ", with two spaces after each value,
        // including the last one.
        assertEquals("AA:00:00:00:00:91 SN: TZ0000000091  Major: 1  Minor: 1  ", Rows(task).get(0));

        task.findViewById(R.id.btnSave).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // The Save toast carries the file path after its first ':'. The file is decoded as gb2312
        // and holds one line per listed beacon: MAC, SN, Major and Minor joined by two spaces,
        // each line ending in '\n'.
        assertEquals("AA:00:00:00:00:91  TZ0000000091  1  1\nAA:00:00:00:00:92  TZ0000000092  1  2\n",
                new String(Files.readAllBytes(new File(toast.substring(toast.indexOf(':') + 1)).toPath()), Charset.forName("gb2312")));

        // Scan is clicked before Run; the title must then read lan_77 while the task runs.
        task.findViewById(R.id.btnScan).performClick();
        task.findViewById(R.id.btnRunOrStop).performClick();
        assertEquals(task.getString(R.string.lan_77), ((TextView) task.findViewById(R.id.txtActivityTitle)).getText().toString());
        // Up to 40 seconds for both rows to end in lan_54, so the beacons are configured one after
        // another over GATT.
        assertTrue(Phone.Until(() -> AllDone(task, 2), 40));
        for (IBeaconDevice beacon : new IBeaconDevice[]{first, second}) {
            // Preset mode is expected to write a measured power of -70 and a transmit power byte
            // of 2 to every beacon.
            assertEquals(-70, beacon.Value(beacon.Uuid(CharacteristicType.MeasuredPower))[0]);
            // The interval characteristic is read as a big-endian short, ByteBuffer's default
            // order, and must come out as 500.
            assertEquals(500, ByteBuffer.wrap(beacon.Value(beacon.Uuid(CharacteristicType.Interval))).getShort());
            assertEquals(2, beacon.Value(beacon.Uuid(CharacteristicType.TransmitPower))[0]);
        }
        // Pausing and resuming the finished task screen must not stop the Run/Stop button from
        // working: the next click sets the title to lan_65.
        new android.app.Instrumentation().callActivityOnPause(task);
        new android.app.Instrumentation().callActivityOnResume(task);
        task.findViewById(R.id.btnRunOrStop).performClick();
        assertEquals(task.getString(R.string.lan_65), ((TextView) task.findViewById(R.id.txtActivityTitle)).getText().toString());

        // Options on row 1, the second iBeacon, opens single-beacon configuration. The "Device"
        // extra is "mac|measured power" and carries the -70 just written, not the -59 the beacon
        // first advertised.
        task.getListAdapter().getView(1, null, task.getListView()).findViewById(R.id.btnOptions).performClick();
        Intent single = shadowOf(task).getNextStartedActivity();
        assertEquals(DeviceIbeaconConfigActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:92|-70", single.getStringExtra("Device"));
    }

    @Test
    public void eddystoneBatchUnlocksAndConfiguresEveryBeaconFromPresetValues() {
        // One Eddystone starts locked and one open, both with token 000000, so a single preset run
        // has to unlock one beacon and write to the other directly.
        EddystoneBeacon locked = new EddystoneBeacon("AA:00:00:00:00:94", "https://a.example", "000000", true);
        EddystoneBeacon open = new EddystoneBeacon("AA:00:00:00:00:95", "https://b.example", "000000", false);
        IBeaconDevice other = new IBeaconDevice("AA:00:00:00:00:96", "TZ0000000096", "000000", UUID, 1, 1, -59);
        MultipleConfigurationsTaskActivity task = OpenTask(R.id.rbEddystone, R.id.rbModePreset);
        // Here the iBeacon is the device that must stay off the list.
        assertTrue(Phone.Until(() -> Rows(task).size() == 2, 5, () -> { locked.Advertise(); open.Advertise(); other.Advertise(); }));
        // Eddystone rows show "URL: " and the URL, followed by two spaces.
        assertEquals("AA:00:00:00:00:94 URL: https://a.example  ", Rows(task).get(0));

        task.findViewById(R.id.btnScan).performClick();
        task.findViewById(R.id.btnRunOrStop).performClick();
        assertTrue(Phone.Until(() -> AllDone(task, 2), 40));
        for (EddystoneBeacon beacon : new EddystoneBeacon[]{locked, open}) {
            // Both beacons, the one that was locked included, must end with interval 500 and
            // transmit power byte 0.
            assertEquals(500, ByteBuffer.wrap(beacon.Value(beacon.Uuid(com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.Interval))).getShort());
            assertEquals(0, beacon.Value(beacon.Uuid(com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.TransmitPower))[0]);
        }
        // The beacon that started locked ends with the first byte of its Lock characteristic at 0.
        assertTrue(locked.Value(locked.Uuid(com.renlato.sdk.beacon.model.Eddystone.CharacteristicType.Lock))[0] == 0);

        task.getListAdapter().getView(0, null, task.getListView()).findViewById(R.id.btnOptions).performClick();
        Intent single = shadowOf(task).getNextStartedActivity();
        assertEquals(DeviceEddystoneConfigActivity.class.getName(), single.getComponent().getClassName());
        // For Eddystone, the single-configuration extra carries -20 after the MAC.
        assertEquals("AA:00:00:00:00:94|-20", single.getStringExtra("Device"));
    }

    /**
     * Builds a device as if found by a scan, with UUID, Major 5, Minor 6, measured power -59 and
     * an SN. The merge test checks which of these values survive a template.
     */
    private static Device Found(String mac) {
        Device device = new Device();
        device.MacAddress = mac;
        device.UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
        device.Major = 5;
        device.Minor = 6;
        device.MeasuredPower = -59;
        device.SN = "TZ0000000001";
        return device;
    }

    @Test
    public void newDeviceTakesEachTemplateFieldByItsType() throws Exception {
        // Four entries, but "AA:01" appears twice, and ConfigStatusList must hold only 3 of them:
        // the repeated MAC counts once.
        List<Device> list = List.of(Found("AA:01"), Found("AA:02"), Found("AA:03"), Found("AA:01"));
        IbeaconTemp temp = new IbeaconTemp();
        temp.UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        temp.Major = 100;
        temp.Major_Type = 1;
        temp.Minor = 7;
        temp.MeasuredPower = -65;
        temp.Interval = 300;
        temp.TransmitPower = -8;
        temp.Password = "654321";
        temp.SN_Header = "TZ";
        temp.SN_Body = "0000000010";
        temp.SN_Body_Type = 1;
        // The adapter and context are null because this test only calls GetNewDevice and never
        // starts the service.
        IbeaconMultipleConfigurationService service = new IbeaconMultipleConfigurationService(null, null, list, "000000", temp, new IMultipleConfigurationCallBack());
        assertEquals(3, service.ConfigStatusList.size());
        Device third = service.GetNewDevice(2);
        assertEquals(temp.UUID, third.UUID);
        // Major_Type 1 adds the list index to the template Major: for index 2, 100 + 2 = 102.
        // Minor has no type set here, so it stays at 7.
        assertEquals(102, third.Major);
        assertEquals(7, third.Minor);
        assertEquals(-65, third.MeasuredPower);
        assertEquals(300, third.Interval);
        assertEquals(-8, third.TransmitPower);
        assertEquals("654321", third.Token);
        // SN_Body_Type 1 treats the body as a number plus the index: "0000000010" gives 10 + 2 =
        // 12, and the leading zeros are dropped, so the SN is "TZ" + "12".
        assertEquals("TZ12", third.SN);
        // Changing the template after construction still affects later GetNewDevice calls, so the
        // service reads the template on each call.
        temp.SN_Body_Type = 0;
        temp.Minor_Type = 1;
        // With SN_Body_Type 0 the body is kept exactly as written, whatever the index.
        assertEquals("TZ0000000010", service.GetNewDevice(1).SN);
        // With Minor_Type now 1, index 1 gives 7 + 1 = 8.
        assertEquals(8, service.GetNewDevice(1).Minor);

        // A template with only IsMeasuredPower set keeps the found device's UUID, Major, Minor and
        // measured power. Interval and transmit power come back as -1 and -1000, and the token and
        // SN come back empty.
        IbeaconTemp keep = new IbeaconTemp();
        keep.IsMeasuredPower = 1;
        Device kept = new IbeaconMultipleConfigurationService(null, null, List.of(Found("AA:04")), "000000", keep, new IMultipleConfigurationCallBack()).GetNewDevice(0);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", kept.UUID);
        assertEquals(5, kept.Major);
        assertEquals(6, kept.Minor);
        assertEquals(-59, kept.MeasuredPower);
        assertEquals(-1, kept.Interval);
        assertEquals(-1000, kept.TransmitPower);
        assertEquals("", kept.Token);
        assertEquals("", kept.SN);
        // A null template gives a null device, and so does index 9, which is past the end of the
        // list.
        assertNull(new IbeaconMultipleConfigurationService(null, null, List.of(Found("AA:05")), "000000", null, new IMultipleConfigurationCallBack()).GetNewDevice(0));
        assertNull(service.GetNewDevice(9));
    }

    @Test
    public void taskGivesOutAtMostMaxTaskAndMovesOnAfterEachSuccess() throws Exception {
        List<Device> list = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Each beacon must exist so that the service can connect to it; only its MAC goes into
            // the list, wrapped by Found.
            IBeaconDevice beacon = new IBeaconDevice("AA:00:00:00:01:0" + i, "TZ000000010" + i, "000000", UUID, 1, i, -59);
            list.add(Found(beacon.MacAddress));
        }
        IbeaconTemp temp = new IbeaconTemp();
        temp.Token = "000000";
        IbeaconMultipleConfigurationService service = new IbeaconMultipleConfigurationService(BluetoothAdapter.getDefaultAdapter(),
                RuntimeEnvironment.getApplication(), list, "000000", temp, new IMultipleConfigurationCallBack());
        // Init comes before Start, and Stop runs once every entry has succeeded.
        service.Init();
        service.Start();
        int[] most = {0};
        assertTrue(Phone.Until(() -> {
            // The step samples the number of entries that are configuring at the same time and
            // keeps the largest count. The test then requires that this peak equals MaxTask, so
            // the limit is both reached and never exceeded. Because sampling happens every 50 ms,
            // a short burst between samples would go unseen.
            most[0] = Math.max(most[0], (int) service.ConfigStatusList.values().stream().filter(s -> s.IsConfiguring).count());
            return service.ConfigStatusList.values().stream().allMatch(s -> s.IsConfigSuccessful);
        }, 60));
        assertEquals(service.MaxTask, most[0]);
        service.Stop();
    }
}
