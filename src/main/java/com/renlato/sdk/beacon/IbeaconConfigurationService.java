/*
 * Configures an iBeacon-type device through the inherited service. A CharacteristicHandle built
 * for ProductType.TZ_BC01 maps each CharacteristicType to a UUID key and encodes Device fields as
 * bytes. CheckToken records the token and writes it to the Token characteristic. ReadConfig
 * requests seven characteristics, WriteConfig builds one ordered map from a Device and writes it,
 * and Complete hands off to the service. Every method returns void, so outcomes reach the caller
 * only through the callbacks that the base constructor forwards.
 */
package com.renlato.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicType;
import com.renlato.sdk.beacon.model.IBeacon.Device;
import com.renlato.sdk.beacon.model.ProductType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Ibeacon设备配置
 */
public class IbeaconConfigurationService extends ConfigurationServiceBase {
    /**
     * Fixed to the TZ_BC01 product type; it supplies each characteristic's UUID and encodes Device
     * values into bytes.
     */
    private CharacteristicHandle characteristicHandle = new CharacteristicHandle(ProductType.TZ_BC01);

    public IbeaconConfigurationService(BluetoothAdapter bluetoothAdapter,
                                       Context context,
                                       String macAddress,
                                       String token,
                                       IConfigurationCallBack configurationCallBack) throws Exception {
        super(bluetoothAdapter, context, macAddress, token,configurationCallBack);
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
        // Requests seven characteristics in this list's order; Token is not among them, so it is
        // never read back.
        List<String> characteristics = new ArrayList<String>();
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.UUID).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Major).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.MeasuredPower).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString());
        characteristics.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString());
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
        // Throws ClassCastException unless newConfig is an iBeacon Device.
        Device device = (Device) newConfig;
        LinkedHashMap<String, byte[]> itemList = new LinkedHashMap<String, byte[]>();
        // UUID and Major are always written; no sentinel value skips them.
        itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.UUID).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.UUID));
        itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Major).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Major));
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
        // device.SN must not be null here, because isEmpty is called on it directly; an empty SN
        // is left out.
        if (!device.SN.isEmpty()) {
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SN));
        }

        // 广播类型为 0 时不写入
        if (device.BroadcastType>-1&&device.BroadcastType!=0) {
            // So BroadcastType 1 or 2 is sent, while 0 and any negative value are left out; the
            // Eddystone service skips 1 instead.
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.BroadcastType).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.BroadcastType));
        }
        // A differing token is written to the Token characteristic itself, so it changes the
        // device password. A null Device.Token keeps the current one.
        if(device.Token != null && !device.Token.equals(_Token)){
            // _Token keeps its old value after this write, so a later CheckToken() sends the old
            // token unless CheckToken(String) is given the new one.
            itemList.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));
        }
        // Everything goes in one Write call; the map is never empty because UUID and Major are
        // always present.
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
