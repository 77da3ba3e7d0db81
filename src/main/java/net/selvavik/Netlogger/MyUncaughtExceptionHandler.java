/*
 * Saves a crash report to the app's cache dir and shows it on a later start. uncaughtException
 * writes the time, the version name and the stack trace to the file. It then hands the exception
 * to the handler that was the default when this one was built, so the earlier crash handling still
 * runs. showBugReportDialogIfExist reads the file, deletes it so each report is shown once, and
 * offers to send it by mail.
 */
package net.selvavik.Netlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 捕捉されなかった例外をファイルに保存し、次の起動時にメールで送れるように表示する
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    // ログ(getFilesDir)とは別の場所に置く
    private static final String BUGFILE = "bugreport.txt";

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public MyUncaughtExceptionHandler(Context context) {
        this.context = context;
        // Captured at construction, before this object can be installed, so it is the previous
        // handler and not this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(new File(context.getCacheDir(), BUGFILE)));
            pw.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
            pw.println("version " + Preferences1.getVersionName(context));
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public static void showBugReportDialogIfExist(final Activity activity) {
        File file = new File(activity.getCacheDir(), BUGFILE);
        if (!file.exists()) {
            return;
        }
        final String report;
        try {
            // Buffer sized to the whole file.
            byte[] buf = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(buf);
            fis.close();
            report = new String(buf, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Deleted even when reading fails, so a bad file is not offered again.
            file.delete();
        }
        new AlertDialog.Builder(activity)
                .setTitle("エラーが発生しました")
                .setMessage(report)
                .setPositiveButton("送信", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        // mailto: with no address limits the chooser to mail apps and leaves the
                        // recipient to the user.
                        i.setData(Uri.parse("mailto:"));
                        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " バグレポート");
                        i.putExtra(Intent.EXTRA_TEXT, report);
                        activity.startActivity(Intent.createChooser(i, null));
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }
}
