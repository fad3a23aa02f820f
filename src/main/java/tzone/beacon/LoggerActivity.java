/*
 * Shows one temperature logger's stored readings for a chosen day. The device string from the
 * intent becomes SN, the title and the folder name under TZ_Config on external storage, where each
 * day has a tab-separated file named by its yyyy-MM-dd date. InputDate asks for a day, and
 * ShowData reads that file on a worker thread through InportExecl and posts the formatted text to
 * txtLog. ExportExecl appends readings to today's file in the same column order. It writes the
 * header row only when the file is new, and that header is the row InportExecl skips.
 */
package tzone.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlato.sdk.bluetooth_framework.common.FileUtil;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class LoggerActivity extends Activity {

	private TextView txtTitle;
	private ImageView btnFind;
	private ImageView btnBack;
	private TextView txtLog;
	private Dialog alertDialog;

	private String SN = null;
	/**
	 * Base folder on external storage; the SN and a separator are appended for each logger's
	 * files.
	 */
	private final String Path = Environment.getExternalStorageDirectory()
			+ File.separator + "TZ_Config" + File.separator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_logger);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_logger);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btnFind = (ImageView) findViewById(R.id.btnFind);
		txtLog = (TextView) findViewById(R.id.txtLog);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoggerActivity.this.finish();
			}

		});

		btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputDate();
			}

		});

		try {
			// Without extras getExtras returns null and this lookup throws, which logs and
			// finishes the activity.
			String val = this.getIntent().getExtras().getString("Device");
			if (val != null || val != "") {
				SN = val;
			}
		} catch (Exception ex) {
			Log.e("Logger", "Init" + ex.toString());
			finish();
		}

		txtTitle.setText(SN);
		InputDate();
	}

	/**
	 * ExportExecl:
	 * 
	 * @param list
	 */
	public void ExportExecl(List<Device> list) {
		try {
			if (SN == null)
				return;

			if (list == null)
				return;

			if (list.size() == 0)
				return;

			if (!FileUtil.isExistSDCard())
				return;

			// Creates the SN folder on first use; the file name is today's date, not the readings'
			// own times, so all rows from one call land in one day's file.
			String path = Path + SN + File.separator;
			File dic = new File(path);
			if (!dic.exists())
				dic.mkdirs();

			String fullFileName = path
					+ (new SimpleDateFormat("yyyy-MM-dd")).format(new Date())
							.toString() + ".xls";
			String res = "";
			File f = new File(fullFileName);
			if (!f.exists())// 不存在文件,添加标题
				res += "Time\tTemperature(℃)\tHumidity(%)\tBattery(%)\n";

			for (int i = 0; i < list.size(); i++) {
				// Each row is time, temperature, humidity and battery separated by tabs, with a
				// trailing tab before the newline; the import reads only the first four fields, so
				// the extra empty field does not matter.
				res += (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(
						list.get(i).UTCTime)
						+ "\t";
				res += (list.get(i)).Temperature + "\t";
				res += (list.get(i)).Humidity + "\t";
				res += (list.get(i)).Battery + "\t";
				res += "\n";
			}

			// The stream is opened in append mode, so repeated exports on one day add rows below
			// the single header written when the file was created.
			try (FileOutputStream outStream = new FileOutputStream(fullFileName,
					true);
					OutputStreamWriter writer = new OutputStreamWriter(outStream,
							"UTF-8")) {
				writer.write(res);
				writer.flush();
			}
		} catch (Exception ex) {
			Log.e("Logger", "ExportExecl:" + ex.toString());
		}
	}

	/**
	 * InportExecl:
	 * 
	 * @param d
	 * @return
	 */
	public List<Device> InportExecl(Date d) {
		// Returns null when there is no SN or no external storage, or when the file cannot be
		// read, for instance because that day has no file; ShowData then shows an empty log.
		try {
			if (SN == null)
				return null;

			if (!FileUtil.isExistSDCard())
				return null;

			String path = Path + SN + File.separator;
			String fullFileName = path
					+ (new SimpleDateFormat("yyyy-MM-dd")).format(d)
					+ ".xls";

			byte[] buffer;
			// available() is taken as the whole file size, and reading goes on until the buffer
			// is full; the stream is closed either way.
			try (FileInputStream inputStream = new FileInputStream(fullFileName)) {
				buffer = new byte[inputStream.available()];
				new DataInputStream(inputStream).readFully(buffer);
			}
			String res = EncodingUtils.getString(buffer, "UTF-8");

			List<Device> list = new ArrayList<Device>();
			String[] rows = res.split("\\n");
			int len = rows.length;
			if (len > 1001)
				len = 1001;

			for (int i = 1; i < len; i++)// 除去首行标题
			{
				try {
					String[] cos = rows[i].split("\\t");
					Device m = new Device();
					m.UTCTime = strToDateLong(cos[0]);
					m.Temperature = Double.parseDouble(cos[1]);
					m.Humidity = Double.parseDouble(cos[2]);
					m.Battery = Integer.parseInt(cos[3]);
					list.add(m);
				} catch (Exception ex) {
				}
			}

			return list;
		} catch (Exception ex) {
			Log.e("Logger", "InportExecl:" + ex.toString());
		}

		return null;
	}
	
	
	
	/** 
     * 将长时间格式转换为时间 yyyy-MM-dd HH:mm:ss
     *  
     * @param strDate
     */  
    public static Date strToDateLong(String strDate) {  
    	// parse with a ParsePosition returns null instead of throwing on bad text, so an
    	// unreadable time comes back as null and is stored as UTCTime; the formatting in ShowData
    	// then throws and prints its fixed time text instead.
    	Date date;
    	try
    	{
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        ParsePosition pos = new ParsePosition(0);  
         date = formatter.parse(strDate, pos);  
    	}catch(Exception ex){
    		date = new Date(1970,1,1);
    	}
         return date;  
    }  

	/**
	 * InputDate
	 */
	public void InputDate() {
		// 输入框
		final EditText txtInput = new EditText(this);
		// The box starts with today's date in the same yyyy-MM-dd form that names the files.
		String content = (new java.text.SimpleDateFormat("yyyy-MM-dd")).format(
				new java.util.Date());
		txtInput.setText(content);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_185))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(txtInput)
				.setPositiveButton(R.string.lan_18,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									// SimpleDateFormat is lenient by default, so out-of-range
									// month or day numbers roll over into another date instead of
									// failing; only text that does not parse at all reaches the
									// error dialog.
									SimpleDateFormat formatter = new SimpleDateFormat(
											"yyyy-MM-dd");
									// Text that is not a date throws, and the catch tells so.
									Date strDate = formatter.parse(
											txtInput.getText().toString());
									ShowData(strDate);
								} catch (Exception ex) {
									alertDialogShow(" time is error");
								}
							}
						}).setNegativeButton(R.string.lan_5, null).show();
	}

	public void alertDialogShow(String msg) {
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.lan_2)
				.setMessage(msg)
				.setPositiveButton(R.string.lan_18, null).show();
	}

	public void ShowData(final Date d) {
		txtLog.setText("Please wait ......");

		try {
			// The file is read off the UI thread; both the empty result and the formatted text are
			// posted back with runOnUiThread.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						List<Device> list = InportExecl(d);
						if (list == null)
							runOnUiThread(new Runnable() {
								public void run() {
									txtLog.setText("");
								}
							});
						else {
							//数据列表
							String printLog = "";
							if (list != null) {
								for (int i = 0; i < list.size(); i++) {
									printLog += (i + 1) + "、 ";

									try {
										printLog += "UTCTime:"
												+ (new SimpleDateFormat(
														"yyyy-MM-dd HH:mm:ss"))
														.format(list.get(i).UTCTime)
														.toString() + " ";
									} catch (Exception ex) {
										printLog += "UTCTime:1970-01-01 00:00:00 ";
									}
									printLog += "Temperature:"
											+ list.get(i).Temperature + "℃ ";
									printLog += "Humidity:"
											+ list.get(i).Humidity + "% ";
									printLog += "Battery:"
											+ list.get(i).Battery + "% ";
									printLog += "  " + "\n\n";
								}

								// The import stops at 1000 readings, so reaching that count adds
								// the too-much note, including for a file that holds exactly 1000.
								if (list.size() >= 1000)
									printLog += "...... \n\nData is too much, can't show  "
											+ "\n\n";
							}

							// 赋值到UI
							final String printLogUi = printLog;
							runOnUiThread(new Runnable() {
								public void run() {
									txtLog.setText(printLogUi);
								}
							});
						}
					} catch (Exception ex) {
					}
				}
			});

			t.start();
		} catch (Exception ex) {
			Log.e("Logger", "ExportExecl:" + ex.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_logger, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
