/*
 * Drives the Preferences1 settings screen under Robolectric the way a user would: an entry is
 * tapped by its visible title, the dialog or activity it opens is answered, and the result is read
 * back from shared preferences, preference summaries, toasts, started intents and files. The
 * static helpers settings, tap, items and opened carry that flow, and AppTest supplies preference
 * access, the current dialog, served files and waiting. The boot test sends the boot broadcast
 * twice, once before and once after setting chk_startup, to show that the app is started only when
 * that flag is set.
 */
package net.selvavik.Netlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-18: the settings and what they open, and the start at boot. */
public class SettingsTest extends AppTest {

    /**
     * setup runs the activity through its creation and resume, so findPreference and getListView
     * work before any lookup.
     */
    static Preferences1 settings() {
        return Robolectric.buildActivity(Preferences1.class).setup().get();
    }

    /** Taps the settings entry with that title, as a user does. */
    static void tap(PreferenceActivity p, String title) {
        ListView list = p.getListView();
        // Rows that are not a Preference are skipped, and the title is compared through
        // String.valueOf, so an entry without a title never matches a real one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                // The click passes no view and uses the position as the id; the idle afterwards
                // lets the dialog or activity start that the click posts run before the caller
                // looks for it.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row has that title; the title becomes the failure message.
        fail(title);
    }

    static String[] items() {
        // Reads the list entries of the dialog that is showing now, as Strings, so they can be
        // compared with assertArrayEquals.
        CharSequence[] items = shadowOf(dialog()).getItems();
        return Arrays.stream(items).map(String::valueOf).toArray(String[]::new);
    }

    /** The activity that the settings started, built from its intent. */
    @SuppressWarnings("unchecked")
    static Activity opened(Activity from) throws Exception {
        // Each call takes the next started intent from the queue, so each tap needs its own call;
        // if nothing was started the intent is null and the next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name and built with the same intent, so the new activity sees the
        // extras the settings put in.
        Class<Activity> cls = (Class<Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void summariesFollowTheSettingsAndBackCloses() throws Exception {
        // The server value is committed before the screen is built, so its summary has to come
        // from the stored value.
        pref().edit().putString("server", "http://tracker.example/").commit();
        Preferences1 p = settings();
        assertEquals("毎秒測位", p.findPreference("logtiming").getSummary());
        assertEquals("server1.example", p.findPreference("server2").getSummary());
        assertEquals("http://tracker.example/", p.findPreference("server").getSummary());
        assertEquals("2.4.4", p.findPreference("version").getSummary());

        tap(p, "log間隔");
        // Picking index 6 of the interval list must store "1800" and show 30分, which is 30 × 60
        // seconds.
        shadowOf(dialog()).clickOnItem(6);
        idle();
        assertEquals("30分", p.findPreference("logtiming").getSummary());
        assertEquals("1800", pref().getString("logtiming", ""));
        tap(p, "戻る");
        assertTrue(p.isFinishing());
    }

    @Test
    public void yachtNameIsChosenFromFleetThenYacht() throws Exception {
        // Bracketed lines are fleets and the indented lines under them are yachts; the expected
        // items show that the surrounding spaces, including the full-width one after はやぶさ, and the
        // CRLF endings are dropped.
        serve("yachtlist.txt", "[Aフリート]\r\n はやぶさ　\r\n かもめ\r\n[Bフリート]\r\n つばめ\r\n");
        Preferences1 p = settings();
        tap(p, "艇名");
        // The list is fetched before the first dialog appears, so the test waits instead of idling
        // once.
        waitFor(() -> dialog() != null);
        assertEquals("フリート選択", title(dialog()));
        assertArrayEquals(new String[] {"Aフリート", "Bフリート"}, items());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertArrayEquals(new String[] {"はやぶさ", "かもめ"}, items());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("かもめ", pref().getString("yachtname", ""));
        assertEquals("かもめ", p.findPreference("yachtname").getSummary());

        // With the served file gone the next fetch fails, and the test waits for the failure
        // toast.
        new File(data, "yachtlist.txt").delete();
        tap(p, "艇名");
        waitFor(() -> "更新に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void todaysLogIsSent() throws Exception {
        pref().edit().putString("yachtname", "はやぶさ").commit();
        // The file name must be today's yyyyMMdd for the app to pick it; the date inside the line
        // is only data that is compared byte for byte at the end.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        Files.write(new File(app().getFilesDir(), today).toPath(), "2026/12/17|35.5,139.75\n".getBytes("UTF-8"));
        Preferences1 p = settings();
        tap(p, "今日のログを送信");
        assertEquals("今日のログを送信します", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one main-looper task runs, so the click is handled without draining any reply
        // posted later.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // the upload runs off the main thread, so the click is done before any reply is shown
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> "送信しました".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2026/12/17|35.5,139.75\n", stored("upload-%E3%81%AF%E3%82%84%E3%81%B6%E3%81%95.log"));
    }

    @Test
    public void chosenLogIsCopiedToExternalStorage() throws Exception {
        // Files are written newest first, yet index 0 must be 20261215.log, so the dialog lists
        // them in ascending name order; index 1 then copies the "b" file.
        Files.write(new File(app().getFilesDir(), "20261216.log").toPath(), "b".getBytes());
        Files.write(new File(app().getFilesDir(), "20261215.log").toPath(), "a".getBytes());
        Preferences1 p = settings();
        tap(p, "ログをコピー");
        assertArrayEquals(new String[] {"20261215.log", "20261216.log"}, items());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("コピーしました", ShadowToast.getTextOfLatestToast());
        File copy = new File(Environment.getExternalStorageDirectory(), "20261216.log");
        assertEquals("b", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void licensePrivacyAndViewerOpenFromTheSettings() throws Exception {
        pref().edit().putString("yachtname", "はやぶさ").commit();
        Preferences1 p = settings();
        tap(p, "ライセンス");
        assertTrue(opened(p) instanceof License);
        tap(p, "プライバシーポリシー");
        assertTrue(opened(p) instanceof Privacy);
        tap(p, "設定の一覧");
        ListView list = opened(p).findViewById(R.id.ListView01);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The flag is ORed across all rows, so the entry may sit at any position in the
            // viewer.
            found |= "yachtname=はやぶさ".equals(String.valueOf(list.getAdapter().getItem(i)));
        }
        assertTrue(found);
    }

    @Test
    public void bootStartsTheAppOnlyWhenChosen() throws Exception {
        // With chk_startup not set yet, this first broadcast must start no activity.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        pref().edit().putBoolean("chk_startup", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(NetLogger.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
