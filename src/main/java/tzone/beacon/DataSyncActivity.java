/*
 * Runs a Bluetooth sync session with one sensor device: it connects, checks a user-entered token,
 * pulls the device's stored records into memory, appends them to a per-day tab-separated file and
 * uploads them to an HTTP server in batches. Connect builds a DataService and hands it
 * DataCallBack, whose events form a chain: services found, token written, record count read, then
 * SyncData(true) starts the record stream. Three loops started in onCreate share the flags and the
 * two buffers. One ends a sync after 10 seconds without records, one writes Buffer_Device to file
 * every 500 ms, and one runs the server check and upload on the UI thread every second. Each
 * received record goes into both buffers, and each buffer keeps its own index of how many entries
 * have been consumed.
 */
package tzone.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.common.DateUtil;
import com.renlato.sdk.bluetooth_framework.common.FileUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.sensor.DataService;
import com.renlato.sdk.sensor.IDataCallBack;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DataSyncActivity extends Activity
{
	/**
	 * Null until the first Connect; SyncData checks it for null, and the callbacks that use it
	 * only fire after it exists.
	 */
	private DataService ConfigurationService;
	private ImageView btnBack;
	private TextView txtTitle;
	private ImageView btnConnect;
	private TextView txt11, txt12;
	private TextView txt21, txt22;
	private Button btnSync, btnUpload;
	/**
	 * Built from the intent extra in onCreate; MacAddress picks the device to connect to, and SN
	 * names the title, the output folder and the upload ID.
	 */
	private Device Temperature;
	/**
	 * Sent to the device by CheckToken once services are discovered; InputToken replaces it with
	 * the text the user types.
	 */
	private String Token = "000000";
	//是否正在通讯
	private boolean IsRunning = false;
	//是否已连接设备
	private boolean IsConnected_Device = false;
	//是否已连接服务器
	private boolean IsConnected_Server = false;
	//是否允许写入(即设备是否已通过Token验证)
	public boolean IsAllowWrite = false;
	//是否允许上传
	public boolean IsAllowUpload = false;
	//是否正在同步
    private boolean IsSync_Device = false;
    /**
     * Recomputed by Upload on every upload tick: true only while a batch is pending and uploading
     * is allowed; SetControl shows it.
     */
    private boolean IsSync_Server = false;
    //是否同步成功
    private boolean isSynchronizationSuccessfully = false;
    //是否同步异常
    private boolean isSynchronizationError = false;
    //是否保存成功
    private boolean isSaveSuccessfully = false;
  	//已同步总条数
  	private int ReadSyncCount = 0;
  	//最后活动时间
 	public Date LastActiveTime = new Date();
 	
	//同步缓冲集合
    private List<Device> Buffer_Device = new ArrayList<Device>();
    //同步缓冲集合当前指针(已保存完成的)
    private int Buffer_Device_Index = 0;
    //同步缓冲集合(用于上传到服务器)
    private List<Device> Buffer_Server = new ArrayList<Device>();
    //同步缓冲集合当前指针(已上传完成的)
    private int Buffer_Server_Index = 0;

	/**
	 * Non-null while a connect attempt is pending, so Connect schedules only one timeout per
	 * attempt.
	 */
	public ProgressDialog dialog = null;
	public Handler timer = null;
	public Runnable timerRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and set after it, which is why
        // these three calls are in this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_data_sync);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_datasync);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        btnBack = (ImageView)findViewById(R.id.btnBack);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        btnConnect = (ImageView)findViewById(R.id.btnConnect);
        txt11 = (TextView)findViewById(R.id.txt11);
        txt12 = (TextView)findViewById(R.id.txt12);
        txt21 = (TextView)findViewById(R.id.txt21);
        txt22 = (TextView)findViewById(R.id.txt22);
        btnSync = (Button)findViewById(R.id.btnSync);
        btnUpload = (Button)findViewById(R.id.btnUpload);
        
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Leaving is refused while a device sync or an upload is flagged, so the loops and
				// the open file are not cut off mid-task.
				if (IsSync_Device || IsSync_Server) 
				{
					alertDialogShow("Please close the task");
				}
				else
				{
					finish();
				}
			}
        });
        
        btnConnect.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				InputToken();
			}
        });
        
        btnSync.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				SyncData(true);
			}
        });
 
        // Only toggles permission; the upload loop sends batches while IsAllowUpload is true, so a
        // second press stops new batches but not one already sent.
        btnUpload.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if (IsAllowUpload) 
				{
					IsAllowUpload = false;
				}
				else
				{
					IsAllowUpload = true;
				}
			}
        });
        
        try 
		{
        	Temperature = new Device();
			// The extra is split on '|' as MAC, power and serial number, for example "mac|-59|sn";
			// a missing extra, fewer than three parts or a non-numeric power throws and the
			// activity is closed.
			String val = getIntent().getExtras().getString("Device");
			Temperature.MacAddress = val.split("\\|")[0];
			Temperature.MeasuredPower = Integer.parseInt(val.split("\\|")[1]);	
			Temperature.Name = "";
			Temperature.SN = val.split("\\|")[2];
			txtTitle.setText(Temperature.SN);
		} 
		catch (Exception ex) 
		{
			Log.e("DataSyncActivity", "Connect:" + ex.toString());
			Toast.makeText(DataSyncActivity.this, getString(R.string.lan_71), Toast.LENGTH_SHORT).show();  
			finish();
		}
        
        SetControl();
        IsRunning = true;
        
        //创建线程1:与设备间通讯
     	new Thread(new Runnable()
     	{
     		public void run() 
     		{
     			// Runs until onDestroy clears IsRunning, and only acts while a sync has neither
     			// succeeded nor failed.
     			while(IsRunning)
     			{
    	         	try {
                 		if (isSynchronizationSuccessfully == false 
                       			&& isSynchronizationError == false) 
                       	{
                       		Date now = new Date();
                       		// Whole seconds since the last record, by integer division: 10.9 s
                       		// counts as 10, so the device must be idle for at least 11 s before
                       		// the branch below runs.
                       		long s = (now.getTime() - LastActiveTime.getTime()) / 1000;
                       		if (IsSync_Device && s > 10) 
                       		{
                       			// Success needs a known count and every record received: with
                       			// ReadSyncCount 120, a buffer of 120 succeeds, while 95 is an
                       			// error that disconnects and shows a dialog.
                       			if (ReadSyncCount > 0 && Buffer_Device.size() >= ReadSyncCount)
                       			{
                       				isSynchronizationSuccessfully = true;
                       			}
                       			else
                       			{
                       				isSynchronizationError = true;
                       				runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											ConfigurationService.Complete();
                     						SetControl();
                     						alertDialogShow("Synchronization is error!");
										}
									});
                       			}
								
								// SyncData(false) calls StopSync only after success, and clears
								// IsSync_Device only while connected; when the device is gone its
								// guard skips, so the next line clears the flag instead.
								SyncData(false);
                        		if (IsConnected_Device == false) 
                        		{
                        			IsSync_Device = false;
								}
							}
                       	}
                         	
                         Thread.sleep(1000);
    				} 
                 	catch (Exception e) 
                 	{
     				}
     			}	
     		}
     	}).start();
     	
     	//创建线程2:同步缓存集合数据到本地硬盘
      	new Thread(new Runnable()
      	{
      		public void run() 
      		{
      			while(IsRunning)
      			{
     	         	try {
                  		// Runs until one session's save is marked done; SaveExecl is called first
                  		// so the last records reach the file before completion is checked.
                  		if (isSaveSuccessfully == false) 
                  		{
                  			SaveExecl();
                  			
                  			// Completion needs both a successful sync and every buffered record
                  			// written, for example 120 received and Buffer_Device_Index at 120.
                  			if (isSynchronizationSuccessfully 
                  					&& Buffer_Device.size() == Buffer_Device_Index)
                         	{
                  				isSaveSuccessfully = true;
                  				
                  				runOnUiThread(new Runnable()
  								{
  									@Override
  									public void run() 
  									{
  										SetControl();
                       					alertDialogShow("Synchronization is completed!");
  									}
  								});
                  				
             					// Flushing and closing here puts the session's rows on disk;
             					// nothing else closes the file except onDestroy.
             					if (writer != null) 
             					{
             						writer.flush();
             						writer.close();
								}
             					if (outStream != null) 
             					{
             						outStream.close();
								}
                         	}
						}
                          	
                          Thread.sleep(500);
     				} 
                  	catch (Exception e) 
                  	{
      				}
      			}	
      		}
      	}).start();
        
        //创建线程3:云上传
      	new Thread(new Runnable()
      	{
      		public void run() 
      		{
      			while(IsRunning)
      			{
     	         	try {
     	         		// Posted to the UI thread because SetControl changes views; the HTTP
     	         		// requests inside only start work and return without waiting for the
     	         		// server.
     	         		runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								Cloud_CheckNet();
		                  		Upload();
		                  		SetControl();
							}
						});
                  		
                  		Thread.sleep(1000);
     				} 
                  	catch (Exception e) 
                  	{
      				}
      			}	
      		}
      	}).start();
    }
    
    public void alertDialogShow(String msg) 
	{
		// Kept in the alertDialog field; each call replaces the field with the newest dialog.
		alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.lan_2)
        .setMessage(msg)
        .setPositiveButton(R.string.lan_18, null)
        .show();
	}
    
    public void InputToken()
    {
    	// The typed text becomes Token and is only sent to the device after Connect has found its
    	// services.
    	final EditText txtToken = new EditText(this);  
    	new AlertDialog.Builder(this)  
            .setTitle(R.string.lan_42)  
            .setIcon(android.R.drawable.ic_dialog_info)  
            .setView(txtToken)  
            .setPositiveButton(R.string.lan_18, new DialogInterface.OnClickListener()
            {
            	@Override
    			public void onClick(DialogInterface arg0, int arg1) 
            	{
            		try
            		{
            			Token = txtToken.getText().toString();
            			
            			runOnUiThread(new Runnable()
                		{
    						@Override
    						public void run() 
    						{
    	                		Connect();
    						}
    					});
            		}
            		catch(Exception ex)
            		{
            			alertDialogShow(getString(R.string.lan_43));
            		}
            	}  
            })  
            .setNegativeButton(R.string.lan_5, null)  
            .show();  
    }
    
    /**
	 * 初始化系统控件
	 */
	public void SetControl()
	{
		try
		{
			// Labels are reset to their idle text first, then replaced below when connected or
			// busy.
			btnSync.setText(getString(R.string.lan_161));
			btnUpload.setText(getString(R.string.lan_175));
			
			if (IsConnected_Device == false) 
			{
				txt11.setText("1、" + getString(R.string.lan_176) + "：" + getString(R.string.lan_177));
			}
			else
			{
				txt11.setText("1、" + getString(R.string.lan_176) + "：" + getString(R.string.lan_178));
				if (IsSync_Device) 
				{
					txt11.setText("1、" + getString(R.string.lan_176) + "：" + getString(R.string.lan_179));
					btnSync.setText(getString(R.string.lan_188));
				}
			}
			if (IsConnected_Server == false) 
			{
				txt12.setText("2、" + getString(R.string.lan_181) + "：" + getString(R.string.lan_177));
			}
			else
			{
				txt12.setText("2、" + getString(R.string.lan_181) + "：" + getString(R.string.lan_178));
				if (IsSync_Server) 
				{
					txt12.setText("2、" + getString(R.string.lan_181) + "：" + getString(R.string.lan_182));
					btnUpload.setText(getString(R.string.lan_183));
				}
			}
			// Shows received records against the device's count, for example "40/120" partway
			// through a sync.
			txt21.setText("1、" + getString(R.string.lan_161) + "：" + Buffer_Device.size() + "/" + ReadSyncCount);
			// Shows records not yet accepted by the server: 120 buffered with index 30 shows 90.
			txt22.setText("2、" + getString(R.string.lan_184) + "：" + (Buffer_Server.size() - Buffer_Server_Index));
			
			// isSynchronizationSuccessfully is reset only in SyncData(true), so after a successful
			// sync this button stays disabled for the rest of the activity.
			if (IsConnected_Device && IsAllowWrite && IsSync_Device == false 
					&& isSynchronizationSuccessfully == false) 
			{
				btnSync.setEnabled(true);
			}
			else
			{
				btnSync.setEnabled(false);
			}
			
			// Upload is offered only after a successful sync with records still waiting and the
			// server reachable.
			if (IsConnected_Server && isSynchronizationSuccessfully 
					&& (Buffer_Server.size() - Buffer_Server_Index) > 0) 
			{
				btnUpload.setEnabled(true);
			}
			else
			{
				btnUpload.setEnabled(false);
			}
		}
		catch(Exception ex)
		{
			 Log.e("InitControl", "异常：" + ex.toString());  
		}
	}
	
	/**
	 * 连接设备函数
	 */
	public void Connect()
	{
		try
		{
			// Only the first attempt while no dialog is showing starts the 10 s timeout; a repeat
			// attempt reuses the running one.
			if (dialog == null) 
			{
				timer = new Handler(); 
				timerRunnable = new Runnable() 
				{
					public void run() 
					{
						// After 10000 ms the dialog is dismissed, and a message is shown only if
						// no connection was reported; OnConnected cancels this runnable first when
						// it connects in time.
						if (dialog != null && dialog.isShowing()) 
						{
							dialog.dismiss();
							dialog = null;
							if (IsConnected_Device == false) 
							{
								Toast.makeText(DataSyncActivity.this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show(); 
							}
						}
					}
				};
				timer.postDelayed(timerRunnable, 10000 * 1);
				dialog = ProgressDialog.show(this, null, getString(R.string.lan_26), true, false);
			}
			
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A new DataService is created on every connect attempt, including when a dialog was
			// already showing; the one before it is released first.
			if (ConfigurationService != null)
			{
				ConfigurationService.Complete();
			}
			ConfigurationService = new DataService(bluetoothAdapter, 
					DataSyncActivity.this, 
					Temperature.MacAddress, 
					DataCallBack);
		} 
		catch (Exception ex) 
		{
			Log.e("DataSyncActivity", "Connect:" + ex.toString());
			Toast.makeText(DataSyncActivity.this, getString(R.string.lan_31), Toast.LENGTH_SHORT).show();  
		}
	}
	
	public void SyncData(boolean enable)
	{
		try
		{
			// Both starting and stopping need a service, a live connection and a known record
			// count; otherwise the call does nothing.
			if (ConfigurationService != null && IsConnected_Device && ReadSyncCount != 0) 
			{
				if (enable) 
				{
					// Starting clears every result flag, both buffers and their indexes, then sets
					// LastActiveTime so the 10 s idle check counts from the start of this sync.
					if (IsSync_Device == false) 
					{
						isSynchronizationSuccessfully = false;
						isSynchronizationError = false;
						isSaveSuccessfully = false;
						Buffer_Device.clear();
						Buffer_Device_Index = 0;
						Buffer_Server.clear();
						Buffer_Server_Index = 0;
						//开始同步
						ConfigurationService.StartSync();
						IsSync_Device = true;
						LastActiveTime = new Date();
					}
				}
				else
				{
					if (isSynchronizationSuccessfully) 
					{
						//结束同步
						ConfigurationService.StopSync();
					}
					IsSync_Device = false;
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("DataSyncActivity", "SyncData:" + ex.toString());
		}
	}
	
	public void Upload()
	{
		try
		{
			Log.i("DataSyncActivity", "Upload: size => " + Buffer_Server.size() + " Buffer_Server_Index => " + Buffer_Server_Index);
			// Cleared on every tick, so the status label only shows uploading while a batch is
			// actually pending.
			IsSync_Server = false;
			
			if (IsAllowUpload 
					&& IsConnected_Server 
					&& (Buffer_Server.size() - Buffer_Server_Index) > 0) 
	        {
				IsSync_Server = true;
				List<Device> list = new ArrayList<Device>();
	        	// Takes at most 10 records from the index: with 25 buffered and index 20, it sends
	        	// entries 20 to 24. Because the index moves only on server success, a refused or
	        	// skipped batch is rebuilt on the next tick.
	        	for(int i = Buffer_Server_Index; i < Buffer_Server.size() && i < (Buffer_Server_Index + 10); i++)
	        	{
	        		Device d = Buffer_Server.get(i);
	        		list.add(d);
	        	}
				Cloud_Upload(list);
	        }
		}
		catch(Exception ex)
		{
			Log.e("DataSyncActivity", "Upload:" + ex.toString());
		}
	}
	
	public void SaveExecl()
	{
		// Locks the activity, as OnReceiveDataCallBack does, so the buffer does not grow while the
		// pending tail is copied.
		synchronized (this)
		{
			try 
			{
				if ((Buffer_Device.size() - Buffer_Device_Index) > 0) 
				{
					List<Device> list = new ArrayList<Device>();
					for(int i = Buffer_Device_Index; i < Buffer_Device.size(); i++)
					{
						Device d = Buffer_Device.get(i);
						list.add(d);
					}
					// The index moves only when the write reports success, so records that failed
					// to write are tried again on the next call.
					if (ExportExecl(list))
						Buffer_Device_Index += list.size();
				}
			} 
			catch (Exception ex) 
			{
				Log.e("DataSyncActivity", "SaveExecl:" + ex.toString());
			}
		}
	}
	
	/**
	 * Opened by the first successful export and reused afterwards, so later rows go to that same
	 * file even if the date in the computed name changes.
	 */
	FileOutputStream outStream = null;
	OutputStreamWriter writer = null;
	/**
	 * Files live under TZ_Config on external storage, in one subfolder per device serial number.
	 */
	private final String Path = Environment.getExternalStorageDirectory() + File.separator + "TZ_Config" + File.separator;
	public boolean ExportExecl(List<Device> list)
	{
		boolean result = false;
		try 
		{
			// Returns false without writing when there is no serial number, no rows or no external
			// storage.
			if (Temperature == null || Temperature.SN == null || list == null || list.size() == 0) 
			{
				return result;
			}
			
			if (FileUtil.isExistSDCard() == false) 
			{
				return result;
			}
			
			String strFolder = Path + Temperature.SN + File.separator;
			
			//创建文件夹
			File dic = new File(strFolder);
			if (!dic.exists()) 
			{
				dic.mkdirs();
			}
			
			//设置文件名
			String fileName = strFolder + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".xls";
			
			//获取文件内容
			String res = "";
			// The header row is written only when the file does not exist yet, so appending to an
			// existing day's file does not repeat it.
			if (!new File(fileName).exists()) 
			{
				//设置列标题
				res += ("Time" + "\t" + "Temperature(℃)" + "\t" + "Humidity(%)" + "\t" + "Battery(%)" + "\n");
			}
			
			for(int i = 0; i < list.size(); i++)
			{
				// Each row holds time, temperature, humidity and battery, each followed by a tab,
				// then a newline.
				res += new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(list.get(i).UTCTime) + "\t";
				res += (list.get(i).Temperature + "\t");
				res += (list.get(i).Humidity + "\t");
				res += (list.get(i).Battery + "\t");
				res += "\n";
			}
			
			if (outStream == null) 
			{
				 // Opened in append mode so rows from earlier sessions on the same day are kept.
				 outStream = new FileOutputStream(fileName, true); 
			}
			
			if (writer == null) 
			{
				writer = new OutputStreamWriter(outStream, "UTF-8");
			}
			
			// No flush here: written text may stay buffered until the save loop or onDestroy
			// flushes the writer.
			writer.write(res);
			result = true;
		} 
		catch (Exception ex)
		{
			Log.e("Logger", "ExportExecl:" + ex.toString());
		}
		
		return result;
	}
	
	public boolean IsCheckNetRunning = false;
	/**
	 * Probes the server only while it is not marked connected and no probe is running; once
	 * connected, probing stops until an upload failure marks it disconnected again.
	 */
	public void Cloud_CheckNet()
	{
		AsyncHttpClient client;
		try
		{
			Log.i("DataSyncActivity", "Cloud_CheckNet: IsCheckNetRunning => " + IsCheckNetRunning + " IsConnected_Server => " + IsConnected_Server);
	        //检查服务器
	        if (IsCheckNetRunning == false 
	        		&& IsConnected_Server == false) 
	        {
	        	String requestUrl = "http://sync-api.example/";
	        	client = new AsyncHttpClient();
				IsCheckNetRunning = true;
				
				// A JSON reply sets the connected flag and a failure clears it; onFinish clears
				// IsCheckNetRunning in both cases, which lets the next tick probe again.
				client.get(requestUrl, null, new JsonHttpResponseHandler("gb2312") 
				{	
					//成功返回
					public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response)
					{
						IsConnected_Server = true;
					}
					
					//失败返回
					public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable e, JSONObject errorResponse)
					{
						IsConnected_Server = false;
					}
			
					//完成后调用
					public void onFinish() 
					{
						IsCheckNetRunning = false;
					}
				});
			}
		} 
		catch (Exception ex) 
		{
			Log.e("DataSyncActivity", "Cloud_CheckNet:" + ex.toString());
			IsCheckNetRunning = false;
		}
	}
	
	public boolean IsUploadRunning = false;
	public void Cloud_Upload(List<Device> list)
	{
		String requestUrl;
		AsyncHttpClient client;
		try
		{
			Log.i("DataSyncActivity", "Cloud_Upload: IsConnected_Server => " + IsConnected_Server + " IsUploadRunning => " + IsUploadRunning);
			// Skips while the server is unreachable, a post is still running, or there is nothing
			// to send, so only one batch is ever in flight.
			if (IsConnected_Server == false 
					|| IsUploadRunning
					|| list == null || list.size() == 0) 
			{		
				return;
			}
			
			Log.i("DataSyncActivity", "Cloud_Upload: size => " + list.size());

			//上传到服务器
			requestUrl = "http://sync-api.example/data";
			// The body is built by hand as {"ID":serial,"TypeID":1,"Body":[items]}, with one
			// object per record.
			String requestData;
			//设置Body
			requestData = "{";
			//SN
			requestData += "\"ID\":\"" + Temperature.SN + "\",";
			//TypeID(标识Temperature数据类型)
			requestData += "\"TypeID\":1,";
			requestData += "\"Body\":[";
			for(int i = 0; i < list.size(); i++)
			{
				String item_body = "{";
				item_body += "\"Temperature\":" + list.get(i).Temperature + ",";
				// Humidity and battery are sent divided by 100.0, so a stored 45 becomes 0.45;
				// temperature is sent unchanged.
				item_body += "\"Humidity\":" + (list.get(i).Humidity / 100.0) + ",";
				item_body += "\"Battery\":" + (list.get(i).Battery / 100.0) + ",";
				item_body += "\"RTC\":\"" + DateUtil.ToString(list.get(i).UTCTime, "yyyy-MM-dd HH:mm:ss") + "\" ";
				item_body += "}";
				
				// A comma goes after every item except the last, keeping the array valid JSON.
				if (i != (list.size() - 1)) 
				{
					item_body += ",";
				}
				
				requestData += item_body;
			}
			requestData += "]";
			requestData += "}";

			//要上传的数据转为字节(数组)
			StringEntity entity;
			
			//实例化传递过程实例
			final int count = list.size();
			client = new AsyncHttpClient();
			
			try 
			{
				entity = new StringEntity(requestData, "gb2312");
				// Set before the post so the next tick skips; onFinish clears it when the request
				// ends.
				IsUploadRunning = true;
				
				//提交到设定的URL
				client.post(DataSyncActivity.this,
						requestUrl,
						entity,
						"application/json;charset=gb2312",
						new JsonHttpResponseHandler("gb2312") 
				{	
					//开始调用
			        public void onStart() 
			        {
					}
					 
					//成功返回
					public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response)
					{
						// Moving the index on success alone means a failed batch is sent again
						// once the server is back.
						Buffer_Server_Index += count;
					}
					
					//失败返回
					public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable e, JSONObject errorResponse)
					{
						Log.e("HomeActivity", "Cloud_Upload:连接服务器超时!");
						//重置为未连接服务器
						IsConnected_Server = false;
					}
			
					//完成后调用
					public void onFinish() 
					{
						IsUploadRunning = false;
					}
				});
			} 
			catch (Exception e1) 
			{
				// If building the entity throws, no request was started, so the flag is cleared
				// here instead of in onFinish.
				IsUploadRunning = false;
			}
		} 
		catch (Exception ex) 
		{
			Log.e("DataSyncActivity", "Cloud_Upload:" + ex.toString());
			IsUploadRunning = false;
		}
	}
    
    /**
	 * 获取设备返回
	 */
	private IDataCallBack DataCallBack = new IDataCallBack()
	{
		@Override
		public void OnConnected()
		{
			//设置已连接
			IsConnected_Device = true;
			Log.i("DataSyncConfig", "DataCallBack:OnConnected");
			try 
			{
				DataSyncActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (dialog != null && dialog.isShowing()) 
						{
							dialog.dismiss();
						}
						dialog = null;
						// Cancels the pending timeout so the not-connected message is not shown
						// after a successful connect.
						timer.removeCallbacks(timerRunnable);
	                    //实始化控件
	                    SetControl();
					}
				});
			}		
			catch(Exception ex)
			{
				Log.e("DataSyncConfig", "DataCallBack OnConnected:" + ex.toString());
			}
		}

		@Override
		public void OnDisConnected()
		{
			//重置为未连接设备
			IsConnected_Device = false;
			//重置允许写入(即设备是否已通过Token验证)
			IsAllowWrite = false;
			Log.i("DataSyncConfig", "DataCallBack:OnDisConnected");
			try 
			{
				DataSyncActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if (dialog != null && dialog.isShowing()) 
						{
							dialog.dismiss();
						}
						dialog = null;
						if (timer != null) 
						{
							timer.removeCallbacks(timerRunnable);
						}
			         	//断开连接
		         		Toast.makeText(DataSyncActivity.this, R.string.lan_41, Toast.LENGTH_SHORT).show();
	                    //实始化控件
	                    SetControl();
	                    //如果已同步完成(即断开连接后还是保留已同步数据)
	                    if (isSynchronizationSuccessfully) 
	                    {
	                    	// Only a finished sync clears the flag here; an unfinished one is
	                    	// cleared by the idle loop after its 10 s timeout.
	                    	IsSync_Device = false;
						}
					}
				});
			}		
			catch(Exception ex)
			{
				Log.e("DataSyncConfig", "DataCallBack OnDisConnected:" + ex.toString());
			}
		}

		@Override
		public void OnServicesed(List<BLEGattService> services)
		{
			Log.i("DataSyncConfig", "DataCallBack:OnServicesed");
			try 
			{
				DataSyncActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
			        	//向Token写入校验码(即验证是否正确的Token)
					    ConfigurationService.CheckToken(Token);
					}
				});
			}		
			catch(Exception ex)
			{
				Log.e("DataSyncConfig", "DataCallBack OnServicesed:" + ex.toString());
			}
		}
	
		@Override
		public void OnReadCallBack(UUID characteristic, final byte[] data) 
		{
			try
			{
				//如果读取到已同步数据总条数
				if (characteristic.toString().toLowerCase().equals((new CharacteristicHandle(ProductType.TZ_TT3901)).GetCharacteristicUUID(CharacteristicType.SavaCount).toString()))
				{
					//初始化已同步总条数
      				ReadSyncCount = StringConvertUtil.byteToUint16(data);
      				//更新控件
                   	SetControl();
				}
			}
			catch(Exception ex)
			{
				Log.e("DataSyncConfig", "DataCallBack OnReadCallBack: " + ex.toString());
			}
		}
		
		@Override
		public void OnReceiveCallBack(UUID characteristic, byte[] data) 
		{
			
		}
		
		@Override
		public void OnWriteCallBack(final UUID characteristic) 
		{
			try
			{
				DataSyncActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						//如果写入Token
						if (characteristic.toString().toLowerCase().equals((new CharacteristicHandle(ProductType.TZ_TT3901)).GetCharacteristicUUID(CharacteristicType.Token).toString()))
						{
							//设置为已通过Token验证
							IsAllowWrite = true;
							//读取已同步数据总条数
							ConfigurationService.ReadSyncCount();
						}
					}
				});
			}
			catch(Exception ex)
			{
				Log.e("DataSyncConfig", "DataCallBack OnWriteCallBack: " + ex.toString());
			}
		}
		
		@Override
		public void OnReceiveDataCallBack(Device data) 
		{
			// This locks the activity, as SaveExecl does, so records are not added while it reads
			// the buffer.
			synchronized (DataSyncActivity.this) 
			{
				Log.i("DataSyncConfig", "DataCallBack:OnReceiveDataCallBack");
				try 
				{
					//如果是同步状态
					if (IsSync_Device == false) 
					{
						return;
					}
					//将数据添加到同步缓冲(Buffer_Device集合)
                    Device temperature_Device = new Device();
                    temperature_Device.UTCTime = data.UTCTime;
                    temperature_Device.Battery = data.Battery;
                    temperature_Device.Humidity = data.Humidity;
                    temperature_Device.Temperature = data.Temperature;
                    Buffer_Device.add(temperature_Device);
                   
                    //将数据添加到同步缓冲(Buffer_Server集合)
                    Device temperature_Server = new Device();
                    temperature_Server.UTCTime = data.UTCTime;
                    temperature_Server.Battery = data.Battery;
                    temperature_Server.Humidity = data.Humidity;
                    temperature_Server.Temperature = data.Temperature;
                    Buffer_Server.add(temperature_Server);
                    
                    //记录最后一次活动时间
                  	LastActiveTime = new Date();
				} 
				catch (Exception e) 
				{
				}
			}
		}
	
		@Override
		public void OnReceiveCompleteCallBack() 
		{
			
		}	
	};
	 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_data_sync, menu);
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
     * The hardware back key does nothing; the title's back button is the only exit, and it refuses
     * while a task is running.
     */
    @Override
	public void onBackPressed() 
    {
    }
    
    @Override
	protected void onDestroy() 
    {
    	try
    	{
    		// Stops any device sync while the loops are still marked running, then clears
    		// IsRunning so all three loops exit after their current sleep.
    		SyncData(false);
            IsRunning = false;
        	if (ConfigurationService != null && IsConnected_Device) 
        	{
        		ConfigurationService.Complete();
			}
        	// Flushes and closes the file in case the save loop never reached completion.
        	if (writer != null) 
         	{
         		writer.flush();
         		writer.close();
			}
         	if (outStream != null) 
         	{
         		outStream.close();
			}
    	}
    	catch(Exception ex){}
		// Errors above are swallowed so this call always runs.
		super.onDestroy();
	}

    private Dialog alertDialog;
}
