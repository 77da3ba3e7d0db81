/*
 * Runs GPS logging as a bound service. Each fix from LocationManager is written to the on-device
 * log, queued as a text line for upload, appended to a track string for the map, and announced by
 * broadcasts. A one-second Handler tick reports run time and posts the queue once |interval|
 * seconds have passed since the last post; a repeating alarm also delivers start commands, and
 * onStartCommand posts too. gcmstart, firsttimeron and amstart start these three sources, and stop
 * undoes them and closes the log.
 */
package net.selvavik.Netlogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * GPSで測位し、ログに書き、サーバへ送り、状態を画面へ知らせるサービス
 */
public class GpsService extends Service implements LocationListener {

    /**
     * Local binder: getService hands the bound client this very service instance, so callers work
     * on its fields and methods directly.
     */
    public class GpsServiceBinder extends Binder {
        GpsService getService() {
            return GpsService.this;
        }
    }

    private final IBinder binder = new GpsServiceBinder();

    SharedPreferences pref;
    /**
     * Battery percent and temperature, copied into each log line; only battery is also added to
     * each queued line.
     */
    int battery = 0;
    int batterytemp = 0;
    /**
     * When nonzero, fixes are still logged and added to the map track but never queued for upload.
     */
    int localtest = 0;
    String name = "";
    String Serverurl = "";
    /**
     * Wall-clock ms of the first gcmstart; 0 means not yet started, and the tick reports run time
     * measured from it.
     */
    long lgpsstart = 0;

    // logtiming: 負は毎秒測位して|interval|秒ごとに送信、正はinterval秒ごとに測位と送信
    int interval = -5;
    /**
     * Fixes received and positions confirmed sent, broadcast as a five-digit pair such as
     * 00001/00000.
     */
    int fixcount = 0;
    int sendcount = 0;
    /**
     * elapsedRealtime when the last post began; the tick measures the send interval from it.
     */
    long lastsend = 0;
    /**
     * True while a post is in flight, so a second sendpos returns instead of posting the same
     * lines twice.
     */
    boolean sending = false;
    String lastfixtime = "--:--:--";
    String lastsendtime = "--:--:--";
    /**
     * Lines waiting for upload, oldest first.
     */
    final ArrayList<String> sendq = new ArrayList<>();
    /**
     * Map track: one 'time,lat,lon;' per fix, kept until clrposdata; a fix at time 1000 at
     * 35.5,-139.75 adds "1000,35.5,-139.75;".
     */
    final StringBuilder posdata = new StringBuilder();

    Sdlogv2 sdlog = new Sdlogv2();
    LocationManager locationManager;
    Handler handler = new Handler();
    AsyncHttpClient client = new AsyncHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Opens the log under the app's private files dir; onLocationChanged writes to it.
        sdlog.init(getFilesDir());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // アラームで起こされた時も溜まった位置を送る
        sendpos();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    void gcmstart(int interval) {
        this.interval = interval;
        // Only the first start sets the origin, so a restart with a new interval keeps counting
        // run time from the first one.
        if (lgpsstart == 0) {
            lgpsstart = new Date().getTime();
        }
        gpsmodeset();
        if (Myglobal.getInstance().getServerContol()) {
            sendBroadcast(new Intent("serverstart"));
        }
    }

    void gcmstop() {
        locationManager.removeUpdates(this);
        if (Myglobal.getInstance().getServerContol()) {
            sendBroadcast(new Intent("serverstop"));
        }
    }

