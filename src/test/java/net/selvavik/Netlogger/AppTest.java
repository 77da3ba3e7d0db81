package net.selvavik.Netlogger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the stand-in tracker, the start of the app and looks at its screen. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

    /** Keeps httpcore's org.apache.http classes over android-all's old copies in the sandbox. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.params.HttpConnectionParams")
                    .build();
        }
    }

    /** The stand-in's data folder. */
    static File data;
    GpsService service;

    /** Starts stubs/TrackerStub.java once for the whole run, on port 80, serving that folder. */
    static File stub(String dir) throws Exception {
        if (System.getProperty("stub.data") == null) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/TrackerStub.java", "80", dir).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = out.readLine();
            assertTrue("stand-in: " + line, line != null && line.startsWith("TrackerStub listening"));
            new Thread(() -> out.lines().forEach(System.out::println)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            System.setProperty("stub.data", dir);
        }
        return new File(System.getProperty("stub.data"));
    }

    /** The tests' stand-in keeps its data in a folder of its own. */
    @BeforeClass
    public static void startStub() throws Exception {
        data = stub(Files.createTempDirectory("stub").toString());
    }

    @Before
    public void clean() {
        for (File f : data.listFiles()) {
            f.delete();
        }
        Myglobal.getInstance().setServerContol(false);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void serve(String file, String text) throws Exception {
        Files.write(new File(data, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String stored(String file) throws Exception {
        File f = new File(data, file);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until cond holds (loopj's replies come through it). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Opens the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** A user who has agreed to the privacy text, named the yacht and granted every permission. */
    void ready(String yacht) {
        pref().edit().putString("yachtname", yacht).putInt("versioncode", 53).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        service = Robolectric.setupService(GpsService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), GpsService.class), service.onBind(null));
    }

    /** NetLogger through its whole start-up chain, up to resumetask4 and its server lookup. */
    ActivityController<NetLogger> started(String yacht) throws Exception {
        ready(yacht);
        ActivityController<NetLogger> c = launch();
        // both device-info posts of the chain answered (it sends one before and one after binding)
        waitFor(() -> pref().getInt("InitStateWrite", 0) == 1
                && ((ThreadPoolExecutor) c.get().client.getThreadPool()).getActiveCount() == 0);
        waitFor(() -> !pref().getString("server", "").isEmpty());
        idle();
        return c;
    }

    /** A GPS fix through LocationManager, as the provider gives it. */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        return l;
    }

    /** Lets the service's one-second timer run for that many seconds. */
    static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** A label's value (child 0) or a LabelText2's second text (child 1). */
    static String label(Activity a, int id, int child) {
        return ((TextView) ((ViewGroup) a.findViewById(id)).getChildAt(child)).getText().toString();
    }
}
