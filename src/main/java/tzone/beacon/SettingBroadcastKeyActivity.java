/*
 * Shows the current BluetoothServerConfig.BroadcastKey in a text field. Save writes the trimmed
 * text back to that static field, confirms with a toast and closes the screen. Back closes the
 * screen without writing.
 */
package tzone.beacon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;

/**
 * 广播密钥
 */
public class SettingBroadcastKeyActivity extends Activity {
    private EditText txtBroadcastKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_setting_broadcast_key);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_options);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.lan_129);
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        txtBroadcastKey = (EditText) findViewById(R.id.txtBroadcastKey);
        // The value is read from the static field each time the screen opens, so it reflects any
        // earlier save in the same process.
        txtBroadcastKey.setText(BluetoothServerConfig.BroadcastKey);
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any text is accepted, with surrounding spaces removed. An empty field stores an
                // empty key.
                BluetoothServerConfig.BroadcastKey = txtBroadcastKey.getText().toString().trim();
                Toast.makeText(SettingBroadcastKeyActivity.this, R.string.lan_12, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
