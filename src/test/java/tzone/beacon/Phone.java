package tzone.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;

import com.renlato.sdk.bluetooth_framework.base.config.BluetoothServerConfig;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Test helpers: the phone's Bluetooth and storage, and waiting while the main looper runs. */
public class Phone {

    /** Bluetooth on, a mounted storage card, and the scan settings at their defaults. */
    public static BluetoothAdapter Start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One sync test deletes this folder and needs it to be empty.
        new File(Environment.getExternalStorageDirectory(), "TZ_Config").mkdirs();
        // These are statics that keep their values between tests, so each test starts from these.
        BluetoothServerConfig.Filter_Key = "";
        BluetoothServerConfig.Filter_RssiEnd = -200;
        BluetoothServerConfig.ExitedTime = 10;
        return adapter;
    }

    /** Runs the main looper and each step until the condition holds; false after the time. */
    public static boolean Until(BooleanSupplier condition, double seconds, Runnable step) {
        // Seconds may be fractional: 1.2 gives 1200 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks that are due; posted work does not run here otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The step runs after the check, so a met condition stops without further advertising.
            if (step != null) {
                step.run();
            }
            try {
                // Gives background threads time to progress between polls.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last run and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    public static boolean Until(BooleanSupplier condition, double seconds) {
        return Until(condition, seconds, null);
    }
}
