/*
 * Lets the user pick the device type and the template mode for a batch configuration. Start
 * encodes both choices as "mode|type" in the "Config" extra and opens
 * MultipleConfigurationsActivity.
 */
package tzone.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * 批量配置：选择设备类型(0 iBeacon, 1 Eddystone)与模板模式(1 仅Token, 2 预设参数, 3 保留校准值)
 */
public class SelectTypeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView. setFeatureInt then
        // installs the title layout after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_select_type);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_options);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.lan_130);
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final RadioGroup rgType = (RadioGroup) findViewById(R.id.rgType);
        final RadioGroup rgMode = (RadioGroup) findViewById(R.id.rgMode);
        ((Button) findViewById(R.id.btnStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Anything other than the Eddystone button, including nothing checked, gives type
                // 0.
                int type = rgType.getCheckedRadioButtonId() == R.id.rbEddystone ? 1 : 0;
                // Mode is the checked button's position among rgMode's children plus one, so the
                // second child gives 2. With nothing checked, the id is -1, findViewById returns
                // null and indexOfChild returns -1, so mode becomes 0. The numbering depends on
                // the buttons being direct children of rgMode, in this order.
                int mode = rgMode.indexOfChild(findViewById(rgMode.getCheckedRadioButtonId())) + 1;
                Intent intent = new Intent(SelectTypeActivity.this, MultipleConfigurationsActivity.class);
                Bundle bundle = new Bundle();
                // For example, mode 2 with Eddystone selected gives "2|1".
                bundle.putString("Config", mode + "|" + type);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
