/*
 * Listener type for configuration sessions; adds nothing to ICharacteristicConfigurationCallBack.
 */
package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;

public abstract class IConfigurationCallBack extends ICharacteristicConfigurationCallBack {

}
