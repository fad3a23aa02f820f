/*
 * Provides the shared base for configuring one device over Bluetooth. The constructor builds a
 * CharacteristicConfigurationService for the given MAC address and forwards each event its
 * anonymous callback handles to the caller's IConfigurationCallBack. Subclasses keep the token and
 * the service in protected fields. They implement token checking, reading, writing and completion
 * by building characteristic lists and handing them to that service. The token starts as the
 * constructor argument, and the subclasses' no-argument CheckToken and WriteConfig compare against
 * it.
 */
package com.renlato.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;
import com.renlato.sdk.bluetooth_framework.engine.CharacteristicConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 设备配置基类
 */
public abstract class ConfigurationServiceBase {
    /**
     * Created once in the constructor; subclasses send every read, write and completion through
     * this one instance.
     */
    protected CharacteristicConfigurationService _Service;
    /**
     * The default is replaced by the constructor argument, and CheckToken(String) replaces it
     * again, so it always holds the last token set, not necessarily one the device accepted.
     */
    protected String _Token = "000000";
    private String _MacAddress = "";
    /**
     * May be null; each forwarding method checks it before every call, so events are silently
     * dropped when no callback is given.
     */
    protected IConfigurationCallBack _ConfigurationCallBack;

    public ConfigurationServiceBase(BluetoothAdapter bluetoothAdapter,
                                    Context context,
                                    String macAddress,
                                    String token,
                                    IConfigurationCallBack configurationCallBack) throws Exception {
        _MacAddress = macAddress;
        _Token = token;
        _ConfigurationCallBack = configurationCallBack;
        // The adapter reads _ConfigurationCallBack at event time rather than capturing it, so
        // whatever the protected field holds when an event arrives receives it.
        _Service = new CharacteristicConfigurationService(bluetoothAdapter, context, _MacAddress, new ICharacteristicConfigurationCallBack() {
            @Override
            public void OnConnected() {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnConnected();
                }
            }

            @Override
            public void OnDisConnected() {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnDisConnected();
                }
            }

            @Override
            public void OnServicesed(List<BLEGattService> services) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnServicesed(services);
                }
            }

            @Override
            public void OnReadCallBack(UUID characteristic, byte[] value) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReadCallBack(characteristic, value);
                }
            }

            @Override
            public void OnWriteCallBack(UUID characteristic) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnWriteCallBack(characteristic);
                }
            }

            @Override
            public void OnReceiveCallBack(UUID characteristic, byte[] value) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReceiveCallBack(characteristic, value);
                }
            }

            // Passes the success flag and the map of read values through unchanged.
            @Override
            public void OnReadConfigCallBack(boolean isOk, HashMap<String, byte[]> itemList) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReadConfigCallBack(isOk, itemList);
                }
            }

            @Override
            public void OnWriteConfigCallBack(boolean result) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnWriteConfigCallBack(result);
                }
            }
        });
    }



    /**
     * 使用指定密码校验连接
     *
     * @param newToken 连接密码
     */
    public abstract void CheckToken(String newToken);

    /**
     * 校验连接密码
     */
    public abstract void CheckToken();

    /**
     * 读取设备配置
     */
    public abstract void ReadConfig();

    /**
     * 写入设备配置
     * @param newConfig 新配置
     */
    public abstract void WriteConfig(Object newConfig);

    /**
     * 完成配置
     */
    public abstract void Complete();
}
