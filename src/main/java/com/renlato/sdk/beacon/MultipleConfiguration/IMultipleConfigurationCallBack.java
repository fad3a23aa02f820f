/*
 * Declares an empty class, passed as the multi-device service's callback.
 */
package com.renlato.sdk.beacon.MultipleConfiguration;

public class IMultipleConfigurationCallBack
{
}
