package net.selvavik.Netlogger;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start as Android does it, here with Robolectric as its host (README: the start command).
 * Not a test: the normal test run leaves it out.
 */
@RunWith(AppTest.Runner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppTest.stub("stubs/data");
        Activity a = AppTest.launch().get();
        for (int i = 0; i < 300 && (AppTest.dialog() == null || !AppTest.dialog().isShowing()); i++) {
            Thread.sleep(10);
            AppTest.idle();
        }
        AlertDialog d = AppTest.dialog();
        if (d != null && d.isShowing()) {
            System.out.println("[dialog] " + AppTest.title(d) + "\n" + AppTest.message(d));
        } else {
            for (int id : new int[] {R.id.Battery, R.id.LastFixTime, R.id.LastSendTime, R.id.Runtime, R.id.Interval}) {
                System.out.println(a.getResources().getResourceEntryName(id) + ": " + AppTest.label(a, id, 0));
            }
            System.out.println(AppTest.text(a, R.id.mailpostext));
        }
    }
}
