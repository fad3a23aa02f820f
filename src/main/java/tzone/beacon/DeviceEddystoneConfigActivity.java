/*
 * Drives a single screen that connects to one beacon over Bluetooth GATT, reads its settings into
 * form fields, and writes edited settings back. Connect builds an EddystoneConfigurationService
 * wired to ConfigurationCallBack, and the calls follow in order: OnConnected, OnServicesed,
 * ReadConfig, OnReadConfigCallBack, then WirteConfig and OnWriteConfigCallBack. If the read shows
 * a token lock, the user is asked for a token, CheckToken sends it, and the token write's callback
 * starts a new read. Connect, ReadConfig and WirteConfig share one progress dialog, Handler and
 * timeout runnable, and IsConnected, IsAllowWrite and IsWriteConfiguring gate what the buttons may
 * do.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.beacon.EddystoneConfigurationService;
import com.renlato.sdk.beacon.IConfigurationCallBack;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicType;
import com.renlato.sdk.beacon.model.Eddystone.Device;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ConnectionStatus;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceEddystoneConfigActivity extends ActionBarActivity {
    /**
     * Token passed to the service when connecting and sent by WirteToken; the token dialog
     * replaces it, and a successful read copies it into the token field.
     */
    private String Token = "000000";
    public boolean IsConnected = false;							//是否已连接到配置特征
    public boolean IsAllowWrite = false;						//是否允许写入配置
    public boolean IsWriteConfiguring = false;					//是否正在写入配置
    private Button btnConntion, btnToken, btnSubmit, btnCancel;
    private TextView txtConntionState;
    private TextView labAdvancedConfiguration;
    private EditText txtRSSI, txtUrl, txtToken = null;
    private Device Eddystone;
    private Dialog alertDialog;												//Alert弹窗对象
    private Switch swToken = null;												//Token开关控件
    private Spinner txtInterval, txtTransmitPower, txtBroadcastType = null;
    private ArrayAdapter<String> adapter_Interval, adapter_TransmitPower, adapter_BroadcastType = null;
    private TableRow trBroadcastType = null;
    private CharacteristicHandle characteristicHandle;
    /**
     * Interval_Str holds the spinner labels and Interval_Int the matching millisecond values at
     * the same index, so position 3 shows "1s" and sends 1000.
     */
    public String[] Interval_Str = {"0.1s", "0.3s", "0.5s", "1s", "2s", "3s"};
    public String[] Interval_Int = {"100", "300", "500", "1000", "2000", "3000"};
    /**
     * MeasuredPower_Int, TransmitPower_Str and TransmitPower_Int share one index: position 2 is
     * "Medium", sends 0 as transmit power and fills the RSSI field with -21.
     */
    public String[] MeasuredPower_Int = {"-46", "-27", "-21", "-17"};
    public String[] TransmitPower_Str = {"Lowest", "Low", "Medium", "High"};
    public String[] TransmitPower_Int = {"-20", "-8", "0", "4"};

    /**
     * The dialog, timer and timerRunnable are shared by the connect, read and write waits. Each
     * wait creates them only when dialog is null, so a wait that starts while another is showing
     * posts no timeout of its own.
     */
    public ProgressDialog dialog = null;                        //进度等待对象
    public Handler timer = null;                                //等待倒计时对象
    public Runnable timerRunnable = null;                        //倒计时线程
    private EddystoneConfigurationService ConfigurationService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_eddystone_config);
        // Keeps the soft keyboard closed when the screen opens, even though it has several text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //初始化控件
        txtConntionState = (TextView) findViewById(R.id.txtConntionState);
        btnConntion = (Button) findViewById(R.id.btnConntion);
        txtRSSI = (EditText) findViewById(R.id.txtRSSI);
        txtUrl = (EditText) findViewById(R.id.txtUrl);
        txtToken = (EditText) findViewById(R.id.txtToken);
        labAdvancedConfiguration = (TextView) findViewById(R.id.labAdvancedConfiguration);
        swToken = (Switch) findViewById(R.id.swToken);
        txtInterval = (Spinner) findViewById(R.id.txtInterval);
        txtTransmitPower = (Spinner) findViewById(R.id.txtTransmitPower);
        txtBroadcastType = (Spinner) findViewById(R.id.txtBroadcastType);
        trBroadcastType = (TableRow) findViewById(R.id.trBroadcastType);
        btnToken = (Button) findViewById(R.id.btnToken);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        //1.连接：按键事件
        btnConntion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsConnected) { //如果已连接，执行断开操作
                    SetConnectionState(ConnectionStatus.DisConnecting);
                    DisConnect();
                } else { //如果未连接，执行连接操作
                    SetConnectionState(ConnectionStatus.Connecting);
                    Connect();
                }
            }
        });
        //2.Token：按键事件
        btnToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputToken();
            }
        });
        //3.提交：按键事件
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WirteConfig();
            }
        });
        //4.取消：按键事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //5.Token开关：状态变更事件
        swToken.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { //打开
                    txtToken.setEnabled(true);
                    txtRSSI.setEnabled(true);
                    txtInterval.setEnabled(true);
                    txtTransmitPower.setEnabled(true);
                    txtBroadcastType.setEnabled(true);
                } else { //关闭
                    txtToken.setEnabled(false);
                    txtRSSI.setEnabled(false);
                    txtInterval.setEnabled(false);
                    txtTransmitPower.setEnabled(false);
                    txtBroadcastType.setEnabled(false);
                }
            }
        });
        //建立Eddystone设备对象
        characteristicHandle = new CharacteristicHandle(ProductType.TZ_ED01);
        try {
            Eddystone = new Device();
            String val = getIntent().getExtras().getString("Device");
            Eddystone.MacAddress = val.split("\\|")[0];
            Eddystone.MeasuredPower = Integer.parseInt(val.split("\\|")[1]);
            Eddystone.Name = "";
        } catch (Exception ex) //错误关闭
        {
            Log.e("DeviceEddystoneConfig", "Connect:" + ex.toString());
            Toast.makeText(this, getString(R.string.lan_71), Toast.LENGTH_SHORT).show();
            finish();
        }
        //更新状态
        SetConnectionState(ConnectionStatus.NoConnect);
        InitControl(ProductType.TZ_ED01);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the GATT connection, or the attempt to make one, whenever the screen leaves the
        // foreground, so returning requires a new connect.
        if (ConfigurationService != null) //退出时，如果已连接或正在连接，执行断开操作
            DisConnect();
        //更新状态
        SetConnectionState(ConnectionStatus.DisConnected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_eddystone_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings menu item is consumed here and does nothing else.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 连接操作
     */
    public void Connect() {
        // A new service object is created on every call, even when a progress dialog from an
        // earlier wait is still up and no new timeout is posted.
        try {
            //显示进度条对话框
            if (dialog == null) {
                // The timeout checks IsConnected when it fires. If OnConnected has not arrived by
                // then, it shows the connect error, sets DisConnected and releases the service.
                timer = new Handler();
                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss(); //隐藏进度条对话框
                            dialog = null;
                            if (!IsConnected) {
                                //显示错误提示
                                Toast.makeText(DeviceEddystoneConfigActivity.this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
                                SetConnectionState(ConnectionStatus.DisConnected);
                                DisConnect();
                            }
                        }
                    }
                };
                // After 10 s with no OnConnected, the dialog closes, the attempt is released and
                // the screen shows disconnected. OnConnected cancels this runnable.
                timer.postDelayed(timerRunnable, 10000);
                // The dialog is not cancelable (last argument false), so only a callback or the
                // timeout can close it.
                dialog = ProgressDialog.show(DeviceEddystoneConfigActivity.this, null, getString(R.string.lan_26), true, false);
            }
            //获取Adapter对象并建立配置连接
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The token is given to the service when it is created. After a later change in
            // InputToken it reaches the device through CheckToken.
            ConfigurationService = new EddystoneConfigurationService(bluetoothAdapter, DeviceEddystoneConfigActivity.this, Eddystone.MacAddress, Token, ConfigurationCallBack);
        } catch (Exception ex) //错误关闭
        {
            // Any failure while creating the dialog or the service closes the screen instead of
            // leaving it half connected.
            Log.e("DeviceEddystoneConfig", "Connect:" + ex.toString());
            //显示错误提示
            Toast.makeText(this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
            finish(); //关闭窗口
        }
    }

    /**
     * 断开操作
     */
    public void DisConnect() {
        // Nulling the field after Complete lets onPause and later calls tell that no service is
        // held, and a second call does nothing.
        if (ConfigurationService != null) {
            ConfigurationService.Complete(); //释放配置连接对象
            ConfigurationService = null;
        }
    }


    /**
     * 设置连接状态
     *
     * @param state: 连接状态
     */
    public void SetConnectionState(ConnectionStatus state) {
        String strConntionState = state.toString();
        // IsConnected is true only for Connected; Connecting, DisConnecting, DisConnected and
        // NoConnect all clear it.
        if (state == ConnectionStatus.Connected)
            IsConnected = true;
        else
            IsConnected = false;
        // Connected leaves submit as it was, because submit is enabled only after a successful
        // configuration read. Every other state disables it.
        if (state == ConnectionStatus.Connecting) {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_26);
            btnSubmit.setEnabled(false);
        } else if (state == ConnectionStatus.Connected) {
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_27);
        } else {
            // Every state other than Connecting and Connected, including DisConnecting, also
            // resets the advanced controls through SetControl(null).
            txtConntionState.setText(strConntionState);
            btnConntion.setText(R.string.lan_28);
            btnSubmit.setEnabled(false);
            SetControl(null);
        }
    }

    /**
     * Locks every advanced field, fills the three spinners from the label arrays and hides the
     * broadcast-type row until a read reports that type.
     */
    public void InitControl(ProductType type) {
        swToken.setEnabled(false);
        labAdvancedConfiguration.setText(R.string.lan_25);
        txtToken.setEnabled(false);
        txtToken.setText("000000");
        txtRSSI.setEnabled(false);
        txtInterval.setEnabled(false);
        txtTransmitPower.setEnabled(false);
        txtBroadcastType.setEnabled(false);
        adapter_Interval = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Interval_Str);
        adapter_Interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtInterval.setAdapter(adapter_Interval);
        adapter_TransmitPower = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TransmitPower_Str);
        adapter_TransmitPower.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtTransmitPower.setAdapter(adapter_TransmitPower);
        // The position in this spinner is sent as BroadcastType, so Ibeacon is 0 and Eddystone URL
        // is 1.
        adapter_BroadcastType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Ibeacon", "Eddystone URL"});
        adapter_BroadcastType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txtBroadcastType.setAdapter(adapter_BroadcastType);
        trBroadcastType.setVisibility(View.GONE);
        // While the switch is on, picking a transmit power also fills the RSSI field from
        // MeasuredPower_Int at the same index; for example, "High" (3) writes -17. Any error in
        // the listener is ignored.
        txtTransmitPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                try {
                    if (swToken.isChecked())
                        txtRSSI.setText(MeasuredPower_Int[position].toString());
                } catch (Exception ex) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * 设置控件状态
     *
     * @param device: 基站参数对象
     */
    public void SetControl(Device device) {
        // With a device, the fields are filled from the read values; with null, only the token
        // switch is turned off and locked, and the other fields keep their values.
        try {
            //判断基站参数是否可用
            if (device != null) {
                //1.更新Url
                txtUrl.setText(device.Url + "");
                //2.开放Token开关
                swToken.setEnabled(true);
                // Enabling the switch does not check it, so the advanced fields stay disabled
                // until the user turns it on.
                labAdvancedConfiguration.setText(R.string.lan_30);
                //3.更新Interval
                txtInterval.setSelection(GetIntervalIndex(device.Interval));
                //4.更新TransmitPower
                txtTransmitPower.setSelection(GetTransmitPowerIndex(device.TransmitPower));
                //5.更新MeasuredPower
                txtRSSI.setText("" + device.MeasuredPower);
                // The row is only shown and never hidden here. Once shown, it stays visible for
                // later reads on this screen; it shows Ibeacon (0) when the device broadcasts that,
                // else Eddystone URL (1).
                if (device.IsBroadcastType) {
                    trBroadcastType.setVisibility(View.VISIBLE);
                    txtBroadcastType.setSelection(device.BroadcastType == 0 ? 0 : 1);
                }
                // Shows the token in effect for this session, which is the one given when
                // connecting or later in the dialog.
                txtToken.setText(Token);
            } else {
                // Unchecking the switch fires its listener, which disables the token, RSSI and
                // spinner fields again.
                swToken.setChecked(false);
                swToken.setEnabled(false);  //锁定
                labAdvancedConfiguration.setText(R.string.lan_25);
            }
        } catch (Exception ex) {
            Log.e("SetControl", "异常：" + ex.toString());
        }
    }

    /**
     * 输入Token事件
     */
    public void InputToken() {
        //弹窗输入界面
        final EditText txtToken = new EditText(this);
        // The local EditText hides the txtToken field, so the dialog reads its own input box and
        // not the form's token field.
        new AlertDialog.Builder(this).setTitle(R.string.lan_42)
                .setIcon(android.R.drawable.ic_dialog_info).setView(txtToken)
                .setPositiveButton(R.string.lan_18, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The token is stored even when not connected, so the next Connect passes
                        // it to the service. When connected, it is also sent right away.
                        try {
                            //设置Token
                            Token = txtToken.getText().toString();
                            //如果已连接
                            if (IsConnected)
                                WirteToken(); //写入Token
                        } catch (Exception ex) {
                            alertDialogShow(getString(R.string.lan_43));
                        }
                    }
                }).setNegativeButton(R.string.lan_5, null).show();
    }

    /**
     * 写入Token
     */
    public void WirteToken() {
        try {
            // A failure is only logged. When a token write succeeds, OnWriteCallBack starts a new
            // read, which decides whether writing is allowed.
            ConfigurationService.CheckToken(Token); //输入新Token
        } catch (Exception ex) {
            Log.e("DeviceEddystoneConfig", "WirteToken:" + ex.toString());
        }
    }

    /**
     * 更新基站配置
     */
    public void WirteConfig() {
        try {
            // Writing is refused until a read has reported the device as unlocked. A refused
            // submit also releases the connection, and OnDisConnected then resets the screen.
            if (!IsAllowWrite) {
                //显示错误提示
                Toast.makeText(this, getString(R.string.lan_51) + "!", Toast.LENGTH_SHORT).show();
                DisConnect();
            } else {
                //实例化配置对象
                Device newDevice = new Device();
                //实例化基础数据
                newDevice.Url = txtUrl.getText().toString().replace(" ", ""); //去掉Url空格
                // These preset values stay in the object unless the switch is on. With it off,
                // only the URL, with every space removed (for example "a b" becomes "ab"), and the
                // session token are taken from the screen.
                newDevice.Token = Token;
                newDevice.MeasuredPower = -1000;
                newDevice.Interval = -1;
                newDevice.TransmitPower = -1000;
                newDevice.BroadcastType = -1;
                if (swToken.isChecked()) //如果Token锁为打开，写入高级参数
                {
                    newDevice.Token = txtToken.getText().toString();
                    // A non-numeric RSSI text throws here, before the dialog is shown, and goes to
                    // the catch, which shows the error alert and re-enables submit.
                    newDevice.MeasuredPower = Integer.parseInt(txtRSSI.getText().toString());
                    newDevice.Interval = GetInterval(txtInterval.getSelectedItemPosition());
                    newDevice.TransmitPower = GetTransmitPower(txtTransmitPower.getSelectedItemPosition());
                    // BroadcastType is filled only when a read has shown the row. Otherwise it
                    // keeps its preset value.
                    if (txtBroadcastType.getVisibility() == View.VISIBLE)
                        newDevice.BroadcastType = txtBroadcastType.getSelectedItemPosition();
                }
                // Submit stays disabled until OnWriteConfigCallBack, the 30 s timeout or the catch
                // turns it back on.
                btnSubmit.setEnabled(false);        //提交按钮不可点击
                //显示进度条对话框
                if (dialog == null) {
                    timer = new Handler();
                    timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss(); //隐藏进度条对话框
                                dialog = null;
                                btnSubmit.setEnabled(true);        //提交按钮可点击
                                //显示错误提示
                                Toast.makeText(DeviceEddystoneConfigActivity.this, getString(R.string.lan_37) + "!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // If no write result arrives within 30 s, the dialog closes, submit is enabled
                    // again and a failure toast is shown. IsWriteConfiguring stays true, so a late
                    // result still shows its alert.
                    timer.postDelayed(timerRunnable, 30000);
                    dialog = ProgressDialog.show(DeviceEddystoneConfigActivity.this, null, getString(R.string.lan_39), true, false);
                }
                //设置正在更新配置
                IsWriteConfiguring = true;
                //写入配置信息
                ConfigurationService.WriteConfig(newDevice);
            }
        } catch (Exception ex) {
            // Only a failure inside WirteConfig's own try is reported here. A result that comes
            // back false arrives through OnWriteConfigCallBack.
            Log.e("DeviceEddystoneConfig", "GetConfig:" + ex.toString());
            alertDialogShow(getString(R.string.lan_40));
            btnSubmit.setEnabled(true);        //提交按钮可点击
            IsWriteConfiguring = false;
        }
    }

    /**
     * 读取基站配置
     */
    public void ReadConfig() {
        // Called from callbacks after service discovery and after a token write. The 30 s timeout
        // only closes the dialog and shows a toast; it neither disconnects nor changes
        // IsAllowWrite.
        if (dialog == null) {
            timer = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss(); //隐藏进度条对话框
                        dialog = null;
                        //显示错误提示
                        Toast.makeText(DeviceEddystoneConfigActivity.this, getString(R.string.lan_56) + "!" + getString(R.string.lan_32) + ":" + getString(R.string.lan_38), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            timer.postDelayed(timerRunnable, 30000);
            dialog = ProgressDialog.show(DeviceEddystoneConfigActivity.this, null, getString(R.string.lan_123), true, false);
        }
        // The result arrives in OnReadConfigCallBack, which cancels this timeout.
        ConfigurationService.ReadConfig();
    }

    /**
     * 弹窗提示方法
     *
     * @param msg: 待显示的字符串
     */
    public void alertDialogShow(String msg) {
        // Keeps a reference to the shown dialog in alertDialog.
        alertDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_2)
                .setMessage(msg).setPositiveButton(R.string.lan_18, null).show();
    }

    /**
     * 扫描发射功率转换为下标
     *
     * @param value: 扫描Transmit Power值
     * @return 下标
     */
    public int GetTransmitPowerIndex(int value) {
        try {
            // Returns the first index whose power is at least the given value, so the value is
            // rounded up to the next level: -10 gives 1 (-8) and -20 gives 0.
            for (int i = 0; i < TransmitPower_Int.length; i++) {
                if (Integer.parseInt(TransmitPower_Int[i]) >= value) {
                    return i;
                }
            }
            // A value above the highest level (4) finds no match and falls back to index 0, the
            // lowest level.
            return 0;
        } catch (Exception ex) {
            Log.e("GetTransmitPowerIndex", ex.toString());
            return 0;
        }
    }

    /**
     * 发射功率下标获取值
     *
     * @param index: 下标
     * @return 发射功率值
     */
    public int GetTransmitPower(int index) {
        // An index outside the array, such as -1 when nothing is selected, is caught and -27 is
        // returned.
        int tp = -27;
        try {
            tp = Integer.parseInt(TransmitPower_Int[index]);
        } catch (Exception ex) {
            Log.e("GetTransmitPower", ex.toString());
        }
        return tp;
    }

    /**
     * 扫描间隔转换为下标
     *
     * @param value: 扫描间隔值
     * @return 下标
     */
    public int GetIntervalIndex(int value) {
        try {
            // Rounds up in the same way: 400 gives index 2 (500 ms), and anything above 3000 falls
            // back to index 0.
            for (int i = 0; i < Interval_Int.length; i++) {
                if (Integer.parseInt(Interval_Int[i]) >= value) {
                    return i;
                }
            }
            return 0;
        } catch (Exception ex) {
            Log.e("IntervalConfig", "GetIntervalIndex" + ex.toString());
            return 0;
        }
    }

    /**
     * 扫描间隔下标获取值
     *
     * @param index: 下标
     * @return 扫描间隔值
     */
    public int GetInterval(int index) {
        // 500 is returned when the index is outside Interval_Int.
        int interval = 500;
        try {
            interval = Integer.parseInt(Interval_Int[index]);
        } catch (Exception ex) {
            Log.e("IntervalConfig", "GetInterval" + ex.toString());
        }
        return interval;
    }

    /**
     * 声明配置事件对象
     */
    public IConfigurationCallBack ConfigurationCallBack = new IConfigurationCallBack() {
        /**
         * 已连接Gatt
         */
        @Override
        public void OnConnected() {
            // Each handler posts its UI work with runOnUiThread because it changes views, the
            // shared dialog and the timer fields.
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnConnected");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //隐藏进度条对话框
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        dialog = null;
                        // Cancelling the timeout here keeps the connect timer from later
                        // disconnecting a link that has succeeded. It relies on timer having been
                        // created by Connect.
                        timer.removeCallbacks(timerRunnable);
                        SetConnectionState(ConnectionStatus.Connected);
                    }
                });
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnConnected:" + ex.toString());
            }
        }

        /**
         * 已断开Gatt
         */
        @Override
        public void OnDisConnected() {
            // Clears both write flags, so after a reconnect no write is allowed until a new read,
            // and no late write result shows an alert.
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnDisConnected");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //隐藏进度条对话框
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        dialog = null;
                        if (timer != null) timer.removeCallbacks(timerRunnable);
                        IsAllowWrite = false;
                        IsWriteConfiguring = false;
                        Toast.makeText(DeviceEddystoneConfigActivity.this, R.string.lan_41, Toast.LENGTH_SHORT).show();
                        SetConnectionState(ConnectionStatus.DisConnected);
                    }
                });
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnDisConnected:" + ex.toString());
            }
        }

        /**
         * 发现Gatt
         *
         * @param services: 服务的集合
         */
        @Override
        public void OnServicesed(List<BLEGattService> services) {
            // Reading starts only after service discovery, because the configuration is read
            // through the discovered GATT services.
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnServicesed");
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReadConfig();
                    }
                });
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnServicesed:" + ex.toString());
            }
        }

        /**
         * 已读取Gatt数据
         *
         * @param uuid: 读取到的特征
         * @param data: 读取到的数据
         */
        @Override
        public void OnReadCallBack(UUID uuid, byte[] data) {
        }

        /**
         * 已写入Gatt数据
         *
         * @param uuid: 写入的特征
         */
        @Override
        public void OnWriteCallBack(UUID uuid) {
            // Only a write to the Token characteristic matters here. The incoming UUID is
            // lowercased before it is compared with the handle's UUID string, and writes to any
            // other characteristic are ignored.
            try {
                if (uuid.toString().toLowerCase().equals(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The new read shows whether the token unlocked the device and sets
                            // IsAllowWrite from that.
                            ReadConfig();
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnWriteCallBack: " + ex.toString());
            }
        }

        /**
         * 已收到Gatt广播数据
         *
         * @param uuid: 接收的特征
         * @param data: 接收的数据
         */
        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] data) {
        }

        /**
         * 已读取基站参数数据
         *
         * @param status:        读取状态
         * @param characteristic: 读取到的特征数据
         */
        @Override
        public void OnReadConfigCallBack(boolean status, HashMap<String, byte[]> characteristic) {
            // A successful read cancels the read timeout, rebuilds a Device from the raw
            // characteristic map and refreshes the form.
            Log.i("DeviceEddystoneConfig", "ConfigurationCallBack:OnReadConfigCallBack");
            try {
                // On a failed read only a toast is shown. The progress dialog stays until the read
                // timeout closes it.
                if (status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss(); //隐藏进度条对话框
                            }
                            dialog = null;
                            timer.removeCallbacks(timerRunnable);
                            //更新当前基站设置数据
                            Device device = new CharacteristicHandle(ProductType.TZ_ED01).Set(characteristic);
                            //判断是否Token锁
                            if (!device.isLock) { //如果没有Token锁，开放提交权限
                                IsAllowWrite = true;
                            } else {
                                IsAllowWrite = false;
                                InputToken();
                            }
                            //更新当前控件显示
                            SetControl(device);
                            btnSubmit.setEnabled(true);        //提交按钮可点击
                        }
                    });
                } else {
                    //显示提示
                    Toast.makeText(DeviceEddystoneConfigActivity.this, R.string.lan_56, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("DeviceEddystoneConfig", "ConfigurationCallBack OnReadConfigCallBack:" + ex.toString());
            }
        }

        /**
         * 已写入基站参数数据
         *
         * @param status: 写入状态
         */
        @Override
        public void OnWriteConfigCallBack(final boolean status) {
            // Every write result closes the dialog, cancels the timeout and re-enables submit. The
            // alert appears only while IsWriteConfiguring is set, which is then cleared.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //隐藏进度条对话框
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    dialog = null;
                    timer.removeCallbacks(timerRunnable);
                    btnSubmit.setEnabled(true);        //提交按钮可点击
                    if (IsWriteConfiguring) {
                        if (status) {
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


}
