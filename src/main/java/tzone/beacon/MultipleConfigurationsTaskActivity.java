/*
 * Runs a batch task over beacons of one kind: it scans, lists the devices found, and on request
 * starts or stops the list adapter, which was given the template from the previous screen.
 * onCreate parses "BleType|template" and initialises LocalBluetoothServer with
 * _LocalBluetoothCallBack. It then creates the one adapter matching BleType (1 for Eddystone,
 * anything else for iBeacon). Scan results reach Add through the callback, which filters them and
 * appends them on the UI thread. While scanning is on, a Timer restarts the scan every 500 ms. The
 * two buttons keep scanning and running from overlapping, and the save button writes the listed
 * devices to a text file.
 */
package tzone.beacon;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.beacon.model.DeviceBase;
import com.renlato.sdk.beacon.model.IBeacon.Device;
import com.renlato.sdk.beacon.model.ProtocolType;
import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.base.ILocalBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.common.FileUtil;
import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 批量配置任务
 */
public class MultipleConfigurationsTaskActivity extends ListActivity {

    //region 页面控件定义
    private ImageView btnBack;
    private TextView txtActivityTitle;

    private ImageView btnSave;
    private LinearLayout btnRunOrStop;
    private LinearLayout btnScan;

    private ImageView imgRunOrStop;
    private ImageView imgScan;
    //endregion

    //region 类成员定义

    //region 传递进来的业务参数
    private int BleType;
    /**
     * Template text taken from the part after the first '|' of the "Config" extra; handed to the
     * adapter through SetTemp.
     */
    private String JsonTemp;
    //endregion

    //region 运行参数
    private boolean _IsInit=false;
    /**
     * Set by TaskRun and cleared by TaskClose. While true, the scan button is refused and onResume
     * does not restart scanning.
     */
    private boolean _IsRun=false;
    /**
     * Set by StartScan and cleared by StopScan. While true, the run/stop button is refused.
     */
    private boolean _IsScan=false;
    /**
     * StartScan only scans once Init on this server has succeeded, which _IsInit records.
     */
    private LocalBluetoothServer _LocalBluetoothServer;

    //region 列表数据
    private ListView_MultipleConfigurationsEddystoneAdapter _ListView_EnddystonAdapter;
    /**
     * Only the adapter matching BleType is ever created. The other stays null, which is why every
     * use below checks for null.
     */
    private ListView_MultipleConfigurationsIBeaconAdapter _ListView_IbeaconAdapter;

    //endregion

    //定时扫描
    private Timer _Timer;
    //endregion
    //endregion

