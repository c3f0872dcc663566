package com.torvozo.apptracking;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.List;

public class AppTrackingTask extends AsyncTask<Void, Void, Void> {

	Context context;
	String bcAppId;
	String _udid;
	private final String SHARED_PREF_KEY = "TorvoZo_AppTracking_Prefs_key";
	PendingIntent startTrackingPI, endTrackingPI;

	public AppTrackingTask(Context context, String appIdBC) {

		this.context = context.getApplicationContext();
		this.bcAppId = appIdBC;
		// AsyncTask.execute must be called on the main thread, and a task runs only once, so each
		// construction is one tracking attempt.
		execute();
	}

	/*
	 * Bc App Id required for successfull app tracking.
	 */

	@Override
	protected Void doInBackground(Void... arg0) {

		SharedPreferences sharedPref = context.getSharedPreferences(
				SHARED_PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

		// A null value means no tracking visit has been recorded. Any stored value stops all
		// further attempts.
		String appTrackingPersistentString = sharedPref.getString(
				SHARED_PREF_KEY, null);

		/*
		 * If this data is null then app is not tracked and also not traced by
		 * ad in app.
		 */
		if (appTrackingPersistentString == null) {
			String udid = getIdentifyingId();

			Intent startActivity = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://ads.torvozo.net/apptracking.php?appid="
							+ bcAppId + "&udid=" + udid));
			startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both PendingIntents use request code 0 but wrap different intents, so neither
			// replaces the other.
			startTrackingPI = PendingIntent.getActivity(context, 0,
					startActivity, 0);

			Intent endActivity = new Intent(context, AppTrackingActivity.class);
			endActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			endTrackingPI = PendingIntent.getActivity(context, 0, endActivity,
					0);

			// The marker is written only inside this branch. If the app is in the background or
			// offline, nothing is saved and the next task tries again.
			if (isAppOnForeground() && isOnline()) {

				try {
					startTrackingPI.send();
				} catch (PendingIntent.CanceledException e) {
				}

				try {
					// The tracking page gets one second in front before this app's activity is
					// started over it.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					endTrackingPI.send();
				} catch (PendingIntent.CanceledException e) {
				}

				// Once app has been tracked, no the same issue again
				sharedPrefEditor.putString(SHARED_PREF_KEY, "APP_TRACKED");
				sharedPrefEditor.commit();
			}
		}

		return null;

	}

	private boolean isAppOnForeground() {

		boolean bRet = false;

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return bRet;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process named exactly as the package counts, so processes named with a suffix
			// never match.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Caches the id so a task computes it at most once. The advertising id is preferred, and the
	 * hashed device id is used only if that lookup yields null.
	 */
	private String getIdentifyingId() {
		String udid;
		if (_udid == null) {

			udid = getGoogleAdId();

			if (udid == null)
				udid = getODIN1();

			_udid = udid;
		} else {
			udid = _udid;
		}

		return udid;
	}

	/**
	 * Every failure, including a missing Play services, returns null so the caller falls back.
	 */
	private String getGoogleAdId() {
		String udid = null;
		try {
			udid = AdvertisingIdClient.getAdvertisingIdInfo(
					((ContextWrapper) context).getBaseContext()).getId();
		}
		catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
		} catch (Exception e) {
		}

		return udid;
	}

	private String getODIN1() {
		String androidID = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// For this one fixed ANDROID_ID value, the telephony device id is hashed instead.
		if ("9774d56d682e549c".equals(androidID)) {
			TelephonyManager tm = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			String tmDevice = tm.getDeviceId();
			androidID = tmDevice;
		}
		// If the id is null, SHA1 returns null, so the udid in the URL can be null.
		androidID = SHA1(androidID);

		return androidID;
	}

	/**
	 * Returns lowercase hex, or null when text is null or hashing fails.
	 */
	private String SHA1(String text) {
		String sha1 = null;
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();
			sha1 = convertToHex(sha1hash);
		} catch (Exception ex) {
		}
		return sha1;
	}

	private String convertToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		Formatter fmt = new Formatter(sb);
		for (byte b : data) {
			// Byte values print as two unsigned digits, for example -1 as "ff" and 10 as "0a", so
			// 20 SHA-1 bytes give 40 characters.
			fmt.format("%02x", b);
		}
		fmt.close();
		return sb.toString();
	}
}
