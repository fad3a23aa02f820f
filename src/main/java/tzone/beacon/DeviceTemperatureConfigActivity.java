/*
 * Connects over Bluetooth LE to one temperature sensor, unlocks it with a token, reads its
 * settings into a form and writes edited settings back. onCreate takes the MAC address and
 * measured power from the "Device" extra and asks for the token. The connect button builds a
 * TemperatureConfigurationService, and its callbacks drive the rest in order: connection, a token
 * check after services are found, a config read once the token write is acknowledged, then filling
 * the form. Submit builds a new Device from the form and writes it. The connect, read and write
 * steps share one progress dialog and one Handler timeout, and a step starts its own timer only
 * when no dialog is showing.
 */
package tzone.beacon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ConnectionStatus;
import com.renlato.sdk.sensor.IConfigurationCallBack;
import com.renlato.sdk.sensor.TemperatureConfigurationService;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceTemperatureConfigActivity extends ActionBarActivity {
    /**
     * Connect and OnServicesed read Token at the moment they run, so a value entered in the token
     * dialog is used by the next connect or service discovery, not by a session already checked.
     */
    private String Token = "000000";
    /**
     * Created by Connect and cleared by DisConnect; ReadConfig and WirteConfig call into it
     * directly and expect a connection to be in progress.
     */
    private TemperatureConfigurationService ConfigurationService;
    private TextView txtConntionState;
    private Button btnConntion;
    private EditText txtSN;
    private EditText txtToken;
    private Spinner txtInterval;
    private Spinner txtTransmitPower;
    private EditText txtSamplingInterval;
    private EditText txtSaveInterval;
    private EditText txtSaveInterval2;
    private EditText txtSavaCount;
    private Switch swIsSaveOverwrite;
    private EditText txtLT;
    private EditText txtHT;
    private Switch swTrip;

    private Button btnSubmit;
    private Button btnCancel;
    private Button btnToken;

    private Dialog alertDialog;
    private Device Temperature;
    /**
     * Mirrors the last state passed to SetConnectionState and is true only for Connected; the
     * connect button uses it to choose between connecting and disconnecting.
     */
    public boolean IsConnected = false;
    /**
     * Becomes true when the token characteristic write is acknowledged and false on disconnect;
     * while it is false WirteConfig sends nothing and disconnects instead.
     */
    public boolean IsAllowWrite = false;
    /**
     * Marks a write started from the form, so OnWriteConfigCallBack shows a result alert only for
     * such writes.
     */
    public boolean IsWriteConfiguring = false;
    /**
     * OnWriteCallBack asks this handle for the token characteristic UUID to recognise the
     * acknowledgement of the token check.
     */
    private CharacteristicHandle characteristicHandle;
    //Interval
    public String[] Interval_Str =  new String[]{"0.1s", "0.3s", "0.5s", "1s", "2s", "3s", "5s", "10s"};
    /**
     * Parallel to Interval_Str: spinner position i shows Interval_Str[i] and maps to
     * Interval_Int[i] milliseconds, e.g. position 3 is "1s" and 1000. Both arrays must keep the
     * same length and ascending order, since GetIntervalIndex takes the first value not below the
     * device's interval.
     */
    public String[] Interval_Int = new String[]{"100", "300","500", "1000", "2000", "3000", "5000", "10000"};
    //TransmitPower
    public String[] TransmitPower_Str =  new String[]{"4dBm", "0dBm", "-4dBm", "-8dBm", "-12dBm", "-16dBm", "-20dBm", "-30dBm"};
    /**
     * Same pairing for transmit power in dBm, ordered from highest to lowest;
     * GetTransmitPowerIndex depends on that descending order.
     */
    public String[] TransmitPower_Int = new String[]{"4", "0","-4", "-8", "-12", "-16", "-20", "-30"};
    //SamplingInterval
    public String[] SamplingInterval_Str =  new String[]{"1min", "30min", "1h", "3h", "5h", "1day"};
    /**
     * Sampling choices paired the same way, e.g. "1h" and 3600, in ascending order as
     * GetSamplingIntervalIndex requires.
     */
    public String[] SamplingInterval_Int = new String[]{"60", "1800","3600", "10800", "18000", "86400"};

    /**
     * One progress dialog at a time: Connect, ReadConfig and WirteConfig show a new one and post a
     * new timeout only when this is null, and each callback or timeout that ends a step dismisses
     * it and sets it back to null.
     */
    public ProgressDialog dialog = null;
    /**
     * Together with timerRunnable this holds the pending timeout of the current step, so callbacks
     * can cancel it with removeCallbacks; each new step replaces both.
     */
    public Handler timer = null;
    public Runnable timerRunnable = null;

    private ArrayAdapter<String> adapter_Interval;//适配器
    private ArrayAdapter<String> adapter_TransmitPower;//适配器
    private ArrayAdapter<String>adapter_SamplingInterval;

    /**
     * Binds views and buttons, then parses the "Device" extra, expected as "mac|measuredPower",
     * e.g. "mac|-59" gives MeasuredPower -59. A missing extra, missing separator or non-numeric
     * power throws, which shows a toast and finishes the activity. Then it sets the not-connected
     * look, prepares the controls and opens the token dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_temperature_config);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        txtConntionState = (TextView)findViewById(R.id.txtConntionState);
        btnConntion = (Button) findViewById(R.id.btnConntion);
        txtSN=(EditText)findViewById(R.id.txtSN);
        txtToken=(EditText)findViewById(R.id.txtToken);
        txtInterval =(Spinner) findViewById(R.id.txtInterval);
        txtTransmitPower  =(Spinner)findViewById(R.id.txtTransmitPower);
        txtSamplingInterval=(EditText)findViewById(R.id.txtSamplingInterval);
        txtSaveInterval=(EditText)findViewById(R.id.txtSaveInterval);
        txtSaveInterval2=(EditText)findViewById(R.id.txtSaveInterval2);
        txtSavaCount=(EditText)findViewById(R.id.txtSavaCount);
        swIsSaveOverwrite=(Switch)findViewById(R.id.swIsSaveOverwrite);
        txtLT=(EditText)findViewById(R.id.txtLT);
        txtHT=(EditText)findViewById(R.id.txtHT);
        swTrip=(Switch)findViewById(R.id.swTrip);
        btnToken = (Button) findViewById(R.id.btnToken);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // The state is set before Connect or DisConnect runs, so label and button text change at
        // once; the Connecting state also disables Submit.
        btnConntion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (DeviceTemperatureConfigActivity.this.IsConnected) {
                    SetConnectionState(ConnectionStatus.DisConnecting);
                    DisConnect();
                } else {
                    SetConnectionState(ConnectionStatus.Connecting);
                    Connect();
                }
            }
        });
        btnToken.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputToken();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                WirteConfig();
            }
        });
        // Closes without writing; onPause then releases any service that is still open.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });


        // Built for the same product type as the handle that decodes read configs in
        // OnReadConfigCallBack.
        characteristicHandle =new CharacteristicHandle(ProductType.TZ_TT3901);

        try {
            Temperature = new Device();
            String InputText = this.getIntent().getExtras().getString("Device");
            // String.split takes a regular expression, so the pipe must be escaped; a bare | would
            // match the empty string and split between every character.
            Temperature.MacAddress = InputText.split("\\|")[0];
            Temperature.MeasuredPower = Integer.parseInt(InputText.split("\\|")[1]);
            Temperature.Name = "";
        } catch (Exception ex) {
            Log.e("DeviceTemperatureConfig", "Connect:" + ex.toString());
            Toast.makeText(this, getString(R.string.lan_71), Toast.LENGTH_SHORT).show();
            finish();
        }

        this.SetConnectionState(ConnectionStatus.NoConnect);
        InitControl(ProductType.TZ_BC01);
        InputToken();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects whenever the activity leaves the foreground, also from a connection still
        // being made, so returning to it needs a new connect.
        if (ConfigurationService != null) {
            DisConnect();
        }
        // Set even if no connection existed, so IsConnected is false and the connect button shows
        // its not-connected text when the activity returns.
        SetConnectionState(ConnectionStatus.DisConnected);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_temperature_config, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //region 方法：设备连接
    public void Connect() {
        // Shows a progress dialog with a 10 s timeout unless a dialog is already up, then creates
        // the service from the default adapter, the stored MAC, the current Token and
        // ConfigurationCallBack, whose methods report progress. If OnConnected has not dismissed
        // the dialog within 10 s, the timeout toasts, marks the state disconnected and releases
        // the service. An exception while creating the service shows a toast and closes the
        // activity.
        try {
            if (dialog == null) {
                timer = new Handler();
                timerRunnable = new Runnable() {
                    public void run() {
                        if (DeviceTemperatureConfigActivity.this.dialog != null && DeviceTemperatureConfigActivity.this.dialog.isShowing()) {
                            DeviceTemperatureConfigActivity.this.dialog.dismiss();
                            DeviceTemperatureConfigActivity.this.dialog = null;
                            // If the connection succeeded just as the timer fired, the dialog is
                            // only dismissed and the connection is kept.
                            if (!DeviceTemperatureConfigActivity.this.IsConnected) {
                                Toast.makeText(DeviceTemperatureConfigActivity.this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
                                SetConnectionState(ConnectionStatus.DisConnected);
                                DisConnect();
                            }
                        }
                    }
                };
                timer.postDelayed(timerRunnable, 10000);
                dialog = ProgressDialog.show(this, null, getString(R.string.lan_26), true, false);
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ConfigurationService = new TemperatureConfigurationService(
                    bluetoothAdapter,
                    DeviceTemperatureConfigActivity.this,
                    Temperature.MacAddress,
                    Token,
                    ConfigurationCallBack);

        } catch (Exception ex) {
            Log.e("DeviceTemperatureConfig", "Connect:" + ex.toString());
            Toast.makeText(this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    //endregion
    //region 方法：设备断开
    public void DisConnect(){

        // Calls Complete on the service and drops the reference, so onPause and later calls skip
        // it; a second call does nothing.
        if(ConfigurationService!=null){
            ConfigurationService.Complete();
            ConfigurationService=null;
        }
    }
    //endregion
    //region 方法：设置连接状态文字
    public void SetConnectionState(ConnectionStatus state) {
        // The label shows the enum's toString. Connecting and every non-connected state disable
        // Submit, while Connected leaves it as it is, since Submit is enabled only after a config
        // read succeeds. The non-connected branch calls SetControl(null), which changes no field,
        // so the form keeps the last values read.
        String strConntionState =state.toString();
        if (state == ConnectionStatus.Connected) {
            IsConnected = true;
        } else {
            IsConnected = false;
        }
        if (state == ConnectionStatus.Connecting) {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_26);
            btnSubmit.setEnabled(false);
        } else if (state == ConnectionStatus.Connected) {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_27);
        } else {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_28);
            btnSubmit.setEnabled(false);
            SetControl(null);
        }
    }
    //endregion
    //region 方法：设置控件
    public  void InitControl(ProductType type){
        //region SN
        txtSN.setEnabled(false);
        //endregion
        //region Token
        txtToken.setText("000000");
        //endregion
        //region Interval
        adapter_Interval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Interval_Str);
        //设置下拉样式
        adapter_Interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The interval spinner gets its adapter but is disabled, so WirteConfig sends the position
        // last set by SetControl, or position 0 before any read. SN, sampling interval, overwrite
        // switch and count are likewise read-only here but are still parsed and sent.
        txtInterval.setAdapter(adapter_Interval);
        txtInterval.setEnabled(false);
        //endregion
        //region TransmitPower
        adapter_TransmitPower = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TransmitPower_Str);
        adapter_TransmitPower.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtTransmitPower.setAdapter(adapter_TransmitPower);
        //endregion

        //region SamplingInterval
        adapter_SamplingInterval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SamplingInterval_Str);
        adapter_SamplingInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starts at "60" and cannot be edited; SetControl replaces it with the device's value
        // after a read.
        txtSamplingInterval.setText("60");
        txtSamplingInterval.setEnabled(false);
        //endregion

        //region IsSaveOverwrite
        swIsSaveOverwrite.setEnabled(false);
        //endregion
        //region SavaCount
        txtSavaCount.setEnabled(false);
        //endregion
        swTrip.setChecked(false);
    }
    /**
     * Copies a decoded Device into the form; null leaves the form untouched. Interval and transmit
     * power go through the index lookups, e.g. an interval of 700 selects "1s". The token field
     * gets the activity's Token, not a value from the device. An exception is logged and stops the
     * copy, leaving later fields unchanged.
     */
    public  void SetControl(Device device){
        try {
        if (device != null) {
            //region SN
            if (device.SN != null) {
                txtSN.setText(""+device.SN);
            }
            //endregion
            //region Interval
            txtInterval.setSelection(this.GetIntervalIndex(device.Interval));
            //endregion
            //region TransmitPower
            txtTransmitPower.setSelection(this.GetTransmitPowerIndex(device.TransmitPower));
            //endregion
            //region SamplingInterval
            txtSamplingInterval.setText(""+device.SamplingInterval);
            //endregion
            //region Token
            txtToken.setText(Token);
            //endregion
            //region SaveInterval
            txtSaveInterval.setText(""+device.SaveInterval);
            //endregion
            //region SaveInterval2
            txtSaveInterval2.setText(""+device.SaveInterval2);
            //endregion
            //region IsSaveOverwrite
            if(device.IsSaveOverwrite) {
                swIsSaveOverwrite.setChecked(true);
            }
            else{
                swIsSaveOverwrite.setChecked(false);
            }
            //endregion
            //region SavaCount
            txtSavaCount.setText(""+device.SavaCount);
            //endregion
            //region LT
            txtLT.setText(""+device.LT);
            //endregion
            //region HT
            txtHT.setText(""+device.HT);
            //endregion
            //region TripStatus
            if(device.TripStatus==0) {
                swTrip.setChecked(false);
            }
            else{
                swTrip.setChecked(true);
            }
            //endregion
        }
        }
        catch(Exception ex){
            Log.e("SetControl", "异常：" +ex.toString() );
        }
    }
    //endregion
    //region 方法:输入Token
    public void InputToken(){
        // Asks for the token in a dialog with a fresh EditText; the positive button stores the
        // text in Token and the negative button keeps the old value. Confirming neither reconnects
        // nor rechecks, so the new value takes effect on the next connect or service discovery.
        final EditText txtToken2 = new EditText(this);
        AlertDialog.Builder tokenDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_42).setIcon(android.R.drawable.ic_dialog_info).setView(txtToken2).setPositiveButton(R.string.lan_18, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    Token = txtToken2.getText().toString();
                } catch (Exception ex) {
                    alertDialogShow(getString(R.string.lan_43));
                }
            }
        }).setNegativeButton(R.string.lan_5, null);
        tokenDialog.show();
    }
    //endregion
    //region 方法：写入配置
    public void WirteConfig() {
        // Without an acknowledged token it toasts and disconnects. Otherwise it validates the form
        // in order and stops at the first bad field with an alert: SN empty or exactly 8
        // characters, then sampling interval, both save intervals and count as int, LT and HT as
        // double. Only then does it disable Submit, start a 30 s timeout unless a dialog is up,
        // set IsWriteConfiguring and hand the Device to the service; OnWriteConfigCallBack or the
        // timeout re-enables Submit.
        try {
            if (!IsAllowWrite) {
                Toast.makeText(DeviceTemperatureConfigActivity.this, getString(R.string.lan_51) + "!", Toast.LENGTH_SHORT).show();
                DisConnect();
            } else {

                Device newDevice = new Device();

                //region SN
                newDevice.SN = txtSN.getText().toString();
                // An empty SN passes and is sent as empty; "1234567" (7 characters) is rejected
                // while "12345678" passes.
                if (newDevice.SN != null) {
                    if (!newDevice.SN.isEmpty()) {
                        if (newDevice.SN.length() != 8) {
                            alertDialogShow(getString(R.string.lan_36));
                            return;
                        }
                    }
                }
                //endregion
                //region 默认值
                newDevice.MeasuredPower = -1000;
                newDevice.Interval = -1;
                newDevice.TransmitPower = -1000;
                //endregion
                //region Token
                newDevice.Token = Token;
                newDevice.Token = txtToken.getText().toString();
                //endregion
                //region Interval
                newDevice.Interval = GetInterval(txtInterval.getSelectedItemPosition());
                //endregion
                //region TransmitPower
                newDevice.TransmitPower = GetTransmitPower(txtTransmitPower.getSelectedItemPosition());
                //endregion
                //region SamplingInterval
                try
                {
                    // Integer.parseInt rejects empty text and decimals, e.g. "60" passes but "" or
                    // "1.5" shows the alert and returns with Submit still enabled.
                    newDevice.SamplingInterval=Integer.parseInt(txtSamplingInterval.getText().toString());
                }
                catch (Exception ex)
                {
                    alertDialogShow(getString(R.string.lan_189));
                    return;
                }
                //endregion
                //region SaveInterval和SaveInterval2
                try
                {
                    // Both fields share one alert; if the first parses and the second fails,
                    // nothing is sent.
                    newDevice.SaveInterval=Integer.parseInt(txtSaveInterval.getText().toString());
                    newDevice.SaveInterval2=Integer.parseInt(txtSaveInterval2.getText().toString());
                }
                catch (Exception ex)
                {
                    alertDialogShow(getString(R.string.lan_190));
                    return;
                }
                //endregion
                //region IsSaveOverwrite
                if(swIsSaveOverwrite.isChecked()){
                    newDevice.IsSaveOverwrite=true;
                }
                else{
                    newDevice.IsSaveOverwrite=false;
                }
                //endregion
                //region SavaCount
                try
                {
                    newDevice.SavaCount=Integer.parseInt(txtSavaCount.getText().toString());
                }
                catch (Exception ex)
                {
                    alertDialogShow(getString(R.string.lan_191));
                    return;
                }
                //endregion
                //region LT和HT
                try
                {
                    // Double.parseDouble accepts forms such as "-10.5" and "25"; a failure in
                    // either field shows the one alert and sends nothing.
                    newDevice.LT=Double.parseDouble(txtLT.getText().toString());
                    newDevice.HT=Double.parseDouble(txtHT.getText().toString());
                }
                catch (Exception ex)
                {
                    alertDialogShow(getString(R.string.lan_192));
                    return;
                }
                //endregion
                //region TripStatus
                if(swTrip.isChecked()){
                    newDevice.TripStatus=1;
                }
                else{
                    newDevice.TripStatus=0;
                }
                //endregion


                btnSubmit.setEnabled(false);
                // If a dialog is already showing, no new timeout is posted, so the earlier step's
                // timer or callback decides when the dialog closes.
                if (dialog == null) {

                    timer = new Handler();
                    timerRunnable = new Runnable() {
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                                btnSubmit.setEnabled(true);
                                Toast.makeText(DeviceTemperatureConfigActivity.this, getString(R.string.lan_37) + "!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    timer.postDelayed(timerRunnable, 30000);

                    dialog = ProgressDialog.show(this, null, getString(R.string.lan_39), true, false);
                }
                 // Set just before the write so OnWriteConfigCallBack shows its result; the catch
                 // block clears it again if the call throws.
                 IsWriteConfiguring =true;
                 ConfigurationService.WriteConfig(newDevice);
            }
        } catch (Exception ex) {
            // Any exception from building or sending ends here with an alert, Submit re-enabled
            // and the write flag cleared; a dialog or timeout started before the throw keeps
            // running.
            Log.e("DeviceTemperatureConfig", "GetConfig:" + ex.toString());
            alertDialogShow(getString(R.string.lan_40));
            btnSubmit.setEnabled(true);
             IsWriteConfiguring =false;
        }
    }
    //endregion
    //region 方法：读取GTATT配置
    public void ReadConfig() {
        // Runs on the UI thread after the token write is acknowledged. It starts a 30 s timeout
        // unless a dialog is up, then asks the service for the configuration; OnReadConfigCallBack
        // fills the form and enables Submit, or the timeout dismisses the dialog with a toast and
        // Submit stays disabled.
        if (dialog == null) {

            timer = new Handler();
            timerRunnable = new Runnable() {
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(DeviceTemperatureConfigActivity.this, getString(R.string.lan_56)+"!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            timer.postDelayed(timerRunnable, 30000);

            dialog = ProgressDialog.show(this, null, getString(R.string.lan_123), true, false);
        }
        ConfigurationService.ReadConfig();
    }
    //endregion
    //region 方法：弹窗
    public void alertDialogShow(String msg) {
        // Each call builds a new alert with a single positive button and keeps the latest one in
        // alertDialog.
        alertDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_2).setMessage(msg).setPositiveButton(R.string.lan_18, null).show();
    }
    //endregion
    //region 配置回调类
    public IConfigurationCallBack ConfigurationCallBack = new IConfigurationCallBack() {
        // Each handler that touches views or dialogs does so through runOnUiThread. The handlers
        // chain as OnConnected, OnServicesed starting the token check, OnWriteCallBack for the
        // token starting ReadConfig, OnReadConfigCallBack filling the form, then
        // OnWriteConfigCallBack after each submit; OnDisConnected resets state at any point.
        @Override
        public void OnConnected() {
            Log.i("DeviceTemperatureConfig", "ConfigurationCallBack:OnConnected");
            try {DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    // Cancels the pending connect timeout so it cannot report failure after the
                    // connection succeeded.
                    timer.removeCallbacks(timerRunnable);

                    SetConnectionState(ConnectionStatus.Connected);
                }
            });
            } catch (Exception ex) {
                Log.e("DeviceTemperatureConfig", "ConfigurationCallBack OnConnected:" + ex.toString());
            }
        }
        @Override
        public void OnDisConnected() {
            Log.i("DeviceTemperatureConfig", "ConfigurationCallBack:OnDisConnected");
            try {DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    // The null check covers a disconnect before any step created the Handler.
                    // Clearing IsAllowWrite below means a new connection must pass the token check
                    // again before WirteConfig sends anything.
                    if (timer != null) {
                        timer.removeCallbacks(timerRunnable);
                    }
                    IsAllowWrite =false;
                    IsWriteConfiguring =false;
                    Toast.makeText(DeviceTemperatureConfigActivity.this, R.string.lan_41, Toast.LENGTH_SHORT).show();
                    SetConnectionState(ConnectionStatus.DisConnected);
                }
            });
            } catch (Exception ex) {
                Log.e("DeviceTemperatureConfig", "ConfigurationCallBack OnDisConnected:" + ex.toString());
            }
        }
        @Override
        public void OnServicesed(List<BLEGattService> gattServiceList) {
            Log.i("DeviceTemperatureConfig", "ConfigurationCallBack:OnServicesed");
            try
            {
                DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The token check starts only after services are discovered; its
                        // acknowledgement arrives through OnWriteCallBack.
                        ConfigurationService.CheckToken(Token);
                    }
                });
            }
            catch (Exception ex){
                Log.e("DeviceTemperatureConfig", "ConfigurationCallBack OnServicesed:" + ex.toString());
            }
        }
        @Override
        public void OnReadCallBack(UUID characteristicUUID, byte[] readData) {

        }
        @Override
        public void OnWriteCallBack(UUID characteristicUUID) {
            try
            {
                // Only an acknowledged write to the token characteristic allows writing and starts
                // a config read; other acknowledgements are ignored here.
                if(characteristicUUID.toString().toLowerCase().equals(
                        characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString())) {
                    IsAllowWrite = true;//允许写入
                    DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ReadConfig();//读取参数
                        }
                    });
                }
            }
            catch (Exception ex){
                Log.e("DeviceTemperatureConfig", "ConfigurationCallBack OnWriteCallBack: "+ex.toString());
            }
        }
        @Override
        public void OnReceiveCallBack(UUID characteristicUUID, byte[] readData) {

        }
        @Override
        public void OnReadConfigCallBack(boolean status,HashMap<String, byte[]> hashMap) {
            Log.i("DeviceTemperatureConfig", "ConfigurationCallBack:OnReadConfigCallBack");
            try {
                // On failure only a toast is shown; the progress dialog stays until the read
                // timeout dismisses it, and Submit stays disabled.
                if(status) {
                    DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = null;
                            timer.removeCallbacks(timerRunnable);

                            // A fresh handle decodes the map of raw characteristic bytes into a
                            // Device through Set, which SetControl then shows.
                            CharacteristicHandle ch =new CharacteristicHandle(ProductType.TZ_TT3901);

                            Device temperature = ch.Set(hashMap);

                            SetControl(temperature);
                            btnSubmit.setEnabled(true);
                        }
                    });
                }
                else{
                    Toast.makeText(DeviceTemperatureConfigActivity.this, R.string.lan_56, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("DeviceTemperatureConfig", "ConfigurationCallBack OnReadConfigCallBack:" + ex.toString());
            }
        }
        @Override
        public void OnWriteConfigCallBack( boolean status) {
            DeviceTemperatureConfigActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    timer.removeCallbacks(timerRunnable);
                    btnSubmit.setEnabled(true);
                    // The result alert appears only for writes started by WirteConfig; otherwise
                    // the callback just closes the dialog and re-enables Submit. The flag is
                    // cleared either way, so a later callback shows nothing.
                    if (IsWriteConfiguring == true) {
                        if(status) {
                            alertDialogShow(getString(R.string.lan_54));
                        } else{
                            alertDialogShow(getString(R.string.lan_37));
                        }
                    }
                    IsWriteConfiguring =false;
                }
            });
        }
    };
    //endregion
    //region 方法:取得发送间隔控件索引值
    public int GetIntervalIndex(int interval){
        // Returns the first index whose value is at least the given interval, rounding up to the
        // next choice, e.g. 700 gives 3 ("1s") and 100 gives 0. Values above 10000 match nothing
        // and give 0 ("0.1s").
        int result=0;
        try
        {
            for(int i=0;i<Interval_Int.length;i++){
                if(interval<=Integer.parseInt(Interval_Int[i])) {
                    result = i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("IntervalConfig", "GetIntervalIndex"+ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得发送间隔数值
    public int GetInterval(int index){
        // Maps a spinner position to milliseconds; a position outside the array, such as -1 when
        // nothing is selected, throws inside the try, is logged and yields 500.
        int result=500;
        try
        {
            result= Integer.parseInt(Interval_Int[index]);
        }
        catch (Exception ex)
        {
            Log.e("IntervalConfig", "GetInterval"+ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得发送功率控件索引值
    public int GetTransmitPowerIndex(int value){
        // Scans the descending list for the first power not above the value, rounding down, e.g.
        // -6 gives 3 ("-8dBm") and 10 gives 0. Values below -30 match nothing and give 0 ("4dBm").
        int result=0;
        try
        {
            for(int i=0;i<TransmitPower_Int.length;i++){
                if(value>=Integer.parseInt(TransmitPower_Int[i])) {
                    result = i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPowerIndex", ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得发送功率数值
    public int GetTransmitPower(int index){
        // Maps a spinner position to dBm; a position outside the array is logged and yields -20.
        int result=-20;
        try
        {
            result= Integer.parseInt(TransmitPower_Int[index]);
        }
        catch (Exception ex)
        {
            Log.e("GetTransmitPower", ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得采样间隔控件索引值
    public int GetSamplingIntervalIndex(int value){
        // Returns the first choice at least as long as the value, e.g. 2000 gives 2 ("1h"); values
        // above 86400 keep the starting result, the last index ("1day").
        int result=SamplingInterval_Int.length-1;
        try
        {
            for(int i=0;i<SamplingInterval_Int.length;i++){
                if(value<=Integer.parseInt(SamplingInterval_Int[i])) {
                    result = i;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("SamplingInterval", "GetSamplingIntervalIndex"+ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得采样间隔数值
    public int GetSamplingInterval(int index){
        // Maps a position to its value; a position outside the array is logged and yields the
        // first entry, 60.
        int result=Integer.parseInt(SamplingInterval_Int[0]);
        try
        {
            result= Integer.parseInt(SamplingInterval_Int[index]);
        }
        catch (Exception ex)
        {
            Log.e("SamplingInterval", "GetSamplingInterval"+ex.toString());
        }
        return result;
    }
    //endregion
    //region 方法:取得String转换Int值
    private int GetStringToInt(String res){
        // Returns -1 for anything Integer.parseInt rejects, so a failed parse cannot be told apart
        // from the input "-1".
        int result=-1;
        try {
            result= Integer.parseInt(res);
        }
        catch (Exception ex){

        }
        return result;
    }
    //endregion
}
