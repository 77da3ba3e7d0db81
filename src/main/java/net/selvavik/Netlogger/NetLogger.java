/*
 * Main screen of a GPS track logger that starts, configures and stops GpsService and shows what it
 * reports. Each onResume, and each time the service connects, runs a chain of steps: update check,
 * privacy notice, boat-name prompt, battery-optimisation and runtime permission checks, GPS
 * enablement, device-info upload, then applying preferences. Each step calls the next resumetask
 * method directly, or from a dialog button or activity result, so a step can pause the chain until
 * the user answers. The service reports back through global broadcasts (fix and send times, run
 * state, finish requests) and a local "service_event" broadcast carrying each position. Those
 * reports update the labels, the position text and an optional map WebView. Shared state lives in
 * the default SharedPreferences, the static Serverurl, lastpos and several int and boolean flags
 * that guard re-entry into the chain.
 */
package net.selvavik.Netlogger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.selvavik.custom.LabelText;
import net.selvavik.custom.LabelText2;

/**
 * The activity holds the only reference to the bound GpsService in mGpsService, which stays null
 * until onServiceConnected runs, so most calls into it are guarded by a null check.
 */
public class NetLogger extends AppCompatActivity {

    /**
     * Tracks whether the status labels (main) or the WebView map (map) are shown; set by the menu
     * handlers.
     */
    enum ViewNo {
        main,
        map
    }

    /**
     * Default "logtiming" preference value; dispinterval labels -5 as a position fix every second,
     * and it is the value passed to gcmstart when the server replies START.
     */
    final String Logtimingdefault = "-5";

    static final int DIALOG_privatemsg = 0;
    /**
     * Handler message code for the timed battery-dialog dismissal; it shares the value 0 with
     * DIALOG_privatemsg but is only compared inside mHandler.
     */
    static final int MSG_DISMISS_DIALOG = 0;

    /**
     * Request code for requestPermissions; onRequestPermissionsResult only counts grants that come
     * back with this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Request codes for startActivityForResult, each mapped to a continuation step in
     * onActivityResult: GPS settings, battery-optimisation exemption, and the name preference
     * screen.
     */
    final int RequestGPS = 1101;
    final int RequestBattery = 1102;
    final int RequestName = 1103;

    private static final String TAG = "NetLogger";
    private GpsService mGpsService;
    /**
     * Set once startgpsservice has started and bound the service; resumetask21 uses it to skip the
     * permission and GPS checks on later resumes.
     */
    boolean isGPSstart = false;
    /**
     * True while the service is bound; both onDestroy and allfinish check it so unbindService is
     * called at most once.
     */
    private boolean IsserviceConnection;

    private AlertDialog mBatteryAlertDialog;
    /**
     * Runs on the main thread; only MSG_DISMISS_DIALOG is handled, sent five seconds after the
     * low-battery dialog appears.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the user already pressed OK the dialog is no longer showing, so this branch
                // does nothing and allfinish is not run a second time.
                case MSG_DISMISS_DIALOG:
                    // 表示中のバッテリー警告を閉じて終了
                    if (mBatteryAlertDialog != null && mBatteryAlertDialog.isShowing()) {
                        mBatteryAlertDialog.dismiss();
                        allfinish();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Plain handler used by Task1m to move timer work onto the main thread, where views may be
     * touched.
     */
    private Handler handler = new Handler();
    Timer timer1s;
    /**
     * Created in onStart and cancelled in onDestroy; drives the runtime label once a minute.
     */
    Timer timer1m;

    int maxoldspeedno = 10;
    double[] oldspeed = new double[20];
    int[] oldangle = new int[20];
    int oldspeedno = 0;
    double avgspeed = 0;
    double avgangle = 0;

    int oldhour = 0;
    int oldminute = 0;

    /**
     * Battery percent, plus 1000 while the charger is plugged in; copied into the service on
     * connect and on every battery broadcast.
     */
    int battery = 0;
    int batterytemp = 0;

    boolean usetimer = false;
    IntentFilter intentFilter;

    //パワーセーブ自動停止
    boolean chkpower = true;

    SharedPreferences pref;

    /**
     * Cleared when the registration request fails; resumetask4 only re-registers while it is
     * empty.
     */
    String gcmregid = "";
    int oldcurIntervalsec = 0;

    /**
     * Static, so it is shared by every instance of this activity; loaded from preferences in
     * onCreate, replaced by getserver and copied into the service.
     */
    static String Serverurl = "http://tracker.example/";

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    Toolbar toolbar;

    /**
     * Boat name last used for server discovery; the initial "1" makes the first resumetask4 see a
     * change and call getserver(0), unless the stored name is itself "1".
     */
    String getservername = "1";
    /**
     * Re-entry guard for resumetask2: set to 1 while the name, permission and GPS steps run, reset
     * to 0 in resumetask3 or when the name screen returns.
     */
    int resumetask2flag = 0;

    /**
     * Used only by checkupdate; client below is used only by senddeviceid.
     */
    AsyncHttpClient asyncclient1 = new AsyncHttpClient();
    /**
     * Makes the network update check run once per activity instance; later resumes go straight to
     * resumetask1.
     */
    boolean updatecheckdoneflag = false;


    /**
     * True between onPause and onResume; checkupdate2 skips its dialog while paused, and the
     * low-battery branch calls allfinish at once while paused.
     */
    boolean isPause = true;

    /**
     * Read by onPrepareOptionsMenu; false while the map is on screen or the map preference is off.
     */
    private boolean menu_map_Visible = true;
    WebView webview = null;
    /**
     * Set to 1 when the WebView is first created so the first position update after that also
     * calls the page's maphome function.
     */
    int firstview = 0;
    boolean prefmapon = false;

    ViewNo viewno = ViewNo.main;

    /**
     * Latest position received from the service; time 0 means no fix yet and is what the display
     * and mail methods test.
     */
    class ONEPOS {
        public long time;
        public double lat;
        public double lon;
        ONEPOS() {
            time = 0;
            lat = 0;
            lon = 0;
        }
        /**
         * Time of the fix last written by dispposformail or posmailsend, used to throttle
         * dispposformail.
         */
        public long lastdisptime = 0;
    }

    ONEPOS lastpos = new ONEPOS();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("NetLogger", "onCreate");

        // The crash handler is installed before the layout is set so failures during the rest of
        // onCreate are also caught.
        Context context = getApplicationContext();
        // UncaughtExceptionをフックする
        Thread.setDefaultUncaughtExceptionHandler(
                new MyUncaughtExceptionHandler(context));

