/*
 * Covers how ConfigHandle decides that a batch of requests is finished, how
 * CharacteristicConfigurationService times out read batches on Robolectric's main looper, and how
 * LocalBluetoothServer filters scan results and reports devices entering, updating and leaving. It
 * also checks that Init refuses to start a scan without a working adapter. Static
 * BluetoothServerConfig settings changed here are shared by every test in the same process.
 */
package com.renlato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ILocalBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;
import com.renlato.sdk.bluetooth_framework.engine.CharacteristicConfigurationService;
import com.renlato.sdk.bluetooth_framework.engine.ConfigHandle;
import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;
import com.renlato.sdk.sensor.IConfigurationCallBack;
import com.renlato.sdk.sensor.TemperatureConfigurationService;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.TemperatureSensor;
import tzone.beacon.Phone;

/** The request tracking of a configuration batch, and the scanner's filters and exits. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void configHandleCompletesWhenFinalAndAllAnswered() {
        ConfigHandle handle = new ConfigHandle();
        // MACs match regardless of case: the answer "aa-1" settles the request "AA-1". Even with
        // every request answered, the batch is not complete until ConfigRequestComplete is called.
        handle.ConfigRequest("AA-1");
        handle.ConfigRequest("aa-2");
        handle.ConfigRespond("aa-1");
        handle.ConfigRespond("AA-2");
        assertFalse(handle.IsComplete());
        handle.ConfigRequestComplete();
        assertTrue(handle.IsComplete());

        // Being marked final is not enough either: "b" is never answered, so the batch stays
        // incomplete.
        ConfigHandle waiting = new ConfigHandle();
        waiting.ConfigRequest("b");
        waiting.ConfigRequestComplete();
        assertFalse(waiting.IsComplete());
    }

    /** A batch's 30 s timeout ends only that batch, not one a later Read started. */
    @Test
    public void readTimeoutEndsOnlyItsOwnBatch() throws Exception {
        BluetoothAdapter adapter = Phone.Start();
        TemperatureSensor sensor = new TemperatureSensor("AA:00:00:00:00:13", "Van", "00000013", "000000", 5, 50, 90);
        // Collects the read results that Phone.Until polls.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous callback set the flag, because captured locals
        // must be effectively final.
        boolean[] found = {false};
        IConfigurationCallBack callBack = new IConfigurationCallBack() {
            public void OnReadConfigCallBack(boolean state, HashMap<String, byte[]> items) { results.add(state); }
            public void OnWriteConfigCallBack(boolean state) { }
            public void OnConnected() { }
            public void OnDisConnected() { }
            public void OnServicesed(List<BLEGattService> services) { found[0] = true; }
            public void OnReadCallBack(UUID uuid, byte[] value) { }
            public void OnWriteCallBack(UUID uuid) { }
            public void OnReceiveCallBack(UUID uuid, byte[] value) { }
        };
        CharacteristicConfigurationService service = new CharacteristicConfigurationService(adapter, RuntimeEnvironment.getApplication(), sensor.MacAddress, callBack);
        // Reads start only after service discovery has reported back.
        assertTrue(Phone.Until(() -> found[0], 5));
        String sn = sensor.Uuid(CharacteristicType.SN).toString();
        assertTrue(service.Read(List.of(sn)));
        assertTrue(Phone.Until(() -> results.size() == 1, 5));
        // 20 s later the first batch's 30 s timer has not fired yet. A second Read then starts a
        // new batch, and 10 more seconds bring the first timer to exactly 30 s. Exactly two
        // results, both true, show that this timer did not end the second batch.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(service.Read(List.of(sn, sensor.Uuid(CharacteristicType.Trip).toString(), sensor.Uuid(CharacteristicType.Alarm).toString())));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Phone.Until(() -> results.size() == 2, 5));
        assertEquals(List.of(true, true), results);

        // A device read back holds no token, so the write keeps the current one.
        new TemperatureConfigurationService(adapter, RuntimeEnvironment.getApplication(), sensor.MacAddress, "000000", callBack).WriteConfig(new Device());
    }

    @Test
    public void scanAppliesFiltersAndReportsEnterUpdateExit() throws Exception {
        BluetoothAdapter adapter = Phone.Start();
        List<String> events = new ArrayList<>();
        LocalBluetoothServer server = new LocalBluetoothServer();
        assertTrue(server.Init(adapter, new ILocalBluetoothCallBack() {
            public void OnEntered(BLE ble) { events.add("in " + ble.MacAddress + " " + ble.RSSI); }
            public void OnExited(BLE ble) { events.add("out " + ble.MacAddress); }
            public void OnUpdate(BLE ble) { events.add("up " + ble.MacAddress + " " + ble.RSSI); }
            public void OnScanComplete() { events.add("done"); }
        }));
        TemperatureSensor near = new TemperatureSensor("AA:00:00:00:00:11", "Cold room", "00000011", "000000", 4, 50, 90);
        TemperatureSensor far = new TemperatureSensor("AA:00:00:00:00:12", "Office", "00000012", "000000", 20, 40, 90);
        // Near is heard at -60 and far at -85.
        near.Rssi = -60;
        far.Rssi = -85;
        // With -70 as the limit, near passes and far is dropped.
        BluetoothServerConfig.Filter_RssiEnd = -70;
        // The 1200 ms sleep further down outlasts this exit time.
        BluetoothServerConfig.ExitedTime = 1;
        server.StartScan();
        near.Advertise();
        far.Advertise();
        // A second advertisement from a device already known gives an update with the new RSSI,
        // not a second entry.
        near.Rssi = -65;
        near.Advertise();
        // Near's name does not contain the key, so its next advertisement is ignored and the
        // events stay at two.
        BluetoothServerConfig.Filter_Key = "office";
        near.Advertise();
        assertEquals(List.of("in AA:00:00:00:00:11 -60", "up AA:00:00:00:00:11 -65"), events);

        Thread.sleep(1200);
        // Restarting the scan reports near as gone, since it has not been heard for longer than
        // the exit time.
        server.StartScan();
        assertEquals("out AA:00:00:00:00:11", events.get(2));
        BluetoothServerConfig.Filter_RssiEnd = -200;
        // Lowering the limit to -200 lets -85 through, and the key now matches far's MAC. Only far
        // enters, and the fourth event is the last one, so no "done" has been reported.
        BluetoothServerConfig.Filter_Key = "00:12";
        near.Advertise();
        far.Advertise();
        assertEquals("in AA:00:00:00:00:12 -85", events.get(3));
        assertEquals(4, events.size());
        server.StopScan();
        // After StopScan, no LE scan callback may remain registered on the shadow adapter.
        assertTrue(((org.robolectric.shadows.ShadowBluetoothAdapter) org.robolectric.shadow.api.Shadow.extract(adapter)).getLeScanCallbacks().isEmpty());
        BluetoothServerConfig.Filter_Key = "";
    }

    @Test
    public void scanIsRefusedWithBluetoothOff() {
        // A disabled adapter and a null adapter both make Init return false.
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(new LocalBluetoothServer().Init(BluetoothAdapter.getDefaultAdapter(), null));
        assertFalse(new LocalBluetoothServer().Init(null, null));
    }
}
