/*
 * Tests the server lookup and registration that resumetask4 runs once for each new yacht name.
 * register renames the yacht with chkserver on and resumes the activity, and the served
 * register.txt decides the reply.
 */
package net.selvavik.Netlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the data server lookup and registration, once for each yacht name that resumetask4 sees. */
public class ServerTest extends AppTest {

    /** Names another yacht and turns chkserver on, then comes back to the app, as from the settings. */
    ActivityController<NetLogger> register(String reply) throws Exception {
        // The test server answers the registration post with this text.
        serve("register.txt", reply);
        ActivityController<NetLogger> c = started("あおば");
        fix(35.5, 139.75);
        pref().edit().putString("yachtname", "かもめ").putBoolean("chkserver", true).commit();
        // Pause and resume run resumetask4 again, as on return from the settings.
        c.pause().resume();
        return c;
    }

    @Test
    public void startReplyStartsLoggingAndShowsNewVersionAndNotices() throws Exception {
        // The reply is START, then 60, then a notice line.
        NetLogger a = register("START\n60\n大会は明日です").get();
        // The notice is shown with a trailing newline.
        waitFor(() -> dialog() != null && message(dialog()).equals("大会は明日です\n"));
        assertTrue(ShadowToast.showedToast("server start"));
        assertTrue(Myglobal.getInstance().getServerContol());
        assertEquals("--:--:--", label(a, R.id.LastFixTime, 0));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && message((android.app.AlertDialog) d).startsWith("新しいバージョンがあります")));
        assertEquals("http://tracker.example/", pref().getString("server", ""));
        // the chain's second resumetask4 asked nothing again; the new name was looked up and registered
        String[] asked = stored("requests.log").lines().sorted()
                .filter(l -> l.contains("cmd=dbserver") || l.endsWith("/gpspos/register")).toArray(String[]::new);
        assertArrayEquals(new String[] {"GET tracker.example/gpspos/gpspos?cmd=dbserver&name=あおば",
                "GET tracker.example/gpspos/gpspos?cmd=dbserver&name=かもめ",
                "POST tracker.example/gpspos/register"}, asked);
    }

    @Test
    public void stopReplyStopsTheGpsAndAnUnknownReplyFails() throws Exception {
        NetLogger a = register("STOP").get();
        waitFor(() -> label(a, R.id.LastFixTime, 0).equals("server stop"));
        // A STOP reply removes every GPS listener.
        assertTrue(shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        serve("register.txt", "NG");
        pref().edit().putString("yachtname", "ひばり").commit();
        a.resumetask4();
        // An NG reply for a new name ends in the failure toast.
        waitFor(() -> ShadowToast.showedToast("sendRegistrationIdToBackend fail"));
    }
}
