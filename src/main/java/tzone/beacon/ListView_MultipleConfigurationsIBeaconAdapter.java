/*
 * Shows one row per iBeacon device with its SN, Major, Minor and the state of the running batch
 * configuration, and tapping a row's options icon opens DeviceIbeaconConfigActivity for that
 * device. SetTemp must load the template before Start, because Start reads temp.Token and a null
 * template only ends in the logged exception. Start replaces any earlier run: it hands a copy of
 * the list to the service, then a timer redraws the rows once a second. GetState reads each row's
 * state from the service's ConfigStatusList. Stop ends the timer and the service but keeps the
 * service object, so the last states stay on screen.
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

import com.renlato.sdk.beacon.MultipleConfiguration.IMultipleConfigurationCallBack;
import com.renlato.sdk.beacon.MultipleConfiguration.IbeaconMultipleConfigurationService;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.IbeaconTemp;
import com.renlato.sdk.beacon.model.IBeacon.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Rows of the iBeacon batch task: one per MAC address; Start configures them all from the
 * template through IbeaconMultipleConfigurationService and refreshes the rows each second.
 */
public class ListView_MultipleConfigurationsIBeaconAdapter extends BaseAdapter {
	private Activity _Activity;
	private LayoutInflater _Inflater;

	/**
	 * Add keeps at most one entry per MAC address. Start copies this list, so rows added after
	 * Start are shown but are not part of the running batch.
	 */
	public List<Device> items;// 数据
	/**
	 * Null until SetTemp runs, and null again if ToModel rejects the JSON.
	 */
	public IbeaconTemp temp;// 配置模板
	/**
	 * Stays null until the first Start. Stop does not clear it, so GetState keeps reporting the
	 * last run.
	 */
	private IbeaconMultipleConfigurationService _Service;
	/**
	 * Drives the once-a-second redraw. It is non-null only between Start and Stop.
	 */
	private Timer _Timer;

	public ListView_MultipleConfigurationsIBeaconAdapter(Activity activity) {
		_Activity = activity;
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
			// Recycled rows are reused as they are. attachToRoot is false because the ListView
			// attaches the returned row itself.
			view = _Inflater.inflate(R.layout.listview_multiple_configurations, parent, false);
		}
		// Final so the click listener below can capture it. Every recycled row gets a fresh
		// listener bound to the device now at this position.
		final Device item = items.get(position);
		((TextView) view.findViewById(R.id.txtMacAddress)).setText(item.MacAddress);
		((TextView) view.findViewById(R.id.txtDetail)).setText("SN: " + item.SN + "  Major: " + item.Major + "  Minor: " + item.Minor + "  " + GetState(item.MacAddress));
		((ImageView) view.findViewById(R.id.btnOptions)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(_Activity, DeviceIbeaconConfigActivity.class);
				Bundle bundle = new Bundle();
				// Both values travel in one string, for example "AA:00:00:00:00:02|-59", so the
				// receiving screen has to split on '|'.
				bundle.putString("Device", item.MacAddress + "|" + item.MeasuredPower);
				intent.putExtras(bundle);
				_Activity.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * The row's configuration state: waiting, its progress, or done.
	 */
	private String GetState(String macAddress) {
		// Gives an empty state when no run has started, or when the MAC was not in the list copied
		// at Start.
		if (_Service == null || !_Service.ConfigStatusList.containsKey(macAddress)) {
			return "";
		}
		IbeaconMultipleConfigurationService.ConfigStatus status = _Service.ConfigStatusList.get(macAddress);
		// A finished device shows the completion text no matter what its Progress field holds.
		if (status.IsConfigSuccessful) {
			return _Activity.getString(R.string.lan_54);
		}
		// For example, a Progress of 40 shows as "40%".
		return status.Progress + "%";
	}

	/**
	 * Works by a linear search on MacAddress, which is case-sensitive. A repeated MAC replaces the
	 * old entry in place, so the row keeps its position. Only a new MAC is appended.
	 */
	public void Add(Device item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).MacAddress.equals(item.MacAddress)) {
				items.set(i, item);
				return;
			}
		}
		items.add(item);
	}

	/**
	 * Empties only the rows. A running service and timer carry on until Stop is called.
	 */
	public void Clear() {
		items.clear();
	}

	/**
	 * The new IbeaconTemp only provides ToModel. Its result replaces temp, and the JSON tests show
	 * it is null for input ToModel rejects.
	 */
	public void SetTemp(String json) {
		if (temp == null)
			temp = new IbeaconTemp();
		temp = temp.ToModel(json);
	}

	public void Start() {
		try {
			// Ends any earlier timer and service first, so that two runs never update the rows at
			// once.
			Stop();
			// Takes a copy of items, so Add or Clear during the run cannot change the set of
			// devices being configured.
			_Service = new IbeaconMultipleConfigurationService(BluetoothAdapter.getDefaultAdapter(), _Activity,
					new ArrayList<Device>(items), temp.Token, temp, new IMultipleConfigurationCallBack());
			// Init is called before Start.
			_Service.Init();
			_Service.Start();
			_Timer = new Timer();
			// Timer callbacks run on the timer's own thread. The redraw is therefore posted to the
			// UI thread, since adapters must notify their ListView from that thread. The first
			// redraw comes after 1000 ms and then one follows every 1000 ms.
			_Timer.schedule(new TimerTask() {
				public void run() {
					_Activity.runOnUiThread(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}, 1000, 1000);
		} catch (Exception ex) {
			// Any failure, including a null template, is only logged. The rows then show no state,
			// because _Service is either the old one or null.
			Log.e("MultipleConfig", "Start:" + ex.toString());
		}
	}

	/**
	 * May be called when nothing is running, since each part is checked for null. Only the timer
	 * reference is cleared.
	 */
	public void Stop() {
		if (_Timer != null) {
			_Timer.cancel();
			_Timer = null;
		}
		if (_Service != null) {
			_Service.Stop();
		}
	}
}
