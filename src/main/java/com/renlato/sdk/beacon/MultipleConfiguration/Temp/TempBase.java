/*
 * Configuration fields shared by the iBeacon and Eddystone templates, with -1000 and -1 as initial
 * numeric values.
 */
package com.renlato.sdk.beacon.MultipleConfiguration.Temp;

public class TempBase {


    //是否需要重新赋校准值
    public int IsMeasuredPower = 0;
    public int MeasuredPower = -1000;

    public int Interval = -1;

    public int TransmitPower = -1000;

    public String Token = "";

    public String Password = "";

    public TempBase() {
        IsMeasuredPower = 0;
    }

}
