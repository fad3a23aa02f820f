/*
 * Lets a user connect to one beacon over Bluetooth LE, unlock it with an access token, read its
 * settings into a form and write edited settings back. The device comes in through the intent
 * extra "Device" as "mac|measuredPower". Connect builds an IbeaconConfigurationService with the
 * current Token and ConfigurationCallBack. The callbacks then run the steps in order: connected,
 * token check, token write acknowledged, read config, form filled, submit enabled, write config,
 * result shown. The connect, read and write steps share one ProgressDialog and one Handler with
 * its timeout runnable, and each step arms them only when no dialog is already open.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.beacon.IConfigurationCallBack;
import com.renlato.sdk.beacon.IbeaconConfigurationService;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicHandle;
import com.renlato.sdk.beacon.model.IBeacon.CharacteristicType;
import com.renlato.sdk.beacon.model.IBeacon.Device;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ConnectionStatus;
import com.renlato.sdk.bluetooth_framework.common.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Ibeacon配置Activity
 */
public class DeviceIbeaconConfigActivity extends ActionBarActivity {

    /// <summary>
    /// 配置服务
    /// </summary>
    private IbeaconConfigurationService ConfigurationService;
    /// <summary>
    /// 默认Token
    /// </summary>
    private String Token = "000000";
    /// <summary>
    /// 当前设置设备
    /// </summary>
    private Device Ibeacon;
    /// <summary>
    /// Ibeacon特征值
    /// </summary>
    private CharacteristicHandle characteristicHandle;
    /// <summary>
    /// 是否连接
    /// </summary>
    public boolean IsConnected = false;
    /// <summary>
    /// 特征值是否可以接收
    /// </summary>
    public boolean IsAllowWrite = false;
    /// <summary>
    /// 是否在修改配置
    /// </summary>
    public boolean IsWriteConfiguring = false;
    /// <summary>
    /// 间隔时间
    /// </summary>
    public String[] Interval_Str = new String[]{"0.1s", "0.3s", "0.5s", "1s", "2s", "3s"};
    /**
     * Parallel to Interval_Str: entry i holds the millisecond value for label i, e.g. index 3 "1s"
     * is "1000". The values rise from 100 to 3000, and GetIntervalIndex depends on that ascending
     * order.
     */
    public String[] Interval_Int = new String[]{"100", "300", "500", "1000", "2000", "3000"};
    /// <summary>
    /// 发射功率
    /// </summary>
    public String[] TransmitPower_Str = new String[]{"4dBm", "0dBm", "-4dBm", "-8dBm", "-12dBm", "-16dBm", "-20dBm",};
    /**
     * Parallel to TransmitPower_Str, seven entries each, e.g. index 2 "-4dBm" is "-4". The values
     * fall from 4 to -20, and GetTransmitPowerIndex depends on that descending order.
     */
    public String[] TransmitPower_Int = new String[]{"4", "0", "-4", "-8", "-12", "-16", "-20"};
    /// <summary>
    /// 设备等待框
    /// </summary>
    public ProgressDialog dialog = null;
    /// <summary>
    /// 设备等待计时器
    /// </summary>
    public Handler timer = null;
    /// <summary>
    /// 设备等待计时器Run
    /// </summary>
    public Runnable timerRunnable = null;
    /// <summary>
    /// 配置回调
    /// </summary>
    public IConfigurationCallBack ConfigurationCallBack = new IConfigurationCallBack() {
        // The service calls these methods off the UI thread, so each one that touches views or the
        // dialog posts its work through runOnUiThread. On connect, the connect dialog is closed
        // and its 10 s timeout is cancelled, so the timer runnable cannot later report a failure.
        // The state then becomes Connected and the token is sent.
        @Override
        public void OnConnected() {
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnConnected");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = null;
                        timer.removeCallbacks(timerRunnable);
                        SetConnectionState(ConnectionStatus.Connected);
                        // Sends the token currently held in Token, which InputToken may have
                        // changed since Connect. OnWriteCallBack treats a write on the token
                        // characteristic as the signal to go on to reading the configuration.
                        ConfigurationService.CheckToken(Token);
                    }
                });
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnConnected:" + ex.toString());
            }

        }

        // Clearing IsAllowWrite means WirteConfig refuses to submit until a new connection has
        // passed the token step again. Clearing IsWriteConfiguring means a late write result shows
        // no dialog. SetConnectionState(DisConnected) also disables submit and resets the advanced
        // section.
        @Override
        public void OnDisConnected() {
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnDisConnected");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = null;
                        if (timer != null) {
                            timer.removeCallbacks(timerRunnable);
                        }
                        IsAllowWrite = false;
                        IsWriteConfiguring = false;
                        Toast.makeText(DeviceIbeaconConfigActivity.this, R.string.lan_41, Toast.LENGTH_SHORT).show();
                        SetConnectionState(ConnectionStatus.DisConnected);
                    }
                });
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnDisConnected:" + ex.toString());
            }
        }

        // The token is sent again once services are reported, so a connection can send CheckToken
        // twice: once here and once from OnConnected.
        @Override
        public void OnServicesed(List<BLEGattService> gatt) {
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnServicesed");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConfigurationService.CheckToken(Token);
                    }
                });

            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnServicesed:" + ex.toString());
            }
        }

        // This screen does not use raw characteristic reads or notifications. The configuration
        // arrives whole through OnReadConfigCallBack.
        @Override
        public void OnReadCallBack(UUID identifier, byte[] Data) {

        }

        // Only a write on the token characteristic matters here. It sets IsAllowWrite and starts
        // ReadConfig on the UI thread, and writes to any other characteristic are ignored.
        @Override
        public void OnWriteCallBack(UUID identifier) {
            try {
                // UUID.toString already yields lowercase hex, so lowercasing the incoming UUID
                // makes both sides compare in lowercase.
                if (identifier.toString().toLowerCase().equals(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString())) {
                    // Set before ReadConfig is posted. WirteConfig reads this flag to decide
                    // whether a submit may go ahead.
                    IsAllowWrite = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReadConfig();
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnWriteCallBack: " + ex.toString());
            }
        }

        @Override
        public void OnReceiveCallBack(UUID identifier, byte[] Data) {

        }

        // On success, the byte-array map is turned into a Device by a fresh CharacteristicHandle
        // for the same product type. The form is filled and submit is enabled, and this is the
        // only place that enables submit after a connect. On failure only a toast is shown; the
        // read dialog and its 30 s timer stay and are closed by ReadConfig's timeout runnable.
        @Override
        public void OnReadConfigCallBack(boolean Status, final HashMap<String, byte[]> Datas) {
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnReadConfigCallBack");
            try {
                if (Status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            dialog = null;
                            timer.removeCallbacks(timerRunnable);
                            // The keys and byte layout of Datas are interpreted by
                            // CharacteristicHandle.Set. This screen only consumes the resulting
                            // Device fields.
                            Device ibeacon = new CharacteristicHandle(ProductType.TZ_BC01).Set(Datas);
                            SetControl(ibeacon);
                            btnSubmit.setEnabled(true);
                        }
                    });
                } else {
                    Toast.makeText(DeviceIbeaconConfigActivity.this, R.string.lan_56, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnReadConfigCallBack:" + ex.toString());
            }
        }

        // Whatever the outcome, the dialog is closed, the timeout is cancelled and submit is
        // enabled again. The success or failure dialog appears only when IsWriteConfiguring is
        // still true, so a result arriving after OnDisConnected reset the flag stays silent. The
        // flag is then cleared for the next submit.
        @Override
        public void OnWriteConfigCallBack(final boolean Status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    timer.removeCallbacks(timerRunnable);
                    btnSubmit.setEnabled(true);
                    if (IsWriteConfiguring) {
                        if (Status) {
                            alertDialogShow(getString(R.string.lan_54));
                        } else {
                            alertDialogShow(getString(R.string.lan_37));
                        }
                    }
                    IsWriteConfiguring = false;
                }
            });
        }
    };
    /// <summary>
    /// 连接状态
    /// </summary>
    private TextView txtConntionState;
    /// <summary>
    /// 链接按钮
    /// </summary>
    private Button btnConntion;
    /// <summary>
    /// UUID
    /// </summary>
    private EditText txtUUID;
    /// <summary>
    /// Marjor
    /// </summary>
    private EditText txtMarjor;
    /// <summary>
    /// Minor
    /// </summary>
    private EditText txtMinor;
    /// <summary>
    /// RSSI@1m
    /// </summary>
    private EditText txtRSSI;
    /// <summary>
    /// 新Token
    /// </summary>
    private EditText txtToken;
    /// <summary>
    /// 高级配置
    /// </summary>
    private TextView labAdvancedConfiguration;
    /// <summary>
    /// 是否修改Token
    /// </summary>
    private Switch swToken;
    /// <summary>
    /// 间隔时间
    /// </summary>
    private Spinner txtInterval;
    /// <summary>
    /// 发射功率
    /// </summary>
    private Spinner txtTransmitPower;
    /// <summary>
    /// 机器号
    /// </summary>
    private EditText txtSN;
    /// <summary>
    /// 广播类型
    /// </summary>
    private Spinner txtBroadcastType;
    /// <summary>
    /// 广播类型表格行
    /// </summary>
    private TableRow trBroadcastType;
    /// <summary>
    /// 设置Token
    /// </summary>
    private Button btnToken;
    /// <summary>
    /// 提交设置
    /// </summary>
    private Button btnSubmit;
    /// <summary>
    /// 退出页面
    /// </summary>
    private Button btnCancel;
    /// <summary>
    /// 广播类型Adapter
    /// </summary>
    private ArrayAdapter<String> adapter_BroadcastType;
    /// <summary>
    /// 间隔时间Adapter
    /// </summary>
    private ArrayAdapter<String> adapter_Interval;
    /// <summary>
    /// 发射功率Adapter
    /// </summary>
    private ArrayAdapter<String> adapter_TransmitPower;
    /// <summary>
    /// 弹出框
    /// </summary>
    private Dialog alertDialog;

    /**
     * Builds the form and wires its listeners, then parses the intent. The state is set to
     * NoConnect before InitControl, and the token prompt opens immediately, so a token can be
     * chosen before the first connect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ibeacon_config);
        //不触发弹出键盘状态
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        txtConntionState = (TextView) findViewById(R.id.txtConntionState);
        btnConntion = (Button) findViewById(R.id.btnConntion);
        txtUUID = (EditText) findViewById(R.id.txtUUID);
        txtMarjor = (EditText) findViewById(R.id.txtMarjor);
        txtMinor = (EditText) findViewById(R.id.txtMinor);
        txtRSSI = (EditText) findViewById(R.id.txtRSSI);
        txtToken = (EditText) findViewById(R.id.txtToken);
        labAdvancedConfiguration = (TextView) findViewById(R.id.labAdvancedConfiguration);
        swToken = (Switch) findViewById(R.id.swToken);
        txtInterval = (Spinner) findViewById(R.id.txtInterval);
        txtTransmitPower = (Spinner) findViewById(R.id.txtTransmitPower);
        txtSN = (EditText) findViewById(R.id.txtSN);
        txtBroadcastType = (Spinner) findViewById(R.id.txtBroadcastType);
        trBroadcastType = (TableRow) findViewById(R.id.trBroadcastType);
        btnToken = (Button) findViewById(R.id.btnToken);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        ///设置事件
        /// <summary>
        /// 连接事件
        /// </summary>
        btnConntion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IsConnected is true only in the Connected state, so the same button connects
                // from any other state and disconnects once connected.
                if (IsConnected) {
                    SetConnectionState(ConnectionStatus.DisConnecting);
                    DisConnect();
                } else {
                    SetConnectionState(ConnectionStatus.Connecting);
                    Connect();
                }
            }
        });

        /// <summary>
        /// 设置Token事件
        /// </summary>
        btnToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputToken();
            }
        });

        /// <summary>
        /// 提交配置事件
        /// </summary>
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WirteConfig();
            }
        });

        /// <summary>
        /// 退出页面事件
        /// </summary>
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /// <summary>
        /// Token开关状态改变事件
        /// </summary>
        swToken.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch unlocks the advanced fields, which WirteConfig reads only while the
                // switch is on. txtSN ends disabled in both branches, so the serial number is
                // display-only here, though its text is still sent on submit.
                if (isChecked) {
                    txtToken.setEnabled(true);
                    txtRSSI.setEnabled(true);
                    txtInterval.setEnabled(true);
                    txtTransmitPower.setEnabled(true);
                    txtSN.setEnabled(true);
                    txtSN.setEnabled(false);
                    txtBroadcastType.setEnabled(true);
                } else {
                    txtToken.setEnabled(false);
                    txtRSSI.setEnabled(false);
                    txtInterval.setEnabled(false);
                    txtTransmitPower.setEnabled(false);
                    txtSN.setEnabled(false);
                    txtBroadcastType.setEnabled(false);
                }
            }
        });
        //设置变量
        characteristicHandle = new CharacteristicHandle(ProductType.TZ_BC01);
        //反序列化-接收界面传过来的数据
        try {
            Ibeacon = new Device();
            // Example: "<mac>|-59" gives MacAddress "<mac>" and MeasuredPower -59. A missing
            // extra, a value with no "|" or a non-numeric power throws, and the activity is told
            // to finish; finish does not leave onCreate, so the remaining setup still runs.
            String val = getIntent().getExtras().getString("Device");
            Ibeacon.MacAddress = val.split("\\|")[0];
            Ibeacon.MeasuredPower = Integer.parseInt(val.split("\\|")[1]);
            Ibeacon.Name = "";
        } catch (Exception ex) {
            Log.e("DeviceEddystoneConfig", "Connect:" + ex.toString());
            Toast.makeText(this, getString(R.string.lan_71), Toast.LENGTH_SHORT).show();
            this.finish();
        }
        // NoConnect falls into the final branch of SetConnectionState, which disables submit and
        // calls SetControl(null) to lock the advanced section.
        SetConnectionState(ConnectionStatus.NoConnect);
        InitControl(ProductType.TZ_BC01);
        // If the prompt is cancelled, Token keeps its default of "000000".
        InputToken();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always drops the BLE connection, or the attempt to make one. The
        // state is forced to DisConnected whether or not a connection existed.
        if (ConfigurationService != null) {
            DisConnect();
        }
        SetConnectionState(ConnectionStatus.DisConnected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_ibeacon_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /// <summary>
    /// 蓝牙连接
    /// </summary>
    public void Connect() {
        // The connection itself is asynchronous; its outcome arrives through ConfigurationCallBack
        // or the 10 s timer. If a dialog is already open, no new timer is armed, but a new service
        // is still created. Any exception here ends the activity.
        try {
            if (dialog == null) {
                timer = new Handler();
                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                            if (!IsConnected) {
                                Toast.makeText(DeviceIbeaconConfigActivity.this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
                                SetConnectionState(ConnectionStatus.DisConnected);
                                DisConnect();
                            }
                        }
                    }
                };
                // The connect attempt times out after 10 s. The runnable only reports failure, and
                // releases the attempt, if the dialog is still open and the state never reached
                // Connected.
                timer.postDelayed(timerRunnable, 1000 * 10);
                // Indeterminate and not cancelable, so the user cannot interact until OnConnected,
                // OnDisConnected or the timeout dismisses it.
                dialog = ProgressDialog.show(this, null, getString(R.string.lan_26), true, false);
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A new service is created on every connect. DisConnect, on leaving, on a timeout or
            // from the button, sets the old one to null.
            ConfigurationService = new IbeaconConfigurationService(bluetoothAdapter, this, Ibeacon.MacAddress, Token, ConfigurationCallBack);
        } catch (Exception ex) {
            Log.e("DeviceEddystoneConfig", "Connect:" + ex.toString());
            Toast.makeText(this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    /// <summary>
    /// 断开连接
    /// </summary>
    public void DisConnect() {
        // Complete ends the service session. Setting the field to null makes repeat calls do
        // nothing and lets onPause skip the call when nothing is open.
        if (ConfigurationService != null) {
            ConfigurationService.Complete();
            ConfigurationService = null;
        }
    }

    /// <summary>
    /// 设置连接状态
    /// </summary>
    /// <param name="state">状态</param>
    public void SetConnectionState(ConnectionStatus state) {
        //指定状态字符串的值
        String strConntionState = state.toString();
        //指定状态放在变量中
        if (state == ConnectionStatus.Connected) {
            // Connecting and DisConnecting also count as not connected here, which is what the
            // connect button's toggle relies on.
            IsConnected = true;
        } else {
            IsConnected = false;
        }
        //判断连接状态
        if (state == ConnectionStatus.Connecting) {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_26);
            btnSubmit.setEnabled(false);
        } else if (state == ConnectionStatus.Connected) {
            // Submit stays disabled on Connected. It is enabled only after OnReadConfigCallBack
            // receives a successful read.
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_27);
        } else {
            // Covers NoConnect, DisConnected and DisConnecting. UUID, Major, Minor and SN keep
            // their text, but the switch is unchecked and locked through SetControl(null), which
            // also disables the advanced fields through the switch listener.
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_28);
            btnSubmit.setEnabled(false);
            SetControl(null);
        }
    }

    /// <summary>
    /// 初始化控件
    /// </summary>
    /// <param name="productType">产品类型</param>
    public void InitControl(ProductType productType) {
        // Sets the form's state before any read: every advanced field is locked, the token field
        // shows "000000" and RSSI shows -70 until real values arrive.
        labAdvancedConfiguration.setText(R.string.lan_25);
        swToken.setEnabled(false);
        txtToken.setEnabled(false);
        txtToken.setText("000000");
        txtRSSI.setEnabled(false);
        txtRSSI.setText("-70");
        txtInterval.setEnabled(false);
        txtTransmitPower.setEnabled(false);
        txtSN.setEnabled(false);
        txtBroadcastType.setEnabled(false);

        // The adapters take the _Str arrays, so a spinner position equals the index into the
        // matching _Int array used by GetInterval and GetTransmitPower.
        adapter_Interval = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Interval_Str);
        adapter_Interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtInterval.setAdapter(adapter_Interval);

        adapter_TransmitPower = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TransmitPower_Str);
        adapter_TransmitPower.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtTransmitPower.setAdapter(adapter_TransmitPower);

        // Position 0 is Ibeacon and 1 is Eddystone URL. WirteConfig sends the position itself as
        // BroadcastType, and the row stays hidden until a read device reports IsBroadcastType.
        adapter_BroadcastType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Ibeacon", "Eddystone URL"});
        adapter_BroadcastType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtBroadcastType.setAdapter(adapter_BroadcastType);
        trBroadcastType.setVisibility(View.GONE);
    }

    /// <summary>
    /// 设置控件值
    /// </summary>
    /// <param name="device">设备参数</param>
    public void SetControl(Device device) {
        // Called with a read device to fill the form, or with null to lock the advanced section
        // again. Any exception is only logged, so a bad field can leave the form partly filled.
        try {
            if (device != null) {
                txtUUID.setText(device.UUID);
                txtMarjor.setText(device.Major + "");
                txtMinor.setText(device.Minor + "");
                // When the device has no serial number, the previous text stays in txtSN.
                if (device.SN != null) {
                    txtSN.setText(device.SN + "");
                }

                // The switch becomes usable only once real values are shown, so advanced settings
                // cannot be sent from the defaults set by InitControl.
                swToken.setEnabled(true);
                labAdvancedConfiguration.setText(R.string.lan_30);
                txtRSSI.setText(device.MeasuredPower + "");
                // Device values that are not exactly in the tables snap to a nearby entry; see
                // GetIntervalIndex and GetTransmitPowerIndex.
                txtInterval.setSelection(GetIntervalIndex(device.Interval));
                txtTransmitPower.setSelection(GetTransmitPowerIndex(device.TransmitPower));

                // Eddystone URL (1) shows when the device broadcasts that, else Ibeacon (0).
                if (device.IsBroadcastType) {
                    trBroadcastType.setVisibility(View.VISIBLE);
                    txtBroadcastType.setSelection(device.BroadcastType == 1 ? 1 : 0);
                }
                // Pre-fills the new-token field with the token in use, so leaving it unchanged
                // writes the same token back.
                txtToken.setText(Token);
            } else {
                // Unchecking a checked switch fires its listener, which disables the advanced
                // fields; a switch that is already unchecked fires nothing.
                swToken.setChecked(false);
                swToken.setEnabled(false);
                labAdvancedConfiguration.setText(R.string.lan_25);
            }
        } catch (Exception ex) {
            Log.e("SetControl", "异常：" + ex.toString());
        }
    }

    /// <summary>
    /// 弹出Token设置框
    /// </summary>
    public void InputToken() {
        // A fresh EditText is built on every call. Token changes only on the positive button, and
        // any text is accepted, including an empty string. Cancel keeps the previous value.
        final EditText txtToken2 = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.lan_42).setIcon(
                android.R.drawable.ic_dialog_info).setView(
                txtToken2).setPositiveButton(R.string.lan_18,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Token = txtToken2.getText().toString();
                        } catch (Exception ex) {
                            alertDialogShow(getString(R.string.lan_43));
                        }
                    }
                }).setNegativeButton(R.string.lan_5, null).show();
    }

    /// <summary>
    /// 写入配置参数
    /// </summary>
    public void WirteConfig() {
        // Without an accepted token, nothing is sent and the connection is dropped. Otherwise a
        // Device is built from the form, validated, and handed to the service under a 30 s
        // timeout.
        try {
            if (!IsAllowWrite) {
                Toast.makeText(this, getString(R.string.lan_51) + "!", Toast.LENGTH_SHORT).show();
                DisConnect();
            } else {
                Device newDevice = new Device();
                newDevice.UUID = txtUUID.getText().toString();
                newDevice.Major = GetStringToInt(txtMarjor.getText().toString());
                newDevice.Minor = GetStringToInt(txtMinor.getText().toString());
                newDevice.SN = txtSN.getText().toString();
                // With the switch off, these placeholder values and the current Token go out in
                // place of the advanced fields. With it on, they are replaced below.
                newDevice.MeasuredPower = -1000;
                newDevice.Interval = -1;
                newDevice.TransmitPower = -1000;
                newDevice.Token = Token;
                if (swToken.isChecked()) {
                    newDevice.Token = txtToken.getText().toString();
                    newDevice.MeasuredPower = GetStringToInt(txtRSSI.getText().toString());
                    newDevice.Interval = GetInterval(txtInterval.getSelectedItemPosition());
                    newDevice.TransmitPower = GetTransmitPower(txtTransmitPower.getSelectedItemPosition());
                    // The row is visible only when the read device reported IsBroadcastType.
                    // Otherwise BroadcastType keeps the Device default.
                    if (txtBroadcastType.getVisibility() == View.VISIBLE) {
                        newDevice.BroadcastType = txtBroadcastType.getSelectedItemPosition();
                    }
                }
                //验证出错机制
                if (newDevice.Major > 65535 || newDevice.Minor > 65535 || newDevice.Major < 0 || newDevice.Minor < 0) {
                    alertDialogShow(getString(R.string.lan_33));
                    return;
                }

                // A standard UUID of 36 characters in 8-4-4-4-12 form loses 4 hyphens and passes
                // with 32. The hex check below then rejects any non-hex character.
                if (newDevice.UUID.replace("-", "").length() != 32) {
                    alertDialogShow(getString(R.string.lan_34));
                    return;
                }

                if (!StringUtil.IsHexString(newDevice.UUID.replace("-", ""))) {
                    alertDialogShow(getString(R.string.lan_35));
                    return;
                }

                // A serial number may be left empty; otherwise it must be exactly 12 characters.
                if (newDevice.SN != null && (!newDevice.SN.isEmpty() && newDevice.SN.length() != 12)) {
                    alertDialogShow(getString(R.string.lan_36));
                    return;
                }

                // Re-enabled by OnWriteConfigCallBack, by the timeout runnable or by the catch
                // block below, so a double submit cannot start two writes.
                btnSubmit.setEnabled(false);

                // If a dialog is still open, for example from a pending read, the write reuses it
                // and its existing timer instead of arming a 30 s one.
                if (dialog == null) {
                    timer = new Handler();
                    timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                dialog = null;
                                btnSubmit.setEnabled(true);
                                Toast.makeText(DeviceIbeaconConfigActivity.this, getString(R.string.lan_37) + "!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    timer.postDelayed(timerRunnable, 1000 * 30);
                    dialog = ProgressDialog.show(this, null, getString(R.string.lan_39), true, false);
                }

                // Set before the call, so OnWriteConfigCallBack knows this write came from the
                // user and shows its result.
                IsWriteConfiguring = true;
                ConfigurationService.WriteConfig(newDevice);
            }

        } catch (Exception ex) {
            // A failure here, including a null ConfigurationService after a disconnect, restores
            // submit and clears the write flag so the next attempt starts fresh.
            Log.e("DeviceEddystoneConfig", "GetConfig:" + ex.toString());
            alertDialogShow(getString(R.string.lan_40));
            btnSubmit.setEnabled(true);
            IsWriteConfiguring = false;
        }
    }

    /// <summary>
    /// 读取配置参数
    /// </summary>
    public void ReadConfig() {
        // Runs after the token write is acknowledged. The 30 s timeout only closes the dialog and
        // shows a toast, and the form stays locked until a read succeeds.
        if (dialog == null) {
            timer = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(DeviceIbeaconConfigActivity.this, getString(R.string.lan_56) + "!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            timer.postDelayed(timerRunnable, 1000 * 30);
            dialog = ProgressDialog.show(this, null, getString(R.string.lan_123), true, false);
        }
        ConfigurationService.ReadConfig();
    }

    /// <summary>
    /// 弹出提示框
    /// </summary>
    /// <param name="msg">消息内容</param>
    public void alertDialogShow(String msg) {
        // Each call replaces the stored reference. The dialog has a single button with no action
        // beyond closing.
        alertDialog =
                new AlertDialog.Builder(this).setTitle(R.string.lan_2).setMessage(msg).setPositiveButton(R.string.lan_18, null).
                        show();
    }

    /// <summary>
    /// 获得输出功率选择项
    /// </summary>
    /// <param name="value">输出功率值</param>
    /// <returns>输出功率枚举项</returns>
    public int GetTransmitPowerIndex(int value) {
        //判断值以获取发射功率的枚举值
        try {
            // Scans the descending table for the first power not above value, which rounds down to
            // the next step. For example, 2 gives index 1 (0 dBm), -6 gives index 3 (-8 dBm) and 5
            // gives 0. A value below -20, such as -30, matches nothing and falls back to index 0
            // (4 dBm).
            for (int i = 0; i < TransmitPower_Int.length; i++) {
                if (value >= Integer.parseInt(TransmitPower_Int[i])) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Log.e("GetTransmitPowerIndex", ex.toString());
        }
        return 0;
    }

    /// <summary>
    /// 获得输出功率
    /// </summary>
    /// <param name="index">输出项</param>
    /// <returns>输出功率</returns>
    public int GetTransmitPower(int index) {
        // An invalid index, such as -1 from a spinner with no selection, throws inside the try and
        // leaves the fallback of -20.
        int transmitPower = -20;
        try {
            transmitPower = Integer.parseInt(TransmitPower_Int[index]);
        } catch (Exception ex) {
            Log.e("GetTransmitPower", ex.toString());
        }
        return transmitPower;
    }

    /// <summary>
    /// 获得广播时间间隔选择项
    /// </summary>
    /// <param name="value">广播时间</param>
    /// <returns>广播时间枚举项</returns>
    public int GetIntervalIndex(int value) {
        try {
            // Scans the ascending table for the first interval not below value, which rounds up.
            // For example, 250 gives index 1 (300 ms) and 1000 gives 3. A value above 3000, such
            // as 5000, matches nothing and falls back to index 0 (100 ms).
            for (int i = 0; i < Interval_Int.length; i++) {
                if (value <= Integer.parseInt(Interval_Int[i])) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Log.e("IntervalConfig", "GetIntervalIndex" + ex.toString());
        }
        return 0;
    }

    /// <summary>
    /// 获得广播时间间隔
    /// </summary>
    /// <param name="index">广播时间项</param>
    /// <returns>广播时间</returns>
    public int GetInterval(int index) {
        // An invalid index throws inside the try and leaves the fallback of 500 ms.
        int Interval = 500;
        try {
            Interval = Integer.parseInt(Interval_Int[index]);
        } catch (Exception ex) {
            Log.e("IntervalConfig", "GetInterval" + ex.toString());
        }
        return Interval;
    }

    /// <summary>
    /// 获得Int值
    /// </summary>
    /// <param name="res">字符串值</param>
    /// <returns>Int值</returns>
    private int GetStringToInt(String res) {
        // Text outside the int range, such as "99999999999", also fails to parse and gives -1.
        int value = -1;
        try {
            // Empty or non-numeric text gives -1, which WirteConfig's range check refuses.
            value = Integer.parseInt(res);
        } catch (Exception ex) {
        }
        return value;
    }
}
