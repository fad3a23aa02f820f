/*
 * Connects the temperature sensor's configuration and sync screens over GATT. The configuration
 * tests check the values read, the refused input, the bytes written and the failure on a wrong
 * token. The sync tests store records at fixed times, run a sync and check either the day's file
 * or the error. Text and Alerted are package-visible and used by the other tests, so their
 * behaviour with no dialog (Alerted returns false) matters there too.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.SyncServer;
import stubs.TemperatureSensor;

/** Configuring a sensor over GATT and syncing its stored records to the day's file. */
@RunWith(RobolectricTestRunner.class)
public class SensorConfigSyncTest {
    private TemperatureSensor sensor;
    private ActivityController<DataSyncActivity> syncController;
    private SyncServer server;

    /** The sync screen checks the server each second; with one there, it does not retry. */
    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
        Phone.Start();
        // Token 123456 is the one that Connect and Sync supply by default.
        sensor = new TemperatureSensor("AA:00:00:00:00:61", "Truck", "0a1b2c3d", "123456", 4.5, 60, 95);
    }

    /** Ends the sync screen's worker threads, as leaving it does. */
    @After
    public void tearDown() {
        if (syncController != null) {
            syncController.pause().stop().destroy();
        }
        // setUp always creates the server, so it is stopped without a null check.
        server.Stop();
    }

    static String Text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * False while no dialog has been shown; otherwise compares the latest dialog's message as a
     * string.
     */
    static boolean Alerted(String message) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Unlike Sync, this supplies the token before clicking Connect.
     */
    private DeviceTemperatureConfigActivity Connect(String token) {
        Intent intent = new Intent().putExtra("Device", sensor.MacAddress + "|0|" + sensor.SN);
        DeviceTemperatureConfigActivity config = Robolectric.buildActivity(DeviceTemperatureConfigActivity.class, intent).setup().get();
        SensorJobsTest.Answer(token);
        config.findViewById(R.id.btnConntion).performClick();
        return config;
    }

    @Test
    public void configurationReadsTheSettingsAndWritesTheEditedOnes() {
        DeviceTemperatureConfigActivity config = Connect("123456");
        assertTrue(Phone.Until(() -> Text(config, R.id.txtSN).equals("0a1b2c3d"), 15));
        // These are the values the sensor is expected to report from its start: save intervals 300
        // and 600, limits -10.0 and 30.0, sampling 60, and overwrite on.
        assertEquals("300", Text(config, R.id.txtSaveInterval));
        assertEquals("600", Text(config, R.id.txtSaveInterval2));
        assertEquals("-10.0", Text(config, R.id.txtLT));
        assertEquals("30.0", Text(config, R.id.txtHT));
        assertEquals("60", Text(config, R.id.txtSamplingInterval));
        assertTrue(((Switch) config.findViewById(R.id.swIsSaveOverwrite)).isChecked());

        ((EditText) config.findViewById(R.id.txtSN)).setText("0a1b");
        // A 4-digit SN fails validation with the lan_36 alert.
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Alerted(config.getString(R.string.lan_36)));

        ((EditText) config.findViewById(R.id.txtSN)).setText("0a1b2c3e");
        ((EditText) config.findViewById(R.id.txtSaveInterval)).setText("120");
        ((EditText) config.findViewById(R.id.txtLT)).setText("-5.5");
        ((EditText) config.findViewById(R.id.txtHT)).setText("8");
        ((Switch) config.findViewById(R.id.swTrip)).setChecked(true);
        config.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.Until(() -> Alerted(config.getString(R.string.lan_54)), 20));
        assertEquals("0a1b2c3e", Hex(sensor.Value(sensor.Uuid(CharacteristicType.SN))));
        // The save interval characteristic holds two big-endian shorts: the edited 120 and the
        // unchanged 600.
        ByteBuffer save = ByteBuffer.wrap(sensor.Value(sensor.Uuid(CharacteristicType.SaveInterval)));
        assertEquals(120, save.getShort());
        assertEquals(600, save.getShort());
        // The alarm limits are stored as hundredths in shorts: -5.5 becomes -550 and 8 becomes
        // 800.
        ByteBuffer alarm = ByteBuffer.wrap(sensor.Value(sensor.Uuid(CharacteristicType.Alarm)));
        assertEquals(-550, alarm.getShort());
        assertEquals(800, alarm.getShort());
        assertEquals(1, sensor.Value(sensor.Uuid(CharacteristicType.Trip))[0]);
        // The transmit power byte is -4 even though this test never edits it.
        assertEquals(-4, sensor.Value(sensor.Uuid(CharacteristicType.TransmitPower))[0]);
    }

    @Test
    public void configurationWithAWrongTokenEndsDisconnected() {
        DeviceTemperatureConfigActivity config = Connect("654321");
        // With a wrong token, the screen toasts lan_41, shows "DisConnected" and leaves the SN
        // empty.
        assertTrue(Phone.Until(() -> config.getString(R.string.lan_41).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals("DisConnected", Text(config, R.id.txtConntionState));
        assertEquals("", Text(config, R.id.txtSN));
    }

    /**
     * Formats each byte as two lowercase hex digits; for a negative byte, %02x uses the unsigned
     * value, so (byte) 0xe2 gives "e2".
     */
    private static String Hex(byte[] bytes) {
        StringBuilder res = new StringBuilder();
        for (byte b : bytes) {
            res.append(String.format("%02x", b));
        }
        return res.toString();
    }

    private DataSyncActivity Sync(int records) {
        Calendar time = Calendar.getInstance();
        // Records start at 06:00:00 today, so both the day's file name and the times in each row
        // can be predicted.
        time.set(Calendar.HOUR_OF_DAY, 6);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        for (int i = 0; i < records; i++) {
            Calendar at = (Calendar) time.clone();
            at.add(Calendar.MINUTE, i * 5);
            // Record i is at 06:00 plus 5i minutes, with temperature -3 + i, humidity 50 + i and
            // battery 90.
            sensor.Store(new TemperatureSensor.Record(at, -3 + i, 50 + i, 90));
        }
        Intent intent = new Intent().putExtra("Device", sensor.MacAddress + "|0|" + sensor.SN);
        syncController = Robolectric.buildActivity(DataSyncActivity.class, intent).setup();
        DataSyncActivity sync = syncController.get();
        sync.findViewById(R.id.btnConnect).performClick();
        SensorJobsTest.Answer("123456");
        assertTrue(Phone.Until(() -> sync.findViewById(R.id.btnSync).isEnabled(), 10));
        // Before syncing, the counter reads 0 of the number of records stored.
        assertEquals("1、Sync：0/" + records, Text(sync, R.id.txt21));
        sync.findViewById(R.id.btnSync).performClick();
        return sync;
    }

    @Test
    public void syncSavesEveryRecordInTheDaysFile() throws Exception {
        sensor.WithSerial = true;
        // Deletes the empty TZ_Config folder that Phone.Start created, so the sync has to create
        // the path to the file itself.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TZ_Config").delete());
        DataSyncActivity sync = Sync(5);
        assertTrue(Phone.Until(() -> Alerted("Synchronization is completed!"), 20));
        assertEquals("1、Sync：5/5", Text(sync, R.id.txt21));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "TZ_Config/0a1b2c3d/" + day + ".xls").toPath(), StandardCharsets.UTF_8);
        // The file holds one header line and one line for each of the 5 records.
        assertEquals(6, lines.size());
        assertEquals("Time\tTemperature(℃)\tHumidity(%)\tBattery(%)", lines.get(0));
        assertEquals(day + " 06:00:00\t-3.0\t50.0\t90\t", lines.get(1));
        // The fifth record, i = 4, is at 06:20 with -3 + 4 = 1.0 and 50 + 4 = 54.0, and every line
        // ends with a tab.
        assertEquals(day + " 06:20:00\t1.0\t54.0\t90\t", lines.get(5));
    }

    @Test
    public void syncThatStopsShortEndsInItsError() {
        // SendLimit 2 sends only 2 of the 5 records, so the sync must end with its error at "2/5".
        sensor.SendLimit = 2;
        DataSyncActivity sync = Sync(5);
        assertTrue(Phone.Until(() -> Alerted("Synchronization is error!"), 20));
        assertEquals("1、Sync：2/5", Text(sync, R.id.txt21));
    }
}
