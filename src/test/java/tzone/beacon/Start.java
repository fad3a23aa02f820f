package tzone.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.renlato.sdk.sensor.model.DeviceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.TemperatureSensor;

/**
 * The start, run by hand (README): the app as its host starts it, with stand-in sensors in range;
 * prints the home list and the first row's readings and writes a picture of each screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Phone.Start();
        TemperatureSensor[] sensors = {
                new TemperatureSensor("C4:BE:84:00:00:01", "Cold room", "20160001", "000000", 3.5, 72, 96),
                new TemperatureSensor("C4:BE:84:00:00:02", "Freezer", "20160002", "000000", -18.25, 40, 81),
                new TemperatureSensor("C4:BE:84:00:00:03", "Truck 7", "20160003", "000000", 7.75, 65, 55)};
        // Sends each sensor's scan record once; handed to each Until below as the work to do while
        // waiting.
        Runnable advertise = () -> { for (TemperatureSensor sensor : sensors) sensor.Advertise(); };
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("tzone.beacon");
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The result is not checked: if three rows don't appear within 10, the list is printed as
        // it stands.
        Phone.Until(() -> home.getListAdapter().getCount() == sensors.length, 10, advertise);

        System.out.println("Home list:");
        for (int i = 0; i < home.getListAdapter().getCount(); i++) {
            // Rows come back as the SDK's DeviceBase, whose fields give the printed columns.
            DeviceBase row = (DeviceBase) home.getListAdapter().getItem(i);
            System.out.println("  " + row.MacAddress + "  " + row.Name + "  SN " + row.SN + "  RSSI " + row.RSSI + "  battery " + row.Battery + "%");
        }
        Picture(home, "target/home.png");

        // Robolectric only records the intent a click starts, so the device screen is built from
        // that intent by hand.
        home.getListAdapter().getView(0, null, home.getListView()).performClick();
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView temperature = device.findViewById(R.id.txtTemperature);
        // The temperature text ends in ℃ once a reading has arrived.
        Phone.Until(() -> temperature.getText().toString().endsWith("℃"), 10, advertise);
        System.out.println("Device screen, " + ((TextView) device.findViewById(R.id.txtTitle)).getText() + ":");
        for (int id : new int[]{R.id.txtTemperature, R.id.txtKelvin, R.id.txtFahrenheit, R.id.txtRankine, R.id.txtReaumurEquals}) {
            System.out.println("  " + ((TextView) device.findViewById(id)).getText());
        }
        Picture(device, "target/device.png");
    }

    /**
     * Draws the window's whole decor view at its current size; a zero width or height makes
     * createBitmap throw, and the path's folder must already exist for FileOutputStream.
     */
    private static void Picture(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + path);
    }
}
