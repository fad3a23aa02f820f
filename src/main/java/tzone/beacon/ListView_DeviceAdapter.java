/*
 * Backs the device list screen. Callers change the synchronized items list through Add, Delete,
 * Update and Clear. Nothing shows until notifyDataSetChanged copies and sorts that list into the
 * private rows that getCount, getItem and getView read. Tapping a row opens DeviceActivity for
 * that device.
 */
package tzone.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlato.sdk.sensor.model.DeviceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the home list: items keep the order in which devices were found, and the rows shown
 * are sorted by SortType (0 as found, 1 strongest signal, 2 SN, 3 MAC) on each refresh.
 */
public class ListView_DeviceAdapter extends BaseAdapter {
	private Activity _Activity;
	private LayoutInflater _Inflater;

	public List<DeviceBase> items;// 数据
	public int SortType = 0;
	/**
	 * Replaced as a whole on each refresh rather than edited, so the view never reads a half-built
	 * list.
	 */
	private List<DeviceBase> _Rows = new ArrayList<DeviceBase>();

	public ListView_DeviceAdapter(Activity activity) {
		_Activity = activity;
		items = Collections.synchronizedList(new ArrayList<DeviceBase>());
		_Inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return _Rows.size();
	}

	public Object getItem(int position) {
		return _Rows.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		List<DeviceBase> rows;
		// A synchronized list must be locked by hand while it is copied, or a concurrent change
		// could break the iteration.
		synchronized (items) {
			rows = new ArrayList<DeviceBase>(items);
		}
		Comparator<DeviceBase> comparator = null;
		if (SortType == 1) {
			// Higher RSSI comes first, so -40 is listed before -70.
			comparator = Comparator.comparingInt((DeviceBase d) -> d.RSSI).reversed();
		} else if (SortType == 2) {
			// A missing SN sorts as "", ahead of every other SN.
			comparator = Comparator.comparing((DeviceBase d) -> d.SN == null ? "" : d.SN);
		} else if (SortType == 3) {
			comparator = Comparator.comparing((DeviceBase d) -> d.MacAddress);
		}
		if (comparator != null) {
			// List.sort is stable, so ties keep the order in which devices were found; SortType 0
			// or any other value leaves that order as it is.
			rows.sort(comparator);
		}
		_Rows = rows;
		super.notifyDataSetChanged();
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = _Inflater.inflate(R.layout.listview_device, parent, false);
		}
		// item is final, so the click handler opens the device this row showed when it was bound.
		final DeviceBase item = _Rows.get(position);
		((TextView) view.findViewById(R.id.txtMacAddress)).setText(item.MacAddress);
		((TextView) view.findViewById(R.id.txtName)).setText(item.Name);
		((TextView) view.findViewById(R.id.txtSN)).setText("SN: " + (item.SN == null ? "" : item.SN));
		((TextView) view.findViewById(R.id.txtRSSI)).setText("RSSI: " + item.RSSI);
		((TextView) view.findViewById(R.id.txtBattery)).setText("Battery: " + item.Battery + "%");
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(_Activity, DeviceActivity.class);
				Bundle bundle = new Bundle();
				// DeviceActivity receives the address under the key "MacAddress".
				bundle.putString("MacAddress", item.MacAddress);
				intent.putExtras(bundle);
				_Activity.startActivity(intent);
			}
		});
		return view;
	}

	public void Add(DeviceBase item) {
		// There is no duplicate check, so adding a MAC already present gives it a second row.
		items.add(item);
	}

	public void Delete(String macAddress) {
		// The lock spans the whole search, so no other thread can shift indices between get and
		// remove; only the first match is removed.
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).MacAddress.equals(macAddress)) {
					items.remove(i);
					break;
				}
			}
		}
	}

	public void Update(DeviceBase item) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				// Only the first entry with the same MAC is replaced; a MAC not in the list is not
				// added.
				if (items.get(i).MacAddress.equals(item.MacAddress)) {
					items.set(i, item);
					break;
				}
			}
		}
	}

	public void Clear() {
		items.clear();
	}
}
