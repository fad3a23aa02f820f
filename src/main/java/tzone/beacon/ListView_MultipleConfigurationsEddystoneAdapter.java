package tzone.beacon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlato.sdk.beacon.MultipleConfiguration.Temp.EddystoneTemp;
import com.renlato.sdk.beacon.model.Eddystone.CharacteristicHandle;
import com.renlato.sdk.beacon.model.Eddystone.Device;
import com.renlato.sdk.beacon.model.ProductType;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the count, item lookup, clear and template parts hold data; the other list methods do
 * nothing, and getView returns the view it is given.
 */
public class ListView_MultipleConfigurationsEddystoneAdapter extends BaseAdapter {
	private Activity _Activity;
	private LayoutInflater _Inflater;

	public List<Device> items;// 数据
	private CharacteristicHandle _CharacteristicHandle;
	public EddystoneTemp temp;// 配置模板

	public ListView_MultipleConfigurationsEddystoneAdapter(Activity activity) {
		_Activity = activity;
		// Characteristic handling is fixed to TZ_ED01, whatever device is in the list.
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
		return view;
	}

	public void Add(Device item) {

	}

	private void Delete(int position) {
		try {
			items.remove(position);
			notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	public void Delete(String macAddress) {

	}

	public void Update(Device item) {

	}

	public void Clear() {
		items.clear();
	}

	public void SetTemp(String json) {
		if (temp == null)
			temp = new EddystoneTemp();
		// ToModel's result replaces temp, so the fresh object made above only serves to call the
		// parser.
		temp = temp.ToModel(json);
	}

	public void Start() {

	}

	public void Stop() {

	}

	public final class ViewHolder {
		public TextView txtMacAddress;
		public ImageView btnDetail;
		public ImageView btnOptions;
	}

	
}
