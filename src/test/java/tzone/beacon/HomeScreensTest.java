/*
 * Drives the home device list, the receive range filter set through Options, and the batch type
 * screen. Sensors advertise on each poll step while the test waits for an expected MAC order.
 * Because the scan settings are static BluetoothServerConfig fields that these tests change, setUp
 * calls Phone.Start to reset them. Rows and Macs are package-visible so that other tests can read
 * the home list the same way.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;
import com.renlato.sdk.sensor.model.DeviceBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.TemperatureSensor;

/** The home list, the receive range from Options, and the batch type choice. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Before
    public void setUp() {
        Phone.Start();
    }

    /**
     * Each row becomes the last two characters of the MAC and the RSSI: "AA:00:00:00:00:01" is 17
     * characters long, so substring(15) gives "01", and the row reads "01 -55".
     */
    static List<String> Rows(HomeActivity home) {
        ListAdapter adapter = home.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceBase device = (DeviceBase) adapter.getItem(i);
            rows.add(device.MacAddress.substring(15) + " " + device.RSSI);
        }
        return rows;
    }

    static List<String> Macs(HomeActivity home) {
        List<String> macs = new ArrayList<>();
        for (String row : Rows(home)) {
            macs.add(row.split(" ")[0]);
        }
        return macs;
    }

    /**
     * The sort popup opens from btnSort, the radio button with the given id is clicked, and
     * btnSort is clicked a second time.
     */
    private static void Sort(HomeActivity home, int id) {
        home.btnSort.performClick();
        ((RadioButton) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)).performClick();
        home.btnSort.performClick();
    }

    @Test
    public void homeListAddsUpdatesSortsAndRemovesRows() {
        TemperatureSensor s1 = new TemperatureSensor("AA:00:00:00:00:03", "A", "00000002", "000000", 5, 50, 90);
        TemperatureSensor s2 = new TemperatureSensor("AA:00:00:00:00:01", "B", "00000003", "000000", 6, 50, 90);
        TemperatureSensor s3 = new TemperatureSensor("AA:00:00:00:00:02", "C", "00000001", "000000", 7, 50, 90);
        s1.Rssi = -70;
        s2.Rssi = -50;
        s3.Rssi = -75;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Runnable all = () -> { s1.Advertise(); s2.Advertise(); s3.Advertise(); };
        // Before any sort, the rows follow advertising order: s1, s2, s3, that is 03, 01, 02.
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("03", "01", "02")), 5, all));

        s2.Rssi = -55;
        // A new RSSI from the same MAC updates its row in place instead of adding a row.
        assertTrue(Phone.Until(() -> Rows(home).contains("01 -55"), 5, all));

        // rb1 puts the strongest RSSI first: -55, -70, -75 gives 01, 03, 02.
        Sort(home, R.id.rb1);
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("01", "03", "02")), 5, all));
        // rb2's order 02, 03, 01 matches both weakest RSSI first and ascending SN (00000001,
        // 00000002, 00000003).
        Sort(home, R.id.rb2);
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("02", "03", "01")), 5, all));
        // rb3's order 01, 02, 03 is ascending MAC; rb0 then returns to arrival order.
        Sort(home, R.id.rb3);
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("01", "02", "03")), 5, all));
        Sort(home, R.id.rb0);
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("03", "01", "02")), 5, all));

        // With ExitedTime at 1 and s1 no longer advertising, s1's row must leave the list.
        // Phone.Start sets the value back to 10 for the next test.
        BluetoothServerConfig.ExitedTime = 1;
        assertTrue(Phone.Until(() -> Macs(home).equals(List.of("01", "02")), 5, () -> { s2.Advertise(); s3.Advertise(); }));

        // Clicking row 1, which is s3 after s1 has gone, opens DeviceActivity with that MAC as the
        // "MacAddress" extra.
        home.getListAdapter().getView(1, null, home.getListView()).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:02", opened.getStringExtra("MacAddress"));
    }

    private static SettingRecRangeActivity OpenRecRange() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.btnRecRange).performClick();
        return Robolectric.buildActivity(SettingRecRangeActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
    }

    @Test
    public void receiveRangeFromOptionsMakesTheScanDropWeakerDevices() {
        SettingRecRangeActivity range = OpenRecRange();
        ((EditText) range.findViewById(R.id.txtRecRange)).setText("-70");
        range.findViewById(R.id.btnSave).performClick();
        // Saving -70 sets the static Filter_RssiEnd that the scan reads.
        assertEquals(-70, BluetoothServerConfig.Filter_RssiEnd);

        TemperatureSensor near = new TemperatureSensor("AA:00:00:00:00:21", "Near", "00000021", "000000", 5, 50, 90);
        TemperatureSensor far = new TemperatureSensor("AA:00:00:00:00:22", "Far", "00000022", "000000", 5, 50, 90);
        near.Rssi = -65;
        far.Rssi = -80;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Runnable both = () -> { near.Advertise(); far.Advertise(); };
        // The sensor at -65 must appear. The extra 1.2 seconds of advertising then give the sensor
        // at -80 time to show up, and it must not.
        assertTrue(Phone.Until(() -> Macs(home).contains("21"), 5, both));
        Phone.Until(() -> false, 1.2, both);
        assertEquals(List.of("21"), Macs(home));
    }

    @Test
    public void receiveRangeRefusesANonNumber() {
        SettingRecRangeActivity range = OpenRecRange();
        ((EditText) range.findViewById(R.id.txtRecRange)).setText("far");
        range.findViewById(R.id.btnSave).performClick();
        // A non-number leaves the -200 that Phone.Start set and shows the lan_127 toast.
        assertEquals(-200, BluetoothServerConfig.Filter_RssiEnd);
        assertEquals(range.getString(R.string.lan_127), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectTypeOpensTheBatchTaskForTheChosenTypeAndMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.imgConfigs.performClick();
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        select.findViewById(R.id.rbModePreset).performClick();
        select.findViewById(R.id.btnStart).performClick();
        Intent config = shadowOf(select).getNextStartedActivity();
        // Preset mode with the default type selection gives the Config extra "2|0".
        assertEquals("2|0", config.getStringExtra("Config"));

        MultipleConfigurationsActivity multiple = Robolectric.buildActivity(MultipleConfigurationsActivity.class, config).setup().get();
        Intent task = shadowOf(multiple).getNextStartedActivity();
        assertEquals(MultipleConfigurationsTaskActivity.class.getName(), task.getComponent().getClassName());
        // The task's Config extra is "0|" followed by JSON for the preset values, which must
        // include a TransmitPower of -4.
        String[] parts = task.getStringExtra("Config").split("\\|");
        assertEquals("0", parts[0]);
        assertTrue(parts[1].contains("\"TransmitPower\":-4"));
    }
}
