/*
 * Drives the whole app through started() and feeds simulated GPS fixes while advancing the main
 * looper clock. Each test checks the day's log file, the screen labels, the service's queue and
 * what the test server stored.
 */
package net.selvavik.Netlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 2 (GPS logging), 3 (position text), 4 (interval) and 6 (run time). */
public class GpsServiceTest extends AppTest {
    /**
     * File the test server writes posted positions to; stored returns an empty string when nothing
     * was posted.
     */
    static final String TRACK = "track-%E3%81%AF%E3%82%84%E3%81%B6%E3%81%95.txt";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "land")
    public void fixIsLoggedShownAndSentAtTheInterval() throws Exception {
        NetLogger a = started("はやぶさ").get();
        assertEquals("まだ現在位置を測位できていません", text(a, R.id.mailpostext));
        Location l = fix(35.5, -139.75);

        File log = new File(app().getFilesDir(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("|35.5,-139.75,"));
        // The fix time label uses the fix's own time.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(l.getTime())), label(a, R.id.LastFixTime, 0));
        assertEquals("00001/00000", label(a, R.id.LastFixTime, 1));
        // 0.5 degree is 30.000 minutes and 0.75 is 45.000; the negative longitude is shown with
        // the west prefix.
        assertEquals("ほくい 35ど 30てん 000ふん\nせいけい 139ど 45てん 000ふん\n", text(a, R.id.mailpostext));
        TextView pos = a.findViewById(R.id.mailpostext);
        Paint.FontMetrics fm = pos.getPaint().getFontMetrics();
        // both lines fit the height (a wide screen, where the height binds)
        assertTrue(2 * (Math.abs(fm.top) + Math.abs(fm.descent)) <= pos.getHeight());
        assertEquals(l.getTime() + ",35.5,-139.75;", service.readposdata());

        // With the default interval of -5 the first post comes on the fifth second of ticks, so
        // nothing is stored after four.
        seconds(4);
        assertEquals("", stored(TRACK));
        seconds(1);
        waitFor(() -> service.sendq.isEmpty());
        assertTrue(stored(TRACK).startsWith("name=はやぶさ\n" + l.getTime() + ",35.5,-139.75,"));
        // Empty queue, one position sent.
        assertEquals("00000/00001", label(a, R.id.LastSendTime, 1));
    }

    @Test
    public void failedSendKeepsTheQueueAndLocalTestSendsNothing() throws Exception {
        // today's log can't be opened (a folder stands in its place): the fixes still count
        new File(app().getFilesDir(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").mkdir();
        NetLogger a = started("はやぶさ").get();
        // A post to this address fails, so sendq, which is trimmed only on an OK reply, keeps its
        // line.
        service.Serverurl = "http://unknown.example/";
        fix(35.5, 139.75);
        seconds(5);
        waitFor(() -> !service.sending);
        assertEquals(1, service.sendq.size());

        service.sendq.clear();
        // chklocal, applied by resumetask4, stops queueing; fixes are still counted, giving two,
        // and nothing reaches the server.
        pref().edit().putBoolean("chklocal", true).commit();
        a.resumetask4();
        service.Serverurl = NetLogger.Serverurl;
        fix(35.6, 139.8);
        seconds(10);
        assertEquals("00002/00000", label(a, R.id.LastFixTime, 1));
        assertTrue(service.sendq.isEmpty());
        assertEquals("", stored(TRACK));
    }

    @Test
    public void intervalLabelAndServiceFollowLogtiming() throws Exception {
        NetLogger a = started("はやぶさ").get();
        // Each logtiming value with its expected label; 7 has no label text but still reaches the
        // service unchanged.
        String[][] cases = {{"120", "毎分２分"}, {"600", "10分"}, {"-60", "毎秒１分"}, {"7", ""}};
        for (String[] c : cases) {
            pref().edit().putString("logtiming", c[0]).commit();
            app().sendBroadcast(new Intent("dispinterval"));
            idle();
            assertEquals(c[1], label(a, R.id.Interval, 0));
            assertEquals(Integer.parseInt(c[0]), service.interval);
        }
    }

    @Test
    public void runtimeLabelAndTwentyFourHourStop() throws Exception {
        NetLogger a = started("はやぶさ").get();
        // Started 2 h 5 min ago, so Task1m shows " 2:05" with the hour padded to two places.
        service.lgpsstart = new Date().getTime() - (2 * 60 + 5) * 60000L;
        a.new Task1m().run();
        idle();
        assertEquals(" 2:05", label(a, R.id.Runtime, 0));
        assertFalse(a.isFinishing());

        pref().edit().putBoolean("chk24", true).commit();
        // With chk24 on, a run time of 24 h 1 min ends the activity.
        service.lgpsstart = new Date().getTime() - (24 * 60 + 1) * 60000L;
        a.new Task1m().run();
        idle();
        assertEquals("24:01", label(a, R.id.Runtime, 0));
        assertTrue(a.isFinishing());
    }
}
