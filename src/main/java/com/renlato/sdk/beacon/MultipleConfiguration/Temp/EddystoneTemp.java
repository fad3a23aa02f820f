/*
 * Holds an Eddystone configuration template and converts it to and from a flat JSON object. The
 * object carries Url plus the inherited Token, Password, MeasuredPower, Interval and
 * TransmitPower. ToModel fills the instance it is called on, so the usual order is to construct
 * the object, call ToModel, then read its fields.
 */
package com.renlato.sdk.beacon.MultipleConfiguration.Temp;

import org.json.JSONObject;

public class EddystoneTemp extends TempBase {
    public String Url = "";

    /**
     * Any JSONObject failure is swallowed and yields an empty string rather than partial JSON.
     */
    public String ToStrJson() {
        String res = "";
        try {
            JSONObject object = new JSONObject();
            object.put("Url", Url);
            object.put("Token", Token);
            object.put("Password", Password);
            object.put("MeasuredPower", MeasuredPower);
            object.put("Interval", Interval);
            object.put("TransmitPower", TransmitPower);

            res = object.toString();

        } catch (Exception ex) {

        }
        return res;
    }

    public EddystoneTemp ToModel(String strJson) {
        EddystoneTemp dev = null;
        try {
            dev = this;
            JSONObject object =new JSONObject(strJson);
            dev.Url = object.getString("Url");
            // Token and Password are optional as a pair: if either key is missing, both become
            // empty.
            try{
                dev.Token = object.getString("Token");
                dev.Password = object.getString("Password");
            }catch (Exception e){
                dev.Token = "";
                dev.Password = "";
            }

            dev.MeasuredPower = Integer.parseInt(object.getString("MeasuredPower"));
            dev.Interval = Integer.parseInt(object.getString("Interval"));
            dev.TransmitPower = Integer.parseInt(object.getString("TransmitPower"));
        } catch (Exception ex) {
            // Returns null on failure, but fields assigned before the failing key stay changed on
            // this instance.
            dev = null;
        }

        return dev;
    }
}
