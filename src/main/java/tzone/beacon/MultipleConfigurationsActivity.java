/*
 * Reads a "Config" extra of the form "ConfigType|BleType". For any ConfigType above zero it closes
 * itself and opens the batch task screen, passing "BleType|template". GetTemp builds that template
 * text: an Eddystone template when BleType is 1, otherwise an iBeacon one, each carrying Token. It
 * then fills fields chosen by ConfigType and serialises with ToStrJson. GetTemp reads both parsed
 * fields, so it must run after the parsing in onCreate.
 */
package tzone.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.renlato.sdk.beacon.MultipleConfiguration.Temp.EddystoneTemp;
import com.renlato.sdk.beacon.MultipleConfiguration.Temp.IbeaconTemp;

/**
 * 开始批量配置
 * 配置模板传递过来
 */
public class MultipleConfigurationsActivity extends ActionBarActivity {

    /**
     * Token copied into every template GetTemp builds.
     */
    private String Token="000000";

    private int ConfigType;
    private int BleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_configurations);

        try {
            //region 获取参数
            String configType= getIntent().getExtras().getString("Config") ;
            // Example: "2|0" gives ConfigType 2 and BleType 0. A missing extra, a missing '|' or a
            // non-number throws and lands in the catch below.
            ConfigType=Integer.parseInt(configType.split("\\|")[0]);
            BleType=Integer.parseInt(configType.split("\\|")[1]);
            //endregion
        } catch (Exception ex) {
            Log.e("MultConfig","onCreate:"+ex.toString());
            // finish() does not return from onCreate. ConfigType then keeps its default 0, so the
            // redirect below is skipped.
            finish();
        }

        //region 判断配置模式
        if(ConfigType>0){
            //region 转到批量配置任务页面
            finish();

            Intent intent = new Intent(this, MultipleConfigurationsTaskActivity.class);
            Bundle bundle = new Bundle();
            // For "2|0" this passes "0|" followed by an iBeacon template with MeasuredPower -70,
            // Interval 500 and TransmitPower -4.
            bundle.putString("Config", BleType + "|" +GetTemp());
            intent.putExtras(bundle);
            startActivity(intent);
            //endregion
        }
        //endregion
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_multiple_configurations, menu);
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

    //通过模板从参数生成json配置字符串
    public String GetTemp(){
        IbeaconTemp temp =null;
        String strTemp="";
        EddystoneTemp temp2 =null;

        //region 参数
        if(BleType==1){
            temp2 =new EddystoneTemp();
            temp2.Token =Token;
        }else{
            temp =new IbeaconTemp();
            temp.Token=Token;
        }
        //endregion


        //参数生成字符串
        if(ConfigType==2){
            if(temp !=null){
                temp.MeasuredPower = -70;
                temp.Interval = 500;
                temp.TransmitPower = -4;
            }else if(temp2 !=null){
                temp2.MeasuredPower = -46;
                temp2.Interval = 500;
                temp2.TransmitPower = -27;
            }
        }else if(ConfigType==3){
            if(temp !=null){
                temp.IsMeasuredPower =1;
            }else if(temp2 !=null){
                temp2.IsMeasuredPower =1;
            }
        }

        // Exactly one of temp and temp2 is non-null after the BleType branch above, so exactly one
        // template is serialised.
        if(temp !=null){
            strTemp = temp.ToStrJson();
        }else if(temp2 !=null){
            strTemp = temp2.ToStrJson();
        }

        return strTemp;
    }

}
