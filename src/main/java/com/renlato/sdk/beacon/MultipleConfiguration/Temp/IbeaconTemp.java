/*
 * Holds an iBeacon configuration template and converts it to and from JSON. ToStrJson writes all
 * fourteen keys. ToModel overlays whichever keys are present onto the instance it is called on and
 * returns that same instance, or null when a value cannot be parsed. Keys that are absent keep
 * their defaults, such as -1 for Major and Minor. The inherited IsMeasuredPower field is neither
 * written nor read.
 */
package com.renlato.sdk.beacon.MultipleConfiguration.Temp;

import org.json.JSONObject;

public class IbeaconTemp extends TempBase {

    public int Major_Type = 0;
    public int Minor_Type = 0;
    public int SN_Body_Type = 0;
    public String UUID = "";

    public int Major = -1;

    public int Minor = -1;

    public String SN_Header = "";
    public String SN_Body = "";
    public String SN_Footer = "";

    /**
     * Ints go in as JSON numbers; any JSONObject failure is swallowed and gives an empty string.
     */
    public String ToStrJson() {
        String res = "";
        try {
            JSONObject object = new JSONObject();
            object.put("UUID", UUID);
            object.put("Major", Major);
            object.put("Major_Type", Major_Type);
            object.put("Minor", Minor);
            object.put("Minor_Type", Minor_Type);

            object.put("Token", Token);
            object.put("Password", Password);

            object.put("MeasuredPower", MeasuredPower);
            object.put("Interval", Interval);
            object.put("TransmitPower", TransmitPower);
            object.put("SN_Header", SN_Header);
            object.put("SN_Body", SN_Body);
            object.put("SN_Body_Type", SN_Body_Type);
            object.put("SN_Footer", SN_Footer);

            res = object.toString();

        } catch (Exception ex) {
        }
        return res;
    }

    public IbeaconTemp ToModel(String strJson) {
        IbeaconTemp dev = null;
        try {
            dev = this;
            JSONObject object = new JSONObject(strJson);

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field's current value in place.
            if (!object.isNull("UUID")) {
                dev.UUID = object.getString("UUID");

            }

            if (!object.isNull("Major")) {
                // Numeric values are fetched as strings and parsed, so text such as "12a" throws,
                // which abandons the remaining keys and returns null.
                dev.Major = Integer.parseInt(object.getString("Major"));

            }
            if (!object.isNull("Major_Type")) {
                dev.Major_Type = Integer.parseInt(object.getString("Major_Type"));

            }

            if (!object.isNull("Minor")) {
                dev.Minor = Integer.parseInt(object.getString("Minor"));

            }
            if (!object.isNull("Minor_Type")) {
                dev.Minor_Type = Integer.parseInt(object.getString("Minor_Type"));

            }
            // Unlike the other keys, Token and Password are reset to empty when either is absent,
            // instead of keeping their old values.
            try {
                dev.Token = object.getString("Token");
                dev.Password = object.getString("Password");
            } catch (Exception e) {
                dev.Token = "";
                dev.Password = "";
            }
            if (!object.isNull("MeasuredPower")) {
                dev.MeasuredPower = Integer.parseInt(object.getString("MeasuredPower"));

            }

            if (!object.isNull("Interval")) {
                dev.Interval = Integer.parseInt(object.getString("Interval"));

            }
            if (!object.isNull("TransmitPower")) {
                dev.TransmitPower = Integer.parseInt(object.getString("TransmitPower"));

            }

            if (!object.isNull("SN_Header")) {
                dev.SN_Header = object.getString("SN_Header");

            }
            if (!object.isNull("SN_Body")) {
                dev.SN_Body = object.getString("SN_Body");

            }
            if (!object.isNull("SN_Body_Type")) {
                dev.SN_Body_Type = Integer.parseInt(object.getString("SN_Body_Type"));

            }

            if (!object.isNull("SN_Footer")) {
                dev.SN_Footer = object.getString("SN_Footer");

            }


        } catch (Exception ex) {
            // Fields set before the failing key stay changed on this instance even though null is
            // returned.
            dev = null;
        }

        return dev;
    }
}
