/*
 * Base for device configuration sessions: the constructor opens a
 * CharacteristicConfigurationService for one MAC address and passes each of its eight events
 * straight through to the caller's IConfigurationCallBack. Subclasses build the token check, the
 * configuration read and write, and completion on the protected _Service. The current token is
 * kept in _Token.
 */
package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;
import com.renlato.sdk.bluetooth_framework.engine.CharacteristicConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class ConfigurationServiceBase {

    /**
     * Created in the constructor and used by subclasses for every read and write.
     */
    protected CharacteristicConfigurationService _Service;
    private String _MacAddress="";
    /**
     * The constructor always overwrites this default, even with null.
     */
    protected String _Token = "000000";
    /**
     * The adapter below reads this field at each event rather than capturing it, so reassigning it
     * redirects later events and null silences them.
     */
    protected IConfigurationCallBack _ConfigurationCallBack;

    public ConfigurationServiceBase(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, String token, IConfigurationCallBack configurationCallBack) throws Exception {
        _MacAddress = macAddress;
        _Token = token;
        _ConfigurationCallBack = configurationCallBack;
        // Any exception from the service constructor propagates out of this constructor, so no
        // object is returned.
        _Service = new CharacteristicConfigurationService(bluetoothAdapter, context, _MacAddress, new ICharacteristicConfigurationCallBack() {
            @Override
            public void OnConnected() {
                // Each forwarder checks for null, so a session can run without a listener.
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
            public void OnReadCallBack(UUID uuid, byte[] data) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReadCallBack(uuid, data);
                }
            }

            @Override
            public void OnWriteCallBack(UUID uuid) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnWriteCallBack(uuid);
                }
            }

            @Override
            public void OnReceiveCallBack(UUID uuid, byte[] data) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReceiveCallBack(uuid, data);
                }
            }

            @Override
            public void OnReadConfigCallBack(boolean status, HashMap<String, byte[]> uuids) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnReadConfigCallBack(status, uuids);
                }
            }

            @Override
            public void OnWriteConfigCallBack(boolean status) {
                if (_ConfigurationCallBack != null) {
                    _ConfigurationCallBack.OnWriteConfigCallBack(status);
                }
            }
        });
    }

    //校验密码
    public abstract void CheckToken(String token);

    //校验密码
    public abstract void CheckToken();

    //读取配置信息
    public abstract void ReadConfig();

    //写入配置信息
    public abstract void WriteConfig(Object newConfig);

    //完成配置
    public abstract void Complete();
}
