// The host's part on Robolectric: what Android and the user do around the app, kept out of the
// project's code. It grants or refuses the permissions, switches Bluetooth and location on, turns
// the stand-in card on, registers the stand-in Opus codecs (-Dencoder=none leaves the encoder
// out), feeds the microphone (-Dmicrophone=WAV), creates and binds WindBluetoothService, and
// creates RecordingForegroundService from each intent that starts it and destroys it when it is
// stopped, as Android would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.selmetix.pnote.service.WindBluetoothService;
import com.sydemex.audio_capture.RecordingForegroundService;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInCard card;
    private final ServiceController<WindBluetoothService> service;
    private static ServiceController<RecordingForegroundService> recording;
    private static int startId;

    private Host(boolean grant, Properties cardSettings) throws PackageManager.NameNotFoundException {
        if (grant) {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The card's WiFi port is on this machine.
        if (System.getProperty("pnote.wifi.host") == null) {
            System.setProperty("pnote.wifi.host", "127.0.0.1");
        }
        OpusCodecs.register(!"none".equals(System.getProperty("encoder")));
        Microphone.attach(System.getProperty("microphone"));
        recording = null;
        card = new StandInCard(cardSettings);
        card.attach(app);
        service = Robolectric.buildService(WindBluetoothService.class).create();
        // Robolectric here calls onServiceConnected inside bindService itself, handing back the
        // binder that onBind gave once at setup. Android delivers onServiceConnected later, on the
        // main thread.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindBluetoothService.class),
                service.get().onBind(new Intent(app, WindBluetoothService.class)));
    }

    public static Host start(boolean grant, Properties cardSettings) {
        try {
            return new Host(grant, cardSettings);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main thread run while the card and the SDK's threads work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Android creates RecordingForegroundService for each intent that starts it, and destroys it when stopped. */
    private static void deliverServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String name = RecordingForegroundService.class.getName();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Android would create any service an intent starts, but here intents for other
            // services are dropped unstarted.
            if (!name.equals(intent.getComponent().getClassName())) {
                continue;
            }
            recording = recording == null ? Robolectric.buildService(RecordingForegroundService.class, intent).create()
                    : recording.withIntent(intent);
            recording.startCommand(0, ++startId);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            // A stop destroys the service at once, even while clients are bound. Android keeps a
            // bound service alive until its last client unbinds.
            if (recording != null && name.equals(intent.getComponent().getClassName())) {
                recording.destroy();
                recording = null;
            }
        }
        if (recording != null && shadowOf(recording.get()).isStoppedBySelf()) {
            recording.destroy();
            recording = null;
        }
    }

    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Android destroys the services; the card is turned off. */
    public void stop() {
        service.destroy();
        if (recording != null) {
            recording.destroy();
        }
        card.shutdown();
        settle(100);
        RxJavaPlugins.reset();
    }
}
