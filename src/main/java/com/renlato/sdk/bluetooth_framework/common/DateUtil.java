/*
 * Static date helpers: a current time shifted by the local zone offset, and formatting that
 * returns an empty string on error.
 */
package com.renlato.sdk.bluetooth_framework.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static Date GetUTCTime(){
        Date cd = new Date();
        int zoneOffset = cd.getTimezoneOffset(); //分钟
        // getTimezoneOffset gives the minutes from local time to UTC, for example -480 at UTC+8,
        // so adding it makes the Date's local fields read as UTC.
        cd = new Date(cd.getTime()+ (long) zoneOffset *60*1000);
        return cd;
    }

    public static String ToString(Date date,String fmt){
        String res = "";
        try{
            SimpleDateFormat formatter = new SimpleDateFormat(fmt);
            res = formatter.format(date);
        }
        catch (Exception e){}
        return res;
    }
}
