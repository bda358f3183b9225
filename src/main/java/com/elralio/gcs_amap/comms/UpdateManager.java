package com.elralio.gcs_amap.comms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elralio.gcs_amap.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新和语音引擎下载. The version file at update_url is one line of plain text,
 * "versionCode|apk address", e.g. "2|http://localhost:8089/gcs/gcs.apk". A dialog is shown only
 * when the server answers; the download itself is handed to the system (ACTION_VIEW).
 */
public class UpdateManager {
	private Context mContext;
	// Read from the string resources; package-private so a test can point them elsewhere.
	String updateUrl, speechUrl;
	Thread worker;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		mContext = context;
		updateUrl = context.getString(R.string.update_url);
		speechUrl = context.getString(R.string.speech_url);
	}

	public void checkUpdateInfo() {
		inBackground(new Runnable() {
			public void run() {
				String info = get(updateUrl, "GET");
				if (info == null || info.indexOf('|') < 0)
					return;
				String[] parts = info.split("\\|");
				try {
					int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					if (Integer.parseInt(parts[0].trim()) > current)
						offer(R.string.update_title, R.string.update_message, parts[1].trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void InstallSpeech() {
		inBackground(new Runnable() {
			public void run() {
				if (get(speechUrl, "HEAD") != null)
					offer(R.string.speech_title, R.string.speech_message, speechUrl);
			}
		});
	}

	private void inBackground(Runnable r) {
		worker = new Thread(r);
		worker.start();
	}

	// The first line of the answer ("" for HEAD), or null when the server does not answer 200.
	private String get(String address, String method) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				if (method.equals("HEAD"))
					return "";
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line = in.readLine();
				in.close();
				return line == null ? "" : line.trim();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void offer(final int title, final int message, final String url) {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}).setNegativeButton(R.string.dialog_no_title, null).show();
			}
		});
	}
}
