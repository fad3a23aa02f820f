/*
 * Drives Bluetooth LE scanning through repeated StartScan calls and keeps a map of devices keyed
 * by MAC address. The platform scan callback filters each result, then adds or refreshes its map
 * entry and reports OnEntered or OnUpdate. Each StartScan call first sweeps out quiet entries and
 * reports OnExited. Init must succeed first, because the other methods use the adapter and
 * callback it stores.
 */
package com.renlato.sdk.bluetooth_framework.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.base.ILocalBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/// <summary>
/// 本地蓝牙服务：扫描、过滤并跟踪附近的设备
/// </summary>
public class LocalBluetoothServer {

    private BluetoothAdapter _BluetoothAdapter;
    private ILocalBluetoothCallBack _LocalBluetoothCallBack;
    private boolean _IsScanning = false;
    private long _ScanBeginTime = 0;
    /**
     * Devices seen and not yet exited, by MAC address.
     */
    private final HashMap<String, BLE> _Devices = new HashMap<String, BLE>();

    public boolean Init(BluetoothAdapter bluetoothAdapter, ILocalBluetoothCallBack callBack) {
        // Nothing is stored on failure, so later scan calls fail and are only logged.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        _BluetoothAdapter = bluetoothAdapter;
        _LocalBluetoothCallBack = callBack;
        return true;
    }

    /**
     * Called repeatedly: starts a scan when none runs, ends one that has run ScanRunTime ms, and
     * reports devices unseen for ExitedTime seconds.
     */
    public synchronized void StartScan() {
        try {
            long now = new Date().getTime();
            List<BLE> exited = new ArrayList<BLE>();
            synchronized (_Devices) {
                // Iterates over a copy so that entries can be removed from the map inside the
                // loop.
                for (BLE ble : new ArrayList<BLE>(_Devices.values())) {
                    // ExitedTime is in seconds: with 10, a device last seen 10.5 s ago gives 10500
                    // > 10000 and is reported as exited.
                    if (now - ble.LastScanTime.getTime() > BluetoothServerConfig.ExitedTime * 1000) {
                        _Devices.remove(ble.MacAddress);
                        exited.add(ble);
                    }
                }
            }
            // Exit callbacks run after the map lock is released, so a slow callback does not hold
            // up onLeScan.
            for (BLE ble : exited) {
                _LocalBluetoothCallBack.OnExited(ble);
            }
            if (!_IsScanning) {
                _ScanBeginTime = now;
                // The flag takes the result of startLeScan, so a scan that fails to start is tried
                // again on the next call.
                _IsScanning = _BluetoothAdapter.startLeScan(_LeScanCallback);
            } else if (now - _ScanBeginTime >= BluetoothServerConfig.ScanRunTime) {
                StopScan();
                _LocalBluetoothCallBack.OnScanComplete();
            }
        } catch (Exception ex) {
            Log.e("StartScan", ex.toString());
        }
    }

    public synchronized void StopScan() {
        try {
            // Cleared before stopLeScan, so the next StartScan starts a new scan even if stopping
            // throws.
            _IsScanning = false;
            _BluetoothAdapter.stopLeScan(_LeScanCallback);
        } catch (Exception ex) {
            Log.e("StopScan", ex.toString());
        }
    }

    private BluetoothAdapter.LeScanCallback _LeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                // Filter_RssiBegin is the upper bound and Filter_RssiEnd the lower: with -20 and
                // -100, a reading of -50 passes, and -10 or -105 is dropped.
                if (rssi > BluetoothServerConfig.Filter_RssiBegin || rssi < BluetoothServerConfig.Filter_RssiEnd) {
                    return;
                }
                String name = device.getName() == null ? "" : device.getName();
                String key = BluetoothServerConfig.Filter_Key.toUpperCase();
                // The key matches as a case-insensitive substring of either the name or the
                // address; an empty key lets every device through.
                if (!key.isEmpty() && !name.toUpperCase().contains(key) && !device.getAddress().toUpperCase().contains(key)) {
                    return;
                }
                BLE ble = new BLE();
                ble.MacAddress = device.getAddress();
                ble.Name = name;
                ble.RSSI = rssi;
                ble.ScanData = scanRecord;
                ble.LastScanTime = new Date();
                boolean isNew;
                synchronized (_Devices) {
                    // put returns the earlier entry, so null means a first sighting; every report
                    // replaces the entry and its LastScanTime, which the exit sweep reads.
                    isNew = _Devices.put(ble.MacAddress, ble) == null;
                }
                if (isNew) {
                    _LocalBluetoothCallBack.OnEntered(ble);
                } else {
                    _LocalBluetoothCallBack.OnUpdate(ble);
                }
            } catch (Exception ex) {
                Log.e("onLeScan", ex.toString());
            }
        }
    };
}
