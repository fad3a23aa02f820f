package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlato.sdk.bluetooth_framework.common.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.TemperatureSensor;

/** The sensor's jobs from the home list on: readings, search, export and the device screen. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

    @Before
    public void setUp() {
        Phone.Start();
        // The folder FileUtil names for resources is made before each test; mkdirs leaves it as it
        // is when it already exists.
        new File(FileUtil.getResourceFolderPath()).mkdirs();
    }

    /** Whether the latest dialog is showing and asks for text. */
    static boolean Asking() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only for a dialog that is open and whose set view is an EditText; no dialog, a
        // closed one or a plain message gives false.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getView() instanceof EditText;
    }

    /** Waits for a dialog that asks for text, answers it and presses its OK button. */
    static AlertDialog Answer(String text) {
        // Fails the test if no such dialog shows within the limit of 10; the text is set before OK
        // is clicked, so the click sees the answer.
        assertTrue(Phone.Until(SensorJobsTest::Asking, 10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition already holds and the limit is 0, so the call ends at its first check; its
        // result is ignored.
        Phone.Until(() -> true, 0);
        return dialog;
    }

    @Test
    public void homeSearchFiltersClearEmptiesAndExportWritesMacAndSn() throws Exception {
        TemperatureSensor cold = new TemperatureSensor("AA:00:00:00:00:31", "Cold room", "00000031", "000000", 4, 50, 90);
        TemperatureSensor office = new TemperatureSensor("AA:00:00:00:00:32", "Office", "00000032", "000000", 21, 40, 80);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Runnable both = () -> { cold.Advertise(); office.Advertise(); };
        // Both sensors advertise on each round until the home list holds two rows, within a limit
        // of 5.
        assertTrue(Phone.Until(() -> HomeScreensTest.Macs(home).size() == 2, 5, both));

        home.txtSearch.setText("cold");
        // "cold" matches "Cold room" though typed in lower case, so the search ignores case; only
        // the sensor whose MAC and SN end in 31 stays.
        assertTrue(Phone.Until(() -> HomeScreensTest.Macs(home).equals(List.of("31")), 5, both));
        // The condition never holds, so this advertises for the whole limit of 1.2; fresh
        // advertisements must not bring the Office row back past the filter.
        Phone.Until(() -> false, 1.2, both);
        assertEquals(List.of("31"), HomeScreensTest.Macs(home));

        home.imgDownload.performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // The path is everything after the first colon of the toast text.
        String path = toast.substring(toast.indexOf(':') + 1);
        // Export writes only the rows the filter left, one line each of MAC, two spaces and SN, in
        // GB2312.
        assertEquals("AA:00:00:00:00:31  00000031\n", new String(Files.readAllBytes(new File(path).toPath()), "gb2312"));
        // The file lands under TZ_Config, its name starting with the string lan_11 and an
        // underscore.
        assertTrue(path.contains("/TZ_Config/" + home.getString(R.string.lan_11) + "_"));

        home.btnClear.performClick();
        Phone.Until(() -> true, 0);
        assertEquals(0, home.getListAdapter().getCount());

        // With Bluetooth off before a new home screen is built, export gives a toast starting with
        // lan_12 instead of a path.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity off = Robolectric.buildActivity(HomeActivity.class).setup().get();
        off.imgDownload.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(off.getString(R.string.lan_12)));
    }

    @Test
    public void deviceScreenShowsTheReadingInEveryScaleAndEnablesActions() {
        TemperatureSensor sensor = new TemperatureSensor("AA:00:00:00:00:41", "Freezer", "00000041", "000000", 25.0, 50, 90);
        Intent intent = new Intent().putExtra("MacAddress", sensor.MacAddress);
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        Button log = device.findViewById(R.id.btnLog);
        // Log starts disabled and is enabled, with Set and Sync, only after a reading arrives.
        assertFalse(log.isEnabled());
        assertTrue(Phone.Until(() -> ((TextView) device.findViewById(R.id.txtTemperature)).getText().toString().equals("25.0 ℃"), 5, sensor::Advertise));
        // 25.0 ℃ gives 25 + 273.15 = 298.15 K, 25 × 9/5 + 32 = 77.0 ℉, 298.15 × 9/5 = 536.67 °R
        // and 25 × 4/5 = 20.0 °Re.
        assertEquals("298.15K", ((TextView) device.findViewById(R.id.txtKelvin)).getText().toString());
        assertEquals("77.0℉", ((TextView) device.findViewById(R.id.txtFahrenheit)).getText().toString());
        assertEquals("536.67°R", ((TextView) device.findViewById(R.id.txtRankine)).getText().toString());
        assertEquals("20.0°Re", ((TextView) device.findViewById(R.id.txtReaumurEquals)).getText().toString());
        assertTrue(log.isEnabled());
        assertTrue(device.findViewById(R.id.btnSet).isEnabled());
        assertTrue(device.findViewById(R.id.btnSync).isEnabled());

        device.findViewById(R.id.btnSync).performClick();
        // Sync starts a screen whose Device extra joins MAC, 0 and SN with bars.
        assertEquals("AA:00:00:00:00:41|0|00000041", shadowOf(device).getNextStartedActivity().getStringExtra("Device"));
    }

    @Test
    public void loggerShowsTheRecordsOfADayAndNothingForADayWithoutFile() throws Exception {
        // The logger reads TZ_Config/<SN>/<day>.xls from external storage: a header, then
        // tab-separated rows of time, temperature, humidity and battery.
        File folder = new File(Environment.getExternalStorageDirectory(), "TZ_Config/00000051");
        folder.mkdirs();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Files.write(new File(folder, today + ".xls").toPath(), ("Time\tTemperature(℃)\tHumidity(%)\tBattery(%)\n"
                + today + " 08:00:00\t-18.0\t40.0\t90\t\n" + today + " 08:05:00\t-17.5\t41.0\t89\t\n").getBytes(StandardCharsets.UTF_8));
        LoggerActivity logger = Robolectric.buildActivity(LoggerActivity.class, new Intent().putExtra("Device", "00000051")).setup().get();
        TextView log = logger.findViewById(R.id.txtLog);
        // The logger asks for a day when it opens; today matches the file's name.
        Answer(today);
        // Waiting for entry 2 makes sure both rows are shown; entries are numbered from 1, each
        // cell labelled and given its unit.
        assertTrue(Phone.Until(() -> log.getText().toString().contains("2、 "), 5));
        assertTrue(log.getText().toString().startsWith("1、 UTCTime:" + today + " 08:00:00 Temperature:-18.0℃ Humidity:40.0% Battery:90% "));

        // Find asks for a day again; for a day with no file the log becomes empty.
        logger.findViewById(R.id.btnFind).performClick();
        Answer("2001-01-01");
        assertTrue(Phone.Until(() -> log.getText().toString().isEmpty(), 5));
    }
}
