/*
 * The start: runs the app as a phone would, under Robolectric. Device registers the stand-ins and
 * loads the device file named on the command line (-Ddevice=FILE); MainActivity starts from the launcher; after the
 * app's 5 s count delay this prints what the start screen shows.
 *   mvn -q test-compile exec:java -Ddevice=stubs/device.txt
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dalleto.simplus.MainActivity;
import com.dalleto.simplus.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.install();
        Device.load(new File(System.getProperty("device", "stubs/device.txt")));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.tvTotalCount_SIM, R.id.tvTotalCount_Phone, R.id.tvTotalCount_InBox}) {
            System.out.println(((TextView) activity.findViewById(id)).getText().toString().trim());
        }
    }
}
