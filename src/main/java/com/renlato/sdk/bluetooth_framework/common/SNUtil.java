/*
 * Converts between hex strings and serial-number text or bytes. Every method returns an empty
 * string or null instead of throwing.
 */
package com.renlato.sdk.bluetooth_framework.common;

public class SNUtil {

    public static String GetSN(String data){
        String res="";
        try{
            // Any other length, including empty, gives "". The first 4 hex characters are decoded
            // by StringConvertUtil, and the other 20 form ten pairs.
            if(!data.isEmpty() && data.length() == 24) {
                String comp_temp = data.substring(0,4);
                comp_temp = StringConvertUtil.byteToAsciiString(StringConvertUtil.hexStringToBytes(comp_temp));
                String sn_temp = data.substring(4,24);
                sn_temp = GetString(sn_temp);
                res = comp_temp + sn_temp;
            }
        }
        catch (Exception e){}
        return res;
    }

    public static byte[] GetSNBytes(String sn){
        byte[] res = null;
        try{
            if(!sn.isEmpty() && sn.length() == 12){
                byte[] bytes_sn = sn.substring(0,2).getBytes();
                byte[] bytes_hsn = GetBytes( sn.substring(2 , 12));
                res = StringConvertUtil.byteMerger(bytes_sn,bytes_hsn);
            }
        }catch (Exception e){}
        return res;
    }

    public static String GetString(String  hex){
        String res="";
        try{
            for(int i = 0; i < hex.length() / 2; i++){
                String b = hex.substring(i*2 , i*2+2);
                // Each pair is parsed as a decimal number, so "07" adds "7" and "12" adds "12". A
                // pair with a hex letter throws, and the whole result becomes "".
                res += Integer.parseInt(b);
            }
        }
        catch (Exception e){
            res = "";
        }
        return res;
    }

    public static byte[] GetBytes(String str){
        byte[] res=null;
        try{
            String sn_temp = "";
            for(int i=0 ; i < str.length() ; i++){
                // A leading 0 turns each character into one hex byte, for example "123" becomes
                // "010203".
                sn_temp += "0" + str.substring(i, i + 1);
            }
            res = StringConvertUtil.hexStringToBytes(sn_temp);
        }
        catch (Exception e){}
        return  res;
    }

}
