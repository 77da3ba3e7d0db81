/*
 * Launches NetLogger under Robolectric and walks its start-up chain dialog by dialog: privacy
 * consent, the yacht-name prompt, the newer-version question, the server message, the GPS-off and
 * battery-exemption requests, the permission request, and the crash report at the next start. Each
 * test sets up state through AppTest helpers and Robolectric shadows, launches the activity, waits
 * for a dialog, clicks a button and then checks preferences, started intents, files kept by the
 * stub or whether the activity is finishing. The InitStateWrite preference reaching 1 is the sign
 * that the chain ran to its end.
 */
package net.selvavik.Netlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;

/** Job 1, the start-up chain; job 19, the crash report. */
public class StartTest extends AppTest {
    /**
     * The order matters: the request is compared with this array as a whole, and index 1 of the
     * results array in answerPermissions refers to READ_PHONE_STATE.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void launcherShowsMainScreenAndPrivacyConsent() throws Exception {
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        assertTrue(a.findViewById(R.id.Battery).isShown());
        assertFalse(a.findViewById(R.id.WebView).isShown());
        assertEquals("Netloggerについて", title(dialog()));
        // Declining the consent dialog must finish the activity at once.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void consentThenYachtNameDialogLeadsToSettings() throws Exception {
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting stores 53 as the version code; the next test serves 54 as the latest version,
        // which is higher, so the update question appears.
        assertEquals(53, pref().getInt("versioncode", 0));
        assertEquals("艇名を設定してください", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Preferences1.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionAsksThenChainSendsDeviceAndShowsItsMessage() throws Exception {
        serve("androidver.txt", "54");
        serve("msg.txt", "msg\nお知らせ\n大会は明日です");
        ready("はやぶさ");
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        assertEquals(app().getString(R.string.checkupdate_newversion), message(dialog()));
        // Declining the update lets the chain go on to send the device data and show the served
        // message.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "お知らせ".equals(title(dialog())));
        assertTrue(stored("device-%E3%81%AF%E3%82%84%E3%81%B6%E3%81%95.txt").startsWith("name=はやぶさ\n"));
        assertEquals("大会は明日です", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("毎秒測位", label(a, R.id.Interval, 0));
        assertEquals("はやぶさ", a.toolbar.getSubtitle());
    }

    @Test
    public void gpsOffAsksForLocationSettingsAndCancelFinishes() throws Exception {
        ready("はやぶさ");
        // GPS is turned off before launch so that the location-settings question comes first.
        shadowOf(app().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        assertTrue(message(dialog()).startsWith("GPSが有効になっていません"));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void batteryExemptionIsAskedThenTheChainGoesOn() throws Exception {
        ready("はやぶさ");
        // Not ignoring battery optimizations makes the app ask; the positive button then starts
        // the exemption request for a result.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), false);
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // Feeding RESULT_OK back resumes the chain, which must reach InitStateWrite == 1.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        waitFor(() -> pref().getInt("InitStateWrite", 0) == 1);
    }

    /** The battery exemption is given; the permissions are asked for and answered. */
    NetLogger answerPermissions(boolean grant) throws Exception {
        ready("はやぶさ");
        // The permissions are denied first so that the app has to request them.
        shadowOf(app()).denyPermissions(PERMISSIONS);
        NetLogger a = AppTest.<NetLogger>launch().get();
        waitFor(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PERMISSIONS, asked);
        if (grant) {
            shadowOf(app()).grantPermissions(asked);
        }
        // Request code 1 is answered directly; only index 1 changes, so with grant false
        // READ_PHONE_STATE alone is -1 (denied) and the others 0 (granted), and that single
        // refusal must be enough to block the app.
        a.onRequestPermissionsResult(1, asked, new int[] {0, grant ? 0 : -1, 0});
        idle();
        return a;
    }

    @Test
    public void grantedPermissionsStartTheGpsAndARefusalFinishes() throws Exception {
        // The same test launches twice: first the granted path completes, then a fresh activity is
        // given the refusal.
        answerPermissions(true);
        waitFor(() -> pref().getInt("InitStateWrite", 0) == 1);
        assertFalse(dialog().isShowing());

        NetLogger a = answerPermissions(false);
        assertEquals("許可が無いと動作できません\n", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsReportedOnceAtNextStart() throws Exception {
        ready("はやぶさ");
        launch();
        // Calling the default handler directly imitates a crash without throwing, so it checks the
        // handler the app installed at launch.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        launch();
        assertTrue(message(dialog()).contains("IllegalStateException: boom"));
        assertTrue(message(dialog()).contains("version 2.4.4"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The started intent carries the mail intent in EXTRA_INTENT, and that mail intent is what
        // the test checks.
        assertEquals("mailto:", ((Intent) shadowOf(app()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // After the report has been sent and dismissed, a further launch must show no dialog, so
        // each crash is reported only once.
        dialog().dismiss();
        launch();
        assertFalse(dialog().isShowing());
    }
}
