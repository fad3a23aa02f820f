/*
 * Configures an Eddystone-type device. A CharacteristicHandle built for ProductType.TZ_ED01 turns
 * Device fields into UUID-string keys and encoded byte values, which are passed to the inherited
 * service. CheckToken records the token and writes it to the Token characteristic. ReadConfig
 * requests six characteristics, WriteConfig sends a Device's selected fields in one ordered map,
 * and Complete ends the session. Every method returns void, so outcomes reach the caller only
 * through the callbacks that the base constructor forwards.
 */
package com.renlato.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicType;
import com.renlato.sdk.beacon.model.Eddystone.Device;
import com.renlato.sdk.beacon.model.ProductType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Eddystone设备配置
 */
public class EddystoneConfigurationService extends ConfigurationServiceBase{
    /**
     * Fixed to the TZ_ED01 product type; it supplies each characteristic's UUID and encodes Device
     * values into the bytes that are written.
     */
    private CharacteristicHandle characteristicHandle = new CharacteristicHandle(ProductType.TZ_ED01);

    public EddystoneConfigurationService(BluetoothAdapter bluetoothAdapter,
                                         Context context,
                                         String macAddress,
                                         String token,
                                         IConfigurationCallBack configurationCallBack) throws Exception {
        super(bluetoothAdapter, context, macAddress,token,configurationCallBack);
    }



    /**
     * 使用指定密码校验连接
     *
     * @param newToken 连接密码
     */
    @Override
    public void CheckToken(String newToken) {
        // Stored before writing, so CheckToken() and WriteConfig's comparison use this token even
        // if the device rejects it.
        _Token = newToken;
        // A LinkedHashMap keeps the items in insertion order, keyed by the UUID string.
        LinkedHashMap<String, byte[]> itemList = new LinkedHashMap<String, byte[]>();
        Device device = new Device();
        device.Token = newToken;
        itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));
        _Service.Write(itemList);
    }

    /**
     * 校验连接密码
     */
    @Override
    public void CheckToken() {
        // Re-sends whatever token was last set by the constructor or by CheckToken(String).
        CheckToken(_Token);
    }

    /**
     * 读取设备配置
     */
    @Override
    public void ReadConfig() {
        // The request order follows this list: six characteristics, with neither Token nor
        // Password among them.
        List<String> characteristics = new ArrayList<String>();
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Lock).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Url).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.MeasuredPower).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.BroadcastType).toString());
        _Service.Read(characteristics);
    }

    /**
     * 写入设备配置
     *
     * @param newConfig 新配置
     */
    @Override
    public void WriteConfig(Object newConfig) {
        // Throws ClassCastException unless newConfig is an Eddystone Device.
        Device device = (Device) newConfig;
        LinkedHashMap<String, byte[]> itemList = new LinkedHashMap<String, byte[]>();
        // Url is always written, with no sentinel check.
        itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Url).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Url));
        // A value of -1000 skips the write; for example, -59 is sent and -1000 is left out.
        if (device.MeasuredPower!=-1000) {
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.MeasuredPower).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.MeasuredPower));
        }
        if (device.TransmitPower!=-1000) {
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.TransmitPower));
        }
        // Any negative interval skips the write, while 0 and above are sent.
        if (device.Interval>-1) {
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Interval));
        }
        // 广播类型为 1 时不写入
        if (device.BroadcastType>-1&&device.BroadcastType!=1) {
            // So BroadcastType 0 or 2 is sent, while 1 and any negative value are left out.
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.BroadcastType).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.BroadcastType));
        }
        // The password is written only when it differs from the checked token. A null Device.Token
        // keeps the current one.
        if(device.Token != null && !device.Token.equals(_Token)){
            // The new value goes to the Password characteristic, not the Token one that CheckToken
            // writes, and _Token itself is not updated here.
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Password).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Password));
        }
        // Everything goes in one Write call; the map is never empty because Url is always present.
        _Service.Write(itemList);
    }

    /**
     * 完成配置
     */
    @Override
    public void Complete() {
        // Hands completion to the shared service; no local state such as _Token is reset.
        _Service.Complete();
    }
}
