package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE device in range of the phone, whose radio is Robolectric's: it
 * advertises the scan record its subclass computes, and answers GATT from its characteristics'
 * stored values, each answer coming a little later from another thread, as a radio's would.
 */
public abstract class StandInDevice {
    public static final UUID ClientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String MacAddress;
    public int Rssi = -60;
    public volatile boolean Connected = false;
    protected final BluetoothDevice Device;
    protected final BluetoothGattService Service;
    protected volatile BluetoothGatt Gatt;
    protected volatile BluetoothGattCallback App;

    protected StandInDevice(String macAddress, String name, String serviceUuid) {
        MacAddress = macAddress;
        Device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(Device).setName(name);
        Service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(Device).setGattConnectionInterceptor(this::Attach);
    }

    /** The advertising data this device sends now. */
    public abstract byte[] ScanRecord();

    /** Called for each characteristic write; false leaves it unanswered. */
    protected boolean OnWrite(UUID uuid, byte[] value) {
        return true;
    }

    /** Called when the client configuration of a characteristic is written. */
    protected void OnNotification(UUID uuid, boolean enabled) {
    }

    /** Sends the current scan record to every LE scan running on the phone. */
    public void Advertise() {
        byte[] record = ScanRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(Device, Rssi, record);
        }
    }

    public byte[] Value(UUID uuid) {
        return Service.getCharacteristic(uuid).getValue();
    }

    public void SetValue(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = Service.getCharacteristic(uuid);
        if (characteristic == null) {
            characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(ClientConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
            Service.addCharacteristic(characteristic);
        }
        characteristic.setValue(value);
    }

    /** Sends a notification of the characteristic to the connected phone. */
    protected void Notify(UUID uuid, byte[] value) {
        App.onCharacteristicChanged(Gatt, Service.getCharacteristic(uuid), value);
    }

    /** Drops the link from the device's side. */
    public void Drop() {
        Later(() -> shadowOf(Gatt).notifyDisconnection(MacAddress));
    }

    protected void Later(Runnable runnable) {
        new Thread(() -> {
            try {
                Thread.sleep(30);
                runnable.run();
            } catch (InterruptedException e) {
            }
        }).start();
    }

    private void Attach(BluetoothGatt gatt) {
        Gatt = gatt;
        App = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(Service);
        for (BluetoothGattCharacteristic characteristic : Service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                Connected = newState == BluetoothProfile.STATE_CONNECTED;
                App.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                Later(() -> App.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                Later(() -> App.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // When OnWrite returns false, the app gets no write callback at all, whereas
                // Android reports each write that completes.
                if (OnWrite(c.getUuid(), c.getValue())) {
                    Later(() -> App.onCharacteristicWrite(g, c, status));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // The app's own onDescriptorWrite is never called, unlike Android, which reports
                // each descriptor write back to the app.
                OnNotification(d.getCharacteristic().getUuid(), d.getValue() != null && d.getValue()[0] != 0);
            }
        });
        Later(() -> shadowOf(gatt).notifyConnection(MacAddress));
    }

    /** Joins advertising structures: each given as its type then its data. */
    protected static byte[] Structures(Object... typeThenData) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (int i = 0; i < typeThenData.length; i += 2) {
            byte[] data = (byte[]) typeThenData[i + 1];
            res.write(data.length + 1);
            res.write((Integer) typeThenData[i]);
            res.write(data, 0, data.length);
        }
        return res.toByteArray();
    }
}
