package com.miridor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.lannedor.app.myqrcode.R;
import com.miridor.utils.ImageLoader;
import com.miridor.utils.MD5;
import com.miridor.utils.ServerRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
	
	private static final int CHECK_TIME = 10 * 60 * 1000;
	
	private static final int DOWNLOAD_BUFFER_SIZE = 1024;
	
	private static PushManager sInstance = null;
	
	private static final String TYPE_APK = "apk";
	private static final String TYPE_APP = "app";
	private static final String TYPE_WEB = "web";
	
	private static final String APP_DOWNLOAD_DIRECTORY = "/AdaWebapp/downloads";
	
	private static final String ACTION_GET_PUSH_DATA = "com.miridor.get_push_data";
	
	private static int sNextNotificationId = 0;
	
	private String mAppId;
	private String mDeviceId;
	private String mAppPackage;
	private String mAppVersion;
	
	DisplayMetrics mDisplayMetrics;
	
	public static PushManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushManager();
			
			// 获取应用app_id
			sInstance.mAppId = context.getString(R.string.app_id);
			
			// 获取设备ID和mac地址
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String myDeviceId = tm.getDeviceId();

	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo myWifiInfo = wifi.getConnectionInfo();
	        String myMac = myWifiInfo.getMacAddress();
			
			sInstance.mDeviceId = MD5.encode(myDeviceId + myMac);
			
			// 获取应用包名称 & 版本号
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				
				sInstance.mAppPackage = info.packageName;
				sInstance.mAppVersion = String.valueOf(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			sInstance.mDisplayMetrics = new DisplayMetrics();
			
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(sInstance.mDisplayMetrics);
		}
		
		return sInstance;
	}
	
	public void startAlarmReceiver(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
	
		intent.setAction(ACTION_GET_PUSH_DATA);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		 
		//设置闹钟从当前时间开始，每10分钟执行一次
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, CHECK_TIME, sender);
	}
	
	public void getPushData(final Context context) {
		ServerRequest sr = new ServerRequest("get_push_data");
		
		sr.addGetParam("app_id", mAppId);
		sr.addGetParam("device_id", mDeviceId);
		sr.addGetParam("app_package", mAppPackage);
		sr.addGetParam("app_version", mAppVersion);
		sr.addGetParam("os_version", String.valueOf(Build.VERSION.SDK_INT));
		sr.addGetParam("resolution_width", String.valueOf(mDisplayMetrics.widthPixels)); 
		sr.addGetParam("resolution_height", String.valueOf(mDisplayMetrics.heightPixels));
		
		sr.execute(new ServerRequest.OnRequestCompleteListener() {

			@Override
			public void onSuccess(Object data) {
				try {
					JSONObject pushData = (JSONObject) data;
					
					if (pushData.getBoolean("flag") && pushData.has("ticker") && pushData.has("sound") && pushData.has("title") &&
							pushData.has("content") && pushData.has("action_type") && pushData.has("action_data")) {
						String icon = null;
						if (pushData.has("icon")) {
							icon = pushData.getString("icon");
						}
						final String ticker = pushData.getString("ticker");
						final boolean sound = pushData.getBoolean("sound");
						final String title = pushData.getString("title");
						final String content = pushData.getString("content");
						final String actionType = pushData.getString("action_type");
						final String actionData = pushData.getString("action_data");
						
						if (icon == null) {
							pushMessage(context, ticker, sound, null, title, content, actionType, actionData);
						} else {
							ImageLoader imageLoader = new ImageLoader();
							imageLoader.loadImage(context, icon, 0, new ImageLoader.OnLoadCompleteListener() {

								@Override
								public void onLoadComplete(Drawable d) {
									pushMessage(context, ticker, sound, d, title, content, actionType, actionData);
								}

								@Override
								public void onError() {
									pushMessage(context, ticker, sound, null, title, content, actionType, actionData);	
								}
								
							});
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNetworkUnavailable() {}

			@Override
			public void onError(int httpErrorCode, String httpErrorMessage, String applicationErrorMessage) {}
		});
	}
	
	private synchronized String downloadApk(Context context, final String url) {
		Log.d("TAG", "DOWNLOAD");
		String ext = null;
		
		final String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		File downloadDir = new File(Environment.getExternalStorageDirectory(), APP_DOWNLOAD_DIRECTORY);
		
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		
		try {
			ext = MimeTypeMap.getFileExtensionFromUrl(url);
			
			URL downloadUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			
			int downloadSize = 0;
			String tempFilePath = MD5.encode(url) + ".tmp";
			String saveFilePath = MD5.encode(url) + "." + ext;

			File file = new File(downloadDir, tempFilePath);
			File saveFile = new File(downloadDir, saveFilePath);
			
			
			connection.setRequestProperty("Range", "bytes=" + String.valueOf(downloadSize) + "-");
			connection.setDoInput(true);
			
			try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
	                FileOutputStream fos = new FileOutputStream(file);
	                BufferedOutputStream bos = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE)) {
	        
	            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];

	            while (true) {
	                int count = bis.read(buffer, 0, DOWNLOAD_BUFFER_SIZE);
	                if (count < 0) {
	                    break;
	                }
	            
	                downloadSize += count;
	                bos.write(buffer, 0, count);
	            }
	        }

	        file.renameTo(saveFile);
	        
	        return saveFile.getAbsolutePath();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void pushMessage(final Context context, final String ticker, final boolean sound, Drawable icon, String title, String content, String actionType, String actionData) {		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setTicker(ticker);
		builder.setSmallIcon(R.drawable.pushico);
		
		if (icon != null) {
			builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
		}
		
		builder.setContentTitle(title);
		builder.setContentText(content);
		
		Intent intent = null;
		
		if (actionType.equals(TYPE_WEB)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri contentUrl = Uri.parse(actionData);
			intent.setData(contentUrl);
			
		} else if (actionType.equals(TYPE_APK)) {
			String packageName = null;
			String apkUrl = null;
			
			try {
				JSONObject data = new JSONObject(actionData);
				
				packageName = data.getString("package");
				apkUrl = data.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (packageName == null || apkUrl == null) {
				return;
			}
			
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
				
				if (pi != null) {
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			final String url = apkUrl;
			Runnable downloadRunnable = new Runnable() {

				@Override
				public void run() {
					String apkFilePath = downloadApk(context, url);
					
					if (apkFilePath != null) {
						File apkFile = new File(apkFilePath);
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
						
						showNotification(context, builder, intent, sound);
					}
				}
				
			};
			
			new Thread(downloadRunnable).start();
			return;

		} else if (actionType.equals(TYPE_APP)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(actionData);
		}
		
		if (intent != null) {
			showNotification(context, builder, intent, sound);
		}
	}
	
	private synchronized void showNotification(Context context, NotificationCompat.Builder builder, Intent intent, boolean sound) {		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		
		Notification notification = builder.build();
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 保证始终只有一条推送通知
		if (sNextNotificationId > 0) {
			notificationManager.cancelAll();
		}
		
		if (sound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		
		notificationManager.notify(sNextNotificationId, notification);
		sNextNotificationId++;
	}
}
