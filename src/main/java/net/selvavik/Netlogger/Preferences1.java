/*
 * Settings screen built from the preferences XML resource that also carries the app's log actions.
 * onCreate fills the summaries and attaches the click listeners. The yacht-name listener downloads
 * a fleet list and leads the user through two chained dialogs. The copy listener copies a chosen
 * internal log file to external storage. The send listener uploads today's log as a multipart POST
 * on a worker thread, reporting back through toast, which switches to the UI thread.
 */
package net.selvavik.Netlogger;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Preferences1 extends PreferenceActivity {
	private static final String TAG = "NetLogger-pref";
	/**
	 * Default shared preferences, assigned in onCreate; the yacht-name listener later reads the
	 * server host from it and writes the chosen boat through it, so it relies on onCreate having
	 * run first.
	 */
	SharedPreferences pref;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ListPreference logtimingPref = (ListPreference) findPreference("logtiming");
		logtimingPref.setDialogTitle("log間隔を選択してください");
		// Maps the newly chosen value to its display label by index, because
		// list_preference_values2 and list_preference_entries2 are parallel arrays; a value with
		// no match gives an empty summary. Returning true lets the preference store the new value.
		logtimingPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String summary = "";
				String[] entries = getResources().getStringArray(
						R.array.list_preference_entries2);
				String[] values = getResources().getStringArray(
						R.array.list_preference_values2);
				for (int i = 0; i < values.length; ++i) {
					if (values[i].equals(newValue)) {
						summary = entries[i];
						break;
					}
				}
				preference.setSummary(summary);
				return true;
			}
		});
		// サマリーを設定
		String[] entries = getResources().getStringArray(
				R.array.list_preference_entries2);
		String[] values = getResources().getStringArray(
				R.array.list_preference_values2);
		// Same value-to-label lookup for the stored value at startup, since the change listener
		// only fires on later edits; if nothing matches, the summary keeps whatever the XML
		// defines.
		String t = logtimingPref.getValue();
		for (int i = 0; i < values.length; ++i) {
			if (values[i].equals(t)) {
				logtimingPref.setSummary(entries[i]);
				break;
			}
		}
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Preference serverPref = findPreference("server");
		// Shows the stored server string, or an empty summary when it is unset.
		serverPref.setSummary(pref.getString("server", ""));
		// サーバ

		ListPreference server2Pref = (ListPreference) findPreference("server2");
		// Unlike logtiming, this summary shows the raw stored value rather than an entry label.
		server2Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String summary = (String) newValue;
				preference.setSummary(summary);
				return true;
			}
		});
		server2Pref.setSummary(server2Pref.getValue());

		Preference preference = findPreference("yachtname");
		preference.setOnPreferenceClickListener(new yachtnameClickListener());
		preference = findPreference("logsend");
		preference.setOnPreferenceClickListener(new logsendClickListener());
		preference = findPreference("logsendselect");
		preference
				.setOnPreferenceClickListener(new logsendselectClickListener());
		preference = findPreference("back");
		preference.setOnPreferenceClickListener(new backClickListener());
		preference = findPreference("version");
		preference.setSummary(Preferences1.getVersionName(Preferences1.this));
		preference = findPreference("yachtname");
		// Summary shows the saved yacht name; yachtnameClickListener sets it again after a new
		// choice.
		preference.setSummary(pref.getString("yachtname", ""));
	}
	
	/**
	 * 自身のバージョン番号を取得し返す。
	 */
	public static String getVersionName(Context context) {
		// Looks up this app's own package with no extra flags; on NameNotFoundException the trace
		// is printed and the empty string is returned, so the version summary is then blank.
		PackageManager pm = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Strips leading and trailing characters up to ' ' (ASCII controls and space) plus the
	 * full-width ideographic space U+3000, which String.trim does not remove. Two indices walk in
	 * from each end, and the original object is returned when nothing was cut. Example: a line
	 * with a full-width space before and an ASCII space after Boat 1 becomes Boat 1; an empty or
	 * all-blank string gives an empty string.
	 */
	public String trimSpace(String orgStr) {
        char[] value = orgStr.toCharArray();
        int st = 0;
        int len = value.length;

        while ((st < len) && (value[st] <= ' ' || value[st] == '　')) {
            st++;
        }
        while ((st < len) && (value[len - 1] <= ' ' || value[len - 1] == '　')) {
            len--;
        }
        return ((st > 0) || (len < value.length)) ? orgStr.substring(st, len)
                : orgStr;
    }

	/**
	 * Closes this settings screen via finish; returning false reports the click as not handled.
	 */
	private class backClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			finish();
			return false;
		}
	}
	
	/**
	 * Resets the stored InitState integer to 0 through the clicked preference's editor.
	 */
	private class showprivacyClickListener implements
		OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			preference.getEditor().putInt("InitState", 0).commit();
			return false;
		}
	}

	/**
	 * Copies one internal log to the root of external storage under the same file name, replacing
	 * any file already there, and reports the outcome with a long toast. The copy runs on the
	 * calling thread, here the dialog's UI thread.
	 */
	void log2sd(String absfilename,String filename){
		File fin = new File(absfilename);
		String fileout = Environment.getExternalStorageDirectory().getPath()+"/" + filename;
		File fout = new File(fileout);
		if(copyFile(fin,fout)){
			Toast.makeText(getApplicationContext(), "コピーしました", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(getApplicationContext(), "コピー失敗", Toast.LENGTH_LONG).show();
		}
	}
	private class logsendselectClickListener implements OnPreferenceClickListener{

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Lists every file in the app's internal files directory, where the send action also
			// looks for yyyyMMdd.log files; sorting puts such names in date order for the dialog.
			File[] files = getFilesDir().listFiles();

			String[] names = new String[files.length];
			final String[] absnames = new String[files.length];
			Log.d("loglistpath", getFilesDir().getAbsolutePath());
			for (int i = 0; i < files.length; i++) {
			    names[i] = files[i].getName();
			    absnames[i] = files[i].getAbsolutePath();
			    Log.d("loglist", absnames[i]);
			}
			// 同じディレクトリなので、並べ替え後も names と absnames の順序が一致する
			Arrays.sort(names);
			Arrays.sort(absnames);
		    // ビルダーを作成する
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Preferences1.this);
		    // アラーとダイアログのタイトルを設定します
		    alertDialogBuilder.setTitle("コピーするログを選んでください");

		    // 項目がクリックされた時に呼び出されるコールバックを設定します
		    alertDialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
		    // item indexes the sorted arrays, so the chosen display name and its absolute path
		    // reach log2sd together.
		    public void onClick(final DialogInterface dialog, final int item) {
		    	//コピー処理
		    	log2sd(absnames[item],names[item]);
		        
		    }
		    });
		    // アラートダイアログを表示します
		     AlertDialog alertDialog = alertDialogBuilder.create();
		     alertDialog.show();
			return false;
		}

	}
	/**
	 * Streams in to out in 1024-byte chunks until read returns -1. Any exception while opening or
	 * copying prints the trace and returns false, and a partly written out file is left in place.
	 * The finally block closes whichever streams were opened on both paths, and close errors are
	 * only logged, so true means every chunk was written.
	 */
	public static boolean copyFile(File in, File out) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

	private class logsendClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// コールバックをセットしたアラートダイアログを作成します
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Preferences1.this);
		    // アラーとダイアログのタイトルを設定します
		    alertDialogBuilder.setTitle("今日のログ送信");
		    // アラーとダイアログのメッセージを設定します
		    alertDialogBuilder.setMessage("今日のログを送信します");
		    // アラーとダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックを設定します
		    alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
		    // Builds today's path the same way Sdlogv2.init names its file, the internal files
		    // directory plus yyyyMMdd.log, so only the current day's log is sent.
		    public void onClick(final DialogInterface dialog,final int which) {
		    	//送信するlogのファイル名を生成
		    	String filename = getFilesDir().getAbsolutePath();
		    	Date d = new Date();
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
				filename = filename +"/" + sdf1.format(d)+ ".log";
				final String logfile = filename;
				// 通信はUIスレッドでは出来ないので別スレッドで
				new Thread(new Runnable() {
					public void run() {
						logsend(logfile);
					}
				}).start();
		    }
		    });
		    // アラーとダイアログのキャンセルボタンがクリックされた時に呼び出されるコールバックを設定します
		    alertDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog,final int which) {
		        // 処理なし
		    }
		    });
		    // アラートダイアログのキャンセルが可能かどうかを設定します
		    alertDialogBuilder.setCancelable(true);
		    // アラートダイアログを表示します
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
			return false;
		}
	}
	// 送信は別スレッドから行うので、トーストはUIスレッドで出す
	void toast(final String text, final int duration) {
		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it, which lets logsend call this from its worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Blocking upload of one log file whose outcome is reported only through toast: a missing
	 * file, any exception, a non-200 status or a first response line other than ok all end in the
	 * failure message.
	 */
	void logsend(String filename){
		Log.e("logsend", "start");
		HttpResponse response;
		String logsendURL = "http://logserver.example/Gpsdatapost/Gpsdatapost";
		DefaultHttpClient httpclient = null;

		try {
			httpclient = new DefaultHttpClient(); // HttpClientオブジェクトの作成
			HttpParams httpParams = httpclient.getParams();
			// タイムアウトまでの時間
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			// データ転送のタイムアウトの時間
			HttpConnectionParams.setSoTimeout(httpParams, 50000);

			HttpPost httppost1 = new HttpPost(logsendURL); // HttpPostオブジェクトの作成
			httppost1.setHeader("enctype", "multipart/form-data");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			long time = new Date().getTime();
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// Name and device id come from the default preferences and are empty strings when
			// unset; time is the current epoch milliseconds.
			String name = preference.getString("yachtname", "");
			String id = preference.getString("deviceid", "");
			params.add(new BasicNameValuePair("time", String.valueOf(time)));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("id", id));
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Consts.UTF_8); 
			File sendfile = new File(filename);
			// Checks for the file before any network work; when it is absent the full path and a
			// failure toast are shown and the method returns, and the finally block still shuts
			// the client down.
			if (sendfile.exists()) {
				toast("ファイル確認", Toast.LENGTH_SHORT);
			} else {
				toast(filename, Toast.LENGTH_LONG);
				toast("送信出来ませんでした", Toast.LENGTH_SHORT);
				return;
			}
			builder.addTextBody("name",name, ContentType.create("text/plain", Consts.UTF_8));
			builder.addTextBody("id",id);
			builder.addTextBody("time",String.valueOf(time));
			// The log goes in the part named file as raw binary with the fixed upload name
			// test.txt, whatever the real file name is.
			builder.addBinaryBody("file", new File(filename),ContentType.DEFAULT_BINARY, "test.txt");
			httppost1.setEntity(builder.build());
			response = httpclient.execute(httppost1);

			/* 送信成功、返答を確認 */
			System.out.println("StatusCode="
					+ response.getStatusLine().getStatusCode());
			/* 返答がOK以外は失敗 */
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("StatusCode:"
						+ response.getStatusLine().getStatusCode());
				toast("送信出来ませんでした", Toast.LENGTH_SHORT);
			} else {
				// Success needs both HTTP 200 and a body whose first line is exactly ok; only that
				// first line is read.
				HttpEntity entity = response.getEntity();
				String result = "";
				if (entity != null) {
					Log.e("reader", "in");
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream, "UTF-8"));
					result = reader.readLine();
					Log.e("reader", result);
					entity.consumeContent();
					httppost1.abort();
				}
				if (result.equals("ok")) {
					toast("送信しました", Toast.LENGTH_SHORT);
				} else {
					toast("送信出来ませんでした", Toast.LENGTH_SHORT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			toast("送信出来ませんでした", Toast.LENGTH_SHORT);
		} finally {
			// Shuts down the client's connection manager on every exit path, including the early
			// return for a missing file.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Opens a 24-hour time picker starting at h and m. The chosen time is formatted as HH:mm (7
	 * and 5 give 07:05), saved under starttime through the preference's editor and shown as its
	 * summary.
	 */
	private class starttimeClickListener implements OnPreferenceClickListener {
		 public boolean onPreferenceClick(final Preference preference) {
			 	TimePickerDialog.OnTimeSetListener TimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			 	@Override
			 		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			 		Calendar calendar = Calendar.getInstance();
			 		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			 		calendar.set(Calendar.MINUTE, minute);
			 		calendar.set(Calendar.SECOND, 0);
			 		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			 		final String t = sdf.format(calendar.getTime());
			 		preference.setSummary(t);
			 		SharedPreferences.Editor editor = preference.getEditor();
			 		editor.putString("starttime", t);
			 		editor.commit();
			 		Log.d("TimePicker", "hourOfDay:" + hourOfDay + " minute:" + minute);
			 	}
			 };
			 // 時刻入力画面を開く
			 TimePickerDialog timePickerDialog = new TimePickerDialog(
					 Preferences1.this, TimeSetListener, h, m,
					 true);
			 timePickerDialog.show();
			 return true;
		 }
	}
	/**
	 * Downloads the fleet list from the server chosen in server2 and saves the raw text under
	 * yachtlist. It then offers two dialogs, first the fleet headings and then the boats under the
	 * chosen heading; the picked boat becomes yachtname.
	 */
	private class yachtnameClickListener implements OnPreferenceClickListener {
		 public boolean onPreferenceClick(final Preference preference) {
			 // The default host is used when server2 is unset; for the three built-in hosts the
			 // list lives under a yachtrace subdirectory, while any other host is used as given.
			 String Serverurl = pref.getString("server2", "server1.example");
			 // 既定サーバでは艇リストがサブディレクトリにある
			 if (Serverurl.equals("server1.example") || Serverurl.equals("server2.example")
					 || Serverurl.equals("server3.example")) {
				 Serverurl = Serverurl + "/yachtrace";
			 }
			 Serverurl = "http://" + Serverurl + "/";

			 final String Serverurl1 = Serverurl
			   + "/data/yachtlist.txt";
			 AsyncHttpClient client = new AsyncHttpClient();
			 client.get(Serverurl1, new AsyncHttpResponseHandler() {
			 @Override
			 public void onStart() {
			     // 通信開始時に呼ばれる
			 }

			 @Override
			 public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
			     // HTTPステータスが200系の場合に呼ばれる
			     // HTTPレスポンスのボディがbyte[]で取得できる
			     String lines;
				try {
					 lines = new String(response, "UTF-8");
				     SharedPreferences.Editor editor = preference.getEditor();
				     editor.putString("yachtlist",lines);
				     editor.commit();
					 // CRLF and lone CR line endings are turned into LF before splitting, so files
					 // from any platform parse alike.
					 final String[] val = lines.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
					 // A heading is a line of the form [name] with optional trailing spaces, and
					 // group 1 is the fleet name shown in the first dialog; a heading must start
					 // at column one.
					 String regex = "^\\[(.*)\\] *$";
					 Pattern p = Pattern.compile(regex);  
					 //プルダウンリスト見出し作成
					 final ArrayList<CharSequence> array = new ArrayList<CharSequence>();
					 for (String str:val){
						 Matcher m = p.matcher(str);  
						 if(m.find()){
							 array.add(m.group(1));
						 }
					 }
					 final CharSequence[] items = array.toArray(new CharSequence[array.size()]);
					 AlertDialog.Builder listDlg = new AlertDialog.Builder(Preferences1.this);
					 listDlg.setTitle("フリート選択");
					 listDlg.setItems(items, new DialogInterface.OnClickListener() {
				 		public void onClick(DialogInterface dialog, int which) {
					     final ArrayList<CharSequence> array2 = new ArrayList<CharSequence>();
					 	 // Second pass over the same lines: lno counts headings from -1, so lines
					 	 // after the k-th heading (0-based) have lno k and are collected when k
					 	 // equals the chosen index. Lines before the first heading never match.
					 	 // Example: lines [A], x, [B], y with B picked (which 1) give the list y.
					 	 // Blank lines inside a fleet become empty entries.
					 	 int lno = -1;
						 for (String str:val){
							 Matcher m = p.matcher(str);  
							 if(m.find()){
						 		 lno ++;
							 } else if(lno == which){
								 array2.add(trimSpace(str));
							 }
						 }
						 CharSequence[] items2 = array2.toArray(new CharSequence[array2.size()]);
						 AlertDialog.Builder listDlg = new AlertDialog.Builder(Preferences1.this);
						 listDlg.setTitle("艇名選択");
						 listDlg.setItems(items2, new DialogInterface.OnClickListener() {
					 		public void onClick(DialogInterface dialog, int which) {
						 		// Stores the picked boat under yachtname and shows it as the
						 		// summary; array2 holds the trimmed names the dialog was built
						 		// from.
						 		SharedPreferences.Editor editor = pref.edit();
						 		editor.putString("yachtname", (String)array2.get(which));
						 		editor.commit();
						 		preference.setSummary((String)array2.get(which));
					 			}
					 		});
					 		listDlg.create().show();
								}
				 			});
					 listDlg.create().show();
				} catch (UnsupportedEncodingException e) {
					Toast.makeText(getApplicationContext(), "艇名取得に失敗しました",Toast.LENGTH_SHORT).show();
				}
			 }
			 @Override
			 public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
			     byte[] errorResponse, Throwable e) {
					// Any non-2xx response or network error only shows a short toast; the stored
					// list and the summary stay unchanged.
					Toast.makeText(getApplicationContext(), "更新に失敗しました",Toast.LENGTH_SHORT).show();
			 };

			 @Override
			 public void onRetry(int retryNo) {
			     // リクエストをリトライ時に呼ばれる
			 }
			 });
			 // Returning true marks the click handled; the dialogs appear later, from onSuccess.
			 return true;
		 }
	}
	int h;
	int m;
}
