/*
 * Checks the sync screen's upload and the Options update check against a SyncServer whose lifetime
 * each test controls. In the upload test, records are first synced while no server exists, so
 * Upload must stay disabled until one starts. The test then checks how the records are split into
 * posts and how their fields are converted. The update-check tests cover a newer version, an
 * answer that ends in lan_128, and no server at all.
 */
package tzone.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import stubs.SyncServer;
import stubs.TemperatureSensor;

/** Uploading synced records to the sync server, and the update check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private SyncServer server;
    private ActivityController<DataSyncActivity> syncController;

    @Before
    public void setUp() {
        Phone.Start();
    }

    /**
     * The server is stopped only if a test created one; the no-server test leaves it null.
     */
    @After
    public void tearDown() {
        if (syncController != null) {
            // Pausing, stopping and destroying the sync screen ends its work before the next test.
            syncController.pause().stop().destroy();
        }
        if (server != null) {
            server.Stop();
        }
    }

    @Test
    public void uploadWaitsForTheServerThenSendsEveryRecordInBatchesOfTen() throws Exception {
        TemperatureSensor sensor = new TemperatureSensor("AA:00:00:00:00:71", "Van", "1f2e3d4c", "123456", 4, 60, 95);
        Calendar time = Calendar.getInstance();
        // 23 records, one minute apart going back from now. The temperature is i - 5, so the first
        // record is -5, with humidity 40 and battery 80.
        for (int i = 0; i < 23; i++) {
            Calendar at = (Calendar) time.clone();
            at.add(Calendar.MINUTE, -i);
            sensor.Store(new TemperatureSensor.Record(at, i - 5, 40, 80));
        }
        // The "Device" extra is "mac|0|SN".
        syncController = Robolectric.buildActivity(DataSyncActivity.class, new Intent().putExtra("Device", sensor.MacAddress + "|0|" + sensor.SN)).setup();
        DataSyncActivity sync = syncController.get();
        sync.findViewById(R.id.btnConnect).performClick();
        SensorJobsTest.Answer("123456");
        assertTrue(Phone.Until(() -> sync.findViewById(R.id.btnSync).isEnabled(), 10));
        sync.findViewById(R.id.btnSync).performClick();
        // Syncing completes with no server running; only the upload waits for it.
        assertTrue(Phone.Until(() -> SensorConfigSyncTest.Alerted("Synchronization is completed!"), 20));
        assertEquals("2、Waiting to upload：23", SensorConfigSyncTest.Text(sync, R.id.txt22));
        assertFalse(sync.findViewById(R.id.btnUpload).isEnabled());

        server = new SyncServer();
        // Once the server starts, the screen must enable Upload within 10 seconds without any
        // action from the test.
        assertTrue(Phone.Until(() -> sync.findViewById(R.id.btnUpload).isEnabled(), 10));
        sync.findViewById(R.id.btnUpload).performClick();
        assertTrue(Phone.Until(() -> server.Records.size() == 23, 15));
        // The 23 records go out as posts of 10, 10 and 3, each tagged with the sensor's ID.
        assertEquals(java.util.List.of(10, 10, 3), server.Posts);
        for (JSONObject record : server.Records) {
            assertEquals("1f2e3d4c", record.getString("ID"));
        }
        JSONObject first = server.Records.get(0);
        assertEquals(-5, first.getDouble("Temperature"), 0);
        // Humidity 40 and battery 80 are sent divided by 100, as 0.4 and 0.8, while the
        // temperature -5 is sent unchanged.
        assertEquals(0.4, first.getDouble("Humidity"), 0);
        assertEquals(0.8, first.getDouble("Battery"), 0);
        // The waiting count falls back to 0 after the upload.
        assertTrue(Phone.Until(() -> SensorConfigSyncTest.Text(sync, R.id.txt22).equals("2、Waiting to upload：0"), 5));
    }

    /**
     * Opening Options and clicking Update starts the check and shows options.dialog.
     */
    private OptionsActivity CheckVersion() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.btnUpdate).performClick();
        return options;
    }

    @Test
    public void updateCheckTellsOfANewerVersionOrTheLatest() throws Exception {
        server = new SyncServer();
        OptionsActivity options = CheckVersion();
        // With the server's default version file, the check toasts lan_3, clears the dialog and
        // opens the download address as an intent's data.
        assertTrue(Phone.Until(() -> options.getString(R.string.lan_3).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertNull(options.dialog);
        assertEquals("http://downloads.example/beacon/android/config_android.apk", shadowOf(options).getNextStartedActivity().getData().toString());

        // A version file listing only ID 3.3 makes the same check end with a lan_128 toast.
        File same = File.createTempFile("version", ".xml");
        Files.writeString(same.toPath(), "<versions><version><ID>3.3</ID></version></versions>");
        server.VersionFile = same.getPath();
        OptionsActivity again = CheckVersion();
        assertTrue(Phone.Until(() -> again.getString(R.string.lan_128).equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void updateCheckWithNoServerClosesItsDialog() {
        // With no server, the dialog must show at first and be cleared within 10 seconds, and no
        // toast may appear.
        OptionsActivity options = CheckVersion();
        assertTrue(options.dialog.isShowing());
        assertTrue(Phone.Until(() -> options.dialog == null, 10));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
