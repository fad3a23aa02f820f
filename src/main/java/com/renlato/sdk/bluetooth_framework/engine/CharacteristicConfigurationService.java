/*
 * Batch-reads and batch-writes characteristics by UUID string over a PeripheryBluetoothService
 * connection, and passes each response and each batch outcome to an
 * ICharacteristicConfigurationCallBack. The constructor connects at once, and the inner
 * peripheryBluetoothCallBack sets IsConnected, so Read and Write start only after OnConnected.
 * Each batch gets a ConfigHandle and a background thread that sends requests one by one with a
 * pause between them. Responses come back through the callback, and the batch ends on completion
 * or at a 30-second main-Looper timeout, whichever clears the field first. Complete drops pending
 * batches and disconnects.
 */
package com.renlato.sdk.bluetooth_framework.engine;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;
import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/// <summary>
/// 配置读取服务
/// </summary>
public class CharacteristicConfigurationService {

    /// <summary>
    /// 是否连接
    /// </summary>
    public boolean IsConnected = false;

    /**
     * Set true by the constructor and false by Complete; nothing in this class reads it.
     */
    public boolean IsRunning = false;

    /// <summary>
    /// 读取配置
    /// </summary>
    public HashMap<String, byte[]> ReadItems = new HashMap<String, byte[]>();


    private PeripheryBluetoothService _PeripheryBluetoothService;

    private ICharacteristicConfigurationCallBack _CharacteristicConfigurationCallBack;

    /**
     * The read batch in progress, or null when none is active; OnReadCallBack ignores responses
     * while it is null.
     */
    private ConfigHandle _ReadConfigs;

    /**
     * The write counterpart of _ReadConfigs, cleared on completion, on timeout or by Complete.
     */
    private ConfigHandle _WriteConfigs;



    /// <summary>
    /// 构造函数
    /// </summary>
    /// <param name="address">地址</param>
    /// <param name="callBack">回调接口</param>
    public CharacteristicConfigurationService(BluetoothAdapter bluetoothAdapter, Context context, String address, ICharacteristicConfigurationCallBack callBack) throws Exception {
        IsRunning = true;
        _CharacteristicConfigurationCallBack = callBack;

        // peripheryBluetoothCallBack is a field initializer, so it is already assigned when this
        // line runs.
        _PeripheryBluetoothService = new PeripheryBluetoothService(bluetoothAdapter, context, address, peripheryBluetoothCallBack);
        // The connection result arrives later through OnConnected, and until then Read and Write
        // return false.
        _PeripheryBluetoothService.Connect();
    }

    /// <summary>
    /// 外设蓝牙回调
    /// </summary>
    public IPeripheryBluetoothCallBack peripheryBluetoothCallBack = new IPeripheryBluetoothCallBack() {
        @Override
        public void OnConnected() {
            // IsConnected changes only when a callback was supplied, so with a null callBack it
            // stays false and Read and Write always return false.
            if (_CharacteristicConfigurationCallBack != null) {
                IsConnected = true;
                _CharacteristicConfigurationCallBack.OnConnected();
            }
        }

        @Override
        public void OnDisConnected() {
            if (_CharacteristicConfigurationCallBack != null) {
                IsConnected = false;
                _CharacteristicConfigurationCallBack.OnDisConnected();
            }
        }

        @Override
        public void OnServicesed(List<BLEGattService> services) {
            if (_CharacteristicConfigurationCallBack != null) {
                _CharacteristicConfigurationCallBack.OnServicesed(services);
            }
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] value) {
            // Responses arriving after completion, timeout or Complete are ignored; the batch is
            // taken once, as another thread may clear the field meanwhile.
            ConfigHandle readConfigs = _ReadConfigs;
            if (readConfigs != null) {
                readConfigs.ConfigRespond(uuid.toString());
                // Only UUIDs seeded by Read are stored, while responses for other UUIDs still
                // reach ConfigRespond and OnReadCallBack.
                if (ReadItems.containsKey(uuid.toString())) {
                    ReadItems.put(uuid.toString(), value);
                }
                if(_CharacteristicConfigurationCallBack != null) {
                    _CharacteristicConfigurationCallBack.OnReadCallBack(uuid, value);
                    // Completion is checked only when a callback exists. The field is cleared
                    // before reporting, so the pending timeout, which compares handles, then does
                    // nothing.
                    if (readConfigs.IsComplete()) {
                        _ReadConfigs = null;
                        _CharacteristicConfigurationCallBack.OnReadConfigCallBack(true, ReadItems);
                    }
                }
            }
        }

        @Override
        public void OnWriteCallBack(UUID uuid) {
            ConfigHandle writeConfigs = _WriteConfigs;
            if (writeConfigs != null) {
                // Same flow as reads, but no values are collected.
                writeConfigs.ConfigRespond(uuid.toString());
                if (_CharacteristicConfigurationCallBack != null) {
                    _CharacteristicConfigurationCallBack.OnWriteCallBack(uuid);
                    if (writeConfigs.IsComplete()) {
                        _WriteConfigs = null;
                        _CharacteristicConfigurationCallBack.OnWriteConfigCallBack(true);
                    }
                }
            }
        }

