/*
 * Appends timestamped lines to one daily log file. init must run first: on its first call it
 * prunes old files, names today's file yyyyMMdd.log and opens it in append mode, so a same-day
 * restart continues that file. write, flush and close do nothing when the writer could not be
 * opened.
 */
package net.selvavik.Netlogger;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Sdlogv2 {
	final static boolean DEBUG = true;
	BufferedWriter bw = null;
	protected String filename = null;
	/**
	 * ファイルのオープン
	 */
	void init(File path){
		Log.e("sdlog2","init");
		if(filename == null){
			Log.e("sdlog2","init2");
			File[] files = path.listFiles();
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++) {
			    names[i] = files[i].getAbsolutePath();
			}
			Arrays.sort(names);
			// 新しい5件を残して古いログを削除
			for (int i = files.length-6; i >= 0; i--) {
			    new File(names[i]).delete();
			}
			
			Date d = new Date();
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
			filename = path.getAbsolutePath()+"/" + sdf1.format(d)+ ".log";
			if (DEBUG)
				Log.e("sdlog", "filename: " + filename);
			try {
				bw = new BufferedWriter(new FileWriter(filename, true));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void close(){
		if (DEBUG) Log.e("sdlog", "close");
		if(bw != null)
		try {
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void flush(){
		if(bw != null)
		try {
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String GetFilename(){
		return filename;
	}
	
	/**
	 * 書き込み
	 */
	public void write(String text) {
		try {
			if (DEBUG)
				if (bw == null)
					Log.e("sdlog", "bw null");
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss.S");
			Date date1 = new Date();
			// Each line is the yyyy/MM/dd HH:mm:ss.S timestamp, a bar, the text and LF, and it
			// stays buffered until flush or close.
			if(bw != null)
			bw.append(sdf.format(date1) + "|" + text+"\n");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
