/*
 * Exercises the main screen of a started app: battery broadcasts, the position-mail, map and web
 * menus, and finishing. Each test checks labels, dialogs, started intents and the service state.
 */
package net.selvavik.Netlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 (battery), 7 (position mail), 8 (map), 9 (web) and 10 (finish). */
public class MainScreenTest extends AppTest {

    /**
     * Scale 100 makes level the percent directly; the temperature is fixed.
     */
    static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra("status", status).putExtra("temperature", 250);
    }

    @Test
    public void batteryLabelAndLowBatteryStop() throws Exception {
        pref().edit().putBoolean("chkpower", true).commit();
        NetLogger a = started("はやぶさ").get();
        // While charging, 25% updates the label and the service but raises no dialog.
        app().sendBroadcast(battery(25, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("25%", label(a, R.id.Battery, 0));
        assertEquals(25, service.battery);
        assertNull(dialog());

        // Discharging at 20% shows the low-battery notice, and the activity finishes after five
        // seconds.
        app().sendBroadcast(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        assertEquals("バッテリが30%を切りましたので終了します", message(dialog()));
        seconds(5);
        assertTrue(a.isFinishing());
    }

    @Test
    public void positionMailNeedsAFixThenOffersAMail() throws Exception {
        NetLogger a = started("はやぶさ").get();
        // Before any fix, the menu only shows a toast and starts nothing.
        shadowOf(a).clickMenuItem(R.id.menu_posmail);
        assertEquals("まだ現在位置を測位できていません", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        fix(35.5, 139.75);
        shadowOf(a).clickMenuItem(R.id.menu_posmail);
        // The started activity is a chooser; the mail intent sits in its EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("はやぶさ 位置情報", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text ends with a map link carrying the fix as lat,lon.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://maps.google.com/maps?q=35.5,139.75"));
    }

    @Test
    public void mapShowsTrackAndClearsIt() throws Exception {
        pref().edit().putBoolean("chkmap", true).commit();
        ActivityController<NetLogger> c = started("はやぶさ");
        NetLogger a = c.get();
        WebView web = a.findViewById(R.id.WebView);
        shadowOf(a).clickMenuItem(R.id.menu_map);
        // The map menu swaps the labels for the web view.
        assertTrue(web.isShown());
        assertFalse(a.findViewById(R.id.Battery).isShown());

        fix(35.5, 139.75);
        seconds(1);
        long t = fix(35.6, 139.8).getTime();
        // Each fix calls update with its time and coordinates.
        assertEquals("javascript:update(" + t + ", 35.6,139.8);", shadowOf(web).getLastLoadedUrl());
        a.resumetask4();
        // resumetask4 redraws the whole track from posdata, here both fixes.
        assertEquals("javascript:makeline('" + service.readposdata() + "');", shadowOf(web).getLastLoadedUrl());

        shadowOf(a).clickMenuItem(R.id.clrmap);
        idle();
        // Confirming the clear empties posdata and draws an empty line.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", service.readposdata());
        assertEquals("javascript:makeline('');", shadowOf(web).getLastLoadedUrl());

        // Home returns from the map to the labels.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertFalse(web.isShown());
        assertTrue(a.findViewById(R.id.Battery).isShown());

        // the running service's fix while a new start waits at the privacy consent, its map not yet set up
        c.pause().stop().destroy();
        // Without versioncode, the new start stops at the privacy consent.
        pref().edit().remove("versioncode").commit();
        Activity again = launch().get();
        seconds(1);
        fix(35.25, 139.7);
        // A fix from the still-running service must update the new activity's position text, 35.25
        // giving 35 degrees 15.000 minutes, even though its map is not set up.
        assertTrue(text(again, R.id.mailpostext).startsWith("ほくい 35ど 15てん 000ふん"));
    }

    @Test
    public void webMenuOpensTheTrackingSite() throws Exception {
        NetLogger a = started("はやぶさ").get();
        shadowOf(a).clickMenuItem(R.id.menuweb);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The web menu opens the tracking site in a view intent.
        assertEquals("http://tracker.example/", i.getDataString());
    }

    @Test
    public void finishAsksThenStopsTheService() throws Exception {
        NetLogger a = started("はやぶさ").get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("終了しますか？", message(dialog()));
        // Cancel keeps the app running.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.finish);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Confirming finish also stops the service through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
