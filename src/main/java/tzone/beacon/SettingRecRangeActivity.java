/*
 * Edits BluetoothServerConfig.Filter_RssiEnd, the weakest signal the scanner accepts. The screen
 * opens with the current value, and Save stores a parsed integer or shows an error toast. Back
 * closes the screen without writing.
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
 * 接收范围：扫描只接收信号不弱于此值(dBm)的设备
 */
public class SettingRecRangeActivity extends Activity {
    private EditText txtRecRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_setting_rec_range);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_options);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.lan_125);
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        txtRecRange = (EditText) findViewById(R.id.txtRecRange);
        // The int is concatenated onto "" to turn it into text for the field.
        txtRecRange.setText("" + BluetoothServerConfig.Filter_RssiEnd);
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // There is no range check. A value such as -70 makes the scanner ignore a
                    // device heard at -85, as EngineTest shows.
                    BluetoothServerConfig.Filter_RssiEnd = Integer.parseInt(txtRecRange.getText().toString().trim());
                    Toast.makeText(SettingRecRangeActivity.this, R.string.lan_12, Toast.LENGTH_SHORT).show();
                    finish();
                } catch (Exception ex) {
                    Toast.makeText(SettingRecRangeActivity.this, R.string.lan_127, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