        // Notifications play no part in configuration reads or writes.
        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] value) {

        }
    };


    /// <summary>
    /// 读取参数
    /// </summary>
    /// <returns>True OR false</returns>
    public boolean Read(List<String> uuids){
        try {
            if (IsConnected && _PeripheryBluetoothService != null) {
                // The field is assigned before the thread starts, so the response to the first
                // request already finds a handle.
                final ConfigHandle readConfigs = _ReadConfigs = new ConfigHandle();
                // Clearing drops any earlier batch's results, and this same map instance is later
                // passed to OnReadConfigCallBack.
                ReadItems.clear();
                Thread readThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is on this Runnable, which each Read creates anew, so it does
                        // not keep two read threads apart.
                        synchronized (this) {
                            try {
                                for (int i = 0; i < uuids.size(); i++) {
                                    String uuid = uuids.get(i);
                                    // UUIDs not found among the discovered characteristics are
                                    // skipped without a request.
                                    if (_PeripheryBluetoothService.IsExistCharacteristic(uuid)) {
                                        //发布UUID请求
                                        Log.i("Read", "休眠300");
                                        // Each request waits 300 ms first, so 10 existing UUIDs
                                        // take at least 3 s, well under the 30 s timeout.
                                        Thread.sleep(300);
                                        // Seeded before the request, because OnReadCallBack stores
                                        // values only for keys that already exist.
                                        ReadItems.put(uuid, null);
                                        // Registered before the read is sent, so a quick response
                                        // already finds its request recorded.
                                        _ReadConfigs.ConfigRequest(uuid);
                                        _PeripheryBluetoothService.ReadCharacteristic(uuid);
                                    }
                                }
                                Log.i("Read", "读取完毕");
                                // Reached only after every request has been sent; if the loop
                                // throws, this is skipped and the error is logged below.
                                _ReadConfigs.ConfigRequestComplete();
                            } catch (Exception e) {
                                Log.e("Read", e.toString());
                            }
                        }
                    }
                });
                readThread.start();
                // The timeout runs on the main Looper, so Read may be called from any thread; it
                // ends only its own batch, not one that a later Read started.
                Handler handler = new Handler(Looper.getMainLooper());
                //设置延迟
                handler.postDelayed(new Runnable(){
                    public void run() {
                        if (_ReadConfigs == readConfigs) {
                            // On this path the items map is null, unlike the normal completion in
                            // OnReadCallBack, which passes ReadItems.
                            boolean state = readConfigs.IsComplete();
                            _ReadConfigs = null;
                            if (_CharacteristicConfigurationCallBack != null) {
                                _CharacteristicConfigurationCallBack.OnReadConfigCallBack(state,null);
                            }
                        }
                    }
                }, 30000);
                // True means only that the batch started; its result comes through
                // OnReadConfigCallBack.
                return true;
            }
        }
        catch (Exception ex){
            Log.e("Read", ex.toString());
        }
        // False when not connected, when the service is null, or when setup throws.
        return false;
    }

    /// <summary>
    /// 写入参数
    /// </summary>
    /// <param name="uuids"参数ID></param>
    /// <returns>True OR false</returns>
    public boolean Write(LinkedHashMap<String, byte[]> uuids){
        try {
            if (IsConnected && _PeripheryBluetoothService != null) {
                final ConfigHandle writeConfigs = _WriteConfigs = new ConfigHandle();
                Thread writeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            try {
                                // A LinkedHashMap iterates in insertion order, so the
                                // characteristics are written in the order the caller added them.
                                Set set = uuids.entrySet();
                                for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                                    Map.Entry entry = (Map.Entry) iter.next();
                                    String uuid = (String) entry.getKey();
                                    byte[] bytes = (byte[]) entry.getValue();
                                    // Entries with an unknown UUID or a null value are skipped,
                                    // and no more writes go out once the timeout or Complete has
                                    // cleared _WriteConfigs.
                                    if (_PeripheryBluetoothService.IsExistCharacteristic(uuid) && bytes != null && _WriteConfigs != null) {
                                        //发布UUID请求
                                        Log.i("Write", "休眠1000");
                                        // One second before each write means 30 entries take about
                                        // 30 s, so with that many the timeout can fire before the
                                        // last write is sent.
                                        Thread.sleep(1000);
                                        _WriteConfigs.ConfigRequest(uuid);
                                        _PeripheryBluetoothService.WriteCharacteristic(uuid, bytes);
                                        Log.d("Write", "uuid => " + uuid + " ok");
                                    }
                                }
                                Log.i("Write", "写入完毕");
                                _WriteConfigs.ConfigRequestComplete();
                            } catch (Exception e) {
                                Log.e("Write", e.toString());
                            }
                        }
                    }
                });
                writeThread.start();
                Handler handler = new Handler(Looper.getMainLooper());
                //设置延迟
                handler.postDelayed(new Runnable(){
                    public void run() {
                        // The timeout ends only the batch it was scheduled for, since a newer
                        // Write has its own timeout.
                        if(_WriteConfigs == writeConfigs) {
                            boolean state = writeConfigs.IsComplete();
                            _WriteConfigs = null;
                            if (_CharacteristicConfigurationCallBack != null) {
                                _CharacteristicConfigurationCallBack.OnWriteConfigCallBack(state);
                            }
                        }
                    }
                }, 30000);
                return true;
            }
        }
        catch (Exception ex){
            Log.e("Write", ex.toString());
        }
        return false;
    }


    public void Complete(){
        try{
            // Clearing both handles turns later responses and pending timeouts into no-ops, so no
            // batch result is reported after this.
            IsRunning = false;
            _ReadConfigs = null;
            _WriteConfigs = null;
            if(_PeripheryBluetoothService != null) {
                // IsConnected is not reset here; it changes only when OnDisConnected arrives
                // through the callback.
                _PeripheryBluetoothService.DisConnect();
            }
        }
        catch (Exception ex){
            Log.e("Complete", ex.toString());
        }
    }
}