        setContentView(R.layout.main);

        // Locks the screen to portrait, so the activity is not recreated on rotation.
        NetLogger.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The same menu resource is also inflated in onCreateOptionsMenu.
        toolbar.inflateMenu(R.menu.menu);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Cleared on every creation so senddeviceid uploads the device info once more for each new
        // activity instance.
        pref.edit().putInt("InitStateWrite", 0).commit();

        // Actions broadcast by the service, plus the system battery broadcast; all go to
        // myReceiver, which tests each action name in turn.
        intentFilter = new IntentFilter();
        intentFilter.addAction("MY_ACTION");
        intentFilter.addAction("SendTime");
        intentFilter.addAction("fixcount");
        intentFilter.addAction("gpsruntime");
        intentFilter.addAction("tosend");
        intentFilter.addAction("serverstart");
        intentFilter.addAction("serverstop");
        intentFilter.addAction("serverstatus");
        intentFilter.addAction("dispinterval");
        intentFilter.addAction("allfinish");
        //バッテリー状況取得
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // Registered here and unregistered in onDestroy, so labels keep updating while the
        // activity is stopped but not destroyed.
        registerReceiver(myReceiver, intentFilter);
        myglobal = Myglobal.getInstance();
        myglobal.setContext(getApplicationContext());

        // Must run before the service binds, because onServiceConnected copies Serverurl into the
        // service.
        Serverurl = pref.getString("server", "http://tracker.example/");

        // Position updates arrive as "service_event" local broadcasts with long "time" and double
        // "lat" and "lon" extras.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mMessageReceiver, new IntentFilter("service_event"));

