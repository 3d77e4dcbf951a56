// The start of the SDK's demo screen on Robolectric, with the stand-in card: grants or refuses
// the permissions (-Dpermissions=grant|refuse), opens com.selmetix.pnote.ui.MainActivity, clicks
// the buttons named in -Dclicks (their id names, comma-separated; "press" presses the card's
// record button) and prints the screen's log after each. -Dwait sets the time given to each
// click in ms, -Dota the file that becomes update.ufw in the app's save path.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.selmetix.pnote.R;
import com.selmetix.pnote.ui.MainActivity;
import com.selmetix.pnote.ui.Permission;
import com.selmetix.pnote.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DemoScreenStart {

    @Test
    public void start() throws Exception {
        boolean grant = !"refuse".equals(System.getProperty("permissions", "grant"));
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        Host host = Host.start(grant, StandInCard.settings());
        byte[] image = System.getProperty("ota") == null ? new byte[4096]
                : Files.readAllBytes(Paths.get(System.getProperty("ota")));
        Files.write(Paths.get(FileUtil.getSavePath(host.app, "update.ufw")), image);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView log = activity.findViewById(R.id.logText);
        if (!grant) {
            // The user answers the permission request with no, and Android closes the request.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            int[] denied = new int[asked.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(Permission.REQUEST_CODE, asked, denied);
        }
        Host.settle(500);
        print("start", log);
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.trim().isEmpty()) {
                continue;
            }
            if ("press".equals(click.trim())) {
                host.card.press();
            } else {
                View button = activity.findViewById(activity.getResources()
                        .getIdentifier(click.trim(), "id", activity.getPackageName()));
                button.performClick();
            }
            Host.settle(wait);
            print(click.trim(), log);
        }
        controller.pause().stop().destroy();
        host.stop();
    }

    private static void print(String step, TextView log) {
        System.out.println("==== " + step);
        System.out.println(log.getText());
    }
}
