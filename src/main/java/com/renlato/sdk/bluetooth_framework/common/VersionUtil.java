package com.renlato.sdk.bluetooth_framework.common;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the version list from the update server, beside the published APK, off the UI thread and
 * hands it to the handler as message 0x2001; a failure sends 0x2002.
 */
public class VersionUtil {

    private static final String VersionUrl = "http://downloads.example/beacon/android/version.xml";

    private Handler _Handler;

    public VersionUtil(Handler handler) {
        _Handler = handler;
    }

    public void getXml() {
        // The network call runs on its own thread. Results come back only as handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(VersionUrl).openConnection();
                    // The five-second limits cap how long the thread waits before it sends 0x2002.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream stream = connection.getInputStream();
                    List<NetVersion> list = Parse(stream);
                    stream.close();
                    // The list is the message's obj. It is empty when the document has no ID
                    // element.
                    _Handler.obtainMessage(0x2001, list).sendToTarget();
                } catch (Exception ex) {
                    Log.e("VersionUtil", "getXml:" + ex.toString());
                    _Handler.obtainMessage(0x2002).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Each version element gives one NetVersion, its ID taken from the element's ID child.
     */
    private List<NetVersion> Parse(InputStream stream) throws Exception {
        List<NetVersion> list = new ArrayList<NetVersion>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // One entry per ID element, wherever it sits in the document. Other tags are passed
            // over.
            if (event == XmlPullParser.START_TAG && parser.getName().equals("ID")) {
                NetVersion version = new NetVersion();
                version.ID = parser.nextText().trim();
                list.add(version);
            }
        }
        return list;
    }

    public class NetVersion {
        public String ID;
    }
}
