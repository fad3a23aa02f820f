/*
 * Main screen that lists nearby Bluetooth devices found by a BroadcastService scanner and lets the
 * user filter, sort, clear and export them. onCreate wires the buttons, then initialises the
 * scanner with the system Bluetooth adapter and the callback object. Only when that succeeds are
 * the list adapter created and _IsInit set. While the activity is resumed, a Timer asks the
 * scanner to scan every half second, and onPause cancels it. Scan callbacks turn each BLE result
 * into a DeviceBase and add, update or delete rows by MAC address; the search text is kept in
 * BluetoothServerConfig.Filter_Key and each change empties the list.
 */
package tzone.beacon;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.renlato.sdk.bluetooth_framework.base.BLE;
import com.renlato.sdk.bluetooth_framework.base.ILocalBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;
import com.renlato.sdk.bluetooth_framework.common.FileUtil;
import com.renlato.sdk.sensor.BroadcastService;
import com.renlato.sdk.sensor.model.DeviceBase;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends ListActivity {
	/**
	 * Set only when the scanner accepts the Bluetooth adapter; the timer task checks it before
	 * each scan, so a failed start leaves the screen idle.
	 */
	private boolean _IsInit = false;
	/**
	 * Index of the checked sort option, 0 to 3, matching the child order of the sort radio group
	 * and copied to the list adapter.
	 */
	private int SortType = 0;

	private Timer _Timer;
	private BroadcastService _BroadcastService;
	private ListView_DeviceAdapter _ListView_deviceAdapter;// 搜索列表视图适配器

	public ImageView btnOptions, btnSort, btnClear;
	public LinearLayout imgDownload, imgConfigs, imgTools;
	public EditText txtSearch;
	private PopupWindow popupwindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_home);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 不自动弹出输入框

		// 初始化
		btnOptions = (ImageView) findViewById(R.id.btnOptions); // 全局设置
		btnSort = (ImageView) findViewById(R.id.btnSort);
		btnClear = (ImageView) findViewById(R.id.btnClear);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		imgDownload = (LinearLayout) this.findViewById(R.id.imgDownload);
		imgConfigs = (LinearLayout) this.findViewById(R.id.imgConfigs);
		imgTools = (LinearLayout) this.findViewById(R.id.imgTools);

		// option
		btnOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,
						OptionsActivity.class);
				startActivity(intent);
			}

		});

		// sort
		btnSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popupwindow != null && popupwindow.isShowing())
					popupwindow.dismiss();
				else {
					initPopupWindowView();
					popupwindow.showAsDropDown(v, 20, 5);
				}
			}
		});

		// clear
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Clear();
			}
		});

		// search
		txtSearch.addTextChangedListener(textWatcher);
		// Restoring a saved key fires the text watcher, which stores the same key again and calls
		// Clear; the list adapter does not exist yet, so Clear does nothing here.
		if (!BluetoothServerConfig.Filter_Key.isEmpty())
			txtSearch.setText(BluetoothServerConfig.Filter_Key);

		imgDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String fileName = getString(R.string.lan_11) + "_"
						+ FileUtil.GetFileName();
				String res = "";
				// Each line is "MAC  SN"; a row that throws while being read is skipped, so the
				// export may hold fewer lines than the list, and with no list it is empty.
				for (int i = 0; _ListView_deviceAdapter != null && i < _ListView_deviceAdapter.getCount(); i++) {
					try {
						res += _ListView_deviceAdapter.items.get(i).MacAddress
								+ "  "
								+ _ListView_deviceAdapter.items.get(i).SN
								+ "\n";
					} catch (Exception ex) {
					}
				}

				// The export only goes out when external storage is present; an empty result from
				// FileUtil.Write is treated as a failed write, and any other result is shown in
				// the toast as the saved path.
				if (FileUtil.isExistSDCard()) {
					String resutlUrl = FileUtil.Write(res, fileName, FileUtil.getResourceFolderPath());
					if (!resutlUrl.equals(""))
						Toast.makeText(
								HomeActivity.this,
								getString(R.string.lan_12) + "!"
										+ getString(R.string.lan_13) + ":"
										+ resutlUrl, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(HomeActivity.this, R.string.lan_14,
								Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(
							HomeActivity.this,
							getString(R.string.lan_14) + "!"
									+ getString(R.string.lan_15),
							Toast.LENGTH_SHORT).show();
			}
		});

		// Configs
		imgConfigs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,
						SelectTypeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ConfigType", "0");
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		// Tools
		imgTools.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,
						ToolListActivity.class);
				startActivity(intent);
			}
		});

		// Both entries start hidden, so their click handlers above are only reached if the views
		// are made visible again.
		imgConfigs.setVisibility(View.GONE);
		imgTools.setVisibility(View.GONE);

		// Any exception in this block shows an error toast and leaves _IsInit false and the list
		// adapter unset, so later scan callbacks return early and an export writes no rows.
		try {
			// 初始化蓝牙搜索器
			if (_BroadcastService == null) {
				_BroadcastService = new BroadcastService();
			}

			BluetoothAdapter _bluetoothAdapter;
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			_bluetoothAdapter = bluetoothManager.getAdapter();
			if (_BroadcastService.Init(_bluetoothAdapter,
					_LocalBluetoothCallBack)) {
				_IsInit = true;
				// 初始化数据视图
				if (_ListView_deviceAdapter == null) {
					_ListView_deviceAdapter = new ListView_DeviceAdapter(this); // 给搜索列表视图，设置适配器
					setListAdapter(_ListView_deviceAdapter);
				}

				if (FileUtil.isExistSDCard()) {
					FileUtil.getResourceFolderPath();// 创建目录
				}
			} else {
				_IsInit = false;
				Toast.makeText(this, getString(R.string.lan_7),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.lan_122),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		try {
			// A cancelled Timer cannot be scheduled again, so each resume builds a new one to pair
			// with the cancel in onPause. The task waits one second, then runs every 500 ms and
			// calls StartScan only while _IsInit is true; exceptions inside it are swallowed,
			// since an uncaught one would end the Timer's thread and every later run.
			_Timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				public void run() {
					try {
						synchronized (this) {
							if (_IsInit)
								_BroadcastService.StartScan();
						}
					} catch (Exception ex) {
					}
				}
			};

			_Timer.schedule(timerTask, 1000, 500);
		} catch (Exception ex) {
			Log.e("home", "onResume:" + ex.toString());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Cancelling first stops further StartScan calls before the scanner is told to stop;
			// any exception is only logged.
			_Timer.cancel();
			_BroadcastService.StopScan();
		} catch (Exception ex) {
			Log.e("home", "onPause:" + ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called on each sort click when no popup is showing. The popup object is built once and
	 * reused until a touch on its root view dismisses and nulls it, after which the next call
	 * builds a new one.
	 */
	public void initPopupWindowView() {
		try{
		// 获取自定义布局文件popupwindow_sort.xml的视图
		View customView = getLayoutInflater()
				.inflate(R.layout.popupwindow_sort, null, false);
		// 创建PopupWindow实例,宽度和高度自适应内容
		if (popupwindow == null)
			popupwindow = new PopupWindow(customView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		customView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches that reach the popup's root view close it and drop the instance;
				// returning false leaves the event unconsumed.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});

		final RadioGroup rgSort = (RadioGroup) customView
				.findViewById(R.id.rgSort);
		((RadioButton) rgSort.getChildAt(SortType)).setChecked(true);
		rgSort.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = rgSort.getCheckedRadioButtonId();
				// Ids rb1 to rb3 map to 1 to 3, and any other checked id, the first option
				// included, maps to 0; the copy to the adapter is skipped while no list adapter
				// exists.
				switch (radioButtonId) {
				case R.id.rb1:
					SortType = 1;
					break;
				case R.id.rb2:
					SortType = 2;

					break;
				case R.id.rb3:
					SortType = 3;
					break;
				default:
					SortType = 0;
					break;
				}

				if (_ListView_deviceAdapter != null)
					_ListView_deviceAdapter.SortType = SortType;
			}
		});
		}catch(Exception ex){
			Log.e("Home", "initPopupWindowView:"+ex.toString());
		}
	}

	/**
	 * clear
	 */
	private void Clear() {
		// Emptying and notifying are posted together to the UI thread, so the list view never sees
		// the data change outside that thread; with no adapter nothing happens.
		if (_ListView_deviceAdapter != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_ListView_deviceAdapter.Clear();
					_ListView_deviceAdapter.notifyDataSetChanged();
				}
			});
	}

	/**
	 * AddOrUpdate
	 * 
	 * @param ble
	 */
	private void AddOrUpdate(DeviceBase ble) {
		// Matches rows by MacAddress: a known MAC goes to the adapter's Update and a new one to
		// Add, so a repeated advertisement updates its row rather than adding a second one.
		try {
			if (_ListView_deviceAdapter == null)
				return;

			boolean isAdd = true;
			DeviceBase item;
			for (int i = 0; i < _ListView_deviceAdapter.items.size(); i++) {
				item = _ListView_deviceAdapter.items.get(i);
				if (item.MacAddress.equals(ble.MacAddress)) {
					isAdd = false;
					break;
				}
			}

			// update
			if (!isAdd)
				_ListView_deviceAdapter.Update(ble);
			else
				// add
				_ListView_deviceAdapter.Add(ble);

			// 最多每秒刷新一次列表
			Date now = new Date();
			// Refreshes the view at most once a second: with the last refresh at 0 ms, results at
			// 400 ms and 900 ms only change the data, and the one at 1200 ms posts the refresh
			// that shows all three. Changes after the last refresh stay hidden until a later
			// result, Clear or delete triggers another notify.
			if (now.getTime() - LastUpdateTime.getTime() > 1 * 1000) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (this) {
							_ListView_deviceAdapter.notifyDataSetChanged();
						}
					}
				});

				LastUpdateTime = now;
			}
		} catch (Exception ex) {
			Log.e("home", "AddOrUpdate:" + ex.toString());
		}
	}

	/**
	 * Starts at construction time, so results in the first second after the activity is created
	 * update the data without a refresh.
	 */
	Date LastUpdateTime = new Date();
	public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
		// OnEntered and OnUpdate both rebuild a DeviceBase from the scan data and take the same
		// AddOrUpdate path, so entering and updating are not told apart here; conversion errors
		// drop that result silently.
		public void OnEntered(BLE ble) {
			try
			{
			DeviceBase device = new DeviceBase();
			device.fromScanData(ble);

			AddOrUpdate(device);
			}catch(Exception ex){}
		}
		
		public void OnUpdate(BLE ble) {
			try
			{
			DeviceBase device = new DeviceBase();
			device.fromScanData(ble);

			AddOrUpdate(device);
			} catch(Exception ex){}
		}

		public void OnExited(BLE ble) {
			try
			{
			// Delete
			if (_ListView_deviceAdapter != null)
				runOnUiThread(new Runnable() {
					public void run() {
						_ListView_deviceAdapter.Delete(ble.MacAddress);
						_ListView_deviceAdapter.notifyDataSetChanged();
					}
				});
			}catch(Exception ex){}
		}

		public void OnScanComplete() {
		}
	};

	// 搜索过滤框值变化事件
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Every edit stores the whole current text as the global filter key and empties the list,
		// so rows gathered under the previous text disappear at once.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// 修改过滤条件
			BluetoothServerConfig.Filter_Key = txtSearch.getText().toString();

			// 清空记录
			Clear();
		}
	};
}
