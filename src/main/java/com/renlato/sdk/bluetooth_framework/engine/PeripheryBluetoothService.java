/*
 * Connects to one device by MAC address and gives access to its characteristics by UUID string.
 * Connect opens the GATT client. The platform callback then reports OnConnected, starts service
 * discovery and hands the discovered services to the listener; characteristics can be found only
 * after that. Reads, writes and notification changes return at once, and their results come back
 * through the same callback object. On disconnect the client is closed, so reusing the device
 * takes a new Connect.
 */
package com.renlato.sdk.bluetooth_framework.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/// <summary>
/// 外设蓝牙服务：连接一个设备并读写其特征
/// </summary>
public class PeripheryBluetoothService {

    /**
     * Standard client characteristic configuration descriptor, used when no descriptor is given.
     */
    private static final UUID ClientConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter _BluetoothAdapter;
    private Context _Context;
    private String _MacAddress;
    private IPeripheryBluetoothCallBack _CallBack;
    private BluetoothGatt _BluetoothGatt;

    public PeripheryBluetoothService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, IPeripheryBluetoothCallBack callBack) throws Exception {
        // Only the adapter and the address are checked; the context and the callback are stored as
        // given.
        if (bluetoothAdapter == null || macAddress == null) {
            throw new Exception("No bluetooth adapter or address");
        }
        _BluetoothAdapter = bluetoothAdapter;
        _Context = context;
        _MacAddress = macAddress;
        _CallBack = callBack;
    }

    public void Connect() {
        // With autoConnect false this makes a direct connection attempt; the client is kept at
        // once, before the connection completes.
        _BluetoothGatt = _BluetoothAdapter.getRemoteDevice(_MacAddress).connectGatt(_Context, false, _GattCallback);
    }

    public void DisConnect() {
        try {
            if (_BluetoothGatt != null) {
                // Only asks to disconnect; the client is closed in onConnectionStateChange when
                // the disconnected state arrives.
                _BluetoothGatt.disconnect();
            }
        } catch (Exception ex) {
            Log.e("DisConnect", ex.toString());
        }
    }

    public boolean IsExistCharacteristic(String uuid) {
        return GetCharacteristic(uuid) != null;
    }

    public boolean ReadCharacteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        // False when the characteristic is missing or the read does not start; true only means it
        // started, and the value comes later through OnReadCallBack.
        return characteristic != null && _BluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean WriteCharacteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        // The value is set on the characteristic object before the write is queued.
        characteristic.setValue(value);
        return _BluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean SetCharacteristicNotification(String uuid, boolean enable, String descriptorUuid) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        // This only enables delivery on the phone; the device starts sending once its
        // configuration descriptor is written below.
        if (characteristic == null || !_BluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        // A null descriptorUuid uses the standard 0x2902 client configuration descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid == null ? ClientConfigUUID : UUID.fromString(descriptorUuid));
        if (descriptor == null) {
            // Local delivery is already set, so a missing descriptor still counts as success.
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return _BluetoothGatt.writeDescriptor(descriptor);
    }

    private BluetoothGattCharacteristic GetCharacteristic(String uuid) {
        try {
            if (_BluetoothGatt != null) {
                // Returns the first match across services in the order the client lists them;
                // before discovery there are none, and a malformed UUID string is caught, so the
                // result is null.
                for (BluetoothGattService service : _BluetoothGatt.getServices()) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                    if (characteristic != null) {
                        return characteristic;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("GetCharacteristic", ex.toString());
        }
        return null;
    }

    private BluetoothGattCallback _GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _CallBack.OnConnected();
                // Discovery starts only after the connection is up, and it ends in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closed before the listener hears of it, so the listener must call Connect again
                // rather than reuse the old client.
                gatt.close();
                _CallBack.OnDisConnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Copies each service UUID and its characteristic UUIDs into plain holders; status is
            // not checked, so a failed discovery passes on whatever list the client holds.
            List<BLEGattService> services = new ArrayList<BLEGattService>();
            for (BluetoothGattService service : gatt.getServices()) {
                BLEGattService item = new BLEGattService();
                item.ServiceUUID = service.getUuid();
                item.CharacteristicUUIDs = new ArrayList<UUID>();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    item.CharacteristicUUIDs.add(characteristic.getUuid());
                }
                services.add(item);
            }
            _CallBack.OnServicesed(services);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Read results are passed on whatever their status; this overload receives the value
            // directly.
            _CallBack.OnReadCallBack(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The overload without a value argument reads the value from the characteristic, so
            // the listener gets it whichever form the platform calls.
            _CallBack.OnReadCallBack(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes are reported; a failed write produces no listener call.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                _CallBack.OnWriteCallBack(characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            _CallBack.OnReceiveCallBack(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Like the read overloads, the value is taken from the characteristic when it is not
            // passed in.
            _CallBack.OnReceiveCallBack(characteristic.getUuid(), characteristic.getValue());
        }
    };
}
