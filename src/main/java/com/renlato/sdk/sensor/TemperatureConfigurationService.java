/*
 * Configures a TZ_TT3901 temperature sensor over the connection opened by
 * ConfigurationServiceBase. Each operation maps Device fields, or a fixed list of characteristic
 * types, to UUID strings and encoded bytes through CharacteristicHandle. It then passes them as
 * one batch to _Service.Read or _Service.Write, and replies reach the caller through the callbacks
 * the base class forwards. _Token holds the token last given, which lets WriteConfig tell whether
 * the caller asks for a new one.
 */
package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TemperatureConfigurationService extends ConfigurationServiceBase {
    /**
     * Supplies the UUIDs and byte encodings for every characteristic used below.
     */
    private CharacteristicHandle characteristicHandle = new CharacteristicHandle(ProductType.TZ_TT3901);

    public TemperatureConfigurationService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, String token, IConfigurationCallBack configurationCallBack) throws Exception {
        super(bluetoothAdapter, context, macAddress, token, configurationCallBack);
    }

    @Override
    public void CheckToken(String token) {
        // Stored before sending, so a later CheckToken() or WriteConfig compares against the token
        // last tried, whether or not the device accepted it.
        _Token = token;
        LinkedHashMap<String, byte[]> uuids = new LinkedHashMap<>();
        Device device = new Device();
        device.Token = token;
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));
        // Sent as a one-entry batch through the same Write that WriteConfig uses.
        _Service.Write(uuids);
    }

    @Override
    public void CheckToken() {
        // Resends the token given to the constructor or to the last CheckToken(String).
        CheckToken(_Token);
    }

    @Override
    public void ReadConfig() {
        // Ten characteristics are read as one batch in this order. SavaCount, IsSaveOverwrite and
        // ModelVersion are read here but never written by WriteConfig, while UTC is written but
        // not read.
        List<String> uuid = new ArrayList<>();
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SamplingInterval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SaveInterval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.IsSaveOverwrite).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Alarm).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Trip).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.ModelVersion).toString());
        _Service.Read(uuid);
    }

    @Override
    public void WriteConfig(Object newConfig) {
        // Throws ClassCastException for anything but a Device, whose fields supply both the values
        // and the skip markers.
        Device device = (Device) newConfig;
        LinkedHashMap<String, byte[]> uuids = new LinkedHashMap<>();
        // SN, SaveInterval, Alarm, UTC and Trip are always written; the optional items below are
        // skipped by sentinel values.
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SN));
        // -1000 marks TransmitPower as unset; any other value, negative ones included, is written.
        if (device.TransmitPower != -1000) {
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.TransmitPower));
        }
        // Interval and SamplingInterval are skipped only when negative, so 0 is still written.
        if (device.Interval > -1) {
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Interval));
        }
        if (device.SamplingInterval > -1) {
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SamplingInterval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SamplingInterval));
        }
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SaveInterval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SaveInterval));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Alarm).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Alarm));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.UTC).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.UTC));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Trip).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Trip));
        // Token goes last and only when one is given that differs from the current one, so all
        // other items are written under the token already checked.
        if (device.Token != null && !device.Token.equals(_Token)) {
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));
        }
        // The LinkedHashMap hands its entries to Write in the order they were put.
        _Service.Write(uuids);
    }

    @Override
    public void Complete() {
        // Ends the session through the shared service.
        _Service.Complete();
    }
}
