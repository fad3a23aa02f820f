/*
 * Lists two tools and opens the matching screen when one is tapped.
 */
package tzone.beacon;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 工具列表：批量配置、接收范围
 */
public class ToolListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these two labels has to match the positions that onListItemClick maps to
        // screens.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.lan_130), getString(R.string.lan_125)}));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 opens the batch type selection. Any other position opens the receive range
        // setting.
        startActivity(new Intent(this, position == 0 ? SelectTypeActivity.class : SettingRecRangeActivity.class));
    }
}
