/*
 * Adds no members to ICharacteristicConfigurationCallBack; it is the callback type the
 * configuration services accept.
 */
package com.renlato.sdk.beacon;

import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;

public abstract class IConfigurationCallBack extends ICharacteristicConfigurationCallBack{
}
