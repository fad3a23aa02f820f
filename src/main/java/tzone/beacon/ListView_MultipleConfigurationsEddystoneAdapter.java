/*
 * Holds the devices of an Eddystone batch task by MAC address and configures them in sequence on a
 * worker thread. Start copies the rows and calls Config for each one. Config creates an
 * EddystoneConfigurationService with the template token and blocks on a latch that the service
 * callbacks release. The callbacks drive the order: read, an optional token check and second read,
 * then write. Along the way they record a per-MAC state text that getView appends to each row, and
 * Stop clears the run flag and completes the current service.
 */
package tzone.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlato.sdk.beacon.EddystoneConfigurationService;
import com.renlato.sdk.beacon.IConfigurationCallBack;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.EddystoneTemp;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicType;
import com.renlato.sdk.beacon.model.Eddystone.Device;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rows of the Eddystone batch task: one per MAC address; Start configures them one after another
 * from the template through EddystoneConfigurationService.
 */
public class ListView_MultipleConfigurationsEddystoneAdapter extends BaseAdapter {
	private Activity _Activity;
	private LayoutInflater _Inflater;

	public List<Device> items;// 数据
	private CharacteristicHandle _CharacteristicHandle;
	public EddystoneTemp temp;// 配置模板
	/**
	 * Keyed by MAC and shown after the row's URL; entries are overwritten on each step and never
	 * removed, so a device deleted and added back shows its last state.
	 */
	private HashMap<String, String> _States = new HashMap<String, String>();// 配置状态
	/**
	 * The service of the device being configured, replaced for each device so Stop can complete
	 * the one in progress.
	 */
	private EddystoneConfigurationService _Service;
	/**
	 * Checked before each device, so clearing it ends the loop once the device in progress returns
	 * from Config.
	 */
	private boolean _IsRun = false;