    //region 类方法定义
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_configurations_task);

        //region 页面控件事件
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);
        btnSave = (ImageView) findViewById(R.id.btnSave);
        btnRunOrStop = (LinearLayout) findViewById(R.id.btnRunOrStop);
        btnScan=(LinearLayout) findViewById(R.id.btnScan);
        imgRunOrStop = (ImageView) findViewById(R.id.imgRunOrStop);
        imgScan = (ImageView) findViewById(R.id.imgScan);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Writes one line per listed device: "MAC  URL" for Eddystone, or "MAC  SN  Major  Minor"
        // for iBeacon, with two spaces between fields.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //region 将列表的所有元素数据生成字符串，写入文件
                    String FileName=getString(R.string.lan_76)+"_"+ FileUtil.GetFileName();
                    String res = "";
                    if (BleType == 1) {
                        // If the adapter for this BleType was never created, for example because
                        // Init failed, getCount throws. The outer catch then shows the failure
                        // toast.
                        for (int i = 0; i < _ListView_EnddystonAdapter.getCount(); i++) {
                            try {
                                // A failing item is skipped by the empty catch, so one bad entry
                                // does not stop the export.
                                res += _ListView_EnddystonAdapter.items.get(i).MacAddress + "  " + _ListView_EnddystonAdapter.items.get(i).Url + "\n";
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        for (int i = 0; i < _ListView_IbeaconAdapter.getCount(); i++) {
                            try {
                                res += _ListView_IbeaconAdapter.items.get(i).MacAddress + "  " + _ListView_IbeaconAdapter.items.get(i).SN + "  " + _ListView_IbeaconAdapter.items.get(i).Major + "  " + _ListView_IbeaconAdapter.items.get(i).Minor + "\n";
                            } catch (Exception e) {
                            }
                        }
                    }
                    //endregion

                    if(FileUtil.isExistSDCard()) {
                        //获取文件路径
                        String resutlUrl = FileUtil.Write(res, FileName, FileUtil.getResourceFolderPath());
                        // Write returns the written path. An empty string is treated as a failed
                        // write.
                        if (!resutlUrl.equals("")) {
                            Toast.makeText(MultipleConfigurationsTaskActivity.this, getString(R.string.lan_12) + "!" + getString(R.string.lan_13) + ":" + resutlUrl, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(MultipleConfigurationsTaskActivity.this, R.string.lan_14, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(MultipleConfigurationsTaskActivity.this,getString(R.string.lan_14)+"!"+getString(R.string.lan_15), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex){
                    Toast.makeText(MultipleConfigurationsTaskActivity.this,getString(R.string.lan_14)+"!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnRunOrStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Run/stop is refused while scanning, and the scan button below is refused while
                // running, so the two never overlap.
                if(_IsScan==true){
                    Toast.makeText(MultipleConfigurationsTaskActivity.this, getString(R.string.lan_134), Toast.LENGTH_SHORT).show();
                }else {
                    //region Run or Stop

                    if (_IsRun == true) {
                        TaskClose();
                    } else {
                        TaskRun();
                    }
                    //endregion
                }
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_IsRun==true){
                    Toast.makeText(MultipleConfigurationsTaskActivity.this, getString(R.string.lan_135), Toast.LENGTH_SHORT).show();
                }else {
                    //region Run or Stop

                    if (_IsScan == true) {
                        StopScan();
                    } else {

                        //region 清空列表
                        if (_ListView_EnddystonAdapter != null) {
                            _ListView_EnddystonAdapter.Clear();
                            _ListView_EnddystonAdapter.notifyDataSetChanged();
                        }
                        if (_ListView_IbeaconAdapter != null) {
                            _ListView_IbeaconAdapter.Clear();
                            _ListView_IbeaconAdapter.notifyDataSetChanged();
                        }
                        //endregion

                        StartScan();
                    }
                    //endregion
                }
            }
        });
        //endregion

        //region 获取参数
        try {
            // Expects "BleType|template". Example: "1|{...}" selects the Eddystone adapter.
            String configType= getIntent().getExtras().getString("Config") ;
            BleType=Integer.parseInt(configType.split("\\|")[0]);
            JsonTemp=configType.split("\\|")[1];
        } catch (Exception ex) {
            Log.e("MultConfigTask","onCreate:"+ex.toString());
            Toast.makeText(this,getString(R.string.lan_58), Toast.LENGTH_SHORT).show();
            finish();
        }
        //endregion

        //region 初始化蓝牙引擎
        try
        {
            if(_LocalBluetoothServer ==null){
                _LocalBluetoothServer =new LocalBluetoothServer();
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetooth_Adapter = bluetoothManager.getAdapter();
            // Init reports success. On failure _IsInit stays false, no adapter is created, and
            // StartScan does nothing.
            if(_LocalBluetoothServer.Init(bluetooth_Adapter, _LocalBluetoothCallBack)){
                _IsInit = true;
                // Only the adapter matching BleType is created, and it receives the template.
                if(BleType==1){
                    if(_ListView_EnddystonAdapter==null){
                        _ListView_EnddystonAdapter =new ListView_MultipleConfigurationsEddystoneAdapter(this);
                        setListAdapter(_ListView_EnddystonAdapter);
                        _ListView_EnddystonAdapter.SetTemp(JsonTemp);
                    }
                }else{
                    if(_ListView_IbeaconAdapter==null){
                        _ListView_IbeaconAdapter=new ListView_MultipleConfigurationsIBeaconAdapter(this);
                        setListAdapter(_ListView_IbeaconAdapter);
                        _ListView_IbeaconAdapter.SetTemp(JsonTemp);
                    }
                }
            }else{
                _IsInit = false;
                Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            Toast.makeText(this, getString(R.string.lan_122), Toast.LENGTH_SHORT).show();
        }
        //endregion
    }

    @Override
    protected void onResume() {
        super.onResume();;
        // Scanning restarts on every resume unless the task runs, and stops on every pause, so no
        // scan runs while the screen is hidden.
        if (!_IsRun)
            StartScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StopScan cancels _Timer. If no scan ever started, _Timer is null, the cancel throws, and
        // StopScan's catch logs it.
        StopScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_multiple_configurations_task, menu);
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
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * region 自定义方法
     */

    public void StartScan(){
        try {

            // Without a successful Init nothing happens here and _IsScan stays false.
            if(_IsInit){

                //region 开始搜索
                _IsScan=true;
                Toast.makeText(this, getString(R.string.lan_136), Toast.LENGTH_SHORT).show();
                txtActivityTitle.setText(R.string.lan_136);
                imgScan.setImageResource(R.mipmap.remove);
                _LocalBluetoothServer.StartScan();
                //endregion

                //定时任务
                _Timer=new Timer();
                TimerTask  task=new TimerTask(){
                    @Override
                    public void run() {
                        //1s后开始，每隔0.5s重新开始扫描
                        _LocalBluetoothServer.StartScan();
                    }
                };
                _Timer.schedule(task, 1000,500);

            }
        } catch (Exception ex) {
            Log.e("home","onResume:"+ex.toString());
        }
    }

    public void StopScan(){
        try {
            // The flag and the UI are reset before the timer and the server are touched. If
            // _Timer.cancel() throws, the server's StopScan is skipped and only the log records
            // it.
            _IsScan=false;
            Toast.makeText(this, getString(R.string.lan_137), Toast.LENGTH_SHORT).show();
            imgScan.setImageResource(R.mipmap.find);
            txtActivityTitle.setText(R.string.lan_137);

            //定时任务停止
            _Timer.cancel();

            _LocalBluetoothServer.StopScan();
        } catch (Exception ex) {
            Log.e("home","onPause:"+ex.toString());
        }
    }

    /**
     * Decodes a raw scan result into DeviceBase, then into an iBeacon or Eddystone device
     * according to its protocol type. Only a device of the kind chosen by BleType is handed to the
     * existing adapter. OnEntered and OnUpdate both call this, so a device seen again is passed to
     * the adapter again.
     */
    public void  Add(BLE ble){
        try {
            DeviceBase deviceBase=new DeviceBase();
            deviceBase.fromScanData(ble);

            Device ibeacon=null;
            com.renlato.sdk.beacon.model.Eddystone.Device eddystone=null;

            if(deviceBase.DeviceProtocolType== ProtocolType.IBeacon){
                ibeacon=new Device();
                ibeacon.fromScanData(deviceBase);
                // An iBeacon whose SN is null or not exactly 12 characters is dropped and never
                // listed.
                if(ibeacon.SN==null || ibeacon.SN.length()!=12)
                {
                    ibeacon=null;
                }
            }else if(deviceBase.DeviceProtocolType== ProtocolType.Eddystone){
                eddystone=new com.renlato.sdk.beacon.model.Eddystone.Device();
                eddystone.fromScanData(deviceBase);
            }

            // A device of the other protocol stays null for this BleType and is ignored.
            if(BleType==1){
                if(_ListView_EnddystonAdapter!=null){
                    if(eddystone!=null) {
                        _ListView_EnddystonAdapter.Add(eddystone);
                        _ListView_EnddystonAdapter.notifyDataSetChanged();
                    }
                }
            }else{
                if(_ListView_IbeaconAdapter!=null){
                    if(ibeacon!=null) {
                        _ListView_IbeaconAdapter.Add(ibeacon);
                        _ListView_IbeaconAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 任务开始
     */
    public void TaskRun(){
        // Marks the task as running and calls Start on whichever adapter exists. The scan button
        // is refused from now until TaskClose.
        try {
            _IsRun=true;
            Toast.makeText(this, getString(R.string.lan_77), Toast.LENGTH_SHORT).show();
            imgRunOrStop.setImageResource(R.mipmap.stop);
            txtActivityTitle.setText(R.string.lan_77);

            if(_ListView_EnddystonAdapter!=null){
                _ListView_EnddystonAdapter.Start();
            }

            if(_ListView_IbeaconAdapter!=null){
                _ListView_IbeaconAdapter.Start();
            }
        } catch (Exception ex) {
            Log.e("home","TaskRun:"+ex.toString());
        }
    }

    /**
     * 任务结束
     */
    public void TaskClose(){
        // Clears the running flag and calls Stop on whichever adapter exists. After this, scanning
        // may be started again.
        try {
            _IsRun=false;
            Toast.makeText(this, getString(R.string.lan_65), Toast.LENGTH_SHORT).show();
            imgRunOrStop.setImageResource(R.mipmap.run);
            txtActivityTitle.setText(R.string.lan_65);

            if(_ListView_EnddystonAdapter!=null){
                _ListView_EnddystonAdapter.Stop();
            }

            if(_ListView_IbeaconAdapter!=null){
                _ListView_IbeaconAdapter.Stop();
            }
        } catch (Exception ex) {
            Log.e("home","TaskRun:"+ex.toString());
        }
    }


    /**
     * endregion
     */
    //endregion

    //region 事件定义

    //region 蓝牙引擎的回调函数事件
    public ILocalBluetoothCallBack _LocalBluetoothCallBack =new ILocalBluetoothCallBack()
    {
        @Override
        public void OnEntered(final BLE ble) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Add(ble);
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void OnUpdate(final BLE ble) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Add(ble);
                    }
                });
            } catch (Exception e) {
            }
        }

        // Exits are ignored, so a device stays listed after it leaves range until the next scan
        // clears the list.
        @Override
        public void OnExited(BLE ble) {

        }

        @Override
        public void OnScanComplete() {

        }
    };
    //endregion

    //endregion

}
