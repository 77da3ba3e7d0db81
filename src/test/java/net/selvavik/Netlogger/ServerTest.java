package net.selvavik.Netlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the data server and registration, where resumetask4 lets them run (yacht "1"). */
public class ServerTest extends AppTest {

    /** Turns chkserver on and comes back to the app, as from the settings. */
    ActivityController<NetLogger> register(String reply) throws Exception {
        serve("register.txt", reply);
        ActivityController<NetLogger> c = started("1");
        fix(35.5, 139.75);
        pref().edit().putBoolean("chkserver", true).commit();
        c.pause().resume();
        return c;
    }

    @Test
    public void startReplyStartsLoggingAndShowsNewVersionAndNotices() throws Exception {
        NetLogger a = register("START\n60\n大会は明日です").get();
        waitFor(() -> dialog() != null && message(dialog()).equals("大会は明日です\n"));
        assertTrue(ShadowToast.showedToast("server start"));
        assertTrue(Myglobal.getInstance().getServerContol());
        assertEquals("--:--:--", label(a, R.id.LastFixTime, 0));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && message((android.app.AlertDialog) d).startsWith("新しいバージョンがあります")));
        assertEquals("http://tracker.example/", pref().getString("server", ""));
    }

    @Test
    public void stopReplyStopsTheGpsAndAnUnknownReplyFails() throws Exception {
        NetLogger a = register("STOP").get();
        waitFor(() -> label(a, R.id.LastFixTime, 0).equals("server stop"));
        assertTrue(shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        serve("register.txt", "NG");
        a.resumetask4();
        waitFor(() -> ShadowToast.showedToast("sendRegistrationIdToBackend fail"));
    }
}