	public ListView_MultipleConfigurationsEddystoneAdapter(Activity activity) {
		_Activity = activity;
		_CharacteristicHandle = new CharacteristicHandle(ProductType.TZ_ED01);
		items = new ArrayList<Device>();
		_Inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = _Inflater.inflate(R.layout.listview_multiple_configurations, parent, false);
		}
		final Device item = items.get(position);
		((TextView) view.findViewById(R.id.txtMacAddress)).setText(item.MacAddress);
		// Rows with no state yet show the URL alone; the options button hands the MAC and measured
		// power to the single-device screen as one string joined by a bar.
		String state = _States.containsKey(item.MacAddress) ? _States.get(item.MacAddress) : "";
		((TextView) view.findViewById(R.id.txtDetail)).setText("URL: " + item.Url + "  " + state);
		((ImageView) view.findViewById(R.id.btnOptions)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(_Activity, DeviceEddystoneConfigActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Device", item.MacAddress + "|" + item.MeasuredPower);
				intent.putExtras(bundle);
				_Activity.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * A MAC already listed replaces that row through Update instead of adding a second one.
	 */
	public void Add(Device item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).MacAddress.equals(item.MacAddress)) {
				Update(item);
				return;
			}
		}
		items.add(item);
	}

	private void Delete(int position) {
		try {
			items.remove(position);
			notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	public void Delete(String macAddress) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).MacAddress.equals(macAddress)) {
				Delete(i);
				return;
			}
		}
	}

	public void Update(Device item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).MacAddress.equals(item.MacAddress)) {
				items.set(i, item);
				return;
			}
		}
	}

	public void Clear() {
		items.clear();
	}

	public void SetTemp(String json) {
		if (temp == null)
			temp = new EddystoneTemp();
		// The model comes from the return value of ToModel, so the fresh EddystoneTemp is only the
		// object it is called on; temp must be set before Start, since Config reads temp.Token and
		// GetNewDevice reads its other values.
		temp = temp.ToModel(json);
	}

	/**
	 * Configures the listed devices one after another: connect, read, unlock with the template
	 * token when locked, then write the template's values.
	 */
	public void Start() {
		Stop();
		_IsRun = true;
		// Working on a copy keeps the walk fixed while rows are added or deleted during the run;
		// each Config blocks, so devices are handled strictly one at a time.
		final List<Device> list = new ArrayList<Device>(items);
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < list.size() && _IsRun; i++) {
					Config(list.get(i));
				}
				_IsRun = false;
			}
		}).start();
	}

	public void Stop() {
		_IsRun = false;
		// Reading the field once keeps the null check and the Complete call on the same service
		// even if the worker replaces it in between.
		EddystoneConfigurationService service = _Service;
		if (service != null) {
			service.Complete();
		}
	}

	private void SetState(String macAddress, String state) {
		_States.put(macAddress, state);
		// State changes come from the worker thread and the service callbacks, so the refresh is
		// posted to the UI thread.
		_Activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs one device's configuration and waits until it is written, refused or disconnected,
	 * for at most a minute.
	 */
	private void Config(final Device device) {
		final CountDownLatch done = new CountDownLatch(1);
		final String macAddress = device.MacAddress;
		try {
			SetState(macAddress, "…");
			_Service = new EddystoneConfigurationService(BluetoothAdapter.getDefaultAdapter(), _Activity, macAddress, temp.Token, new IConfigurationCallBack() {
				private boolean _IsTokenChecked = false;
				private boolean _IsWriteConfiguring = false;

				public void OnConnected() {
				}

				// A disconnect marks the row only while the latch is still open, so a disconnect
				// after a result keeps the result on screen.
				public void OnDisConnected() {
					if (done.getCount() > 0) {
						SetState(macAddress, _Activity.getString(R.string.lan_41));
					}
					done.countDown();
				}

				public void OnServicesed(List<BLEGattService> services) {
					_Service.ReadConfig();
				}

				public void OnReadCallBack(UUID uuid, byte[] data) {
				}

				public void OnWriteCallBack(UUID uuid) {
					// A finished write to the Token characteristic means the token check went
					// through, and the config is read again to see whether the device is now
					// unlocked.
					if (uuid.toString().toLowerCase().equals(_CharacteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString())) {
						_Service.ReadConfig();
					}
				}

				public void OnReceiveCallBack(UUID uuid, byte[] data) {
				}

				// A failed read releases the latch without a new state, leaving the row at the
				// ellipsis. A locked device gets one token check; if the read after it is still
				// locked the row shows the refusal text, otherwise the merged configuration is
				// written.
				public void OnReadConfigCallBack(boolean status, HashMap<String, byte[]> values) {
					if (!status) {
						done.countDown();
						return;
					}
					Device read = _CharacteristicHandle.Set(values);
					if (read.isLock && !_IsTokenChecked) {
						_IsTokenChecked = true;
						_Service.CheckToken();
					} else if (read.isLock) {
						SetState(macAddress, _Activity.getString(R.string.lan_51));
						done.countDown();
					} else {
						_IsWriteConfiguring = true;
						_Service.WriteConfig(GetNewDevice(read));
					}
				}

				public void OnWriteConfigCallBack(boolean status) {
					// The token check is a write too; only the configuration's write ends the device.
					if (_IsWriteConfiguring) {
						SetState(macAddress, _Activity.getString(status ? R.string.lan_54 : R.string.lan_37));
						done.countDown();
					}
				}
			});
			// Waits at most 60 seconds; on timeout or any exception the service is still completed
			// below before the next device starts.
			done.await(60, TimeUnit.SECONDS);
		} catch (Exception ex) {
			Log.e("MultipleConfig", "Config:" + ex.toString());
		}
		if (_Service != null) {
			_Service.Complete();
		}
	}

	/**
	 * The device as read, with the template's values where the template sets them.
	 */
	private Device GetNewDevice(Device read) {
		Device device = new Device();
		device.Url = temp.Url.isEmpty() ? read.Url : temp.Url;
		// Measured power takes the template value only when IsMeasuredPower is 0, otherwise -1000;
		// interval and transmit power always come from the template, and a non-empty template
		// Password replaces the token.
		device.MeasuredPower = temp.IsMeasuredPower == 0 ? temp.MeasuredPower : -1000;
		device.Interval = temp.Interval;
		device.TransmitPower = temp.TransmitPower;
		device.BroadcastType = -1;
		device.Token = temp.Password.isEmpty() ? temp.Token : temp.Password;
		return device;
	}

	public final class ViewHolder {
		public TextView txtMacAddress;
		public ImageView btnDetail;
		public ImageView btnOptions;
	}

	
}