        prefmapon = pref.getBoolean("chkmap", false);
    }

    /**
     * Builds a mail body with the fix time, raw decimal latitude and longitude and a map link,
     * then lets the user pick a mail app through a chooser; the subject starts with the stored
     * boat name.
     */
    void posmailsend() {
        if (lastpos.time == 0) {
            Toast.makeText(this,"まだ現在位置を測位できていません",Toast.LENGTH_LONG).show();
        } else {
            // Marks this fix as shown, so dispposformail will not redraw it until a fix at least
            // 45 seconds newer arrives.
            lastpos.lastdisptime = lastpos.time;
            Date d = new Date(lastpos.time);
            DateFormat dateTimeFormat = new SimpleDateFormat("HH:mm:ss");
            String buf = dateTimeFormat.format(d) + "時点の位置\n\n";
            buf += "緯度 :" + lastpos.lat + "\n";
            buf += "経度 :" + lastpos.lon + "\n\n";
            buf += "google map へのリンク\n";
            buf += "https://maps.google.com/maps?q=" + lastpos.lat + "," + lastpos.lon;

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SENDTO);
            i.setType("text/plain");
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; no recipient
            // is filled in.
            i.setData(Uri.parse("mailto:"));
            i.putExtra(Intent.EXTRA_SUBJECT, pref.getString("yachtname", "") + " 位置情報");
            i.putExtra(Intent.EXTRA_TEXT, buf);
            startActivity(Intent.createChooser(i, null));
        }
    }

    /**
     * Both starts the service, so it outlives the binding, and binds to it; the flag keeps repeat
     * calls from binding twice. Configuration of the service happens later, in onServiceConnected.
     */
    void startgpsservice() {
        if (isGPSstart == false) {
            // GpsServiceの起動
            startService(new Intent(getBaseContext(), GpsService.class));

            // GpsServiceのバインド
            Intent intent = new Intent(this, GpsService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isGPSstart = true;
        }
    }

    /**
     * Writes lastpos in spoken Japanese hemisphere words and degrees, minutes and thousandths of a
     * minute into the main screen text; called on every position broadcast.
     */
    void dispmainpos() {
        TextView tv = this.findViewById(R.id.mailpostext);
        if (lastpos.time == 0) {
            tv.setText("まだ現在位置を測位できていません");
        } else {
            String buf = "";

            double pos = lastpos.lat;
            // Only a strictly positive latitude counts as north; zero and negative values take the
            // south label and are made positive.
            if (pos > 0) {
                buf += "ほくい ";
            } else {
                buf += "なんい ";
                pos = Math.abs(pos);
            }
            // Example: 35.625 gives deg 35, dec1 37.5, dec2 37 and dec3 500, written as degrees
            // 35, minutes 37 and thousandths 500.
            int deg = (int) Math.floor(pos);
            double dec1 = ((pos - deg) * 60);
            int dec2 = (int) Math.floor(dec1);
            int dec3 = (int) ((dec1 - dec2) * 1000);
            // The values get zero prefixes and go to Mystr.rightstring with widths 2, 2 and 3; the
            // longitude degrees below use width 3 because longitude runs up to 180.
            buf += Mystr.rightstring("00" + String.valueOf(deg), 2) + "ど ";
            buf += Mystr.rightstring("00" + String.valueOf(dec2), 2) + "てん ";
            buf += Mystr.rightstring("000" + String.valueOf(dec3), 3) + "ふん" + "\n";

            pos = lastpos.lon;
            if (pos > 0) {
                buf += "とうけい ";
            } else {
                buf += "せいけい ";
                pos = Math.abs(pos);
            }
            deg = (int) Math.floor(pos);
            dec1 = ((pos - deg) * 60);
            dec2 = (int) Math.floor(dec1);
            dec3 = (int) ((dec1 - dec2) * 1000);
            buf += Mystr.rightstring("00" + String.valueOf(deg), 3) + "ど ";
            buf += Mystr.rightstring("00" + String.valueOf(dec2), 2) + "てん ";
            buf += Mystr.rightstring("000" + String.valueOf(dec3), 3) + "ふん" + "\n";


            tv.setText(buf);
        }
    }

    /**
     * Same format as dispmainpos with an HH時mm分 time header, but throttled: it redraws only when
     * the fix is more than 45 seconds newer than the last one shown.
     */
    void dispposformail() {
        TextView tv = this.findViewById(R.id.mailtext);
        if (lastpos.time == 0) {
            tv.setText("まだ現在位置を測位できていません");
        } else if (lastpos.lastdisptime + 45 * 1000 < lastpos.time) {
            lastpos.lastdisptime = lastpos.time;

            Date d = new Date(lastpos.time);
            DateFormat dateTimeFormat = new SimpleDateFormat("HH時mm分");
            String buf = dateTimeFormat.format(d) + "時点の位置\n\n";

            double pos = lastpos.lat;
            if (pos > 0) {
                buf += "ほくい ";
            } else {
                buf += "なんい ";
                pos = Math.abs(pos);
            }
            int deg = (int) Math.floor(pos);
            double dec1 = ((pos - deg) * 60);
            int dec2 = (int) Math.floor(dec1);
            int dec3 = (int) ((dec1 - dec2) * 1000);
            buf += Mystr.rightstring("00" + String.valueOf(deg), 2) + "ど ";
            buf += Mystr.rightstring("00" + String.valueOf(dec2), 2) + "てん ";
            buf += Mystr.rightstring("000" + String.valueOf(dec3), 3) + "ふん" + "\n";

            pos = lastpos.lon;
            if (pos > 0) {
                buf += "とうけい ";
            } else {
                buf += "せいけい ";
                pos = Math.abs(pos);
            }
            deg = (int) Math.floor(pos);
            dec1 = ((pos - deg) * 60);
            dec2 = (int) Math.floor(dec1);
            dec3 = (int) ((dec1 - dec2) * 1000);
            buf += Mystr.rightstring("00" + String.valueOf(deg), 3) + "ど ";
            buf += Mystr.rightstring("00" + String.valueOf(dec2), 2) + "てん ";
            buf += Mystr.rightstring("000" + String.valueOf(dec3), 3) + "ふん" + "\n";


            tv.setText(buf);
        }
    }

    private void registerInBackground() {
        sendRegistrationIdToBackend();
    }

    /**
     * Posts the device ID and boat name to the server's register endpoint; the reply controls the
     * service and may offer an update or a notice.
     */
    private void sendRegistrationIdToBackend() {
        Log.d("sendRegIdToBackend","in");
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId needs READ_PHONE_STATE, which is among the permissions chkdoze2 requests.
        String imei = manager.getDeviceId();

        // IMEIを取得できない場合は代わりの識別子を使う
        if (imei == null) {
            imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // サーバーにIMEIと艇名を登録する
        RequestParams params = new RequestParams();
        params.add("imei", imei);
        params.add("regId", "1");
        params.add("yachtname", pref.getString("yachtname", ""));
        AsyncHttpClient postclient = new AsyncHttpClient();

        postclient.post(Serverurl + "gpspos/register", params, new AsyncHttpResponseHandler() {
            //実行前
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String r = "";
                try {
                    r = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

                String[] ret = r.split("\n");
                String msg;

                // START puts the service under server control and restarts logging at the -5
                // every-second timing; STOP marks server control and stops it; OK only confirms.
                // Anything else, including an empty body, counts as failure and clears gcmregid.
                if (ret.length > 0 && ret[0].equals("START")) {
                    Log.d("sendRegIdToBackend", ret[0]);
                    myglobal.setServerContol(true);
                    mGpsService.gcmstart(-5);
                    msg = "server start";
                } else if (ret.length > 0 && ret[0].equals("STOP")) {
                    Log.d("sendRegIdToBackend", ret[0]);
                    myglobal.setServerContol(true);
                    mGpsService.gcmstop();
                    msg = "server stop";
                } else if (ret.length > 0 && ret[0].equals("OK")) {
                    Log.d("sendRegIdToBackend", "OK");
                    msg = "Registration OK";
                } else {
                    Log.d("sendRegIdToBackend", "fail");
                    gcmregid = "";
                    msg = "sendRegistrationIdToBackend fail";
                }

                Toast.makeText(
                        getApplicationContext()
                        , msg
                        , Toast.LENGTH_LONG).show();

                //新しいバージョンがあれば
                PackageManager pm = getPackageManager();
                int versionCode = 0;
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                    versionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                int newver = 0;
                // The version comparison runs only when the package's own version code was found
                // and the reply has a second line; a non-numeric line leaves newver at 0, so no
                // update dialog appears.
                if (versionCode > 0 && ret.length > 1) {
                    try {
                        newver = Integer.parseInt(ret[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (newver > versionCode) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NetLogger.this);

                        alertDialogBuilder
                                .setMessage("新しいバージョンがあります\nPlayストアからインストールしてください")
                                .setCancelable(false)
                                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                                        googlePlayIntent.setData(Uri.parse("market://details?id=" + NetLogger.this.getPackageName()));
                                        startActivity(googlePlayIntent);
                                    }
                                })
                                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // ダイアログの作成
                        alertDialogBuilder.create();
                        alertDialogBuilder.setCancelable(false).show();
                    }
                }
                //連絡事項があれば
                if (ret.length > 2) {
                    String buf = "";
                    // Lines from index 2 onward are joined, each ending in a newline, to form the
                    // notice text; its only button opens the app's store page.
                    for (int i = 2; i < ret.length; i++) {
                        buf += ret[i] + "\n";
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NetLogger.this);
                    alertDialogBuilder
                            .setMessage(buf)
                            .setCancelable(false)
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                                    googlePlayIntent.setData(Uri.parse("market://details?id=" + NetLogger.this.getPackageName()));
                                    startActivity(googlePlayIntent);
                                }
                            })
                    ;
                    // ダイアログの作成
                    alertDialogBuilder.create();
                    alertDialogBuilder.setCancelable(false).show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // 通信をリトライする度に呼び出される
            }

            //失敗
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Clearing the id lets the next resumetask4 try registration again, but only when
                // the boat name has changed, since that call sits inside the name check.
                gcmregid = "";
                String msg = "sendRegistrationIdToBackend fail";
                Toast.makeText(
                        getApplicationContext()
                        , msg
                        , Toast.LENGTH_LONG).show();
            }
        });
    }


    //GPSスレッドの連携
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Once bound, the service is given the preferences, battery values, local-test flag, boat
        // name and server URL, then started with the stored log timing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            mGpsService = ((GpsService.GpsServiceBinder) service).getService();

            Log.e(TAG, "onServiceConnected");

            IsserviceConnection = true;

            // Throws NumberFormatException if the stored "logtiming" is not an integer; no handler
            // is set up here.
            int t = Integer.parseInt(pref.getString("logtiming", Logtimingdefault));


            mGpsService.pref = pref;
            mGpsService.battery = battery;
            mGpsService.batterytemp = batterytemp;

            boolean b = pref.getBoolean("chklocal", false);
            if (b) {
                mGpsService.localtest = 1;
            } else {
                mGpsService.localtest = 0;
            }

            mGpsService.name = pref.getString("yachtname", "");

            mGpsService.Serverurl = Serverurl;

            // Starting the timing must come after the fields above are set, since it runs with the
            // values already copied in.
            mGpsService.gcmstart(t);

            mGpsService.sendStatus();

            mGpsService.amstart();

            mGpsService.firsttimeron();

            // Runs the resume chain again now that mGpsService exists; with isGPSstart already
            // true it skips the permission and GPS steps and goes on to resumetask3.
            resumetask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only called when the service process ends unexpectedly; a normal unbind does not
            // call it, which is why the flag is also cleared at the unbind sites.
            mGpsService = null;
            IsserviceConnection = false;
        }
    };

    /**
     * Receives each position from the service, stores it in lastpos, pushes it to the map page
     * when the map is on, and redraws the main position text.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // ブロードキャストを受け取る
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position-mail button is enabled on the first broadcast, since a fix now exists.
            findViewById(R.id.btnposmail).setEnabled(true);
            // A missing extra defaults to 0, which would leave lastpos looking like no fix.
            long time = intent.getLongExtra("time", 0);
            double lat = intent.getDoubleExtra("lat", 0d);
            double lon = intent.getDoubleExtra("lon", 0d);

            lastpos.time = time;
            lastpos.lat = lat;
            lastpos.lon = lon;

            Log.d("GPS", "Got message: " + String.valueOf(time) + "," + String.valueOf(lat) + "," + String.valueOf(lon));

            if (prefmapon && webview != null) {
                //webviewに詠み込み
                webview.loadUrl("javascript:update(" + time + ", " + lat + "," + lon + ");");
                // maphome runs once, on the first position after the WebView was created, so later
                // updates do not re-centre the map.
                if (firstview == 1) {
                    firstview = 0;
                    webview.loadUrl("javascript:maphome();");
                }
            }
            dispmainpos();
        }
    };

    /**
     * Every if is tested for each intent, so one broadcast could match more than one branch if
     * actions were ever combined; each branch expects its "message" extra to be present.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MY_ACTION")) {
                String message = intent.getExtras().getString("message");
                ((LabelText2) findViewById(R.id.LastFixTime)).setText(message);
            }
            if (intent.getAction().equals("SendTime")) {
                String message = intent.getExtras().getString("message");
                ((LabelText2) findViewById(R.id.LastSendTime)).setText(message);
            }
            if (intent.getAction().equals("allfinish")) {
                allfinish();
            }
            // Resets both time labels and briefly turns the screen on for three seconds so the
            // user sees that the server started logging.
            if (intent.getAction().equals("serverstart")) {
                ((LabelText2) findViewById(R.id.LastFixTime)).setText("--:--:--");
                ((LabelText2) findViewById(R.id.LastSendTime)).setText("--:--:--");
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "Your App Tag").acquire(3000);
            }
            // Same three-second screen wake as for serverstart, with the labels showing that the
            // server stopped logging.
            if (intent.getAction().equals("serverstop")) {
                ((LabelText2) findViewById(R.id.LastFixTime)).setText("server stop");
                ((LabelText2) findViewById(R.id.LastSendTime)).setText("");
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "Your App Tag").acquire(3000);
            }
            // fixcount and tosend write to the labels' second text line through setText2, leaving
            // the time in the first line.
            if (intent.getAction().equals("fixcount")) {
                String message = intent.getExtras().getString("message");
                ((LabelText2) findViewById(R.id.LastFixTime)).setText2(message);
            }
            if (intent.getAction().equals("gpsruntime")) {
                long t = intent.getExtras().getLong("message") / 1000;
                int sec = (int) (t % 60);
                int h = (int) ((t - sec) / 60);
                int min = h % 60;
                int hour = (h - min) / 60;
            }
            if (intent.getAction().equals("dispinterval")) {
                dispinterval();
            }
            if (intent.getAction().equals("tosend")) {
                String message = intent.getExtras().getString("message");
                ((LabelText2) findViewById(R.id.LastSendTime)).setText2(message);
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Example: level 45 and scale 100 give 45; with a charger plugged in this becomes
                // 1045, and the label shows 1045 % 1000 = 45%.
                battery = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
                // 給電中は1000を加算する
                if (intent.getIntExtra("plugged", 0) > 0) {
                    // Because plugged-in values are at least 1000, the below-30 test further down
                    // can never fire while the charger is plugged in.
                    battery += 1000;
                }
                batterytemp = intent.getIntExtra("temperature", 0);
                if (mGpsService != null) {
                    mGpsService.battery = battery;
                    mGpsService.batterytemp = batterytemp;
                }
                String message = battery % 1000 + "%";
                ((LabelText) findViewById(R.id.Battery)).setText(message);

                //パワーセーブ自動停止
                if (chkpower && battery < 30
                        && intent.getIntExtra("status", 0) != BatteryManager.BATTERY_STATUS_CHARGING) {
                    // When the activity is paused, shutdown starts at once without waiting for the
                    // dialog; the dialog and timed close below are still set up.
                    if (isPause) {
                        allfinish();
                    }
                    // The OK button and the five-second timed message both lead to allfinish,
                    // whichever comes first.
                    AlertDialog.Builder builder = new AlertDialog.Builder(NetLogger.this);
                    builder.setMessage("バッテリが30%を切りましたので終了します");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            allfinish();
                        }
                    });
                    mBatteryAlertDialog = builder.create();
                    mBatteryAlertDialog.show();
                    // 応答がなくても5秒後に閉じて終了
                    mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 5000);
                }
            }
        }
    };

    public void onProviderDisabled(String arg0) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    Myglobal myglobal;
    /**
     * Counts satisfied requirements: the battery-optimisation exemption step plus the three
     * runtime permissions; reaching exactly 4 moves on to chkGpsService.
     */
    int dozecount = 0;
    /**
     * Makes the explanatory dialog appear at most once per activity instance, shared by both
     * showpermission overloads.
     */
    int dozenone = 0;

    AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Shows the explanation once, then opens the system screen asking to ignore battery
     * optimisation; the result returns as RequestBattery.
     */
    void showpermission() {
        if (dozenone == 0) {
            dozenone = 1;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage("これからいくつか許可のダイアログが表示されます\n全て許可していただかないと\n動作しませんので、\n許可をお願いします")
                    .setPositiveButton("了解", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, RequestBattery);
                        }
                    });

            // ダイアログの作成
            alertDialogBuilder.create();
            alertDialogBuilder.setCancelable(false).show();
        }
    }

    /**
     * Requests the given permissions, first showing the explanation dialog if it has not been
     * shown yet, and otherwise asking at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void showpermission(final String[] str) {
        if (dozenone != 0) {
            requestPermissions(str, MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            dozenone = 1;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                .setMessage("これからいくつか許可のダイアログが表示されます\n全て許可していただかないと\n動作しませんので、\n許可をお願いします")
                .setPositiveButton("了解", new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(str, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                });
            // ダイアログの作成
            alertDialogBuilder.create();
            alertDialogBuilder.setCancelable(false).show();
        }
    }

    /**
     * API 23 and up only: if the app is not yet exempt from battery optimisation, asks for it, and
     * otherwise counts that step and checks the permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void chkdoze() {
        PowerManager powerManager;
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            showpermission();
        } else {
            dozecount++;
            chkdoze2();
        }
    }

    /**
     * Adds one to dozecount for each permission already granted and asks for the rest; when all
     * three were already granted, no request is made and the count can reach 4 here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void chkdoze2() {
        List<String> list = new ArrayList<>();

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            dozecount++;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        } else {
            dozecount++;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            dozecount++;
        }


        // Example: with the exemption counted (1) and only location already granted (2), phone
        // state and storage are requested, and each later grant adds one until 4.
        String[] str = list.toArray(new String[list.size()]);
        if (str.length > 0) {
            showpermission(str);
        }
        if (dozecount == 4) {
            chkGpsService();
        }
    }

    /**
     * Adds one per granted permission and continues to the GPS check as soon as the count reaches
     * exactly 4; if any were refused the count stays short and the user is told the app cannot
     * run, and OK closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    dozecount++;
                    if (dozecount == 4) {
                        chkGpsService();
                    }
                }
            }
            if (dozecount != 4) {
                // 必要な権限がとれなかった場合
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setMessage("許可が無いと動作できません\n")
                        .setCancelable(false)
                        .setPositiveButton("了解", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        ;
                // ダイアログの作成
                alertDialogBuilder.create();
                alertDialogBuilder.setCancelable(false).show();
            }
        } else {
            // A result with any other request code shows only a toast.
            Toast.makeText(this, "許可されませんでした", Toast.LENGTH_SHORT).show();
        }
    }

    // GPS警告ダイアログ
    private void chkGpsService() {
        // GPSが起動済みかチェック
        LocationManager locationManager = (LocationManager)this.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS disabled the user can open location settings, whose result resumes the chain
        // through RequestGPS, or cancel, which shuts the app down; with GPS enabled the service is
        // started and the chain goes on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            // GPSを設定するように促す
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setMessage("GPSが有効になっていません。\nGPSの設定画面を開きます\n設定が終わりましたら戻るボタンでこのアプリに戻ります")
                    .setCancelable(false)
                    .setPositiveButton("GPS設定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(callGPSSettingIntent, RequestGPS);
                        }
                    });
            alertDialogBuilder.setNegativeButton("キャンセル",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            allfinish();
                        }
                    });
            // ダイアログの作成
            alertDialogBuilder.create();
            // ダイアログの表示
            alertDialogBuilder.setCancelable(false).show();

        } else {
            startgpsservice();
            resumetask3();
        }
    }

    void msgshow(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String[] val = msg.split("\n");
        alertDialog.setTitle(val[1]);
        alertDialog.setMessage(val[2]);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        alertDialog.create();
        alertDialog.show();

    }

    /**
     * Same layout as msgshow, but OK continues the resume chain with resumetask4, so that step
     * waits for the user.
     */
    void msgshow_resumetask4(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String[] val = msg.split("\n");
        alertDialog.setTitle(val[1]);
        alertDialog.setMessage(val[2]);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resumetask4();
            }
        });
        alertDialog.create();
        alertDialog.show();

    }

    /**
     * Uploads boat name, device ID, maker, model, OS release, screen size and battery once per
     * InitStateWrite reset, then continues to resumetask4 after success, failure or a server
     * message dialog.
     */
    void senddeviceid() {
        if (pref.getInt("InitStateWrite", 0) != 0) {
            resumetask4();
        } else {

            String name = pref.getString("yachtname", "");
            String txt = "name=" + name;
            TelephonyManager mTelephonyMgr = (TelephonyManager)
                    getSystemService(
                            Context.TELEPHONY_SERVICE);
            // getDeviceId needs READ_PHONE_STATE; this step is reached after the permission
            // checks.
            txt += "\nIMEI=" + mTelephonyMgr.getDeviceId();
            txt += "\nMANUFACTURER=" + android.os.Build.MANUFACTURER + "";
            txt += "\nMODEL=" + android.os.Build.MODEL + "";
            txt += "\nVERSION.RELEASE=" + Build.VERSION.RELEASE;

            WindowManager w = getWindowManager();
            Display d = w.getDefaultDisplay();
            // 画面サイズ取得
            int Measuredwidth = d.getWidth();
            int Measuredheight = d.getHeight();
            txt += "\nMeasuredwidth=" + Integer.toString(Measuredwidth);
            txt += "\nMeasuredheight=" + Integer.toString(Measuredheight);
            // The raw battery field is sent, so a plugged-in device reports the value plus 1000.
            txt += "\nbattery=" + Integer.toString(battery);
            txt += "\n";


            String url = Serverurl;
            url += "gpspos/Gpsposv2";

            // Add params
            Map<String, String> map = new HashMap<>();
            // The text block goes as the single "data" field, with "cmd" telling the server what
            // kind of upload this is.
            map.put("data", txt);
            map.put("cmd", "deviceid");
            RequestParams params = new RequestParams(map);

            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Marking the upload done only on success means a failed upload is retried on
                    // the next resume.
                    Log.i(TAG, "idsend ok");
                    //端末内に「登録済み」を保持.
                    pref.edit().putInt("InitStateWrite", 1).commit();

                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (Exception e) {
                    }
                    // A reply starting with "msg" and having at least three lines is shown as a
                    // dialog before continuing; anything else continues at once.
                    if (response.length() >= 3 && response.substring(0, 3).equals("msg")
                            && response.split("\n").length > 2) {
                        msgshow_resumetask4(response);
                    } else {
                        resumetask4();
                    }
                }

                //失敗
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failure still continues the chain, so preferences get applied even without
                    // the server.
                    Log.i(TAG, "idsend fail");
                    try {
                        Log.i("error", error.toString());
                        resumetask4();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //終了
                @Override
                public void onFinish() {
                }
            });

        }
    }

    /**
     * Fetches a plain-text version number once per activity instance; any failure, bad encoding or
     * non-numeric body skips to the privacy step.
     */
    void checkupdate() {
        String url="http://tracker.example/data/androidver.txt";
        if (updatecheckdoneflag) {
            resumetask1();
        } else {
            updatecheckdoneflag = true;
            asyncclient1.get(url, new AsyncHttpResponseHandler() {
                //終了
                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(int arg0, Header[] headers, byte[] responseBody, Throwable error) {
                    resumetask1();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // HTTP通信終了
                    // 通信成功時の挙動
                    try {
                        String result = new String(responseBody, "UTF-8");
                        int verno=Integer.parseInt(result);
                        checkupdate2(verno);
                    } catch (UnsupportedEncodingException e) {
                        resumetask1();
                    } catch (NumberFormatException e) {
                        resumetask1();
                    }

                }
            });
        }
    }

    /**
     * Compares the published version with the installed one; if a newer version exists, offers the
     * store page, and OK closes this activity.
     */
    void checkupdate2(int verno){
        PackageManager pm = this.getPackageManager();
        // If package info cannot be read the fallback 10000 is used, so any published number up to
        // 10000 counts as not newer.
        int versionCode=10000;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode=packageInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        if (verno <= versionCode) {
            resumetask1();
        } else {
            // ダイアログの作成
            OkCancelDialog dialogFragment;
            dialogFragment = OkCancelDialog.newInstance(
                    R.string.app_name,
                    R.string.checkupdate_newversion,
                    R.string.chekupdate_kousinn,
                    R.string.checkupdate_cancel
            );
            dialogFragment.setOnOkClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("market://details?id=net.selvavik.Netlogger");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                }
            });
            dialogFragment.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resumetask1();
                }
            });
            // While paused no dialog is shown and neither listener runs, so the chain stops here;
            // the next resume skips the network check and carries on through resumetask1.
            if (isPause == false) {
                dialogFragment.show(getSupportFragmentManager(), "dialog_fragment");
            }
        }
    }

    /**
     * Shows the privacy notice whenever the installed version code is above the one last accepted;
     * accepting stores the new code and continues, and declining closes the activity.
     */
    void showprivacymsg(){
        PackageManager pm = this.getPackageManager();
        int versionCode=10000;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode=packageInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        // The default 35 means a first run shows the notice only for version codes above 35;
        // example: code 40 with nothing stored gives 35 >= 40 false, so the notice appears.
        if (pref.getInt("versioncode",35)>=versionCode) {
            resumetask2();
        } else {
            // Clearing this makes senddeviceid upload device info again after the user accepts a
            // new version's notice.
            pref.edit().putInt("InitStateWrite", 0).commit();

            // Copied into a final local so the button listener can store it.
            final int vc=versionCode;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String msg = this.getString(R.string.privacymsg);
            alertDialog.setTitle("Netloggerについて");
            alertDialog.setMessage(msg);
            alertDialog.setIcon(R.drawable.icon);
            alertDialog.setPositiveButton("了承しました", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pref.edit().putInt("versioncode",vc).commit();
                    resumetask2();
                    return;
                }
            });
            alertDialog.setNegativeButton("了承しません", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    return;
                }
            });
            alertDialog.create();
            alertDialog.setCancelable(false).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * The runtime timer is created only if none exists, so a stop and restart does not add a
     * second one; its first run is immediate.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("NetLogger", "onStart");
        // 稼働時間表示を1分ごとに更新
        if (timer1m == null) {
            timer1m = new Timer();
            timer1m.scheduleAtFixedRate(new Task1m(), 0, 60000);
        }
        // Shows a report dialog when the crash handler saved a report from an earlier crash.
        MyUncaughtExceptionHandler.showBugReportDialogIfExist(this);
    }

    /**
     * Clears isPause before the chain starts, so checkupdate2 may show its dialog during this
     * resume.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e("NetLogger", "onResume");
        isPause = false;

        resumetask();
    }

    /**
     * Entry point of the resume chain: checkupdate, resumetask1 (privacy), resumetask2 (name),
     * resumetask21 (permissions and GPS), resumetask3 (device info) and resumetask4 (preferences).
     */
    void resumetask(){
        checkupdate();
    }

    //プライバシーポリシー
    void resumetask1() {
        showprivacymsg();
    }

    //GPSの起動
    void resumetask2() {
        // Skips the whole step while an earlier run is still waiting on a dialog or another
        // screen, so onResume and onServiceConnected do not stack dialogs.
        if (resumetask2flag != 1) {
            resumetask2flag =1;
            String yachtname = pref.getString("yachtname", "");
            // Without a boat name the user must set one, which returns as RequestName, or open the
            // website, or cancel; the last two stop the service and close the app.
            if (yachtname.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle("艇名を設定してください")
                        .setMessage("このアプリは航跡を記録するアプリです\n\n航跡を見るだけの場合は、ブラウザ　ボタンを押してください\n\n艇名の設定が終わりましたら戻るボタンでこの画面に戻ります")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(NetLogger.this, Preferences1.class);
                                startActivityForResult(intent, RequestName);
                            }
                        });
                alertDialogBuilder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (mGpsService != null) {
                                    mGpsService.stop();
                                }
                                allfinish();
                            }
                        });
                alertDialogBuilder.setNeutralButton("ブラウザ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("http://tracker.example/");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                if (mGpsService != null) {
                                    mGpsService.stop();
                                }
                                allfinish();
                            }
                        });


                // ダイアログの作成
                alertDialogBuilder.create();
                // ダイアログの表示
                alertDialogBuilder.setCancelable(false).show();
            } else {
                // Keeps the service's name in step with the preference in case it was changed on
                // the settings screen.
                if (mGpsService != null) {
                    mGpsService.name = yachtname;
                }
                //Toolbarにアプリ名とバージョンをセット
                toolbar.setTitle(getString(R.string.app_name) + "(ver" + Preferences1.getVersionName(this) + ")");
                toolbar.setSubtitle(yachtname);
                resumetask21();
            }
        }
    }

    /**
     * On API 23 and up goes through the battery and permission checks; on older versions it goes
     * straight to the GPS check. Once the service is started both are skipped.
     */
    void resumetask21(){
        if (isGPSstart == false) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                chkdoze();
            } else {
                chkGpsService();
            }
        } else {
            resumetask3();
        }
    }

    /**
     * Releases the resumetask2 guard so the next resume can run the name check again, then starts
     * the device-info step.
     */
    void resumetask3(){
        resumetask2flag=0;
        senddeviceid();
    }

    /**
     * Last step of the chain: applies the current preferences to the service and the screen,
     * rediscovers the server if the boat name changed, and sets up or hides the map.
     */
    void resumetask4(){
        if (mGpsService != null) {
            mGpsService.gpsmodeset();
            boolean b = pref.getBoolean("chklocal", false);
            if (b) {
                mGpsService.localtest = 1;
            } else {
                mGpsService.localtest = 0;
            }

        }
        // Also restarts the service's timing with the current "logtiming" value.
        dispinterval();


        chkpower = pref.getBoolean("chkpower", false);


        // Server discovery and registration run only when the stored name differs from the one
        // last used, so an unchanged name skips the network.
        if (!getservername.equals(pref.getString("yachtname", ""))) {
            getserver(0);
            if (pref.getBoolean("chkserver", false) && gcmregid.equals("")) {
                registerInBackground();
            }
            getservername = pref.getString("yachtname", "");
        }

        prefmapon = pref.getBoolean("chkmap", false);
        if (prefmapon) {
            menu_map_Visible = true;
            // The WebView is set up only once; later calls just reload the stored track into it.
            if (webview == null) {
                firstview = 1;
                webview = findViewById(R.id.WebView);
                webview.setWebViewClient(new WebViewClient());
                webview.getSettings().setJavaScriptEnabled(true);
                // JavaScript is enabled because updates are pushed into the page with javascript:
                // URLs calling update, maphome and makeline.
                webview.loadUrl("https://www.map.example/webview.html");
                webview.clearCache(true);

                // Remote WebView debugging is turned on only for debuggable builds on API 19 and
                // up.
                if (Build.VERSION.SDK_INT >= 19) {
                    ApplicationInfo applicationInfo = this.getApplicationInfo();
                    int appFlags = applicationInfo.flags;
                    boolean isDebuggable = (0 != (appFlags & ApplicationInfo.FLAG_DEBUGGABLE));
                    if (isDebuggable) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }



            }
            if (mGpsService != null) {
                // The stored track string is placed inside single quotes in the JavaScript call to
                // draw the line.
                String r = mGpsService.readposdata();
                webview.loadUrl("javascript:makeline('" + r + "');");
            }
        } else {
            menu_map_Visible = false;
        }
        // Rebuilds the menu so the map and clear-map items follow the new settings.
        invalidateOptionsMenu();

    }

    void getserver(final int no) {
        String name = pref.getString("yachtname", "default");
        // 艇名はURLの中で使える形にしておく
        try {
            // The name is encoded here and the client's own URL encoding is turned off below, so
            // it is not encoded twice.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String[] urls = {
                "http://tracker.example/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://www1.tracker.example/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://db1.tracker.example/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://203.0.113.16/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://203.0.113.136/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://backup.example/gpspos/gpspos?cmd=dbserver&name=" + name,

                "http://tracker.example/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://203.0.113.16/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://203.0.113.136/gpspos/gpspos?cmd=dbserver&name=" + name,
                "http://backup.example/gpspos/gpspos?cmd=dbserver&name=" + name,

                "http://tracker.example/gpspos/gpspos?cmd=dbserver&name=" + name,
        };
        // There are 11 candidates, indices 0 to 10, so the bound keeps urls[no] in range.
        if (no <= 10) {
            AsyncHttpClient postclient = new AsyncHttpClient();
            // 符号化済みのURLをそのまま使う
            postclient.setURLEncodingEnabled(false);

            postclient.get(urls[no], new AsyncHttpResponseHandler() {
                //実行前
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String ret = "";
                    try {
                        ret = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    String newserver = ret.replaceAll("[\r|\n]", "");

                    Serverurl = "http://" + newserver + "/";
                    pref.edit().putString("server", Serverurl).commit();
                    if (mGpsService != null) {
                        mGpsService.Serverurl = Serverurl;
                    }

                    Toast.makeText(getApplicationContext(), "server :" + newserver, Toast.LENGTH_SHORT).show();
                }

                //失敗したら次の候補を試す
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // After the last candidate fails the default server is saved and shown.
                    if (no < 10) {
                        getserver(no + 1);
                    } else {
                        Serverurl = "http://tracker.example/";
                        pref.edit().putString("server", Serverurl).commit();
                        if (mGpsService != null) {
                            mGpsService.Serverurl = Serverurl;
                        }
                        Toast.makeText(getApplicationContext(), "server :tracker.example", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }
            });
        }
    }



    /**
     * Shows the log interval from the "logtiming" preference and restarts the service's timing
     * with it; positive values are seconds and negative values are per-second fix modes.
     */
    void dispinterval() {

        String logtiming = pref.getString("logtiming", Logtimingdefault);

        try {
            int sec = Integer.parseInt(logtiming);
            // Example: 300 shows 5 followed by the minute unit; 120 and the negative modes -5 and
            // -60 get their own labels, and any other number clears the label.
            if (sec == 60 || sec == 5 * 60 || sec == 10 * 60 || sec == 30 * 60) {
                ((LabelText) findViewById(R.id.Interval)).setText(sec / 60 + "分");
            } else if (sec == 120) {
                ((LabelText) findViewById(R.id.Interval)).setText("毎分２分");
            } else if (sec == -5) {
                ((LabelText) findViewById(R.id.Interval)).setText("毎秒測位");
            } else if (sec == -60) {
                ((LabelText) findViewById(R.id.Interval)).setText("毎秒１分");
            } else {
                ((LabelText) findViewById(R.id.Interval)).setText("");
            }
            if (mGpsService != null) {
                mGpsService.gcmstart(sec);
            }
        } catch (NumberFormatException e) {
            // A non-numeric preference leaves the label as it was and does not restart the
            // service.
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e("NetLogger", "onPause");
        isPause = true;
    }

    /**
     * Only the one-second timer is cancelled here; the one-minute timer keeps running until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (timer1s != null) {
            timer1s.cancel();
            timer1s = null;
        }
    }

    /**
     * Unregisters both receivers, stops the minute timer and unbinds; the started service is not
     * stopped here, so it can keep logging after the screen goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);

        if (timer1m != null) {
            timer1m.cancel();
            timer1m = null;
        }

        // GpsServiceのアンバインド
         if(IsserviceConnection) { unbindService(serviceConnection);IsserviceConnection = false; }

        unregisterReceiver(myReceiver);
        Log.e("NetLogger", "Destroy");
    }

    /**
     * Full shutdown: unbind, ask the service to stop, wait one second, call stop and stopSelf,
     * then finish; each step is wrapped so a failure does not skip the later ones.
     */
    void allfinish(){
        Log.i(TAG, "allfinish1");
        try {
            if (IsserviceConnection) {
                unbindService(serviceConnection);
                IsserviceConnection = false;
            }
        } catch (Exception e){e.printStackTrace();}
        try {
            mGpsService.stopSelf();
            Log.i(TAG, "allfinish2");
        } catch (Exception e){e.printStackTrace();}

        try {
            // This sleep blocks the calling thread, which is the main thread when called from
            // dialogs and receivers.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            mGpsService.stop();
            mGpsService.stopSelf();
            Log.i(TAG, "allfinish2");
        } catch (Exception e){}

        finish();
    }

    /**
     * Catches the back key on key-down and asks for confirmation; returning true keeps the default
     * back handling from closing the activity, so Yes runs allfinish instead.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setMessage(getString(R.string.dialog_message04));
                    ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 終了
                            allfinish();
                        }
                    });
                    ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    ad.create();
                    ad.show();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The map item follows menu_map_Visible, and the clear-map item is shown only while the map
     * preference is on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        //MenuItemインスタンスを取得する
        MenuItem item = menu.findItem(R.id.menu_map);

        // 表示状態を設定する
        item.setVisible(menu_map_Visible);

        item = menu.findItem(R.id.clrmap);
        if (prefmapon) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return true;
    }

    /**
     * Each request code continues the chain where it paused; the settings screen opened from the
     * menu uses code 1, which matches no case, and its changes are picked up by the next onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestGPS:
                // Continues whether or not the user actually turned GPS on in the settings screen.
                startgpsservice();
                resumetask3();
                break;
            case RequestBattery:
                // Counts the battery step whatever the user chose there, then checks the runtime
                // permissions.
                dozecount++;
                chkdoze2();
                break;
            case RequestName:
                // The guard is cleared first so the name check can run again with the name that
                // was just entered.
                resumetask2flag=0;
                resumetask2();
                break;
        }
    }

    /**
     * Keeps a rolling window of eight lines: the new line is appended and the first line dropped;
     * example: "a" through "h" plus "x" leaves "b" through "h" and "x".
     */
    void Text1add(String txt) {
        TextView tv2 = this.findViewById(R.id.textView1);
        Text1text += txt + "\n";
        // Relies on the text always holding at least one newline, which the initial value and each
        // appended line ensure.
        int i = Text1text.indexOf('\n');
        Text1text = Text1text.substring(i + 1, Text1text.length());
        tv2.setText(Text1text);
    }

    String Text1text = "a\nb\nc\nd\ne\nf\ng\nh\n";


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow returns from the map to the status labels and shows the map item
            // again if the map preference is on.
            case android.R.id.home:
                findViewById(R.id.mailpostext).setVisibility(View.VISIBLE);
                findViewById(R.id.Batterylayout).setVisibility(View.VISIBLE);
                findViewById(R.id.Battery).setVisibility(View.VISIBLE);
                findViewById(R.id.LastFixTime).setVisibility(View.VISIBLE);
                findViewById(R.id.LastSendTime).setVisibility(View.VISIBLE);
                findViewById(R.id.Runtime).setVisibility(View.VISIBLE);
                findViewById(R.id.Interval).setVisibility(View.VISIBLE);
                findViewById(R.id.WebView).setVisibility(View.GONE);
                findViewById(R.id.ll_posmail).setVisibility(View.GONE);
                if (prefmapon) {
                    menu_map_Visible = true;
                }
                invalidateOptionsMenu();
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                viewno = ViewNo.main;
                break;
            case R.id.setting:
                Intent intent = new Intent(this, Preferences1.class);
                // Request code 1 matches no case in onActivityResult; new settings are applied
                // through onResume.
                startActivityForResult(intent, 1);
                return true;
            case R.id.menuweb:
                Uri uri = Uri.parse("http://tracker.example/");
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent1);
                return true;
            // Clears the service's stored positions and the line on the map once the user
            // confirms.
            case R.id.clrmap:
                OkCancelDialog dialogFragment;
                dialogFragment = OkCancelDialog.newInstance(
                        R.string.app_name,
                        R.string.clrmap_msg,
                        R.string.clrmap_ok,
                        R.string.clrmap_cancel
                );
                dialogFragment.setOnOkClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGpsService.clrposdata();
                        webview.loadUrl("javascript:makeline('');");
                    }
                });
                dialogFragment.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialogFragment.show(getSupportFragmentManager(), "dialog_fragment");
                break;
            // Hides the status labels, shows the WebView, hides the map item and shows the home
            // arrow to get back.
            case R.id.menu_map:
                findViewById(R.id.mailpostext).setVisibility(View.GONE);
                findViewById(R.id.Batterylayout).setVisibility(View.GONE);
                findViewById(R.id.Battery).setVisibility(View.GONE);
                findViewById(R.id.LastFixTime).setVisibility(View.GONE);
                findViewById(R.id.LastSendTime).setVisibility(View.GONE);
                findViewById(R.id.Runtime).setVisibility(View.GONE);
                findViewById(R.id.Interval).setVisibility(View.GONE);
                findViewById(R.id.WebView).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_posmail).setVisibility(View.GONE);
                menu_map_Visible = false;
                invalidateOptionsMenu();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                viewno = ViewNo.map;
                break;
            case R.id.menu_posmail:
                posmailsend();
                break;
            case R.id.finish:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(getString(R.string.dialog_message04));
                ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 終了
                        allfinish();
                    }
                });
                ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ad.create();
                ad.show();
                return true;
        }

        // Home, clear-map, map and position-mail break out of the switch and also end up returning
        // false.
        return false;
    }

    /**
     * Runs on the Timer thread, so it posts its work to the main-thread handler before touching
     * views.
     */
    class Task1m extends TimerTask {

        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    int runmin = 0;
                    Date now = new Date();
                    if (mGpsService != null) {
                        int m;
                        int h;
                        // Example: 125 minutes since the service's GPS start gives m = 5 and h =
                        // 2, shown as " 2:05".
                        runmin = (int) ((now.getTime() - mGpsService.lgpsstart) / 1000 / 60);
                        m = runmin % 60;
                        h = (runmin - m) / 60;
                        ((LabelText) findViewById(R.id.Runtime)).setText(String.format("%2d:%02d", h, m));

                        //２４時間を越えたら終了
                        if (h >= 24 && pref.getBoolean("chk24", false)) {
                            allfinish();
                        }
                    }
                }
            });
        }

    }

}
