/*
 * Configures a batch of iBeacon devices over Bluetooth, at most three at a time. The constructor
 * drops repeated MAC addresses and fills ConfigList and ConfigStatusList. Init then writes the
 * IbeaconTemp values into those same Device objects, and can add each device's list index to
 * Major, Minor or a numeric SN. Start launches a worker that, once a second, removes finished
 * ConfigService tasks and starts one pending address while fewer than MaxTask are active. Each
 * task connects, checks the token, reads and then writes the configuration, raising Progress by 20
 * at each step. Init must run before Start for the template to reach the devices that are written.
 */
package com.renlato.sdk.beacon.MultipleConfiguration;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.renlato.sdk.beacon.IConfigurationCallBack;
import com.renlato.sdk.beacon.IbeaconConfigurationService;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.IbeaconTemp;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicType;
import com.renlato.sdk.beacon.model.IBeacon.Device;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IbeaconMultipleConfigurationService {
    /**
     * 最大同时配置任务
     */
    public final int MaxTask = 3;

    /**
     * 配置表
     */
    public HashMap<String, Device> ConfigList = new HashMap<String, Device>();

    /**
     * 配置状态列表
     */
    public HashMap<String, ConfigStatus> ConfigStatusList = new HashMap<String, ConfigStatus>();

    /**
     * 总配置队列
     */
    private List<String> _MacAddressList = new ArrayList<String>();

    /**
     * 配置队列
     */
    private List<ConfigService> ConfigServiceList = new ArrayList<ConfigService>();

    /**
     * 当前配置序号
     */
    private int ConfigIndex = 0;


    /**
     * 系统配置线程
     */
    private Thread thread_ConfigTask;

    /**
     * Set by Start and cleared by Stop or Complete; ConfigTask runs while it is set.
     */
    private boolean _IsRun = false;

    /**
     * Handed to every IbeaconConfigurationService that a task creates.
     */
    private BluetoothAdapter _BluetoothAdapter;

    private Context _Context;

    /**
     * Sent to every device connection; it is separate from the template Password, which becomes
     * device.Token.
     */
    private String _Token;

    private IMultipleConfigurationCallBack _MultipleConfigurationCallBack;

    /**
     * When null, GetNewDevice changes nothing and returns null.
     */
    private IbeaconTemp _IbeaconTemp;

    /**
     * 多设备配置构造函数
     *
     * @param bluetoothAdapter                 蓝牙适配器
     * @param context                          上下文
     * @param list                             配置表
     * @param token                            Token值
     * @param ibeaconTemp                      配置参数
     * @param multipleConfigurationCallBack    配置回调函数
     */
    public IbeaconMultipleConfigurationService(BluetoothAdapter bluetoothAdapter, Context context, List<Device> list, String token, IbeaconTemp ibeaconTemp, IMultipleConfigurationCallBack multipleConfigurationCallBack) throws Exception {
        _BluetoothAdapter = bluetoothAdapter;
        _Context = context;
        _Token = token;
        _IbeaconTemp = ibeaconTemp;

        _MultipleConfigurationCallBack = multipleConfigurationCallBack;
        // A later device with an address already taken is skipped, so the first wins: for input A,
        // B, A the list is A, B and B has index 1.
        boolean IsConfig;
        for (int i = 0; i < list.size(); i++) {
            IsConfig = false;
            for (int j = 0; j < _MacAddressList.size(); j++) {
                if (list.get(i).MacAddress.equals(_MacAddressList.get(j))) {
                    IsConfig = true;
                    break;
                }
            }
            if (!IsConfig) {
                Device device = list.get(i);
                String macAddress = list.get(i).MacAddress;
                _MacAddressList.add(macAddress);
                ConfigList.put(macAddress, device);
                // A fresh status has both flags false, which the worker treats as pending.
                ConfigStatusList.put(macAddress, new ConfigStatus());
            }
        }

    }

    /**
     * Applies the template to every listed device.
     */
    public void Init() {
        // GetNewDevice's return value is ignored; its effect is the in-place edit of the objects
        // in ConfigList.
        for (int i = 0; i < _MacAddressList.size(); i++) {
            GetNewDevice(i);
        }
    }

    /**
     * Each call starts another worker thread, so it is meant to be called once per run.
     */
    public void Start() {
        _IsRun = true;
        ConfigTask();
    }

    public void Stop() {
        Complete();
    }

    /**
     * 配置结束
     */
    public void Complete() {
        // The worker loop sees this after its current one-second sleep and exits.
        _IsRun = false;
        // Walks a copy so the list can change on the worker thread during the loop.
        for (ConfigService configService : new ArrayList<ConfigService>(ConfigServiceList)) {
            // Ending the connection here avoids waiting up to 30 seconds for the task's own run
            // loop to do it.
            configService.Complete();
            if (configService.configurationService != null) {
                configService.configurationService.Complete();
            }
        }
    }

    /**
     * Returns the edited device, or null when there is no template or no entry for the address; an
     * index out of range is caught and logged.
     */
    public Device GetNewDevice(int index) {
        Device device = null;
        try {
            if (_IbeaconTemp != null) {
                String macAddress = _MacAddressList.get(index);
                if (ConfigList.containsKey(macAddress)) {
                    device = ConfigList.get(macAddress);
                    // An empty template UUID keeps the device's own UUID.
                    if (!_IbeaconTemp.UUID.isEmpty()) {
                        device.UUID = _IbeaconTemp.UUID;
                    }

                    // -1 keeps the device value; with Major_Type 1, Major 100 at index 2 gives
                    // 102. Minor below follows the same rule.
                    if (_IbeaconTemp.Major != -1) {
                        device.Major = _IbeaconTemp.Major;
                        if (_IbeaconTemp.Major_Type == 1) {
                            device.Major = _IbeaconTemp.Major + index;
                        }
                    }

                    if (_IbeaconTemp.Minor != -1) {
                        device.Minor = _IbeaconTemp.Minor;
                        if (_IbeaconTemp.Minor_Type == 1) {
                            device.Minor = _IbeaconTemp.Minor + index;
                        }
                    }

                    // Only when IsMeasuredPower is 0 is the value replaced, by the template value
                    // or by -1000 when the template holds -1000.
                    if (_IbeaconTemp.IsMeasuredPower == 0) {
                        device.MeasuredPower = -1000;
                        if (_IbeaconTemp.MeasuredPower != -1000) {
                            device.MeasuredPower = _IbeaconTemp.MeasuredPower;
                        }
                    }


                    // Unlike the fields above, Interval is always overwritten: the template value
                    // if it is zero or more, otherwise -1.
                    device.Interval = -1;
                    if (_IbeaconTemp.Interval > -1) {
                        device.Interval = _IbeaconTemp.Interval;
                    }


                    // Always overwritten; -1000 stays when the template also holds -1000.
                    device.TransmitPower = -1000;
                    if (_IbeaconTemp.TransmitPower != -1000) {
                        device.TransmitPower = _IbeaconTemp.TransmitPower;
                    }


                    // Always overwritten with the template Password, or empty when it has none.
                    device.Token = "";
                    if (_IbeaconTemp.Password != null && !_IbeaconTemp.Password.isEmpty()) {
                        device.Token = _IbeaconTemp.Password;
                    }


                    // With header "A", body "007", footer "Z" and SN_Body_Type 1, index 3 parses
                    // 7, adds 3 and gives "A10Z"; a body that is not a number keeps the plain
                    // "A007Z".
                    device.SN = "";
                    if (_IbeaconTemp.SN_Body != null && !_IbeaconTemp.SN_Body.isEmpty()) {
                        device.SN = _IbeaconTemp.SN_Header + _IbeaconTemp.SN_Body + _IbeaconTemp.SN_Footer;
                        if (_IbeaconTemp.SN_Body_Type == 1) {
                            try {
                                device.SN = _IbeaconTemp.SN_Header + (Integer.parseInt(_IbeaconTemp.SN_Body) + index) + _IbeaconTemp.SN_Footer;
                            } catch (Exception ex) {

                            }
                        }
                    }

                }
            }
        } catch (Exception ex) {
            Log.e("MultipleConfig", "GetNewDevice:" + ex.toString());
        }
        return device;
    }

    /**
     * 配置任务运行
     */
    public void ConfigTask() {
        // The worker makes a cleanup-and-assign pass each second until Stop or Complete.
        thread_ConfigTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker stops only through _IsRun; it is not interrupted by Stop.
                while (_IsRun) {
                    try {
                        // Counts pending entries passed in this pass and is reset every second.
                        int MaxIndex = 0;

                        //1.去除无效的配置
                        for (int i = 0; i < ConfigServiceList.size(); i++) {
                            try {
                                // Drops services whose IsRun was cleared by Complete; the index
                                // steps back so the next one is not skipped.
                                if (!ConfigServiceList.get(i).IsRun) {
                                    ConfigServiceList.remove(i--);
                                }
                            } catch (Exception ex) {

                            }
                        }


                        //2.分配Task
                        if (ConfigServiceList.size() < MaxTask) {
                            // HashMap iteration order is unspecified. MaxIndex counts pending entries
                            // passed so far, so the chosen entry is the first pending one at or past
                            // ConfigIndex in that order; ConfigIndex keeps the pending position of the
                            // entry last given out, so the next pass moves on to the one after it.
                            for (Map.Entry<String, ConfigStatus> entry : ConfigStatusList.entrySet()) {
                                String macAddress = entry.getKey();
                                ConfigStatus configStatus = entry.getValue();
                                if (!configStatus.IsConfigSuccessful && !configStatus.IsConfiguring) {
                                    if (MaxIndex >= ConfigIndex) {
                                        ConfigIndex = MaxIndex;
                                        try {
                                            // The ConfigService constructor marks this address as
                                            // configuring in ConfigStatusList; it runs on its own
                                            // thread and is kept in ConfigServiceList.
                                            ConfigService configService = new ConfigService(macAddress, ConfigList.get(macAddress));
                                            ConfigServiceList.add(configService);
                                            new Thread(configService).start();
                                        } catch (Exception ex) {
                                        }
                                        // Only one task starts per pass, so at most one new
                                        // connection begins each second.
                                        break;
                                    }
                                    MaxIndex++;
                                }
                            }
                        }

                        // An interrupt is swallowed and the loop checks _IsRun again.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        thread_ConfigTask.start();
    }


    /**
     * 配置服务
     */
    public class ConfigService implements Runnable {
        /**
         * Cleared by Complete; run then leaves its loop after the current sleep, and the worker
         * drops this task from ConfigServiceList.
         */
        public boolean IsRun = true;
        /**
         * Set by OnConnected and cleared by OnDisConnected; run only starts a new connection while
         * it is false.
         */
        public boolean IsConnected = false;
        /**
         * Set only after the token characteristic write is reported; without it IsWriteConfig ends
         * the task without writing.
         */
        public boolean IsAllowWrite = false;
        /**
         * Set just before the write so that OnWriteConfigCallBack only accepts a result for a
         * write this task started.
         */
        public boolean IsWriteConfiguring = false;
        public String MacAddress;
        public Device ConfigDevice;
        public IbeaconConfigurationService configurationService;
        /**
         * Used only to get the token characteristic UUID for comparison in OnWriteCallBack.
         */
        private CharacteristicHandle characteristicHandle = new CharacteristicHandle(ProductType.TZ_BC01);
        private ConfigStatus _ConfigStatus;

        /**
         * Marking the address as configuring here stops the next worker pass from starting a
         * second task for the same device.
         */
        public ConfigService(String macAddress, Device configDevice) {
            MacAddress = macAddress;
            ConfigDevice = configDevice;

            // A new object, so Progress restarts at 0 and IsConfigSuccessful is false even if the
            // address was tried before.
            _ConfigStatus = new ConfigStatus();
            _ConfigStatus.IsConfiguring = true;
            ConfigStatusList.put(MacAddress, _ConfigStatus);

            IsRun = true;
        }

        @Override
        public void run() {
            // The first connection attempt starts at once, and later ones follow every 30 seconds
            // while disconnected. A connected task just waits for callbacks.
            try {
                while (IsRun) {
                    if (!IsConnected) {
                        Config();
                    }
                    Thread.sleep(30 * 1000);
                }
                // Runs once the loop ends, so a Complete call takes effect here after at most one
                // 30-second sleep.
                if (configurationService != null) {
                    configurationService.Complete();
                    configurationService = null;
                }
            } catch (Exception ex) {
                Log.e("MultipleConfig", "ConfigService run:" + ex.toString());
            }
        }

        /**
         * 配置
         */
        private void Config() {
            try {
                // Ends any earlier attempt first, so a task holds only one connection to its
                // device.
                if (configurationService != null) {
                    configurationService.Complete();
                    configurationService = null;
                }
                // Takes the address from ConfigDevice; a null device throws here, the error is
                // logged, and run tries again 30 seconds later.
                configurationService = new IbeaconConfigurationService(_BluetoothAdapter, _Context, ConfigDevice.MacAddress, _Token, new IConfigurationCallBack() {
                    @Override
                    public void OnConnected() {
                        IsConnected = true;
                        _ConfigStatus.Progress = 20;
                        ConfigStatusList.put(MacAddress, _ConfigStatus);
                    }

                    @Override
                    public void OnDisConnected() {
                        // Resets every flag, so the next run cycle reconnects and the whole token,
                        // read and write sequence repeats from Progress 0.
                        IsConnected = false;
                        IsAllowWrite = false;
                        IsWriteConfiguring = false;
                        _ConfigStatus.Progress = 0;
                        ConfigStatusList.put(MacAddress, _ConfigStatus);
                    }

                    @Override
                    public void OnServicesed(List<BLEGattService> gattServices) {
                        try {
                            _ConfigStatus.Progress = 40;
                            ConfigStatusList.put(MacAddress, _ConfigStatus);
                            // The sequence continues in OnWriteCallBack once the token
                            // characteristic write is reported.
                            configurationService.CheckToken();
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void OnReadCallBack(UUID characteristicUUID, byte[] data) {

                    }

                    @Override
                    public void OnWriteCallBack(UUID characteristicUUID) {
                        try {
                            // Writes to any other characteristic are ignored; only the token write
                            // moves on to reading the configuration.
                            if (characteristicUUID.toString().toLowerCase().equals(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString())) {
                                _ConfigStatus.Progress = 60;
                                ConfigStatusList.put(MacAddress, _ConfigStatus);
                                IsAllowWrite = true;
                                // The result arrives in OnReadConfigCallBack.
                                configurationService.ReadConfig();
                            }
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void OnReadConfigCallBack(boolean status, HashMap<String, byte[]> data) {
                        try {
                            _ConfigStatus.Progress = 80;
                            ConfigStatusList.put(MacAddress, _ConfigStatus);
                            // The parsed device is passed on, but the decision in IsWriteConfig
                            // uses only IsAllowWrite and ConfigDevice.
                            Device device = new CharacteristicHandle(ProductType.TZ_BC01).Set(data);
                            IsWriteConfig(device);
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void OnWriteConfigCallBack(boolean isRight) {
                        // A failed write only clears the flag; the task keeps running and tries
                        // again only after a disconnect.
                        if (IsWriteConfiguring) {
                            if (isRight) {
                                _ConfigStatus.Progress = 100;
                                _ConfigStatus.IsConfigSuccessful = true;
                                ConfigStatusList.put(MacAddress, _ConfigStatus);
                                // This calls ConfigService.Complete, which ends only this device's
                                // task, not the whole batch.
                                Complete();
                            }
                        }
                        IsWriteConfiguring = false;
                    }

                    @Override
                    public void OnReceiveCallBack(UUID characteristicUUID, byte[] data) {

                    }
                });
            } catch (Exception ex) {
                Log.e("MultipleConfig", "RunConfig:" + ex.toString());
            }
        }

        /**
         * 是否写配置
         */
        private void IsWriteConfig(Device newDevice) {
            try {
                // Ending here leaves IsConfigSuccessful false, so the worker can later treat the
                // address as pending and start a new task.
                if (!IsAllowWrite) {
                    Complete();
                } else {
                    // With no target device, nothing is written and the task counts as successful.
                    if (ConfigDevice == null) {
                        _ConfigStatus.Progress = 100;
                        _ConfigStatus.IsConfigSuccessful = true;
                        ConfigStatusList.put(MacAddress, _ConfigStatus);
                        Complete();
                    } else {
                        WriteConfig();
                    }
                }
            } catch (Exception ex) {
                Log.e("MultipleConfig", "ConfigService IsWriteConfig:" + ex.toString());
            }
        }

        /**
         * 写配置
         */
        private void WriteConfig() {
            try {

                // Set before the call so that OnWriteConfigCallBack accepts the result of this
                // write.
                IsWriteConfiguring = true;
                configurationService.WriteConfig(ConfigDevice);
            } catch (Exception ex) {
                Log.e("MultipleConfig", "ConfigService IsWriteConfig:" + ex.toString());
            }
        }

        /**
         * 配置完成
         */
        private void Complete() {
            // Clearing IsConfiguring without success makes the address pending again, and a
            // cleared IsRun lets the worker remove this task.
            IsRun = false;
            _ConfigStatus.IsConfiguring = false;
            ConfigStatusList.put(MacAddress, _ConfigStatus);
        }
    }

    //配置状态
    public class ConfigStatus {
        /**
         * An address is pending while both flags are false; Progress goes from 0 to 100 in steps
         * of 20.
         */
        public boolean IsConfiguring = false;
        public boolean IsConfigSuccessful = false;
        public int Progress = 0;
    }
}