    void gpsmodeset() {
        // Removing first makes a repeated call replace the old registration rather than add a
        // second one.
        locationManager.removeUpdates(this);
        try {
            // A negative interval asks for fixes every second, a positive one every interval
            // seconds: -5 gives 1000 ms and 120 gives 120000 ms. Without location permission, the
            // SecurityException is only printed and no fixes come.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    interval < 0 ? 1000 : interval * 1000L, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            Intent i = new Intent("gpsruntime");
            i.putExtra("message", new Date().getTime() - lgpsstart);
            sendBroadcast(i);
            // Posts once |interval| seconds have passed since the last post began: with -5 every
            // 5000 ms while fixes come every second, with 120 every 120000 ms. lastsend moves only
            // when sendpos really posts, so an empty queue is retried on each tick.
            if (SystemClock.elapsedRealtime() - lastsend >= Math.abs(interval) * 1000L) {
                sendpos();
            }
            // Reschedules itself, giving a one-second period until stop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    void firsttimeron() {
        // Removing first keeps repeated calls down to one running tick.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    PendingIntent alarmintent() {
        // Request code 0 and the same explicit intent make amstart and stop refer to one
        // PendingIntent, so cancel matches what setRepeating registered.
        return PendingIntent.getService(this, 0, new Intent(this, GpsService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wakes the device every 60 s, first 60 s from now, to deliver a start command.
     */
    void amstart() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60000, 60000, alarmintent());
    }

    void broadcast(String action, String message) {
        Intent i = new Intent(action);
        i.putExtra("message", message);
        sendBroadcast(i);
    }

    void sendStatus() {
        broadcast("MY_ACTION", lastfixtime);
        broadcast("SendTime", lastsendtime);
        broadcast("fixcount", String.format("%05d/%05d", fixcount, sendcount));
        broadcast("tosend", String.format("%05d/%05d", sendq.size(), sendcount));
    }

    @Override
    public void onLocationChanged(Location location) {
        fixcount++;
        // Uses the time of the fix itself, not of delivery, in local time.
        lastfixtime = new SimpleDateFormat("HH:mm:ss").format(new Date(location.getTime()));
        String pos = location.getLatitude() + "," + location.getLongitude();
        // Log line: lat,lon,speed,bearing,battery,batterytemp, flushed on every fix.
        sdlog.write(pos + "," + location.getSpeed() + "," + location.getBearing() + ","
                + battery + "," + batterytemp);
        sdlog.flush();
        if (localtest == 0) {
            // The queued line starts with the fix time in ms and ends with battery, without
            // temperature.
            sendq.add(location.getTime() + "," + pos + "," + location.getSpeed() + ","
                    + location.getBearing() + "," + battery);
        }
        posdata.append(location.getTime()).append(',').append(pos).append(';');
        sendStatus();

        Intent i = new Intent("service_event");
        i.putExtra("time", location.getTime());
        i.putExtra("lat", location.getLatitude());
        i.putExtra("lon", location.getLongitude());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    void sendpos() {
        // Returns on an empty queue without touching lastsend.
        if (sending || sendq.isEmpty()) {
            return;
        }
        sending = true;
        lastsend = SystemClock.elapsedRealtime();
        // n fixes the batch size now; fixes that arrive while the post is in flight are added
        // after index n.
        final int n = sendq.size();
        // Body is a name line followed by one queued line per fix, e.g.
        // "name=A\n1000,35.5,139.75,0.0,0.0,25\n".
        String txt = "name=" + name + "\n";
        for (int i = 0; i < n; i++) {
            txt += sendq.get(i) + "\n";
        }
        RequestParams params = new RequestParams();
        params.add("cmd", "pos");
        params.add("data", txt);
        // Serverurl must end with a slash, since the path is appended to it directly.
        client.post(Serverurl + "gpspos/Gpsposv2", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                sending = false;
                // Any reply not starting with OK leaves the queue as it is for the next attempt.
                if (new String(responseBody).startsWith("OK")) {
                    // Removes exactly the n posted lines, keeping any newer ones queued during the
                    // post.
                    sendq.subList(0, n).clear();
                    sendcount += n;
                    lastsendtime = new SimpleDateFormat("HH:mm:ss").format(new Date());
                    sendStatus();
                }
            }

            // 失敗したら次の機会に送り直す
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                sending = false;
            }
        });
    }

    String readposdata() {
        return posdata.toString();
    }

    void clrposdata() {
        posdata.setLength(0);
    }

    /**
     * Undoes gcmstart, firsttimeron and amstart and closes the log; the alarm cancel works because
     * alarmintent rebuilds a matching PendingIntent.
     */
    void stop() {
        locationManager.removeUpdates(this);
        handler.removeCallbacks(tick);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmintent());
        sdlog.close();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
