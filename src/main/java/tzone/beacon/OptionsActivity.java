/*
 * A global settings screen. It shows the app version as "v<versionName> beta" and opens the
 * receive-range settings. The broadcast-key and update rows are hidden on creation, so their
 * handlers can only fire if something makes them visible again. An update check goes through
 * CheckVersion, which shows a progress dialog, starts VersionUtil with mHandler and posts a
 * 10-second timeout. mHandler receives the version list, lets isNewVersion compare it with the
 * installed version, and then closes the dialog and cancels the timeout. dialog, timer and
 * timerRunnable are shared by these three steps.
 */
package tzone.beacon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlato.sdk.bluetooth_framework.common.VersionUtil;

import java.util.List;
import java.util.Locale;

/**
 * 全局设置
 * 1、接收范围
 * 2、广播密钥
 * 3、版本号显示与升级检查
 */
public class OptionsActivity extends Activity {
    private ImageView btnBack;
    private TextView txtTitle;

    private TextView txtVersion;

    private LinearLayout btnRecRange;

    private LinearLayout btnBroadcastKey;

    private LinearLayout btnUpdate=null;

    /**
     * Filled by mHandler from the reply message and read by isNewVersion.
     */
    private List<VersionUtil.NetVersion> listVersion=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_options);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_options);

        txtVersion=(TextView) findViewById(R.id.txtVersion);
        btnRecRange=(LinearLayout) findViewById(R.id.btnRecRange);
        btnBroadcastKey=(LinearLayout) findViewById(R.id.btnBroadcastKey);
        btnBroadcastKey.setVisibility(View.GONE);
        btnUpdate=(LinearLayout) findViewById(R.id.btnUpdate);
        btnUpdate.setVisibility(View.GONE);

        // Example: versionName "1.2" is shown as "v1.2 beta". If the lookup throws, getVersion
        // falls back to "1.0".
        String version="v"+getVersion();
        version+= " beta";
        txtVersion.setText(version);

        btnBack=(ImageView) findViewById(R.id.btnBack);
        txtTitle=(TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.lan_124);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRecRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OptionsActivity.this, SettingRecRangeActivity.class);
                startActivity(intent);
            }
        });
        btnBroadcastKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OptionsActivity.this, SettingBroadcastKeyActivity.class);
                startActivity(intent);
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckVersion();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_options, menu);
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

    //region 自定义方法
    public String getVersion() {
        String s="1.0";
        try{
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            s = info.versionName;
        }
        catch (Exception e)
        {

        }
        return s;
    }
    /**
     * Tests whether the current locale's language code ends with "zh". Returns true when the
     * lookup throws.
     */
    public boolean isZh() {
        boolean s=true;
        try{
            Locale locale = getResources().getConfiguration().locale;
            s=(locale.getLanguage().endsWith("zh"));
        }
        catch (Exception e)
        {

        }
        return s;
    }
    //endregion

    //region 检查升级相关
    public void CheckVersion(){
        try {
            // A non-null dialog means a check is pending, so repeated clicks start no second
            // request until the timeout or the reply sets dialog back to null.
            if(dialog==null){
                timer = new Handler();
                timerRunnable=new Runnable() {
                    @Override
                    public void run() {
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                            dialog=null;
                        }
                    }
                };
                // If no reply arrives within 10000 ms, the runnable closes the dialog and nulls it
                // so a new check can start. A reply arriving later is still handled by mHandler.
                timer.postDelayed(timerRunnable, 10000);
                dialog = ProgressDialog.show(OptionsActivity.this, null, getString(R.string.lan_126), true,false);
                VersionUtil versionUtil =new VersionUtil(mHandler);
                versionUtil.getXml();
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Created on the UI thread as a field, so its messages are handled there. Every message closes
     * the dialog and cancels the timeout, but only what 0x2001 carries a version list to compare.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x2001:
                    listVersion=(List<VersionUtil.NetVersion>) msg.obj;
                    isNewVersion();
                    break;
                default:
                    break;
            }
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
            dialog=null;
            // timer is set in CheckVersion before the request is made, so it is non-null when a
            // reply arrives through that path.
            timer.removeCallbacks(timerRunnable);
            super.handleMessage(msg);
        }

    };
    public ProgressDialog dialog=null;
    public Handler timer=null;
    public Runnable timerRunnable =null;

    /**
     * Compares the first entry's ID with the installed versionName as plain text, so any
     * difference, older or newer, counts as an update. On a difference it opens the download link
     * in an explicitly named browser activity; on a match it shows lan_128. A null or empty list
     * shows nothing. If that activity is absent, startActivity throws and the empty catch swallows
     * it.
     */
    public void isNewVersion(){
       try {
           if (listVersion != null && listVersion.size() > 0) {
               if (!listVersion.get(0).ID.equals(getVersion())) {
                   Toast.makeText(this, R.string.lan_3, Toast.LENGTH_SHORT).show();
                   Intent register = new Intent("android.intent.action.VIEW", Uri.parse("http://downloads.example/beacon/android/config_android.apk"));
                   register.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                   startActivity(register);
               } else {
                   Toast.makeText(this, R.string.lan_128, Toast.LENGTH_SHORT).show();
               }
           }
       }catch (Exception ex){

       }
    }
    //endregion


}
