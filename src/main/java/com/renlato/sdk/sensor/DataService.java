/*
 * Connects to one sensor as a GATT peripheral, unlocks it with a token, and streams its stored
 * records over a notification characteristic to the caller's IDataCallBack. Bluetooth events reach
 * peripheryBluetoothCallBack, which splits each notification into 6-byte records, checks the
 * serial and checksum on framed packets, and queues the records in Buffer. A thread started by the
 * constructor drains Buffer, decodes each record into a Device and hands it to
 * OnReceiveDataCallBack. StartSync must come before ReadSyncCount, because StartSync zeroes the
 * count that ends the sync. Complete disconnects and closes the log file opened by WriteLog.
 */
package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.common.BinaryUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.bluetooth_framework.engine.PeripheryBluetoothService;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataService {

    /**
     * Set and cleared by the connect and disconnect events.
     */
    public boolean IsConnected = false;
    /**
     * Keeps the polling thread alive; its loop exits only once this becomes false.
     */
    public boolean IsRunning = false;
    public boolean IsSync = false;
    private String _MacAddress = "";
    protected String _Token = "000000";
    private PeripheryBluetoothService _PeripheryBluetoothService;
    protected IDataCallBack _dataCallBack;
    private CharacteristicHandle characteristicHandle;
    /**
     * Filled on the Bluetooth callback thread and drained by the polling thread, so it is a
     * thread-safe queue.
     */
    public Queue<byte[]> Buffer = new ConcurrentLinkedQueue<>();
    /**
     * Record total read from the SavaCount characteristic in OnReadCallBack; zero means unknown
     * and keeps the completion callback from firing.
     */
    public int SyncCount = 0;
    /**
     * Records queued since the last StartSync; compared with SyncCount to detect the end of a
     * sync.
     */
    public int SyncIndex = 0;
    /**
     * Serial of the last accepted framed packet; zero means none yet, which turns off the gap
     * check.
     */
    protected int _LastSerial = 0;

    public DataService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, IDataCallBack dataCallBack) throws Exception {
        IsRunning = true;
        _MacAddress = macAddress;
        _dataCallBack = dataCallBack;
        // UUIDs and byte encodings come from the TZ_TT3901 table, the same one
        // TemperatureConfigurationService uses.
        characteristicHandle = new CharacteristicHandle(ProductType.TZ_TT3901);
        // peripheryBluetoothCallBack is set by a field initializer, so it already holds its
        // instance here before the constructor body runs.
        _PeripheryBluetoothService = new PeripheryBluetoothService(bluetoothAdapter, context, macAddress, peripheryBluetoothCallBack);
        _PeripheryBluetoothService.Connect();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (IsRunning) {
                    // Exceptions from decoding or the callback are swallowed so one bad record
                    // does not stop the loop; that record has already been removed and is lost.
                    try {
                        // One record is taken per pass, so a burst drains at about one record per
                        // 10 ms; while _dataCallBack is null, records stay queued.
                        if (Buffer.size() > 0) {
                            if (_dataCallBack != null) {
                                Device device = new Device();
                                device.fromNotificationData(Buffer.remove());
                                _dataCallBack.OnReceiveDataCallBack(device);

                            }
                        }
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
            }
        }).start();
    }


    //校验密码
    public void CheckToken(String token) {
        _Token = token;
        // The write runs on its own thread after a 500 ms pause, so the caller is not blocked;
        // failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Device device = new Device();
                    device.Token = _Token;
                    Thread.sleep(500);
                    // The value is encoded by CharacteristicHandle from a Device that carries only
                    // the Token.
                    _PeripheryBluetoothService.WriteCharacteristic(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));
                } catch (Exception ex) {
                    Log.e("DataService", "CheckToken:" + ex.toString());
                }
            }
        }).start();

    }

    public void StartSync() {
        // Counters and Buffer are cleared before notifications are enabled, so records from an
        // earlier sync cannot mix into this one.
        _LastSerial = 0;
        SyncIndex = 0;
        SyncCount = 0;
        Buffer.clear();
        _PeripheryBluetoothService.SetCharacteristicNotification(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Sysn).toString(), true, null);
        IsSync = true;
    }

    public void StopSync() {
        _PeripheryBluetoothService.SetCharacteristicNotification(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Sysn).toString(), false, null);
        IsSync = false;
    }

    public void ReadSyncCount() {
        // The reply arrives later in OnReadCallBack, which stores it in SyncCount.
        _PeripheryBluetoothService.ReadCharacteristic(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString());
    }

    public void Complete() {
        // Disconnects first, then flushes and closes the log; close errors are ignored.
        _PeripheryBluetoothService.DisConnect();
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Updates the connection state and the sync queue, then forwards each event to _dataCallBack
     * when one is set.
     */
    public IPeripheryBluetoothCallBack peripheryBluetoothCallBack = new IPeripheryBluetoothCallBack() {
        @Override
        public void OnConnected() {
            IsConnected = true;
            if (_dataCallBack != null) {
                _dataCallBack.OnConnected();
            }
        }

        @Override
        public void OnDisConnected() {
            IsConnected = false;
            if (_dataCallBack != null) {
                _dataCallBack.OnDisConnected();
            }
        }

        @Override
        public void OnServicesed(List<BLEGattService> services) {
            if (_dataCallBack != null) {
                _dataCallBack.OnServicesed(services);
            }
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] data) {
            // Only the SavaCount reply sets SyncCount, but every read, this one included, is still
            // forwarded.
            if (uuid.toString().toLowerCase().equals(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString())) {
                SyncCount = StringConvertUtil.byteToUint16(data);
            }
            if (_dataCallBack != null) {
                _dataCallBack.OnReadCallBack(uuid, data);
            }
        }

        @Override
        public void OnWriteCallBack(UUID uuid) {
            if (_dataCallBack != null) {
                _dataCallBack.OnWriteCallBack(uuid);
            }
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] data) {
            // Locks the callback object so overlapping notifications are parsed one at a time,
            // which keeps SyncIndex and _LastSerial consistent.
            synchronized (this) {
                try {
                    String strLog = StringConvertUtil.bytesToHexString(data);
                    Log.d("DataService", "uuid:" + uuid.toString() + " data:" + strLog);
                    if (data != null) {
                        // A length that is a multiple of 6 is taken as bare records with no
                        // trailer: 6 bytes give one record, 12 give two and 18 give three. Bytes
                        // past 18 are not queued, and an empty packet queues nothing.
                        if (data.length % 6 == 0) {
                            //长度为6的倍数：按6字节拆分记录
                            if (data.length >= 6) {
                                Buffer.add(BinaryUtil.CloneRange(data, 0, 6));
                                SyncIndex++;
                            }
                            if (data.length >= 12) {
                                Buffer.add(BinaryUtil.CloneRange(data, 6, 6));
                                SyncIndex++;
                            }
                            if (data.length >= 18) {
                                Buffer.add(BinaryUtil.CloneRange(data, 12, 6));
                                SyncIndex++;
                            }
                        } else {
                            //带序号和校验和的数据包
                            int serial = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, data.length - 3, 2)), 16);
                            String crc = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, data.length - 1, 1));
                            // The checksum covers every byte but the last, serial included.
                            String checksum = CRC(BinaryUtil.CloneRange(data, 0, data.length - 1));
                            // A mismatch drops the whole packet and ends the connection; nothing
                            // is queued or forwarded.
                            if (!checksum.equals(crc)) {
                                //校验失败
                                _PeripheryBluetoothService.DisConnect();
                                return;
                            }
                            // Checked only after a serial has been accepted: 4 then 6 disconnects,
                            // while a repeated or lower serial passes.
                            if (_LastSerial > 0 && serial - _LastSerial > 1) {
                                //与上一次记录不连续
                                _PeripheryBluetoothService.DisConnect();
                                return;
                            }
                            //无异常时处理数据
                            if (data.length >= 9) {
                                // A 9-byte packet holds one record and a 15-byte packet two;
                                // lengths 7 and 8 pass both checks but queue nothing.
                                Buffer.add(BinaryUtil.CloneRange(data, 0, 6));
                                SyncIndex++;
                            }
                            if (data.length >= 15) {
                                Buffer.add(BinaryUtil.CloneRange(data, 6, 6));
                                SyncIndex++;
                            }
                            // Stored only after the packet has passed both checks.
                            _LastSerial = serial;
                        }
                    }

                    if (_dataCallBack != null) {
                        _dataCallBack.OnReceiveCallBack(uuid, data);
                        // Fires on the packet that reaches SyncCount and again on any later
                        // packet, since neither counter is reset here.
                        if (SyncCount > 0 && SyncIndex >= SyncCount) {
                            //读取完毕后进行回调
                            _dataCallBack.OnReceiveCompleteCallBack();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, from parsing or from the callback, is logged and skips the
                    // rest of the handling for that packet.
                    Log.e("DataService", "uuid:" + uuid.toString() + "ex:" + ex.toString());
                }
            }
        }
    };

    /**
     * Computed once when the object is built; logs go under TZ_Config and then a folder named
     * after the MAC address, on external storage.
     */
    private final String Path = Environment.getExternalStorageDirectory() + File.separator + "TZ_Config" + File.separator;

    /**
     * Opened lazily by WriteLog and closed by Complete.
     */
    FileOutputStream outStream = null;
    OutputStreamWriter writer = null;

    public void WriteLog(String strLog) {
        try {
            String strFolder = Path + _MacAddress + File.separator;
            File dic = new File(strFolder);
            if (!dic.exists()) {
                dic.mkdirs();
            }
            // Only the first call's date names the file: once outStream exists, later lines keep
            // going to that file even after the date changes.
            String fileName = strFolder + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
            String res = strLog;
            // Each entry ends with CRLF; nothing is flushed until Complete.
            res += "\r\n";
            if (outStream == null) {
                outStream = new FileOutputStream(fileName, true);
            }
            if (writer == null) {
                writer = new OutputStreamWriter(outStream, "UTF-8");
            }
            writer.write(res);
        } catch (Exception ex) {

        }
    }

    /*
 *crc和校验
 * */
    public String CRC(byte[] data) {
        // Sums the bytes as signed Java values, reducing modulo 65535 at each step, and keeps the
        // last two hex digits, which are the low byte. For example, 01 02 03 sum to 6, which
        // returns 06; a sum of -1 gives ffffffff and returns ff.
        int num = 0;
        for (int i = 0; i < data.length; i++) {
            num = (data[i] + num) % 65535;
        }
        String hex = Integer.toHexString(num);
        // Padding a one-digit result such as 6 to 06 keeps the substring below from starting
        // before index 0.
        if (hex.length() % 2 > 0) {
            hex = "0" + hex;
        }
        String crc = hex.substring(hex.length() - 2);

        return crc;
    }
}
