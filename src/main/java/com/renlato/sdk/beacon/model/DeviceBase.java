/*
 * Base model for a scanned beacon. It stores the raw advertisement, classifies its protocol by
 * fixed byte offsets, and converts signal values between signed and unsigned byte form.
 */
package com.renlato.sdk.beacon.model;

import android.util.Log;

import com.renlato.sdk.bluetooth_framework.base.BLE;

import java.util.Date;

public class DeviceBase extends BLE {
    /**
     * Maps a value in -128..-1 to its unsigned byte form, e.g. -8 becomes 248; zero, positives and
     * values below -128 pass through.
     */
    public int ConverRssi(int rssi)
    {
        if(rssi>=-128 &&rssi<0)
            return rssi+256;
        else
            return rssi;
    }
        /**
         * Inverse of ConverRssi for values above 128, e.g. 248 becomes -8; 128 itself and anything
         * smaller pass through.
         */
        public int ToRssi(int rssi)
        {
            if(rssi>128)
                return rssi-256;
            else
                return rssi;
        }
        public DeviceBase()
        {}
       public ProtocolType DeviceProtocolType;



    public String SN;
    public String Token;


    public int Battery;
    public int MeasuredPower;
    public int Interval;
    public int TransmitPower;
    public int BroadcastType;
    public boolean IsBroadcastType;


    /**
     * Device overrides the four-argument overload, so calling this on a Device also runs its
     * Eddystone frame parsing.
     */
    public void fromScanData(BLE device)
    {
        fromScanData(device.Name,device.MacAddress,device.RSSI,device.ScanData);

    }
    public void fromScanData(String name,String macAddress, int rssi,byte[] scanData)
    {
        try {
            // Identity fields and the scan time are set first, so they are kept even when a short
            // or null array makes the byte checks below throw.
            Name=name;
            MacAddress=macAddress;
            RSSI=rssi;
            ScanData=scanData;
            LastScanTime=new Date();
            if((scanData[5]&0xff)==0xa8&&(scanData[6]&0xff)==0x01)
            {
                DeviceProtocolType=ProtocolType.AliBeacon;
            }
            else if((scanData[4]&0xff)==0x03&&(scanData[5]&0xff)==0xaa&&(scanData[6]&0xff)==0xfe)
            {
                DeviceProtocolType=ProtocolType.Eddystone;

            }
            else
            {   boolean isIBeacon=false;
               // Looks for the byte pair 0x02 0x15 starting at offsets 4 through 7; an array too
               // short for a check throws, is logged, and leaves DeviceProtocolType unchanged.
               for(int i=2;i<=5;i++)
               {
                   if((scanData[i+2]&0xFF)==0x02&&(scanData[i+3]&0xFF)==0x15)
                   {
                       isIBeacon=true;
                       break;
                   }
               }
                if(isIBeacon)
                {
                    DeviceProtocolType=ProtocolType.IBeacon;

                }
                else
                {
                    DeviceProtocolType=ProtocolType.Unknown;

                }

            }
        }
        catch (Exception e)
        {
            Log.e("DeviceBase","fromScanData"+e.toString());
        }
    }

}
