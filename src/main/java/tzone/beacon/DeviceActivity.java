/*
 * Shows live readings for the single device whose MAC arrives in the intent. onCreate initialises
 * the Bluetooth server. While the screen is resumed, a timer keeps starting scans, and onPause
 * stops them. Matching advertisements are parsed and handed to SetControl. SetControl updates the
 * views on the UI thread, enables the buttons and builds ToVal for the config and sync screens.
 * Each button closes this screen before opening the next one.
 */
package tzone.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.base.ILocalBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;
import com.renlato.sdk.sensor.model.DeviceBase;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends Activity {
    private ImageView btnBack;
    private TextView txtTitle;
    private ImageView btnConnect;
    private Button btnSet;
    private Button btnSync;
    private Button btnLog;
    private TextView txtTemperature;
    private TextView txtFahrenheit;
    private TextView txtKelvin;
    private TextView txtRankine;
    private TextView txtReaumurEquals;

    private LocalBluetoothServer _LocalBluetoothServer;
    private Timer _Timer;
    /**
     * Comes from the "MacAddress" extra and is compared with every scanned beacon. If it is null,
     * each comparison throws inside the callback's catch.
     */
    public String MacAddress;
    /**
     * Set only once an 8-character serial is parsed, and passed alone to the logger screen.
     */
    public String SN=null;
    /**
     * Holds "mac|RSSIAt|SN", and stays empty until a reading with a valid temperature and an
     * 8-character serial arrives.
     */
    public String ToVal = "";
    /**
     * Gates the scan timer in onResume.
     */
    private boolean _IsInit=false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A custom title must be requested before setContentView, and its layout can be set only
        // afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_device);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        btnConnect =(ImageView) findViewById(R.id.btnConnect);
        btnSet = (Button) findViewById(R.id.btnSet);
        btnSync = (Button) findViewById(R.id.btnSync);
        btnLog = (Button) findViewById(R.id.btnLog);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes this screen from the back stack, so backing out of the next
                // screen does not return here.
                finish();
                Intent configActivity = new Intent(DeviceActivity.this,DeviceTemperatureConfigActivity.class);
                Bundle btl = new Bundle();
                btl.putString("Device",ToVal);
                configActivity.putExtras(btl);
                startActivity(configActivity);
            }
        });
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent configActivity = new Intent(DeviceActivity.this,DeviceTemperatureConfigActivity.class);
                Bundle btl = new Bundle();
                btl.putString("Device",ToVal);
                configActivity.putExtras(btl);
                startActivity(configActivity);
            }
        });
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent configActivity = new Intent(DeviceActivity.this,DataSyncActivity.class);
                Bundle btl = new Bundle();
                btl.putString("Device",ToVal);
                configActivity.putExtras(btl);
                startActivity(configActivity);
            }
        });
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent configActivity = new Intent(DeviceActivity.this,LoggerActivity.class);
                Bundle btl = new Bundle();
                // The logger receives only the serial, not the ToVal string.
                btl.putString("Device",SN);
                configActivity.putExtras(btl);
                startActivity(configActivity);
            }
        });

        // The buttons stay disabled until SetControl handles the first advertisement from the
        // chosen MAC.
        btnConnect.setVisibility(View.INVISIBLE);
        btnSet.setEnabled(false);
        btnSync.setEnabled(false);
        btnLog.setEnabled(false);

        try {
            // If there are no extras, the exception is logged and MacAddress stays null.
            Bundle bundle = getIntent().getExtras();
            MacAddress = bundle.getString("MacAddress");
            txtTitle.setText(MacAddress);
        } catch (Exception ex) {
            //打印日志
            Log.e("onCreate","异常：beacon is null" + ex.toString());
        }

        txtTemperature = (TextView) findViewById(R.id.txtTemperature);
        txtKelvin = (TextView) findViewById(R.id.txtKelvin);
        txtFahrenheit = (TextView) findViewById(R.id.txtFahrenheit);
        txtRankine = (TextView) findViewById(R.id.txtRankine);
        txtReaumurEquals = (TextView) findViewById(R.id.txtReaumurEquals);

        try {
            if (_LocalBluetoothServer == null)
                _LocalBluetoothServer = new LocalBluetoothServer();
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetooth_Adapter = bluetoothManager.getAdapter();

            // A false return and an exception show different toasts. Only success sets _IsInit.
            if(_LocalBluetoothServer.Init(bluetooth_Adapter, _LocalBluetoothCallBack))
            {
                _IsInit=true;
            }
            else {
                _IsInit=false;
                Toast.makeText(this,getString(R.string.lan_7),Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(this,getString(R.string.lan_122),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(_IsInit == true)
            {
                // A new timer is created on each resume and is cancelled in onPause. StartScan
                // first runs after 1000 ms and then every 500 ms on the timer thread.
                _Timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        _LocalBluetoothServer.StartScan();
                    }
                };
                _Timer.schedule(timerTask,1000,500);
            }
        }
        catch (Exception ex)
        {
            //打印日志
            Log.e("home","onResume:" + ex.toString());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {

            // The timer is cancelled before StopScan so that no queued task starts a new scan
            // afterwards. If init failed, no timer exists, and the resulting exception is logged.
            _Timer.cancel();
            _LocalBluetoothServer.StopScan();

        }
        catch (Exception ex)
        {
            //打印日志
            Log.e("home","onPause:" + ex.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Receives scan events from the server. OnEntered and OnUpdate both filter by MAC and refresh
     * the screen, while exits and scan completion are ignored.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        Date LastUpdateTime = new Date();
        @Override
        public void OnEntered(BLE beacon) {
            try {
                // Advertisements from other devices are ignored.
                if (MacAddress.equals(beacon.MacAddress)) {
                    // A base-class copy is parsed here. SetControl parses its scan bytes again as
                    // a temperature Device.
                    final DeviceBase ble = new DeviceBase();
                    ble.fromScanData(beacon);

                    SetControl(ble);
                }


            } catch (Exception ex) {
            }
        }

        @Override
        public void OnUpdate(BLE beacon) {

            try {
                if (MacAddress.equals(beacon.MacAddress)) {

                    final DeviceBase ble = new DeviceBase();
                    ble.fromScanData(beacon);
                    SetControl(ble);
                }
            } catch (Exception ex) {
            }

        }

        @Override
        public void OnExited(BLE beacon) {

        }

        @Override
        public void OnScanComplete() {

        }
    };

    /**
     * Called from the scan callback, so all view changes are posted to the UI thread. The catch
     * covers only the posting; exceptions inside run() happen later on the UI thread and are not
     * caught here.
     */
    public void SetControl(final DeviceBase ble) {
        if (ble == null)
            return;
        try {
            Runnable myRun = new Runnable() {
                public void run() {
                    // Set and Sync are enabled by any matching advertisement, before the serial
                    // and temperature checks below.
                    btnSet.setEnabled(true);
                    btnSync.setEnabled(true);
                    Device tem = new Device();
                    tem.fromScanData(ble);
                    if (tem.SN != null) {

                        // Readings are shown only when the serial has 8 characters and the
                        // temperature is not the -1000 sentinel.
                        if (tem.SN.length() == 8) {
                            SN = tem.SN;
                            btnLog.setEnabled(true);
                        int RSSIAt = tem.MeasuredPower;

                        if (ble.Name != null && !ble.Name.isEmpty())
                            txtTitle.setText(ble.Name);
                        if (tem.Temperature != -1000) {
                            txtTemperature.setText(tem.Temperature + " ℃");
                            // Each conversion is rounded to two decimals, e.g. 25.0 ℃ gives
                            // 298.15K and 77.0℉.
                            txtKelvin.setText(Math.round((tem.Temperature + 273.15) * 100) / 100.0 + "K");
                            txtFahrenheit.setText(Math.round(((tem.Temperature * 1.8) + 32) * 100) / 100.0 + "℉");
                            // Rankine adds 459.67 to Fahrenheit, e.g. 25.0 ℃ gives 536.67°R.
                            txtRankine.setText(Math.round(((tem.Temperature * 1.8) + 32 + 459.67) * 100) / 100.0 + "°R");
                            // Réaumur is Celsius times 0.8, e.g. 25.0 ℃ gives 20.0°Re.
                            txtReaumurEquals.setText(Math.round(tem.Temperature * 0.8 * 100) / 100.0 + "°Re");

                            // ToVal is refreshed on each valid reading, so the config and sync
                            // screens receive the latest MAC, MeasuredPower and serial.
                            ToVal=ble.MacAddress+"|"+RSSIAt+"|"+SN;
                        }
                        }
                    }
                }
            };
            runOnUiThread(myRun);
        }
        catch (Exception ex)
        {
            Log.e("SetControl","异常："+ex.toString());
        }
    }
}
