package com.renlato.sdk.bluetooth_framework.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MeasuringDistance {

    /**
     * Ratio of measured RSSI to the 1 m txPower; below 1 means a stronger signal than at 1 m.
     * Example: rssi -59, txPower -59 gives ratio 1 and 0.89976 + 0.111 ≈ 1.01.
     */
    public static double calculateAccuracy(int txPower, double rssi) {
        double res=-1.0;
        try{
            double ratio = rssi * 1.0 / txPower;
            double distance;
            if (ratio < 1.0) {
                distance = Math.pow(ratio, 10);
            } else {
                distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            }
            // Rounded to two decimals, with a point whatever the locale, so that valueOf reads it
            // back; the -1.0 fallback is returned when formatting or parsing throws.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            return Double.valueOf(df.format(distance));
        }
        catch (Exception e){}
        return res;
    }

}
